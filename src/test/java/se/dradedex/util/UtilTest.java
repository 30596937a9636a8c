/*
 * Checks, one small case each, helpers the album code calls: relative and joined paths and URL
 * encoding, variable replacement, EXIF orientation read, written and applied to pixels, scope
 * chains, media detection, binding a form to a bean, an HTTP POST against a one-shot local server,
 * metadata of an unreadable file, and tag scanning. Each test builds its own input, in memory or
 * in the temporary folder, so no test depends on another.
 */
package se.dradedex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.jalbum.TestAlbums;
import se.dradedex.tags.Element;
import se.dradedex.tags.Elements;
import se.dradedex.util.httpClient.HttpConnection;
import se.dradedex.util.httpClient.HttpResponse;

/**
 * The path, variable and orientation rules the album pages rest on.
 */
public class UtilTest {

	/**
	 * Gives each test a fresh folder for the files it writes, deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pathsBetweenPagesJoinedAndEncoded() {
		File out = new File("/tmp/album");
		assertEquals("res", IO.relativePath(new File(out, "res"), out));
		assertEquals("../res", IO.relativePath(new File(out, "res"), new File(out, "Sub")));
		assertEquals("Sub/slides/d.jpg", IO.relativePath(new File(out, "Sub/slides/d.jpg"), out));
		// Sub/.. names the album folder itself, so the path between the two is a single dot.
		assertEquals(".", IO.relativePath(out, new File(out, "Sub/..")));
		// A separator on both sides is kept once, a missing one is added, and an empty part leaves
		// the other part as it is.
		assertEquals("/www/album", IO.combinePaths("/www/", "/album", '/'));
		assertEquals("/www/album", IO.combinePaths("/www", "album", '/'));
		assertEquals("album", IO.combinePaths("", "album", '/'));
		assertEquals("", IO.combinePaths("", "", '/'));
		// Slashes stay, the space and & are escaped, and å becomes its two UTF-8 bytes C3 A5.
		assertEquals("My%20Sub/%C3%A5%26b.jpg", IO.urlEncode("My Sub/\u00e5&b.jpg"));
	}

	@Test
	public void replacerTakesTheLongestKnownNameAndLeavesTheRest() {
		Replacer r = new Replacer();
		r.add("$style", "Black.css");
		r.add("$styleFile", "styles.css");
		r.add("$text.title", "Album");
		// $styleFile wins over its prefix $style; in $style.css the dot ends the name, so only
		// $style is replaced, giving Black.css.css; unknown names, the braced form and a lone $
		// are left as written.
		assertEquals("styles.css Black.css.css Album, $nope ${x} $",
			r.replace("$styleFile $style.css $text.title, $nope ${x} $"));
	}

	@Test
	public void rotationReadsRewritesAndTurnsUprightEveryOrientation() throws Exception {
		File f = tmp.newFile("i.jpg");
		// Intel byte order (the album test has Motorola): IFD0 with orientation 1
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
			1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 };
		// The segment goes in after SOI, so the file already carries an orientation tag for
		// setOrientation to change.
		TestAlbums.writeJpeg(f, 30, 20, Color.RED, app1);
		// Indexed by the EXIF orientation value, so index 0 is unused.
		String[] names = { null, "normal", "mirrorHorizontal", "rotate180", "mirrorVertical", "transpose",
			"rotate90", "transverse", "rotate270" };
		// upright width, height, and where the stored top-left and top-right pixels of a 3x2 image go
		int[][] expected = { null, { 3, 2, 0, 0, 2, 0 }, { 3, 2, 2, 0, 0, 0 }, { 3, 2, 2, 1, 0, 1 },
			{ 3, 2, 0, 1, 2, 1 }, { 2, 3, 0, 0, 0, 2 }, { 2, 3, 1, 0, 1, 2 }, { 2, 3, 1, 2, 1, 0 }, { 2, 3, 0, 2, 0, 0 } };
		// Each pixel holds 10*y + x + 1, so the top row is 1, 2, 3: the top-left pixel is 1 and
		// the top-right pixel is 3.
		BufferedImage stored = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 2; y++)
			for (int x = 0; x < 3; x++)
				stored.setRGB(x, y, 10 * y + x + 1);
		// For orientation 6, rotate90, the upright image is 2x3; pixel 1 lands at (1,0) and pixel
		// 3 at (1,2).
		for (int o = 1; o <= 8; o++) {
			RotationSupport.setOrientation(o, f);
			assertEquals(names[o], RotationSupport.getOrientationAsString(f));
			BufferedImage up = RotationSupport.adjustOrientation(stored, names[o]);
			int[] e = expected[o];
			assertEquals(names[o], e[0] + "x" + e[1], up.getWidth() + "x" + up.getHeight());
			// getRGB returns the value with the alpha byte set, so the mask keeps only the colour
			// value written above.
			assertEquals(names[o], 1, up.getRGB(e[2], e[3]) & 0xFFFFFF);
			assertEquals(names[o], 3, up.getRGB(e[4], e[5]) & 0xFFFFFF);
		}
	}

	@Test
	public void removingAScopeBelowTheNextKeepsTheHeadOfTheChain() {
		Scope global = new Scope();
		global.put("where", "global");
		Scope dir = new Scope(global);
		dir.put("where", "dir");
		// Two pushes put two empty scopes in front of dir, giving the chain head, empty, dir,
		// global.
		Scope head = dir.push(new HashMap()).push(new HashMap());
		head.put("name", "a");
		// Taking dir out of the middle must return the same head, and a lookup of where then falls
		// through to global.
		Scope left = head.remove(dir);
		assertSame(head, left);
		assertEquals("a", left.get("name"));
		assertEquals("global", left.get("where"));
	}

	@Test
	public void imagesAreMediaFiles() throws Exception {
		assertTrue(FileFilters.isMediaFile(tmp.newFile("a.jpg")));
	}

	/** A bean whose setter refuses one value. */
	public static class Linking {
		public String linking;

