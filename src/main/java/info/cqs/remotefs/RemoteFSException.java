/*
 * Checked exception for remote file system failures, built with a message, a cause, both, or
 * neither.
 */
package info.cqs.remotefs;

public class RemoteFSException extends Exception {
	
	public RemoteFSException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteFSException(Throwable cause) {
		super(cause);
	}

	public RemoteFSException(String message) {
		super(message);
	}

	public RemoteFSException() {
		super();
	}

}
