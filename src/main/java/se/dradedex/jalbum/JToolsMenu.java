package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.dradedex.util.BeanBinderException;
import se.dradedex.util.Debug;

/**
 * The Tools menu. Each time it opens it lists the BeanShell scripts (*.bsh) of the plugins
 * directory; choosing one runs it in the main window.
 */
class JToolsMenu extends JMenu {
	JAlbumFrame frame;

	public JToolsMenu(JAlbumFrame frame) {
		this.frame = frame;
		addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// The menu is rebuilt on each opening, so scripts added or removed since then show
				// without a restart.
				listScripts();
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
	}

	void listScripts() {
		removeAll();
		File[] scripts = Config.getConfig().pluginsDir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(".bsh");
			}
		});
		// listFiles returns null when the plugins directory is missing or cannot be read; the menu
		// is then left empty.
		if (scripts == null) {
			return;
		}
		// Files compare by path, so within the one directory they sort by file name.
		Arrays.sort(scripts);
		for (int i = 0; i < scripts.length; i++) {
			final File script = scripts[i];
			String name = script.getName();
			// The item text drops the ".bsh" suffix that the filter guarantees.
			JMenuItem item = new JMenuItem(name.substring(0, name.length() - ".bsh".length()));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The script sees the settings shown in the window, as in the console
					try {
						frame.ui2Engine();
					} catch (BeanBinderException ex) {
						Debug.showErrorDialog(frame, ex);
						return;
					}
					// Like a skin's onload script, it runs off the event thread so a long script
					// does not block the window.
					new Thread() {
						public void run() {
							frame.executeScript(script);
						}
					}.start();
				}
			});
			add(item);
		}
	}
}
