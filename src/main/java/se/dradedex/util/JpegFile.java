/*
 * Opens a file for random access and checks that its first two bytes are the JPEG start marker
 * 0xFF 0xD8, closing it and throwing otherwise. Segment headers are then read through the same
 * file.
 */
package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class JpegFile {

    private RandomAccessFile file;

    public JpegFile(File f, String mode) throws IOException {
        file = new RandomAccessFile(f,mode);
        file.seek(0);
        byte[] type = new byte[2];
        file.read(type);
        if(type[0] != (byte) 0xFF || type[1] != (byte) 0xD8) {
            file.close();
            throw new IOException("Not a JPEG file");
        }
    }

    public JpegFile(File f) throws IOException {
        this(f,"r");
    }

    public void close() throws IOException {
        file.close();
    }

    /**
     * Parses from the current file pointer, which is offset 2 right after construction but moves
     * with every Segment read.
     */
    public Segment getFirstSegment() throws IOException {
        return new Segment(file);
    }
}
