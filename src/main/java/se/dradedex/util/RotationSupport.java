package se.dradedex.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

/**
 * Reads, applies and rewrites the EXIF orientation (tag 274) of JPEG files. Orientation n names
 * the transform that shows the stored pixels upright: 1 none, 2 mirror left-right, 3 rotate 180,
 * 4 mirror top-bottom, 5 transpose, 6 rotate 90 clockwise, 7 transverse, 8 rotate 90
 * counter-clockwise. Their names, in that order: "normal", "mirrorHorizontal", "rotate180",
 * "mirrorVertical", "transpose", "rotate90", "transverse", "rotate270".
 */
public class RotationSupport {

    private static final int TAG_ORIENTATION = 274;

    /** Orientation names, indexed by the EXIF value. */
    private static final List ORIENTATIONS = Arrays.asList(new String[] { null, "normal",
        "mirrorHorizontal", "rotate180", "mirrorVertical", "transpose", "rotate90",
        "transverse", "rotate270" });

    private RotationSupport() {}

    /**
     * The orientation name of a JPEG file: "normal" for 1, no tag or an undefined value.
     */
    public static String getOrientationAsString(File f) throws IOException {
        int o = access(f, 0);
        // Index 0 of ORIENTATIONS is null, so 0 and values above 8 are mapped to 1 ("normal")
        // first.
        return (String) ORIENTATIONS.get(o >= 1 && o <= 8 ? o : 1);
    }

    /**
     * The EXIF orientation held in the metadata, 1 when there is none.
     */
    public static int getOrientation(Metadata meta) {
        if (meta == null || !meta.containsDirectory(ExifDirectory.class))
            return 1;
        Directory dir = meta.getDirectory(ExifDirectory.class);
        try {
            // A tag that can't be read as an int counts as no orientation.
            return dir.containsTag(TAG_ORIENTATION) ? dir.getInt(TAG_ORIENTATION) : 1;
        } catch (MetadataException e) {
            return 1;
        }
    }

    /**
     * Rewrites the orientation value of the file in place when IFD0 of its Exif segment holds the
     * tag; otherwise adds the tag, in a new Exif segment when the file has none.
     */
    public static void setOrientation(int orientation, File f) throws IOException {
        // When writing, access returns 0 only if no orientation entry was found to overwrite.
        if (access(f, orientation) == 0)
            insert(f, orientation);
    }

    /**
     * Returns the image transformed as the named orientation says; null, "normal" or an unknown
     * name give the image itself.
     */
    public static BufferedImage adjustOrientation(BufferedImage bi, String orientation) {
        // indexOf gives -1 for null or an unknown name and 1 for "normal"; both return the very
        // same image.
        int o = ORIENTATIONS.indexOf(orientation);
        if (o <= 1)
            return bi;
        // Example for rotate90 (o = 6): x' = h1 - y and y' = x, so in a 400x300 image the stored
        // pixel (0, 0) lands at (299, 0).
        int w = bi.getWidth(), h = bi.getHeight(), w1 = w - 1, h1 = h - 1;
        // Stored pixel (x, y) goes to upright pixel (m0 x + m1 y + m2, m3 x + m4 y + m5).
        int[] m = new int[][] {
            { -1, 0, w1, 0, 1, 0 }, { -1, 0, w1, 0, -1, h1 }, { 1, 0, 0, 0, -1, h1 },
            { 0, 1, 0, 1, 0, 0 }, { 0, -1, h1, 1, 0, 0 }, { 0, -1, h1, -1, 0, w1 },
            { 0, 1, 0, -1, 0, w1 } }[o - 2];
        // Each stored row becomes an upright column (swap) or row, reversed when m0 + m3 < 0.
        boolean swap = o >= 5, reverse = m[0] + m[3] < 0;
        // The target swaps width and height for orientations 5 to 8, so it is upright-sized.
        WritableRaster src = bi.getRaster(), dst = src.createCompatibleWritableRaster(swap ? h : w, swap ? w : h);
        int n = src.getNumBands();
        // Without reversal, line is the same array as row and no copy is made.
        int[] row = new int[w * n], line = reverse ? new int[w * n] : row;
        for (int y = 0; y < h; y++) {
            src.getPixels(0, y, w, 1, row);
            // Pixels move as whole groups of n bands, which keeps each pixel's samples in order.
            if (reverse)
                for (int x = 0; x < w; x++)
                    System.arraycopy(row, x * n, line, (w1 - x) * n, n);
            // A stored row of w pixels becomes upright column m1 y + m2, one pixel wide and w
            // high.
            if (swap)
                dst.setPixels(m[1] * y + m[2], 0, 1, w, line);
            else
                dst.setPixels(0, m[4] * y + m[5], w, 1, line);
        }
        // The new raster is compatible with the source, so the source colour model still fits it.
        return new BufferedImage(bi.getColorModel(), dst, bi.isAlphaPremultiplied(), null);
    }

