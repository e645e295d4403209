/*
 * Keeps insertion order in an ArrayDeque while a TreeSet mirrors the same elements, so offer can
 * reject a duplicate by compareTo, not equals, in logarithmic time.
 */
package com.lanvebex.lifecycle.collections;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A first in, first out queue that refuses an element equal (by compareTo) to one already queued.
 */
public class DistinctQueue<E extends Comparable<? super E>> extends AbstractQueue<E> {
	private final ArrayDeque<E> elements = new ArrayDeque<>();
	private final TreeSet<E> queued = new TreeSet<>();

	@Override
	public boolean offer(E element) {
		// A rejected duplicate leaves both collections untouched, so the queue keeps the order of
		// first insertion.
		if (!queued.add(element))
			return false;
		elements.add(element);
		return true;
	}

	@Override
	public boolean add(E element) {
		return offer(element);
	}

	@Override
	public E poll() {
		E element = elements.poll();
		// Removing it from the set on poll lets an equal element be queued again later.
		if (element != null)
			queued.remove(element);
		return element;
	}

	@Override
	public E peek() {
		return elements.peek();
	}

	@Override
	public int size() {
		return elements.size();
	}

	@Override
	public Iterator<E> iterator() {
		return Collections.unmodifiableCollection(elements).iterator();
	}
}
