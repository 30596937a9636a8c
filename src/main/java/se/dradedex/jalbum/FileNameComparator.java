/*
 * Compares file names case-insensitively by upper-casing them, and compares runs of digits by
 * their numeric value, so "IMG2" sorts before "IMG10". Reversing is applied before the directory
 * offset, so directories stay first even in reverse order.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.math.BigInteger;
import java.util.Comparator;

class FileNameComparator implements Comparator {
    boolean directoriesFirst;
    boolean reverseOrder;

    public FileNameComparator(boolean reverseOrder, boolean directoriesFirst) {
        this.reverseOrder = reverseOrder;
        this.directoriesFirst = directoriesFirst;
    }

    public int compare(Object o1, Object o2) {
        char[] c1 = ((File)o1).getName().toUpperCase().toCharArray();
        char[] c2 = ((File)o2).getName().toUpperCase().toCharArray();
        int diff = 0;
        int i=0;
        int j=0;
        checkdiff: while(i<c1.length && j<c2.length) {
            if(Character.isDigit(c1[i]) && Character.isDigit(c2[j])) {
                int startI = i;
                int startJ = j;
                while(i<c1.length && Character.isDigit(c1[i])) i++;
                while(j<c2.length && Character.isDigit(c2[j])) j++;
                // Digit runs are compared as numbers, of any length.
                BigInteger num1 = new BigInteger(new String(c1, startI, i-startI));
                // BigInteger keeps digit runs of any length from overflowing. Runs like "01" and
                // "1" compare equal and comparison goes on after them.
                BigInteger num2 = new BigInteger(new String(c2, startJ, j-startJ));
                if(num1.compareTo(num2)<0) diff = -1;
                else if(num1.compareTo(num2)>0) diff = 1;
                if(diff!=0) break checkdiff;
            } else {
                diff = c1[i]-c2[j];
                if(diff!=0) break checkdiff;
                i++;
                j++;
            }
        }
        // When one name is a prefix of the other, or they differ only by leading zeros, the
        // shorter one sorts first: "A" before "AB", "A1" before "A01".
        if(diff==0) diff = c1.length-c2.length;

        if(reverseOrder) diff = -diff;

        if(directoriesFirst) {
            if(((File)o1).isDirectory()) {
                // 1<<30 is far larger than any character or length difference, so a directory
                // always sorts before a file; for two directories the offsets cancel.
                diff -= 1<<30;
            }
            if(((File)o2).isDirectory()) {
                diff += 1<<30;
            }
        }

        return diff;
    }
}
