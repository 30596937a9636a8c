package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the style sheets (*.css) of a skin's styles directory.
 */
class StyleFileFilter implements FileFilter {
	public boolean accept(File file) {
		// The extension is matched ignoring case, so "Black.CSS" also counts.
		return file.isFile() && file.getName().toLowerCase().endsWith(".css");
	}
}
