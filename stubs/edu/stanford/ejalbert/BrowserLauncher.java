// Stand-in for BrowserLauncher: the served BrowserLauncher2 throws other checked exceptions than
// the callers catch, has no openLocal and lacks its Linux configuration.
package edu.stanford.ejalbert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens URLs and local files in the user's browser: the command in the BROWSER environment
 * variable, else xdg-open.
 */
public class BrowserLauncher {
	public static void openURL(String url) throws IOException {
		String browser = System.getenv("BROWSER");
		// Unlike BrowserLauncher, no Windows or Mac launch is tried.
		if (browser == null || browser.trim().length() == 0)
			browser = "xdg-open";
		List command = new ArrayList(Arrays.asList(browser.trim().split("\\s+")));
		command.add(url);
		new ProcessBuilder(command).inheritIO().start();
	}

	public static void openLocal(File file) throws IOException {
		openURL(file.toURI().toString());
	}
}
