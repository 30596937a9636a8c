package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories only, such as the skins of the skins directory.
 */
class DirectoryFilter implements FileFilter {
	/**
	 * Any directory is accepted, whatever its name; plain files never are.
	 */
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
