/*
 * Gives the album frame a BeanShell console in which the upper text area holds script text and
 * Ctrl+E evaluates the selection or the whole text. Results go to System.out, errors go to dialogs
 * or the status bar, and a PrintStream writes into the lower text area. Before each evaluation the
 * frame's UI values are pushed to the engine, and the engine's globals and user variables are
 * loaded into the interpreter, so scripts see the current album settings.
 */
package se.dradedex.jalbum;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.ParseException;
import bsh.TargetError;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import se.dradedex.component.JSmartTextArea;
import se.dradedex.io.ConsoleStream;
import se.dradedex.tags.ElementException;
import se.dradedex.util.Debug;
import se.dradedex.util.PrintSafeHashMap;

public class JConsoleFrame extends JFrame {

  BorderLayout borderLayout1 = new BorderLayout();
  JTextArea console = new JSmartTextArea();
  JSplitPane jSplitPane1 = new JSplitPane();
  JScrollPane jScrollPane2 = new JScrollPane();
  JTextArea output = new JSmartTextArea();
  /**
   * Autoflushing stream into the output area, handed out by getPrintStream.
   */
  PrintStream stream = new PrintStream(new ConsoleStream(output),true);
  Interpreter interpreter = new Interpreter();
  JAlbumFrame ui;
  JScrollPane jScrollPane1 = new JScrollPane();
  /**
   * Class loader for the plugins directory; stays null when the frame is built with the
   * JAlbumFrame constructor.
   */
  ClassLoader loader;

  public JConsoleFrame(JAlbumFrame ui) {
    this.ui = ui;
    try {
      jbInit();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public JConsoleFrame() {
    try {
      jbInit();
      // The loader is created after jbInit, which gave the interpreter null, so it is set here.
      loader = new URLClassLoader(new URL[] { Config.getConfig().pluginsDir.toURL() });
      interpreter.setClassLoader(loader);
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public PrintStream getPrintStream() {
    return stream;
  }

  public String getText() {
    return console.getText();
  }

  void jbInit() throws Exception {
    interpreter.setClassLoader(loader);
    this.getContentPane().setLayout(borderLayout1);
    console.setText("");
    jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
    jSplitPane1.setLeftComponent(jScrollPane1);
    jSplitPane1.setRightComponent(jScrollPane2);
    output.setColumns(100);
    output.setRows(20);
    getContentPane().add(jSplitPane1, BorderLayout.CENTER);
    // Adding the scroll panes with TOP and BOTTOM puts them in the same slots that
    // setLeftComponent and setRightComponent already gave them.
    jSplitPane1.add(jScrollPane1, JSplitPane.TOP);
    jSplitPane1.add(jScrollPane2, JSplitPane.BOTTOM);
    jScrollPane2.getViewport().add(output, null);
    jScrollPane1.getViewport().add(console, null);
    // Evaluates the selected text, or the whole console if nothing is selected
    Action evalExpression = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        try {
          String expr = console.getSelectedText();
          if (expr == null)
            expr = console.getText();
          // ui2Engine runs first so that the engine's globals and user variables match what the
          // frame currently shows.
          ui.ui2Engine();
          Object value = processExpression(expr);
          // The result is printed to System.out with a ==> prefix; a null result prints as null.
          System.out.println("==> " + value);
        }
        catch(ElementException ex) {
          Debug.showCopyableError(JConsoleFrame.this,ex,Msg.getString("ui.scriptingError"));
        }
        catch(OperationAbortedException ex) {
          ui.statusBar.setText(Msg.getString("ui.operationAborted"));
        }
        catch(Exception ex) {
          Debug.showErrorDialog(JConsoleFrame.this,ex);
        }
      }
    };
    KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E,KeyEvent.CTRL_MASK);
    console.registerKeyboardAction(evalExpression,"evalExpression",ctrlE,JComponent.WHEN_FOCUSED);
    pack();
    // Sets the divider 100 pixels from the top, so the script area starts small and the output
    // area takes the rest of the packed height.
    jSplitPane1.setDividerLocation(100);
  }

  Object processExpression(String expr) throws ElementException {
    // Variables are rebuilt on every call: engine globals go in first and user variables second,
    // so a user variable replaces a global of the same name.
    Map vars = new PrintSafeHashMap();
    ui.engine.addGlobals(vars);
    Map userVariables = ui.engine.getUserVariables();
    if (userVariables != null)
      vars.putAll(userVariables);
    AlbumBean.setVars(vars,interpreter);
    try {
      return interpreter.eval(expr);
    }
    catch (ParseException e) {
      throw new ElementException(e.getMessage() + "\n\nDetails:\n" + e.getErrorSourceFile());
    }
    catch (TargetError e) {
      Throwable t = e.getTarget();
      // An abort thrown inside the script is rethrown as is, so the Ctrl+E action reports it on
      // the status bar instead of showing an error dialog.
      if (t instanceof OperationAbortedException)
        throw (OperationAbortedException)t;
      throw new ElementException("Exception caused by line " + e.getErrorLineNumber() + ": " + e.getTarget() + "\n\nDetails:\n" + e.getMessage());
    }
    catch (EvalError e) {
      throw new ElementException("Evaluation error on line " + e.getErrorLineNumber() + ":\n\nDetails:\n" + e.getMessage());
    }
  }

  public void setText(String text) {
    console.setText(text);
  }
}
