package com.norvabex.collection;

import com.norvabex.util.Checker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * Extends {@link ArrayList} with {@link SortedSet} functionality. The values
 * are ordered by the given {@link Comparator}. This list will keep its elements
 * sorted upon all adds and will ignore duplicate elements
 * ({@link Comparator#compare(Object, Object)} == 0).
 */
final class SortedArrayListComparator<E> extends ArrayList<E> implements ISortedSetList<E> {
	/**
	 * Sets both the order and what counts as a duplicate: a compare result of 0 means the new
	 * element is rejected.
	 */
	private final Comparator<E> comparator;

	@SuppressWarnings("unchecked")
	SortedArrayListComparator(final int initialCapacity, final Comparator<E> comparator) {
		super(initialCapacity);
		this.comparator = Checker.notNull(comparator, "comparator");
	}

	/**
	 * Same rule as the Comparable variant, with order taken from the comparator.
	 */
	@Override
	public boolean add(final E elem) {
		final int addIndex = SortedSetListFactory.binarySearchForAdd(this, elem, comparator);
		if (addIndex >= 0) {
			super.add(addIndex, elem);
			return true;
		}
		return false;
	}

	@Override
	public void add(final int index, final E elem) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each element goes through add, so it is placed by the comparator and duplicates are dropped.
	 */
	@Override
	public boolean addAll(final Collection<? extends E> listToAdd) {
		return SortedSetListFactory.binarySearchAddAll(this, listToAdd);
	}

	@Override
	public boolean addAll(final int index, final Collection<? extends E> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOf(final Object elem) {
		return SortedSetListFactory.indexOf(this, elem, comparator);
	}

	/**
	 * No duplicates are kept, so this equals indexOf.
	 */
	@Override
	public int lastIndexOf(final Object elem) {
		return indexOf(elem);
	}

	@Override
	public E set(final int index, final E elem) {
		throw new UnsupportedOperationException();
	}

}
