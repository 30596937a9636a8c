package peldavik.component.dnd;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * A panel that lets files be dropped on the components given to setComponent (itself included
 * if given) and tells its FileDropListeners. Takes the Java file list and, as file managers on
 * Linux send it, a text/uri-list of file: URIs.
 */
public class JFileDropPanel extends JPanel {
	/**
	 * Built once when the class loads; a failure surfaces as NoClassDefFoundError from
	 * createFlavor.
	 */
	static final DataFlavor uriListFlavor = createFlavor("text/uri-list;class=java.lang.String");

	private Vector listeners = new Vector();

	private DropTargetAdapter dropHandler = new DropTargetAdapter() {
		public void dragEnter(DropTargetDragEvent e) {
			checkDrag(e);
		}

		public void dragOver(DropTargetDragEvent e) {
			checkDrag(e);
		}

		public void drop(DropTargetDropEvent e) {
			File[] files = null;
			if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(uriListFlavor)) {
				// A drop must be accepted before its data can be read; dropComplete then reports
				// whether reading worked.
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					files = getFiles(e.getTransferable());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A failed read still completes the drop, reporting failure, and no listener is
				// told.
				e.dropComplete(files != null);
			} else {
				e.rejectDrop();
			}
			// Listeners are told after the drop is complete, so a dialog they open does not hold
			// up the drag source.
			if (files != null && files.length > 0) {
				fireFilesDropped(new FileDropEvent(JFileDropPanel.this, files));
			}
		}
	};

	public JFileDropPanel() {
	}

	/**
	 * Makes c a drop target of this panel, replacing any drop target it had. May be called for
	 * several components.
	 */
	public void setComponent(Component c) {
		// The DropTarget constructor installs itself on c, so the object need not be kept.
		new DropTarget(c, DnDConstants.ACTION_COPY, dropHandler);
	}

	public synchronized void addFileDropListener(FileDropListener l) {
		if (!listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	protected void fireFilesDropped(FileDropEvent e) {
		Vector v;
		synchronized (this) {
			// Listeners are called on a copy, so one added or removed during firing cannot disturb
			// the loop.
			v = (Vector)listeners.clone();
		}
		for (int i = 0; i < v.size(); i++) {
			((FileDropListener)v.elementAt(i)).filesDropped(e);
		}
	}

	private void checkDrag(DropTargetDragEvent e) {
		if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || e.isDataFlavorSupported(uriListFlavor)) {
			e.acceptDrag(DnDConstants.ACTION_COPY);
		} else {
			e.rejectDrag();
		}
	}

	private static File[] getFiles(Transferable t) throws Exception {
		// When both flavours are offered, the Java file list wins.
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List list = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
			return (File[])list.toArray(new File[list.size()]);
		}
		return parseUriList((String)t.getTransferData(uriListFlavor));
	}

	/**
	 * Reads the file: URIs of a text/uri-list (RFC 2483), one a line; lines starting with '#'
	 * are comments, and URIs of other schemes are skipped.
	 */
	static File[] parseUriList(String data) {
		Vector files = new Vector();
		// Runs of CR and LF count as one break, so CRLF endings give no empty tokens.
		StringTokenizer lines = new StringTokenizer(data, "\r\n");
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken().trim();
			// trim turns whitespace-only lines into empty ones, which are skipped.
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			try {
				URI uri = new URI(line);
				if ("file".equalsIgnoreCase(uri.getScheme())) {
					// new File(URI) throws for a file URI with a host, query or fragment; the
					// catch skips such lines.
					files.addElement(new File(uri));
				}
			} catch (Exception ex) {
				// Not a usable file URI
			}
		}
		// Empty when no usable file URI was found; the drop then succeeds but no listener is told.
		return (File[])files.toArray(new File[files.size()]);
	}

	private static DataFlavor createFlavor(String mimeType) {
		try {
			return new DataFlavor(mimeType);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
