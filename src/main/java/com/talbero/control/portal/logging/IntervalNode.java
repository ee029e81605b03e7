package com.talbero.control.portal.logging;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node for a centered Interval Tree.
 *
 * @param <T> type of data held on each of the intervals.
 */
public class IntervalNode<T> {
	/**
	 * Represent the intervals being held on this node.
	 */
	@NotNull
	private final SortedMap<Interval<T>, List<Interval<T>>> _intervals;

	/**
	 * Center value for the intervals on this node.
	 * Represent a midpoint on an overall interval list on each level of this tree.
	 */
	private long _center;

	/**
	 * Left subtree, holding all intervals whose end values
	 * are lower than {@link #_center}.
	 */
	@Nullable
	private IntervalNode<T> _leftNode;

	/**
	 * Right subtree, holding all intervals whose start values
	 * are greater than {@link #_center}.
	 */
	@Nullable
	private IntervalNode<T> _rightNode;

	/**
	 * Build an empty node.
	 */
	public IntervalNode() {
		// An empty node holds no intervals and has no children, so stab and query on it return an
		// empty list.
		_intervals = new TreeMap<>();
		_center = 0;
		_leftNode = null;
		_rightNode = null;
	}

	/**
	 * Build an instance given the list of {@link Interval} that it is
	 * to hold.
	 *
	 * @param inIntervalList intervals to be stored on this node.
	 */
	public IntervalNode(@NotNull final Iterable<Interval<T>> inIntervalList) {
		// Rejects an empty list with IllegalArgumentException. The list is iterated twice more
		// below, so it must yield the same elements each time.
		Preconditions.checkArgument(inIntervalList.iterator().hasNext(), "interval list is empty");

		_intervals = new TreeMap<>();

		// Build a SortedSet with both start/end endpoints within the inIntervalList intervals.
		SortedSet<Long> endpoints = new TreeSet<>();
		for (Interval<T> interval : inIntervalList) {
			endpoints.add(interval.getStart());
			endpoints.add(interval.getEnd());
		}

		// Use the median of the endpoints as this node's center; the set is not empty here,
		// so the median is never null.
		long median = Preconditions.checkNotNull(getMedian(endpoints));
		// The median is an endpoint of some interval, and that interval stays on this node. Each
		// child list is therefore strictly smaller than this one, which ends the recursion.
		_center = median;

		// Intervals to be passed on to the left and right subtrees.
		List<Interval<T>> left = new ArrayList<>(0);
		List<Interval<T>> right = new ArrayList<>(0);

		// Partition interval list into interval nodes,
		// and smaller sets for creating children nodes.
		for (Interval<T> interval : inIntervalList) {
			// With center 5, [1, 4] goes left, [6, 9] goes right, and [2, 5] and [5, 8] stay here
			// because they touch the center.
			if (interval.getEnd() < median) {
				left.add(interval);
			} else if (interval.getStart() > median) {
				right.add(interval);
			} else {
				// Leave / place this interval in preparation for
				// being assigned to this node.
				List<Interval<T>> existingPosting = _intervals.get(interval);

				List<Interval<T>> currentPosting = null;
				if (existingPosting != null) {
					currentPosting = existingPosting;
				} else {
					currentPosting = new ArrayList<>(0);
					_intervals.put(interval, currentPosting);
				}

				currentPosting.add(interval);
			}
		}

		// Build children nodes or leave them set to null.
		if (!left.isEmpty()) {
			_leftNode = new IntervalNode<>(left);
		}

		if (!right.isEmpty()) {
			_rightNode = new IntervalNode<>(right);
		}
	}

