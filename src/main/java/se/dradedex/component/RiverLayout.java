package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Lays out components left to right in lines, like text flowing down a river. Each component is
 * added with a string of space separated tokens:
 * <ul>
 * <li>"br" starts a new line, "p" starts a new line after extra vertical space</li>
 * <li>"tab" moves to the next tab column; columns are shared by all lines of the container</li>
 * <li>"hfill" and "vfill" stretch the component into the free width or height</li>
 * <li>"right" aligns this and the following components of the line to the right edge</li>
 * </ul>
 * An empty or null constraint continues the current line. Components in a line are centred
 * vertically, except vfill ones, which take the whole line height.
 */
public class RiverLayout implements LayoutManager2, Serializable {
	/**
	 * Bit flags, so one constraint can hold several tokens: "br hfill" gives BR | HFILL = 9.
	 */
	static final int BR = 1, P = 2, TAB = 4, HFILL = 8, VFILL = 16, RIGHT = 32;

	int hgap;
	int vgap;
	Insets extraInsets = new Insets(5, 5, 5, 5);
	Map constraints = new HashMap();

	/** One line of visible components. */
	static class Line {
		List comps = new ArrayList();
		boolean para;
	}

	public RiverLayout() {
		this(10, 5);
	}

	public RiverLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	/** Sets the horizontal gap between components of a line. */
	public void setHgap(int hgap) {
		this.hgap = hgap;
	}

	/** Sets the space kept inside the container's own insets. */
	public void setExtraInsets(Insets insets) {
		extraInsets = (Insets) insets.clone();
	}

	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	public void addLayoutComponent(Component comp, Object constr) {
		int flags = 0;
		if (constr != null) {
			StringTokenizer st = new StringTokenizer(constr.toString());
			while (st.hasMoreTokens()) {
				// Tokens are case-insensitive; unknown ones are ignored.
				String t = st.nextToken().toLowerCase();
				if (t.equals("br")) flags |= BR;
				else if (t.equals("p")) flags |= P;
				else if (t.equals("tab")) flags |= TAB;
				else if (t.equals("hfill")) flags |= HFILL;
				else if (t.equals("vfill")) flags |= VFILL;
				else if (t.equals("right")) flags |= RIGHT;
			}
		}
		constraints.put(comp, Integer.valueOf(flags));
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	int flags(Component c) {
		Integer f = (Integer) constraints.get(c);
		return f == null ? 0 : f.intValue();
	}

	/** Preferred size, or minimum size capped by the preferred one. */
	private static Dimension size(Component c, boolean min) {
		Dimension p = c.getPreferredSize();
		if (!min) return p;
		Dimension m = c.getMinimumSize();
		// Capped by the preferred size, so a minimum layout is never larger than the preferred
		// one.
		return new Dimension(Math.min(m.width, p.width), Math.min(m.height, p.height));
	}

	private Insets insets(Container parent) {
		Insets in = parent.getInsets();
		return new Insets(in.top + extraInsets.top, in.left + extraInsets.left,
				in.bottom + extraInsets.bottom, in.right + extraInsets.right);
	}

	/**
	 * Splits the visible components into lines. A break on an invisible component still breaks
	 * the line; lines left empty are dropped.
	 */
	private List lines(Container parent) {
		List lines = new ArrayList();
		Line line = new Line();
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			int f = flags(comps[i]);
			// A break at the start or several breaks in a row make no empty line.
			if ((f & (BR | P)) != 0 && !line.comps.isEmpty()) {
				lines.add(line);
				line = new Line();
			}
			// P marks the new line even when it is the first, where gapBefore adds nothing.
			if ((f & P) != 0) line.para = true;
			// An invisible component still breaks the line but takes no space.
			if (comps[i].isVisible()) line.comps.add(comps[i]);
		}
		if (!line.comps.isEmpty()) lines.add(line);
		return lines;
	}

	/** Widths of the tab separated segments of a line, gaps between components included. */
	private int[] segmentWidths(Line line, boolean min) {
		int tabs = 0;
		for (int i = 0; i < line.comps.size(); i++) {
			if ((flags((Component) line.comps.get(i)) & TAB) != 0) tabs++;
		}
		int[] segs = new int[tabs + 1];
		int s = 0;
		boolean empty = true;
		for (int i = 0; i < line.comps.size(); i++) {
			Component c = (Component) line.comps.get(i);
			if ((flags(c) & TAB) != 0) {
				s++;
				empty = true;
			}
			// Gaps fall only between components of one segment; a tab starts a new sum. Widths 30
			// and 40 with hgap 10 give 80.
			if (!empty) segs[s] += hgap;
			segs[s] += size(c, min).width;
			empty = false;
		}
		return segs;
	}

	/**
	 * Start of each tab column, relative to the left inset. A column starts after the widest
	 * preceding segment of the lines that reach it.
	 */
	private int[] tabStops(List lines, boolean min) {
		int[][] all = new int[lines.size()][];
		int n = 0;
		for (int i = 0; i < all.length; i++) {
			all[i] = segmentWidths((Line) lines.get(i), min);
			n = Math.max(n, all[i].length - 1);
		}
		int[] stops = new int[n + 1];
		for (int k = 1; k <= n; k++) {
			for (int i = 0; i < all.length; i++) {
				// A column starts hgap after the widest previous segment of the lines reaching it.
				// First segments of 50 and 80 with hgap 10 give stops[1] = 90.
				if (all[i].length > k) stops[k] = Math.max(stops[k], stops[k - 1] + all[i][k - 1] + hgap);
			}
		}
		return stops;
	}

