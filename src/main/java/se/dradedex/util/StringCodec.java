package se.dradedex.util;

import java.nio.charset.Charset;

/**
 * Character set checks for text.
 */
public class StringCodec {

    private StringCodec() {
    }

    /**
     * Returns true if every character of s can be written in the given
     * character set; false also when the character set is unknown.
     */
    public static boolean isEncodable(String s, String charset) {
        try {
            Charset cs = Charset.forName(charset);
            // A charset that can only decode answers false here instead of newEncoder throwing.
            return cs.canEncode() && cs.newEncoder().canEncode(s);
        } catch(IllegalArgumentException e) {
            return false;
        }
    }
}
