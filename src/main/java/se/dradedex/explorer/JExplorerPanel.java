package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;

/**
 * Internal class. Used for managing the flow layout and drag and drop
 * operations
 */
public class JExplorerPanel extends JPanel implements DragSourceListener, DragGestureListener, DropTargetListener {

	final JAlbumExplorer context;

	/** Caret position */
	Point caretLocation;

	/**
	 * Set by dragOver and read by drop; null when the nearest item is selected.
	 */
	JAlbumObject closestComp;

	boolean insertBefore;

	/**
	 * Copy-on-write: add and remove replace the vector, so fireStructureChanged can walk the old
	 * one without locking.
	 */
	transient private Vector structureListeners;

	/** Layout instance */
	SmartFlowLayout ourLayout = new SmartFlowLayout();

	/** Object size, including label */
	Dimension objectSize;

	/** Icon size */
	Dimension iconBounds;

	/** Rubberband color */
	static final Color rubberBandColor = new Color(SystemColor.textHighlight.getRed(),
			SystemColor.textHighlight.getGreen(), SystemColor.textHighlight.getBlue(), 70);

	/** Rubber banding rectangle */
	Rectangle rubberband;

	ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);

	/** Label height */
	public static final int LABEL_HEIGHT = 20;

	/** Large icon size */
	public static final int LARGE_OBJECT_SIZE = 160;

	/** Small icon size */
	public static final int SMALL_OBJECT_SIZE = 96;

	public JExplorerPanel(JAlbumExplorer context) {
		super();
		this.context = context;
		setBorder(new EmptyBorder(5, 15, 5, 15));
		// This also sets objectSize, here 96 x 116.
		setIconBounds(new Dimension(SMALL_OBJECT_SIZE, SMALL_OBJECT_SIZE));
		ourLayout.setAlignment(FlowLayout.LEFT);
		ourLayout.setHgap(32);
		ourLayout.setVgap(26);
		setLayout(ourLayout);
		setDropTarget(new DropTarget(this, this));
	}

	/**
	 * Adds the specified structure listener to receive structure events from this
	 * panel.
	 * 
	 * @param l The structure listener
	 */
	public synchronized void addStructureListener(StructureListener l) {
		// Duplicates are ignored, and the new vector is published only when something was added.
		Vector v = structureListeners == null ? new Vector(2) : (Vector) structureListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			structureListeners = v;
		}
	}

	public void dragDropEnd(DragSourceDropEvent dsde) {
		// Empty
	}

	public void dragEnter(DragSourceDragEvent dsde) {
		// Empty
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
			dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
		} else {
			dtde.rejectDrag();
		}
	}

	public void dragExit(DragSourceEvent dse) {
		// Empty
	}

	public void dragExit(DropTargetEvent dte) {
		caretLocation = null;
		repaint();
	}

	public void dragGestureRecognized(DragGestureEvent event) {
		// Drag sources must be JAlbumObject; any other component throws ClassCastException.
		event.startDrag(null, (JAlbumObject) event.getComponent(), this);
	}

	public void dragOver(DragSourceDragEvent dsde) {
		// Empty
	}

	public void dragOver(DropTargetDragEvent dtde) {
		if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
			dtde.acceptDrag(dtde.getSourceActions());
		} else {
			dtde.rejectDrag();
		}
		// A 60x60 square centred on the pointer is scrolled into view, so the panel autoscrolls
		// within 30 px of an edge.
		Rectangle r = new Rectangle(dtde.getLocation(), new Dimension(60, 60));
		r.translate(-30, -30);
		scrollRectToVisible(r);
		Point dragLocation = dtde.getLocation();
		int xpos = getInsets().left;
		int ypos = getInsets().top;
		JAlbumObject jao = closestComp = (JAlbumObject) getNearestComponent(dragLocation);
		if (jao != null) {
			// The caret starts 2 px above the item.
			ypos = jao.getY() - 2;
			int center = jao.getX() + jao.getWidth() / 2;
			// The left half of an item means insert before it. The caret sits in the middle of the
			// gap: with hgap 32 it is drawn 16 px outside the item's edge.
			insertBefore = dragLocation.x < center;
			if (insertBefore) {
				xpos = jao.getX() - (ourLayout.hgap / 2);
			} else {
				xpos = jao.getX() + jao.getWidth() + (ourLayout.hgap / 2);
			}
		}
		caretLocation = new Point(xpos, ypos);
		// If nearest component is selected then disregard it
		if (jao != null) {
			if (jao.isSelected()) {
				caretLocation = null;
				closestComp = null;
			}
		}
		repaint();
	}

	public void drop(DropTargetDropEvent dtde) {
		caretLocation = null;
		// A drop that is not a move, or a non-empty panel with no valid target, is rejected before
		// anything is moved; an empty panel goes on and inserts at index 0.
		if (!isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())
				|| (getComponentCount() > 0 && closestComp == null)) {
			dtde.rejectDrop();
			return;
		}
		LinkedList tmpList = new LinkedList();
		// Remove selected
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			JAlbumObject jao = (JAlbumObject) comps[i];
			if (jao.isSelected()) {
				remove(jao);
				tmpList.add(jao);
			}
		}

		// Now it is time to find out where we are inserting
		if (tmpList.size() > 0) {
			int i;
			comps = getComponents();
			// Stays 0 when closestComp is no longer among the components.
			int insertIndex = 0;
			for (i = 0; i < comps.length; i++) {
				if (comps[i] == closestComp) {
					insertIndex = i;
					if (!insertBefore) {
						insertIndex++;
					}
					break;
				}
			}

			// The moved items keep their original relative order.
			for (Iterator it = tmpList.iterator(); it.hasNext();) {
				add((JAlbumObject) it.next(), insertIndex++);
			}
			fireStructureChanged(new StructureEvent(this));
		}

		validate();
		repaint();
		// The drop was checked before the reorder above; this only reports the outcome to the drag
		// source.
		if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
			dtde.acceptDrop(dtde.getDropAction());
			try {
				dtde.dropComplete(true);
			} catch (Exception exc) {
				System.err.println(exc);
				exc.printStackTrace();
				dtde.dropComplete(false);
			}
		} else {
			dtde.rejectDrop();
		}
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
		// Empty
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		// Empty
	}

	protected void fireStructureChanged(StructureEvent e) {
		if (structureListeners != null) {
			// The field is read once, so the loop uses one snapshot even if listeners change
			// during delivery.
			Vector listeners = structureListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((StructureListener) listeners.elementAt(i)).structureChanged(e);
			}
		}
	}

	/**
	 * A component containing p wins at once. Otherwise it picks the smallest area of the bounds
	 * grown to include p: 96x116 bounds with p 10 px to the right becomes 106x116.
	 */
	Component getNearestComponent(Point p) {
		Component nearestComp = null;
		Rectangle smallest = null;
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			Rectangle bounds = comps[i].getBounds();
			if (bounds.contains(p)) {
				return comps[i];
			} else {
				bounds.add(p);
				if (smallest == null || bounds.width * bounds.height < smallest.width * smallest.height) {
					smallest = bounds;
					nearestComp = comps[i];
				}

			}
		}
		return nearestComp;
	}

	/**
	 * Null when rel is the last item or is not in the panel.
	 */
	JAlbumObject getNextComponent(JAlbumObject rel) {
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length - 1; i++) {
			if (comps[i] == rel) {
				return (JAlbumObject) comps[i + 1];
			}
		}
		return null;
	}

	/**
	 * Get the preferred size of this component.
	 * 
	 * @return The preferred size of this component
	 */
	public Dimension getPreferredSize() {
		Dimension p = super.getPreferredSize();
		// The width follows the parent so the flow layout wraps rows to it; a parent must be
		// present.
		int preferredWidth = getParent().getWidth();
		return new Dimension(preferredWidth, p.height);
	}

	/**
	 * Null when rel is the first item or is not in the panel.
	 */
	JAlbumObject getPreviousComponent(JAlbumObject rel) {
		Component[] comps = getComponents();
		for (int i = 1; i < comps.length; i++) {
			if (comps[i] == rel) {
				return (JAlbumObject) comps[i - 1];
			}
		}
		return null;
	}

	private boolean isValidDragDrop(int dropAction, DataFlavor[] flavors) {
		// Only the move bit decides; the flavors are not examined.
		if ((dropAction & DnDConstants.ACTION_MOVE) != 0) {
			return true;
		}
		return false;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (rubberband != null) {
			g.setColor(rubberBandColor);
			g.fillRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
			g.setColor(SystemColor.textHighlight);
			g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
		}
		if (caretLocation != null) {
			g.setColor(Color.black);
			Point cl = caretLocation;
			// With the caret starting 2 px above the item, height + 4 ends it 2 px below: 116
			// gives 120.
			int h = objectSize.height + 4;
			g.fillRect(cl.x, cl.y, 2, h);
			// The short horizontal lines form bars at the caret's top and bottom.
			g.drawLine(cl.x - 2, cl.y, cl.x + 3, cl.y);
			g.drawLine(cl.x - 1, cl.y + 1, cl.x + 2, cl.y + 1);
			g.drawLine(cl.x - 2, cl.y + h, cl.x + 3, cl.y + h);
			g.drawLine(cl.x - 1, cl.y + h - 1, cl.x + 2, cl.y + h - 1);
		}
	}

	/**
	 * Removes the specified structure listener so that it no longer receives
	 * structure events from this panel. This method performs no function,
	 * nor does it throw an exception, if the listener specified by the argument was
	 * not previously added to this panel.
	 * 
	 * @param l The structure listener to remove
	 */
	public synchronized void removeStructureListener(StructureListener l) {
		if (structureListeners != null && structureListeners.contains(l)) {
			Vector v = (Vector) structureListeners.clone();
			v.removeElement(l);
			structureListeners = v;
		}
	}

	/**
	 * Sets the icon bounds, object size will be this plus the label height
	 * 
	 * @param d The icon bounds
	 */
	public void setIconBounds(Dimension d) {
		iconBounds = d;
		// Adds room for the label: 96 gives 96 x 116, 160 gives 160 x 180.
		objectSize = new Dimension(iconBounds.width, iconBounds.height + LABEL_HEIGHT);
	}
}
