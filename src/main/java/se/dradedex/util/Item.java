/*
 * Pairs a stored value with a shown item for combo boxes: toString shows the item, while equals
 * and hashCode use only the value, so an Item equals any object equal to its value, which
 * BeanBinder relies on to select entries.
 */
package se.dradedex.util;

import java.io.Serializable;

/**
 * An item. Use this in comboboxes to have a value / item style system
 */
public class Item implements Serializable,Comparable {
	public Object item;
	public Object value;

	public Item (Object value, Object item) {
		this.value = value;
		this.item = item;
	}

	public Item (Object item) {
		this.value = this.item = item;
	}

	/**
	 * Orders by item, which must be Comparable; this sorts before any object that is not an Item.
	 */
	public int compareTo (Object o) {
		if (o instanceof Item) {
			Comparable me = (Comparable)item;
			return me.compareTo (((Item)o).item);
		} else {
			return -1;
		}
	}

	public boolean equals (Object o) {
		if (o instanceof Item)
			return value.equals (((Item)o).value);
		else
			return value.equals (o);
	}

	public int hashCode () {
		return value.hashCode ();
	}

	public String toString () {
		return item.toString ();
	}
}
