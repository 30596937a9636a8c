package se.dradedex.explorer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most a given number of entries. When full, putting a new key drops the entry
 * used least recently (by get or put). All methods are synchronized.
 */
class Cache {
	private final Map map;

	public Cache(final int capacity) {
		// Access order makes get move an entry to the end, so the eldest entry is the least
		// recently used.
		map = new LinkedHashMap(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry eldest) {
				// Checked after each put: with capacity 10, the eleventh key drops the eldest
				// entry.
				return size() > capacity;
			}
		};
	}

	public synchronized void clear() {
		map.clear();
	}

	/**
	 * Null when the key is not held; a hit makes the entry the most recently used.
	 */
	public synchronized Object get(Object key) {
		return map.get(key);
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, value);
	}
}
