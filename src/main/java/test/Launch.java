package test;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * Launches a browser from the command line
 *
 */
public class Launch {
    public static void main(String[] args) throws Exception {
        // Only the first argument is opened; with no arguments nothing happens.
        if (args.length > 0)
            BrowserLauncher.openURL(args[0]);
    }
}
