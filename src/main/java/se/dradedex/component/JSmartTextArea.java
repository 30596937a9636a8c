/*
 * A text area that attaches JSmartTextComponentSupport in each of its constructors, adding undo
 * and an edit popup.
 */
package se.dradedex.component;

import javax.swing.JTextArea;
import javax.swing.text.Document;

/**
 * A JTextArea with smart menus.
 *
 */
public class JSmartTextArea extends JTextArea {
	public JSmartTextArea(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
		makeSmart();
	}
	
	public JSmartTextArea(Document doc) {
		super(doc);
		makeSmart();
	}
	
	public JSmartTextArea(String text, int rows, int columns) {
		super(text, rows, columns);
		makeSmart();
	}
	
	public JSmartTextArea(String text) {
		super(text);
		makeSmart();
	}
	
	public JSmartTextArea(int rows, int columns) {
		super(rows, columns);
		makeSmart();
	}
	
	public JSmartTextArea( ) {
		makeSmart();
	}
	
	private void makeSmart() {
		// The support object is not stored; it stays reachable through the listeners it registers
		// on the area and its document.
		new JSmartTextComponentSupport(this);
	}
}
