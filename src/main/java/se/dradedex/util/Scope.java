package se.dradedex.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Scope is a <code>Map</code> implementation that has a scope, used to store
 * names and their values. The scope has an outer scope (if the current
 * scope is not the global scope); names not in the current scope will be
 * searched in the outer scope.
 */
public class Scope implements Map {

    /**
     * The current scope.
     *
     * @see #push(java.util.Map)
     */
    protected Map map;

    /**
     * Outer (global) scope.
     *
     * @see #flatten()
     * @see #flattenCopy()
     * @see #remove(Map)
     */
    protected Scope outer;

    /**
     * Create an empty scope along its outer scope.
     * 
     * @param outer the outer scope
     */
    public Scope(Scope outer) {
        // this() allocates a new empty map for the inner level.
        this();
        this.outer = outer;
    }

    /**
     * Create a scope with some initial values. No outer scope is set.
     * 
     * @param map the initial values for the new scope
     */
    public Scope(Map map) {
        // The given map is used directly without a copy, so later changes to it show through this
        // scope.
        this.map = map;
    }

    /**
     * Create a scope with some initial values and an outer (global)
     * scope.
     *
     * @param map the initial values for the new scope
     * @param outer the outer (global) scope to search first for
     * names not in the new scope
     */
    public Scope(Map map, Scope outer) {
        this.map = map;
        this.outer = outer;
    }

    /**
     * Create an empty scope (no outer scope).
     */
    public Scope() {
        map = new PrintSafeHashMap();
    }

    /**
     * Clear mapping, but keep same outer scope.
     *
     * @see java.util.Map
     */
    public void clear() {
        map.clear();
    }

    /**
     * Return <code>true</code>, if the scope or any outer scope
     * contains a given name.
     *
     * @see java.util.Map
     */
    public boolean containsKey(Object key) {
        // Lookup goes inner-first and walks outward only on a miss.
        boolean contains = map.containsKey(key);
        if(!contains && outer != null) {
            return outer.containsKey(key);
        } else {
            return contains;
        }
    }

    /**
     * Return <code>true</code>, if the scope or any outer scope
     * contains a given value object.
     *
     * @see java.util.Map
     */
    public boolean containsValue(Object value) {
        boolean contains = map.containsValue(value);
        if(!contains && outer != null) {
            return outer.containsValue(value);
        } else {
            return contains;
        }
    }

    /**
     * Return a set of all name and value pairs in scope and outer
     * scopes.
     *
     * @see java.util.Map
     */
    public Set entrySet() {
        return flatten().entrySet();
    }

    /**
     * Return <code>true</code>, if the contents of the scope
     * is equal to the given <code>Map</code>. Note that scope must
     * be a <code>Map</code>, not a <code>Scope</code>.
     *
     * @see java.util.Map
     */
    public boolean equals(Object o) {
        // Only the current level is compared, and outer levels are ignored. Together with the
        // constant hashCode, this keeps equal scopes in the same hash bucket.
        return map.equals(o);
    }

    /**
     * Flatten the scope chain, and return a <code>Map</code> that
     * contains all names and values, where inner scope values will
     * be in the <code>Map</code> before outer (global) scope values,
     * thus shadowing them, so inner scopes can redefine (shadow)
     * outer scope values.
     *
     * @return A <code>Map</code> with all names and values for this
     * scope chain.
     * 
     * @see java.util.Map
     */
    public Map flatten() {
        // Without an outer scope the live map itself is returned, so changes to the result write
        // into this scope. With an outer scope, a new copy is returned.
        if(outer == null) {
            return map;
        } else {
            return flattenCopy();
        }
    }

    /**
     * Helper method for {@link #flatten()}.
     *
     * @see #flatten()
     */
    protected Map flattenCopy() {
        // The outermost level is copied first, and each inner level then overwrites it. For
        // example, outer {a=1,b=2} with inner {b=3} gives {a=1,b=3}.
        if(outer == null) {
            return new PrintSafeHashMap(map);
        } else {
            Map flatMap = outer.flattenCopy();
            flatMap.putAll(map);
            return flatMap;
        }
    }

