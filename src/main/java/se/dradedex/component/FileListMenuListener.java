package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.util.EventListener;

/**
 * Told when a file is chosen from a JFileListMenu; the action command is the file's path.
 */
public interface FileListMenuListener extends EventListener {
	public void fileSelected(ActionEvent e);
}
