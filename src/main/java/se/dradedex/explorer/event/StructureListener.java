package se.dradedex.explorer.event;

import java.util.EventListener;

/**
 * The listener interface for receiving structure events from an explorer panel.
 */
public interface StructureListener extends EventListener {

	/**
	 * Called after the objects of the panel have been reordered.
	 * 
	 * @param e the event, whose source is the panel
	 */
	public void structureChanged(StructureEvent e);
}
