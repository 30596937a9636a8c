package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.Config;

/**
 * This class wraps the <code>AlbumObject</code> class so it can be displayed by the
 * <code>JAlbumExplorer</code>.
 */
public class JAlbumObject extends JComponent implements Transferable, PropertyChangeListener {

	/**
	 * The wrapped album object; every name, comment and inclusion change goes through it.
	 */
	final AlbumObject ao;

	/**
	 * True until the first paint, which builds the tooltip.
	 */
	boolean firstPaint;

	/** Shows the image */
	JLabel image;

	/** Contains the label panel */
	JPanel labelPanel;

	/** Shows the label */
	JLabel label;

	/** Textfield used when the user edits the name */
	JTextField nameField;

	/** Used to edit properties */
	JPropertyEditor propertyEditor;

	private boolean selected;

	private boolean rubberbanded;

	private boolean editing;

	/** This is the explorer we are placed in */
	final JExplorerPanel explorer;

	/** Images used as icons to show information about the file */
	static Image filmImage, infoImage, crossImage, miniFolderImage;

	/** The font used for drawing labels */
	public static final Font labelFont = new Font("sansserif", Font.PLAIN, 11);

	/**
	 * Creates a new <code>JAlbumObject</code> associated with the given
	 * <code>AlbumObject</code>. The <code>JAlbumObject</code> listens for change of
	 * comment in the <code>AlbumObject</code> and updates the tooltip accordingly.
	 * 
	 * @param ao      The <code>AlbumObject</code> to wrap
	 * @param context The explorer to place us in
	 */
	public JAlbumObject(AlbumObject ao, JExplorerPanel context) {
		super();
		firstPaint = true;
		this.ao = ao;
		this.explorer = context;
		// Only "comment" changes are registered, and propertyChange also ignores any other
		// property name.
		ao.addPropertyChangeListener("comment", this);
		setPreferredSize(context.objectSize);
		setLayout(new BorderLayout());
		try {
			// Displayable images start with the shared placeholder and keep renderingDone false
			// until renderIcon runs; all other objects get their icon now and count as rendered.
			if (ao.isDisplayableImage()) {
				// If the static initializer could not load the placeholder, defaultImageIcon is
				// null and the label starts without an icon.
				image = new JLabel(defaultImageIcon);
			} else {
				image = new JLabel(ao.getRepresentingIcon(context.iconBounds, false));
				renderingDone = true;
			}
		} catch (IOException ioe) {
			// A failed icon load is also marked rendered, so it is treated like a finished render.
			image = new JLabel("No image");
			renderingDone = true;
		}
		image.setPreferredSize(context.iconBounds);
		add(image, BorderLayout.NORTH);
		label = new JLabel(ao.getName());
		label.setFont(labelFont);
		label.setOpaque(true);
		labelPanel = new JPanel();
		FlowLayout fl = new FlowLayout(FlowLayout.CENTER);
		fl.setVgap(1);
		fl.setHgap(0);
		labelPanel.setLayout(fl);
		labelPanel.setOpaque(false);
		labelPanel.add(label);
		add(labelPanel, BorderLayout.CENTER);
		// Must run after image and label exist, because setSelected styles both. selected is still
		// false here, so this applies the unselected look, and its setEditing(false) returns at
		// once.
		setSelected(selected);
		File rep = ao.getRepresentingIconFile();
		// A ".THM" representing icon marks a media file, which paint badges with the film icon.
		if (rep != null && rep.getName().endsWith(".THM")) {
			isMediaFile = true;
		}
	}

	/* Static initializer */
	static {
		infoImage = (new ImageIcon(JAlbumObject.class.getResource("images/message.png"))).getImage();
		miniFolderImage = (new ImageIcon(JAlbumObject.class.getResource("images/minifolder_closed.png"))).getImage();
		filmImage = (new ImageIcon(JAlbumObject.class.getResource("images/film.png"))).getImage();
		crossImage = (new ImageIcon(JAlbumObject.class.getResource("images/delete2.png"))).getImage();
		try {
			// On failure defaultImageIcon stays null. The declaration further down has no
			// initializer, so the value set here survives; adding "= null" there would overwrite
			// it, since static initializers run in source order.
			defaultImageIcon = new ImageIcon(new File(Config.getConfig().progDir, "res/img.gif").toURL());
		} catch (Exception e) {
			// Just skip it
		}
	}

	public static DataFlavor jAlbumObjectFlavor = new DataFlavor(JAlbumObject.class, "JAlbum object");

