/*
 * Reads one JPEG marker segment header at the current file position: 0xFF, a marker id, then a
 * big-endian length that counts its own two bytes. getNextSegment seeks past the payload to the
 * next header, and stops at end-of-image or start-of-scan.
 */
package se.dradedex.util;

import java.io.IOException;
import java.io.RandomAccessFile;

class Segment {
    private static final byte MARKER_EOI = (byte)0xD9;
    private static final byte SEGMENT_SOS = (byte)0xDA;

    RandomAccessFile file;
    byte[] head = new byte[4];
    int length;
    long offset;

    public Segment(RandomAccessFile file) throws IOException {
        this.file = file;
        offset = file.getFilePointer();
        file.read(head);
        if(head[0] != (byte)0xFF) {
            throw new IOException("Not a segment: " + head[0]);
        }
        // Bytes 0x01 0x10 give 272, so the payload is 270 bytes. Masking to 16 bits makes a stored
        // length of 0 or 1 wrap to 65534 or 65535.
        length = (((0xFF & head[2]) << 8) & 0xFF00) |
            (0xFF & head[3]);
        length = (length - 2) & 0xFFFF;
    }

    public byte[] getData() throws IOException {
        file.seek(offset + 4);
        byte[] data = new byte[length];
        file.readFully(data);
        return data;
    }

    public long getDataOffset() {
        return offset + 4;
    }

    public byte getId() {
        return head[1];
    }

    public Segment getNextSegment() throws IOException {
        if(getId() != MARKER_EOI && getId() != SEGMENT_SOS) {
            file.seek(offset + 4 + length);
            return new Segment(file);
        } else {
            return null;
        }
    }
    
}
