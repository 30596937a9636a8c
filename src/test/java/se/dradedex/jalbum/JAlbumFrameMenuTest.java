/*
 * Drives the main window's File, Presets, Tools and Help menus and its Advanced tab through the
 * frame's own items and handlers, then checks the project files, fields, generated pages or
 * recorded output that result. Each test starts a fresh window through JAlbumFrameTest.startFrame,
 * and the After method disposes every window so no dialog carries over. Items that open a modal
 * dialog are clicked with clickLater, because the dialog blocks the event thread; the test thread
 * then waits for the dialog with dialog() and handles it with answer or choose, which both end by
 * letting queued events run. Tests that change shared state (the Config, system properties, the
 * look and feel, the default project file) restore it in a finally block.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.incors.plaf.alloy.AlloyLookAndFeel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import se.dradedex.util.IO;
import se.dradedex.util.Item;
import se.dradedex.util.LanguageMapper;

/**
 * The menus of the main window (File, Presets, Tools, Help) and the Advanced tab, driven through
 * the frame's own handlers (needs a display: xvfb-run).
 */
public class JAlbumFrameMenuTest {

	/**
	 * Runs once for the class, before any test builds a window or reads a message text.
	 */
	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
	}

	/**
	 * Each test gets its own folder for projects, images and scripts, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(30); // a dialog left open fails the test instead of blocking

	/**
	 * Disposes the frame, the splash, dialogs and choosers alike, so dialog() in the next test
	 * cannot return a window left from this one.
	 */
	@After
	public void closeWindows() throws Exception {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Starts the window with no arguments, so no project file is loaded at start.
	 */
	static JAlbumFrame start() throws Exception {
		return JAlbumFrameTest.startFrame(new String[0]);
	}

	/** Runs r on the event thread and waits for it. */
	static void onEdt(Runnable r) throws Exception {
		// Blocks the test thread until r has run; an exception in r comes back wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks the item on the event thread without waiting, as a dialog it opens blocks there. */
	static void clickLater(final JMenuItem item) {
		// Returns at once; the click runs later on the event thread, and while its modal dialog is
		// open that dialog's own event loop keeps running the tasks answer and choose post.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	/**
	 * Only for items that open no modal dialog: when this returns, the item's handlers have
	 * finished.
	 */
	static void click(final JMenuItem item) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				item.doClick();
			}
		});
	}

	/** Waits for a dialog to show and returns it. */
	static JDialog dialog() throws Exception {
		// Polls every 25 ms for up to 10 s; the progress dialog is skipped because it can show
		// beside the dialog being waited for, and if several dialogs show, whichever
		// Window.getWindows lists first is returned.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(25))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !(w instanceof ProgressDialog))
					return (JDialog) w;
		throw new AssertionError("no dialog shown");
	}

	/**
	 * Depth-first search of c's descendants in child order, returning the first that is an
	 * instance of type, or null when there is none; c itself is not tested.
	 */
	static Object find(Container c, Class type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			Object found = k instanceof Container ? find((Container) k, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Answers the option pane shown in a dialog and returns its message. */
	static String answer(JDialog d, final int option) throws Exception {
		// The message is read before answering, because setting a value on the pane closes its
		// dialog.
		final JOptionPane pane = (JOptionPane) find(d, JOptionPane.class);
		String message = String.valueOf(pane.getMessage());
		onEdt(new Runnable() {
			public void run() {
				// The Integer set here is what the showing call hands back to the handler, e.g.
				// JOptionPane.NO_OPTION for a No.
				pane.setValue(Integer.valueOf(option));
			}
		});
		// An empty task: waiting for it gives the handler that showed the dialog a turn to carry
		// on before the caller checks its results.
		onEdt(new Runnable() {
			public void run() {
			}
		});
		return message;
	}

	/** Picks the file in the file chooser that the shown dialog holds. */
	static void choose(JDialog d, final File file) throws Exception {
		// Found inside the dialog, so only a chooser in the given dialog is used.
		final JFileChooser chooser = (JFileChooser) find(d, JFileChooser.class);
		onEdt(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				// Approving closes the chooser's dialog, so the handler's open or save call
				// returns APPROVE_OPTION with this file.
				chooser.approveSelection();
			}
		});
		onEdt(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Entries are compared by their Item value, not their shown label; every entry must be an Item
	 * or the cast fails, and the first match is selected on the event thread so the combo's
	 * listeners run there.
	 */
	static void select(final JComboBox combo, String value) throws Exception {
		for (int i = 0; i < combo.getItemCount(); i++)
			if (((Item) combo.getItemAt(i)).value.equals(value)) {
				final int index = i;
				onEdt(new Runnable() {
					public void run() {
						combo.setSelectedIndex(index);
					}
				});
				return;
			}
		throw new AssertionError("no item " + value);
	}

	// File menu

	@Test
	public void saveInImageDirectoryWritesTheProjectThere() throws Exception {
		File in = tmp.newFolder("in");
		JAlbumFrame frame = start();
		frame.directory.setText(in.getPath());
		frame.directory_keyReleased(null); // as typing the directory does
		frame.cols.setText("3");
		clickLater(frame.jMenuFileSaveProjectInImageDirectory);
		// The saved-in-image-directory message shows only on this path, and OK closes it.
		assertEquals(Msg.getString("ui.projectSavedInImageDirectoryInfo"), answer(dialog(), JOptionPane.OK_OPTION));
		// The project file is written into the image directory itself and holds the typed
		// directory and columns.
		Properties saved = IO.readPropertyFile(new File(in, JAlbumFrame.PROJECT_FILE_NAME));
		assertEquals(in.getPath(), saved.getProperty("directory"));
		assertEquals("3", saved.getProperty("cols"));
	}

	@Test
	public void saveInAlbumWritesIntoTheOutputDirectoryBesideTheImages() throws Exception {
		File in = tmp.newFolder("in");
		// The output directory "web" is relative, so it resolves inside the image directory.
		new File(in, "web").mkdir();
		JAlbumFrame frame = start();
		frame.directory.setText(in.getPath());
		frame.outputDirectory.setText("web");
		frame.directory_keyReleased(null);
		clickLater(frame.jMenuFileSaveProjectInAlbum);
		assertEquals(Msg.getString("ui.projectSavedInAlbumInfo"), answer(dialog(), JOptionPane.OK_OPTION));
		// The project lands in in/web and keeps the output directory as typed, still relative.
		assertEquals("web", IO.readPropertyFile(new File(in, "web/" + JAlbumFrame.PROJECT_FILE_NAME)).getProperty("outputDirectory"));
	}

	@Test
	public void saveAsAddsTheExtensionAndMakesTheFileTheProject() throws Exception {
		JAlbumFrame frame = start();
		// Save stays off until the window has a project file of its own.
		assertFalse(frame.jMenuFileSave.isEnabled());
		frame.rows.setText("2");
		clickLater(frame.jMenuFileSaveAs);
		// The name is given without an extension; the file written is trip.jap.
		choose(dialog(), new File(tmp.getRoot(), "trip"));
		File saved = new File(tmp.getRoot(), "trip.jap");
		assertEquals("2", IO.readPropertyFile(saved).getProperty("rows"));
		assertTrue(frame.jMenuFileSave.isEnabled());
		// Once saved, the title ends with the project's path in brackets.
		assertTrue(frame.getTitle(), frame.getTitle().endsWith(File.separator + "trip.jap]"));
	}

	@Test
	public void saveWritesTheCurrentProjectFileWithoutAsking() throws Exception {
		JAlbumFrame frame = start();
		File project = new File(tmp.getRoot(), "trip.jap");
		// saveProject makes this file the current project, so Save writes there without a chooser
		// and click can wait for it.
		frame.saveProject(project);
		frame.cols.setText("5");
		click(frame.jMenuFileSave);
		assertEquals("5", IO.readPropertyFile(project).getProperty("cols"));
	}

	@Test
	public void openLoadsTheChosenProjectAndPutsItFirstInRecentProjects() throws Exception {
		File project = tmp.newFile("holiday.jap");
		FileWriter w = new FileWriter(project);
		// A key starting with "user." becomes a user variable without that prefix, as the check on
		// "description" shows.
		w.write("cols=7\nrows=2\nuser.description=Holiday\n");
		w.close();
		JAlbumFrame frame = start();
		clickLater(frame.jMenuFileOpen);
		choose(dialog(), project);
		assertEquals("7", frame.cols.getText());
		assertEquals("Holiday", frame.userVariablesTable.getMap().get("description"));
		// Opening puts the project's absolute path first among the recent projects, as the item's
		// action command.
		assertEquals(project.getAbsolutePath(), frame.jMenuFileRecentProjects.getItem(0).getActionCommand());
	}

	@Test
	public void recentProjectsItemLoadsThatProject() throws Exception {
		JAlbumFrame frame = start();
		File first = new File(tmp.getRoot(), "first.jap");
		frame.cols.setText("3");
		frame.saveProject(first);
		frame.cols.setText("5");
		// After two saves the newest project is item 0, so the first one is item 1.
		frame.saveProject(new File(tmp.getRoot(), "second.jap"));
		JMenuItem item = frame.jMenuFileRecentProjects.getItem(1);
		assertEquals(first.getAbsolutePath(), item.getText());
		click(item);
		assertEquals("3", frame.cols.getText());
		// Loading from the list moves that project back to the top.
		assertEquals(first.getAbsolutePath(), frame.jMenuFileRecentProjects.getItem(0).getText());
	}

	@Test
	public void newAsksToSaveTheChangedProjectThenStartsAfresh() throws Exception {
		JAlbumFrame frame = start();
		frame.saveProject(new File(tmp.getRoot(), "trip.jap"));
		// A change after saving marks the project as changed, so New asks first.
		frame.cols.setText("2");
		clickLater(frame.jMenuFileNew);
		// No discards the change: fields return to a new AlbumBean's values, Save turns off and
		// the title loses the project path.
		assertEquals(Msg.getString("ui.saveChangesToProjectQuestion"), answer(dialog(), JOptionPane.NO_OPTION));
		assertEquals(String.valueOf(new AlbumBean().getCols()), frame.cols.getText());
		assertFalse(frame.jMenuFileSave.isEnabled());
		assertEquals(Msg.getString("ui.windowTitle"), frame.getTitle());
	}

	/** Asks as Exit and closing the window do, on the event thread, answering with option. */
	static boolean askOnExit(final JAlbumFrame frame, int option) throws Exception {
		// passed is read only after answer has let queued events run, by which time askProjectSave
		// has returned.
		final boolean[] passed = new boolean[1];
		// Asked later on the event thread, because the question is modal and would block here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				passed[0] = frame.askProjectSave(Msg.getString("ui.exitMenu"));
			}
		});
		answer(dialog(), option);
		return passed[0];
	}

	@Test
	public void exitAsksToSaveTheChangedProjectCancelStaysAndYesSaves() throws Exception {
		JAlbumFrame frame = start();
		File project = new File(tmp.getRoot(), "trip.jap");
		frame.saveProject(project);
		frame.cols.setText("8");
		// Cancel keeps the window open and leaves the file with the 6 columns it had when saved.
		assertFalse(askOnExit(frame, JOptionPane.CANCEL_OPTION));
		assertEquals("6", IO.readPropertyFile(project).getProperty("cols"));
		// Yes saves the 8 typed columns before leaving.
		assertTrue(askOnExit(frame, JOptionPane.YES_OPTION));
		assertEquals("8", IO.readPropertyFile(project).getProperty("cols"));
	}

	@Test
	public void saveAsDefaultIsWhereTheNextStartBeginsWithItsPreferences() throws Exception {
		assumeFalse(JAlbumFrame.defaultProjectFile.exists()); // not over defaults of one's own
		try {
			saveAsDefaultThenStartAgain();
		} finally {
			// Runs even when an assertion fails, so the next start is not left with these
			// defaults.
			JAlbumFrame.defaultProjectFile.delete();
		}
	}

	void saveAsDefaultThenStartAgain() throws Exception {
		JAlbumFrame frame = start();
		frame.cols.setText("9");
		frame.prefsPanel.checkForUpdates.setSelected(false);
		// Both preferences are saved with the project; the next start then skips the update check
		// and leaves without asking.
		frame.prefsPanel.showWarnings.setSelected(false);
		click(frame.jMenuFileSaveAsDefault);
		Properties saved = IO.readPropertyFile(JAlbumFrame.defaultProjectFile);
		assertEquals("9", saved.getProperty("cols"));
		// The language is saved with the defaults too, here as "default".
		assertEquals("default", saved.getProperty("language"));
		frame.dispose();

		// A second window started after saving reads the default project file.
		final JAlbumFrame next = start();
		assertEquals("9", next.cols.getText());
		assertFalse(next.prefsPanel.checkForUpdates.isSelected());
		assertNull(next.updateCheckerThread); // no check at start
		next.cols.setText("1");
		// askProjectSave is wrapped in a FutureTask so its answer can be awaited; if it asked, the
		// question would stay open and get would time out after 5 s.
		FutureTask ask = new FutureTask(new Callable() {
			public Object call() {
				return Boolean.valueOf(next.askProjectSave(""));
			}
		});
		SwingUtilities.invokeLater(ask);
		assertEquals(Boolean.TRUE, ask.get(5, TimeUnit.SECONDS)); // warnings off: leaves without asking
	}

	// Presets menu

	@Test
	public void presetsSetTheOptionsTheyName() throws Exception {
		final JAlbumFrame frame = start();
		assertEquals(8, frame.jMenuPresets.getItemCount() - 1); // and a separator
		// Presets are clicked in turn, each setting the link and directory options it names over
		// those of the one before.
		click(frame.jSmallSizeWebAlbumMenuItem);
		assertTrue(frame.urlEncode.isSelected() && frame.linkScaled.isSelected());
		click(frame.jHQWebAlbumMenuItem);
		assertTrue(frame.urlEncode.isSelected() && frame.linkOriginalsViaScaled.isSelected() && frame.sameDirectory.isSelected());
		// Making the album in the image directory turns the output directory field off.
		assertFalse(frame.outputDirectory.isEnabled());
		click(frame.jWebAlbumMenuItem);
		assertTrue(frame.linkOriginals.isSelected() && frame.sameDirectory.isSelected());
		// Linking straight to the originals turns the image size off.
		assertFalse(frame.imageSize.isEnabled());
		click(frame.jCDROMIndexMenuItem);
		assertTrue(frame.linkOriginals.isSelected() && !frame.sameDirectory.isSelected() && !frame.urlEncode.isSelected());
		// A CD-ROM index links to the originals in a separate directory, which turns copying the
		// originals on.
		assertTrue(frame.copyOriginals.isEnabled());
		click(frame.jHardDiskAlbumMenuItem);
		assertTrue(frame.linkOriginalsViaScaled.isSelected() && frame.sameDirectory.isSelected() && !frame.urlEncode.isSelected());
		click(frame.jLargeIndexMenuItem);
		// The three index presets set columns, rows and thumbnail size: 6 by 30 at 120x120, 4 by 3
		// at 180x180, 2 by 2 at 360x360.
		assertEquals(Arrays.asList("6", "30", "120x120"), Arrays.asList(frame.cols.getText(), frame.rows.getText(), frame.thumbSize.getSelectedItem()));
		click(frame.jMediumIndexMenuItem);
		assertEquals(Arrays.asList("4", "3", "180x180"), Arrays.asList(frame.cols.getText(), frame.rows.getText(), frame.thumbSize.getSelectedItem()));
		click(frame.jSmallIndexMenuItem);
		assertEquals(Arrays.asList("2", "2", "360x360"), Arrays.asList(frame.cols.getText(), frame.rows.getText(), frame.thumbSize.getSelectedItem()));
		// ui2Engine copies the window's fields into the engine, so the last index preset's 2
		// columns and the earlier same-directory setting both reach it.
		frame.ui2Engine();
		assertEquals(2, frame.engine.getCols());
		assertTrue(frame.engine.isSameDirectory());
	}

	// Advanced tab

	@Test
	public void advancedSettingsAndUserVariablesReachTheTemplates() throws Exception {
		// A folder with images and a Sub folder, so the index has slide and folder links to check.
		final File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		final JAlbumFrame frame = start();
		onEdt(new Runnable() {
			public void run() {
				frame.directory.setText(in.getPath());
				frame.directory_keyReleased(null);
				frame.textEncoding.setSelectedItem("ISO-8859-1");
				frame.dateFormat.setText("yyyy/MM/dd");
				frame.indexPageName.setText("start");
				frame.pageExtension.setText(".htm");
				frame.userVariablesTable.setValueAt("description", 0, 0); // typed into the blank row
				frame.userVariablesTable.setValueAt("Holiday pictures", 0, 1);
			}
		});
		// Rebuild All blocks in the modal progress dialog, so it is clicked without waiting.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.rebuildAllButton.doClick();
			}
		});
		File index = new File(in, "album/start.htm");
		// Waits up to 10 s for the run to end (processThread cleared) and for the index page,
		// named start with the .htm extension, to exist.
		for (long end = System.currentTimeMillis() + 10000; (frame.processThread != null || !index.exists())
				&& System.currentTimeMillis() < end;)
			Thread.sleep(50);
		String page = IO.readTextFile(index);
		// The user variable, the text encoding, the page extension in links and the date format
		// all show in the page.
		assertTrue(page, page.contains("<p class=\"description\">Holiday pictures</p>"));
		assertTrue(page.contains("charset=ISO-8859-1"));
		assertTrue(page.contains("href=\"slides/a.htm\"") && page.contains("href=\"Sub/start.htm\""));
		assertTrue(page.contains("made " + new SimpleDateFormat("yyyy/MM/dd").format(new Date())));
	}

	@Test
	public void languageListComesFromTextsAndChoosingOneRelabelsTheWindow() throws Exception {
		Config cfg = Config.getConfig();
		// Kept so the finally block can point the Config back at them.
		File progDir = cfg.progDir, skinsDir = cfg.skinsDir;
		File texts = tmp.newFolder("texts");
		// The temporary program directory holds the base texts and a Swedish file defining only
		// the File menu's label.
		IO.copyFile(new File(progDir, "texts/texts.properties"), texts, true);
		FileWriter w = new FileWriter(new File(texts, "texts_sv.properties"));
		w.write("ui.fileMenu=Arkiv\n");
		w.close();
		String country = System.getProperty("user.country");
		System.clearProperty("user.country"); // as with LANG=C.UTF-8
		// The skins directory is set again explicitly after the program directory moves.
		cfg.setProgramDirectory(tmp.getRoot());
		cfg.setSkinsDirectory(skinsDir);
		try {
			JAlbumFrame frame = start();
			JComboBox language = frame.prefsPanel.language;
			// The list is built from the texts files: "default" first and Swedish third.
			assertEquals(3, language.getItemCount());
			assertEquals("default", ((Item) language.getItemAt(0)).value);
			assertEquals(LanguageMapper.getFullName("sv"), language.getItemAt(2).toString());
			// Choosing sv stores it in the Config and relabels the open window at once.
			select(language, "sv");
			assertEquals("sv", cfg.getLanguage());
			assertEquals("Arkiv", frame.jMenuFile.getText());
			assertEquals("Exit", frame.jMenuFileExit.getText()); // from the base texts
		} finally {
			// user.country is restored only if it was set before the test.
			if (country != null)
				System.setProperty("user.country", country);
			cfg.setProgramDirectory(progDir);
			cfg.setLanguage("default");
		}
	}

	@Test
	public void lookAndFeelChoiceTakesEffectOnTheOpenWindowIncludingTheStandIn() throws Exception {
		// Both the active look and feel and the saved choice are put back afterwards.
		LookAndFeel old = UIManager.getLookAndFeel();
		String oldChoice = Config.getConfig().getNewLookAndFeel();
		try {
			JAlbumFrame frame = start();
			select(frame.prefsPanel.lookAndFeel, "javax.swing.plaf.nimbus.NimbusLookAndFeel");
			assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
			// Nimbus draws with Synth, so the skin combo's UI class changes in the open window
			// too.
			assertTrue(frame.skin.getUI().getClass().getName().contains("Synth"));
			select(frame.prefsPanel.lookAndFeel, "com.incors.plaf.alloy.AlloyLookAndFeel");
			assertTrue(UIManager.getLookAndFeel() instanceof AlloyLookAndFeel);
			// Under the second look and feel the skin combo gets the Metal combo UI.
			assertTrue(frame.skin.getUI() instanceof javax.swing.plaf.metal.MetalComboBoxUI);
			// The choice is stored in the Config as the class name.
			assertEquals("com.incors.plaf.alloy.AlloyLookAndFeel", Config.getConfig().getNewLookAndFeel());
		} finally {
			UIManager.setLookAndFeel(old);
			Config.getConfig().setNewLookAndFeel(oldChoice);
		}
	}

	// Help menu

	/** Started by the test below in a JVM of its own: clicks the Help menu's links. */
	public static class HelpLinks {
		/**
		 * Runs in a fresh JVM; each link is handed to the command BROWSER names, and System.exit
		 * ends the JVM with status 0 so the parent's waitFor returns.
		 */
		public static void main(String[] args) throws Exception {
			Config.getConfig();
			final JAlbumFrame frame = start();
			// All three clicks run in one task on the event thread.
			onEdt(new Runnable() {
				public void run() {
					frame.jMenuHelpTopics.doClick();
					frame.jMenuHelpWeb.doClick();
					frame.jMenuHelpSupporting.doClick();
				}
			});
			System.exit(0);
		}
	}

	@Test
	public void helpTopicsAndWebLinksOpenTheBrowserNamedByBrowser() throws Exception {
		File script = tmp.newFile("browser.sh");
		File record = new File(tmp.getRoot(), "urls.txt");
		FileWriter w = new FileWriter(script);
		// The script appends its first argument to urls.txt, one URL per line.
		w.write("echo \"$1\" >> " + record.getPath() + "\n");
		w.close();
		// Same classpath as this JVM, with a home folder of its own so the child's settings stay
		// apart from this JVM's.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + tmp.newFolder("home"), "-cp", System.getProperty("java.class.path"), HelpLinks.class.getName());
		pb.environment().put("BROWSER", "sh " + script.getPath());
		// A nonzero status means the child failed before reaching System.exit(0).
		assertEquals(0, pb.inheritIO().start().waitFor());
		List urls = new ArrayList();
		// Polls up to 5 s until three URLs are recorded, since the browser commands can still be
		// writing after the child exits.
		for (long end = System.currentTimeMillis() + 5000; urls.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50))
			urls = record.exists() ? Arrays.asList(IO.readTextFile(record).trim().split("\n")) : urls;
		// Copied into a list and sorted, as the three commands can finish in any order.
		urls = new ArrayList(urls);
		java.util.Collections.sort(urls);
		// Help topics open as a file URI of help/index.html, resolved against the working
		// directory; the other two are web addresses.
		assertEquals(Arrays.asList(new File("help/index.html").getAbsoluteFile().toURI().toString(), "http://vendor.example",
				"http://vendor.example/supporting.jsp"), urls);
	}

	@Test
	public void consoleEvaluatesWithTheEngineVariablesAndShowsProgramOutput() throws Exception {
		final JAlbumFrame frame = start();
		// Set only in the field, so the console's cols shows whether it evaluates with the
		// window's current settings.
		frame.cols.setText("5");
		click(frame.jMenuHelpConsole);
		assertTrue(frame.console.isShowing());
		onEdt(new Runnable() {
			public void run() {
				// The script prints a line, then leaves an expression whose value the console
				// shows.
				frame.console.setText("System.out.println(\"cols \" + cols);\nengine.getSkin() + \" \" + (4*(3+2));");
				// Runs the action bound to Ctrl+E in the console's text component, which evaluates
				// the script.
				frame.console.console.getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_MASK))
						.actionPerformed(new ActionEvent(frame.console.console, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		// Lets queued output updates reach the output area before it is read.
		onEdt(new Runnable() {
			public void run() {
			}
		});
		String output = frame.console.output.getText();
		// The printed line comes first, then the last value after "==> ": the skin's name and
		// 4*(3+2) = 20.
		assertTrue(output, output.endsWith("cols 5\n==> Chameleon 20\n"));
	}

	@Test
	public void aboutBoxShowsTheVersionAndSystemPropertiesAndOkClosesIt() throws Exception {
		JAlbumFrame frame = start();
		clickLater(frame.jMenuHelpAbout);
		// The About item opens a modal dialog, so it is clicked later and the box is taken from
		// dialog().
		final JAlbumFrame_AboutBox about = (JAlbumFrame_AboutBox) dialog();
		// The version shown is 6.4, the same version the update check below treats as current.
		assertTrue(about.copyrightLabel.getText().contains("6.4"));
		assertEquals(System.getProperty("java.version"), about.systemPropertiesTable.getMap().get("java.version"));
		onEdt(new Runnable() {
			public void run() {
				about.button1.doClick();
			}
		});
		// OK disposes the box, so it is no longer displayable.
		assertFalse(about.isDisplayable());
	}

	@Test
	public void checkForUpdatesOffersANewerVersionAndSaysWhenCurrent() throws Exception {
		// Held in an array so the handler reads the version the test sets at each point.
		final String[] version = { "6.5" };
		final List asked = new ArrayList();
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				asked.add(exchange.getRequestURI().toString());
				// Answers every request with an XML document holding only the version the test
				// currently sets.
				byte[] pad = ("<XML_DIZ_INFO>\n<Program_Info>\n<Program_Version>" + version[0]
						+ "</Program_Version>\n</Program_Info>\n</XML_DIZ_INFO>\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, pad.length);
				OutputStream out = exchange.getResponseBody();
				out.write(pad);
				out.close();
			}
		});
		server.start();
		JAlbumFrame frame = start();
		if (frame.updateCheckerThread != null)
			frame.updateCheckerThread.join(10000); // the check at start is done before the server stands in
		// The address is fixed in the program, so the local server stands in as its web proxy
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port the server actually got.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			clickLater(frame.jMenuHelpCheckForUpdates);
			// 6.5 is newer than the running version, so the question names it and No declines it.
			String message = answer(dialog(), JOptionPane.NO_OPTION);
			assertTrue(message, message.contains("6.5"));
			// With the same version the check reports that the program is current.
			version[0] = "6.4";
			clickLater(frame.jMenuHelpCheckForUpdates);
			assertEquals(Msg.getString("ui.versionIsCurrentInfo"), answer(dialog(), JOptionPane.OK_OPTION));
			// Through a proxy the request line carries the full address, and the query passes the
			// Java version.
			assertTrue(String.valueOf(asked.get(0)), String.valueOf(asked.get(0)).startsWith("http://vendor.example/pad.xml?java.version="));
		} finally {
			// Cleared even on failure, so later tests connect directly.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			server.stop(0);
		}
	}

	// Tools menu

	@Test
	public void toolsMenuListsThePluginScriptsAndRunsTheChosenOneOnTheWindowsSettings() throws Exception {
		File plugins = tmp.newFolder("plugins");
		File ran = new File(plugins, "ran.txt");
		FileWriter w = new FileWriter(new File(plugins, "Write directory.bsh"));
		// The script writes to a .part file and renames it, so the poll below never reads a
		// half-written file.
		w.write("w = new FileWriter(\"" + ran.getPath() + ".part\"); w.write(engine.getDirectory()); w.close();\n"
				+ "new File(\"" + ran.getPath() + ".part\").renameTo(new File(\"" + ran.getPath() + "\"));\n");
		w.close();
		new File(plugins, "Another.bsh").createNewFile();
		// Only .bsh files are listed, without their extension and sorted by name; the .txt file is
		// left out.
		new File(plugins, "notes.txt").createNewFile();
		File old = Config.getConfig().pluginsDir;
		// The Config's plugins folder is swapped before the window starts and restored afterwards.
		Config.getConfig().pluginsDir = plugins;
		try {
			final JAlbumFrame frame = start();
			frame.directory.setText(tmp.getRoot().getPath()); // typed, not yet in the engine
			onEdt(new Runnable() {
				public void run() {
					frame.jMenuTools.doClick(0); // opens the menu
				}
			});
			assertEquals(2, frame.jMenuTools.getItemCount());
			assertEquals("Another", frame.jMenuTools.getItem(0).getText());
			JMenuItem item = frame.jMenuTools.getItem(1);
			assertEquals("Write directory", item.getText());
			// The script writes engine.getDirectory(), so finding the typed path shows the
			// window's settings were copied into the engine before the script ran.
			click(item);
			// Polls up to 5 s, as the script may run after the click returns.
			for (long end = System.currentTimeMillis() + 5000; !ran.exists() && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals(tmp.getRoot().getPath(), IO.readTextFile(ran));
		} finally {
			Config.getConfig().pluginsDir = old;
			// Clears the open menu's selection so it cannot reach the next test.
			MenuSelectionManager.defaultManager().clearSelectedPath();
		}
	}
}
