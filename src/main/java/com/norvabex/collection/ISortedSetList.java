package com.norvabex.collection;

import java.util.Collection;

/** A {@link List} and {@link SortedSet} */
public interface ISortedSetList<E> extends Collection<E> {

	/**
	 * Position of the element in sort order, or -1 when absent.
	 */
	public int indexOf(Object o);
}
