/*
 * Each test makes a fresh image folder with TestAlbums, builds the main window on the event
 * thread, types that folder into the frame's directory field, brings the Edit tab to the front and
 * waits for the thumbnail renderer. The tests then send synthetic mouse clicks, run key actions
 * through the explorer's input and action maps, and call the panel's drop handlers directly. They
 * check the order shown, the selection and the files written into the folder. Private members of
 * the frame are reached by reflection through field. Some tests then build an album in console
 * mode from the same folder, to show that the edits carry into the next album.
 */
package se.dradedex.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectory;

import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.Config;
import se.dradedex.jalbum.JAlbum;
import se.dradedex.jalbum.JAlbumConsole;
import se.dradedex.jalbum.JAlbumFrame;
import se.dradedex.jalbum.TestAlbums;
import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.RotationSupport;

/**
 * The Edit tab of the main window, started as JAlbum starts it (needs a display: xvfb-run), driven
 * through the explorer's own mouse, key and drop handlers.
 */
public class JAlbumExplorerTest {

	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
	}

	/**
	 * The rule gives every test its own root, which is deleted afterwards, so renames, rotations
	 * and albumfiles.txt from one test never reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by openEditTab for each test; the tests expect it to hold Sub (with d.jpg inside),
	 * a.jpg, b.jpg and c.jpg, and a comment "A red sky" for a.jpg.
	 */
	File dir;

	JAlbumFrame frame;

	/**
	 * The explorer read from the frame's private editPanel field; tests read its renderer,
	 * explorer, actions, toolBar, imageCache and currentFolder directly.
	 */
	JAlbumExplorer edit;

	/**
	 * Like Runnable, but run may throw checked exceptions, so the lambdas given to edt can use
	 * reflection and file calls without wrapping them.
	 */
	interface Job {
		void run() throws Exception;
	}

	/** Runs the job on the event thread, as the window's handlers run */
	static void edt(final Job job) throws Exception {
		// A one-slot array lets the anonymous Runnable hand an exception back to the calling
		// thread.
		final Exception[] failure = new Exception[1];
		// invokeAndWait returns only after the job has run, so the asserts that follow see its
		// effects; an AssertionError from the job is not caught below and reaches the caller
		// inside the InvocationTargetException that invokeAndWait throws, so it still fails the
		// test.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		// Rethrows the job's own exception on the test thread rather than a wrapper.
		if (failure[0] != null)
			throw failure[0];
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField only looks at the object's own class, so a field declared in a
		// superclass gives NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Starts the main window, types the image directory and opens the Edit tab */
	@Before
	public void openEditTab() throws Exception {
		dir = TestAlbums.makeImageFolder(tmp.newFolder("pics"));
		edt(() -> {
			// The constructor builds the main window and leaves it in the static JAlbum.comp,
			// which is read back as the frame.
			new JAlbum(new String[0]);
			frame = (JAlbumFrame) JAlbum.comp;
			((JTextField) field(frame, "directory")).setText(dir.getPath());
			edit = (JAlbumExplorer) field(frame, "editPanel");
			((JTabbedPane) edit.getParent()).setSelectedComponent(edit);
		});
		// Waits, after edt has returned, for the renderer thread to end, so icon sizes and
		// renderingDone are settled before any test looks at them.
		edit.renderer.join();
	}

	@After
	public void closeWindows() {
		// Window.getWindows also lists property editors and other dialogs, so each window the test
		// opened is closed before the next one starts.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	JAlbumObject item(String name) {
		// Every child of the panel is cast to JAlbumObject, so the panel must hold only those; a
		// missing name ends in an AssertionError naming it.
		Component[] comps = edit.explorer.getComponents();
		for (int i = 0; i < comps.length; i++)
			if (((JAlbumObject) comps[i]).ao.getName().equals(name))
				return (JAlbumObject) comps[i];
		throw new AssertionError("no " + name);
	}

	List<String> names(List objects) {
		List<String> names = new ArrayList<String>();
		for (Iterator it = objects.iterator(); it.hasNext();)
			names.add(((JAlbumObject) it.next()).ao.getName());
		return names;
	}

	String shown() {
		// Display order of the panel's children, for example "[Sub, a.jpg, b.jpg, c.jpg]",
		// compared as one string.
		return names(java.util.Arrays.asList(edit.explorer.getComponents())).toString();
	}

	String selected() {
		// Follows the list order of the selection model, which the tests expect to be the display
		// order.
		return names(edit.explorer.selectionModel.getSelectedObjects()).toString();
	}

	String iconSize(String name) {
		// Width by height of the thumbnail icon: "96x72" for a landscape 4:3 image, "72x96" once
		// it stands upright.
		return item(name).image.getIcon().getIconWidth() + "x" + item(name).image.getIcon().getIconHeight();
	}

	/** Presses the key through the explorer's key bindings */
	void key(String stroke) throws Exception {
		// Strings such as "ctrl R" or "shift LEFT" follow the KeyStroke.getKeyStroke syntax.
		final KeyStroke ks = KeyStroke.getKeyStroke(stroke);
		edt(() -> {
			// The action is found by the stroke's name in the focused input map and run directly
			// with the stroke's modifiers, so no real key event, focus or active window is needed.
			Object name = edit.explorer.getInputMap().get(ks);
			edit.explorer.getActionMap().get(name)
					.actionPerformed(new ActionEvent(edit.explorer, ActionEvent.ACTION_PERFORMED, null, ks.getModifiers()));
		});
	}

	/** Presses, releases and clicks the left button on the named object */
	void click(final String name, final int modifiers, final int count) throws Exception {
		edt(() -> {
			JAlbumObject jao = item(name);
			// Pressed, released, then clicked, in that order, like a real click; the click count
			// given to all three makes count 2 a double click, which opens a folder.
			int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
			for (int i = 0; i < ids.length; i++)
				jao.dispatchEvent(new MouseEvent(jao, ids[i], System.currentTimeMillis(),
						modifiers | InputEvent.BUTTON1_DOWN_MASK, 10, 10, count, false, MouseEvent.BUTTON1));
		});
	}

	/** The file lines of albumfiles.txt, comments left out */
	String albumFiles() throws Exception {
		// With (?m) the pattern removes every line starting with # together with its CRLF; the
		// CRLFs left become spaces, so "Sub\r\n-a.jpg\r\n" comes out as "Sub -a.jpg".
		return IO.readTextFile(new File(dir, "albumfiles.txt")).replaceAll("(?m)^#.*\r\n", "").trim()
				.replace("\r\n", " ");
	}

	/** Makes an album of the folder in console mode and returns its index page */
	String nextAlbum() throws Exception {
		// An absolute path beside the image folder, not inside it.
		File out = new File(tmp.getRoot(), "album");
		// The console constructor makes the whole album before it returns, so the index can be
		// read right away.
		new JAlbumConsole(BeanBinder.parseArgsOptions(new String[] { "-directory", dir.getPath(), "-outputDirectory", out.getPath() }));
		return IO.readTextFile(new File(out, "index.html"));
	}

	@Test
	public void showsThumbnailsOpensSubFolderAndGoesBackUp() throws Exception {
		assertEquals("[Sub, a.jpg, b.jpg, c.jpg]", shown());
		// c.jpg is stored 400x300 with orientation 6, so its thumbnail stands upright
		assertEquals("96x72", iconSize("a.jpg"));
		// a.jpg stays landscape, which shows the width and height of c.jpg are swapped by its
		// orientation, not by a size setting.
		assertEquals("72x96", iconSize("c.jpg"));
		// Up is disabled in the image folder itself, the top the explorer allows.
		assertFalse(edit.actions[JAlbumExplorer.UP].isEnabled());

		// A double click on a folder opens it, and its thumbnails are rendered again, hence the
		// second join.
		click("Sub", 0, 2);
		edit.renderer.join();
		assertEquals("[d.jpg]", shown());
		assertEquals(new File(dir, "Sub"), edit.currentFolder.getFile());
		assertTrue(item("d.jpg").renderingDone);

		key("BACK_SPACE");
		assertEquals(dir, edit.currentFolder.getFile());
		assertEquals("[Sub, a.jpg, b.jpg, c.jpg]", shown());
		// After going up, the folder that was left is the selection.
		assertEquals("[Sub]", selected());
		key("BACK_SPACE"); // the image folder is the top
		assertEquals(dir, edit.currentFolder.getFile());
	}

	@Test
	public void selectsWithMouseAndKeys() throws Exception {
		click("a.jpg", 0, 1);
		// Ctrl toggles one object without touching the rest.
		click("c.jpg", InputEvent.CTRL_DOWN_MASK, 1);
		assertEquals("[a.jpg, c.jpg]", selected());
		// Shift selects the range from c.jpg, the last object clicked, to b.jpg, replacing the
		// earlier selection.
		click("b.jpg", InputEvent.SHIFT_DOWN_MASK, 1);
		assertEquals("[b.jpg, c.jpg]", selected());
		// Ctrl on c.jpg again drops it; the focus stays on c.jpg.
		click("c.jpg", InputEvent.CTRL_DOWN_MASK, 1);
		assertEquals("[b.jpg]", selected());

		key("LEFT"); // from the focus, c.jpg
		assertEquals("[b.jpg]", selected());
		// Shift extends from b.jpg to a.jpg and moves the focus there.
		key("shift LEFT");
		assertEquals("[a.jpg, b.jpg]", selected());
		// A plain arrow moves the focus to b.jpg and selects only it.
		key("RIGHT");
		assertEquals("[b.jpg]", selected());
		// Select all takes the folder too, not only images.
		key("ctrl A");
		assertEquals("[Sub, a.jpg, b.jpg, c.jpg]", selected());
	}

	@Test
	public void dragReordersAndTheNextAlbumKeepsTheOrder() throws Exception {
		click("c.jpg", 0, 1);
		edt(() -> {
			// c.jpg dropped on the left half of a.jpg, first as a copy, which is refused
			JExplorerPanel panel = edit.explorer;
			DropTargetContext dtc = panel.getDropTarget().getDropTargetContext();
			Point p = new Point(item("a.jpg").getX() + 5, item("a.jpg").getY() + 20);
			panel.dragOver(new DropTargetDragEvent(dtc, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
			panel.drop(new DropTargetDropEvent(dtc, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY));
			assertEquals("[Sub, a.jpg, b.jpg, c.jpg]", shown());
			// The refused copy drop writes no order file.
			assertFalse(new File(dir, "albumfiles.txt").exists());
			panel.dragOver(new DropTargetDragEvent(dtc, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));
			panel.drop(new DropTargetDropEvent(dtc, p, DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE));
		});
		// The move drop puts c.jpg in front of a.jpg, the object under the drop point.
		assertEquals("[Sub, c.jpg, a.jpg, b.jpg]", shown());
		// The new order is saved at once, with the folder listed too.
		assertEquals("Sub c.jpg a.jpg b.jpg", albumFiles());

		String index = nextAlbum();
		// The console album reads albumfiles.txt, so its thumbnails follow the dragged order.
		assertTrue(index.indexOf("thumbs/c.jpg") < index.indexOf("thumbs/a.jpg"));
		assertTrue(index.indexOf("thumbs/a.jpg") < index.indexOf("thumbs/b.jpg"));
	}

	@Test
	public void excludesAndIncludesTheSelection() throws Exception {
		click("a.jpg", 0, 1);
		click("b.jpg", InputEvent.CTRL_DOWN_MASK, 1);
		key("DELETE");
		// Excluded objects are written with a leading "-"; DELETE switches the inclusion of every
		// selected object.
		assertEquals("Sub -a.jpg -b.jpg c.jpg", albumFiles());
		assertFalse(item("b.jpg").isIncluded());
		click("a.jpg", 0, 1);
		// With only a.jpg selected, DELETE includes it again and leaves b.jpg excluded.
		key("DELETE");
		assertEquals("Sub a.jpg -b.jpg c.jpg", albumFiles());

		String index = nextAlbum();
		assertTrue(index.contains("thumbs/a.jpg"));
		// Excluded images get no thumbnail in the next album.
		assertFalse(index.contains("thumbs/b.jpg"));
	}

	@Test
	public void renamesAndMovesTheComment() throws Exception {
		click("a.jpg", 0, 1);
		// F2 puts the selected object into name editing.
		key("F2");
		edt(() -> {
			JAlbumObject jao = item("a.jpg");
			assertTrue(jao.isEditing());
			jao.nameField.setText("red.png"); // the extension is kept
			jao.nameField.postActionEvent();
		});
		// The file is renamed on disk and the comment's key moves with it, so comments.properties
		// keeps one entry under the new name.
		assertEquals("[Sub, red.jpg, b.jpg, c.jpg]", shown());
		assertTrue(new File(dir, "red.jpg").isFile());
		assertFalse(new File(dir, "a.jpg").exists());
		assertEquals("{red.jpg=A red sky}", IO.readMapFile(new File(dir, "comments.properties")).toString());
	}

	/**
	 * The test fails if it runs longer than ten seconds.
	 */
	@Test(timeout = 10000)
	public void rotatesLeftAndRightAlsoWithoutExif() throws Exception {
		File a = new File(dir, "a.jpg"), b = new File(dir, "b.jpg"), c = new File(dir, "c.jpg");
		click("b.jpg", 0, 1);
		key("ctrl R"); // b.jpg has no Exif segment: one is added
		assertEquals("rotate90", RotationSupport.getOrientationAsString(b));
		// Once the tag says rotate90 the thumbnail is shown portrait, 72x96.
		assertEquals("72x96", iconSize("b.jpg"));
		key("ctrl L"); // reads the tag it added back through the metadata
		assertEquals("normal", RotationSupport.getOrientationAsString(b));
		key("ctrl L");
		// Two left turns from normal give rotate270.
		assertEquals("rotate270", RotationSupport.getOrientationAsString(b));
		// Only the tag changes: ImageIO ignores it and reads the stored pixels, still 800 wide.
		assertEquals(800, ImageIO.read(b).getWidth());

		click("c.jpg", 0, 1);
		key("ctrl L"); // the tag of c.jpg is rewritten in place
		// c.jpg starts as rotate90, so one left turn gives normal.
		assertEquals("normal", RotationSupport.getOrientationAsString(c));

		// Exif in Intel order with Make and Software but no orientation: IFD0 gets the entry
		byte[] app1 = { (byte) 0xFF, (byte) 0xE1, 0, 46, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0, 8, 0, 0, 0,
			2, 0, 0x0F, 0x01, 2, 0, 4, 0, 0, 0, 'C', 'a', 'm', 0, 0x31, 0x01, 2, 0, 3, 0, 0, 0, 'x', 'y', 0, 0,
			0, 0, 0, 0 };
		// a.jpg is written again with this segment, replacing the picture from the image folder.
		TestAlbums.writeJpeg(a, 64, 48, Color.RED, app1);
		click("a.jpg", 0, 1);
		key("ctrl R");
		// The file is read back through metadata-extractor: Make and Software must still be found,
		// and orientation must be 6 after one right turn.
		Directory exif = JpegMetadataReader.readMetadata(a).getDirectory(ExifDirectory.class);
		assertEquals("Cam xy 6", exif.getString(ExifDirectory.TAG_MAKE) + " " + exif.getString(ExifDirectory.TAG_SOFTWARE) + " "
				+ exif.getInt(ExifDirectory.TAG_ORIENTATION));
	}

	@Test
	public void setsTheFolderIcon() throws Exception {
		click("Sub", 0, 2);
		edit.renderer.join();
		click("d.jpg", 0, 1);
		edt(() -> {
			// The Set Folder Icon button is found in the toolbar by its action and clicked as the
			// user would.
			Component[] tools = edit.toolBar.getComponents();
			for (int i = 0; i < tools.length; i++)
				if (tools[i] instanceof AbstractButton && ((AbstractButton) tools[i]).getAction() == edit.actions[JAlbumExplorer.FOLDER_ICON])
					((AbstractButton) tools[i]).doClick();
		});
		// The chosen image is stored by its name in the folder's own meta.properties.
		assertEquals("d.jpg", IO.readMapFile(new File(dir, "Sub/meta.properties")).get("folderIcon"));
		key("BACK_SPACE");
		// In the parent folder, Sub now takes d.jpg as the file its icon is made from.
		assertEquals(new File(dir, "Sub/d.jpg"), item("Sub").ao.getRepresentingIconFile());
	}

	@Test
	public void propertyEditorSavesCommentsTitleAndJpegComment() throws Exception {
		// Turns on the preference that writes comments into the image files as well.
		edt(() -> ((AbstractButton) field(field(frame, "prefsPanel"), "autoWriteCommentsToFile")).doClick());
		click("c.jpg", 0, 1);
		// Alt+Enter opens the property editor of the selected object.
		key("alt ENTER");
		edt(() -> {
			JPropertyEditor pe = item("c.jpg").propertyEditor;
			assertTrue(pe.isVisible());
			pe.commentArea.setText("Blue sea");
			pe.okButton.doClick();
		});
		assertEquals("Blue sea", IO.readMapFile(new File(dir, "comments.properties")).get("c.jpg"));
		// Waits for any comment writing thread so the JPEG is complete before it is read; if none
		// is alive, nothing waits.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("CommentWritingThread"))
				t.join();
		File c = new File(dir, "c.jpg");
		// ISO-8859-1 maps each byte to one char, so string indices are byte offsets.
		String bytes = new String(java.nio.file.Files.readAllBytes(c.toPath()), "ISO-8859-1");
		int at = bytes.indexOf("Blue sea");
		assertEquals("\u00ff\u00fe", bytes.substring(at - 4, at - 2)); // in a COM segment
		// Writing the comment keeps the orientation tag of c.jpg.
		assertEquals("rotate90", RotationSupport.getOrientationAsString(c));

		click("Sub", 0, 1);
		key("alt ENTER");
		edt(() -> {
			JPropertyEditor pe = item("Sub").propertyEditor;
			// For a folder the editor shows a title field as well.
			assertTrue(pe.title.isVisible());
			pe.title.setText("Trip");
			pe.commentArea.setText("Day one");
			pe.okButton.doClick();
		});
		// The TreeMap sorts the keys, so the string does not depend on the map's order.
		assertEquals("{descript=Day one, title=Trip}", new java.util.TreeMap(IO.readMapFile(new File(dir, "Sub/meta.properties"))).toString());
	}

	@Test
	public void renameKeepsAnUnreadJpegCommentAndRotationLoadsTheMetadata() throws Exception {
		((AlbumBean) field(frame, "engine")).setJpegComment(true);
		// The length 12 counts its own two bytes and the ten characters of "Green hill".
		byte[] com = { (byte) 0xFF, (byte) 0xFE, 0, 12, 'G', 'r', 'e', 'e', 'n', ' ', 'h', 'i', 'l', 'l' };
		File e = new File(dir, "e.jpg");
		TestAlbums.writeJpeg(e, 64, 48, Color.GREEN, com);
		// Made straight through the factory, not shown by the explorer, so nothing has read its
		// comment yet.
		AlbumObject ao = new AlbumObjectFactory((AlbumBean) field(frame, "engine")).createInstance(e, edit.currentFolder);
		assertTrue(ao.setName("green.jpg")); // its comment was never read
		assertEquals("Green hill", IO.readMapFile(new File(dir, "comments.properties")).get("green.jpg"));

		edt(() -> {
			item("b.jpg").ao.rotateRight();
			item("b.jpg").ao.rotateLeft(); // right after the first, which dropped the metadata
		});
		assertEquals("normal", RotationSupport.getOrientationAsString(new File(dir, "b.jpg")));
	}

	@Test
	public void propertyEditorKeepsTheCommentsWhenAPreviewWillNotLoad() throws Exception {
		((AlbumBean) field(frame, "engine")).setClassicReaders(false);
		byte[] broken = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0, 1, 2, 3 }; // a JPEG start, then junk
		java.nio.file.Files.write(new File(dir, "a.jpg").toPath(), broken);
		java.nio.file.Files.write(new File(dir, "b.jpg").toPath(), broken);
		click("a.jpg", 0, 1);
		key("alt ENTER");
		edt(() -> {
			JPropertyEditor pe = item("a.jpg").propertyEditor;
			// The comment comes from comments.properties even though the preview of a.jpg cannot
			// load.
			assertEquals("A red sky", pe.commentArea.getText());
			pe.nextImageAction.actionPerformed(null); // Page Down to b.jpg, which has no comment
			assertEquals("", pe.commentArea.getText());
			pe.okButton.doClick();
		});
		// OK saves a.jpg's comment unchanged, and b.jpg's empty comment adds no entry.
		assertEquals("{a.jpg=A red sky}", IO.readMapFile(new File(dir, "comments.properties")).toString());
		// The failed load is not remembered: the next look-up tries again
		assertFalse(edit.imageCache.contains(item("a.jpg").ao));
	}
}
