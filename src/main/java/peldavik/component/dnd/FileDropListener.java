package peldavik.component.dnd;

import java.util.EventListener;

/**
 * Told when files are dropped on a component of a JFileDropPanel.
 */
public interface FileDropListener extends EventListener {
	/**
	 * Called after the drop has been completed, so the drag source is not kept waiting.
	 */
	public void filesDropped(FileDropEvent e);
}
