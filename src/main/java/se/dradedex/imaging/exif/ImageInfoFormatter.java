package se.dradedex.imaging.exif;

import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifDirectory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import se.dradedex.util.FormattedDate;

/**
 * This class is used to format values from an Exif record. The formatting is
 * done by TagFormatters. The user can add its own formatters using the put
 * method.
 */
public class ImageInfoFormatter
{
  protected static TagFormatter floatFormatter;
  protected static TagFormatter meterFormatter;
  protected static TagFormatter millimeterFormatter;
  protected static TagFormatter commentFormatter;
  protected static TagFormatter secondFormatter;

  /**
   * These formatters keep no state and are shared by all instances.
   */
  static
  {
    meterFormatter = new TagFormatter()
    {
      public Object format(Object data)
      {
        Rational distance = (Rational)data;
        return distance.floatValue() + "m";
      }
    };
    millimeterFormatter = new TagFormatter()
    {
      public Object format(Object data)
      {
        Rational distance = (Rational)data;
        return distance.floatValue() + "mm";
      }
    };

    floatFormatter = new TagFormatter()
    {
      public Object format(Object data)
      {
        // Accepts either a numeric string or a Rational. Any other type throws ClassCastException.
        if (data instanceof String)
          return new Float((String)data);
        Rational r = (Rational)data;
        return new Float(r.floatValue());
      }
    };

    commentFormatter = new TagFormatter()
    {
      public Object format(Object data)
      {
        return (""+data);
      }
    };

    secondFormatter = new TagFormatter()
    {
      public Object format(Object data)
      {
        Rational time = (Rational) data;
        Rational normalisedTime;
        // Exposures under one second are shown as 1/n using integer division. For example, 2/500
        // becomes 1/250. A zero numerator throws ArithmeticException, which format turns into
        // "N/A".
        if (time.getNumerator() < time.getDenominator())
          normalisedTime = new Rational(1,
                                        time.getDenominator() /
                                        time.getNumerator());
        else
          normalisedTime = new Rational(time.getNumerator() /
                                        time.getDenominator(), 1);
        // Only values below 0.3 use the fraction form. 1/3 is printed as "0.33333334s".
        if (time.floatValue() < 0.3f)
          return normalisedTime.toString() + "s";
        else
          return time.floatValue() + "s";
      }
    };
  }

  private Metadata info;

  protected TagFormatter dateFormatter;
  private DateFormat dateFormat;
  private HashMap ruleMap;

  public ImageInfoFormatter(Metadata info)
  {
    ruleMap = new HashMap();
    // Created per instance because it reads this instance's dateFormat. Strings that no pattern
    // parses are returned unchanged.
    dateFormatter = new TagFormatter()
    {
      public Object format(Object data)
      {
        String dateString = data.toString();
        Date d = parseExifDate(dateString);
        if (d!=null)
        {
          return new FormattedDate(d, ImageInfoFormatter.this.dateFormat);
        }
        return dateString;
      }
    };

    this.info = info;
    // put replaces any formatter already registered for the tag, so callers can override these
    // defaults afterwards.
    put(ExifDirectory.TAG_DATETIME_ORIGINAL, dateFormatter);
    put(ExifDirectory.TAG_DATETIME_DIGITIZED, dateFormatter);
    put(ExifDirectory.TAG_SUBJECT_DISTANCE, meterFormatter);
    put(ExifDirectory.TAG_MAX_APERTURE, floatFormatter);
    put(ExifDirectory.TAG_APERTURE, floatFormatter);
    put(ExifDirectory.TAG_EXPOSURE_TIME, secondFormatter);
    put(ExifDirectory.TAG_SHUTTER_SPEED, floatFormatter);
    put(ExifDirectory.TAG_FOCAL_LENGTH, millimeterFormatter);
    put(ExifDirectory.TAG_FNUMBER, floatFormatter);
    put(ExifDirectory.TAG_USER_COMMENT, commentFormatter);
    put(ExifDirectory.TAG_METERING_MODE, new TagFormatter()
    {
      public Object format(Object data)
      {
        switch ( ( (Integer) data).intValue())
        {
          case 5:
            return "Evaluative";
          case 2:
            return "Center-weighted averaging";
          case 3:
            return "Spot";
          default:
            return data.toString();
        }
      }
    });
    put(ExifDirectory.TAG_SENSING_METHOD, new TagFormatter()
    {
      public Object format(Object data)
      {
        switch ( ( (Integer) data).intValue())
        {
          case 0:
            return "Undefined";
          case 1:
            return "MonochromeArea";
          case 2:
            return "OneChipColorArea";
          case 3:
            return "TwoChipColorArea";
          case 4:
            return "ThreeChipColorArea";
          case 5:
            return "ColorSequentialArea";
          case 6:
            return "MonochromeLinear";
          case 7:
            return "ColorSequentialLinear";
          default:
            return data.toString();
        }
      }
    });
    put(ExifDirectory.TAG_FOCAL_PLANE_X_RES, floatFormatter);
    put(ExifDirectory.TAG_FOCAL_PLANE_Y_RES, floatFormatter);
    put(ExifDirectory.TAG_FOCAL_PLANE_UNIT, new TagFormatter()
    {
      public Object format(Object data)
      {
        switch ( ( (Integer) data).intValue())
        {
          case 1:
            return "None";
          case 2:
            return "Inch";
          case 3:
            return "Centimeter";
          case 4:
            return "Millimeter";
          case 5:
            return "Micrometer";
          default:
            return data.toString();
        }
      }
    });
  }

