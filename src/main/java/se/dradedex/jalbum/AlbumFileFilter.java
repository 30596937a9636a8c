/*
 * Decides which files and directories belong in an album. Any name matching the ignore pattern,
 * the fixed extensions, the page extension or the custom order file is rejected first. After that,
 * a directory passes only if it is not one of the generated or output directories. A plain file
 * passes if it is supported or has an icon.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.dradedex.util.FileFilters;

class AlbumFileFilter implements FileFilter {

	private String outputPath;
	
	private Set ignoreDirs = new HashSet();

	private Pattern pattern;
	
	String pageExtension;
	
	public AlbumFileFilter(AlbumBean engine, File outputDir, String ignorePattern) {
		pageExtension = engine.getPageExtension();
		// With no output directory, outputPath stays null and accept then rejects every directory.
		if (outputDir != null) {
			outputPath = outputDir.getAbsolutePath();

			// Names are lowercased because accept lowercases the candidate directory name too, so
			// this check ignores case.
			ignoreDirs.add(engine.getResourceDirectory().toLowerCase());
			ignoreDirs.add(AlbumBean.GIFS_DIR.toLowerCase());
			ignoreDirs.add(engine.getThumbnailDirectory().toLowerCase());
			ignoreDirs.add(engine.getSlideDirectory().toLowerCase());
		}

		pattern = Pattern.compile(ignorePattern, Pattern.CASE_INSENSITIVE);
	}	
	
	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	public boolean accept(File file) {
		String fname = file.getName();
		// matches() needs the whole file name to fit the pattern, not just part of it.
		Matcher m = pattern.matcher(fname);
		
		// check if we should ignore this file
		if (m.matches() || fname.endsWith(".jap") || fname.endsWith(".properties") || fname.endsWith(pageExtension) || fname.equals(AlbumBean.CUSTOM_ORDER_FILE)) {
			return false;
		}
		
		if (file.isDirectory()) {
			// Rejects the output directory itself and any directory it lies inside, whose path and a
			// separator begin outputPath, so generated files are not re-scanned.
			if (outputPath == null || ignoreDirs.contains(file.getName().toLowerCase()) || outputPath.equals(file.getAbsolutePath()) || outputPath.startsWith(file.getAbsolutePath() + File.separator)) {
				return false;
			} else {
				return true;
			}
		} else {
			if (FileFilters.isFileSupported(file)) {
				return true;
			} else {
				return FileFilters.hasIcon(file);
			}
		}
	}
}
