package se.dradedex.jalbum;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Small undecorated window, centred on the screen, that shows the program name and version
 * while the main window is being built.
 */
public class SplashScreen extends JWindow {
	JLabel nameLabel = new JLabel(Msg.getString("ui.windowTitle") + " " + AlbumBean.PRODUCT_DISPLAY_VERSION,
			SwingConstants.CENTER);

	public SplashScreen() {
		nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 24f));
		// The empty border pads the name by 30 px above and below and 60 px at the sides.
		nameLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				BorderFactory.createEmptyBorder(30, 60, 30, 60)));
		getContentPane().add(nameLabel);
		pack();
		// A null argument centres the window on the screen; this comes after pack so the final
		// size is used.
		setLocationRelativeTo(null);
	}
}
