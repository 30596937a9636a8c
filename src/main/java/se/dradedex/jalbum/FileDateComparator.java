/*
 * Orders files by modification time, oldest first unless reversed, and can put directories ahead
 * of files. Two directories are compared by natural name order instead, always ascending, whatever
 * the reverse setting.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.util.Comparator;

class FileDateComparator implements Comparator {
    private FileNameComparator byName;
    boolean directoriesFirst;

    boolean reverseOrder;

    public FileDateComparator(boolean reverseOrder, boolean directoriesFirst) {
	byName = new FileNameComparator(false, true);
        this.reverseOrder = reverseOrder;
        this.directoriesFirst = directoriesFirst;
    }

    public int compare(Object o1, Object o2) {
	// Clamped to -1, 0 or 1 so the later int cast cannot overflow on large time differences.
	long diff = ((File)o1).lastModified()-((File)o2).lastModified();
	if(diff<0) diff = -1;
	if(diff>0) diff = 1;
        if(reverseOrder) diff = -diff;

        if(directoriesFirst) {
            // The ±10 outweighs the date result: a directory against a newer file gives -1 - 10 =
            // -11, so the directory comes first.
            if(((File)o1).isDirectory()) diff -= 10;
            if(((File)o2).isDirectory()) diff += 10;
            if(((File)o1).isDirectory() && ((File)o2).isDirectory())
                return byName.compare(o1, o2);
        }

        return (int)diff;
    }
}
