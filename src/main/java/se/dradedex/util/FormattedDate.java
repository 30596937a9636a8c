/*
 * A Date whose toString formats it with the given DateFormat, so string concatenation shows that
 * format, while time and comparisons stay those of Date.
 */
package se.dradedex.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Date that is formatted with a specific DateFormat
 */
public class FormattedDate extends Date {

	DateFormat df;

	public FormattedDate(long time, DateFormat df) {
		super (time);
		this.df = df;
	}

	public FormattedDate(Date date, DateFormat df) {
		super (date.getTime ());
		this.df = df;
	}

	public String toString () {
		return df.format (this);
	}
}
