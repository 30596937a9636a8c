/*
 * Keeps a list of named FTP account profiles, each a snapshot of ten upload settings taken from
 * the main frame's engine, and lets the user save, pick and delete them. The list lives in the
 * accounts Vector. loadAccounts fills it once from an XML file in the user's home during
 * construction, and saveAccounts rewrites that file in full after every add or remove. Choosing a
 * profile writes its settings back into the engine and refreshes the frame's fields. parent must
 * be set before jbInit runs, because jbInit reads the frame's icons.
 */
package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.JIconButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;
import se.dradedex.util.IO;

public class JAccountProfilesDialog extends JDialog {
	JList accountList;
	JLabel accountListLabel;
	JTextField accountName;
	JLabel accountNameLabel;
	/**
	 * Holds Account objects in display order. The JList is handed this Vector again with
	 * setListData after each change so the display follows it.
	 */
	Vector accounts;
	/**
	 * Static, so every dialog instance reads and writes the same file.
	 */
	static final File accountsFile = new File(System.getProperty("user.home"), ".jalbum-ftp-accounts.xml");
	JButton addAccountButton;
	BorderLayout borderLayout;
	JPanel buttonPanel;
	JButton cancelButton;
	JAlbumFrame parent;
	JButton removeAccountButton;
	RiverLayout riverLayout = new RiverLayout();
	JScrollPane scrollPane;
	JButton selectButton;

	public JAccountProfilesDialog(JAlbumFrame frame, String title, boolean modal) {
		super(frame, title, modal);
		accountListLabel = new JLabel();
		accountList = new JList();
		scrollPane = new JScrollPane(accountList);
		borderLayout = new BorderLayout();
		accountName = new JTextField();
		buttonPanel = new JPanel();
		addAccountButton = new JIconButton();
		removeAccountButton = new JIconButton();
		selectButton = new JButton();
		cancelButton = new JButton();
		accountNameLabel = new JLabel();
		accounts = new Vector();
		parent = frame;
		// A failure while building or loading is shown in an error dialog rather than thrown, so
		// the constructor still returns a dialog.
		try {
			jbInit();
			pack();
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * The Delete key goes through the same confirmation as the Remove button; the null event is
	 * never read by that handler.
	 */
	void accountList_keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_DELETE)
			removeAccountButton_actionPerformed(null);
	}

