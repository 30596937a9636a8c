// Stand-in for the image-info class under the package name the code imports: it extends the
// served org.devlib.schmidt.imageinfo.ImageInfo and adds only a comment encoding.
package marcoschmidt;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Image info whose comments are decoded in a chosen charset.
 */
public class ImageInfo extends org.devlib.schmidt.imageinfo.ImageInfo {
	private Charset encoding = StandardCharsets.ISO_8859_1;

	/**
	 * Sets the charset comments are decoded in.
	 */
	public void setEncoding(String encoding) {
		this.encoding = Charset.forName(encoding);
	}

	/**
	 * Returns a comment decoded in the set charset. The served class turns each comment byte
	 * into one char (ISO-8859-1), so the bytes are got back exactly and decoded again.
	 */
	public String getComment(int index) {
		String comment = super.getComment(index);
		if (comment == null)
			return null;
		return new String(comment.getBytes(StandardCharsets.ISO_8859_1), encoding);
	}
}
