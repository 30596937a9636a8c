package se.dradedex.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Replaces <code>$name</code> variables in a text with their values. A variable
 * is matched by the longest added name that starts it, so with "style" and
 * "styleFile" added, "$styleFile" takes the value of "styleFile", and with only
 * "style" added, "$style.css" gives the value of "style" followed by ".css".
 * Names may contain dots ("$text.title"). Unknown variables and "${...}" are
 * left as they are. The text is split by {@link Template}.
 */
public class Replacer {

    /**
     * Keys are stored without the leading "$", so add("$title", …) and add("title", …) set the
     * same variable.
     */
    private Map values = new HashMap();

    /**
     * Maps each key that Template finds to the value of the longest added
     * name it starts with, followed by the rest of the key.
     */
    private Map longestMatch = new AbstractMap() {
        // Iteration sees only the added names; containsKey and get below answer by longest prefix
        // instead.
        public Set entrySet() {
            return values.entrySet();
        }

        public boolean containsKey(Object key) {
            return longestName((String) key) != null;
        }

        public Object get(Object key) {
            String name = longestName((String) key);
            if(name == null) return null;
            // Worked example: with "style" = "a" added, key "style.css" gives "a" + ".css" =
            // "a.css".
            return values.get(name) + ((String) key).substring(name.length());
        }
    };

    /**
     * Adds a variable.
     * @param name the variable with its prefix, for example "$title"
     * @param value the text it is replaced with
     */
    public void add(String name, String value) {
        values.put(name.startsWith("$") ? name.substring(1) : name, value);
    }

    /**
     * Returns the text with every known variable replaced.
     */
    public String replace(String text) {
        // Template is handed the prefix map, so a key needs only to start with an added name to be
        // replaced.
        return new Template(text, '$').toString(longestMatch);
    }

    private String longestName(String key) {
        // Shortest-last order makes "styleFile" win over "style". An empty key never enters the
        // loop and gives null.
        for(int i=key.length(); i>0; i--) {
            String name = key.substring(0, i);
            if(values.containsKey(name)) return name;
        }
        return null;
    }
}
