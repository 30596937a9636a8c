package se.dradedex.jalbum;

import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Combo box editor that uses a given text field as its editor component.
 */
class CompletingComboBoxEditor extends BasicComboBoxEditor {
	private final JAlbumFrame frame;

	public CompletingComboBoxEditor(JAlbumFrame frame, JTextField newComponent) {
		super();
		this.frame = frame;
		// BasicComboBoxEditor's constructor builds its own text field; overwriting editor
		// afterwards makes the given field the editor component.
		editor = newComponent;
	}
}
