package se.dradedex.jalbum.event;

import java.util.EventListener;

/**
 * The listener interface for receiving JAlbum events.
 * 
 * <b>See Also:</b> 
 * <ul>
 * <li> {@link JAlbumEvent}
 * <li> {@link JAlbumAdapter}
 * </ul>
 */

public interface JAlbumListener extends EventListener {

    /**
     * This event is issued when album creation finishes.
     * 
     * @param event an event object representing the finished action (see {@link JAlbumEvent})
     */
    public void albumCreationFinished(JAlbumEvent event);

    /**
     * This event is issued when album creation begins.
     * 
     * @param event an event object representing the starting action (see {@link JAlbumEvent})
     */
    public void albumCreationStarted(JAlbumEvent event);

    /**
     * This event is issued when a user has selected a new skin.
     * 
     * @param event an event object representing the new skin (see {@link JAlbumEvent})
     */
    public void skinChanged(JAlbumEvent event);

    /**
     * This event is issued when a skin UI is about to be displayed.
     * 
     * @param event an event object representing the skin UI (see {@link JAlbumEvent})
     */
    public void skinUIDisplayed(JAlbumEvent event);

    /**
     * This event is issued when a skin UI is about to be hidden.
     * 
     * @param event an event object representing the skin UI (see {@link JAlbumEvent})
     */
    public void skinUIHidden(JAlbumEvent event);

    /**
     * This event is issued when a user has selected a new style.
     * 
     * @param event an event object representing the new style (see {@link JAlbumEvent})
     */
    public void styleChanged(JAlbumEvent event);
}