		public void setLinking(String linking) {
			if (linking.equals("Broken"))
				throw new IllegalArgumentException(linking);
			this.linking = linking;
		}
	}

	@Test
	public void radioGroupWithoutSelectionIsSkippedAndItsSetterErrorReported() {
		final ButtonGroup group = new ButtonGroup();
		JRadioButton broken = new JRadioButton();
		broken.setActionCommand("Broken");
		group.add(broken);
		Object form = new Object() {
			ButtonGroup linking = group;
		};
		Linking bean = new Linking();
		// No button is selected, so the setter is never called and linking stays null.
		BeanBinder.setProperties(bean, form);
		assertNull(bean.linking);
		broken.setSelected(true);
		try {
			// With Broken selected, the setter throws, and the binder must pass that exception on
			// as the cause.
			BeanBinder.setProperties(bean, form);
			fail();
		} catch (BeanBinderException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void postSendsTheBytesItCountsAndReadsNoMoreThanTheAnswersLength() throws Exception {
		// A backlog of 1 on loopback, since the test makes a single connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream received = new ByteArrayOutputStream();
		Thread serve = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					int length = 0;
					// Reads header lines up to the blank one and keeps the declared body length;
					// the body is then read by exactly that count, so a length of 13 characters
					// instead of the 16 UTF-8 bytes would leave received short of the expected
					// text.
					for (String line; (line = in.readLine()).length() > 0;)
						if (line.startsWith("Content-Length: "))
							length = Integer.parseInt(line.substring(16));
					byte[] body = new byte[length];
					in.readFully(body);
					received.write(body);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes("ISO-8859-1"));
					// The socket stays open, so the client gets no end of stream and must stop
					// after the two bytes the answer declares.
					while (in.read() != -1)
						; // the connection stays open until the client closes it
					s.close();
				} catch (Exception e) {
				}
			}
		};
		serve.setDaemon(true);
		serve.start();
		// A 3000 ms default makes a client that reads past the body fail rather than hang; the
		// default is shared, so the finally block resets it to 0.
		HttpConnection.setDefaultTimeout(3000);
		try {
			HttpResponse answer = new HttpConnection(new URL("http://127.0.0.1:" + server.getLocalPort() + "/signup"))
				.Post("text/plain; charset=UTF-8", "Anna Berg \u00e5\u00e4\u00f6", new HashMap());
			assertEquals("ok", answer.getContentAsString());
			// Waits for the server thread so that received is complete before it is compared.
			serve.join(3000);
			assertEquals("Anna Berg \u00e5\u00e4\u00f6", received.toString("UTF-8"));
		} finally {
			HttpConnection.setDefaultTimeout(0);
			server.close();
		}
	}

	@Test
	public void metaOfAFileWhoseMetadataCannotBeReadIsEmpty() throws Exception {
		File f = tmp.newFile("i.jpg");
		IO.writeTextFile("not a JPEG", f, "UTF-8");
		// The file holds text, not a JPEG: the map must come back empty rather than throw.
		java.util.Map meta = new se.dradedex.jalbum.MetaObjectCache(f, null);
		assertEquals(null, meta.get("Make"));
		assertEquals(0, meta.size());
	}

	@Test
	public void elementsSkipLongerTagNamesAndScanFromTheStartGiven() throws Exception {
		// a host list whose host holds a longer tag sharing its name
		String doc = "<hosts><host name=\"A\"><hostinfo>Fast</hostinfo></host><host name=\"B\"/></hosts>";
		// The first host holds hostinfo, which must not match the name host.
		Element a = Elements.getElementByName("host", doc, false);
		assertEquals("<hostinfo>Fast</hostinfo>", a.getContent());
		// Searching the text after the first element finds the second host.
		assertEquals("B", Elements.getElementByName("host", a.getPostElement(), false).getAttribute("name"));
		// an expression or scriptlet before start is not the next element
		assertEquals("y", Elements.getNextElement(new String[] { "a" }, "${x}<b/> ${y}", 4, true).getContent());
		// Index 5 is just past <%x%>, as index 4 is just past ${x} on the line above.
		assertEquals("y", Elements.getNextElement(new String[] { "%" }, "<%x%><b/><%y%>", 5, true).getContent());
	}
}