	/**
	 * Retrieve a collection of all the intervals
	 * that contains the given value {@code inValue}.
	 *
	 * @param inValue value to look for in the tree.
	 * @return all the intervals in this subtree that contains inValue.
	 */
	@NotNull
	public List<Interval<T>> stab(long inValue) {
		List<Interval<T>> result = new ArrayList<>(0);

		for (Map.Entry<Interval<T>, List<Interval<T>>> entry : _intervals.entrySet()) {
			if (entry.getKey().contains(inValue)) {
				result.addAll(entry.getValue().stream().collect(Collectors.toList()));
			} else if (entry.getKey().getStart() > inValue) {
				// Keys are sorted by start, so once a start passes the value, no later key can
				// contain it.
				break;
			}
		}

		// Left intervals all end below the center and right ones all start above it. At most one
		// child can hold a match, and neither can when the value equals the center.
		if (inValue < _center && _leftNode != null) {
			result.addAll(_leftNode.stab(inValue));
		} else if (inValue > _center && _rightNode != null) {
			result.addAll(_rightNode.stab(inValue));
		}
		return result;
	}

	/**
	 * Retrieve a collection of all the intervals that intersect with the
	 * given interval {@code inTargetInterval}.
	 *
	 * @param inTargetInterval interval to look for in the tree.
	 * @return all the intervals in this subtree that intersect with inTargetInterval.
	 */
	@NotNull
	public List<Interval<T>> query(@NotNull final Interval<?> inTargetInterval) {
		List<Interval<T>> result = new ArrayList<>(0);

		for (Map.Entry<Interval<T>, List<Interval<T>>> entry : _intervals.entrySet()) {
			if (entry.getKey().intersects(inTargetInterval)) {
				for (Interval<T> interval : entry.getValue()) {
					result.add(interval);
				}
			} else if (entry.getKey().getStart() > inTargetInterval.getEnd()) {
				// Later keys start even further past the target's end and cannot intersect it.
				break;
			}
		}

		// Unlike stab, both children may be searched when the target spans the center.
		if (inTargetInterval.getStart() < _center && _leftNode != null) {
			result.addAll(_leftNode.query(inTargetInterval));
		}

		if (inTargetInterval.getEnd() > _center && _rightNode != null) {
			result.addAll(_rightNode.query(inTargetInterval));
		}
		return result;
	}

	public long getCenter() {
		return _center;
	}

	public void setCenter(long inCenterValue) {
		_center = inCenterValue;
	}

	@Nullable
	public IntervalNode<T> getLeft() {
		return _leftNode;
	}

	public void setLeft(@Nullable final IntervalNode<T> inLeftNode) {
		_leftNode = inLeftNode;
	}

	@Nullable
	public IntervalNode<T> getRight() {
		return _rightNode;
	}

	public void setRight(@Nullable final IntervalNode<T> inRightNode) {
		_rightNode = inRightNode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);

		sb.append(_center + ": ");
		for (Map.Entry<Interval<T>, List<Interval<T>>> entry : _intervals.entrySet()) {
			sb.append("[" + entry.getKey().getStart() + "," + entry.getKey().getEnd() + "]:{");
			for (Interval<T> interval : entry.getValue()) {
				sb.append("(" + interval.getStart() + "," + interval.getEnd() + "," + interval.getData() + ")");
			}
			sb.append("} ");
		}
		return sb.toString();
	}

	/**
	 * Get the mid point of the points specified
	 * in the inSet parameter.
	 *
	 * @param inSet an ordered set of longs.
	 * @return a value n found in inSet such that
	 * <ul>
	 *     <li>n is a value in the ordered set inSet</li>
	 *     <li><code>inSet.size() / 2 == inSet.indexOf(n)</code></li>
	 * </ul>
	 * or null if inSet is empty.
	 */
	@Nullable
	private static Long getMedian(@NotNull final SortedSet<Long> inSet) {
		// For an even size this picks the upper of the two middle values: {1, 3, 5, 8} gives 5. It
		// returns null only for an empty set.
		int i = 0;
		int middle = inSet.size() / 2;

		for (Long point : inSet) {
			if (i++ == middle) {
				return point;
			}
		}

		return null;
	}
}
