package info.cqs.remotefs;

import info.cqs.remotefs.ftp.FtpAdapter;
import info.cqs.remotefs.sftp.SftpAdapter;

/**
 * Creates the RemoteFS implementation of a protocol.
 */
public class RemoteFSFactory {

	/**
	 * @param protocol "ftp" or "sftp"
	 * @return a new, unconnected RemoteFS for the protocol
	 * @throws RemoteFSException for any other protocol
	 */
	public static RemoteFS getRemoteFS(String protocol) throws RemoteFSException {
		// The literal is compared first, so a null protocol reaches the exception instead of
		// throwing NullPointerException.
		if ("ftp".equals(protocol))
			return new FtpAdapter();
		if ("sftp".equals(protocol))
			return new SftpAdapter();
		throw new RemoteFSException("Unknown protocol: " + protocol);
	}
}
