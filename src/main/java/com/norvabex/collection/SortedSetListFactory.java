package com.norvabex.collection;

import com.norvabex.util.Checker;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Search helpers shared by the sorted set lists, plus factory methods.
 */
public final class SortedSetListFactory {

	/**
	 * Adds one element at a time through the list's own add, so ordering and duplicate rejection
	 * apply. Returns true if at least one element went in; empty input returns false.
	 */
	@SuppressWarnings("unchecked")
	static final <E, C extends ISortedSetList<E>> boolean binarySearchAddAll(final C list,
			final Collection<? extends E> listToAdd) {
		Checker.notNull(listToAdd, "listToAdd");
		boolean changed = false;
		for (final Object elem : listToAdd) {
			if (list.add((E) elem)) {
				changed = true;
			}
		}
		return changed;
	}

	// - binary search without comparator
	static final <E extends Comparable<E>, C extends List<E>> int binarySearchForAdd(final C list,
			final E elem) {
		// Returns the insertion index, or -1 when an equal element is already present.
		Checker.notNull(elem, "elem");
		final int binarySearchResult = Collections.binarySearch(list, elem);
		return convertIndex(binarySearchResult);
	}

	// - binary search with comparator
	static final <E, C extends List<E>, CP extends Comparator<E>> int binarySearchForAdd(
			final C list, final E elem, final CP comparator) {
		// Same as above, with the comparator deciding order and equality.
		Checker.notNull(elem, "elem");
		final int binarySearchResult = Collections.binarySearch(list, elem, comparator);
		return convertIndex(binarySearchResult);
	}

	/**
	 * A negative search result only encodes an insertion point, so it becomes -1.
	 */
	static final <E extends Comparable<E>, C extends List<E>> int indexOf(final C list, final Object elem) {
		Checker.notNull(elem, "elem");
		@SuppressWarnings("unchecked")
		final int binarySearchResult = Collections.binarySearch(list, (E) elem);
		if (binarySearchResult >= 0) {
			return binarySearchResult;
		}
		return -1;
	}

	static final <E, C extends List<E>, CP extends Comparator<E>> int indexOf(final C list,
			final Object elem, final CP comparator) {
		Checker.notNull(elem, "elem");
		@SuppressWarnings("unchecked")
		final int binarySearchResult = Collections.binarySearch(list, (E) elem, comparator);
		if (binarySearchResult >= 0) {
			return binarySearchResult;
		}
		return -1;
	}

	/**
	 * Collections.binarySearch returns -(insertionPoint + 1) when the element is absent, e.g. -3
	 * means insert at index 2. A found index becomes -1, which add treats as a duplicate.
	 */
	private static final int convertIndex(final int binarySearchResult) {
		// if exists we return < 0
		if (binarySearchResult < 0) {
			final int addIndex = -(binarySearchResult + 1);
			return addIndex < 0 ? 0 : addIndex;
		}
		return -1;
	}

	/**
	 * A {@link SortedSet} implemented as an {@link ArrayList}. This list has
	 * known performance trade-offs. Some operations are fast (indexing and
	 * memory usage) and some things are slow (adding and removing items).
	 * 
	 * @param initialCapacity
	 *            Keep this as small as possible. This will size the backing
	 *            {@link ArrayList} and will take up that much memory.
	 */
	public static final <E extends Comparable<E>> ISortedSetList<E> mostMemoryOptimal(
			final int initialCapacity) {
		return new SortedArrayList<E>(initialCapacity);
	}

	/**
	 * Same as above, but order and duplicates come from the comparator instead of compareTo.
	 */
	public static final <E> ISortedSetList<E> mostMemoryOptimal(
			final int initialCapacity, final Comparator<E> comparator) {
		return new SortedArrayListComparator<E>(initialCapacity, comparator);
	}
}