  public ImageInfoFormatter()
  {
    this(null);
  }

  /**
   * Format the value of a tag.
   *
   * @param tagType
   *                 The Exif tag type.
   * @return The unformatted value if no formatter is registered, the
   *         formatted value otherwise.
   */
  public Object format(int tagType) throws MetadataException
  {
    // info must be set. The no-argument constructor leaves it null until setMetadata is called.
    Directory dir = info.getDirectory(ExifDirectory.class);
    Object data = dir.getObject(tagType);
    return format(data, tagType);
  }

  /**
   * Format a data object with a TagFormatter corresponding to a Exif tag.
   *
   * @param data
   *                 The object to be formatted.
   * @param tagType
   *                 The exif tag type corresponding to the data object.
   * @return The formatted data, or the data object itself if no formatter
   *         is registered for the tagType.
   */
  public Object format(Object data, int tagType)
    throws MetadataException
  {
    try
    {
      // Null data becomes the empty string before any formatter is looked up, so formatters never
      // receive null.
      if (data==null)
      {
        return "";
      }

      TagFormatter tf = (TagFormatter) ruleMap.get(new Integer(tagType));
      if (tf == null)
        return data;
      return tf.format(data);
    }
    catch (java.lang.ArithmeticException ex)
    {
      return "N/A";
    }
  }

  public DateFormat getDateFormat()
  {
    return dateFormat;
  }

  public static void main(String args[]) throws Exception
  {
  }

  /**
   * Patterns are tried in order and the first that parses wins. Parsing is strict, so a day or
   * month out of range fails, but parse ignores trailing text, so longer patterns must come before
   * their date-only prefixes. For example, "yyyy:MM:dd" alone would accept "2004:05:06 10:20:30"
   * and drop the time. As "yyyy" reads two digits as a first-century year while "yy" reads four
   * digits as they are, a two-digit-year pattern with a time must come before a four-digit-year
   * pattern that reads the same date.
   * Returns null when no pattern matches.
   */
  public static Date parseExifDate(String exifDate)
  {
    String[] patterns = new String[]
        {
        "yyyy:MM:dd HH:mm:ss",
        "yyyy:MM:dd HH:mm",
        "dd-MM-yy HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "dd-MM-yyyy HH:mm:ss",
        "dd-MM-yyyy",
        "MM/dd/yy hh:mm a",
        "dd/MM/yyyy HH:mm:ss",
        "dd/MM/yyyy",
        "dd.MM.yy HH:mm",
        "dd.MM.yy",
        "dd.MM.yyyy",
        "yyyyMMdd HHmmss",
        "yyyyMMdd HHmm",
        "HH:mm:ss dd.MM.yyyy",
        "yyyy:MM:dd",
        "yyyy-MM-dd",
        "yyyyMMdd",
        "MM/dd/yy"};
    for (int i = 0; i < patterns.length; i++)
    {
      try
      {
        DateFormat parser = new SimpleDateFormat(patterns[i]);
        parser.setLenient(false);
        return parser.parse(exifDate);
      }
      catch (java.text.ParseException ex)
      {
      }
    }
    return null;
  }

  /**
   * Register a TagFormatter associated with a specific Exif tag.
   *
   * @param tagType
   *                 The Exif tag type.
   * @param tf
   *                 The formatter to register for the Exif tag type.
   */
  public void put(int tagType, TagFormatter tf)
  {
    ruleMap.put(new Integer(tagType), tf);
  }

  public void setDateFormat(DateFormat df)
  {
    this.dateFormat = df;
  }

  public void setMetadata(Metadata info)
  {
    this.info = info;
  }
}
