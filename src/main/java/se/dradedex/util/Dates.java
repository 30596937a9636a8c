/*
 * Static date helpers for day differences and formatting; every string argument is parsed through
 * ImageInfoFormatter.parseExifDate, so it must be in a form that parser accepts.
 */
package se.dradedex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.dradedex.imaging.exif.ImageInfoFormatter;

public class Dates {
  private Dates() {}

  public static int dateDiff (char unit,
                              String testDate,
                              String refDate)
    throws IllegalArgumentException {
    return dateDiff (unit, toDate (testDate), toDate (refDate));
  }

  public static int dateDiff (char unit,
                              Date testDate,
                              String refDate)
    throws IllegalArgumentException {
    return dateDiff (unit, testDate, toDate (refDate));
  }

  public static int dateDiff (char unit,
                              String testDate,
                              Date refDate)
    throws IllegalArgumentException {
    return dateDiff (unit, toDate (testDate), refDate);
  }

  public static int dateDiff (char unit,
                              Date testDate,
                              Date refDate)
    throws IllegalArgumentException {
	// Only D or d is accepted as the unit. The millisecond difference is divided down to whole
	// days, truncating toward zero, so a test date 36 hours after the reference gives 1, and 36
	// hours before it gives -1.
	long testDateMillis = testDate.getTime();
	long refDateMillis = refDate.getTime();
	unit = Character.toUpperCase (unit);
	if (unit != 'D')
		throw new IllegalArgumentException ("Invalid date unit specified. "
			+ "Currently only 'D' (days) allowed");
	return (int)(((testDateMillis-refDateMillis)/1000/60/60/24));
  }

  public static String format (String dateString, String pattern) {
    return format (ImageInfoFormatter.parseExifDate (dateString), pattern);
  }

  public static String format (Date date, String pattern) {
    SimpleDateFormat df;
    // A null or empty pattern uses SimpleDateFormat's default pattern for the default locale.
    if (pattern != null && pattern.length () > 0)
      df = new SimpleDateFormat (pattern);
    else
      df = new SimpleDateFormat ();
    return df.format (date);
  }

  public static String format (String dateString) {
    return format (dateString, null);
  }

  public static String format (Date date) {
    return format (date, null);
  }

  /**
   * Prints a sample day difference and three formatted dates to standard output.
   */
  public static void main (String[] args) {
    System.out.println (Dates.dateDiff ('d',
                                        "10/29/03",
                                        Dates.now ()));
    System.out.println (Dates.format ("2003-10-15"));
    System.out.println (Dates.format (Dates.now ()));
    System.out.println (Dates.format (Dates.now (), "yyyy"));
  }

  public static Date now () {
    return new Date ();
  }

  public static Date toDate (long dateMillis) {
    return new Date (dateMillis);
  }

  public static Date toDate (String dateString) {
    return ImageInfoFormatter.parseExifDate (dateString);
  }
}
