package se.dradedex.jalbum;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * A file or folder in the album tree, with a comment, metadata, inclusion flag and representing
 * icon.
 */
public interface AlbumObject {
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	void addPropertyChangeListener(PropertyChangeListener listener);
	List getChildren();
	String getComment();
	File getFile();
	AlbumObjectMetadata getMetadata();
	String getName();
	/**
	 * Null for a root created by AlbumObjectFactory.createInstance(File).
	 */
	AlbumObject getParent();
	
	/**
	 * @param frameDim the desired dimension of the icon
	 * @param synchronous set to true to ensure that an icon is returned when this method returns, false if the icon might be returned asynchronously 
	 * @return the icon representing this object
	 */
	ImageIcon getRepresentingIcon(Dimension frameDim, boolean synchronous) throws IOException;

	File getRepresentingIconFile();
	
	void invalidate();
	/**
	 * Image-only operations such as loadImage and rotation apply where this is true.
	 */
	boolean isDisplayableImage();
	boolean isFolder();
	boolean isIncluded();
	Image loadImage() throws IOException;
	void removePropertyChangeListener(PropertyChangeListener listener);

	void rotateLeft() throws IOException;
	void rotateRight() throws IOException;

	void setChildren(List children) throws IOException;
	void setComment(String comment) throws IOException;
	void setIncluded(boolean selected);
	void setMetadata(AlbumObjectMetadata metadata) throws IOException;

	/**
	 * The boolean reports whether the rename succeeded.
	 */
	boolean setName(String name);
	
	/**
	 * Overrides the icon file used by getRepresentingIcon.
	 */
	void setRepresentingIconFile(File iconFile);

	String toString();
}
