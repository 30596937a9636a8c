/*
 * Accepts a file for upload unless its whole name matches the ignore regex or it ends with .jap. A
 * substring match of the regex does not exclude a file.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class UploadFileFilter implements FileFilter {
	private Pattern pattern;

	public UploadFileFilter(String ignorePattern) {
		pattern = Pattern.compile(ignorePattern);
	}

	/**
	 * @see java.io.FileFilter#accept(File)
	 */
	public boolean accept(File file) {
		String name = file.getName();
		Matcher m = pattern.matcher(name);
		return !m.matches() && !name.endsWith(".jap");
	}

}
