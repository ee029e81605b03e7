package com.talbero.control.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;

/**
 * Allows dynamic addition of {@link Iterable}s, whose contents will then be
 * part of the total list of objects this {@link Iterable} contains.
 */
public class ConcatenatedIterable<T> implements Iterable<T> {

	/**
	 * Initialize with an empty {@link LinkedList}.
	 */
	public ConcatenatedIterable() {
		this(new LinkedList<Iterable<T>>());
	}

	/**
	 * The queue is used directly and heads are removed during iteration, so the caller's queue
	 * empties as elements are consumed.
	 */
	public ConcatenatedIterable(@NotNull final Queue<Iterable<T>> inIterableQueue) {
		_iterableQueue = inIterableQueue;
	}

	/******************************** Iterable interface method **************************************/
	/* only 'iterator' is required.                                                                 */
	/************************************************************************************************/

	@Override
	public final Iterator<T> iterator() {
		// Every call returns the same iterator, so the contents can be traversed only once.
		return _iterator;
	}

	/************************************************************************************************/
	/* Extension                                                                                    */
	/************************************************************************************************/

	@SafeVarargs
	@NotNull
	public final ConcatenatedIterable<T> concatenate(@NotNull final Iterable<T>... inIterables) {
		// May be called during iteration. The new iterables are appended after those already
		// queued.
		_iterableQueue.addAll(Arrays.asList(inIterables));
		return this;
	}

	/************************************************************************************************/
	/* Support for 'iterator'                                                                       */
	/************************************************************************************************/

	private final Iterator<T> _iterator = new Iterator<T>() {
		@Override
		public boolean hasNext() {
			try {
				// An empty queue is reported through NoSuchElementException, which here means the
				// end of the elements.
				return getIterator().hasNext();
			} catch (NoSuchElementException noSuchElementException) {
				return false;  // no iterables left
			}
		}

		@Override
		public T next() {
			// Throws NoSuchElementException once the queue is empty.
			return getIterator().next();
		}

		@Override
		public void remove() {
			getIterator().remove();
		}

		/**
		 * Gets the iterator of the head of the queue. While the head iterable has no elements left,
		 * it is dequeued and the iterator of the new head is taken, so empty iterables in between
		 * are skipped.
		 *
		 * @return iterator of the current head iterable
		 * @throws java.util.NoSuchElementException if the queue is empty
		 */
		private Iterator<T> getIterator() {
			if (_iterableQueue.isEmpty()) {
				throw new NoSuchElementException();
			}

			if (_headIterator == null) {
				// iterator() is asked for once per head and the result kept, so iterables that
				// return a fresh iterator on each call are traversed correctly.
				_headIterator = _iterableQueue.peek().iterator();
			}

			// dequeue head Iterables while they are out of elements
			while (!_headIterator.hasNext()) {
				// The exhausted head is dropped, so the next call starts from the following
				// iterable.
				_iterableQueue.remove();
				_headIterator = null;

				// ensure there is a new head
				if (_iterableQueue.isEmpty()) {
					throw new NoSuchElementException();
				}
				_headIterator = _iterableQueue.peek().iterator();
			}

			return _headIterator;  // next iterator in the current list of queued iterables
		}

		private Iterator<T> _headIterator;
	};

	/**
	 * Stores the list of remaining iterables; the head is the one currently being iterated. It
	 * becomes empty as the enclosed iterators exhaust their elements.
	 */
	private final Queue<Iterable<T>> _iterableQueue;
}
