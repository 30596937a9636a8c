/*
 * Forwards language combo box actions to JPrefsPanel.language_actionPerformed, which applies the
 * selected language.
 */
package se.dradedex.jalbum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class JPrefsPanel_language_actionAdapter implements ActionListener {
  JPrefsPanel adaptee;

  JPrefsPanel_language_actionAdapter(JPrefsPanel adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.language_actionPerformed(e);
  }
}
