/*
 * Each test runs a console job through JAlbumConsole with options from
 * BeanBinder.parseArgsOptions, then checks the files made or the text printed. The console helper
 * also applies the options to Config first and captures System.out. Config and Msg are shared by
 * the whole JVM, so tests that change the program directory, the default locale or the loaded
 * texts put them back in finally blocks. Images come from TestAlbums or are written with
 * hand-built JPEG segments.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.util.BeanBinder;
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

	/**
	 * Each test gets its own root folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Used by every test, so all of them turn arguments into options the same way.
	 */
	static Properties options(String[] args) {
		return BeanBinder.parseArgsOptions(args);
	}

	@Test
	public void makesAlbumFromFolderWithTheDefaultSkin() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		File out = new File(tmp.getRoot(), "out");
		new JAlbumConsole(options(new String[] { "-directory", in.getPath(), "-outputDirectory", out.getPath() }));

		String index = IO.readTextFile(new File(out, "index.html"));
		// Slides are named after the image without its extension: a.jpg gives slides/a.html.
		assertTrue(index.contains("slides/a.html"));
		assertTrue(index.contains("Sub/index.html"));
		assertTrue(index.contains("res/folder.gif"));
		assertTrue(new File(out, "res/styles.css").isFile());
		assertTrue(new File(out, "thumbs/b.jpg").isFile());
		assertTrue(new File(out, "Sub/slides/d.html").isFile());
		assertTrue(IO.readTextFile(new File(out, "slides/a.html")).contains("A red sky"));
		String slideC = IO.readTextFile(new File(out, "slides/c.html"));
		// The camera name from the Exif data of c.jpg reaches its slide page.
		assertTrue(slideC.contains("TestCam"));
		BufferedImage upright = ImageIO.read(new File(out, "slides/c.jpg"));
		// c.jpg is stored 400x300 with orientation 6, so the slide image is written upright,
		// 300x400.
		assertEquals(300, upright.getWidth());
		assertEquals(400, upright.getHeight());
	}

	/** Runs the console with args as JAlbum.main does and returns what it printed. */
	static String console(String... args) throws Exception {
		// The old stream is put back in finally, so output after a failing run is not lost.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush and UTF-8, the same charset used to decode buf below.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Properties props = options(args);
			// The options are set on Config before the console starts, as JAlbum.main does, so
			// settings such as programDirectory are in place when it runs.
			BeanBinder.setProperties(Config.getConfig(), props);
			new JAlbumConsole(props);
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	@Test
	public void helpPrintsStartupLineAndEveryOptionWithItsDefault() throws Exception {
		String out = console("-help");
		// The help text starts with the startup line, including the version.
		assertTrue(out.startsWith("Web album generator 6.4, console mode"));
		// Each option is printed on its own line with its default after a space; an empty default
		// leaves "-directory " with a trailing space.
		assertTrue(out.contains("\n-directory \n"));
		assertTrue(out.contains("\n-rows 4\n"));
		assertTrue(out.contains("\n-skin Chameleon\n"));
		assertTrue(out.contains("\n-style Black.css\n"));
		assertTrue(out.contains("\n-thumbSize 120x120\n"));
		assertTrue(out.contains("\n-runTool \n"));
		assertTrue(out.contains("\n-programDirectory " + Config.getConfig().progDir + "\n"));
		// Not every property is offered as an option: no -class line is printed.
		assertFalse(out.contains("-class "));
	}

	@Test
	public void rowsAndColsSplitTheIndexAndARelativeOutputLandsInsideTheImageFolder() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		// A relative output path is resolved against the image folder, giving in/album.
		console("-directory", in.getPath(), "-outputDirectory", "album", "-rows", "1", "-cols", "2");
		File out = new File(in, "album");
		String first = IO.readTextFile(new File(out, "index.html"));
		// With 1 row and 2 columns a page holds two objects: Sub and a.jpg on index.html, b.jpg
		// and c.jpg on index2.html; four objects make no third page.
		assertTrue(first.contains("href=\"Sub/index.html\"") && first.contains("slides/a.html"));
		assertTrue(first.contains("href=\"index2.html\""));
		String second = IO.readTextFile(new File(out, "index2.html"));
		assertTrue(second.contains("slides/b.html") && second.contains("slides/c.html"));
		assertFalse(new File(out, "index3.html").exists());
		// A slide links back to the index page that holds its image.
		assertTrue(IO.readTextFile(new File(out, "slides/c.html")).contains("href=\"../index2.html\""));
	}

	@Test
	public void missingOrAbsentImageDirectoryGivesTheMessageOfTheTexts() throws Exception {
		try {
			console("-outputDirectory", tmp.newFolder("o1").getPath());
			fail();
		} catch (ParameterException e) {
			// With no -directory at all the console stops with a ParameterException carrying the
			// text from the texts file.
			assertEquals("No image directory is set", e.getMessage());
		}
		try {
			console("-directory", new File(tmp.getRoot(), "none").getPath(), "-outputDirectory", "album");
			fail();
		} catch (IOException e) {
			// A directory that does not exist gives an IOException instead.
			assertEquals("The image directory is not a directory", e.getMessage());
		}
	}

	@Test
	public void runToolRunsTheScriptWithTheEngineVariables() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		File tool = tmp.newFile("tool.bsh");
		// The BeanShell script sees the engine's variables, such as rootImageDirectory,
		// totalAlbumImages and skin.
		IO.writeTextFile("w = new FileWriter(new File(rootImageDirectory, \"count.txt\"));\n"
			+ "w.write(totalAlbumImages + \" \" + skin);\nw.close();\n", tool, "UTF-8");
		console("-runTool", tool.getPath(), "-directory", in.getPath());
		// 4 counts a.jpg, b.jpg and c.jpg plus d.jpg inside Sub; Chameleon is the default skin.
		assertEquals("4 Chameleon", IO.readTextFile(new File(in, "count.txt")));
	}

	@Test
	public void aToolSavesAnAlbumImageInTheQualityItAsksFor() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		File tool = tmp.newFile("tool.bsh");
		// The script reaches the engine and makes an AlbumImage of b.jpg itself.
		IO.writeTextFile("im = new se.dradedex.jalbum.AlbumImage(new File(rootImageDirectory, \"b.jpg\"), engine);\n"
			+ "im.saveJPEG(new File(rootImageDirectory, \"q10.jpg\"), 10);\n"
			+ "im.saveJPEG(new File(rootImageDirectory, \"q95.jpg\"), 95);\n", tool, "UTF-8");
		console("-runTool", tool.getPath(), "-directory", in.getPath());
		// Quality 10 must give a smaller file than quality 95.
		assertTrue(new File(in, "q10.jpg").length() < new File(in, "q95.jpg").length());
	}

	@Test
	public void projectFileGivesTheSettingsAndTheCommandLineWins() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		File out = new File(tmp.getRoot(), "out");
		Properties jap = new Properties();
		jap.setProperty("directory", in.getPath());
		jap.setProperty("outputDirectory", out.getPath());
		jap.setProperty("rows", "1");
		jap.setProperty("cols", "1");
		jap.setProperty("thumbSize", "60x60");
		File p = tmp.newFile("p.jap");
		FileOutputStream fos = new FileOutputStream(p);
		jap.store(fos, null);
		fos.close();
		// The project file sets 1 row and 1 column, the command line overrides the columns to 3:
		// three objects a page, so the four objects fill index.html and index2.html and no
		// index3.html.
		console("-projectFile", p.getPath(), "-cols", "3");
		assertTrue(new File(out, "index2.html").isFile());
		assertFalse(new File(out, "index3.html").exists());
		// The thumbSize of the project file still holds: a.jpg is landscape, so its width is the
		// full 60.
		assertEquals(60, ImageIO.read(new File(out, "thumbs/a.jpg")).getWidth());
	}

	@Test
	public void programDirectoryGivesTextsAndSkinsAndSkinStyleChooseFromThem() throws Exception {
		File prog = tmp.newFolder("prog");
		File skin = new File(prog, "skins/Plain");
		new File(skin, "styles").mkdirs();
		new File(prog, "texts").mkdirs();
		// {0} is filled with the version, as the printed line checked below shows.
		IO.writeTextFile("console.startupInfo=Album maker {0} from P\n", new File(prog, "texts/texts.properties"), "UTF-8");
		// $title becomes the folder name and the file iterator repeats [$label] once per object,
		// label without extension.
		IO.writeTextFile("<h1 class=plain>$title</h1><ja:fileiterator>[$label]</ja:fileiterator>", new File(skin, "index.htt"), "UTF-8");
		IO.writeTextFile("<p>$title</p>", new File(skin, "slide.htt"), "UTF-8");
		IO.writeTextFile("body { color: white }", new File(skin, "styles/White.css"), "UTF-8");
		new File(skin, "res").mkdirs();
		// The folder icon is copied from Chameleon into the new skin's res folder.
		IO.copyFile(new File(Config.getConfig().skinsDir, "Chameleon/res/folder.gif"), new File(skin, "res"), true);
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		File out = new File(tmp.getRoot(), "out");
		File progDir = Config.getConfig().progDir;
		String printed;
		try {
			// in a JVM of its own Msg first loads after JAlbum.main has set the program directory
			BeanBinder.setProperties(Config.getConfig(), options(new String[] { "-programDirectory", prog.getPath() }));
			Msg.reloadBundle();
			printed = console("-programDirectory", prog.getPath(), "-directory", in.getPath(), "-outputDirectory",
				out.getPath(), "-skin", "Plain", "-style", "White.css");
		} finally {
			// Puts the program directory back and reloads the texts, so later tests see the
			// default texts and skins.
			Config.getConfig().setProgramDirectory(progDir);
			Msg.reloadBundle();
		}
		assertTrue(printed.startsWith("Album maker 6.4 from P"));
		// The whole index is the template output only: title "in", then Sub, a, b and c in order.
		assertEquals("<h1 class=plain>in</h1>[Sub][a][b][c]", IO.readTextFile(new File(out, "index.html")));
		// The chosen style is copied to res/styles.css.
		assertEquals("body { color: white }", IO.readTextFile(new File(out, "res/styles.css")));
	}

	@Test
	public void defaultLocaleWithoutLanguageGivesTheBaseTexts() throws Exception {
		Locale old = Locale.getDefault();
		// Locale.ROOT has no language, so the bundle must fall back to the base texts.
		Locale.setDefault(Locale.ROOT);
		try {
			Msg.reloadBundle();
			assertTrue(console("-help").startsWith("Web album generator 6.4, console mode"));
		} finally {
			Locale.setDefault(old);
			// The locale and texts are put back even when the check fails.
			Msg.reloadBundle();
		}
	}

	@Test
	public void aFolderNamedLikeTheStartOfTheOutputFolderStaysInTheAlbum() throws Exception {
		File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		// The output folder is inside the image folder and its name begins with "Sub".
		console("-directory", in.getPath(), "-outputDirectory", "SubAlbum");
		// Sub must still be in the album even though the output folder name starts with it.
		assertTrue(IO.readTextFile(new File(in, "SubAlbum/index.html")).contains("Sub/index.html"));
		assertTrue(new File(in, "SubAlbum/Sub/slides/d.html").isFile());
	}

	@Test
	public void orderByNameSortsDigitRunsOfAnyLength() throws Exception {
		File in = tmp.newFolder("in");
		// The two long names have 20 and 21 digits, more than a long can hold, so the digit runs
		// must be compared without turning them into numbers.
		String[] names = { "p10.jpg", "p123456789012345678901.jpg", "p3.jpg", "p99999999999999999999.jpg" };
		for (int i = 0; i < names.length; i++)
			TestAlbums.writeJpeg(new File(in, names[i]), 40, 30, Color.RED, null);
		File out = new File(tmp.getRoot(), "out");
		console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-imageOrdering", "OrderByName");
		String index = IO.readTextFile(new File(out, "index.html"));
		assertTrue(index.indexOf("slides/p3.html") < index.indexOf("slides/p10.html"));
		assertTrue(index.indexOf("slides/p10.html") < index.indexOf("slides/p99999999999999999999.html"));
		// A run with more digits sorts after a shorter one: 20 nines come before the 21-digit
		// number.
		assertTrue(index.indexOf("slides/p99999999999999999999.html") < index.indexOf("slides/p123456789012345678901.html"));
	}

	@Test
	public void slidesShowDayFirstExifDatesWithTheirYearAndTime() throws Exception {
		File in = tmp.newFolder("in");
		// Day first with a four-digit year, with a two-digit year, with dots and no seconds, and
		// the standard year-first form.
		String[] dates = { "06-05-2004 10:20:30", "06-05-04 10:20:30", "06.05.04 10:20", "2004-05-06 10:20:30" };
		for (int i = 0; i < dates.length; i++) {
			// APP1 Exif segment, big endian: IFD0 points to an Exif IFD holding DateTimeOriginal
			ByteBuffer seg = ByteBuffer.allocate(74);
			// 72 is the segment length without the two marker bytes; offsets count from the "MM",
			// so IFD0 starts at 8.
			seg.putShort((short) 0xFFE1).putShort((short) 72).put("Exif\0\0MM".getBytes("ISO-8859-1")).putShort((short) 42).putInt(8);
			// IFD0 has one entry, the Exif IFD pointer, type long, count 1, pointing at 26, the
			// first byte after IFD0's 2 + 12 + 4 bytes, and no next IFD.
			seg.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
			// DateTimeOriginal is type ASCII; the count includes the closing zero, which the
			// zero-filled buffer supplies, and the text starts at 44, right after this 18-byte
			// IFD.
			seg.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(dates[i].length() + 1).putInt(44).putInt(0);
			seg.put(dates[i].getBytes("ISO-8859-1"));
			TestAlbums.writeJpeg(new File(in, "d" + i + ".jpg"), 60, 40, Color.RED, seg.array());
		}
		File out = new File(tmp.getRoot(), "out");
		// Every one of the four forms must be read as 6 May 2004, 10:20, and be printed in this
		// pattern.
		console("-directory", in.getPath(), "-outputDirectory", out.getPath(), "-dateFormat", "yyyy-MM-dd HH:mm");
		for (int i = 0; i < dates.length; i++)
			assertTrue(dates[i], IO.readTextFile(new File(out, "slides/d" + i + ".html")).contains("Date: 2004-05-06 10:20"));
	}
}
