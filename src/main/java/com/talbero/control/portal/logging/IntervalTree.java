package com.talbero.control.portal.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interval Tree using centered nodes.
 *
 * @param <T> type of data held on each of the intervals {@link Interval}.
 */
public class IntervalTree<T> {
	/**
	 * Root of the tree; each level is built out of a centered IntervalNode.
	 */
	@NotNull
	private IntervalNode<T> _head;

	/**
	 * Keep the list of intervals so that it can be
	 * rebuilt into an Interval Tree every time that
	 * it changes.
	 */
	@NotNull
	private final List<Interval<T>> _intervalList;

	/**
	 * Number of intervals in the last built tree.
	 */
	private int _size;

	/**
	 * Specifies if the overall data structure is in sync with its
	 * work list ({@link #_intervalList}), if true, direct access operations
	 * ({@code stab(...)}, {@code query(...)} can be called without having to
	 * rebuild the data structure.
	 */
	private boolean _isInSync;

	/**
	 * Create an empty instance.
	 */
	public IntervalTree() {
		// An empty tree starts in sync, so reads use the empty node and never build from an empty
		// list.
		_head = new IntervalNode<>();
		_intervalList = new ArrayList<>(0);
		_size = 0;
		_isInSync = true;
	}

	/**
	 * Build an instance given an initial
	 * list of intervals.
	 *
	 * @param inIntervalList list of intervals
	 *                       to initially build
	 *                       this Interval Tree on.
	 */
	public IntervalTree(@NotNull final List<Interval<T>> inIntervalList) {
		// An empty list throws IllegalArgumentException from the node constructor. The work list
		// is a separate list from the argument.
		_head = new IntervalNode<>(inIntervalList);
		_intervalList = new ArrayList<>(inIntervalList);
		_size = inIntervalList.size();
		_isInSync = true;
	}

	/**
	 * Retrieve the data of all the intervals
	 * that contain the given value {@code inValue}.
	 *
	 * @param inValue value to look for in the tree.
	 * @return list with the data of each interval
	 * that contains inValue.
	 */
	@NotNull
	public List<T> get(long inValue) {
		Iterable<Interval<T>> intervals = getIntervals(inValue);
		List<T> result = new ArrayList<>(0);

		for (Interval<T> interval : intervals) {
			// Data may be null for intervals built with null data, so the result can hold nulls.
			result.add(interval.getData());
		}

		return result;
	}

	/**
	 * Retrieve the data of all the intervals
	 * that intersect with the interval from {@code inStart} to {@code inEnd}.
	 *
	 * @return list with the data of each interval
	 * that intersects with the given interval.
	 */
	@NotNull
	public List<T> get(long inStart, long inEnd) {
		Collection<Interval<T>> intervals = getIntervals(inStart, inEnd);
		List<T> result = new ArrayList<>(intervals.size());

		for (Interval<T> interval : intervals) {
			result.add(interval.getData());
		}

		return result;
	}

	/**
	 * Retrieve a collection of all the intervals
	 * that contains the given value {@code inValue}.
	 *
	 * @param inValue value to look for in the tree.
	 * @return all the intervals in this subtree that contains inValue.
	 */
	@NotNull
	public List<Interval<T>> getIntervals(long inValue) {
		// The first read after an add rebuilds the whole tree from the work list. Later reads
		// reuse it until the next add.
		build();
		return _head.stab(inValue);
	}

	/**
	 * Retrieve a collection of all the intervals that intersect with the
	 * interval from {@code inStart} to {@code inEnd}.
	 *
	 * @return all the intervals in this tree that intersect with the given interval.
	 */
	@NotNull
	public List<Interval<T>> getIntervals(long inStart, long inEnd) {
		build();
		// Only the endpoints of the probe interval matter, so its data is null.
		return _head.query(new Interval<>(inStart, inEnd, null));
	}

	/**
	 * Add a new interval to the work list.
	 * This method does not affect direct access operations
	 * until {@link #build()} is called, or until an
	 * {@code stab(...)}, {@code query(...)} is performed (resulting
	 * in the {@link #build()} method being invoked as well,
	 * therefore making a one time rebuild possible for rather large
	 * interval lists.
	 */
	public void addInterval(@NotNull final Interval<T> inInterval) {
		_intervalList.add(inInterval);
		_isInSync = false;
	}

	/**
	 * Add a new interval to the work list.
	 * This method does not affect direct access operations
	 * until {@link #build()} is called, or until an
	 * {@code stab(...)}, {@code query(...)} is performed (resulting
	 * in the {@link #build()} method being invoked as well,
	 * therefore making a one time rebuild possible for rather large
	 * interval lists.
	 */
	public void addInterval(long inBegin, long inEnd, @NotNull final T inData) {
		_intervalList.add(new Interval(inBegin, inEnd, inData));
		_isInSync = false;
	}

	/**
	 * Check whether current tree is
	 * in sync with its inner work list.
	 *
	 * @return true if {@link #build()}
	 * has been run since the last
	 * modification to this instance,
	 * false otherwise.
	 */
	public boolean inSync() {
		return _isInSync;
	}

	/**
	 * Recompute the interval tree if out of sync
	 * with its work list.
	 */
	public void build() {
		// Only an add clears the sync flag and nothing removes from the list, so the list is never
		// empty when a rebuild runs.
		if (_isInSync) {
			return;
		}
		_head = new IntervalNode<>(_intervalList);
		_size = _intervalList.size();
		_isInSync = true;
	}

	/**
	 * Current built size of this interval.
	 *
	 * @return current built size of this interval.
	 */
	public int currentSize() {
		// This lags listSize until a build. After two adds to an empty tree, listSize is 2 and
		// currentSize is 0.
		return _size;
	}

	/**
	 * Current size of the list of interval,
	 * before they ar built.
	 *
	 * @return current list size.
	 */
	public int listSize() {
		return _intervalList.size();
	}

	@Override
	public String toString() {
		return nodeString(_head, 0);
	}

	@NotNull
	private String nodeString(@Nullable final IntervalNode<T> inNode, final int inLevel) {
		if (inNode == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder(256);
		for (int i = 0; i < inLevel; ++i) {
			sb.append(" ");
		}
		sb.append(inNode + "\n");
		sb.append(nodeString(inNode.getLeft(), inLevel + 1));
		sb.append(nodeString(inNode.getRight(), inLevel + 1));

		return sb.toString();
	}

}
