package se.dradedex.jalbum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A few utility methods used during album generation
 */
public class AlbumUtils {

    /**
     * Prevents instantiation
     */
    private AlbumUtils() {
    }
    
    /**
     * Returns a map containing subsets of a properties object. The returned
     * properties are those that starts with prefix
     * @param props properties object to use
     * @param prefix prefix to use
     * @return map containing the subset with keys prefixed with prefix removed.
     */
    static Map getPrefixedVariables(Map props, String prefix) {
        // Keys lose the prefix, e.g. "skin.color" becomes "color", and values are stored as
        // strings. A key equal to the prefix maps to "".
        Map theMap = new HashMap();
        Iterator it = props.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry item = (Map.Entry)it.next();
            String name = item.getKey().toString();
            if(name.startsWith(prefix))
                theMap.put(name.substring(prefix.length()), item.getValue().toString());
        }
        return theMap;
    }

    /**
     * Returns a map containing subsets of a properties object. The returned
     * Map contains keys beginning with "skin."
     * @param props properties object to use
     * @return map containing the skin properties
     */
    public static Map getSkinVariables(Properties props) {
        // Properties is a Map. Its entrySet holds only its own entries, not defaults, so defaults
        // are not returned.
        return getPrefixedVariables(props, "skin.");
    }
    
    /**
     * Returns a map containing subsets of a properties object. The returned
     * Map contains keys beginning with "user."
     * @param props properties object to use
     * @return map containing the user properties
     */
    public static Map getUserVariables(Properties props) {
        return getPrefixedVariables(props, "user.");
    }
}
