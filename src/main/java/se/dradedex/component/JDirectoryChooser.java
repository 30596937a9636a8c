package se.dradedex.component;

import javax.swing.JFileChooser;

/**
 * A file chooser that shows and selects directories only.
 */
public class JDirectoryChooser extends JFileChooser {
	public JDirectoryChooser() {
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
}
