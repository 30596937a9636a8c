/*
 * A JFrame that centers itself when shown and offers static and instance shortcuts for JOptionPane
 * messages and for string and integer prompts. Callers pass bit flags for buttons and icon.
 * messageBox turns the icon bits into a JOptionPane message type and the button bits into an
 * option type, then maps the pressed button back to the same flags. The instance overloads pass
 * this as the owner, and each dialog title falls back through title() to the owner's own title.
 */
package peldavik;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Eliminates window anxiety
 */

public class EasyJFrame extends JFrame {
	/**
	 * The flags are distinct bits so they can be OR-ed together: OK, CANCEL, YES and NO pick
	 * buttons, while WARNING and ERROR pick the icon.
	 */
	public static final int OK     = 1;
	public static final int CANCEL = 2;
	public static final int YES    = 4;
	public static final int NO     = 8;
	public static final int WARNING= 16;
	public static final int ERROR  =32;
	
	public static int messageBox(Window f, String msg, int type, String title) {
		int icon = JOptionPane.INFORMATION_MESSAGE;
		// WARNING is tested first, so when both icon bits are set the warning icon wins.
		if ((type & WARNING) != 0)
			icon = JOptionPane.WARNING_MESSAGE;
		else if ((type & ERROR) != 0)
			icon = JOptionPane.ERROR_MESSAGE;
			
		int optionType;
		// The icon bits are masked off before the buttons are matched. For example, YES|NO|WARNING
		// (28) leaves 12, which selects YES_NO_OPTION. Any other combination, including OK alone
		// or 0, shows a plain message and reports OK.
		switch (type & ~(WARNING | ERROR)) {
		case (YES | CANCEL | NO):
			optionType = JOptionPane.YES_NO_CANCEL_OPTION;
			break;
		case (OK | CANCEL):
			optionType = JOptionPane.OK_CANCEL_OPTION;
			break;
		case (YES | NO):
			optionType = JOptionPane.YES_NO_OPTION;
			break;
		default:
			JOptionPane.showMessageDialog(f, msg, title(f, title), icon);
			return OK;
		}
		int ret = JOptionPane.showConfirmDialog(f, msg, title(f, title), optionType, icon);
		switch(ret) {
		// JOptionPane uses one value for both Yes and OK, so the YES flag in the request decides
		// which of the two is returned.
		case JOptionPane.YES_OPTION:
			if ((type & YES) != 0) return YES;
			else return OK;
		case JOptionPane.NO_OPTION:
			return NO;
		// Cancel and closing the dialog report CANCEL, or NO where no CANCEL was requested.
		case JOptionPane.CANCEL_OPTION:
		default : // X
			return (type & CANCEL) != 0 ? CANCEL : NO;
		}
	}

	public static int messageBox(Window f, String msg, String title) {
		return messageBox(f, msg, OK, title);
	}

	public static int messageBox(Window f, String msg, int type) {
		return messageBox(f, msg, type, null);
	}

	public static int messageBox(Window f, String msg) {
		return messageBox(f, msg, OK, null);
	}

	public int messageBox(String msg, int type, String title) {
		return messageBox(this, msg, type, title);
	}

	public int messageBox(String msg, String title) {
		return messageBox(this, msg, OK, title);
	}

	public int messageBox(String msg, int type) {
		return messageBox(this, msg, type, null);
	}

	public int messageBox(String msg) {
		return messageBox(this, msg, OK, null);
	}

	public static int readInt(Window f, String msg, String title, String defaultString) {
		while (true) {
			try {
				// A null answer means the dialog was cancelled or closed, and it gives -1. Text
				// that does not parse as an int is ignored and the prompt is shown again.
				String svar = readString(f, msg, title, defaultString);
				if (svar == null) return -1;
				return Integer.parseInt(svar);
			} catch (NumberFormatException e) {}
		}
	}

	public int readInt(String msg, String title, String defaultString) {
		return readInt(this, msg, title, defaultString);
	}

	public int readInt(String msg, String title) {
		return readInt(this, msg, title, null);
	}

	public int readInt(String msg) {
		return readInt(this, msg, null, null);
	}

	public static String readString(Window f, String msg, String title, String defaultString) {
		return (String)JOptionPane.showInputDialog(f, msg, title, JOptionPane.QUESTION_MESSAGE, null, null, defaultString);
	}

	public String readString(String msg, String title, String defaultString) {
		return readString(this, msg, title, defaultString);
	}

	public String readString(String msg, String title) {
		return readString(this, msg, title, null);
	}

	public String readString(String msg) {
		return readString(this, msg, null, null);
	}

	/**
	 * Centers the frame on screen before showing it. A size larger than the screen is clamped only
	 * for working out this position, so an oversized window is placed at the screen edge rather
	 * than at a negative offset.
	 */
	public void show() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension appSize = getSize();
        if (appSize.height > screenSize.height)
            appSize.height = screenSize.height;
        if (appSize.width > screenSize.width)
            appSize.width = screenSize.width;
        setLocation((screenSize.width - appSize.width) / 2, (screenSize.height - appSize.height) / 2);
		super.show();
	}

    /**
     * An explicit title wins. Otherwise the owner's title is used if the owner is a Frame or
     * Dialog, and null is returned for any other window or a null owner.
     */
    public static String title(Window f, String title) {
    	if (title != null)
    		return title;

    	if (f instanceof Frame) {
    		return ((Frame)f).getTitle();
    	} else if (f instanceof Dialog) {
    		return ((Dialog)f).getTitle();
    	} else
    		return null;
    }
}
