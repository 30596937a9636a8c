package se.dradedex.jalbum;

/**
 * Exception to indicate an invalid parameter.
 */
public class ParameterException extends Exception {

	/**
	 * Construct a new <code>ParameterException</code> with a given detailed message.
	 * 
	 * @param msg
	 *            a detailed message
	 */
	public ParameterException(String msg) {
		// Checked; thrown when engine settings fail validation, such as an empty remote path.
		super(msg);
	}

	/**
	 * Construct a new <code>ParameterException</code> without message.
	 */
	public ParameterException() {
		super();
	}
}
