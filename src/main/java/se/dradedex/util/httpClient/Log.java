/*
 * A static debug logger. DEBUG prints to a shared stream, which is System.out unless setOutput
 * chose another, and only when mask is nonzero.
 */
package se.dradedex.util.httpClient;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Logger class
 */
public class Log {

	public static final int ALL = 0xFFFFFFFF;
	public static int mask = 0;
	private static PrintStream out = null;

	public static void DEBUG(Object o) {
		if (out == null) {
			out = System.out;
		}
		// Any nonzero mask passes, because ALL has every bit set; the default of 0 silences
		// output.
		if ((mask & ALL) != 0) {
			out.print(o);
		}
	}

	public static void setOutput(String file) {
		try {
			setOutput(new PrintStream(new FileOutputStream(file, true)));
		} catch (FileNotFoundException exc) {
			DEBUG("\n>> Log.setOutput cannot find the file " + file + "<<\n");
		}
	}

	/**
	 * The previous stream is closed unless it is System.out or System.err.
	 */
	public static void setOutput(PrintStream out) {
		if (Log.out != null) {
			if (Log.out != System.out
				&& Log.out != System.err) {
				Log.out.close();
			}
		}
		Log.out = out;
	}

}
