/*
 * Declares the operations of a remote file system session: opening it with server, user and
 * password, moving between directories, listing entries as RemoteFile objects, uploading a local
 * file, removing files and directories, and closing it. Port, passive mode, forced UTF-8 and a
 * progress monitor are settings read and written through it. Every method can throw
 * RemoteFSException, and those that talk to the server also IOException.
 */
package info.cqs.remotefs;

import java.io.File;
import java.io.IOException;

public interface RemoteFS {
	public abstract void connect(String server, String user, String password) throws IOException, RemoteFSException ;

	public abstract void createDirectory(String name) throws IOException, RemoteFSException ;

	public abstract void disconnect() throws IOException, RemoteFSException ;

	public abstract String getDirectory() throws RemoteFSException, IOException ;

	public abstract RemoteFile[] getFiles() throws IOException, RemoteFSException ;

	public abstract int getPort() throws RemoteFSException ;

	public abstract boolean isConnected() throws RemoteFSException ;

	public abstract boolean isForceUTF8() throws RemoteFSException ;

	public abstract boolean isPassiveMode() throws RemoteFSException ;

	/**
	 * The argument is a local java.io.File, not a remote path.
	 */
	public abstract void putFile(File file) throws IOException, RemoteFSException ;

	public abstract void removeDirectory(String name) throws IOException, RemoteFSException ;

	public abstract void removeFile(String filename) throws IOException, RemoteFSException ;

	public abstract void setDirectory(String directory) throws RemoteFSException, IOException ;

	public abstract void setForceUTF8(boolean force) throws RemoteFSException ;

	public abstract void setPassiveMode(boolean mode) throws RemoteFSException ;

	public abstract void setPort(int port) throws RemoteFSException ;

	public abstract void setProgressMonitor(RemoteFSProgressMonitor monitor) throws RemoteFSException ;

	public abstract void toParentDirectory() throws RemoteFSException, IOException ;
	

}
