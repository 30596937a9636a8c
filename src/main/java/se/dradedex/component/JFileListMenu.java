/*
 * Keeps a list of recent file names that drives the menu items and is written to the store file.
 * The constructor loads the list and then builds the menu. addFileName reorders and trims the
 * list, then rebuilds and saves. Choosing an item passes its name to every listener as the
 * ActionEvent's command.
 */
package se.dradedex.component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu of recently used files, newest first and without duplicates. The list is kept in a
 * properties file (keys file.0, file.1, ...) so it survives restarts.
 */
public class JFileListMenu extends JMenu {
	static final int MAX_FILES = 10;

	File store;
	List fileNames = new ArrayList();
	List listeners = new ArrayList();

	public JFileListMenu(File store) {
		this.store = store;
		load();
		rebuild();
	}

	public void addFileListMenuListener(FileListMenuListener l) {
		listeners.add(l);
	}

	/**
	 * Puts the file first in the list, removing an earlier entry for it, and saves the list.
	 */
	public void addFileName(String fileName) {
		fileNames.remove(fileName);
		fileNames.add(0, fileName);
		// Trims the list to MAX_FILES by dropping the oldest names from the end, so adding an
		// eleventh name to ten leaves the ten newest.
		while (fileNames.size() > MAX_FILES) {
			fileNames.remove(fileNames.size() - 1);
		}
		rebuild();
		save();
	}

	void fireFileSelected(String fileName) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, fileName);
		for (int i = 0; i < listeners.size(); i++) {
			((FileListMenuListener) listeners.get(i)).fileSelected(e);
		}
	}

	private void rebuild() {
		removeAll();
		for (int i = 0; i < fileNames.size(); i++) {
			// Final so that each item's listener reports the name of its own item.
			final String fileName = (String) fileNames.get(i);
			JMenuItem item = new JMenuItem(fileName);
			item.setActionCommand(fileName);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					fireFileSelected(fileName);
				}
			});
			add(item);
		}
		// An empty list disables the menu rather than showing it with no items.
		setEnabled(!fileNames.isEmpty());
	}

	private void load() {
		// A missing store file gives an empty list. A read error is printed, and any keys read
		// before it are still used.
		if (!store.exists()) return;
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(store);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		for (int i = 0; i < MAX_FILES; i++) {
			String name = props.getProperty("file." + i);
			// Reading stops at the first missing index, so file.0 and file.2 without file.1 keeps
			// only file.0. Repeated names are skipped.
			if (name == null) break;
			if (!fileNames.contains(name)) fileNames.add(name);
		}
	}

	private void save() {
		Properties props = new Properties();
		for (int i = 0; i < fileNames.size(); i++) {
			props.setProperty("file." + i, (String) fileNames.get(i));
		}
		try {
			// Rewrites the whole file from the current list. Write errors are only printed.
			OutputStream out = new FileOutputStream(store);
			try {
				props.store(out, "Recent files, newest first");
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
