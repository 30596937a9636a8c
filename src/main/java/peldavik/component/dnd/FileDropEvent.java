package peldavik.component.dnd;

import java.io.File;
import java.util.EventObject;

/**
 * The files of one drop, in the order the drag source gave them.
 */
public class FileDropEvent extends EventObject {
	private File[] files;

	public FileDropEvent(Object source, File[] files) {
		super(source);
		this.files = files;
	}

	/**
	 * The first dropped file; a drop always holds at least one.
	 */
	public File getFirstFile() {
		// Throws ArrayIndexOutOfBoundsException on an empty array; JFileDropPanel only fires with
		// at least one file.
		return files[0];
	}
}
