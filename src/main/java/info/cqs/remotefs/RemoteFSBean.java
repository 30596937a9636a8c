/*
 * Forwards every RemoteFS call to one implementation, created lazily and chosen by the secure
 * flag. On first use getRemoteFS asks RemoteFSFactory for "ftp" when secure is false and "sftp"
 * when it is true, then reuses that instance. Changing the flag drops the instance, so the next
 * call starts on a fresh one and settings such as port or passive mode made earlier do not carry
 * over; set secure before anything else. testConnection chains connect, isConnected and disconnect
 * as a one-shot check.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;

public class RemoteFSBean implements RemoteFS {
	/**
	 * Null until first use, and null again after setSecure changes the flag; only getRemoteFS
	 * fills it.
	 */
	private RemoteFS remoteFS = null;
	private boolean secure = false;
	
	public void connect(String server, String user, String password)
			throws IOException, RemoteFSException {
		getRemoteFS().connect(server, user, password);
		
	}

	public void createDirectory(String name) throws IOException,
			RemoteFSException {
		getRemoteFS().createDirectory(name);
		
	}

	public void disconnect() throws IOException, RemoteFSException {
		getRemoteFS().disconnect();
		
	}

	public String getDirectory() throws IOException, RemoteFSException {
		return getRemoteFS().getDirectory();
	}

	public RemoteFile[] getFiles() throws IOException, RemoteFSException {
		return getRemoteFS().getFiles();
	}

	public int getPort() throws RemoteFSException {
		return getRemoteFS().getPort();
	}

	/**
	 * If the factory throws, the exception propagates before the assignment, so the field stays
	 * null and the next call asks the factory again.
	 */
	private RemoteFS getRemoteFS() throws RemoteFSException {
		if (remoteFS==null) {
			if (secure == false) {
				remoteFS = RemoteFSFactory.getRemoteFS("ftp");
			} else {
				remoteFS = RemoteFSFactory.getRemoteFS("sftp");
			}
		}
		return remoteFS;
	}

	public boolean isConnected() throws RemoteFSException {
		return getRemoteFS().isConnected();
	}

	public boolean isForceUTF8() throws RemoteFSException {
		return getRemoteFS().isForceUTF8();
	}

	public boolean isPassiveMode() throws RemoteFSException {
		return getRemoteFS().isPassiveMode();
	}

	public boolean isSecure() {
		return secure;
	}

	public void putFile(File file) throws IOException, RemoteFSException {
		getRemoteFS().putFile(file);
		
	}

	public void removeDirectory(String name) throws IOException,
			RemoteFSException {
		getRemoteFS().removeDirectory(name);
		
	}

	public void removeFile(String filename) throws IOException,
			RemoteFSException {
		getRemoteFS().removeFile(filename);
		
	}

	public void setDirectory(String directory) throws IOException,
			RemoteFSException {
		getRemoteFS().setDirectory(directory);
		
	}

	public void setForceUTF8(boolean force) throws RemoteFSException {
		getRemoteFS().setForceUTF8(force);
		
	}

	public void setPassiveMode(boolean mode) throws RemoteFSException {
		getRemoteFS().setPassiveMode(mode);
		
	}

	public void setPort(int port) throws RemoteFSException {
		getRemoteFS().setPort(port);
		
	}

	public void setProgressMonitor(RemoteFSProgressMonitor monitor)
			throws RemoteFSException {
		getRemoteFS().setProgressMonitor(monitor);
		
	}

	public void setSecure(boolean sec) {
		// Only a real change discards the instance, while setting the same value keeps the current
		// one with its settings. This method does not call disconnect on the instance it drops.
		if (sec!=secure) remoteFS=null;
		secure = sec;
	}

	/**
	 * Connects, requires isConnected to report true, disconnects, then requires it to report
	 * false. A failed check throws RemoteFSException, and an IOException from connect or
	 * disconnect passes through unchanged.
	 */
	public void testConnection(String server, String user, String password)
			throws IOException, RemoteFSException {
		connect(server, user, password);
		if (!isConnected()) {
			throw new RemoteFSException("Not connected to server");
		}
		disconnect();
		if (isConnected()) {
			throw new RemoteFSException("Still connected to server");
		}
	}

	public void toParentDirectory() throws RemoteFSException, IOException {
		getRemoteFS().toParentDirectory();
	}

}
