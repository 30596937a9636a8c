package se.dradedex.jalbum;

/**
 * Listens to an upload: the album events, plus the bytes sent of the current file.
 */
public interface UploadListener extends AlbumBeanListener {
	/**
	 * How bytes is counted depends on the transfer; UploadProgressDialog handles both ways.
	 */
	public void bytesTransferred(long bytes);
}