	private int lineHeight(Line line, boolean min) {
		int h = 0;
		for (int i = 0; i < line.comps.size(); i++) {
			h = Math.max(h, size((Component) line.comps.get(i), min).height);
		}
		return h;
	}

	private boolean has(Line line, int flag) {
		for (int i = 0; i < line.comps.size(); i++) {
			if ((flags((Component) line.comps.get(i)) & flag) != 0) return true;
		}
		return false;
	}

	private int gapBefore(int index, Line line) {
		// No gap above the first line; a line started by "p" gets twice vgap.
		return index == 0 ? 0 : line.para ? 2 * vgap : vgap;
	}

	private Dimension layoutSize(Container parent, boolean min) {
		synchronized (parent.getTreeLock()) {
			List lines = lines(parent);
			int[] stops = tabStops(lines, min);
			int w = 0, h = 0;
			for (int i = 0; i < lines.size(); i++) {
				Line line = (Line) lines.get(i);
				int[] segs = segmentWidths(line, min);
				// A line is as wide as the start of its last column plus that segment.
				w = Math.max(w, stops[segs.length - 1] + segs[segs.length - 1]);
				h += gapBefore(i, line) + lineHeight(line, min);
			}
			Insets in = insets(parent);
			return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
		}
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = insets(parent);
			int width = parent.getWidth() - in.left - in.right;
			List lines = lines(parent);
			int[] stops = tabStops(lines, false);

			// Vertical: lines holding a vfill component share the free height, never shrinking
			// below their minimum.
			int[] heights = new int[lines.size()];
			int natural = 0, nFill = 0;
			for (int i = 0; i < heights.length; i++) {
				Line line = (Line) lines.get(i);
				heights[i] = lineHeight(line, false);
				natural += gapBefore(i, line) + heights[i];
				if (has(line, VFILL)) nFill++;
			}
			// Negative when the container is smaller than the natural height; fill lines then
			// shrink, down to their minimum height.
			int freeH = parent.getHeight() - in.top - in.bottom - natural;
			for (int i = 0, done = 0; i < heights.length && nFill > 0; i++) {
				Line line = (Line) lines.get(i);
				if (!has(line, VFILL)) continue;
				done++;
				// The last fill line takes the remainder so the shares add up to freeH: 10 over 3
				// lines gives 3, 3 and 4.
				int share = done == nFill ? freeH - freeH / nFill * (nFill - 1) : freeH / nFill;
				// Because of the minimum, the lines can together be taller than the container.
				heights[i] = Math.max(lineHeight(line, true), heights[i] + share);
			}

			int y = in.top;
			for (int i = 0; i < heights.length; i++) {
				Line line = (Line) lines.get(i);
				y += gapBefore(i, line);
				layoutLine(line, stops, in.left, y, width, heights[i]);
				y += heights[i];
			}
		}
	}

	/**
	 * Places one line. hfill components share the free width; without them the free width goes
	 * before the first right-aligned component. Everything after a stretched component moves with it.
	 */
	private void layoutLine(Line line, int[] stops, int left, int top, int width, int height) {
		int[] segs = segmentWidths(line, false);
		// Negative when the container is narrower than the line's natural width.
		int free = width - stops[segs.length - 1] - segs[segs.length - 1];
		int nFill = 0;
		for (int i = 0; i < line.comps.size(); i++) {
			if ((flags((Component) line.comps.get(i)) & HFILL) != 0) nFill++;
		}
		int x = left, s = 0, shift = 0, filled = 0;
		boolean righted = false;
		for (int i = 0; i < line.comps.size(); i++) {
			Component c = (Component) line.comps.get(i);
			int f = flags(c);
			Dimension d = c.getPreferredSize();
			if ((f & TAB) != 0) {
				s++;
				// Column starts move by the width added by stretching or right alignment earlier
				// in the line, and x never moves back when a segment overruns its column.
				x = Math.max(x, left + stops[s] + shift);
			}
			// Only the first right-aligned component moves, and only when no hfill component takes
			// the free width.
			if ((f & RIGHT) != 0 && nFill == 0 && !righted && free > 0) {
				righted = true;
				x += free;
				shift += free;
			}
			int w = d.width;
			if ((f & HFILL) != 0) {
				filled++;
				// Same split as the vertical one: free width 10 over 3 hfill components gives 3, 3
				// and 4.
				int share = filled == nFill ? free - free / nFill * (nFill - 1) : free / nFill;
				w = Math.max(size(c, true).width, w + share);
				// The added width moves the rest of the line, including later tab columns.
				shift += w - d.width;
			}
			// Non-vfill components are capped to the line height and centred in it.
			int h = (f & VFILL) != 0 ? height : Math.min(d.height, height);
			c.setBounds(x, top + (height - h) / 2, w, h);
			x += w + hgap;
		}
	}
}
