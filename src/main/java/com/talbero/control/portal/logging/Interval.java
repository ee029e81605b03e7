package com.talbero.control.portal.logging;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represent a {@link Comparable} interval between long values, having a data value of
 * T{@link Nullable}.
 *
 * Two intervals compare equal if both the start and end values match. The data value is
 * not taken into account for ordering, only for equality.
 *
 * @param <T> the type of the data value {@link #getData()} on this instance.
 */
public class Interval<T> implements Comparable<Interval<T>> {
	/**
	 * Minimum stamp value for this interval.
	 */
	private final long _start;

	/**
	 * Maximum stamp value for this interval.
	 */
	private final long _end;

	/**
	 * Optional arbitrary data for this interval, compared in {@link #equals(Object)} when
	 * {@link #_start} and {@link #_end} match.
	 */
	private final T _data;

	/**
	 * Build an instance given its start stamp, end stamp,
	 * and optional payload.
	 *
	 * @param inStart start stamp.
	 * @param inEnd end stamp.
	 * @param inData optional arbitrary data associated withe this interval.
	 */
	public Interval(long inStart, long inEnd, @Nullable final T inData) {
		// The constructor does not require start to be at most end.
		_start = inStart;
		_end = inEnd;
		_data = inData;
	}

	@Override
	public boolean equals(@Nullable final Object inOtherObject) {
		if (!(inOtherObject instanceof Interval)) {
			return false;
		}

		Interval inOtherInterval = (Interval)inOtherObject;
		if (inOtherInterval._start != _start || inOtherInterval._end != _end) {
			return false;
		}

		if (_data == null) {
			return inOtherInterval._data == null;
		}
		return _data.equals(inOtherInterval._data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_start, _end, _data);
	}

	/**
	 * Orders by start, then by end, and ignores data. compareTo can therefore return 0 for
	 * intervals that equals calls different, so a TreeMap keyed on them holds one key for both.
	 */
	@Override
	public int compareTo(@NotNull final Interval<T> inOtherInterval) {
		long otherIntervalStart = inOtherInterval.getStart();
		if(_start < otherIntervalStart) {
			return -1;
		} else if(_start > otherIntervalStart) {
			return 1;
		}
		long otherIntervalEnd = inOtherInterval.getEnd();
		if(_end < otherIntervalEnd) {
			return -1;
		} else if(_end > otherIntervalEnd) {
			return 1;
		}
		return 0;
	}

	public long getStart() {
		return _start;
	}

	public long getEnd() {
		return _end;
	}

	@Nullable
	public T getData() {
		return _data;
	}

	/**
	 * Both ends are excluded. On [5, 10], contains(5) and contains(10) are false and contains(7)
	 * is true.
	 */
	public boolean contains(long inValue) {
		return inValue < _end && inValue > _start;
	}

	/**
	 * Strict on both sides, so intervals that only touch, such as [0, 5] and [5, 10], do not
	 * intersect.
	 */
	public boolean intersects(@NotNull final Interval<?> inInterval) {
		return inInterval.getEnd() > _start && inInterval.getStart() < _end;
	}
}
