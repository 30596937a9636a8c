package se.dradedex.jalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.JSch;

/**
 * The upload jobs of the console (-uploadAll, -smartUpload over FTP and SFTP), run through
 * JAlbumConsole as JAlbum.main starts it, against in-process servers on 127.0.0.1.
 */
public class UploadTest {

	@BeforeClass
	public static void configFirst() {
		// JAlbum.main reads the Config before anything loads the texts
		Config.getConfig();
		// Accepts the test server's host key without the Yes/No dialog
		JSch.setConfig("StrictHostKeyChecking", "no");
	}

	/**
	 * A fresh folder tree for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File in, out, home;

	/** Makes the album of TestAlbums and an empty server home holding the remote directory "album". */
	void makeAlbum() throws Exception {
		in = TestAlbums.makeImageFolder(tmp.newFolder("in"));
		out = new File(tmp.getRoot(), "out");
		home = tmp.newFolder("home");
		new File(home, "album").mkdir();
		// Without an upload job the console only builds the album into out.
		console("-directory", in.getPath(), "-outputDirectory", out.getPath());
	}

	/** Runs the console with these options and returns what it printed. */
	static String console(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			new JAlbumConsole(JAlbumConsoleTest.options(args));
		} finally {
			// Restored in finally, so a run that throws leaves System.out as it was for later
			// tests.
			System.setOut(old);
		}
		return buf.toString();
	}

	String upload(String job, String secure, int port, String password) throws Exception {
		return console("-directory", in.getPath(), "-outputDirectory", out.getPath(), job, "-secureFtp", secure,
			"-ftpServer", "127.0.0.1", "-ftpPort", "" + port, "-ftpUser", TestServers.USER, "-ftpPassword", password,
			"-remoteDirectory", "album");
	}

	/** Relative path to CRC of every file below dir. */
	static Map<String, Long> tree(File dir) throws Exception {
		// A TreeMap keeps the keys sorted, so a failing assertEquals shows both trees in the same
		// order; the CRC compares content, not only size.
		Map<String, Long> map = new TreeMap<String, Long>();
		for (Path path : Files.walk(dir.toPath()).filter(Files::isRegularFile).collect(Collectors.toList())) {
			CRC32 crc = new CRC32();
			crc.update(Files.readAllBytes(path));
			map.put(dir.toPath().relativize(path).toString(), crc.getValue());
		}
		return map;
	}

	/** Names of the files sent, each checked to have had at least one progress dot. */
	static List<String> sent(String output) {
		List<String> names = new ArrayList<String>();
		// Matches lines such as "File b.jpg (2/8) ...done"; group 2 holds the progress dots.
		Matcher m = Pattern.compile("File (\\S+) \\(\\d+/\\d+\\) (\\.*)done").matcher(output);
		while (m.find()) {
			assertTrue(m.group(1) + " reported no bytes", m.group(2).length() > 0);
			names.add(m.group(1));
		}
		// Sorted with repeats kept; CHANGED holds names that repeat across folders, such as b.jpg
		// and index.html.
		Collections.sort(names);
		return names;
	}

	/** Rebuilds the album after b.jpg got other content and another size. */
	void changePictureAndRebuild() throws Exception {
		// 300x600 instead of 800x600 gives the slide and thumbnail another byte size, which the
		// smart upload goes by.
		TestAlbums.writeJpeg(new File(in, "b.jpg"), 300, 600, Color.ORANGE, null);
		console("-directory", in.getPath(), "-outputDirectory", out.getPath());
	}

	/** The slide and thumbnail of b.jpg and the pages (sent always by default). */
	static final List<String> CHANGED = Arrays.asList("a.html", "b.html", "b.jpg", "b.jpg", "c.html",
		"d.html", "index.html", "index.html");

	@Test
	public void ftpUploadAllSendsTheAlbumTree() throws Exception {
		makeAlbum();
		FtpServer server = TestServers.startFtp(home);
		try {
			String output = upload("-uploadAll", "false", TestServers.ftpPort(server), TestServers.PASSWORD);
			assertEquals(tree(out), tree(new File(home, "album")));
			assertEquals(tree(out).size(), sent(output).size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void ftpSmartUploadSendsOnlyTheChangedFilesAndThePages() throws Exception {
		makeAlbum();
		FtpServer server = TestServers.startFtp(home);
		try {
			int port = TestServers.ftpPort(server);
			upload("-uploadAll", "false", port, TestServers.PASSWORD);
			changePictureAndRebuild();
			// A remote file of the same size counts as unchanged, whatever its content
			File remoteThumb = new File(home, "album/thumbs/a.jpg");
			FileOutputStream f = new FileOutputStream(remoteThumb);
			// Zero bytes of the local thumbnail's length: the same size, other content.
			f.write(new byte[(int) new File(out, "thumbs/a.jpg").length()]);
			f.close();

			String output = upload("-smartUpload", "false", port, TestServers.PASSWORD);
			// CHANGED is sorted as sent() is; the pictures a, c and d are absent because their
			// sizes did not change.
			assertEquals(CHANGED, sent(output));
			Map<String, Long> remote = tree(new File(home, "album"));
			// The zeroed thumbnail stayed on the server, so a size match alone skipped it.
			assertFalse(remote.remove("thumbs/a.jpg").equals(tree(out).get("thumbs/a.jpg")));
			Map<String, Long> local = tree(out);
			local.remove("thumbs/a.jpg");
			assertEquals(local, remote);
		} finally {
			server.stop();
		}
	}

	@Test
	public void sftpUploadAllAndSmartUploadReportBytes() throws Exception {
		makeAlbum();
		byte[] big = new byte[200000];
		// A fixed seed gives the same bytes each run; big.bin lies in out only, keeps its size and
		// so is absent from CHANGED.
		new Random(1).nextBytes(big);
		Files.write(new File(out, "big.bin").toPath(), big);
		SshServer server = TestServers.startSftp(home);
		try {
			String output = upload("-uploadAll", "true", server.getPort(), TestServers.PASSWORD);
			assertEquals(tree(out), tree(new File(home, "album")));
			assertEquals(tree(out).size(), sent(output).size());
			// jsch reports each chunk it sends: several dots for the big file
			assertTrue(output, Pattern.compile("big\\.bin \\(\\d+/\\d+\\) \\.{3,}done").matcher(output).find());

			changePictureAndRebuild();
			output = upload("-smartUpload", "true", server.getPort(), TestServers.PASSWORD);
			assertEquals(CHANGED, sent(output));
			assertEquals(tree(out), tree(new File(home, "album")));
		} finally {
			server.stop();
		}
	}

	/**
	 * The timeout ends the test if a connect or login hangs.
	 */
	@Test(timeout = 30000)
	public void wrongPasswordOrClosedPortEndsWithTheServersError() throws Exception {
		makeAlbum();
		// Binding port 0 and closing finds a port nothing listens on; another process could take
		// it before the connects.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = s.getLocalPort();
		s.close();
		FtpServer ftp = TestServers.startFtp(home);
		SshServer sftp = TestServers.startSftp(home);
		try {
			assertFails("Authentication failed", "false", TestServers.ftpPort(ftp), "wrong");
			assertFails("Auth fail", "true", sftp.getPort(), "wrong");
			assertFails("Connection refused", "false", closedPort, TestServers.PASSWORD);
			assertFails("Connection refused", "true", closedPort, TestServers.PASSWORD);
		} finally {
			ftp.stop();
			sftp.stop();
		}
	}

	void assertFails(String message, String secure, int port, String password) throws Exception {
		try {
			upload("-uploadAll", secure, port, password);
			// fail throws AssertionError, an Error, so the catch below does not swallow it.
			fail("no error");
		} catch (Exception ex) {
			assertTrue(ex.toString(), ex.getMessage().contains(message));
		}
	}
}