	/**
	 * Adds an account to the profile.
	 * If a profile with the same name exists, an index number is added.
	 * @param name
	 */
	public void addAccount(String name) {
		// Existing names are gathered so uniqueName can make the new one distinct. For example,
		// adding "home" when "home" already exists stores "home1".
		Vector names = new Vector();
		for (Iterator it = accounts.iterator(); it.hasNext();) {
			Account account = (Account) it.next();
			names.add(account.name);
		}
		name = uniqueName(name, names);
		
		try {
			// Pushes the frame's field values into the engine first, so the snapshot below holds
			// what the user currently sees.
			parent.ui2Engine();
			Map allProps = BeanBinder.getProperties(parent.engine);
			// Only these ten FTP settings are kept per profile; a key missing from allProps is
			// stored with a null value.
			Map props = new HashMap();
			copyProperty("ftpServer", allProps, props);
			copyProperty("ftpPort", allProps, props);
			copyProperty("passiveMode", allProps, props);
			copyProperty("ftpUser", allProps, props);
			copyProperty("ftpPassword", allProps, props);
			copyProperty("remoteDirectory", allProps, props);
			copyProperty("ftpWebDirectory", allProps, props);
			copyProperty("webRoot", allProps, props);
			copyProperty("ftpForceUTF8", allProps, props);
			copyProperty("secureFtp", allProps, props);

			accounts.add(new Account(name, props));

			saveAccounts();

			// addAccount is public and can run while the dialog is hidden; in that case the list
			// is not refreshed here.
			if (isVisible())
				accountList.setListData(accounts);
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	void addAccountButton_actionPerformed(ActionEvent e) {
		addAccount(accountName.getText());
	}

	void cancelButton_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	/**
	 * Copies one entry by key, putting null when the key is absent from the source.
	 */
	private static void copyProperty(String name, Map from, Map to) {
		to.put(name, from.get(name));
	}

	private void jbInit() throws Exception {
		Container content = getContentPane();
		content.setLayout(riverLayout);

		accountListLabel.setText(Msg.getString("acc.profilesLabel")); //$NON-NLS-1$
		accountListLabel.setIcon(parent.accountsIcon);
		// A double-click acts like pressing Select on the clicked entry.
		accountList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					selectButton_actionPerformed(null);
				}
			}
		});
		addAccountButton.setText(Msg.getString("add")); //$NON-NLS-1$
		addAccountButton.setIcon(parent.addAccountIcon);
		addAccountButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addAccountButton_actionPerformed(e);
			}
		});
		removeAccountButton.setText(Msg.getString("remove")); //$NON-NLS-1$
		removeAccountButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeAccountButton_actionPerformed(e);
			}
		});
		selectButton.setText(Msg.getString("select")); //$NON-NLS-1$
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectButton_actionPerformed(e);
			}
		});
		cancelButton.setText(Msg.getString("cancel")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		accountNameLabel.setText(Msg.getString("acc.profileName")); //$NON-NLS-1$
		accountList.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				accountList_keyPressed(e);
			}
		});
		content.add(accountListLabel);
		content.add("br hfill vfill", scrollPane); //$NON-NLS-1$
		ControlPanel newProfile = new ControlPanel(Msg.getString("acc.newProfileBorder")); //$NON-NLS-1$
		newProfile.add("hfill", accountName); //$NON-NLS-1$
		newProfile.add(addAccountButton);
		content.add("br hfill", newProfile); //$NON-NLS-1$
		content.add("br right", selectButton); //$NON-NLS-1$
		content.add(removeAccountButton);
		content.add(cancelButton);

		// Loading comes last and runs only once, since loadAccounts appends to accounts without
		// clearing it.
		loadAccounts();
	}

	void loadAccounts() {
		try {
			if (!accountsFile.exists())
				return;
			String doc = IO.readTextFile(accountsFile);
			// Each pass handles one element named account, then continues the search in
			// e.getPostElement(); the loop ends when no further element is found.
			for (Element e; (e = Elements.getElementByName("account", doc, false)) != null;) {
				for (Iterator it = e.getAttributes().entrySet().iterator(); it.hasNext();) {
					Map.Entry attribute = (Map.Entry) it.next();
					// Values are decoded in place, so the Account below gets a map of plain text.
					attribute.setValue(unescape((String) attribute.getValue()));
				}
				// The name comes from the same decoded map, and that whole map, including its name
				// entry, becomes the profile's properties.
				Account a = new Account(e.getAttribute("name"), e.getAttributes());
				accounts.add(a);
				doc = e.getPostElement();
			}
			accountList.setListData(accounts);
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	public void removeAccount(String name) {
		// A temporary Account holding just the name is enough, because Vector.remove uses its
		// equals, which compares names. Only the first match is removed, and an unknown name
		// leaves the list as it is but still rewrites the file.
		accounts.remove(new Account(name, null));
		saveAccounts();
		accountList.setListData(accounts);
	}

	void removeAccountButton_actionPerformed(ActionEvent e) {
		final Account account = (Account) accountList.getSelectedValue();
		if (account == null)
			return;
		int answer = JOptionPane.showConfirmDialog(this, MessageFormat.format(Msg.getString("acc.removeAccountInfo"), //$NON-NLS-1$
				account.name), Msg.getString("acc.removeAccountTitle"), JOptionPane.YES_NO_OPTION); //$NON-NLS-1$
		// Any answer other than Yes, including closing the dialog, leaves the profile in place.
		if (answer == JOptionPane.YES_OPTION) {
			removeAccount(account.name);
		}
	}

	/**
	 * Rewrites the whole file from accounts: one self-closing account element per profile, with
	 * its name first and then each stored property as an attribute, every value passed through
	 * escape.
	 */
	void saveAccounts() {
		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(accountsFile)));
			out.println("<?xml version=\"1.0\"?>"); //$NON-NLS-1$
			out.println("<ftp-accounts>"); //$NON-NLS-1$
			for (Iterator it = accounts.iterator(); it.hasNext();) {
				Account account = (Account) it.next();
				out.print("\t<account name=\"" + escape(account.name) + "\""); //$NON-NLS-1$ //$NON-NLS-2$
				for (Iterator props = account.properties.entrySet().iterator(); props.hasNext();) {
					Map.Entry e = (Map.Entry) props.next();
					out.print(" " + e.getKey() + "=\"" + escape(String.valueOf(e.getValue())) + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
				out.println(" />"); //$NON-NLS-1$
			}
			out.println("</ftp-accounts>"); //$NON-NLS-1$
			out.close();
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Writes a value for a quoted attribute of the accounts file. The file's reader keeps the text
	 * between the quotes as it is, so loadAccounts turns the references back with unescape.
	 */
	static String escape(String s) {
		// & is replaced first so the ampersands added by the later references are not doubled. For
		// example, a"b becomes a&quot;b.
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;").replace("\\", "&#92;");
	}

	static String unescape(String s) {
		// &amp; is turned back last, so a stored &amp;lt; yields the literal text &lt; instead of
		// <. null passes through unchanged.
		return s == null ? null : s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#92;", "\\").replace("&amp;", "&");
	}

	void selectButton_actionPerformed(ActionEvent e) {
		try {
			final Account account = (Account) accountList.getSelectedValue();
			// With nothing selected, the button and double-click do nothing.
			if (account == null)
				return;
			try {
				// A failure here is reported, but the profile is still applied below.
				parent.ui2Engine();
			} catch (BeanBinderException ex) {
				Debug.showErrorDialog(this, ex);
			}
			// The profile's settings overwrite the matching engine properties, and engine2UI then
			// rewrites the fields from the engine. The dialog closes only if both steps succeed.
			BeanBinder.setProperties(parent.engine, account.properties);
			parent.engine2UI(true);
			setVisible(false);
		} catch (BeanBinderException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	public void setVisible(boolean show) {
		if (show) {
			Dimension parentSize = getParent().getSize();
			Dimension mySize = this.getSize();
			Point loc = getParent().getLocation();
			// Centers the dialog over its parent. For example, a 400x300 dialog over an 800x600
			// parent at (100,50) is placed at (300,200).
			setLocation(loc.x + (parentSize.width - mySize.width) / 2, loc.y + (parentSize.height - mySize.height) / 2);
		}
		super.setVisible(show);
	}

	/**
	 * Find a unique name based on the input name. If the name already exists
	 * returns a name with an integer appended. Not guaranteed to return the
	 * shortest unique name.
	 * The name is guaranteed not to be in names.
	 * @param name
	 * @param names
	 * @return A name which is not in names.
	 */
	static String uniqueName(String name, AbstractCollection names) {
		// Trailing digits are stripped to find a base, then 1, 2, … are appended until a name is
		// free. For example, "ftp2" taken gives base "ftp" and tries "ftp1" first. An all-digit
		// name such as "12" gives an empty base, so the candidates are "1", "2", ….
		if (names.contains(name)) {
			int i;
			for (i = name.length() - 1; i >= 0 && Character.isDigit(name.charAt(i)); i--)
				;
			String base = name.substring(0, i + 1);
			for (i = 1; names.contains(name = base + i); i++)
				;
		}
		return name;
	}

	/**
	 * A profile is identified by its name alone; properties maps setting names to the saved
	 * values.
	 */
	class Account {
		String name;
		Map properties;

		public Account(String name, Map properties) {
			this.name = name;
			this.properties = properties;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object o) {
			// Compares the name with the other object's toString, so an Account also equals a
			// String with the same text. hashCode uses the same name, so the two stay consistent.
			return name.equals(o.toString());
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			return name.hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			return name;
		}
	}
}
