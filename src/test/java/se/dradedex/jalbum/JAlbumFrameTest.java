/*
 * Starts the main window as the program's entry point does and checks start-up, the directory
 * fields, album making with its progress dialog, skins and their scripts, the preview, dialogs and
 * closing. startFrame builds the program on the event thread and returns its visible main window;
 * the menu tests reuse it. Helpers stand in for a user without a real mouse or keyboard: type
 * calls the field's key-release listeners, drop calls the drop panel's private fire method, choose
 * approves a modal chooser, and runAlbum clicks a build button later and then joins the run's
 * thread. Buttons that open a browser are clicked in a child JVM through main and clickInOwnJvm,
 * with BROWSER set to a script that records the URL. After each test every window is disposed and
 * the skins directory is reset.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import peldavik.EasyJFrame;
import peldavik.component.dnd.FileDropEvent;
import peldavik.component.dnd.JFileDropPanel;
import se.dradedex.component.JMapTable;
import se.dradedex.jalbum.event.JAlbumAdapter;
import se.dradedex.jalbum.event.JAlbumEvent;
import se.dradedex.util.IO;

/**
 * The main window, started as JAlbum starts it (needs a display: xvfb-run).
 */
public class JAlbumFrameTest {

	/**
	 * Runs once for the class, before any test builds a window or reads a message text.
	 */
	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
	}

	@After
	public void closeWindows() {
		// Disposes every window, so startFrame and waitForShowing never find one left from an
		// earlier test.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Builds the program on the event thread as the entry point does; a checked exception is
	 * rewrapped because a Runnable cannot throw it, and invokeAndWait passes it back wrapped
	 * again.
	 */
	static JAlbumFrame startFrame(final String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					new JAlbum(args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Frames disposed by earlier tests are not visible, so only the window just started is
		// returned.
		for (Frame f : Frame.getFrames())
			if (f instanceof JAlbumFrame && f.isVisible())
				return (JAlbumFrame) f;
		throw new AssertionError("no main window");
	}

	@Test
	public void startShowsMainWindowWithItsTabsAndMenus() throws Exception {
		JAlbumFrame frame = startFrame(new String[0]);
		assertEquals(4, frame.tabbedPanel.getTabCount());
		assertEquals("Edit", frame.tabbedPanel.getTitleAt(1));
		assertEquals(4, frame.jMenuBar1.getMenuCount());
		assertTrue(frame.jMenuTools instanceof JToolsMenu);
		assertTrue(frame.skin.getItemCount() > 0);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restoreSkinsDirectory() {
		// Tests point the skins directory at temporary folders; this sets it back to the program's
		// own skins folder.
		Config.getConfig().setSkinsDirectory(new File(Config.getConfig().progDir, "skins"));
	}

	@Test
	public void startShowsSplashThenLoadsTheProjectFileGivenFirst() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		File jap = new File(tmp.getRoot(), "trip.jap");
		// Written in ISO-8859-1, the encoding of properties files; it sets the image and output
		// directories, columns and one user variable.
		IO.writeTextFile("directory=" + images + "\noutputDirectory=" + tmp.getRoot() + "/out\ncols=3\nuser.greeting=hello\n",
				jap, "ISO-8859-1");
		JAlbumFrame frame = startFrame(new String[] { jap.getPath() });
		boolean splashShownAndHidden = false;
		for (Window w : Window.getWindows())
			splashShownAndHidden |= w instanceof SplashScreen && w.isDisplayable() && !w.isVisible();
		assertTrue(splashShownAndHidden);
		assertEquals(images.getPath(), frame.directory.getText());
		assertEquals("3", frame.cols.getText());
		assertEquals("hello", frame.userVariablesTable.getMap().get("greeting"));
		assertTrue(frame.getTitle().endsWith("trip.jap]"));
		// What the file leaves out keeps the program's defaults
		assertEquals("index", frame.engine.getIndexPageName());
		assertTrue(frame.slides.isSelected());
	}

	@Test
	public void chooseButtonsSetTheDirectories() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		File out = tmp.newFolder("out");
		JAlbumFrame frame = startFrame(new String[0]);
		// Each choose waits until its chooser has closed before the next click.
		choose(frame.chooseDirectoryButton, images);
		choose(frame.chooseOutputDirectoryButton, out);
		// The output field may be filled after the chooser closes, so it is polled.
		waitUntilText(frame.outputDirectory, out.getPath());
		assertEquals(images.getPath(), frame.directory.getText());
		// With an image directory set, Make Album is enabled.
		assertTrue(frame.makeAlbumButton.isEnabled());
	}

	@Test
	public void droppedProjectFileAndFoldersFillTheFields() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		File out = tmp.newFolder("out");
		File jap = new File(tmp.getRoot(), "drop.jap");
		IO.writeTextFile("cols=5\n", jap, "ISO-8859-1");
		JAlbumFrame frame = startFrame(new String[0]);
		// A dropped project file is loaded like an opened one.
		drop(frame.jFileDropPanel1, jap);
		assertEquals("5", frame.cols.getText());
		drop(frame.jFileDropPanel1, images);
		// A folder dropped on the main panel sets the image directory; one dropped on the output
		// panel sets the output directory.
		drop(frame.outputDirectoryPanel, out);
		assertEquals(images.getPath(), frame.directory.getText());
		assertEquals(out.getPath(), frame.outputDirectory.getText());
		assertTrue(frame.makeAlbumButton.isEnabled());
	}

	@Test
	public void makeAlbumOnATypedDirectoryShowsProgressAndWritesTheAlbum() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		final JAlbumFrame frame = startFrame(new String[0]);
		type(frame.directory, images.getPath()); // the output directory stays "album", inside it
		final boolean[] progressShown = { false };
		// This listener runs on the album's thread, so it can wait there without blocking the
		// event thread.
		frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
			public void imageProcessingStarted(AlbumBeanEvent e) {
			}

			public void imageProcessingFinished(AlbumBeanEvent e) {
				// Waits up to 2 s for the progress dialog to show, since it may open after
				// processing starts.
				for (int i = 0; i < 100 && !frame.progressDialog.isShowing(); i++)
					sleep(20);
				progressShown[0] |= frame.progressDialog.isShowing();
			}

			public void errorOccured(Throwable t, File f) {
			}
		});
		// No question is expected, so no button is answered.
		runAlbum(frame, frame.makeAlbumButton, null);
		assertTrue(progressShown[0]);
		assertFalse(frame.progressDialog.isVisible());
		// When the run finishes, the status bar ends with the done message.
		assertTrue(frame.statusBar.getText().endsWith(Msg.getString("ui.albumGenerationDone")));
		// The default output goes to album inside the image directory, with pages, slides,
		// thumbnails and a Sub album.
		assertTrue(new File(images, "album/index.html").exists());
		assertTrue(new File(images, "album/slides/a.html").exists());
		assertTrue(new File(images, "album/thumbs/c.jpg").exists());
		assertTrue(new File(images, "album/Sub/index.html").exists());
	}

	@Test
	public void albumOptionsShapeTheAlbum() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		final JAlbumFrame frame = startFrame(new String[0]);
		type(frame.directory, images.getPath());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Each doClick flips its box: same-directory turns on and slides, on in a new
				// window, turn off.
				frame.sameDirectory.doClick();
				frame.slides.doClick();
				frame.thumbSize.setSelectedItem("90x90");
				frame.cols.setText("2");
				frame.rows.setText("1");
			}
		});
		assertFalse(frame.outputDirectory.isEnabled());
		runAlbum(frame, frame.makeAlbumButton, "OK"); // "Make the album in ...?"
		// Sub and three images, two a page, in the image directory itself
		assertTrue(new File(images, "index2.html").exists());
		assertFalse(new File(images, "index3.html").exists());
		assertFalse(new File(images, "slides/a.html").exists());
		// The 90x90 thumbnail size makes each thumbnail 90 pixels wide.
		assertEquals(90, ImageIO.read(new File(images, "thumbs/a.jpg")).getWidth());
	}

	@Test
	public void rebuildAllStopsWhenTheProgressDialogIsAborted() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		final JAlbumFrame frame = startFrame(new String[0]);
		type(frame.directory, images.getPath());
		frame.engine.addAlbumBeanListener(new AlbumBeanListener() {
			public void imageProcessingStarted(AlbumBeanEvent e) {
			}

			public void imageProcessingFinished(AlbumBeanEvent e) {
				// Aborts through the dialog's button on the event thread as soon as the first
				// image is processed.
				onEventThread(new Runnable() {
					public void run() {
						frame.progressDialog.abortButton.doClick();
					}
				});
			}

			public void errorOccured(Throwable t, File f) {
			}
		});
		runAlbum(frame, frame.rebuildAllButton, null);
		// The status bar shows the aborted message instead of the done message.
		assertEquals(Msg.getString("ui.operationAborted"), frame.statusBar.getText());
		assertFalse(frame.progressDialog.isVisible());
		// Thumbnails are counted in both folders; Sub's folder may not exist if the run stopped
		// before reaching it.
		int thumbs = new File(images, "album/thumbs").list().length;
		File subThumbs = new File(images, "album/Sub/thumbs");
		if (subThumbs.exists())
			thumbs += subThumbs.list().length;
		// Fewer than four shows the run stopped before making them all.
		assertTrue(thumbs < 4);
	}

	@Test
	public void viewAlbumOpensTheIndexPageInTheBrowser() throws Exception {
		File out = tmp.newFolder("out");
		File jap = new File(tmp.getRoot(), "view.jap");
		IO.writeTextFile("directory=" + tmp.newFolder("images") + "\noutputDirectory=" + out + "\n", jap, "ISO-8859-1");
		// View Album hands the browser the file URI of index.html in the project's output
		// directory.
		assertEquals(new File(out, "index.html").toURI().toString(), clickInOwnJvm(jap, "viewAlbumButton"));
	}

	@Test
	public void pickingASkinRefillsItsStylesAndRunsItsHintsAndOnload() throws Exception {
		// The onload script makes a marker file in the skin's folder when the skin loads.
		File skins = makeSkins(tmp.newFolder("skins"), "new File(skinDirectory, \"onload.ran\").createNewFile();");
		final JAlbumFrame frame = startFrame(new String[0]);
		// Set after the window has started, so the skin list only picks up Demo when it is read
		// again.
		Config.getConfig().setSkinsDirectory(skins);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.skin_mouseEntered(null); // the list is read again when the mouse enters it
				frame.skin.setSelectedItem("Demo");
			}
		});
		// Both skins from the new folder are listed.
		assertEquals(Arrays.asList("Chameleon", "Demo"), items(frame.skin));
		// The style list is refilled from Demo's styles folder, and its first entry is selected.
		assertEquals(Arrays.asList("Blue.css", "Red.css"), items(frame.style));
		assertEquals("Blue.css", frame.style.getSelectedItem());
		// Choosing Demo applies its hints.jap: 2 columns and 5 rows.
		assertEquals("2", frame.cols.getText());
		assertEquals("5", frame.rows.getText());
		File ran = new File(skins, "Demo/onload.ran");
		// The onload script may run after the selection returns, so the marker is polled for up to
		// 5 s.
		for (int i = 0; i < 100 && !ran.exists(); i++)
			Thread.sleep(50);
		assertTrue(ran.exists());
	}

	@Test
	public void skinScriptAddsItsSettingsTabAndHearsTheWindowsEvents() throws Exception {
		File images = TestAlbums.makeImageFolder(tmp.newFolder("images"));
		// The onload script defines a settings panel holding a titleColor field, appends each
		// window event it hears to events.txt, registers itself as a listener and installs the
		// panel as the skin's tab.
		File skins = makeSkins(tmp.newFolder("skins"), "import javax.swing.*;\n"
				+ "class DemoUI extends se.dradedex.component.ControlPanel {\n"
				+ "	JTextField titleColor = new JTextField(\"white\");\n"
				+ "	DemoUI() { add(titleColor); }\n"
				+ "}\n"
				+ "log(s) { w = new java.io.FileWriter(new File(skinDirectory, \"events.txt\"), true); w.write(s + \"\\n\"); w.close(); }\n"
				+ "albumCreationStarted(e) { log(\"started\"); }\n"
				+ "albumCreationFinished(e) { log(\"finished\"); }\n"
				+ "skinChanged(e) { log(\"skinChanged\"); }\n"
				+ "skinUIDisplayed(e) { log(\"displayed\"); }\n"
				+ "skinUIHidden(e) { log(\"hidden\"); }\n"
				+ "styleChanged(e) { log(\"styleChanged\"); }\n"
				+ "window.addJAlbumListener(this);\n"
				+ "window.setSkinUI(new DemoUI());\n");
		final JAlbumFrame frame = startFrame(new String[0]);
		Config.getConfig().setSkinsDirectory(skins);
		type(frame.directory, images.getPath());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.skin_mouseEntered(null);
				frame.skin.setSelectedItem("Demo");
			}
		});
		// Polls up to 5 s for the skin's tab to be added as the fifth.
		for (int i = 0; i < 100 && frame.tabbedPanel.getTabCount() < 5; i++)
			Thread.sleep(50);
		assertEquals("Demo", frame.tabbedPanel.getTitleAt(4));
		frame.ui2Engine();
		// ui2Engine copies the skin panel's fields into the skin variables, keyed by field name.
		assertEquals("white", frame.engine.getSkinVariables().get("titleColor"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Showing the skin tab and then leaving it fires displayed and hidden; changing
				// the style fires styleChanged.
				frame.tabbedPanel.setSelectedIndex(4);
				frame.tabbedPanel.setSelectedIndex(0);
				frame.style.setSelectedItem("Red.css");
			}
		});
		// Making the album fires started and finished.
		runAlbum(frame, frame.makeAlbumButton, null);
		// Switching back to Chameleon fires skinChanged and removes Demo's tab.
		select(frame.skin, "Chameleon");
		assertEquals(4, frame.tabbedPanel.getTabCount());
		String events = IO.readTextFile(new File(skins, "Demo/events.txt"));
		// Each event must appear as a whole line in the log.
		for (String event : new String[] { "displayed", "hidden", "styleChanged", "started", "finished", "skinChanged" })
			assertTrue(event + " in " + events, events.contains(event + "\n"));
	}

	@Test
	public void previewShowsTheStyleImageElseTheSkinPreviewElseATextSayingNone() throws Exception {
		File skins = makeSkins(tmp.newFolder("skins"), "");
		// The style image is 300 pixels wide and the skin preview 200, so the image width tells
		// which one is shown.
		TestAlbums.writeJpeg(new File(skins, "Demo/styles/Red.jpg"), 300, 200, Color.RED, null);
		TestAlbums.writeJpeg(new File(skins, "Demo/preview.jpg"), 200, 100, Color.GRAY, null);
		final JAlbumFrame frame = startFrame(new String[0]);
		Config.getConfig().setSkinsDirectory(skins);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.skin_mouseEntered(null);
				frame.skin.setSelectedItem("Demo");
				frame.style.setSelectedItem("Red.css");
				// All on the event thread, so the preview opens with Demo and Red.css already
				// selected.
				frame.previewSkinButton.doClick();
			}
		});
		assertTrue(frame.previewSkinFrame.isShowing());
		assertEquals(300, frame.previewSkinFrame.image.getWidth(null));
		select(frame.style, "Blue.css");
		// Blue.css has no image of its own, so the skin's preview is shown.
		assertEquals(200, frame.previewSkinFrame.image.getWidth(null));
		select(frame.skin, "Chameleon");
		// The Chameleon copy has neither image, so the preview holds no image and shows a text
		// instead.
		assertNull(frame.previewSkinFrame.image);
		assertEquals(Msg.getString("ui.noPreviewAvailable"), frame.previewSkinFrame.textLabel.getText());
	}

	@Test
	public void editSkinOpensTheSkinFolder() throws Exception {
		File jap = new File(tmp.getRoot(), "edit.jap");
		IO.writeTextFile("skin=Chameleon\n", jap, "ISO-8859-1");
		// Edit Skin hands the browser the URI of the project skin's folder in the real skins
		// directory.
		assertEquals(new File(Config.getConfig().skinsDir, "Chameleon").toURI().toString(), clickInOwnJvm(jap, "editSkinButton"));
	}

	/**
	 * Started in a JVM of its own by the tests of the buttons that open the browser: loads the
	 * project file args[0] and clicks the window's button named args[1].
	 */
	public static void main(String[] args) throws Exception {
		// Read before anything loads the texts, as at a normal start.
		Config.getConfig();
		JAlbumFrame frame = startFrame(new String[] { args[0] });
		// Reflection reads the field named by args[1]; it must not be private, since no
		// setAccessible call is made.
		final AbstractButton button = (AbstractButton) JAlbumFrame.class.getDeclaredField(args[1]).get(frame);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		// Ends the JVM so the parent's waitFor returns with status 0.
		System.exit(0);
	}

	/**
	 * Runs main in a JVM whose BROWSER is a script that records its argument, and returns what
	 * it recorded.
	 */
	String clickInOwnJvm(File jap, String button) throws Exception {
		File script = tmp.newFile("browser.sh");
		File record = new File(tmp.getRoot(), "url.txt");
		// printf writes the URL without a newline into a .part file, and mv renames it, so the
		// record appears only once complete.
		IO.writeTextFile("printf %s \"$1\" > " + record + ".part && mv " + record + ".part " + record + "\n", script, "UTF-8");
		// Runs this class's main with the project file and button name, in a home folder of its
		// own.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + tmp.newFolder("home"), "-cp", System.getProperty("java.class.path"), getClass().getName(),
				jap.getPath(), button);
		pb.environment().put("BROWSER", "sh " + script);
		// Fails if the child does not exit within 30 s.
		assertTrue(pb.inheritIO().start().waitFor(30, TimeUnit.SECONDS));
		// Polls up to 5 s for the record, then reads it.
		for (int i = 0; i < 100 && !record.exists(); i++)
			Thread.sleep(50);
		return IO.readTextFile(record);
	}

	/**
	 * Makes a skins folder holding a copy of Chameleon and the skin Demo: Chameleon's templates,
	 * the styles Blue.css and Red.css, a hints.jap and the given onload.bsh.
	 */
	static File makeSkins(File dir, String onload) throws Exception {
		File chameleon = new File(Config.getConfig().skinsDir, "Chameleon");
		// Chameleon is copied whole, so the new skins folder keeps a working skin beside Demo.
		IO.copyDirectoryContent(chameleon, new File(dir, "Chameleon"), true);
		File demo = new File(dir, "Demo");
		IO.copyDirectoryContent(chameleon, demo, true);
		// With the copied Black.css removed, Demo's styles list Blue.css and Red.css, as the tests
		// expect.
		new File(demo, "styles/Black.css").delete();
		IO.writeTextFile("body { color: blue }\n", new File(demo, "styles/Blue.css"), "UTF-8");
		IO.writeTextFile("body { color: red }\n", new File(demo, "styles/Red.css"), "UTF-8");
		// hints.jap sets the columns and rows that choosing Demo applies.
		IO.writeTextFile("cols=2\nrows=5\n", new File(demo, "hints.jap"), "UTF-8");
		IO.writeTextFile(onload, new File(demo, "onload.bsh"), "UTF-8");
		return dir;
	}

	/**
	 * Types text into the field: sets it and tells the field's key listeners, as a key release
	 * does.
	 */
	static void type(final JTextField field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
				// The key listeners are called directly with an End key release, not through the
				// event queue, so only KeyListeners see it.
				KeyEvent e = new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_END,
						KeyEvent.CHAR_UNDEFINED);
				for (KeyListener l : field.getKeyListeners())
					l.keyReleased(e);
			}
		});
	}

	static void select(final JComboBox combo, final Object item) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Selection by equals on the event thread, so the combo's listeners run there.
				combo.setSelectedItem(item);
			}
		});
	}

	/**
	 * The combo's entries in index order.
	 */
	static java.util.List items(JComboBox combo) {
		java.util.List items = new java.util.ArrayList();
		for (int i = 0; i < combo.getItemCount(); i++)
			items.add(combo.getItemAt(i));
		return items;
	}

	/**
	 * Drops the file as the panel's drop handler does once a drop is complete: tells the panel's
	 * listeners on the event thread.
	 */
	static void drop(final JFileDropPanel panel, final File f) throws Exception {
		// The fire method is private, so it is looked up and opened by reflection.
		final Method fire = JFileDropPanel.class.getDeclaredMethod("fireFilesDropped", FileDropEvent.class);
		fire.setAccessible(true);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// The event carries one file, as a drop of a single file would.
					fire.invoke(panel, new FileDropEvent(panel, new File[] { f }));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		onEventThread(new Runnable() { // the frame handles a drop later on the event thread
			public void run() {
			}
		});
	}

	/**
	 * Clicks the button, which shows a modal chooser, and approves dir in that chooser.
	 */
	static void choose(final JButton button, final File dir) throws Exception {
		// The button's chooser is modal, so the click runs later and the test thread waits for the
		// chooser.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		// With null text, any showing chooser in any window matches.
		final JFileChooser chooser = (JFileChooser) waitForShowing(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(dir);
				chooser.approveSelection();
			}
		});
		// Waits up to 2 s for the chooser to close after approval.
		for (int i = 0; i < 100 && chooser.isShowing(); i++)
			Thread.sleep(20);
	}

	/**
	 * Clicks a button that makes the album (the click blocks in the modal progress dialog),
	 * answers the question that comes first with the button named answer when not null, and
	 * waits until the run has ended.
	 */
	static void runAlbum(final JAlbumFrame frame, final JButton button, String answer) throws Exception {
		final Thread[] run = { null };
		// The finish event gives the run's thread, so the test can wait for it to end.
		frame.addJAlbumListener(new JAlbumAdapter() {
			public void albumCreationFinished(JAlbumEvent e) {
				run[0] = Thread.currentThread(); // the run's thread, which still updates the window
			}
		});
		final boolean[] done = { false };
		// The click blocks until the modal progress dialog closes, so done turns true only after
		// that.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
				done[0] = true;
			}
		});
		// The first question is found by its button's text and answered.
		if (answer != null)
			((JButton) waitForShowing(JButton.class, answer)).doClick();
		// Waits up to 20 s for the finish event.
		for (int i = 0; i < 400 && run[0] == null; i++)
			Thread.sleep(50);
		// Joins for up to 20 s; if the thread is still alive, the assertion fails.
		run[0].join(20000);
		assertFalse(run[0].isAlive());
		// Lets the window updates the run queued finish before the caller checks them.
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		assertTrue(done[0]);
	}

	/**
	 * Waits for a showing component of the given class (a button: with the given text) in any
	 * window.
	 */
	static Component waitForShowing(Class type, String text) throws Exception {
		// 200 rounds of 25 ms give up to 5 s.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Hidden windows are skipped.
				Component c = w.isShowing() ? find(w, type, text) : null;
				if (c != null)
					return c;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no " + type.getName() + " " + text);
	}

	static Component find(Container parent, Class type, String text) {
		for (Component c : parent.getComponents()) {
			// With text given, a matching component is cast to AbstractButton, so type must then
			// be a button class.
			if (type.isInstance(c) && c.isShowing() && (text == null || text.equals(((AbstractButton) c).getText())))
				return c;
			Component found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void waitUntilText(JTextField field, String text) throws Exception {
		// Polls up to 2 s, then asserts so a failure shows both texts.
		for (int i = 0; i < 100 && !text.equals(field.getText()); i++)
			Thread.sleep(20);
		assertEquals(text, field.getText());
	}

	/**
	 * Wraps the checked exceptions of invokeAndWait so it can be called where none may be thrown,
	 * as in listeners.
	 */
	static void onEventThread(Runnable r) {
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long millis) {
		try {
			// An interrupt just ends the sleep early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void cancelledQuestionAnswersCancelNotNo() throws Exception {
		final JAlbumFrame frame = startFrame(new String[0]);
		// One question with Yes, No and Cancel and one with OK and Cancel.
		final int[] types = { EasyJFrame.YES | EasyJFrame.NO | EasyJFrame.CANCEL, EasyJFrame.OK | EasyJFrame.CANCEL };
		for (int i = 0; i < types.length; i++) {
			final int[] result = { 0 };
			final int type = types[i];
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					result[0] = frame.messageBox("Go on?", type, "Album");
				}
			});
			// Answers the showing pane with CANCEL_OPTION.
			PublishTabTest.answer(Integer.valueOf(JOptionPane.CANCEL_OPTION));
			// Polls up to 2 s until messageBox has returned a nonzero result.
			for (int j = 0; j < 100 && result[0] == 0; j++)
				Thread.sleep(20);
			// Cancel must map to EasyJFrame.CANCEL for both kinds, not to NO.
			assertEquals(EasyJFrame.CANCEL, result[0]);
		}
	}

	@Test
	public void userVariablesTableShowsPutAndClearedRows() throws Exception {
		final JAlbumFrame frame = startFrame(new String[0]);
		final JMapTable table = frame.userVariablesTable;
		onEventThread(new Runnable() {
			public void run() {
				// The variables panel is brought to the front so the table is laid out and has a
				// height.
				frame.tabbedPanel.setSelectedComponent(frame.advancedPanel);
				frame.advancedPanel.setSelectedComponent(frame.varsPanel);
			}
		});
		assertEquals(1, shownRows(table)); // the blank row to type in
		onEventThread(new Runnable() {
			public void run() {
				// Adding a row grows the table by one row.
				table.put("place", "home");
			}
		});
		assertEquals(2, shownRows(table));
		onEventThread(new Runnable() {
			public void run() {
				// Clearing leaves only the blank row again.
				table.clear();
			}
		});
		assertEquals(1, shownRows(table));
	}

	/** The rows the laid out table has room for, once the window has laid out again */
	static int shownRows(final JMapTable table) {
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		// Height divided by row height, e.g. a 32-pixel table with 16-pixel rows holds 2 rows.
		return table.getHeight() / table.getRowHeight();
	}

	@Test
	public void undoAfterDeleteFromThePopupMenuBringsTheTextBack() throws Exception {
		final JAlbumFrame frame = startFrame(new String[0]);
		final JTextField field = frame.directory;
		onEventThread(new Runnable() {
			public void run() {
				field.setText("/tmp/trip album");
				// In "/tmp/trip album" indexes 9 to 14 are the space and "album", so deleting them
				// leaves "/tmp/trip".
				field.select(9, 15);
				// A right-button press marked as a popup trigger opens the field's edit menu.
				field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5,
						1, true, MouseEvent.BUTTON3));
			}
		});
		((JMenuItem) waitForShowing(JMenuItem.class, Msg.getString("edit.delete"))).doClick();
		assertEquals("/tmp/trip", field.getText());
		onEventThread(new Runnable() {
			public void run() {
				// The Ctrl+Z press goes straight to the field's key listeners, which undo the
				// delete.
				KeyEvent ctrlZ = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
						InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_Z, 'z');
				for (KeyListener l : field.getKeyListeners())
					l.keyPressed(ctrlZ);
			}
		});
		assertEquals("/tmp/trip album", field.getText());
	}

	@Test
	public void startWithTheUiOptionFirstBeginsWithTheDefaults() throws Exception {
		assumeFalse(JAlbumFrame.defaultProjectFile.exists()); // not over defaults of one's own
		// Defaults with 7 columns and the update check off.
		IO.writeTextFile("cols=7\ncheckForUpdates=false\n", JAlbumFrame.defaultProjectFile, "ISO-8859-1");
		try {
			// Even with -ui as the first argument, the start reads the default project file.
			assertEquals("7", startFrame(new String[] { "-ui" }).cols.getText());
		} finally {
			JAlbumFrame.defaultProjectFile.delete();
		}
	}

	@Test
	public void listenersHearEverySkinChange() throws Exception {
		File skins = makeSkins(tmp.newFolder("skins"), "");
		final JAlbumFrame frame = startFrame(new String[0]);
		Config.getConfig().setSkinsDirectory(skins);
		final int[] changes = { 0 };
		frame.addJAlbumListener(new JAlbumAdapter() {
			public void skinChanged(JAlbumEvent e) {
				changes[0]++;
			}
		});
		onEventThread(new Runnable() {
			public void run() {
				// Reads the skin list again, so Demo from the new folder can be selected.
				frame.skin_mouseEntered(null);
			}
		});
		select(frame.skin, "Demo");
		select(frame.skin, "Chameleon");
		// Two selections give two skinChanged events.
		assertEquals(2, changes[0]);
	}

	@Test
	public void makeAlbumOfAnEmptyDirectoryClosesTheProgressDialog() throws Exception {
		final JAlbumFrame frame = startFrame(new String[0]);
		type(frame.directory, tmp.newFolder("empty").getPath());
		// The progress dialog's directory label changes just before the dialog shows.
		frame.progressDialog.directory.addPropertyChangeListener("text", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// The dialog is about to show: the run ends first
				for (int i = 0; i < 250 && SwingUtilities.isEventDispatchThread() && frame.processThread != null; i++)
					sleep(20);
			}
		});
		runAlbum(frame, frame.makeAlbumButton, null);
		assertFalse(frame.progressDialog.isVisible());
	}

	@Test
	public void exitStaysWhenTheChangedProjectIsNotSavedOrItsSettingsCannotBeRead() throws Exception {
		JAlbumFrame frame = startFrame(new String[0]);
		File dir = tmp.newFolder("projects");
		frame.saveProject(new File(dir, "trip.jap"));
		frame.cols.setText("8");
		// The project's folder is replaced by a file of the same name, so saving there fails.
		new File(dir, "trip.jap").delete();
		dir.delete();
		dir.createNewFile(); // the project's folder is now a file: saving fails
		// Yes tries to save, the failure is reported and OK closes the report, and the window
		// stays.
		assertFalse(askOnExit(frame, "Yes", "OK"));
		assertFalse(askOnExit(frame, "Cancel")); // still changed: asks again
		// "big" is not a valid image size.
		select(frame.imageSize, "big");
		assertFalse(askOnExit(frame, "OK")); // the image size is no size
	}

	/** Asks as Exit does, on the event thread, clicks the named buttons of the dialogs that show, and returns the answer. */
	static boolean askOnExit(final JAlbumFrame frame, String... buttons) throws Exception {
		// Starts true, so false can only come from askProjectSave itself.
		final boolean[] passed = { true };
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				passed[0] = frame.askProjectSave(Msg.getString("ui.exitMenu"));
			}
		});
		// Waits for each named button in turn and clicks it.
		for (String button : buttons)
			((JButton) waitForShowing(JButton.class, button)).doClick();
		// Lets askProjectSave return before passed is read.
		onEventThread(new Runnable() {
			public void run() {
			}
		});
		return passed[0];
	}

	@Test
	public void closingTheWindowWithExitOnCloseOffKeepsTheProgramRunning() throws Exception {
		final JAlbumFrame frame = startFrame(new String[0]);
		// With exit on close off, closing the window must not end the program.
		frame.setExitOnClose(false);
		final boolean[] exited = { false };
		// Allows every permission but records and blocks any exit.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException();
			}
		});
		try {
			onEventThread(new Runnable() {
				public void run() {
					// The closing event is dispatched straight to the frame on the event thread.
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			});
		} catch (RuntimeException e) {
		} finally {
			// Removed even if the close threw, so later tests run without it.
			System.setSecurityManager(null);
		}
		// No exit was attempted, yet the window is no longer visible.
		assertFalse(exited[0]);
		assertFalse(frame.isVisible());
	}
}
