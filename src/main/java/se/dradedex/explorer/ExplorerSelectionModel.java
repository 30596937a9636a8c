/*
 * Handles selection and focus among the explorer panel's children, each cast to JAlbumObject.
 * Selection state is kept in each object through setSelected and isSelected; this model only holds
 * the focused object and click bookkeeping. Every method reads explorer.getComponents() afresh, so
 * indices are the panel's component order.
 */
package se.dradedex.explorer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;

class ExplorerSelectionModel {
	/**
	 * Direction codes for getNeighbourObject.
	 */
	static final int EAST = 4;

	static final int NORTH = 1;

	static final int SOUTH = 2;

	static final int WEST = 3;

	private JExplorerPanel explorer;

	private JAlbumObject focusedObject;

	int lastClickedIndex = 0;

	boolean wasAlreadySelected = false;

	public ExplorerSelectionModel(JExplorerPanel explorer) {
		this.explorer = explorer;
	}

	void deselectAll() {
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			((JAlbumObject) comps[i]).setSelected(false);
		}
	}

	JAlbumObject getFocusedObject() {
		return focusedObject;
	}

	/**
	 * Steps one cell, object size plus layout gap, from the object's centre. Example: at (0,0),
	 * size 100x80, hgap 10, the centre is (50,40) and EAST gives (160,40). Any other direction
	 * keeps the object's own centre.
	 */
	JAlbumObject getNeighbourObject(JAlbumObject jao, int direction) {
		Point p = jao.getLocation();
		Dimension dim = explorer.objectSize;
		p.x += dim.width / 2;
		p.y += dim.height / 2;

		switch (direction) {
		case EAST:
			p.x += dim.width + explorer.ourLayout.getHgap();
			break;
		case WEST:
			p.x -= dim.width + explorer.ourLayout.getHgap();
			break;
		case NORTH:
			p.y -= dim.height + explorer.ourLayout.getVgap();
			break;
		case SOUTH:
			p.y += dim.height + explorer.ourLayout.getVgap();
			break;
		}

		return (JAlbumObject) explorer.getNearestComponent(p);
	}

	LinkedList getSelectedObjects() {
		LinkedList list = new LinkedList();
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			JAlbumObject jao = (JAlbumObject) comps[i];
			if (jao.isSelected()) {
				list.add(jao);
			}
		}
		return list;
	}

	/**
	 * Returns null for no selection or more than one, stopping at the second.
	 */
	JAlbumObject getSingleSelected() {
		JAlbumObject selected = null;

		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			JAlbumObject jao = (JAlbumObject) comps[i];
			if (jao.isSelected()) {
				if (selected != null) {
					return null;
				}
				selected = jao;
			}
		}

		return selected;
	}

	int indexOf(Component comp) {
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] == comp) {
				return i;
			}
		}
		return -1;
	}

	void invertSelection() {
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			JAlbumObject jao = (JAlbumObject) comps[i];
			jao.setSelected(!jao.isSelected());
		}
	}

	void selectAll() {
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			((JAlbumObject) comps[i]).setSelected(true);
		}
	}

	/**
	 * Both ends are inclusive and may come in either order: selectRange(5, 2) selects 2 to 5.
	 * Nothing else is deselected, and both indices must be valid component indices.
	 */
	void selectRange(int startIndex, int endIndex) {
		Component[] comps = explorer.getComponents();

		// swap if necessary
		if (startIndex > endIndex) {
			int tmp = startIndex;
			startIndex = endIndex;
			endIndex = tmp;
		}

		for (int i = startIndex; i <= endIndex; i++) {
			JAlbumObject jao = (JAlbumObject) comps[i];
			jao.setSelected(true);
		}
	}

	void setFocusedObject(JAlbumObject jao) {
		focusedObject = jao;
	}
}
