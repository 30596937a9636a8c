/*
 * A panel that paints an optional image centered behind its children and makes its preferred size
 * big enough to hold that image.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class JBackgroundPanel extends JPanel  {
	Image bg;

	public Dimension getPreferredSize() {
		if (bg == null) return super.getPreferredSize();
		Dimension sp = super.getPreferredSize();
		return new Dimension(Math.max(bg.getWidth(null), sp.width), Math.max(bg.getHeight(null), sp.height));
	}
	
	protected void paintComponent(Graphics g) {
		if (bg != null) {
			// Half the spare space goes on each side: a 100-pixel panel with a 60-pixel image
			// gives xoff 20, while a wider image gets a negative offset and is cropped evenly.
			int xoff = (getWidth() - bg.getWidth(null)) / 2;
			int yoff = (getHeight() - bg.getHeight(null)) / 2;
			g.drawImage(bg, xoff, yoff, bg.getWidth(null), bg.getHeight(null), null);
		}
		super.paintComponent(g);
	}
	
	public void setBackgroundImage(Image bg) {
		this.bg = bg;
		if (bg != null) {
			// Opacity is turned off so the superclass paint does not fill the background over the
			// image drawn just before it.
			setOpaque(false);
			System.out.println("Image is "+bg.getWidth(null)+" and "+bg.getHeight(null));
		}
	}
}
