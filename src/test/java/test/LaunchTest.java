/*
 * Runs test.Launch in a child JVM on the test's own class path, with BROWSER naming a shell
 * script, and checks what the script recorded.
 */
package test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.dradedex.util.IO;

/**
 * test.Launch as a user runs it: a JVM of its own, BROWSER set to a script that records its
 * argument.
 */
public class LaunchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsTheBrowserNamedByBrowserWithTheUrl() throws Exception {
		File script = tmp.newFile("browser.sh");
		File record = new File(tmp.getRoot(), "url.txt");
		FileWriter w = new FileWriter(script);
		// Writing to .part and then renaming means url.txt appears only once it is complete.
		w.write("printf %s \"$1\" > " + record.getPath() + ".part && mv " + record.getPath() + ".part " + record.getPath() + "\n");
		w.close();
		// The space, ? and & check that the URL arrives as one untouched argument.
		String url = "http://127.0.0.1/album/a b.html?x=1&y=2";
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), "test.Launch", url);
		pb.environment().put("BROWSER", "sh " + script.getPath());
		assertEquals(0, pb.inheritIO().start().waitFor());
		// The browser may run after Launch exits, so this polls up to 100 times at 50 ms, five
		// seconds in all.
		for (int i = 0; i < 100 && !record.exists(); i++)
			Thread.sleep(50);
		assertEquals(url, IO.readTextFile(record));
	}
}
