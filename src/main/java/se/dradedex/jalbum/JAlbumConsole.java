/*
 * Runs the album tool without a window. The constructor does the whole job, from reading options
 * to producing or uploading the album, and the listener callbacks print progress while the engine
 * or the upload bean works. Options come from the command line, optionally merged over a project
 * file. Help, a script tool, full upload, smart upload and album creation are tried in that order,
 * and only the first that applies runs.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import se.dradedex.util.BeanBinder;

public class JAlbumConsole implements AlbumBeanListener, UploadListener {
	AlbumBean engine = new AlbumBean();

	public JAlbumConsole(Properties props) throws Exception {
		// Registered before any work starts, so progress events from every later step reach the
		// callbacks below.
		engine.addAlbumBeanListener(this);

		System.out.println(MessageFormat.format(Msg.getString("console.startupInfo"), AlbumBean.PRODUCT_DISPLAY_VERSION));
		if (props.containsKey("help") || props.containsKey("?")) {
			// Help lists the engine's bean properties with their current values, plus options
			// handled here that are not bean properties, shown with empty values.
			Properties defs = BeanBinder.getProperties(engine, true);
			defs.setProperty("projectFile", "");
			defs.setProperty("programDirectory", Config.getConfig().progDir.toString());
			defs.setProperty("skinsDirectory", Config.getConfig().skinsDir.toString());
			defs.setProperty("runTool", "");
			defs.setProperty("uploadAll", "");
			defs.setProperty("smartUpload", "");
			System.out.println("\n" + Msg.getString("console.helpInfo"));
			Iterator it = defs.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				// These keys are left out of the help listing.
				if (!(e.getKey().equals("class") || (e.getKey().equals("userVariables")) || e.getKey().equals(
					"skinVariables")))
					System.out.println("-" + e.getKey() + " " + e.getValue());
			}
			System.out.println(Msg.getString("console.userVariableInfo"));
			System.out.println(Msg.getString("console.requiredArgumentsInfo"));
			return;
		}
		if (props.containsKey("projectFile")) {
			Properties fileProps = new Properties();
			FileInputStream fis = new FileInputStream(props.getProperty("projectFile"));
			try {
				fileProps.load(fis);
			} finally {
				fis.close();
			}
			// Command-line entries are copied over the file's entries, so a command-line option
			// wins over the same key in the project file.
			fileProps.putAll(props);
			props = fileProps;
		}
		BeanBinder.setProperties(engine, props);
		// Skin and user variables are pulled from the merged options and set separately from the
		// plain bean properties.
		engine.setSkinVariables(AlbumUtils.getSkinVariables(props));
		engine.setUserVariables(AlbumUtils.getUserVariables(props));
		String toolName = props.getProperty("runTool");
		if (toolName != null) {
			// The engine is initialized before the script file is run, because the script path
			// skips makeAlbum.
			engine.init();
			engine.processBeanShellFile(new File(toolName));
		} else if (props.containsKey("uploadAll"))
			uploadAlbum(true);
		else if (props.containsKey("smartUpload"))
			uploadAlbum(false);
		else {
			engine.makeAlbum();
			System.out.println(Msg.getString("console.albumCreationInfo") + " " + engine.getOutputDirectory());
		}
	}

	public void bytesTransferred(long count) {
		// Prints one dot per callback, whatever the byte count.
		System.out.print(".");
	}

	public void errorOccured(Throwable t, File f) {
		System.err.println(MessageFormat.format(Msg.getString("console.errorProcessingInfo"), f, t.toString()));
	}

	public void imageProcessingFinished(AlbumBeanEvent e) {
		System.out.println(Msg.getString("console.processingDoneInfo"));
	}

	public void imageProcessingStarted(AlbumBeanEvent e) {
		// imageNum 0 prints a header naming the source and output directories; any other number
		// prints a per-file progress line such as "name (3/10)".
		if (e.imageNum == 0) {
			System.out.println("\n"
				+ MessageFormat.format(Msg.getString("console.processingInfo"), e.dir.getAbsolutePath(), engine
					.getOutputDirectory()));
			System.out.println(e.msg);
		} else
			System.out.print(Msg.getString("console.FileInfo") + " " + e.msg + " (" + e.processedFiles + "/"
				+ e.totalFiles + ") ");
	}

	public static void main(String[] args) throws Exception {
		Properties commandLineProperties = BeanBinder.parseArgsOptions(args);
		new JAlbumConsole(commandLineProperties);
	}

	/**
	 * Uploads the album.
	 */
	private void uploadAlbum(boolean fullUpdate) throws Exception {
		UploadBean uploadBean = new UploadBean();
		uploadBean.addUploadListener(this);
		// fullUpdate is true for -uploadAll and false for -smartUpload.
		uploadBean.uploadAlbum(engine, fullUpdate);
	}

}
