/*
 * Builds a resizable About dialog with an image, product and credit lines, links, and a scrollable
 * table of every JVM system property. The constructor creates all components, jbInit sets their
 * texts and nests the panels, and pack then sizes the dialog to the result. The OK button and the
 * window's close box both go through cancel, which disposes the dialog.
 */
package se.dradedex.jalbum;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.dradedex.component.JLinkLabel;
import se.dradedex.component.JMapTable;
import se.dradedex.component.RiverLayout;

 /**
  * Listens to its own OK button; actionPerformed ignores events from any other source.
  */
 class JAlbumFrame_AboutBox extends JDialog implements ActionListener {
	
	JPanel panel1 = new JPanel();
	JPanel panel2 = new JPanel();
	JPanel insetsPanel1;
	JPanel insetsPanel2;
	JButton button1;
	JLabel imageLabel;
	BorderLayout borderLayout1;
	BorderLayout borderLayout2;
	FlowLayout flowLayout1;
	String comments = Msg.getString("about.commentsInfo");
	JLinkLabel jLinkLabel1;
	JPanel centerPanel;
	JLabel descriptionLabel;
	JLabel dradedexLabel;
	JPanel textPanel;
	JLabel freewareLabel;
	JLabel translationLabel;
	JLabel copyrightLabel;
	JLinkLabel davidEkholmLinkLabel;
	JLabel webSiteLabel;
	JLinkLabel webSiteLinkLabel;
	BorderLayout borderLayout3;
	JScrollPane jScrollPane1;
	JMapTable systemPropertiesTable;

	public JAlbumFrame_AboutBox(Frame parent) {
		super(parent);
		// Enabling window events lets processWindowEvent receive the closing event even though no
		// WindowListener is registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		insetsPanel1 = new JPanel();
		insetsPanel2 = new JPanel();
		button1 = new JButton();
		imageLabel = new JLabel();
		borderLayout1 = new BorderLayout();
		borderLayout2 = new BorderLayout();
		flowLayout1 = new FlowLayout();
		jLinkLabel1 = new JLinkLabel();
		centerPanel = new JPanel();
		descriptionLabel = new JLabel();
		dradedexLabel = new JLabel();
		textPanel = new JPanel();
		copyrightLabel = new JLabel();
		davidEkholmLinkLabel = new JLinkLabel();
		freewareLabel = new JLabel();
		translationLabel = new JLabel();
		webSiteLabel = new JLabel();
		webSiteLinkLabel = new JLinkLabel();
		borderLayout3 = new BorderLayout();
		jScrollPane1 = new JScrollPane();
		systemPropertiesTable = new JMapTable();
		// An exception from jbInit is only printed; the dialog is still packed and shows whatever
		// components were set up before the failure.
		try  {
			jbInit();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == button1) {
			cancel();
		}
	}

	void cancel() {
    dispose();
  }

  /**
   * Nesting built here: panel1 fills the content pane with the button row to the south and panel2
   * to the north; panel2 holds the image to the west and centerPanel, whose top is the text block
   * and whose center is the property table.
   */
  private void jbInit() throws Exception {
    this.setTitle(Msg.getString("about.aboutTitle"));
    // The property table reuses the name and value column captions of the user variables view.
    systemPropertiesTable.setHeaderNames(Msg.getString("ui.userVariablesNameColumn"),Msg.getString("ui.userVariablesValueColumn"));
    setResizable(true);
		panel1.setLayout(borderLayout1);
		panel2.setLayout(borderLayout2);
		insetsPanel1.setLayout(flowLayout1);
		// Both inset panels share one FlowLayout instance.
		insetsPanel2.setLayout(flowLayout1);
		insetsPanel2.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		button1.setText(Msg.getString("ok"));
		button1.addActionListener(this);
		// The image is a resource next to the JAlbumFrame class; if it is missing, getResource
		// returns null, the ImageIcon constructor throws, and the rest of jbInit is skipped.
		imageLabel.setIcon(new ImageIcon(JAlbumFrame.class.getResource("author.jpg")));
		descriptionLabel.setText(comments);
		dradedexLabel.setText(", Examplesoft");
    RiverLayout rl = new RiverLayout();
    rl.setHgap(0);
    textPanel.setLayout(rl);
    textPanel.setBorder(BorderFactory.createEmptyBorder(10,60,10,10));
		copyrightLabel.setText("JAlbum 6.4 Copyright (c) 2006 ");
    davidEkholmLinkLabel.setToolTipText(Msg.getString("about.mailAuthorToolTip"));
		davidEkholmLinkLabel.setText("Anders Berg");
		davidEkholmLinkLabel.setURL("mailto:author@jalbum.example?Subject=JAlbum");
		freewareLabel.setText(Msg.getString("about.freewareInfo"));
		translationLabel.setText(Msg.getString("about.translationInfo"));
		webSiteLabel.setText(Msg.getString("about.webSiteInfo2"));
		webSiteLinkLabel.setToolTipText(Msg.getString("about.webSiteToolTip"));
		webSiteLinkLabel.setText("jalbum.example");
		webSiteLinkLabel.setURL("http://jalbum.example");
		centerPanel.setLayout(borderLayout3);
		insetsPanel2.add(imageLabel, null);
		panel2.add(insetsPanel2, BorderLayout.WEST);
		this.getContentPane().add(panel1, null);
		insetsPanel1.add(button1, null);
		panel1.add(insetsPanel1, BorderLayout.SOUTH);
		panel1.add(panel2, BorderLayout.NORTH);
		panel2.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(textPanel, BorderLayout.NORTH);
    textPanel.add(copyrightLabel);
    textPanel.add(davidEkholmLinkLabel);
    textPanel.add(dradedexLabel);
    // In RiverLayout "br" starts a new row, so the text block has five rows: the credit line, the
    // description, the web site label with its link, the freeware note and the translation note.
    textPanel.add("br",descriptionLabel);		
    textPanel.add("br",webSiteLabel);
    textPanel.add(webSiteLinkLabel);
    textPanel.add("br",freewareLabel);
		textPanel.add("br",translationLabel);
    centerPanel.add(jScrollPane1, BorderLayout.CENTER);
    // Copies every system property into the table once, when the dialog is built; later changes to
    // the properties are not shown.
    systemPropertiesTable.putAll(System.getProperties());
    jScrollPane1.getViewport().add(systemPropertiesTable, null);
	}

	protected void processWindowEvent(WindowEvent e) {
		// The close box is handled like the OK button, before the default JDialog handling runs.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			cancel();
		}
		super.processWindowEvent(e);
	}
}