	static final Color veryLightGray = new Color(0xec, 0xe9, 0xd8);

	boolean renderingDone = false;

	static ImageIcon defaultImageIcon;

	/**
	 * The window colour at alpha 150 of 255, about 59% opaque.
	 */
	static final Color faintColor = new Color(SystemColor.window.getRed(), SystemColor.window.getGreen(),
			SystemColor.window.getBlue(), 150);

	private boolean isMediaFile;

	static final TexturePaint checkeredPaint = getCheckeredPaint();

	/**
	 * Horizontal step between badges in paint: with xpos starting at 1, the second badge is drawn
	 * at x 17 and the third at x 33.
	 */
	static final int MINI_IMAGE_WIDTH = 16;

	/**
	 * A 2x2 transparent tile with window-coloured pixels at (0,0) and (1,1), giving a checkerboard
	 * that covers half the pixels.
	 */
	private static TexturePaint getCheckeredPaint() {
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setBackground(new Color(0, 0, 0, 0));
		g.clearRect(0, 0, 2, 2);
		g.setColor(SystemColor.window);
		g.drawLine(0, 0, 1, 1);
		return new TexturePaint(bi, new Rectangle(0, 0, 2, 2));
	}

	/**
	 * Hands out this component itself for our flavor and null for any other.
	 */
	public Object getTransferData(DataFlavor flavor) {
		if (flavor.equals(jAlbumObjectFlavor)) {
			return this;
		} else {
			return null;
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] flavors = { jAlbumObjectFlavor };
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(jAlbumObjectFlavor);
	}

	/**
	 * @return Whether we are being edited
	 */
	boolean isEditing() {
		return editing;
	}

	/**
	 * Is this object included in the index
	 * 
	 * @return is this object included in the index?
	 */
	public boolean isIncluded() {
		return ao.isIncluded();
	}

