// Stand-in for the JDK-internal JPEG codec (com.sun.image.codec.jpeg) removed in Java 7.
package com.sun.image.codec.jpeg;

/**
 * What the header of a decoded JPEG says: its colour encoding and its marker segments.
 */
public interface JPEGDecodeParam {
	/**
	 * Returns the colour encoding of the file: 1 gray, 2 RGB, 3 YCbCr, 4 CMYK, 0 unknown.
	 */
	int getEncodedColorID();

	/**
	 * Returns the data of every marker segment of the given type (e.g. 0xE1 for APP1, 0xFE for COM),
	 * in file order and without the length bytes, or null when the file has none.
	 */
	byte[][] getMarkerData(int marker);
}
