// Stand-in for the JDK-internal JPEG codec (com.sun.image.codec.jpeg) removed in Java 7.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Decodes a JPEG stream with javax.imageio and reads its header markers into a JPEGDecodeParam.
 */
public class JPEGImageDecoder {
	private InputStream in;
	private byte[] data;
	private Param param;

	JPEGImageDecoder(InputStream in) {
		this.in = in;
	}

	public BufferedImage decodeAsBufferedImage() throws IOException, ImageFormatException {
		getJPEGDecodeParam();
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img == null)
			throw new ImageFormatException("No reader for this JPEG");
		return img;
	}

	public JPEGDecodeParam getJPEGDecodeParam() throws IOException, ImageFormatException {
		if (param == null) {
			data = in.readAllBytes();
			param = new Param(data);
		}
		return param;
	}

	/** The header read from the markers before the first SOS. */
	private static class Param implements JPEGDecodeParam {
		private List segments = new ArrayList(); // {marker, data} pairs
		private int components;
		private byte[] componentIds;
		private boolean jfif;
		private int adobeTransform = -1;

		Param(byte[] b) {
			if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8)
				throw new ImageFormatException("Not a JPEG file");
			int pos = 2;
			while (pos + 1 < b.length) {
				if ((b[pos] & 0xff) != 0xff)
					throw new ImageFormatException("Bad JPEG marker");
				int m = b[pos + 1] & 0xff;
				pos += 2;
				if (m == 0xff) { // fill byte
					pos--;
					continue;
				}
				if (m == 0xda || m == 0xd9)
					break;
				if (m == 0x01 || (m >= 0xd0 && m <= 0xd7))
					continue;
				if (pos + 2 > b.length)
					break;
				int len = ((b[pos] & 0xff) << 8 | (b[pos + 1] & 0xff)) - 2;
				if (len < 0 || pos + 2 + len > b.length)
					throw new ImageFormatException("Truncated JPEG marker");
				byte[] seg = new byte[len];
				System.arraycopy(b, pos + 2, seg, 0, len);
				pos += 2 + len;
				segments.add(new Object[] { Integer.valueOf(m), seg });
				if (m >= 0xc0 && m <= 0xcf && m != 0xc4 && m != 0xc8 && m != 0xcc && len >= 6) {
					components = seg[5] & 0xff;
					componentIds = new byte[components];
					for (int i = 0; i < components && 6 + 3 * i < len; i++)
						componentIds[i] = seg[6 + 3 * i];
				} else if (m == 0xe0 && len >= 5 && new String(seg, 0, 5).equals("JFIF\0")) {
					jfif = true;
				} else if (m == 0xee && len >= 12 && new String(seg, 0, 5).equals("Adobe")) {
					adobeTransform = seg[11] & 0xff;
				}
			}
		}

		public int getEncodedColorID() {
			switch (components) {
			case 1:
				return 1;
			case 3:
				if (jfif)
					return 3;
				if (adobeTransform >= 0)
					return adobeTransform == 0 ? 2 : 3;
				if (componentIds[0] == 'R' && componentIds[1] == 'G' && componentIds[2] == 'B')
					return 2;
				return 3;
			case 4:
				// Four components always give CMYK here, even with Adobe transform 2, which the
				// JDK codec reports as YCCK.
				return 4;
			default:
				return 0;
			}
		}

		public byte[][] getMarkerData(int marker) {
			List found = new ArrayList();
			for (int i = 0; i < segments.size(); i++) {
				Object[] s = (Object[]) segments.get(i);
				if (((Integer) s[0]).intValue() == marker)
					found.add(s[1]);
			}
			return found.isEmpty() ? null : (byte[][]) found.toArray(new byte[found.size()][]);
		}
	}
}
