/*
 * Tests the Publish tab of the main frame against FTP and SFTP servers that TestServers starts
 * inside a temporary folder. Each test builds an album into out with JAlbumConsole, starts the
 * frame and fills its Publish fields on the event thread, then presses the tab's buttons. Those
 * buttons open modal dialogs, so presses are queued with invokeLater and the test thread finds and
 * answers the option panes itself. Uploads run on a thread named "FTP upload", which the tests
 * poll until it ends; results are checked in the server's folder, the progress dialog's counters
 * and the accounts file.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;

/**
 * The Publish tab of the main window, started as JAlbum starts it, driven through its own buttons
 * against in-process servers on 127.0.0.1 (needs a display: xvfb-run).
 */
public class PublishTabTest {

	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
		// Accepts the test server's host key without the Yes/No dialog
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	/**
	 * A fresh folder for each test; it holds the image folder, the built album and the server's
	 * home.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Set by start and read by the tests; out is the built album that uploads send.
	 */
	JAlbumFrame frame;
	File out;

	/** Makes the album, starts the frame and fills its Publish fields for this server. */
	void start(final int port, final boolean secure) throws Exception {
		final File in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		out = new File(tmp.getRoot(), "out");
		// Running the console with these options fills out with the album that the upload tests
		// compare against the server's folder.
		new JAlbumConsole(JAlbumConsoleTest.options(new String[] { "-directory", in.getPath(), "-outputDirectory", out.getPath() }));
		frame = JAlbumFrameTest.startFrame(new String[0]);
		// invokeAndWait, so every field is set before start returns.
		onEdt(new Runnable() {
			public void run() {
				frame.directory.setText(in.getPath());
				frame.outputDirectory.setText(out.getPath());
				// doClick toggles the box, so this turns SFTP on only if it starts unselected.
				if (secure)
					frame.secureFtp.doClick();
				frame.ftpServer.setText("127.0.0.1");
				frame.ftpPort.setText("" + port);
				frame.ftpUser.setText(TestServers.USER);
				frame.ftpPassword.setText(TestServers.PASSWORD);
				frame.remoteDirectory.setText("album");
			}
		});
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Presses the button later on the event thread, as a modal dialog it opens would block. */
	static void press(final javax.swing.AbstractButton button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Waits for an option pane to show, answers it with value and returns its message once the code that asked went on. */
	static String answer(final Object value) throws Exception {
		// 200 tries at 50 ms gives the dialog about 10 s to appear.
		for (int i = 0; i < 200; i++) {
			for (final Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					final JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					onEdt(new Runnable() {
						public void run() {
							// Setting the value closes the pane's dialog and makes the showing
							// call on the event thread return that value.
							pane.setValue(value);
						}
					});
					// The code after the question has run once the event thread takes the next event
					onEdt(new Runnable() {
						public void run() {
						}
					});
					return String.valueOf(pane.getMessage());
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no question shown");
	}

	static void waitForUpload() throws Exception {
		// Each pass resets running and ORs it over every thread, so the loop ends on the first
		// pass that finds no live thread named "FTP upload".
		for (boolean running = true; running; Thread.sleep(50)) {
			running = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				running |= t.getName().equals("FTP upload") && t.isAlive();
		}
	}

	/** Runs the upload behind the button and returns the progress dialog it showed. */
	static UploadProgressDialog upload(javax.swing.AbstractButton button) throws Exception {
		// Windows that existed before the press, so the dialog returned is the one this upload
		// opened and not an earlier one.
		Set<Window> before = new HashSet<Window>(java.util.Arrays.asList(Window.getWindows()));
		press(button);
		// OK answers the question the upload button asks before it starts.
		answer(Integer.valueOf(JOptionPane.OK_OPTION));
		waitForUpload();
		for (Window w : Window.getWindows())
			if (w instanceof UploadProgressDialog && !before.contains(w))
				return (UploadProgressDialog) w;
		throw new AssertionError("no progress dialog");
	}

	/** Bytes of the files below dir whose names end with suffix. */
	static long bytes(File dir, String suffix) throws Exception {
		long sum = 0;
		// Keys of UploadTest.tree are paths relative to dir; an empty suffix matches every file.
		for (String path : UploadTest.tree(dir).keySet())
			if (path.endsWith(suffix))
				sum += new File(dir, path).length();
		return sum;
	}

	static String kb(long bytes) {
		// Integer division rounds down, so 5000 bytes shows as 4.
		return java.text.MessageFormat.format(Msg.getString("progress.bytesTransferredInfo"), Long.valueOf(bytes / 1024));
	}

	@Test
	public void testConnectionOffersToCreateTheMissingRemoteDirectory() throws Exception {
		File ftpHome = tmp.newFolder("ftp");
		FtpServer server = TestServers.startFtp(ftpHome);
		try {
			start(TestServers.ftpPort(server), false);
			press(frame.testConnectionButton);
			// YES answers the offer to create the missing directory, whose message names "album";
			// the next pane is the success message.
			assertTrue(answer(Integer.valueOf(JOptionPane.YES_OPTION)).contains("album"));
			assertEquals(Msg.getString("ui.connectedOk"), answer(Integer.valueOf(JOptionPane.OK_OPTION)));
			assertTrue(new File(ftpHome, "album").isDirectory());
		} finally {
			server.stop();
		}
	}

	@Test
	public void uploadAllThenSmartUploadShowFilesAndBytes() throws Exception {
		File ftpHome = tmp.newFolder("ftp");
		new File(ftpHome, "album").mkdir();
		FtpServer server = TestServers.startFtp(ftpHome);
		try {
			start(TestServers.ftpPort(server), false);
			UploadProgressDialog progress = upload(frame.uploadAll);
			assertEquals(UploadTest.tree(out), UploadTest.tree(new File(ftpHome, "album")));
			// The bar's maximum is the number of files in the album tree.
			assertEquals(UploadTest.tree(out).size(), progress.progressBar.getMaximum());
			assertEquals(kb(bytes(out, "")), progress.transferred.getText());

			onEdt(new Runnable() {
				public void run() {
					// With pages always uploaded, the smart upload expects 6 files whose bytes
					// equal the .html total, so only pages are sent again.
					frame.alwaysUploadPages.setSelected(true);
				}
			});
			progress = upload(frame.smartUploadButton);
			assertEquals(6, progress.progressBar.getMaximum());
			assertEquals(kb(bytes(out, ".html")), progress.transferred.getText());
		} finally {
			server.stop();
		}
	}

	@Test
	public void sftpUploadAddsUpTheChunksItReports() throws Exception {
		File sftpHome = tmp.newFolder("sftp");
		new File(sftpHome, "album").mkdir();
		SshServer server = TestServers.startSftp(sftpHome);
		try {
			// Passing true clicks secureFtp, so the upload goes over SFTP to the given port.
			start(server.getPort(), true);
			UploadProgressDialog progress = upload(frame.uploadAll);
			assertEquals(UploadTest.tree(out), UploadTest.tree(new File(sftpHome, "album")));
			// The transferred label must equal the album's full size, so the chunk sizes reported
			// during the SFTP transfer add up to every file's bytes.
			assertEquals(kb(bytes(out, "")), progress.transferred.getText());
		} finally {
			server.stop();
		}
	}

	@Test
	public void abortStopsTheUploadAfterTheCurrentFile() throws Exception {
		File ftpHome = tmp.newFolder("ftp");
		new File(ftpHome, "album").mkdir();
		FtpServer server = TestServers.startFtp(ftpHome, 10000);
		try {
			start(TestServers.ftpPort(server), false);
			press(frame.uploadAll);
			answer(Integer.valueOf(JOptionPane.OK_OPTION));
			UploadProgressDialog progress = null;
			// Waits up to 200 × 20 ms for the progress dialog to show before pressing Abort.
			for (int i = 0; i < 200 && progress == null; i++, Thread.sleep(20))
				for (Window w : Window.getWindows())
					if (w instanceof UploadProgressDialog && w.isShowing())
						progress = (UploadProgressDialog) w;
			press(progress.abortButton);
			waitForUpload();
			assertEquals(Msg.getString("ui.uploadAborted"), frame.statusBar.getText());
			assertFalse(progress.isShowing());
			int sent = UploadTest.tree(new File(ftpHome, "album")).size();
			// At least one file arrived but not all, so the abort took effect partway through.
			assertTrue("sent " + sent, sent >= 1 && sent < UploadTest.tree(out).size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void previewLinkJoinsWebAddressAndRemoteDirectory() throws Exception {
		// Port 21 is never contacted here; only the preview link is read.
		start(21, false);
		onEdt(new Runnable() {
			public void run() {
				frame.webRoot.setText("www.example.test/photos");
				frame.remoteDirectory.setText("trip");
			}
		});
		assertEquals("www.example.test/photos/trip", frame.previewLink.getText());
		assertEquals("http://www.example.test/photos/trip", frame.previewLink.getURL());
	}

	/** Opens the accounts dialog with the frame's button and returns it once showing. */
	JAccountProfilesDialog openAccounts() throws Exception {
		press(frame.ftpAccountsButton);
		// Polls up to 200 × 20 ms; the press is queued because the dialog may be modal.
		for (int i = 0; i < 200; i++, Thread.sleep(20))
			for (Window w : Window.getWindows())
				if (w instanceof JAccountProfilesDialog && w.isShowing())
					return (JAccountProfilesDialog) w;
		throw new AssertionError("no accounts dialog");
	}

	@Test
	public void accountsDialogAddsSelectsAndRemovesAProfileKeptInItsFile() throws Exception {
		// Starts with no profiles file, so the single entry counted below is the one this test
		// adds.
		JAccountProfilesDialog.accountsFile.delete();
		// Port 2222 and SFTP on are the settings the profile must keep.
		start(2222, true);
		final JAccountProfilesDialog added = openAccounts();
		onEdt(new Runnable() {
			public void run() {
				added.accountName.setText("home server");
				added.addAccountButton.doClick();
				added.cancelButton.doClick();
				// Turning SFTP off and changing the server makes it visible below that Select
				// restores the saved values.
				frame.secureFtp.doClick();
				frame.ftpServer.setText("other.test");
			}
		});
		// A new dialog reads the profiles file again
		final JAccountProfilesDialog selected = openAccounts();
		assertEquals(1, selected.accountList.getModel().getSize());
		onEdt(new Runnable() {
			public void run() {
				selected.accountList.setSelectedIndex(0);
				selected.selectButton.doClick();
			}
		});
		assertEquals("127.0.0.1", frame.ftpServer.getText());
		assertEquals("2222", frame.ftpPort.getText());
		assertTrue(frame.secureFtp.isSelected());
		assertEquals("album", frame.remoteDirectory.getText());

		final JAccountProfilesDialog removed = openAccounts();
		onEdt(new Runnable() {
			public void run() {
				removed.accountList.setSelectedIndex(0);
			}
		});
		// Queued with press because removing asks a Yes/No question, answered by the next line.
		press(removed.removeAccountButton);
		assertTrue(answer(Integer.valueOf(JOptionPane.YES_OPTION)).contains("home server"));
		// The entry leaves both the list and the file on disk.
		assertEquals(0, removed.accountList.getModel().getSize());
		assertFalse(se.dradedex.util.IO.readTextFile(JAccountProfilesDialog.accountsFile).contains("home server"));
	}

	@Test
	public void accountsFileKeepsQuotesBracketsAmpersandsAndBackslashes() throws Exception {
		JAccountProfilesDialog.accountsFile.delete();
		start(21, false);
		// Each string holds XML-special characters and a literal "&amp;", so saving and reading
		// back must escape and unescape each exactly once to give the same text.
		final String name = "Tom's \"home\" <&amp;>", password = "p\"w<&>\\", dir = "a&b \"c\" <d> \\";
		final JAccountProfilesDialog added = openAccounts();
		onEdt(new Runnable() {
			public void run() {
				frame.ftpPassword.setText(password);
				frame.remoteDirectory.setText(dir);
				added.accountName.setText(name);
				added.addAccountButton.doClick();
				added.cancelButton.doClick();
				// Cleared so the password and directory seen after Select can only come from the
				// file.
				frame.ftpPassword.setText("");
				frame.remoteDirectory.setText("");
			}
		});
		final JAccountProfilesDialog selected = openAccounts();
		assertEquals(name, String.valueOf(selected.accountList.getModel().getElementAt(0)));
		onEdt(new Runnable() {
			public void run() {
				selected.accountList.setSelectedIndex(0);
				selected.selectButton.doClick();
			}
		});
		assertEquals(password, new String(frame.ftpPassword.getPassword()));
		assertEquals(dir, frame.remoteDirectory.getText());
	}
}
