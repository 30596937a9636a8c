// Stand-in for a commercial look and feel that can't be had: the Metal look and feel under the
// class name the program configures. It checks no licence and takes no key.
package com.incors.plaf.alloy;

import java.awt.Window;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * The Metal look and feel with a static property store and a way to refresh every window.
 */
public class AlloyLookAndFeel extends MetalLookAndFeel {
	private static Properties properties = new Properties();

	public static void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * Updates the component tree of every window to the current look and feel.
	 */
	public static void updateAllUIs() {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++)
			SwingUtilities.updateComponentTreeUI(windows[i]);
	}

	public String getName() {
		return "Alloy";
	}

	public String getID() {
		return "Alloy";
	}

	public String getDescription() {
		return "Alloy (Metal stand-in)";
	}
}
