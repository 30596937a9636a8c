package se.dradedex.tags;

/**
 * Raised when a template element or script cannot be processed; the message
 * describes the error.
 */
public class ElementException extends Exception {

    /**
     * Only a message is kept; no cause is attached.
     */
    public ElementException(String message) {
        super(message);
    }
}
