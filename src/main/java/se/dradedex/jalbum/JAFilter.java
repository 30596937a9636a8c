/*
 * Contract for image filters that take an image and a map of variables and return an image, with
 * numbered constants for the processing stages such as pre-scale, post-scale, close-ups and
 * thumbnails.
 */
package se.dradedex.jalbum;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Map;

public interface JAFilter extends Serializable {
    public static final int ALL_POSTSCALE_STAGE = 2;
    public static final int ALL_PRESCALE_STAGE = 1;
    public static final int CLOSEUPS_POSTSCALE_STAGE = 3;
    public static final int THUMBNAILS_POSTSCALE_STAGE = 5;
    public static final int THUMBNAILS_PRESCALE_STAGE = 4;
    public BufferedImage filter(BufferedImage img, Map vars);
    public String getDescription();
    public String getName();
}
