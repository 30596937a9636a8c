/*
 * Receives start and finish events for image processing, and failures with their throwable and
 * file.
 */
package se.dradedex.jalbum;

import java.io.File;
import java.util.EventListener;

public interface AlbumBeanListener extends EventListener
{
	public void imageProcessingStarted(AlbumBeanEvent e);
	public void imageProcessingFinished(AlbumBeanEvent e);
	public void errorOccured(Throwable t, File f);
}
