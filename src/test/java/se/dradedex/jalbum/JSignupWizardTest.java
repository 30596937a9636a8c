/*
 * Drives the main frame's sign-up wizard end to end against a SignupServer started in this JVM on
 * a free port. Class setup reads the server's printed address and points the Config's web host
 * list at it, so the wizard's host list comes from that server. Each test starts the frame, opens
 * the wizard through its button, fills the form fields in order and presses Finish. One test
 * checks the Publish fields and the saved account profile; the other checks that a rejected form
 * keeps the wizard open.
 */
package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import se.dradedex.util.IO;
import se.dradedex.util.httpClient.HttpConnection;
import signup.SignupServer;

/**
 * The sign-up wizard of the Publish tab against the sign-up stand-in (needs a display: xvfb-run).
 */
public class JSignupWizardTest {
	static String base;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Loads the Config before the server starts and before the host list URL is set on it.
		Config.getConfig();
		// The stand-in prints its address; port 0 lets the system pick a free one
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The buffer's PrintStream flushes on each println, and the finally block restores the
		// real System.out even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			SignupServer.main(new String[] { "0" });
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* span newlines, and the greedy leading .* keeps the last address printed; if
		// none matches, base is left as the whole output.
		base = printed.toString().replaceAll("(?s).*(http://127.0.0.1:\\d+).*", "$1");
		Config.getConfig().setWebHostListUrl(base + "/web-hosts.xml");
	}

	@After
	public void closeWindows() {
		// Tests find wizards and dialogs through Window.getWindows, so every window is disposed to
		// keep one test's windows out of the next.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	@Test
	public void finishFillsPublishFieldsAndAddsAccountProfile() throws Exception {
		final JAlbumFrame frame = JAlbumFrameTest.startFrame(new String[0]);
		// Passing true turns SFTP on first, so the final assertFalse on secureFtp shows that
		// Finish turns it off for this FTP host.
		final JSignupWizard wiz = openWizard(frame, true);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Values go into wiz.fields by index, so their order must match the wizard's
				// fields.
				fill(wiz, new String[] { "Anna", "Berg", "anna@example.org", "anna", "secret" });
				button(wiz, Msg.getString("wiz.finish")).doClick();
			}
		});
		// invokeAndWait returns only after the Finish handler has run, so the frame can be read
		// here without polling.
		assertFalse(wiz.isVisible());
		// Server, port and web root come from the host entry the server lists; user name and
		// password come from the form.
		assertEquals("127.0.0.1", frame.ftpServer.getText());
		assertEquals("21", frame.ftpPort.getText());
		assertEquals("anna", frame.ftpUser.getText());
		assertEquals("secret", new String(frame.ftpPassword.getPassword()));
		assertEquals("http://127.0.0.1/", frame.webRoot.getText());
		assertFalse(frame.secureFtp.isSelected());
		String accounts = IO.readTextFile(new File(System.getProperty("user.home"), ".jalbum-ftp-accounts.xml"));
		// Picks out the one account element for this host with ftpUser "anna"; if none matches,
		// the whole file is left and the assertion message shows it.
		String profile = accounts.replaceAll("(?s).*(<account name=\"Local sign-up stand-in[^>]*ftpUser=\"anna\"[^>]*>).*", "$1");
		assertTrue(profile, profile.contains("ftpServer=\"127.0.0.1\"") && profile.contains("ftpPort=\"21\"")
				&& profile.contains("ftpPassword=\"secret\"") && profile.contains("secureFtp=\"false\""));
	}

	@Test
	public void emptyFieldOrTakenUserNameKeepsWizardOpen() throws Exception {
		Map form = new HashMap();
		for (int i = 0; i < JSignupWizard.fieldNames.length; i++)
			form.put(JSignupWizard.fieldNames[i], "taken");
		// Registers the user name "taken" directly on the server, so the wizard's later attempt
		// with that name gets a 409 reply.
		new HttpConnection(new URL(base + "/signup")).Post(form);
		JAlbumFrame frame = JAlbumFrameTest.startFrame(new String[0]);
		JSignupWizard wiz = openWizard(frame, false);
		// An empty second field gives the empty-field message.
		assertEquals(Msg.getString("signup.emptyFieldError"),
				finishAndCloseMessage(wiz, new String[] { "Bo", "", "bo@example.org", "bo", "pw" }));
		String message = finishAndCloseMessage(wiz, new String[] { "Bo", "Ek", "bo@example.org", "taken", "pw" });
		assertTrue(message, message.contains("409") && message.contains("User name taken is already taken"));
		// After both failures the wizard is still showing and the frame's user field is unchanged.
		assertTrue(wiz.isVisible());
		assertEquals("", frame.ftpUser.getText());
	}

	/** Presses the frame's Sign up button, picks the stand-in host and goes on to the form. */
	static JSignupWizard openWizard(final JAlbumFrame frame, final boolean secureFtp) throws Exception {
		// One-element array so the anonymous Runnable can hand the found wizard back.
		final JSignupWizard[] wiz = new JSignupWizard[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (secureFtp)
					frame.secureFtp.doClick(); // an SFTP setting left from before must not stay on the FTP host
				frame.signupWizardButton.doClick();
				for (Window w : Window.getWindows())
					if (w instanceof JSignupWizard && w.isVisible())
						wiz[0] = (JSignupWizard) w;
				// Index 0 picks the first host in the list the server provides.
				wiz[0].hostList.setSelectedIndex(0);
				button(wiz[0], Msg.getString("wiz.next")).doClick();
			}
		});
		return wiz[0];
	}

	static void fill(JSignupWizard wiz, String[] values) {
		for (int i = 0; i < values.length; i++)
			wiz.fields[i].setText(values[i]);
	}

	/** Presses Finish off this thread and closes the message dialog it shows; returns its message. */
	static String finishAndCloseMessage(final JSignupWizard wiz, final String[] values) throws Exception {
		// invokeLater, not invokeAndWait: Finish shows a modal message dialog, so the event-thread
		// call does not return until that dialog closes, and waiting on it here would hang the
		// test.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fill(wiz, values);
				button(wiz, Msg.getString("wiz.finish")).doClick();
			}
		});
		// Polls every 50 ms for up to 5 s for a visible JDialog whose first content component is a
		// JOptionPane.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isVisible() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
					// This empty task runs only after the event thread has finished the code that
					// followed the dialog, so the wizard's state is settled before the caller
					// asserts.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
						}
					});
					return String.valueOf(message);
				}
		throw new AssertionError("no message shown");
	}

	/**
	 * Depth-first search of the component tree; returns the first JButton whose text equals text
	 * exactly, or null.
	 */
	static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				return (JButton) k;
			JButton b = k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}
}