    /**
     * Return the value of a name just like {@link #get(Object)}, but
     * search for the name in this scope and its outer scopes.
     *
     * @param key the name to search for
     * 
     * @see #get(Object)
     * @see java.util.Map
     */
    public Object get(Object key) {
        Object res = map.get(key);
        // A name stored with a null value counts as missing here, so the lookup falls through to
        // the outer value.
        if(res == null && outer != null) {
            res = outer.get(key);
        }
        return res;
    }
    
    /**
     * Return the current <code>Map</code>.
     *
     * @return the current <code>Map</code>
     */
    public Map getMap() {
        return map;
    }

    /**
     * Return the outer (global) scope.
     *
     * @return the outer (global) scope
     */
    public Scope getOuter() {
        return outer;
    }
    
    /**{@link java.util.Map}*/
    public int hashCode() {
        // A constant is consistent with equals, which depends on mutable contents, but every scope
        // lands in the same hash bucket.
        return 1;
    }

    /**
     * Return <code>true</code>, if the current <code>Map</code>
     * is empty. Outer scopes are not checked.
     *
     * @return <code>true</code>, if the current <code>Map</code>
     * is empty
     * @see java.util.Map
     */
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Return a <code>Set</code> of all names defined by searching
     * through the scope chain.
     *
     * @return a <code>Set</code> of defined names
     * @see java.util.Map
     */
    public Set keySet() {
        return flatten().keySet();
    }

    /**
     * Create a new scope, with this scope as outer scope, and the
     * given map as initial names and values.
     *
     * @param map the initial values for the new scope
     * @return the new scope
     * @see #map
     */
    public Scope push(Map map) {
        // A null map adds no level, so the same scope is returned.
        if(map == null) {
            return this;
        } else {
            return new Scope(map,this);
        }
    }

    /**
     * Add a name and a value to the current <code>Map</code> in this scope.
     * Will not search for object in outer scopes.
     * 
     * @param key name
     * @param value value
     * @return the previous value of the name
     * @see java.util.Map
     */
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    /**{@link java.util.Map}*/
    public void putAll(Map more) {
        if(more != null) {
            map.putAll(more);
        }
    }

    /**
     * Remove all mappings in a given scope from this scope (using pointer
     * comparison, <code>==</code>).
     *
     * @param map the scope to remove
     * @returns this scope, if map not found within this scope; and
     * the new "head" scope, if found
     */
    public Scope remove(Map map) {
        // Removing the head scope returns its outer scope as the new head. A scope further in is
        // unlinked in place, and the chain's head is returned.
        if(this == map) {
            return outer;
        }
        for(Scope scope=this; scope != null; scope=scope.outer) {
            if(scope.outer == map) {
                scope.outer = scope.outer.outer;
                return this;
            }
        }
        return this;
    }

    /**{@link java.util.Map}*/
    public Object remove(Object key) {
        return map.remove(key);
    }

    /**
     * Set the outer (global) scope.
     *
     * @param scope the outer/global scope
     */
    public void setOuter(Scope scope) {
        outer = scope;
    }

    /**
     * Return the current <code>Map</code> size, plus, if outer
     * is not <code>null</code>, the size of the outer scope.
     *
     * @return the current <code>Map</code> size, plus, if outer
     * is not <code>null</code>, the size of the outer scope
     * 
     * @see java.util.Map
     */
    public int size() {
        // Shadowed names are counted once per level. For example, inner {a} with outer {a,b} gives
        // 3, while keySet has 2 entries.
        return outer != null ? (map.size() + outer.size()) : map.size();
    }

    /**
     * Return a <code>String</code> representation of all values in this
     * scope.
     *
     * @return A String representing the contents of all values in this
     * scope.
     */
    public String toString() {
        return flatten().toString();
    }

    /**{@link java.util.Map}*/
    public Collection values() {
        return flatten().values();
    }
}
