package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A flow layout whose preferred size wraps the rows to the width of the container's parent (the
 * viewport when it sits in a scroll pane), so that it grows downwards instead of sideways.
 */
public class SmartFlowLayout extends FlowLayout {
	/**
	 * The horizontal gap, kept equal to getHgap() for direct reading.
	 */
	int hgap = getHgap();

	/**
	 * The cached field must follow every change, or preferredLayoutSize would keep using the old
	 * gap.
	 */
	public void setHgap(int hgap) {
		super.setHgap(hgap);
		this.hgap = hgap;
	}

	/**
	 * Breaks the visible components into rows the way layoutContainer does for the parent's width,
	 * and returns the size of the widest row by the sum of the row heights, gaps and insets. With
	 * no width known yet it answers as a plain FlowLayout (one row).
	 */
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			Container parent = target.getParent();
			// In a scroll pane the parent is the viewport, so rows wrap to the visible width, not
			// to the panel's own width.
			int width = parent != null ? parent.getWidth() : target.getWidth();
			if (width <= 0) {
				return super.preferredLayoutSize(target);
			}
			Insets insets = target.getInsets();
			int vgap = getVgap();
			// For example, a parent 400 wide with insets 5 and 5 and hgap 5 leaves rows 380 to
			// fill.
			int maxWidth = width - (insets.left + insets.right + hgap * 2);
			int x = 0, rowHeight = 0, widest = 0, height = 0;
			for (int i = 0; i < target.getComponentCount(); i++) {
				Component c = target.getComponent(i);
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				// The first component of a row always goes in, even when it is wider than
				// maxWidth, so no row is empty.
				if (x == 0 || x + d.width <= maxWidth) {
					if (x > 0) {
						x += hgap;
					}
					x += d.width;
					rowHeight = Math.max(rowHeight, d.height);
				} else {
					// The vgap is counted only between rows here; the outer vgap * 2 is added at
					// the end.
					height += rowHeight + vgap;
					x = d.width;
					rowHeight = d.height;
				}
				widest = Math.max(widest, x);
			}
			height += rowHeight;
			return new Dimension(widest + insets.left + insets.right + hgap * 2,
					height + insets.top + insets.bottom + vgap * 2);
		}
	}
}
