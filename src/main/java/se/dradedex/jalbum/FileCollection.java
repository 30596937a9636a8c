/*
 * Lists one directory's files through a filter, either sorted by the engine's chosen ordering or
 * in the order given by a custom order file inside that directory. In that file each line names a
 * file, relative to the directory unless absolute. Blank lines and lines starting with '#' are
 * skipped, and a leading '-' marks a name as excluded. Files in the directory that the file does
 * not name follow the named ones, or are excluded, as the engine's exclude-by-default setting
 * says. The excluded set read by isExcluded is rebuilt only by a custom-order listing.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

import se.dradedex.util.IO;

class FileCollection {
    File baseDir;

    File customOrderFile;
    boolean doSort = false;

    AlbumBean engine;
    Set excluded = new HashSet();

    Set included;

    public FileCollection(AlbumBean engine, File baseDir) {
        this.engine = engine;
        this.baseDir = baseDir;

        customOrderFile = new File(baseDir, AlbumBean.CUSTOM_ORDER_FILE);
    }

    private File getFile(String fileName) {
        File f = new File(fileName);
        if(!f.isAbsolute()) f = new File(baseDir,fileName);
        return f;
    }

    public boolean isCustomOrder() {
        return customOrderFile.exists();
    }

    public boolean isExcluded(File f) {
        return excluded.contains(f);
    }

    /**
     * With no order file, returns the directory listing, sorted only if useJAlbumOrdering(true)
     * was called, and leaves the excluded set as it was.
     */
    public File[] listFiles(FileFilter ff, boolean includeExcluded) {
        if(!isCustomOrder()) return sort(baseDir.listFiles(ff));
        try {
            excluded = new HashSet();
            LinkedList list = new LinkedList();
            String text = IO.readTextFile(customOrderFile);
            StringTokenizer lines = new StringTokenizer(text, "\n");
            while(lines.hasMoreTokens()) {
                String line = lines.nextToken();
                line = line.trim();
                if(line.length()==0) continue;
                if(line.charAt(0)=='#') continue;
                File f = getFile(line);

		// A line naming an existing, accepted file is included even if it starts with '-': the
		// line "-a.jpg" includes a file named "-a.jpg" if one exists, and otherwise excludes
		// "a.jpg".
		if(f.exists() && ff.accept(f)) {
                    list.addLast(f);
                } else {
		    // Lines naming no existing, accepted file and not starting with '-' are dropped
		    // without notice.
		    if(!line.startsWith("-"))
			continue;
		    f = getFile(line.substring(1));
		    excluded.add(f);

		    // When excluded files are requested they keep their position from the order file.
		    if(includeExcluded && f.exists() && ff.accept(f)) {
			list.add(f);
		    }
		}
            }
            included = new HashSet(list);
            File[] content = baseDir.listFiles(ff);
            for(int i = 0; i<content.length; i++) {
                File f = content[i];
                if(!included.contains(f) && !excluded.contains(f)) {
		    // For example, with exclude-by-default on and includeExcluded false, an unnamed file
		    // is left out of the list and added to the excluded set; with it off, the file is
		    // appended after the named ones.
		    if(includeExcluded || !engine.isExcludeByDefault())
			list.add(f);
		    if(engine.isExcludeByDefault())
			excluded.add(f);
		}
            }
            File[] files = (File[])list.toArray(new File[list.size()]);
            // sort does nothing while the order file exists, so the order from the file is
            // returned unchanged.
            return sort(files);
        } catch(IOException ex) { ex.printStackTrace(System.err); throw new RuntimeException(ex.toString()); }
    }

    public File[] listFiles(FileFilter ff) {
        return listFiles(ff, false);
    }

    private File[] sort(File[] files) {
        if(doSort && !isCustomOrder()) {
            String imageOrdering = engine.getImageOrdering();
            boolean reverseOrder = engine.isReverseOrder();
            boolean directoriesFirst = engine.isDirectoriesFirst();
            Comparator customImageOrdering = engine.getCustomImageOrdering();
            Comparator fileComparator;
            // A custom comparator from the engine takes precedence, then date order, then natural
            // name order; any other ordering value falls back to SimpleFileNameComparator.
            if(customImageOrdering!=null)
                fileComparator = customImageOrdering;
            else if(imageOrdering.equals(AlbumBean.ORDER_BY_DATE))
                fileComparator = new FileDateComparator(reverseOrder, directoriesFirst);
            else if(imageOrdering.equals(AlbumBean.ORDER_BY_NAME))
                fileComparator = new FileNameComparator(reverseOrder, directoriesFirst);
            else
                fileComparator = new SimpleFileNameComparator(reverseOrder, directoriesFirst);
            Arrays.sort(files, fileComparator);
        }
        return files;
    }

    public void useJAlbumOrdering(boolean doSort) {
        this.doSort = doSort;
    }

}
