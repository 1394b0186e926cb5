package com.norvabex.collection;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Extends {@link LinkedList} with {@link SortedSet} functionality. This list
 * will keep its elements sorted upon all adds and will ignore duplicate
 * elements ({@link Comparable#compareTo(Object)} == 0).
 */
class SortedLinkedList<E extends Comparable<E>> extends LinkedList<E> implements ISortedSetList<E> {

	/**
	 * Binary search on a linked list still walks the nodes, so each add takes linear time.
	 */
	@Override
	public boolean add(final E elem) {
		final int addIndex = SortedSetListFactory.binarySearchForAdd(this, elem);
		if (addIndex >= 0) {
			super.add(addIndex, elem);
			return true;
		}
		return false;
	}

	/**
	 * A caller-chosen position could break the sort order.
	 */
	@Override
	public void add(final int index, final E elem) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each element goes through add, keeping order and dropping duplicates.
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
		return SortedSetListFactory.indexOf(this, elem);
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
