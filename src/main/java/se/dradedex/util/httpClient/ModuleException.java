/*
 * A checked exception for malformed or incomplete HTTP responses, with an optional message.
 */
package se.dradedex.util.httpClient;

public class ModuleException extends Exception {
	public ModuleException(String s) {
		super(s);
	}
	
	public ModuleException() {
		super();
	}
}
