package info.cqs.remotefs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * @description: Stellt die Dateien dar. 
 * Dient als Oberklasse für die verschiedenen FTP 
 * Typen.
 * Enthaelt Namen, Groesse und 
 * Erstellungs- und Modifikationsdatum der Datei.
 */

public abstract class RemoteFile  {
	
	protected Date creationDate;
    /**
     * Listing dates with a time of day carry no year, as in "Jan 5 13:45"; older entries carry a
     * year instead of a time, as in "Jan 5 2009".
     */
    private static String dateWithTimeFormat = "MMM d HH:mm";
    private static String dateWithYearFormat = "MMM d yyyy";
	
	protected Date modificationDate;

	/**
	 * Der Dateiname.
	 */
	protected String name;
	/**
	 * Bytelaenge der Datei.
	 */
	protected long size;

	protected RemoteFile() {
	}

	/**
	 * Gibt das Erstellungsdatum der Datei zurueck.
	 * 
	 * @return Datum der Erstellung der Datei.
	 */
	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Gibt das Modifikationsdatum der Datei zurueck.
	 * 
	 * @return Datum der letzten Modifikation der Datei.
	 */
	public Date getModificationDate() {
		return modificationDate;
	}

	/**
	 * Gibt den Namen der Datei oder des Verzeichnisses zurueck.
	 * 
	 * @return Der Dateiname / Verzeichnisname.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Methode um festzustellen, ob in diesem Objekt der
	 * Eintrag einer Datei oder eines Verzeichnis speichert.
	 * 
	 * @return true, falls der Eintrag zu einem Verzeichnis gehoert.
	 */
	public abstract boolean isDirectory();
	
	/**
	 * Methode um festzustellen, ob in diesem Objekt der
	 * Eintrag einer Datei oder eines Verzeichnis speichert.
	 * 
	 * @return true, falls der Eintrag zu einer Datei gehoert.
	 */
	public abstract boolean isFile();	

    /**
     * Parst ein Datum aus einem Verzeichniseintrag; Eintraege mit Uhrzeit
     * erhalten das aktuelle Jahr (oder das vorige, wenn das Datum sonst mehr als einen Tag in der
     * Zukunft laege), bei Fehlern wird das aktuelle Datum geliefert.
     */
    protected Date parseDate(String date) {
        // Any text containing a colon is read with the time pattern, and all other text with the
        // year pattern.
        try {
            SimpleDateFormat df = null;
            Date d = null;
            if (date.indexOf(":") >= 0) {
                // Month names are parsed as the English abbreviations that listings carry.
                df = new SimpleDateFormat(dateWithTimeFormat, Locale.ENGLISH);
                d = df.parse(date);
                // The parsed date has year 1970, so the current year replaces it; "Jan 5 13:45"
                // becomes 5 January of this year at 13:45, or of last year when that is more than
                // a day ahead, as "Dec 30 13:45" read in January.
                Calendar cal = Calendar.getInstance();
                int year = cal.get(Calendar.YEAR);
                cal.setTime(d);
                cal.set(Calendar.YEAR, year);
                if (cal.getTimeInMillis() > System.currentTimeMillis() + 24L * 60 * 60 * 1000)
                    cal.add(Calendar.YEAR, -1);
                d = cal.getTime();
            } else {
                df = new SimpleDateFormat(dateWithYearFormat, Locale.ENGLISH);
                d = df.parse(date);
            }
            return d;
        } catch (ParseException e) {
            // An unparsable date is never reported as an error; the caller gets the current time
            // instead. A null argument still throws NullPointerException.
            return new Date();
        }
    }

    /**
     * Returns the size of the file.
     * @return size of the file in bytes.
     */
    public long size() {
        return size;
    }

}
