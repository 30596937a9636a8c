package se.dradedex.io;

import java.io.OutputStream;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An OutputStream that appends what is written to a text area, on the event
 * thread. Bytes are decoded in the default character set, as PrintStream
 * encodes them.
 */
public class ConsoleStream extends OutputStream {

    private final JTextArea area;

    public ConsoleStream(JTextArea area) {
        this.area = area;
    }

    public void write(int b) {
        // Each single byte is appended as a string of its own.
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
        // The text is copied out of b now, because the caller may reuse the array before the event
        // thread runs.
        final String text = new String(b, off, len);
        // The text area is changed only on the event thread, and invokeLater keeps the writes in
        // order.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                area.append(text);
            }
        });
    }
}
