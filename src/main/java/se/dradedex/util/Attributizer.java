/*
 * Turns the properties that PropertyBinder reads from a JComponentHolder into one key=value
 * string, with separators and value quoting set by three flags.
 */
package se.dradedex.util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Attributizer {

    boolean commas = true;

    boolean spaces = true;

    JComponentHolder target;

    boolean quotes = false;

    public Attributizer(boolean commas, boolean spaces, boolean quotes) {
        this.commas = commas;
        this.spaces = spaces;
        this.quotes = quotes;
    }

    /**
     * Keeps the default flags: a comma and a space between pairs, and values unquoted. The
     * three-flag constructor leaves target null, so getAttributes returns "" until setTarget is
     * called.
     */
    public Attributizer(JComponentHolder target) {
        super();
        this.target = target;
    }

    public Attributizer() {
        super();
    }

    public String getAttributes() {
        if (target == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        Properties prop = PropertyBinder.getProperties(target);
        Iterator i = prop.entrySet().iterator();
        boolean first = true;
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            if (!first) {
                if (commas) {
                    b.append(',');
                }
                if (spaces) {
                    b.append(' ');
                }
            } else {
                first = false;
            }
            // Example: with the defaults, properties a=1 and b=2 give "a=1, b=2". Pair order
            // follows the Properties table's iteration and is not fixed.
            b.append(e.getKey() + "=");
            if (quotes) {
                b.append('"');
            }
            b.append(e.getValue());
            if (quotes) {
                b.append('"');
            }
        }
        return b.toString();
    }

    public void setTarget(JComponentHolder target) {
        this.target = target;
    }

}
