package info.cqs.remotefs;

/**
 * Receives the progress of a transfer.
 */
public interface RemoteFSProgressMonitor {
	/**
	 * Called while a transfer runs; count is in bytes.
	 */
	public abstract void bytesTransferred(long count);
}
