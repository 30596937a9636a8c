package se.dradedex.component;

import javax.swing.JTextField;
import javax.swing.text.Document;

/**
 * A JTextField with smart menus.
 */
public class JSmartTextField extends JTextField {

	/**
	 * Constructor for JSmartTextField.
	 * @param doc
	 * @param text
	 * @param columns
	 */
	public JSmartTextField(Document doc, String text, int columns) {
		// Each constructor ends with makeSmart, so every instance gets the popup menu and undo
		// support.
		super(doc, text, columns);
		makeSmart();
	}

	/**
	 * Constructor for JSmartTextField.
	 * @param text
	 * @param columns
	 */
	public JSmartTextField(String text, int columns) {
		super(text, columns);
		makeSmart();
	}

	/**
	 * Constructor for JSmartTextField.
	 * @param text
	 */
	public JSmartTextField(String text) {
		super(text);
		makeSmart();
	}

	/**
	 * Constructor for JSmartTextField.
	 * @param columns
	 */
	public JSmartTextField(int columns) {
		super(columns);
		makeSmart();
	}

	/**
	 * Constructor for JSmartTextField.
	 */
	public JSmartTextField() {
		super();
		makeSmart();
	}
	
	/**
	 * Called after super has set the document, because the support listens on the document present
	 * at that moment.
	 */
	private void makeSmart() {
		new JSmartTextComponentSupport(this);
	}

}
