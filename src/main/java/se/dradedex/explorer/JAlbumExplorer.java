package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.jalbum.AlbumBean;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.Msg;
import se.dradedex.util.Debug;

/**
 * The Edit tab. Shows the objects of one album folder as thumbnails and lets the user select them
 * with mouse and keys, open folders, edit comments, reorder by dragging, include or exclude,
 * rename, rotate and pick the folder icon. Order and exclusions are saved through the folder's
 * setChildren.
 */
public class JAlbumExplorer extends JPanel implements StructureListener, PropertyChangeListener {
	/**
	 * Action numbers index KEYS, STROKES and actions, so those arrays must keep this order and
	 * length.
	 */
	static final int OPEN = 0, PROPERTIES = 1, UP = 2, INCLUDE = 3, RENAME = 4, ROTATE_LEFT = 5,
			ROTATE_RIGHT = 6, FOLDER_ICON = 7, SELECT_ALL = 8;

	/** Text key of each action, by action number; also its key in the action map */
	static final String[] KEYS = { "edit.open", "edit.properties", "edit.up", "edit.toggleInclusion",
			"edit.rename", "edit.rotateLeft", "edit.rotateRight", "edit.setFolderIcon", "edit.selectAll" };

	/** Key of each action, by action number; null for none */
	static final String[] STROKES = { "ENTER", "alt ENTER", "BACK_SPACE", "DELETE", "F2", "ctrl L",
			"ctrl R", null, "ctrl A" };

	public JExplorerPanel explorer = new JExplorerPanel(this);

	/** The folder that can't be left upwards */
	AlbumObject rootFolder;

	/** The folder in view */
	AlbumObject currentFolder;

	/** Close-up images for the property editor */
	ImageCache imageCache = new ImageCache(10, new Dimension(800, 600));

	JScrollPane scrollPane = new JScrollPane(explorer);

	JToolBar toolBar = new JToolBar();

	JLabel pathLabel = new JLabel();

	JPopupMenu popupMenu = new JPopupMenu();

	Action[] actions = new Action[KEYS.length];

	Mouse mouse = new Mouse();

	/** Renders the icons of the folder in view; viewFolder replaces it, which stops the old one */
	volatile Thread renderer;

