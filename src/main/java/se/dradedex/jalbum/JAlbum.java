package se.dradedex.jalbum;

import com.incors.plaf.alloy.AlloyLookAndFeel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.UIManager;

import se.dradedex.util.BeanBinder;
import se.dradedex.util.IO;
import se.dradedex.util.SmartResourceBundle;
import se.dradedex.util.Timer;

/**
 * Entry point of the album creation tool. Starts either the console mode or
 * the graphical user interface.
 */
public class JAlbum {

	/**
	 * Shared component reference, null by default.
	 */
	public static Component comp = null;

	/**
	 * true packs the frame to its preferred size. false keeps a preset size and only validates it.
	 */
	boolean packFrame = true;

	//Construct the application

	/**
	 * Constructor, sets up and shows the main frame.
	 * 
	 * @param args the command line arguments
	 * @throws Exception
	 */
	public JAlbum(String[] args) throws Exception {
		SplashScreen splash = new SplashScreen();
		splash.show();
		File projectFile = null;
		// Only a first argument that does not start with "-" is treated as a project file.
		if (args.length > 0 && !args[0].startsWith("-"))
			projectFile = new File(args[0]);

		JAlbumFrame frame = null;
		try {
			frame = new JAlbumFrame(projectFile);
		} finally {
			// The splash is closed here only when the frame could not be built. The exception
			// still propagates.
			if (frame == null)
				splash.dispose();
		}
		frame.setResizable(true);
		//Validate frames that have preset sizes
		if (packFrame) {
			frame.pack();
		} else {
			frame.validate();
		}

		//Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = frame.getSize();
		// The size is clamped to the screen so the centering offsets are never negative. A
		// 1200-wide frame on a 1024-wide screen is placed at x=0.
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
		frame.setVisible(true);
		splash.setVisible(false);
	}

	/**
	 * Main method. Parses command line and parses settings file. A GUI is
	 * started if no command line arguments are specified or if the -ui option
	 * is present.
	 * @param args the command line arguments.
	 */
	public static void main(String[] args) {
		// Set before any window is created.
		System.setProperty("com.apple.macos.useScreenMenuBar", "true");
		File defaultProjectFile = new File(System.getProperty("user.home"), ".jalbum-defaults.jap");
		try {
			boolean macintosh = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
			boolean explicitLookAndFeel = false;
			Config config = Config.getConfig();
			// The defaults file is applied first, so command line options read later override it.
			if (defaultProjectFile.exists()) {
				Properties props = IO.readPropertyFile(defaultProjectFile);
				BeanBinder.setProperties(config, props);
				if (props.containsKey("newLookAndFeel"))
					explicitLookAndFeel = true;
			}
			// Alloy is the default look and feel except on Mac OS X or when the defaults file
			// names one.
			if (!macintosh && !explicitLookAndFeel)
				config.setNewLookAndFeel("com.incors.plaf.alloy.AlloyLookAndFeel");
			Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
			BeanBinder.setProperties(Config.getConfig(), commandLineProperties);

			// Loaded early so missing resources fail here and hit the MissingResourceException
			// handler.
			SmartResourceBundle.getBundle("texts/texts");

			// Any option other than -ui selects console mode, and the process exits with status 0
			// when it finishes.
			if (commandLineProperties.size() > 0 && !commandLineProperties.containsKey("ui")) {
				Timer timer = new Timer();
				timer.start();
				new JAlbumConsole(commandLineProperties);
				System.out.println("Elapsed time: " + timer);
				System.exit(0);
			} else {
				AlloyLookAndFeel.setProperty("alloy.licenseCode", "YOUR_ALLOY_LICENSE_CODE");

				UIManager.setLookAndFeel(config.getNewLookAndFeel());

				new JAlbum(args);
			}
		} catch (MissingResourceException ex) {
			System.err
				.println("JAlbum: Cannot locate resources. Either set -programDirectory to JAlbum install directory or run JAlbum from its install directory.");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
}
