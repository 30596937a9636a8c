package se.dradedex.jalbum;

import java.io.Serializable;

/**
 * A filter together with the stage it is applied at. Two nodes are equal when
 * they hold the same stage and equal filters.
 */
class JAFilterNode implements Serializable {
	JAFilter filter;
	int stage;

	JAFilterNode(JAFilter filter, int stage) {
		this.filter = filter;
		this.stage = stage;
	}

	public boolean equals(Object o) {
		if (!(o instanceof JAFilterNode))
			return false;
		JAFilterNode node = (JAFilterNode)o;
		// Two null filters count as equal, and the stages must match as well.
		return stage == node.stage && (filter == null ? node.filter == null : filter.equals(node.filter));
	}

	public int hashCode() {
		// This agrees with equals: equal stage and filter give equal hashes, and a null filter
		// adds 0.
		return 31 * stage + (filter == null ? 0 : filter.hashCode());
	}
}
