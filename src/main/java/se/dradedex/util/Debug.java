/*
 * Error-reporting helpers for Swing. showErrorDialog sends runtime exceptions to a dialog holding
 * the full stack trace and shows others as one line. showCopyableError puts only the message in a
 * read-only text area that can be selected and copied. printClassInfo prints a class and its
 * superclasses with their loaders.
 */
package se.dradedex.util;

import java.awt.Component;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import se.dradedex.component.JSmartTextArea;

public class Debug {
  public static void printClassInfo (Class c) {
    System.out.println ("Class info:");
    // Walks from c up through each superclass to Object; getClassLoader gives null for classes of
    // the bootstrap loader.
    do {
      System.out.println (
        c.getName () + " Loader: " + c.getClassLoader ());
    } while ((c = c.getSuperclass ()) != null);
  }

  public static void showCopyableError (Component parent, Throwable t, String title) {
     JScrollPane sp = new JScrollPane ();
     StringWriter sw = new StringWriter ();
     PrintWriter err = new PrintWriter (sw);
     // Only the message is shown, not the trace, line-wrapped in an area sized to 80 columns and
     // 15 rows inside the scroll pane.
     err.println (t.getMessage ());
     err.close ();
     JTextArea ta = new JSmartTextArea (sw.toString ());
     ta.setEditable (false);
     ta.setLineWrap(true);
     ta.setColumns (80);
     ta.setRows (15);
     sp.getViewport ().add (ta, null);
     JOptionPane.showMessageDialog (parent, sp, title,
         JOptionPane.ERROR_MESSAGE);
  }

  public static void showErrorDialog (Component parent, Throwable t) {
    if (t instanceof RuntimeException)
      showStackTraceDialog (parent, t);
    else
      JOptionPane.showMessageDialog (parent, t.toString (),
          "An error occured", JOptionPane.ERROR_MESSAGE);
  }

  public static void showStackTraceDialog (Component parent, Throwable t) {
    // The trace also goes to standard output before the modal dialog blocks.
    t.printStackTrace (System.out);

    JScrollPane sp = new JScrollPane ();
    StringWriter sw = new StringWriter ();
    PrintWriter err = new PrintWriter (sw);
    err.println ("An unexpected error occured. Please see detailed description below:");
    err.println ("");
    t.printStackTrace (err);
    err.close ();
    JTextArea ta = new JSmartTextArea (sw.toString ());
    ta.setEditable (false);
    sp.getViewport ().add (ta, null);
    JOptionPane.showMessageDialog (parent, sp, "Unexpected error occured",
        JOptionPane.ERROR_MESSAGE);
  }
}
