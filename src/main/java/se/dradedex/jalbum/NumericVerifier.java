package se.dradedex.jalbum;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Lets focus leave a text field only when it holds a whole number of zero or more.
 */
public class NumericVerifier extends InputVerifier {
	public boolean verify(JComponent input) {
		try {
			// Blanks around the number are allowed. Empty text, negatives, decimals and values
			// beyond int range fail.
			return Integer.parseInt(((JTextComponent)input).getText().trim()) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
