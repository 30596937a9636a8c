package se.dradedex.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A HashMap whose toString does not recurse forever when the map holds itself,
 * directly or through other maps (variable maps hold current, previous and
 * next). A map that is already being printed further out is written as "{...}".
 */
public class PrintSafeHashMap extends HashMap {

    /**
     * The maps being printed by the toString calls running on this thread.
     */
    private static final ThreadLocal printing = new ThreadLocal();

    public PrintSafeHashMap() {
    }

    public PrintSafeHashMap(Map map) {
        super(map);
    }

    public String toString() {
        Map active = (Map) printing.get();
        // Only the outermost call creates the set and later removes it, so nested maps share it.
        boolean outermost = active == null;
        if(outermost) {
            // This uses identity, not equals, since a self-holding map's hashCode would recurse as
            // well.
            active = new IdentityHashMap();
            printing.set(active);
        }
        active.put(this, this);
        try {
            StringBuffer buf = new StringBuffer("{");
            for(Iterator it = entrySet().iterator(); it.hasNext(); ) {
                Map.Entry e = (Map.Entry) it.next();
                buf.append(e.getKey()).append('=');
                Object value = e.getValue();
                // A map already open further out is cut short here instead of being printed again.
                if(value instanceof Map && active.containsKey(value)) {
                    buf.append("{...}");
                } else if(value instanceof Map) {
                    // Marking this value lets a PrintSafeHashMap nested inside it cut a loop back
                    // to it.
                    active.put(value, value);
                    try {
                        buf.append(value);
                    } finally {
                        active.remove(value);
                    }
                } else {
                    buf.append(value);
                }
                if(it.hasNext()) buf.append(", ");
            }
            return buf.append('}').toString();
        } finally {
            active.remove(this);
            // The ThreadLocal is cleared so the thread keeps no reference to the printed maps.
            if(outermost) printing.remove();
        }
    }
}
