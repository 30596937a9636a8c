/*
 * Builds a two-step wizard whose host list is downloaded and parsed once, in the constructor, so a
 * failed download makes construction throw. The finish handler pairs fields[i] with fieldNames[i],
 * and the constructor pairs it with labels[i], so the three arrays must keep the same length and
 * order. Only a 200 reply reaches the code that writes the main window's Publish fields, saves the
 * profile and calls the base finish handler.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.dradedex.component.JSmartTextField;
import se.dradedex.component.JWizard;
import se.dradedex.component.JWizardStep;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;
import se.dradedex.util.Debug;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

/**
 * Signs the user up at a web host: step 1 picks a host from the list at Config.getWebHostListUrl(),
 * step 2 takes the account details. Finish posts them to the host's signupUrl and, when the host
 * accepts, fills the Publish fields and saves them as an account profile named after the host.
 */
public class JSignupWizard extends JWizard {
	/** Form field names posted to the host, in the order of the fields on step 2. */
	static final String[] fieldNames = { "firstName", "lastName", "email", "userName", "password" };

	JAlbumFrame frame;
	JList hostList = new JList();
	/**
	 * The password field is last; finish reads it through getPassword and posts it untrimmed,
	 * unlike the other fields.
	 */
	JTextField[] fields = { new JSmartTextField(20), new JSmartTextField(20), new JSmartTextField(20),
			new JSmartTextField(20), new JPasswordField(20) };

	public JSignupWizard(JAlbumFrame frame) throws Exception {
		super(Msg.getString("ui.signupWizard"), frame.accountWizardIcon);
		this.frame = frame;
		setParent(frame);
		backButton.setText(Msg.getString("wiz.back"));
		nextButton.setText(Msg.getString("wiz.next"));
		finishButton.setText(Msg.getString("wiz.finish"));
		cancelButton.setText(Msg.getString("cancel"));

		Vector hosts = new Vector();
		String doc = readUrl(Config.getConfig().getWebHostListUrl());
		// Each pass takes the first host element found and continues with the text from
		// getPostElement, so the loop stops once no host element is left; three host elements give
		// three passes plus a fourth that returns null.
		for (Element e; (e = Elements.getElementByName("host", doc, false)) != null;) {
			hosts.add(new Host(e));
			doc = e.getPostElement();
		}
		hostList.setListData(hosts);
		hostList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Preselecting the first host lets Next be allowed at once; an empty list leaves nothing
		// selected, so allowNext stays false.
		if (hosts.size() > 0)
			hostList.setSelectedIndex(0);
		hostList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				update();
			}
		});
		JWizardStep hostStep = new JWizardStep(Msg.getString("signup.chooseHost")) {
			public boolean allowNext() {
				return hostList.getSelectedValue() != null;
			}
		};
		hostStep.add("br hfill vfill", new JScrollPane(hostList));
		addStep(hostStep);

		String[] labels = { Msg.getString("signup.firstName"), Msg.getString("signup.lastName"),
				Msg.getString("signup.email"), Msg.getString("ui.userName"), Msg.getString("ui.password") };
		JWizardStep accountStep = new JWizardStep(Msg.getString("signup.accountDetails"));
		for (int i = 0; i < fields.length; i++) {
			accountStep.add(i == 0 ? "" : "br", new JLabel(labels[i]));
			accountStep.add("tab hfill", fields[i]);
		}
		addStep(accountStep);

		pack();
		setLocationRelativeTo(frame);
	}

	/**
	 * Closes the wizard only when the host has accepted the sign-up; an empty field or a refusal
	 * keeps it open.
	 */
	public void finishButton_actionPerformed(ActionEvent e) {
		Host host = (Host) hostList.getSelectedValue();
		Map data = new HashMap();
		for (int i = 0; i < fields.length; i++) {
			// A password of only spaces is still posted as typed, but the trim in the check below
			// counts it as empty.
			String value = fields[i] instanceof JPasswordField ? new String(((JPasswordField) fields[i]).getPassword())
					: fields[i].getText().trim();
			// Stops at the first empty field, so nothing is posted and the later fields are not
			// checked.
			if (value.trim().length() == 0) {
				JOptionPane.showMessageDialog(this, Msg.getString("signup.emptyFieldError"), getTitle(),
						JOptionPane.WARNING_MESSAGE);
				fields[i].requestFocus();
				return;
			}
			data.put(fieldNames[i], value);
		}
		try {
			HttpResponse response = new HttpConnection(new URL(host.element.getAttribute("signupUrl"))).Post(data);
			// Any status but 200, redirects included, counts as a refusal, and the message shows
			// the code, reason line and body.
			if (response.getStatusCode() != 200) {
				String answer = response.getStatusCode() + response.getReasonLine() + "\n" + response.getContentAsString();
				JOptionPane.showMessageDialog(this, MessageFormat.format(Msg.getString("signup.refusedError"), answer),
						Msg.getString("signup.refusedTitle"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// doClick fires the checkbox's listeners as a user click would, which setSelected does
			// not.
			if (frame.secureFtp.isSelected())
				frame.secureFtp.doClick(); // The host list names FTP servers
			// Attributes missing from the host element fall back to an empty server, port 21 and
			// an empty web root.
			frame.ftpServer.setText(host.element.getAttribute("ftpServer", ""));
			frame.ftpPort.setText(host.element.getAttribute("ftpPort", "21"));
			frame.ftpUser.setText((String) data.get("userName"));
			frame.ftpPassword.setText((String) data.get("password"));
			frame.webRoot.setText(host.element.getAttribute("webRoot", ""));
			// The profile is named by Host.toString, which gives "" when the host has no name
			// attribute.
			new JAccountProfilesDialog(frame, Msg.getString("acc.title"), false).addAccount(host.toString());
			super.finishButton_actionPerformed(e);
		} catch (Exception ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	static String readUrl(String url) throws IOException {
		// The reply is decoded as UTF-8, whatever charset the server declares.
		Reader in = new InputStreamReader(new URL(url).openStream(), "UTF-8");
		StringBuffer b = new StringBuffer();
		char[] buf = new char[4096];
		// Appends each chunk of up to 4096 chars until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) != -1;)
			b.append(buf, 0, n);
		in.close();
		return b.toString();
	}

	/** A host element of the list, shown by its name. */
	static class Host {
		Element element;

		Host(Element element) {
			this.element = element;
		}

		/**
		 * The list's default renderer shows each host by this text.
		 */
		public String toString() {
			return element.getAttribute("name", "");
		}
	}
}
