package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window, started as JAlbum starts it (needs a display: xvfb-run).
 */
public class JAlbumFrameTest {

	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
	}

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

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
}