    /**
     * Returns the image turned upright by the orientation of the file; a file whose orientation
     * can't be read leaves the image as it is.
     */
    public static BufferedImage adjustOrientation(BufferedImage bi, File f) {
        return adjustOrientation(bi, orientationOf(f));
    }

    /**
     * Returns the icon turned upright by the orientation of the file, or the icon itself.
     */
    public static ImageIcon adjustOrientation(ImageIcon icon, File f) {
        String orientation = orientationOf(f);
        if (orientation == null || orientation.equals("normal"))
            return icon;
        Image im = icon.getImage();
        BufferedImage bi;
        if (im instanceof BufferedImage) {
            bi = (BufferedImage) im;
        } else {
            // Any other Image is first drawn into an ARGB image of the icon's size, so its raster
            // can be read.
            bi = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(im, 0, 0, null);
            g.dispose();
        }
        return new ImageIcon(adjustOrientation(bi, orientation));
    }

    /**
     * Any failure, including an unreadable file, gives null, which leaves the image unchanged.
     */
    private static String orientationOf(File f) {
        try {
            return getOrientationAsString(f);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Finds the orientation entry of IFD0 in the APP1 Exif segment. With a value of 0 it returns
     * the stored value, or 1 when there is none; otherwise it writes the value over the stored one
     * and returns it, or returns 0 when there is none.
     */
    private static int access(File f, int value) throws IOException {
        // The file is opened for writing only when a value is to be stored.
        JpegFile jpeg = new JpegFile(f, value == 0 ? "r" : "rw");
        try {
            for (Segment s = jpeg.getFirstSegment(); s != null; s = s.getNextSegment()) {
                // 0xE1 is the APP1 marker.
                if (s.getId() != (byte) 0xE1)
                    continue;
                byte[] d = s.getData();
                // 14 bytes is "Exif\0\0" plus the 8-byte TIFF header, the least that get(d, 10, 4)
                // reads.
                if (d.length < 14 || !new String(d, 0, 6, "ISO-8859-1").equals("Exif\0\0"))
                    continue;
                // The TIFF header starts after "Exif\0\0": byte order "II" or "MM", 42, IFD0 offset.
                boolean intel = d[6] == 'I';
                // TIFF offsets count from the header, which starts 6 bytes into the segment data.
                int ifd = 6 + get(d, 10, 4, intel);
                int n = get(d, ifd, 2, intel);
                for (int i = 0; i < n; i++) {
                    // After a 2-byte count, each entry is 12 bytes: tag, type, count and then a
                    // 4-byte value or offset.
                    int e = ifd + 2 + 12 * i;
                    if (get(d, e, 2, intel) != TAG_ORIENTATION)
                        continue;
                    if (value == 0)
                        return get(d, e + 8, 2, intel);
                    // The file position is the data start of the segment plus the entry's offset
                    // inside it.
                    s.file.seek(s.getDataOffset() + e + 8);
                    // Only the low byte carries the value, which fits for 1 to 8. Intel order puts
                    // it first.
                    s.file.write(intel ? new byte[] { (byte) value, 0 } : new byte[] { 0, (byte) value });
                    return value;
                }
            }
        } finally {
            jpeg.close();
        }
        // With no entry found, a write returns 0 so the caller inserts one, and a read returns 1.
        return value != 0 ? 0 : 1;
    }

    /**
     * Writes IFD0 of the Exif segment again at the end of its data, with the orientation entry
     * added in tag order, and points the TIFF header at it; the other entries keep their offsets.
     * Without an Exif segment a new one is made after SOI, or after a JFIF segment there.
     */
    private static void insert(File f, int value) throws IOException {
        byte[] d = null;
        // Offset 2 is just past the 2-byte SOI marker, where a new segment goes by default.
        long start = 2, end = 2;
        JpegFile jpeg = new JpegFile(f, "r");
        try {
            for (Segment s = jpeg.getFirstSegment(); s != null; s = s.getNextSegment()) {
                byte[] data = s.getData();
                // An APP0 segment right after SOI is kept in front. start == end there, so nothing
                // is overwritten.
                if (s.getId() == (byte) 0xE0 && s.offset == 2)
                    start = end = s.getDataOffset() + data.length;
                if (s.getId() == (byte) 0xE1 && data.length >= 14 && new String(data, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                    d = data;
                    // The whole old Exif segment, from its marker to the end of its data, is
                    // replaced.
                    start = s.offset;
                    end = s.getDataOffset() + data.length;
                    break;
                }
            }
        } finally {
            jpeg.close();
        }
        if (d == null) // "Exif\0\0", big-endian TIFF header, IFD0 at 8 with no entries
            d = new byte[] { 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0 };
        boolean intel = d[6] == 'I';
        // IFD offsets must be even, so pos rounds up. Example: 45 bytes of data give pos 46.
        int ifd = 6 + get(d, 10, 4, intel), n = get(d, ifd, 2, intel), pos = d.length + (d.length & 1);
        // 8 spare bytes at the end: metadata-extractor skips an IFD ending less than 7 bytes
        // before the end of the segment.
        byte[] nd = new byte[pos + 2 + 12 * (n + 1) + 4 + 8];
        // The 16-bit JPEG length counts its own 2 bytes but not the marker.
        if (nd.length + 2 > 0xFFFF)
            throw new IOException("No room for an EXIF orientation tag in " + f);
        System.arraycopy(d, 0, nd, 0, d.length);
        // IFD0 now points at the copy, relative to the TIFF header. The old IFD0 stays in place
        // but nothing points to it.
        put(nd, 10, 4, pos - 6, intel);
        put(nd, pos, 2, n + 1, intel);
        int e = pos + 2, i = 0;
        // Entries with smaller tags go first, which keeps the ascending order when the old IFD is
        // sorted.
        for (; i < n && get(d, ifd + 2 + 12 * i, 2, intel) < TAG_ORIENTATION; i++, e += 12)
            System.arraycopy(d, ifd + 2 + 12 * i, nd, e, 12);
        put(nd, e, 2, TAG_ORIENTATION, intel); // type 3 (short), count 1, value left-justified
        put(nd, e + 2, 2, 3, intel);
        put(nd, e + 4, 4, 1, intel);
        put(nd, e + 8, 2, value, intel);
        // This copies the rest of the entries plus the 4-byte next-IFD offset, so a link to IFD1
        // is kept.
        System.arraycopy(d, ifd + 2 + 12 * i, nd, e + 12, 12 * (n - i) + 4);
        // The whole file is read before anything is written, because the new segment shifts
        // everything after it.
        byte[] all = new byte[(int) f.length()];
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        try {
            raf.readFully(all);
            raf.seek(start);
            // JPEG segment lengths are big-endian whatever byte order the TIFF data uses.
            raf.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) ((nd.length + 2) >> 8), (byte) (nd.length + 2) });
            raf.write(nd);
            raf.write(all, (int) end, all.length - (int) end);
            // The file ends exactly where the copied rest ends.
            raf.setLength(raf.getFilePointer());
        } finally {
            raf.close();
        }
    }

    /**
     * Big-endian unless intel. Example: put(d, p, 2, 274, false) writes 0x01 0x12.
     */
    private static void put(byte[] d, int pos, int len, int v, boolean intel) {
        for (int i = 0; i < len; i++)
            d[pos + i] = (byte) (v >> 8 * (intel ? i : len - 1 - i));
    }

    /**
     * The result is unsigned for 1 and 2 bytes. Example: Intel bytes 08 00 00 00 give 8.
     */
    private static int get(byte[] d, int pos, int len, boolean intel) {
        int v = 0;
        for (int i = 0; i < len; i++)
            v |= (d[pos + i] & 0xFF) << 8 * (intel ? i : len - 1 - i);
        return v;
    }
}
