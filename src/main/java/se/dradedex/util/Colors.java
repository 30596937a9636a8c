package se.dradedex.util;

import java.awt.Color;

/**
 * Conversions of HTML colors.
 */
public class Colors {

    private Colors() {
    }

    /**
     * Parses an HTML color "#rrggbb" (the '#' may be left out) into an opaque Color.
     * @throws NumberFormatException if the text is no hexadecimal color
     */
    public static Color getHTMLColor(String htmlColor) {
        String hex = htmlColor.startsWith("#") ? htmlColor.substring(1) : htmlColor;
        // new Color(int) makes the color opaque, so "#ff8000" gives 255, 128, 0.
        return new Color(Integer.parseInt(hex, 16));
    }
}
