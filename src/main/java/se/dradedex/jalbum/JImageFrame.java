package se.dradedex.jalbum;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A window showing one image scaled to fit it, or a message in its place. Closing only hides
 * it. Used for the skin preview.
 */
public class JImageFrame extends JFrame {
	Image image;
	JLabel textLabel = new JLabel("", SwingConstants.CENTER);
	JPanel imagePanel = new JPanel(new BorderLayout()) {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (image != null) {
				// Keeps the aspect ratio and never enlarges beyond the image's own size
				int w = image.getWidth(null);
				int h = image.getHeight(null);
				// A 1000x500 image in a 400x300 panel gives scale = min(1, 0.4, 0.6) = 0.4; it is
				// drawn 400x200 and centred 50 px from the top.
				double scale = Math.min(1.0, Math.min((double)getWidth() / w, (double)getHeight() / h));
				int sw = (int)(w * scale);
				int sh = (int)(h * scale);
				g.drawImage(image, (getWidth() - sw) / 2, (getHeight() - sh) / 2, sw, sh, this);
			}
		}
	};

	public JImageFrame() {
		// Hiding keeps the frame, so the same one can be shown again with a new image.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		imagePanel.add(textLabel, BorderLayout.CENTER);
		// This is the size before any image is set, kept while only a message shows.
		imagePanel.setPreferredSize(new Dimension(320, 240));
		getContentPane().add(imagePanel);
		pack();
	}

	/**
	 * Shows the image of the file. While the window is hidden, it is sized to the image, so it
	 * opens at the image's own size.
	 */
	public void setImage(File f) {
		Image img = null;
		try {
			// ImageIO.read returns null for a format it has no reader for; a read error is handled
			// the same way, and both show the message.
			img = ImageIO.read(f);
		} catch (IOException e) {
		}
		if (img == null) {
			setText(Msg.getString("ui.noPreviewAvailable"));
			return;
		}
		image = img;
		textLabel.setText("");
		// Once the window is visible, the size it has is kept.
		if (!isVisible()) {
			imagePanel.setPreferredSize(new Dimension(img.getWidth(null), img.getHeight(null)));
			pack();
		}
		imagePanel.repaint();
	}

	/**
	 * Shows a message instead of an image.
	 */
	public void setText(String text) {
		image = null;
		textLabel.setText(text);
		imagePanel.repaint();
	}
}
