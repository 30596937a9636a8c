/*
 * Mirrors the local album output directory to a remote file system through RemoteFSBean; it can
 * also empty the remote album directory or test a connection. An upload optionally scans the
 * remote tree into nested maps, counts the files that need sending, and then walks the local tree
 * uploading each file. During the walk it fires started and finished events to listeners and
 * relays byte progress as the bean's progress monitor. Listeners abort by marking the event, which
 * makes the walk throw OperationAbortedException. The remote working directory is shared state
 * that the recursive walks move down into and back up from.
 */
package se.dradedex.jalbum;

import info.cqs.remotefs.RemoteFSBean;
import info.cqs.remotefs.RemoteFSException;
import info.cqs.remotefs.RemoteFSProgressMonitor;
import info.cqs.remotefs.RemoteFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import se.dradedex.util.IO;

public class UploadBean implements RemoteFSProgressMonitor {
	private int totalFiles;
	private int processedFiles;
	private AlbumBean engine;
	/**
	 * Copy-on-write list: add and remove replace the whole Vector, so the fire methods can iterate
	 * a snapshot without locking.
	 */
	transient private Vector uploadListeners;
	private RemoteFSBean remoteFSBean = new RemoteFSBean();
	/**
	 * Set only after connect succeeds in uploadAlbum, so the finally block never disconnects a
	 * connection that was not made.
	 */
	boolean connected = false;

