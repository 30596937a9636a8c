/*
 * Forwards each action event unchanged to the frame's skin_actionPerformed, so whatever component
 * it is attached to triggers the frame's skin handling.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SkinActionListener implements ActionListener {
	private final JAlbumFrame frame;

	SkinActionListener(JAlbumFrame frame) {
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent e) {
		frame.skin_actionPerformed(e);
	}
}
