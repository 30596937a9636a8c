package se.dradedex.component;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EtchedBorder;

/**
 * A lowered etched line along the top edge only, separating a panel from what lies above it.
 */
public class NorthEtchedBorder extends EtchedBorder {
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.setColor(getShadowColor(c));
		// The dark line first with the light line one pixel below gives the lowered look; the top
		// inset of 2 leaves room for both.
		g.drawLine(x, y, x + width - 1, y);
		g.setColor(getHighlightColor(c));
		g.drawLine(x, y + 1, x + width - 1, y + 1);
	}

	public Insets getBorderInsets(Component c, Insets insets) {
		insets.set(2, 0, 0, 0);
		return insets;
	}
}
