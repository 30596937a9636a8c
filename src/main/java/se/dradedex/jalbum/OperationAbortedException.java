package se.dradedex.jalbum;

/**
 * Exception to indicate that an operation has been aborted.
 */
public class OperationAbortedException extends RuntimeException {

	/**
	 * Construct a new <code>OperationAbortedException</code> with a given detailed message.
	 * 
	 * @param msg
	 *            a detailed message
	 */
	public OperationAbortedException(String msg) {
		// Unchecked, so it can be thrown from listener-driven loops without declaring it.
		super(msg);
	}

	/**
	 * Construct a new <code>OperationAbortedException</code> without message.
	 */
	public OperationAbortedException() {
		super();
	}
}
