/*
 * An IOException raised when a URL scheme other than http is requested, with the scheme as its
 * message.
 */
package se.dradedex.util.httpClient;

import java.io.IOException;

public class ProtocolNotSuppException extends IOException {
	public ProtocolNotSuppException(String s) {
		super(s);
	}
	
	public ProtocolNotSuppException() {
		super();
	}
}
