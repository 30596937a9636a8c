// Stand-in for the JPEG comment writer of an outside photo organizer library that no registry
// serves: it rewrites a JPEG with a new COM segment and leaves the image data untouched.
package photoorganizer.formats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A JPEG file whose comment can be replaced.
 */
public class StrippedJpeg {
	/** Operation of transform: write a copy whose COM segment holds the comment. */
	public static final int COMMENT = 8;

	private static String encoding = "ISO-8859-1";

	private File file;
	private String comment;

	public StrippedJpeg(File file) {
		this.file = file;
	}

	/**
	 * Sets the charset comments are encoded in when transform writes them.
	 */
	public static void setEncoding(String enc) {
		encoding = enc;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Writes a copy of the file to destPath. With op COMMENT every COM segment is dropped and,
	 * unless the comment is empty, a new one is put after the APPn segments.
	 */
	public void transform(String destPath, int op) throws IOException {
		if (op != COMMENT)
			throw new IllegalArgumentException("Unsupported operation " + op);
		byte[] b = Files.readAllBytes(file.toPath());
		if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8)
			throw new IOException("Not a JPEG file: " + file);
		ByteArrayOutputStream out = new ByteArrayOutputStream(b.length + 1024);
		out.write(b, 0, 2);
		boolean written = false;
		int pos = 2;
		while (pos < b.length) {
			if (pos + 1 >= b.length || (b[pos] & 0xff) != 0xff)
				throw new IOException("Bad JPEG marker in " + file);
			int m = b[pos + 1] & 0xff;
			if (m == 0xff) { // fill byte
				pos++;
				continue;
			}
			if (!written && (m < 0xe0 || m > 0xef)) {
				writeComment(out);
				written = true;
			}
			if (m == 0xda || m == 0xd9) { // image data and the rest: copied as is
				out.write(b, pos, b.length - pos);
				break;
			}
			int end = pos + 2;
			if (m != 0x01 && (m < 0xd0 || m > 0xd7)) {
				if (pos + 4 > b.length)
					throw new IOException("Truncated JPEG: " + file);
				end += (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
				if (end > b.length)
					throw new IOException("Truncated JPEG: " + file);
			}
			if (m != 0xfe)
				out.write(b, pos, end - pos);
			pos = end;
		}
		OutputStream os = new FileOutputStream(destPath);
		try {
			out.writeTo(os);
		} finally {
			os.close();
		}
	}

	/** Writes the comment as COM segments of at most 65533 bytes each. */
	private void writeComment(ByteArrayOutputStream out) throws IOException {
		if (comment == null || comment.length() == 0)
			return;
		byte[] data = comment.getBytes(encoding);
		for (int i = 0; i < data.length; i += 65533) {
			int n = Math.min(65533, data.length - i);
			out.write(0xff);
			out.write(0xfe);
			out.write((n + 2) >> 8);
			out.write((n + 2) & 0xff);
			out.write(data, i, n);
		}
	}
}
