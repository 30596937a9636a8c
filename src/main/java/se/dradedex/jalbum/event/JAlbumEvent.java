package se.dradedex.jalbum.event;

import java.util.EventObject;

/**
 * An event sent to JAlbumListeners; the source is the object that fired it.
 */
public class JAlbumEvent extends EventObject {

    /**
     * The source is the object that fired the event, which listeners get from getSource.
     */
    public JAlbumEvent(Object source) {
        super(source);
    }
}
