// Stand-in for the JDK-internal JPEG codec (com.sun.image.codec.jpeg) removed in Java 7.
package com.sun.image.codec.jpeg;

/**
 * Thrown when an image is not in a form the codec can handle.
 */
public class ImageFormatException extends RuntimeException {
	public ImageFormatException(String message) {
		super(message);
	}
}
