package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.util.IO;

/**
 * The console jobs, run through JAlbumConsole as JAlbum.main starts it.
 */
public class JAlbumConsoleTest {

	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Properties options(String[] args) {
		return se.dradedex.util.BeanBinder.parseArgsOptions(args);
	}

	@Test
	public void makesAlbumFromFolderWithTheDefaultSkin() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		File out = new File(tmp.getRoot(), "out");
		new JAlbumConsole(options(new String[] { "-directory", in.getPath(), "-outputDirectory", out.getPath() }));

		String index = IO.readTextFile(new File(out, "index.html"));
		assertTrue(index.contains("slides/a.html"));
		assertTrue(index.contains("Sub/index.html"));
		assertTrue(index.contains("res/folder.gif"));
		assertTrue(new File(out, "res/styles.css").isFile());
		assertTrue(new File(out, "thumbs/b.jpg").isFile());
		assertTrue(new File(out, "Sub/slides/d.html").isFile());
		assertTrue(IO.readTextFile(new File(out, "slides/a.html")).contains("A red sky"));
		String slideC = IO.readTextFile(new File(out, "slides/c.html"));
		assertTrue(slideC.contains("TestCam"));
		BufferedImage upright = ImageIO.read(new File(out, "slides/c.jpg"));
		assertEquals(300, upright.getWidth());
		assertEquals(400, upright.getHeight());
	}
}
