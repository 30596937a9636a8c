package se.dradedex.imaging.exif;

/**
 * Formats the value of one Exif tag for display.
 */
public interface TagFormatter
{
  /**
   * Returns the formatted form of a tag value.
   */
  public Object format(Object data);
}
