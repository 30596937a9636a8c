package se.dradedex.explorer.event;

import java.util.EventObject;

/**
 * Tells that the order of the objects shown in an explorer panel has changed, e.g. after a drag
 * and drop. The source is the panel.
 */
public class StructureEvent extends EventObject {

	/**
	 * The source is the reordered panel, which listeners get from getSource.
	 */
	public StructureEvent(Object source) {
		super(source);
	}
}
