package se.dradedex.jalbum.event;

/**
 * This is a class that implements the JAlbumListener interface and provides empty method stubs, suitable for subclassing.
 * 
 * <b>See Also:</b> 
 * <ul>
 * <li> {@link JAlbumListener}
 * </ul>
 */

public class JAlbumAdapter implements JAlbumListener {

    public void albumCreationFinished(JAlbumEvent e) {
    }

    public void albumCreationStarted(JAlbumEvent e) {
    }

    public void skinChanged(JAlbumEvent e) {
    }

    public void skinUIDisplayed(JAlbumEvent e) {
    }

    public void skinUIHidden(JAlbumEvent e) {
    }

    public void styleChanged(JAlbumEvent e) {
    }
}
