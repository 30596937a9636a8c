package se.dradedex.jalbum;

import java.awt.Dimension;
import java.util.Map;

/**
 * Implemented by filters that change the size of the image, so the size of the
 * result can be known before the image is filtered.
 */
public interface ModifiesSize {
	/**
	 * Returns the size an image of the given size gets from this filter.
	 */
	public Dimension getModifiedSize(Dimension size, Map vars);
}