	public UploadBean() {
	}
	public synchronized void addUploadListener(UploadListener l) {
		Vector v = uploadListeners == null ? new Vector(2) : (Vector)uploadListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			uploadListeners = v;
		}
	}

	/**
	 * Called by RemoteFSBean during transfers because uploadAlbum registers this bean as its
	 * progress monitor. The byte counts are passed on unchanged.
	 */
	public void bytesTransferred(long bytes) {
		fireBytesTransferred(bytes);
	}

	/**
	 * Counts the files that uploadAlbumDirectory will send, using the same filter and the same
	 * skip test, so totalFiles matches the overall count in its events. When remoteFiles is null,
	 * every file is counted.
	 */
	private int countFiles(File dir, Map remoteFiles) {
		int counter = 0;
		File[] filesDirs = dir.listFiles(new UploadFileFilter(engine.getIgnorePattern()));
		if (filesDirs == null)
			return 0;
		for (int i = 0; i < filesDirs.length; i++) {
			if (filesDirs[i].isDirectory()) {
				Map remoteDir = null;
				if (remoteFiles != null) {
					Object o = remoteFiles.get(filesDirs[i].getName());
					// A remote entry that is a file where the local entry is a directory gives no
					// sub-map, so everything below it is counted as new.
					if (o != null && o instanceof Map)
						remoteDir = (Map)o;
				}
				counter += countFiles(filesDirs[i], remoteDir);
			} else {
				if (remoteFiles != null) {
					Object o = remoteFiles.get(filesDirs[i].getName());
					if (o != null && o instanceof RemoteFile) {
						RemoteFile rf = (RemoteFile)o;
						if (identical(filesDirs[i], rf))
							continue;
					}
				}
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Empties remote directory, recursively
	 * 
	 * @param engine
	 * @throws RemoteFSException
	 * @throws IOException
	 * @throws ParameterException
	 */
	public void emptyRemoteAlbum(AlbumBean engine) throws ParameterException, RemoteFSException, IOException {
		try {
			remoteFSBean.setPassiveMode(engine.isPassiveMode());
			remoteFSBean.setPort(engine.getFtpPort());
			remoteFSBean.connect(engine.getFtpServer(), engine.getFtpUser(), engine.getFtpPassword());
			String remoteDir = IO.combinePaths(engine.getFtpWebDirectory(), engine.getRemoteDirectory(), '/');
			// An empty combined path would empty the directory the server starts in, so it is
			// refused before anything is deleted.
			if (remoteDir.length() <= 0)
				throw new ParameterException("Cannot delete ftp root (security)");
			remoteFSBean.setDirectory(remoteDir);
			// A single-step event (1 of 1) announces the cleaning phase, and the recursive call
			// checks this same object for an abort.
			AlbumBeanEvent eventObject = new AlbumBeanEvent(this, null, Msg.getString("upload.cleaningFilesInfo"), 1, 1, 1, 1);
			fireImageProcessingStarted(eventObject);
			emptyRemoteAlbum(eventObject);
		} finally {
			remoteFSBean.disconnect();
		}
	}

	/**
	 * Empties remote directory, recursively
	 * 
	 * @param eventObject
	 */
	private void emptyRemoteAlbum(AlbumBeanEvent eventObject) throws RemoteFSException, IOException {
		// Works in the current remote directory: each subdirectory is entered, emptied, left and
		// then removed, so the working directory ends where it began.
		RemoteFile[] files = remoteFSBean.getFiles();
		for (int i = 0; i < files.length; i++) {
			// Checked before each entry, so an abort leaves the remaining entries in place.
			if (eventObject.isAborted())
				throw new OperationAbortedException();
			if (files[i].isDirectory()) {
				remoteFSBean.setDirectory(files[i].getName());
				emptyRemoteAlbum(eventObject);
				remoteFSBean.toParentDirectory();
				remoteFSBean.removeDirectory(files[i].getName());
			} else {
				remoteFSBean.removeFile(files[i].getName());
			}
		}
	}

	protected void fireBytesTransferred(long bytes) {
		if (uploadListeners != null) {
			// Reading the field once gives a stable snapshot even if a listener is added or
			// removed during dispatch.
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((UploadListener)listeners.elementAt(i)).bytesTransferred(bytes);
			}
		}
	}

	protected void fireErrorOccured(Exception exception, File file) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((UploadListener)listeners.elementAt(i)).errorOccured(exception, file);
			}
		}
	}

	protected void fireImageProcessingFinished(AlbumBeanEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((UploadListener)listeners.elementAt(i)).imageProcessingFinished(e);
			}
		}
	}

	protected void fireImageProcessingStarted(AlbumBeanEvent e) {
		if (uploadListeners != null) {
			Vector listeners = uploadListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((UploadListener)listeners.elementAt(i)).imageProcessingStarted(e);
			}
		}
	}

	/**
	 * Compares a local file with a remote file and returns true if they look the same
	 * 
	 * @param local
	 * @param remote
	 * @return true if local and remote file have the same size, unless pages are always uploaded and the local file is a page
	 */
	private boolean identical(File local, RemoteFile remote) {
		// Only sizes are compared. For example, a 2048-byte local file and a 2048-byte remote file
		// count as identical, unless always-upload-pages is on and the name ends with the page
		// extension, in which case the file is sent again.
		return local.length() == remote.size() && (!engine.isAlwaysUploadPages() || !local.getName().endsWith(engine.getPageExtension()));
	}

	/**
	 * @return true if using secure ftp
	 */
	public boolean isSecure() {
		return remoteFSBean.isSecure();
	}

	private void myAssert(boolean test, String msg) throws ParameterException {
		if (!test)
			throw new ParameterException(msg);
	}

	public synchronized void removeUploadListener(UploadListener l) {
		if (uploadListeners != null && uploadListeners.contains(l)) {
			Vector v = (Vector)uploadListeners.clone();
			v.removeElement(l);
			uploadListeners = v;
		}
	}

	/**
	 * Builds a nested map of the current remote directory: file names map to RemoteFile, and
	 * subdirectories that also exist locally as directories map to another such map. It moves into
	 * each such remote directory and back, so the remote working directory must match dir when it
	 * is called.
	 */
	private Map scanRemoteFiles(File dir) throws RemoteFSException, IOException {
		File[] filesDirs = dir.listFiles(new UploadFileFilter(engine.getIgnorePattern()));
		Map localFiles = new HashMap();
		for (int i = 0; i < filesDirs.length; i++)
			localFiles.put(filesDirs[i].getName(), filesDirs[i]);

		Map remoteFiles = new HashMap();
		RemoteFile[] listing = remoteFSBean.getFiles();
		for (int i = 0; i < listing.length; i++) {
			RemoteFile remoteFile = listing[i];
			if (remoteFile.isFile()) // Force logic to deal with tricky case - local file is directory while remote is
										// not and so on...
				remoteFiles.put(remoteFile.getName(), remoteFile);
			else {
				// Remote directories with no local directory of the same name are left out, so the
				// upload never looks into them.
				File localFile = (File)localFiles.get(remoteFile.getName());
				if (localFile != null && localFile.isDirectory()) { // Recurse
					remoteFSBean.setDirectory(remoteFile.getName());
					remoteFiles.put(remoteFile.getName(), scanRemoteFiles(localFile));
					remoteFSBean.toParentDirectory();
				}
			}
		}
		return remoteFiles;
	}

	/**
	 * @param secure
	 *            force use of secure ftp
	 */
	public void setSecure(boolean secure) {
		this.remoteFSBean.setSecure(secure);
	}

	/**
	 * Method testConnection.
	 * 
	 * @param engine
	 * @throws IOException
	 * @throws RemoteFSException
	 */
	public void testConnection(AlbumBean engine) throws IOException, RemoteFSException {
		remoteFSBean.setSecure(engine.isSecureFtp());
		remoteFSBean.testConnection(engine.getFtpServer(), engine.getFtpUser(), engine.getFtpPassword());
	}

	/**
	 * Uploads the album output directory, skipping unchanged files unless fullUpdate is set.
	 */
	public void uploadAlbum(AlbumBean engine, boolean fullUpdate) throws ParameterException, RemoteFSException, IOException, OperationAbortedException {
		// Stored because the recursive helpers read the ignore pattern and page settings from it.
		this.engine = engine;
		File dir = engine.getInterpretedOutputDirectory();
		if (!dir.isDirectory())
			throw new IOException(Msg.getString("upload.outputDirectoryNotADirectoryError"));
		processedFiles = 0;
		connected = false;
		try {
			remoteFSBean.setSecure(engine.isSecureFtp());
			remoteFSBean.setProgressMonitor(this);
			remoteFSBean.setForceUTF8(engine.isFtpForceUTF8());
			remoteFSBean.setPassiveMode(engine.isPassiveMode());
			remoteFSBean.setPort(engine.getFtpPort());
			remoteFSBean.connect(engine.getFtpServer(), engine.getFtpUser(), engine.getFtpPassword());
			connected = true;
			String remoteDir = IO.combinePaths(engine.getFtpWebDirectory(), engine.getRemoteDirectory(), '/');
			// With an empty combined path, files go into the directory the server starts in.
			if (remoteDir.length() > 0)
				remoteFSBean.setDirectory(remoteDir);
			Map remoteFiles = null;
			// On a full update remoteFiles stays null, so counting and uploading skip no file.
			if (!fullUpdate) {
				AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, Msg.getString("upload.comparingFilesInfo"), 1, 1, 1, 1);
				fireImageProcessingStarted(eventObject);
				remoteFiles = scanRemoteFiles(dir);
			}
			// Counted after the scan and before uploading, so every event reports a fixed total.
			this.totalFiles = countFiles(dir, remoteFiles);
			uploadAlbumDirectory(dir, remoteFiles);
		} finally {
			if (connected)
				remoteFSBean.disconnect();
		}
	}

	private void uploadAlbumDirectory(File dir, Map remoteFiles) throws RemoteFSException, IOException, OperationAbortedException {
		File[] filesDirs = dir.listFiles(new UploadFileFilter(engine.getIgnorePattern()));
		for (int i = 0; i < filesDirs.length; i++) {
			if (filesDirs[i].isDirectory()) {
				// A failure to create is ignored, so the walk continues and enters the directory
				// whether it was just made or already existed.
				try {
					remoteFSBean.createDirectory(filesDirs[i].getName());
				} catch (RemoteFSException ex) {
				} // $$$ Should check that the directory didn't already exist (filename clash)
				remoteFSBean.setDirectory(filesDirs[i].getName());
				Map remoteDir = null;
				if (remoteFiles != null) {
					Object o = remoteFiles.get(filesDirs[i].getName());
					if (o != null && o instanceof Map)
						remoteDir = (Map)o;
				}
				uploadAlbumDirectory(filesDirs[i], remoteDir);
				remoteFSBean.toParentDirectory();
			} else {
				if (remoteFiles != null) {
					Object o = remoteFiles.get(filesDirs[i].getName());
					if (o != null && o instanceof RemoteFile) {
						RemoteFile rf = (RemoteFile)o;
						if (identical(filesDirs[i], rf))
							continue;
					}
				}
				// The arguments are the file's position and count within this directory, then its
				// position and the total across the whole upload. For example, the third of 5
				// files here, after 7 sent earlier, gives 3, 5, 8, totalFiles.
				AlbumBeanEvent eventObject = new AlbumBeanEvent(this, dir, filesDirs[i].getName(), i + 1, filesDirs.length, processedFiles + 1, totalFiles);
				fireImageProcessingStarted(eventObject);

				// Listeners can mark the event during either notification. The check before the
				// transfer avoids sending the file, and the check after stops before the next
				// file.
				if (eventObject.isAborted())
					throw new OperationAbortedException();

				remoteFSBean.putFile(filesDirs[i]);

				fireImageProcessingFinished(eventObject);

				if (eventObject.isAborted())
					throw new OperationAbortedException();

				// Incremented only after a completed transfer, so after an abort or a failing
				// putFile, processedFiles equals the number of files actually sent.
				processedFiles++;
			}
		}
	}
}
