package se.dradedex.jalbum;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Test input: a folder of JPEGs of different sizes, one of them with the EXIF
 * orientation 6 and a camera make, a sub-folder and a comments.properties.
 */
public class TestAlbums {

	/**
	 * Fills dir with a.jpg 640x480, b.jpg 800x600, c.jpg 400x300 (orientation 6,
	 * make "TestCam"), Sub/d.jpg 500x400 and a comment for a.jpg. Returns dir.
	 */
	public static File makeImageFolder(File dir) throws IOException {
		// The folder must exist before writeJpeg opens Sub/d.jpg, or FileOutputStream throws
		// FileNotFoundException.
		new File(dir, "Sub").mkdirs();
		writeJpeg(new File(dir, "a.jpg"), 640, 480, Color.RED, null);
		writeJpeg(new File(dir, "b.jpg"), 800, 600, Color.GREEN, null);
		writeJpeg(new File(dir, "c.jpg"), 400, 300, Color.BLUE, exifOrientation6());
		writeJpeg(new File(dir, "Sub/d.jpg"), 500, 400, Color.YELLOW, null);
		FileOutputStream out = new FileOutputStream(new File(dir, "comments.properties"));
		// ISO-8859-1 is the encoding Properties.load reads from a byte stream.
		out.write("a.jpg=A red sky\n".getBytes("ISO-8859-1"));
		out.close();
		return dir;
	}

	/**
	 * Writes a JPEG of one colour with a black square in its top left corner,
	 * with the APP1 segment inserted after SOI when app1 is not null.
	 */
	public static void writeJpeg(File file, int width, int height, Color color, byte[] app1) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.BLACK);
		// A black square with a quarter of each side marks the stored top left, so a turned or
		// mirrored picture shows it in another corner.
		g.fillRect(0, 0, width / 4, height / 4);
		g.dispose();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", buf);
		byte[] jpeg = buf.toByteArray();
		FileOutputStream out = new FileOutputStream(file);
		// The first two bytes are the SOI marker; the segment goes between it and all that ImageIO
		// wrote.
		out.write(jpeg, 0, 2);
		if (app1 != null)
			out.write(app1);
		out.write(jpeg, 2, jpeg.length - 2);
		out.close();
	}

	/**
	 * An APP1 Exif segment, big endian, whose IFD0 holds Make "TestCam" and
	 * Orientation 6.
	 */
	static byte[] exifOrientation6() {
		byte[] tiff = {
			'M', 'M', 0, 42, 0, 0, 0, 8,
			0, 2,
			0x01, 0x0F, 0, 2, 0, 0, 0, 8, 0, 0, 0, 38,
			0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0,
			0, 0, 0, 0,
			'T', 'e', 's', 't', 'C', 'a', 'm', 0 };
		// The length counts its own 2 bytes and the 6 of "Exif\0\0", but not the FF E1 marker: 2 +
		// 6 + 46 bytes of TIFF = 54.
		int length = 2 + 6 + tiff.length;
		ByteArrayOutputStream seg = new ByteArrayOutputStream();
		seg.write(0xFF);
		seg.write(0xE1);
		seg.write(length >> 8);
		seg.write(length & 0xFF);
		seg.write('E');
		seg.write('x');
		seg.write('i');
		seg.write('f');
		seg.write(0);
		seg.write(0);
		seg.write(tiff, 0, tiff.length);
		return seg.toByteArray();
	}
}
