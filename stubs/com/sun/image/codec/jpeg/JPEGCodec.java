// Stand-in for the JDK-internal JPEG codec (com.sun.image.codec.jpeg) removed in Java 7.
package com.sun.image.codec.jpeg;

import java.io.InputStream;

/**
 * Creates JPEG decoders; decoding goes through javax.imageio.
 */
public class JPEGCodec {
	public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
		return new JPEGImageDecoder(in);
	}
}
