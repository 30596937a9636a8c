/*
 * Orders File objects by name ignoring case, optionally reversed, and optionally puts directories
 * before plain files regardless of the reverse setting.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.util.Comparator;

class SimpleFileNameComparator implements Comparator {
	boolean directoriesFirst;
	boolean reverseOrder;

	/**
	 * Constructor for SimpleFileNameComparator.
	 */
	public SimpleFileNameComparator(boolean reverseOrder, boolean directoriesFirst) {
		this.reverseOrder = reverseOrder;
		this.directoriesFirst = directoriesFirst;
	}

	/**
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	public int compare(Object o1, Object o2) {
		int diff = ((File)o1).getName().compareToIgnoreCase(((File)o2).getName());
		if (reverseOrder)
			diff = -diff;
		if (directoriesFirst) {
			// Subtracting 0x40000000 for a directory o1 and adding it for a directory o2 lets a
			// directory-versus-file pair outweigh any name difference. Two directories cancel out.
			if (((File)o1).isDirectory())
				diff -= 0x40000000;
			if (((File)o2).isDirectory())
				diff += 0x40000000;
		}
		return diff;
	}

}
