/*
 * Forwards look-and-feel combo box actions to JPrefsPanel.lookAndFeel_actionPerformed, which
 * switches to the chosen look and feel.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JPrefsPanel_lookAndFeel_actionAdapter implements ActionListener {
  JPrefsPanel adaptee;

  JPrefsPanel_lookAndFeel_actionAdapter(JPrefsPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.lookAndFeel_actionPerformed(e);
  }
}
