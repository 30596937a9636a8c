package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * This button will remember its minimal height, so when changing the
 * icon of this button, two different images with different heights
 * will be the same height.
 *
 */
public class JIconButton extends JButton {

    public JIconButton( String text, Icon icon )
    {
        super( text, icon );
    }
    
    public JIconButton( String text )
    {
        super( text );
    }
    
    public JIconButton( Icon icon )
    {
        super( icon );
    }
    
    public JIconButton( Action a )
    {
        super( a );
    }
    
    public JIconButton()
    {
    }
	
	/**
	 * The height only ever grows: switching from a tall icon to a short one keeps the tall height,
	 * so the button does not jump.
	 */
	public void setIcon(Icon defaultIcon) {
		Dimension oldSize = getPreferredSize();
		super.setIcon(defaultIcon);
        Dimension newSize = getPreferredSize(); 
		// Width follows the new icon; only the height is held at its largest value so far.
		newSize.height = Math.max(oldSize.height, newSize.height);
		setPreferredSize(newSize);
	}
}
