package se.dradedex.component;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import se.dradedex.util.JComponentHolder;

/**
 * A class that build on RiverLayout to give an easy way to create
 * panels with control widgets.
 *
 */
public class ControlPanel
	extends JPanel
	implements JComponentHolder
{

    public ControlPanel( String title )
    {
        this();
        setTitle( title );
    }
    
    public ControlPanel()
    {
        // Every panel is laid out by RiverLayout, so children are added with its constraint
        // strings rather than another layout's.
        super( new RiverLayout() );
    }
    
    public void setEnabled( boolean enable )
    {
        super.setEnabled( enable );
        // Only direct children are switched; components nested inside a child panel keep their own
        // enabled state.
        Component[] comps = getComponents();
        for( int i = 0; i < comps.length; i++ )
         {
            comps[i].setEnabled( enable );
        }
    }
    
    /**
     * Set a title for the control panel.
     * @param title The title.
     */
    public void setTitle( String title )
     {
        setBorder( new TitledBorder( BorderFactory.createEtchedBorder(), title ) );
    }
}
