package se.dradedex.jalbum;

import com.drew.metadata.Directory;
import com.drew.metadata.exif.ExifDirectory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;

import org.netbeans.editor.WeakPropertyChangeSupport;

import photoorganizer.formats.StrippedJpeg;

import se.dradedex.explorer.JAlbumObject;
import se.dradedex.util.Debug;
import se.dradedex.util.FileFilters;
import se.dradedex.util.IO;
import se.dradedex.util.RotationSupport;
import se.dradedex.util.StringCodec;

/**
 * Implements a basic album object, i. e. an image or a folder
 */
public class AlbumObjectImpl implements AlbumObject {
    
	/**
	 * Created on the first listener. Null means no listeners, and firing then does nothing.
	 */
	private WeakPropertyChangeSupport changeSupport;

	/**
	 * Null means not loaded yet.
	 */
	LinkedList children;
    String comment;
    private static DateResetter dateResetter = new DateResetter();
    AlbumObjectFactory factory;
	private static ImageIcon faintFolderImage; 
	File file;
	private static ImageIcon folderImage; 
	boolean included = true;
    AlbumObjectMetadata meta;
	private AlbumObject parent;
	private AlbumObject representingAlbumObject;

	static {
		// Both icons load relative to the explorer class. If that class cannot be found,
		// resolving it throws NoClassDefFoundError and this class fails to initialize.
		folderImage = new ImageIcon(JAlbumObject.class.getResource("images/folder_closed.png"));
		faintFolderImage = new ImageIcon(JAlbumObject.class.getResource("images/folder_closed_faint.png"));
	}

	/**
	 * Constructs a AlbumObjectImpl
	 * @param file the file
	 * @param parent the parent
	 * @param factory the factory
	 */
	AlbumObjectImpl(File file, AlbumObject parent, AlbumObjectFactory factory) {
		this.file = file;
		this.parent = parent;
		this.factory = factory;
		
		// A folder is represented by the engine's folder thumbnail file, or by nothing if that is
		// null. Any other file is represented by a sidecar with the same base name, e.g.
		// "IMG_1.JPG" by "IMG_1.THM" in the same folder.
		if(isFolder()) {
			File f = getFolderThumbnailFile();
			if(f!=null) representingAlbumObject = factory.createInstance(f);
		} else {
			File thumbFile = new File(file.getParentFile(), IO.baseName(file.getName()) + ".THM");
			// The equals check keeps a .THM file from naming itself as its own representative.
			if(!file.equals(thumbFile) && thumbFile.exists()) {
				representingAlbumObject = factory.createInstance(thumbFile);
			}
		}
	}