	public JAlbumExplorer() {
		super(new BorderLayout());
		for (int i = 0; i < KEYS.length; i++) {
			// getKeyStroke returns null for a malformed string, and the action then has no key.
			KeyStroke ks = STROKES[i] == null ? null : KeyStroke.getKeyStroke(STROKES[i]);
			actions[i] = new ExplorerAction(i);
			actions[i].putValue(Action.ACCELERATOR_KEY, ks);
			explorer.getActionMap().put(KEYS[i], actions[i]);
			if (ks != null) {
				explorer.getInputMap().put(ks, KEYS[i]);
			}
			// The popup holds every action, in action-number order.
			popupMenu.add(actions[i]);
		}
		// Arrows move the focus, with shift they extend the selection from the last clicked object
		String[] arrows = { "UP", "DOWN", "LEFT", "RIGHT" };
		int[] directions = { ExplorerSelectionModel.NORTH, ExplorerSelectionModel.SOUTH,
				ExplorerSelectionModel.WEST, ExplorerSelectionModel.EAST };
		for (int i = 0; i < arrows.length; i++) {
			final int direction = directions[i];
			explorer.getActionMap().put(arrows[i], new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					moveFocus(direction, (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
				}
			});
			explorer.getInputMap().put(KeyStroke.getKeyStroke(arrows[i]), arrows[i]);
			// Both strokes map to one action, which reads the shift state from the event.
			explorer.getInputMap().put(KeyStroke.getKeyStroke("shift " + arrows[i]), arrows[i]);
		}
		int[] tools = { UP, ROTATE_LEFT, ROTATE_RIGHT, INCLUDE, FOLDER_ICON };
		for (int i = 0; i < tools.length; i++) {
			JButton b = new JButton(actions[tools[i]]);
			// Not focusable, so a tool click leaves keyboard focus on the explorer.
			b.setFocusable(false);
			toolBar.add(b);
		}
		toolBar.addSeparator();
		toolBar.add(pathLabel);
		toolBar.setFloatable(false);
		explorer.setFocusable(true);
		explorer.setBackground(SystemColor.window);
		explorer.addMouseListener(mouse);
		explorer.addMouseMotionListener(mouse);
		explorer.addStructureListener(this);
		// The preferred size of the explorer follows the viewport's width, so recompute it on resize
		scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				explorer.revalidate();
			}
		});
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		add(toolBar, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		setTexts();
	}

	/**
	 * Performs an action on the selected objects.
	 */
	void doAction(int id) {
		ExplorerSelectionModel sm = explorer.selectionModel;
		JAlbumObject single = sm.getSingleSelected();
		LinkedList selected = sm.getSelectedObjects();
		try {
			switch (id) {
			case OPEN:
				if (single != null) {
					open(single);
				}
				break;
			case PROPERTIES:
				if (single != null) {
					single.openPropertyEditor();
				}
				break;
			case UP:
				goUp();
				break;
			case INCLUDE:
				if (!selected.isEmpty()) {
					// All follow the first, so a mixed selection ends up all alike
					boolean include = !((JAlbumObject) selected.getFirst()).isIncluded();
					for (Iterator it = selected.iterator(); it.hasNext();) {
						((JAlbumObject) it.next()).setIncluded(include);
					}
					// Written once, after all the selected objects have changed.
					saveStructure();
				}
				break;
			case RENAME:
				if (single != null) {
					single.setEditing(true);
				}
				break;
			case ROTATE_LEFT:
			case ROTATE_RIGHT:
				for (Iterator it = selected.iterator(); it.hasNext();) {
					JAlbumObject jao = (JAlbumObject) it.next();
					if (jao.ao.isDisplayableImage()) {
						// Rotation reads the orientation from the loaded metadata
						jao.ao.getMetadata();
						if (id == ROTATE_LEFT) {
							jao.ao.rotateLeft();
						} else {
							jao.ao.rotateRight();
						}
						jao.renderIcon();
					}
				}
				// Cached close-ups of rotated images are out of date, so the whole cache is
				// dropped.
				imageCache.clear();
				break;
			case FOLDER_ICON:
				File icon = single != null ? single.ao.getRepresentingIconFile() : null;
				// Beeps unless exactly one object is selected and it has an icon file.
				if (icon == null) {
					Toolkit.getDefaultToolkit().beep();
				} else {
					currentFolder.setRepresentingIconFile(icon);
					explorer.repaint();
				}
				break;
			case SELECT_ALL:
				sm.selectAll();
				break;
			}
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Shows the parent of the current folder, with the folder we came from selected. Stops at the
	 * root folder.
	 */
	void goUp() {
		AlbumObject from = currentFolder;
		if (from == null || from == rootFolder || from.getParent() == null) {
			return;
		}
		// viewFolder rebuilds the components at once, so the new ones can be searched right away.
		viewFolder(from.getParent());
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			// Compared by album object, since the components are new.
			if (((JAlbumObject) comps[i]).ao.equals(from)) {
				select((JAlbumObject) comps[i]);
			}
		}
	}

	/**
	 * Moves the focus to the neighbour in the given direction and selects it; when extending, the
	 * selection becomes the range from the last clicked object to it.
	 */
	void moveFocus(int direction, boolean extend) {
		ExplorerSelectionModel sm = explorer.selectionModel;
		int count = explorer.getComponentCount();
		if (count == 0) {
			return;
		}
		JAlbumObject jao = sm.getFocusedObject();
		// With no focused object, the first object is taken instead of a neighbour.
		jao = jao == null ? (JAlbumObject) explorer.getComponent(0) : sm.getNeighbourObject(jao, direction);
		if (extend) {
			sm.deselectAll();
			// The anchor is capped to the last index so the range stays inside the folder.
			sm.selectRange(Math.min(sm.lastClickedIndex, count - 1), sm.indexOf(jao));
			sm.setFocusedObject(jao);
			explorer.scrollRectToVisible(jao.getBounds());
		} else {
			select(jao);
		}
	}

	/**
	 * Folders are opened in the explorer, other objects in the property editor.
	 */
	void open(JAlbumObject jao) {
		if (jao.ao.isFolder()) {
			viewFolder(jao.ao);
		} else {
			jao.openPropertyEditor();
		}
	}

	/**
	 * A renamed object changes the name written in the folder's order file, so that file is
	 * rewritten when the folder has one.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Only folders that have an order file are rewritten.
		if (new File(currentFolder.getFile(), AlbumBean.CUSTOM_ORDER_FILE).exists()) {
			saveStructure();
		}
		explorer.requestFocusInWindow();
	}

	/**
	 * Writes the order and inclusion of the shown objects to the current folder.
	 */
	void saveStructure() {
		LinkedList children = new LinkedList();
		Component[] comps = explorer.getComponents();
		for (int i = 0; i < comps.length; i++) {
			// The order follows the component order, which dragging changes.
			children.add(((JAlbumObject) comps[i]).ao);
		}
		try {
			currentFolder.setChildren(children);
		} catch (IOException ex) {
			Debug.showErrorDialog(this, ex);
		}
	}

	/**
	 * Selects only this object, focuses it and scrolls it into view.
	 */
	void select(JAlbumObject jao) {
		ExplorerSelectionModel sm = explorer.selectionModel;
		sm.deselectAll();
		jao.setSelected(true);
		sm.setFocusedObject(jao);
		sm.lastClickedIndex = sm.indexOf(jao);
		explorer.scrollRectToVisible(jao.getBounds());
	}

	public void setRootFolder(AlbumObject root) {
		rootFolder = root;
	}

	public void setTexts() {
		for (int i = 0; i < KEYS.length; i++) {
			actions[i].putValue(Action.NAME, Msg.getString(KEYS[i]));
		}
	}

	public void structureChanged(StructureEvent e) {
		// Ends the pending press, so the release after a reordering drag keeps the whole
		// selection.
		explorer.selectionModel.wasAlreadySelected = false;
		saveStructure();
	}

	/**
	 * Shows the children of the folder, then renders their icons in a background thread.
	 */
	public void viewFolder(AlbumObject folder) {
		// Clearing the field makes the old renderer stop at its next check.
		renderer = null;
		currentFolder = folder;
		imageCache.clear();
		explorer.removeAll();
		explorer.selectionModel.setFocusedObject(null);
		// The shift anchor starts at the first object of the new folder.
		explorer.selectionModel.lastClickedIndex = 0;
		List children = folder.getChildren();
		if (children != null) {
			DragSource dragSource = DragSource.getDefaultDragSource();
			for (Iterator it = children.iterator(); it.hasNext();) {
				JAlbumObject jao = new JAlbumObject((AlbumObject) it.next(), explorer);
				jao.addMouseListener(mouse);
				jao.addMouseMotionListener(mouse);
				// Renames reach propertyChange, which rewrites the order file.
				jao.addPropertyChangeListener("label", this);
				dragSource.createDefaultDragGestureRecognizer(jao, DnDConstants.ACTION_MOVE, explorer);
				explorer.add(jao);
			}
		}
		pathLabel.setText(folder.getFile().getPath());
		actions[UP].setEnabled(folder != rootFolder && folder.getParent() != null);
		// A new folder is shown from the top.
		scrollPane.getViewport().setViewPosition(new Point());
		scrollPane.validate();
		explorer.repaint();

		// The renderer works on this array, so later changes to the container don't reach it.
		final Component[] comps = explorer.getComponents();
		renderer = new Thread("IconRenderer") {
			public void run() {
				// Stops as soon as viewFolder installs another renderer.
				for (int i = 0; i < comps.length && renderer == this; i++) {
					JAlbumObject jao = (JAlbumObject) comps[i];
					if (!jao.renderingDone) {
						try {
							jao.renderIcon();
						} catch (RuntimeException ex) {
							ex.printStackTrace(System.err);
						}
					}
				}
			}
		};
		// A daemon thread doesn't keep the JVM alive; the low priority gives the event thread
		// precedence.
		renderer.setDaemon(true);
		renderer.setPriority(Thread.MIN_PRIORITY);
		renderer.start();
	}

	/**
	 * Runs the action of its number.
	 */
	class ExplorerAction extends AbstractAction {
		final int id;

		ExplorerAction(int id) {
			this.id = id;
		}

		public void actionPerformed(ActionEvent e) {
			doAction(id);
		}
	}

	/**
	 * Mouse handling of the explorer panel and of every object in it. A press on an object
	 * selects it (ctrl toggles, shift selects the range from the last clicked one); a press on an
	 * already selected one keeps the selection for dragging until the release. A drag on the
	 * background draws the rubber band.
	 */
	class Mouse extends MouseInputAdapter {
		/** Where a rubber band started, null when none */
		Point bandStart;

		public void mouseClicked(MouseEvent e) {
			// Only left double-clicks on objects open them; double-clicks on the background do
			// nothing.
			if (e.getComponent() instanceof JAlbumObject && e.getClickCount() == 2
					&& SwingUtilities.isLeftMouseButton(e)) {
				open((JAlbumObject) e.getComponent());
			}
		}

		public void mouseDragged(MouseEvent e) {
			// Once the mouse drags, the release keeps the selection as it is.
			explorer.selectionModel.wasAlreadySelected = false;
			if (bandStart == null) {
				return;
			}
			Rectangle band = new Rectangle(bandStart);
			// Rectangle.add covers both points in any drag direction.
			band.add(e.getPoint());
			explorer.rubberband = band;
			Component[] comps = explorer.getComponents();
			for (int i = 0; i < comps.length; i++) {
				((JAlbumObject) comps[i]).setRubberbanded(band.intersects(comps[i].getBounds()));
			}
			explorer.scrollRectToVisible(new Rectangle(e.getX(), e.getY(), 1, 1));
			explorer.repaint();
		}

		public void mousePressed(MouseEvent e) {
			ExplorerSelectionModel sm = explorer.selectionModel;
			explorer.requestFocusInWindow();
			if (e.getComponent() instanceof JAlbumObject) {
				JAlbumObject jao = (JAlbumObject) e.getComponent();
				int index = sm.indexOf(jao);
				// Remembered so that a release without a drag can narrow a multi-selection to this
				// object.
				sm.wasAlreadySelected = jao.isSelected();
				if (e.isShiftDown()) {
					if (!e.isControlDown()) {
						sm.deselectAll();
					}
					// Ctrl with shift adds the range to the selection instead of replacing it.
					sm.selectRange(Math.min(sm.lastClickedIndex, explorer.getComponentCount() - 1), index);
				} else {
					if (e.isControlDown()) {
						jao.setSelected(!jao.isSelected());
					} else if (!jao.isSelected()) {
						sm.deselectAll();
						jao.setSelected(true);
					}
					// Shift-clicks keep the old anchor, so repeated shift-clicks all extend from
					// it.
					sm.lastClickedIndex = index;
				}
				sm.setFocusedObject(jao);
			} else {
				if (!e.isControlDown() && !e.isShiftDown()) {
					sm.deselectAll();
				}
				if (SwingUtilities.isLeftMouseButton(e)) {
					bandStart = e.getPoint();
				}
			}
			// Checked on both press and release because platforms differ in which one triggers the
			// popup.
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			ExplorerSelectionModel sm = explorer.selectionModel;
			if (sm.wasAlreadySelected && !e.isControlDown() && !e.isShiftDown()
					&& SwingUtilities.isLeftMouseButton(e) && e.getComponent() instanceof JAlbumObject) {
				sm.deselectAll();
				((JAlbumObject) e.getComponent()).setSelected(true);
			}
			sm.wasAlreadySelected = false;
			if (bandStart != null) {
				bandStart = null;
				explorer.rubberband = null;
				Component[] comps = explorer.getComponents();
				for (int i = 0; i < comps.length; i++) {
					((JAlbumObject) comps[i]).resetRubberbanded();
				}
				explorer.repaint();
			}
			showPopup(e);
		}

		void showPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
	}
}
