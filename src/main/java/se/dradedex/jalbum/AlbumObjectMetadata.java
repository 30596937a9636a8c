package se.dradedex.jalbum;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.util.IO;

/**
 * Metadata associated with an AlbumObject
 */
public class AlbumObjectMetadata
{
	/** Property name for folder title */
	public static final String FOLDER_TITLE = "title";

    /**
     * Milliseconds since the epoch, or 0 when no parsable original date exists.
     */
    long cameraDate;
	Metadata imageInfo;
	String title;

	/**
	 * Constructor
	 * @param f file for which the metadata is associated
	 */
	public AlbumObjectMetadata(File f) throws IOException {
		// For files, a JpegProcessingException leaves imageInfo null and cameraDate 0. For
		// folders, the title comes from meta.properties, and it stays null when that file or key
		// is missing.
		if (!f.isDirectory()) {
			try {
				imageInfo = JpegMetadataReader.readMetadata(f);
				if (imageInfo.containsDirectory(ExifDirectory.class)) {
					Directory exifDirectory = imageInfo.getDirectory(ExifDirectory.class);
					// Original date/time tag
					String sDate = exifDirectory.getString(ExifDirectory.TAG_DATETIME_ORIGINAL);
                    
					if (sDate != null) {
                        Date cd = ImageInfoFormatter.parseExifDate(sDate);
						if (cd != null)
							cameraDate = cd.getTime();
					}
				}
            } catch (JpegProcessingException ex) {
            }
		} else {
			Map props = getFolderProperties(f);
            title = (String)props.get(FOLDER_TITLE);
		}
	}

	/**
	 * Gets the camera date
	 * @return the camera date, in milliseconds since the epoch (see
     * java.util.Date()), or 0 if there is no camera date
	 */
	public long getCameraDate() {
		return cameraDate;
	}

	/**
	 * Gets the folder properties for an album object
	 * @param file folder
	 * @return the folder properties
	 * @throws IOException if reading the properties fails
	 */
	private Map getFolderProperties(File file) throws IOException {
        File mapFile = new File(file, "meta.properties");
        if (mapFile.exists())
            return IO.readMapFile(mapFile);
        else
            return new HashMap();
	}

	/**
	 * Gets the title of this folder
	 * @return the title of the folder or null if not set or the file is not a folder
     */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the title of this folder
	 * @param newTitle new title
     */
	public void setTitle(String newTitle) throws IOException {
		// Only changes memory; AlbumObjectImpl.setMetadata persists it to the folder.
		title = newTitle;
	}
}
