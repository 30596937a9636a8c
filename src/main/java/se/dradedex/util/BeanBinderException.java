/*
 * Unchecked exception from BeanBinder that keeps its own cause, returned by getCause, and
 * optionally the Swing component whose value a setter rejected.
 */
package se.dradedex.util;

import javax.swing.JComponent;

/**
 * Thrown by BeanBinder.setProperties() 
 */
public class BeanBinderException extends RuntimeException {
    private Throwable cause;
    /**
     * Null when built with the two-argument constructor.
     */
    private JComponent component;

    public BeanBinderException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    public BeanBinderException(String msg, Throwable cause, JComponent component) {
        super(msg);
        this.cause = cause;
        this.component = component;
    }

    public Throwable getCause() {
        return cause;
    }

    public JComponent getComponent() {
        return component;
    }
}