	/**
	 * Is this object selected?
	 * 
	 * @return is this object selected?
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Open the property editor
	 * 
	 * @param relativeTo Component over which to open this editor
	 */
	public void openPropertyEditor(Component relativeTo) {
		// At most one editor per object. The close listener clears the field so the next call
		// builds a new editor; the wait cursor covers only construction.
		if (propertyEditor == null) {
			explorer.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			propertyEditor = new JPropertyEditor(this, relativeTo);
			propertyEditor.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent we) {
					propertyEditor = null;
				}
			});
			explorer.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		propertyEditor.setVisible(true);
	}

	/**
	 * Open the property editor
	 */
	public void openPropertyEditor() {
		openPropertyEditor(this);
	}

	/**
	 * Paints this object. Adds information icons as required.
	 * 
	 * @param g The Graphics context to use for rendering
	 */
	public void paint(Graphics g) {
		// The tooltip is built on first paint, not in the constructor.
		if (firstPaint) {
			updateToolTip();
			firstPaint = false;
		}
		// Children are painted first so the badges and cross land on top of them.
		super.paint(g);
		// Draw info icon if there is a comment
		int xpos = 1;
		if (ao.getComment().length() > 0) {
			g.drawImage(infoImage, xpos, 2, null);
			xpos += MINI_IMAGE_WIDTH;
		}
		// If this is the current folder representation then mark it
		if (explorer.context.currentFolder != null) {
			File rep = explorer.context.currentFolder.getRepresentingIconFile();
			// The folder badge marks this file as the current folder's representing icon.
			if (rep != null && rep.equals(ao.getFile())) {
				g.drawImage(miniFolderImage, xpos, 2, null);
				xpos += MINI_IMAGE_WIDTH;
			}
		}
		// If this is a media file then draw film strip icon
		if (isMediaFile) {
			g.drawImage(filmImage, xpos, 2, null);
		}
		// If this object is excluded then draw a red cross on top
		if (ao.isIncluded() == false) {
			// The cross is centred on the image label, not the whole component: a 96 wide label
			// and a 32 wide cross give x = 32.
			g.drawImage(crossImage, (image.getWidth() - crossImage.getWidth(null)) / 2,
					(image.getHeight() - crossImage.getHeight(null)) / 2, null);
		}
	}

	/**
	 * Updates the tooltip when the comment changes
	 * 
	 * @param evt Property change event
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if ("comment".equals(evt.getPropertyName())) {
			updateToolTip();
		}
	}

	/**
	 * Renders the representing icon and sets it as image icon
	 */
	void renderIcon() {
		try {
			image.setIcon(ao.getRepresentingIcon(explorer.iconBounds, false));
			renderingDone = true;
		} catch (IOException ioe) {
			image.setText("Broken");
			renderingDone = true;
		}
	}

	/**
	 * This is a hack for solving the opposite semantics of selection when
	 * rubberbanding. Selected components should in general be deselected when
	 * rubberbanding but for us we only want to deselect them once.
	 */
	public void resetRubberbanded() {
		rubberbanded = false;
	}

	/**
	 * Turn on or off the editing state. When turned on we display the name as a
	 * text field. When turned off we perform the rename operation if the name
	 * changed.
	 * 
	 * @param editing Should the editing state be on or off?
	 */
	void setEditing(boolean editing) {
		// Repeated calls are no-ops. setSelected(false) calls this on every deselect, and Enter or
		// Escape reach it again once the field is gone.
		if (this.editing == editing) {
			return;
		}
		// The flag is set before the UI changes, so nested calls return early.
		this.editing = editing;
		if (editing) {
			labelPanel.removeAll();
			nameField = new JTextField();
			nameField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					setEditing(false);
				}
			});
			nameField.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent ke) {
					if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
						// Restoring the original text makes the commit branch see no change and
						// skip the rename.
						nameField.setText(ao.getName());
						setEditing(false);
					}
				}

			});
			labelPanel.add(nameField);
			nameField.setText(ao.getName());
			nameField.setSelectionStart(0);
			nameField.setSelectionEnd(ao.getName().length());
			nameField.setPreferredSize(labelPanel.getSize());
			labelPanel.validate();
			nameField.requestFocus();
		} else {
			String newName = nameField.getText();
			// A rename is tried only when the text differs; setLabel beeps if it is rejected.
			if (!newName.equals(ao.getName())) {
				setLabel(newName);
			}
			// Reads back from ao, not newName, so a rejected rename shows the old name again.
			label.setText(ao.getName());
			labelPanel.removeAll();
			labelPanel.add(label);
			updateToolTip();
			labelPanel.validate();
			repaint();
		}
	}

	/**
	 * Set whether this object is included in the index
	 * 
	 * @param included Is this oject included in the index?
	 */
	public void setIncluded(boolean included) {
		ao.setIncluded(included);
		repaint();
	}

	/**
	 * Set the name of this AlbumObject
	 * 
	 * @param name Name to give this AlbumObject
	 */
	public void setLabel(String name) {
		String oldName = ao.getName();
		// A rejected name only beeps and fires no event; an accepted one fires "label" with the
		// old and new names.
		if (!ao.setName(name)) {
			Toolkit.getDefaultToolkit().beep();
		} else {
			firePropertyChange("label", oldName, name);
		}
	}

	/**
	 * Tags this object as rubberbanded. Rubberbanded objects will not be deselected
	 * until a setRubberbanded(false) is issued. This is a hack for solving the
	 * opposite semantics of selection when rubberbanding. Selected components
	 * should in general be deselected when rubberbanding but for us we only want to
	 * deselect them once.
	 * 
	 * @param rubberbanded Is the rubberband within this object?
	 */
	public void setRubberbanded(boolean rubberbanded) {
		// Selection flips only when the rubberband state changes. A selected item that the band
		// enters becomes deselected, and is selected again when the band leaves it; repeating the
		// same value does nothing.
		if (this.rubberbanded != rubberbanded) {
			setSelected(!selected);
		}
		this.rubberbanded = rubberbanded;
	}

	/**
	 * Sets whether this object is selected or not. Selection is shown with a
	 * distinct color and thick border.
	 * 
	 * @param selected Is this object selected?
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			image.setBorder(new LineBorder(SystemColor.textHighlight, 3));
			label.setForeground(SystemColor.textHighlightText);
			label.setBackground(SystemColor.textHighlight);
		} else {
			// Deselecting ends any name editing and commits the text typed so far.
			setEditing(false);
			image.setBorder(new LineBorder(veryLightGray, 1));
			label.setForeground(SystemColor.textText);
			label.setBackground(SystemColor.text);
		}
	}

	public String toString() {
		return getClass().getName() + " [name=" + ao.getName() + "]";
	}

	/**
	 * Updates the tooltip. Shows the comment as tooltip but not when the comment is
	 * empty or null. The comment is wrapped in HTML.
	 */
	private void updateToolTip() {
		String comment = ao.getComment();
		if (comment != null && comment.length() > 0) {
			setToolTipText("<html><body>" + ao.getComment() + "</body></html>");
		} else {
			// Clears the tooltip only when one is set.
			if (getToolTipText() != null) {
				setToolTipText(null);
			}
		}
	}
}