	/**
	 * Add a listener for a property change of a particular property
	 * @param propertyName the property name
	 * @param l the listener
	 */
	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		if (l == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new WeakPropertyChangeSupport();
		}
		changeSupport.addPropertyChangeListener(propertyName, l);
	}       

	/**
	 * Add a listener for a property change of any property
	 * @param l the listener
	 */
	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (l == null) {
			return;
		}
		if (changeSupport == null) {
			changeSupport = new WeakPropertyChangeSupport();
		}
		changeSupport.addPropertyChangeListener(l);
	}           

	/**
	 * Writes a JPEG comment to this file.
	 * @param comment a comment
	 * @throws IOException if writting the file fails
	 */
	private void doWriteJPEGComment(String comment) throws IOException {
		// The modification time is saved before rewriting so it can be put back after the copy.
		long lastModified=file.lastModified();
        
		JAlbumFrame parent = (JAlbumFrame) JAlbum.comp;
		StrippedJpeg jpeg = new StrippedJpeg(file);
		String encoding = parent.textEncoding.getSelectedItem().toString();
		// The encoding is static on StrippedJpeg. The selected encoding is active while the
		// comment is set; the final one, possibly UTF-8, is active during transform.
		StrippedJpeg.setEncoding(encoding);
		// UTF-8 is used when the preference asks for it or the comment cannot be represented in
		// the selected encoding.
		if (parent.writeUTF8.isSelected())
            encoding = "UTF-8";
		if (!StringCodec.isEncodable(comment, encoding))
            encoding = "UTF-8";
		jpeg.setComment(comment);
		StrippedJpeg.setEncoding(encoding);
		
		// The new JPEG is built in a temp file so a failed transform leaves the original
		// untouched.
		File tmpFile = File.createTempFile("JAlbum", "JPG");
		try {
			jpeg.transform(tmpFile.getAbsolutePath(), StrippedJpeg.COMMENT);
			
			// Don't risk it if the tmp file just contains a fraction of the original given
			if (tmpFile.length() < file.length() / 2)
				throw new IOException(Msg.getString("edit.commentWritingError"));
			
			// Copy tmp file to original file
			IO.copyFile(tmpFile, file);
			
			// When the time cannot be restored, the file and saved time go to the shared DateResetter.
			if(! file.setLastModified(lastModified))
				dateResetter.addFile(file, lastModified);
		} finally {
			tmpFile.delete();
		}
	}

	/**
	 * Equality is by wrapped File only.
	 */
	public boolean equals(Object o) {
		if(!(o instanceof AlbumObject)) return false;
		AlbumObjectImpl otherAO = (AlbumObjectImpl)o;
		return file.equals(otherAO.file);
	}

	/**
	 * Fire a property change event for the the property
	 * @param propertyName the property name
	 * @param oldValue the old value
	 * @param newValue the new value
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// Read once into a local so the null check and the fire use the same reference.
		WeakPropertyChangeSupport changeSupport = this.changeSupport;
		if (changeSupport == null) {
			return;
		}
		changeSupport.firePropertyChange(this, propertyName, oldValue, newValue);
	}
	
	/**
	 * Built once and cached until invalidate or setChildren. Excluded files are kept but marked
	 * not included. A non-folder returns null unless setChildren was called.
	 */
	public List getChildren() {
		if (isFolder() && children == null) {
			children = new LinkedList();
			FileCollection fc = new FileCollection(factory.engine, file);
			fc.useJAlbumOrdering(true);
			File[] files = fc.listFiles(factory.filter, true);
        
			for (int i = 0; i < files.length; i++) {
				AlbumObject ao = new AlbumObjectImpl(files[i], this, factory);
				if (fc.isExcluded(files[i]))
					ao.setIncluded(false);
				children.addLast(ao);
			}
		}
		return children;
	}

	public String getComment() {
		if (comment != null)
			return comment;
        
		// A missing or unreadable "descript" gives "" without caching, so it is read again next
		// time.
		if (isFolder()) {
			try {
				Map props = getFolderProperties();
				comment = (String) props.get("descript");
				return comment != null ? comment : "";
			} catch (IOException ex) {
				return "";
			}
		}

		// Loads meta, whose imageInfo the comment read below depends on.
		getMetadata();
		comment = factory.engine.readComment(file, parent.getFile(), meta.imageInfo);
		return comment;
	}

	public File getFile() {
		return file;
	}

	/**
	 * Gets the folder properties for this album object
	 * @return the folder properties
	 */
	private Map getFolderProperties() throws IOException {
		return AlbumBean.getFolderProperties(file);
	}

	/**
	 * Gets the thumbnail file for this folder
	 * @return file with the thumbnail to be used as representer for this folder.
	 */
	private File getFolderThumbnailFile() {
		return factory.engine.getFolderThumbnailFile(file);
	}

	/**
	 * Loaded lazily. Any failure is rethrown unchecked.
	 */
	public AlbumObjectMetadata getMetadata() {
		if (meta == null)
			try {
				meta = new AlbumObjectMetadata(file);
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		return meta;
	}

	public String getName() {
		return file.getName();
	}

	public AlbumObject getParent() {
		return parent;
	}

	/**
	 * Sources are tried in order: the representative or a generic icon for non-displayable files,
	 * then the embedded EXIF thumbnail, then an ImageIO reader thumbnail, then the full image
	 * scaled down. A failure in either thumbnail step falls through to the next.
	 */
	public ImageIcon getRepresentingIcon(Dimension bounds, boolean enlarge) throws IOException {
		if (!isDisplayableImage()) {
			ImageIcon repIcon = null;
			if (representingAlbumObject != null) {
				repIcon = representingAlbumObject.getRepresentingIcon(bounds, enlarge);
				if (isFolder() && !representingAlbumObject.isFolder()) {
					// Draw folder icon
					Image ri = repIcon.getImage();
					// Drawing needs an off-screen image, so the icon is first copied into a
					// buffered image. The faint folder is centered: a 32x32 overlay on 120x90
					// lands at (44, 29).
					ri = factory.engine.createBufferedImage(ri);
					Graphics g = ri.getGraphics();
					Image fi = faintFolderImage.getImage();
					g.drawImage(fi, (ri.getWidth(null) - fi.getWidth(null)) / 2, (ri.getHeight(null) - fi.getHeight(null)) / 2, null);
	
					repIcon = new ImageIcon(ri);	
				}
				return repIcon;
			}
	
			if (isFolder())
				repIcon = folderImage;
			else
                repIcon = new ImageIcon(FileFilters.getIconFor(file).toURL());
                
			return repIcon;
		}
        
		try {
			getMetadata();
			if (meta.imageInfo != null && meta.imageInfo.containsDirectory(ExifDirectory.class)) {
				Directory dir = meta.imageInfo.getDirectory(ExifDirectory.class);
				// Embedded EXIF thumbnail data
				byte[] rawImage = (byte[]) dir.getObject(ExifDirectory.TAG_THUMBNAIL_DATA);
				ImageIcon ii = new ImageIcon(rawImage);
				return RotationSupport.adjustOrientation(scaleToFit(ii, bounds, false, enlarge), file);
			}
		} catch (Exception ex) {}

        try {
            Iterator it = ImageIO.getImageReadersBySuffix(FileFilters.getExtensionOf(file));
            if (it.hasNext()) {
                ImageReader ir = (ImageReader)it.next();
                ImageInputStream iis = ImageIO.createImageInputStream(file);
                try {
                	ir.setInput(iis);
                	int minIndex = ir.getMinIndex();
                	if (ir.hasThumbnails(minIndex)) {
                		BufferedImage bi = ir.readThumbnail(minIndex, minIndex);
                		if (bi != null)
                			return RotationSupport.adjustOrientation(scaleToFit(new ImageIcon(bi), bounds, false, enlarge), file);
                	}
                } finally {
                	ir.dispose();
                	iis.close();
                }
            }
        } catch(Exception ex) {
        	ex.printStackTrace(System.err);
        }
		
        // Create a thumbnail from original
		ImageIcon ii = new ImageIcon(FileFilters.loadImage(file, factory.engine));
		return RotationSupport.adjustOrientation(scaleToFit(ii, bounds, false, enlarge), file);
	}

	/**
	 * Follows the chain of representatives. A folder without one gives null.
	 */
	public File getRepresentingIconFile() {
		if (representingAlbumObject != null)
			return representingAlbumObject.getRepresentingIconFile();
		if (isFolder())
			return null;
		return file;
	}

	public void invalidate() {
		children = null;
	}
	
	/**
	 * True whenever FileFilters has no dedicated icon for the file.
	 */
	public boolean isDisplayableImage() {
        return FileFilters.hasIcon(file)?false:true;
	}
	
	public boolean isFolder() {
		return file.isDirectory();	
	}

	public boolean isIncluded() {
		return included;
	}

	public Image loadImage() throws IOException {
		if (!isDisplayableImage())
			return null;
        
		BufferedImage im = FileFilters.loadImage(file, factory.engine);
		getMetadata();
		// Orientation is applied only when the stored pixels are wider than tall; other images are
		// returned unchanged.
		if (im.getWidth() > im.getHeight())
			return RotationSupport.adjustOrientation(im, file);
		else 
			return im;
	}

	/**
	 * Remove a listener for a property change of any property
	 * @param l the listener
	 */
	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (l == null || changeSupport == null) {
			return;
		}
		changeSupport.removePropertyChangeListener(l);
	}           

	// EXIF orientation values: 1 = top left, 6 = rotate 90 CW, 8 = rotate 270 CW
	public void rotateLeft() throws IOException {
		// Loads the metadata if needed. Only orientations 1 and 6 change; any other value leaves
		// the file as is.
		int r = RotationSupport.getOrientation(getMetadata().imageInfo);
		switch(r) {
			case 1:
				RotationSupport.setOrientation(8, file);
				break;
			case 6:
				RotationSupport.setOrientation(1, file);
				break;
		}
		// Metadata is dropped so the next getMetadata rereads the rewritten orientation.
		meta = null;
	}

	public void rotateRight() throws IOException {
		// Loads the metadata if needed. Only orientations 1 and 8 change.
		int r = RotationSupport.getOrientation(getMetadata().imageInfo);
		switch(r) {
 	    	case 1:
	    	    RotationSupport.setOrientation(6, file);
   		    	break;
 	    	case 8:
	    	    RotationSupport.setOrientation(1, file);
   		    	break;
   		}
		meta = null;
	}

	/**
	 * Scales the image icon, maintaining the relation between height and width
	 * @param boundingBox the maximum size bounding box, width * height, that
	 * the scaled icon should fit in.
	 * @param highQualityScaling boolean indicating whether or not high quality scaling should be used or not
	 * @param enlarge boolean indicating if the icon should be enlarged if it is smaller than the bounding box
	 * @return a scaled image that fits the box
	 */
	static ImageIcon scaleToFit(ImageIcon image, Dimension boundingBox, boolean highQualityScaling, boolean enlarge) {
		// The larger ratio decides the scale. For example, 400x300 into 120x120 gives 3.33 and
		// 2.5, so 120x90. With enlarge, 60x40 gives 0.5, so 120x80.
		int width = image.getIconWidth();
		int height = image.getIconHeight();
		if (!enlarge && width <= boundingBox.width && height <= boundingBox.height)
			return image;
        
		double widthScale = (double) width / (double) boundingBox.width;
		double heightScale = (double) height / (double) boundingBox.height;
		double maxScale = Math.max(widthScale, heightScale);
		int scaleType = highQualityScaling ? Image.SCALE_SMOOTH : Image.SCALE_FAST;
		int newWidth = (int) (width / maxScale);
		int newHeight = (int) (height / maxScale);
		return new ImageIcon(image.getImage().getScaledInstance(newWidth, newHeight, scaleType));
	}


	/**
	 * The list must be a LinkedList of AlbumObjectImpl. Its order becomes the row order of
	 * albumfiles.txt, and excluded entries get a "-" prefix.
	 */
	public void setChildren(List children) throws IOException {
		this.children = (LinkedList) children;
		// Create albumfiles.txt file which sets order and exclusion
		StringBuffer content = new StringBuffer();
		content.append("# This file is created by JAlbum. It sets custom file filtering and ordering for this image directory.\r\n");
		content.append("# Each row indicate a file and it's order. Files not listed here are added to the end of the album\r\n");
		content.append("# Rows beginning with \"-\" indicate excluded files.\r\n");
		content.append("# To revert to filename or date ordering, remove or rename this file\r\n");
		content.append("# Note: This file allows absolute paths to files and directories in other locations and thereby\r\n");
		content.append("# allows you to compile albums consisting of files from several different locations.\r\n");
		content.append("\r\n");
        
		Iterator it = children.iterator();
		while (it.hasNext()) {
			AlbumObjectImpl ao = (AlbumObjectImpl) it.next();
			if (!ao.isIncluded())
				content.append('-');
            
            // Files in this folder are written by name and files elsewhere by absolute path. Lines
            // end in CRLF.
            if(ao.file.getParentFile().equals(file))
				content.append(ao.getName()); 
			else
				content.append(ao.file.getAbsolutePath());
			
			content.append("\r\n");
		}
        
		File orderingFile = new File(file, AlbumBean.CUSTOM_ORDER_FILE);
		String textEncoding = factory.engine.isWriteUTF8() ? "UTF-8" : factory.engine.getTextEncoding();
        
		// Fall back to UTF-8 if the content can't be encoded
		String s = content.toString();
		if (!textEncoding.equals("UTF-8") && !StringCodec.isEncodable(s, textEncoding)) {
			textEncoding = "UTF-8";
		}
        
		IO.writeTextFile(s, orderingFile, textEncoding);
	}

	/**
	 * Associates the specified comment with the specified file
	 * @param comment the comment
	 * @param file the file
	 * @param oldFile the old name of the file, need not be set if it is the same
	 */
	static void setComment(String comment, File file, File oldFile) {
		// Comments live in comments.properties next to the file, keyed by file name. The file is
		// rewritten only when the comment differs. IO errors are printed, not thrown.
		try {
			File mapFile = new File(file.getParentFile(), "comments.properties");
			if (mapFile.exists()) {
				Map map = IO.readMapFile(mapFile);
				String oldComment = (String) map.get(file.getName());
				if (!comment.equals(oldComment)) {
					// On rename the entry under the old name is dropped, so the comment moves
					// rather than being duplicated.
					if (oldFile != null)
						map.remove(oldFile.getName()); 
					map.put(file.getName(), comment);
					IO.writeMapFile(map, mapFile);
				}
			} else {
				Map map = new HashMap();
				map.put(file.getName(), comment);
				IO.writeMapFile(map, mapFile);
			}
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Only the cached comment is compared, so a comment that was never loaded is always written.
	 * The change event is fired without waiting for the JPEG thread.
	 */
	public void setComment(String newComment) throws IOException {
        String oldComment = comment;
		if (newComment.equals(oldComment))
			return;
        
		if (isFolder()) {
			Map props = getFolderProperties();
			props.put("descript", newComment);
			setFolderProperties(props);
			comment = newComment;
		} else {
			setComment(newComment, file, null);
			comment = newComment;
            
			if (((JAlbumFrame) JAlbum.comp).prefsPanel.autoWriteCommentsToFile.isSelected()) {
				String ext = FileFilters.getExtensionOf(file);
				if (ext.equals("jpeg") || ext.equals("jpg"))
					new Thread("CommentWritingThread") {
						public void run() {
							// One write at a time per file; the comment is read under the lock, so
							// the last write carries the latest comment.
							try {
								synchronized (AlbumObjectImpl.this) {
									doWriteJPEGComment(comment);
								}
							} catch (IOException ex) {
								Debug.showErrorDialog(null, ex);
							}
						}
					}.start();
			}
		}
        
		// Let someone know we have changed
		firePropertyChange("comment", oldComment, newComment);
	}
	
	/**
	 * Sets the folder properties
	 * @param properties new properties
	 */
	private void setFolderProperties(Map properties) throws IOException {
		IO.writeMapFile(properties, new File(file, "meta.properties"));
	}
	
	public void setIncluded(boolean included) {
		this.included = included;
	}

	public void setMetadata(AlbumObjectMetadata metadata) throws IOException {
        // Only folders store anything, and only the title. A null title removes the key.
        if (isFolder()) {
            Map props = getFolderProperties();
            if (metadata.getTitle() != null)
    			props.put(AlbumObjectMetadata.FOLDER_TITLE, metadata.getTitle());
    		else
    			props.remove(AlbumObjectMetadata.FOLDER_TITLE);
            setFolderProperties(props);
		}
	}

	public boolean setName(String newName) {
		// The original extension is always kept: renaming "a.jpg" to "b.png" gives "b.jpg".
		File renamedFile = new File(file.getParentFile(), newName);
		if (!IO.extensionOf(newName).equals(IO.extensionOf(file)))
			renamedFile = new File(renamedFile.getParentFile(), IO.baseName(renamedFile) + "." + IO.extensionOf(file));
		// The comment is read before the rename, while the file can still be read under its old
		// name. If renameTo fails, nothing else changes and false is returned.
		String oldComment = getComment();
		if (file.renameTo(renamedFile)) {
			setComment(oldComment, renamedFile, file);
			file = renamedFile;
			return true;
		}
		return false;
	}
	
	/**
	 * "folderIconDirectory" is always cleared. The icon path is stored relative to this folder,
	 * and null removes it.
	 */
	public void setRepresentingIconFile(File f) {
		try {
            Map props = getFolderProperties();
			props.remove("folderIconDirectory");
			if (f == null) {
	    		props.remove("folderIcon");
				representingAlbumObject = null;
			} else {
    			props.put("folderIcon", IO.relativePath(f, file));
                // The representative is replaced before the properties are written, so a write
                // failure leaves memory and file out of step.
                representingAlbumObject = factory.createInstance(f);
			}
        	setFolderProperties(props);
		} catch (IOException ex) {
			ex.printStackTrace(System.err);
		}
	}

	public String toString() {
		return getName();	
	}
}
