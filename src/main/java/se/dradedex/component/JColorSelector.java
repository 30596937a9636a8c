/*
 * A small swatch that shows one color as its background and opens a color chooser dialog when
 * clicked. It notifies action listeners each time the color is set, passing the color as a hex
 * string in the action command.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.dradedex.util.Colors;

/**
 * This components is used to choose a color.
 *
 */
public class JColorSelector extends JPanel {
	protected Color color = Color.black;
	Vector listeners;
	protected String title;
	
	public JColorSelector(String title) {
		this.title = title;
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    public JColorSelector() {
        this("");
    }
	
	public synchronized void addActionListener(ActionListener l) {
		// Listeners are copy-on-write: add and remove build a new Vector and swap the field, so an
		// existing Vector is never changed, and a listener that is already present is not added
		// twice.
		Vector v = (listeners == null) ? new Vector(2) : (Vector) listeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			listeners = v;
		}
	}

	protected void fireActionOccurred(ActionEvent e) {
		if (listeners != null) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((ActionListener) listeners.elementAt(i)).actionPerformed(e);
			}
		}
	}	
	
	public Color getColor() {
		return color;
	}
	
	public String getHTMLColor() {
		// getRGB packs alpha into the top byte, so dropping the first two hex digits leaves
		// RRGGBB; black gives ff000000 and then #000000.
		return "#"+Integer.toHexString(color.getRGB()).substring(2);
	}

	private void jbInit() throws Exception {
		this.setPreferredSize(new Dimension(18, 18));
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
                if ( !isEnabled()) return;
				Color newColor = JColorChooser.showDialog(
						SwingUtilities.getWindowAncestor(JColorSelector.this),title,
						color);
				// A null result means the dialog was cancelled, so the color stays as it was and
				// no event is fired.
				if (newColor != null) setColor(newColor);
			}
		});
		// Applies the initial black so the background matches the field; no listeners exist yet,
		// so nothing is notified.
		setColor(color);
	}
	
	public synchronized void removeActionListener(ActionListener l) {
		if (listeners != null && listeners.contains(l)) {
			Vector v = (Vector) listeners.clone();
			v.removeElement(l);
			listeners = v;
		}
	}
	
	public void setColor(Color color) {
		this.color = color;
		this.setBackground(color);
		fireActionOccurred(new ActionEvent(this,0,getHTMLColor()));
	}
	
	public void setColor(String htmlColor) {
		setColor(Colors.getHTMLColor(htmlColor));
	}
	
	public String toString() {
		return getHTMLColor();
	}
}
