/*
 * Tracks how many AGVs of a pool are in each state over time, using one capacity model per state
 * group plus idle and total. add() moves one unit from idle into the group model for the span of
 * an interval, while incrementTotalCapacity and decrementTotalCapacity raise or lower idle and
 * total together. Several interval types share one group model, and per-type durations in seconds
 * are tallied separately. buildAll finalizes every model; the getters and statistics read them.
 */
package com.talbero.control.timelines.model;

import com.google.common.collect.EnumMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.Range;
import com.google.common.primitives.Ints;

import java.util.EnumMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Model for an automated guided vehicle pool.
 */
public class AgvPool implements IAgvPool {

	public AgvPool(String inPoolId) {
		_poolID = inPoolId;

		_ladenWorking = new BasicCapacityModel();
		_unladenWorking = new BasicCapacityModel();
		_unavailable = new BasicCapacityModel();
		_idle = new BasicCapacityModel();
		_stalled = new BasicCapacityModel();
		_total = new BasicCapacityModel();

		// Several types share one model: servicing, recharge and both unavailable states all feed
		// _unavailable, and laden-without-job counts as laden working.
		_capacities = new EnumMap<>(IntervalType.class);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_DRIVING, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_UNAVAILABLE, _unavailable);
		_capacities.put(IntervalType.AGV_STATUS_SERVICING, _unavailable);
		_capacities.put(IntervalType.AGV_STATUS_RECHARGE, _unavailable);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_WAITING_AFTER_DISPATCH, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_WAITING_AT_ASC, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_WAITING_AT_QC, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_WAITING_AT_PB, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_WAITING_AT_RAIL, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_DRIVING, _unladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_UNAVAILABLE, _unavailable);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_WAITING_AFTER_DISPATCH, _unladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_ASC, _unladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_QC, _unladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_PB, _unladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_UNLADEN_WAITING_AT_RAIL, _unladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_LADEN_WITHOUT_JOB, _ladenWorking);
		_capacities.put(IntervalType.AGV_STATUS_STALLED, _stalled);

		// Keyed by the raw interval type, so grouped types still get separate second totals.
		_totalTimesSeconds = EnumMultiset.create(IntervalType.class);
	}

	/**
	 * The type is checked before any model changes, so an unmapped type throws with nothing
	 * recorded. The interval raises m and lowers idle over the same span, so idle plus all groups
	 * stays equal to total.
	 */
	protected void add(IInterval inInterval) {
		ICapacityModel m = _capacities.get(inInterval.getIntervalType());
		if (m == null) {
			throw new IllegalArgumentException("unrecognized interval type: " + inInterval.getIntervalType());
		}

		_idle.decrement(inInterval.getStartTime().getTime());
		_idle.increment(inInterval.getEndTime().getTime());
		m.increment(inInterval.getStartTime().getTime());
		m.decrement(inInterval.getEndTime().getTime());
		_totalTimesSeconds.add(inInterval.getIntervalType(), toSeconds(inInterval.getDurationMillis()));
	}

	/**
	 * Adding 500 before dividing rounds to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
	 * Ints.checkedCast runs before the division, so a duration above Integer.MAX_VALUE - 500 ms
	 * throws IllegalArgumentException.
	 */
	protected int toSeconds(long inMillisDuration) {
		return Ints.checkedCast(inMillisDuration + 500L) / 1000;
	}

	/**
	 * _capacities holds only references to these six models, so building them covers every entry
	 * in the map.
	 */
	protected void buildAll() {
		_ladenWorking.build();
		_unladenWorking.build();
		_unavailable.build();
		_stalled.build();
		_idle.build();
		_total.build();
	}

	/**
	 * Increase total capacity at the specified time.
	 *
	 * @param inTime timestamp when capacity is added
	 */
	protected void incrementTotalCapacity(long inTime) {
		// A newly added vehicle starts idle, which keeps idle equal to total minus all busy
		// groups.
		_idle.increment(inTime);
		_total.increment(inTime);
	}

	/**
	 * Decrease total capacity at the specified time.
	 *
	 * @param inTime timestamp when capacity is removed
	 */
	protected void decrementTotalCapacity(long inTime) {
		_idle.decrement(inTime);
		_total.decrement(inTime);
	}

	@Override
	public String getPoolID() {
		return _poolID;
	}

	@Override
	public ICapacityModel getLadenWorking() {
		return _ladenWorking;
	}

	@Override
	public ICapacityModel getUnladenWorking() {
		return _unladenWorking;
	}

	@Override
	public ICapacityModel getUnavailable() {
		return _unavailable;
	}

	@Override
	public ICapacityModel getIdle() {
		return _idle;
	}

	@Override
	public ICapacityModel getTotal() {
		return _total;
	}

	@Override
	public ICapacityModel getStalled() {
		return _stalled;
	}

	@Override
	public int maxSize() {
		// The pool size is the highest value the total model reaches.
		return _total.getMaxOccupancy();
	}

	@Override
	public long getActiveTimeMillis(long inStartTime, long inEndTime) {
		// Counts only time in the window when total is above zero.
		return _total.getTotalMillis(inStartTime, inEndTime, Range.greaterThan(0));
	}

	@Override
	public double averagePoolSize(long inStartTime, long inEndTime) {
		// The "average" is only calculated for the times when the pool actually had capacity
		long activeTime = getActiveTimeMillis(inStartTime, inEndTime);
		if (activeTime > 0) {
			// Example: total 2 for 30 minutes and 0 for 30 minutes of a one-hour window gives
			// active time of 30 minutes, so the result is 2, not 1.
			double totalCount = _total.integrate(inStartTime, inEndTime);
			return totalCount / activeTime;
		} else {
			return 0.;
		}
	}

	@Override
	public Multiset<IntervalType> getStateTimesInSeconds() {
		// The returned view stays live: later add calls show up in it, but callers cannot modify
		// it.
		return Multisets.unmodifiableMultiset(_totalTimesSeconds);
	}

	@Override
	public String toString() {
		return "AgvPool{" +
				"_poolID='" + _poolID + '\'' +
				'}';
	}

	private static final Logger LOGGER = Logger.getLogger(AgvPool.class);

	private final String _poolID;
	private final BasicCapacityModel _ladenWorking;
	private final BasicCapacityModel _unladenWorking;
	private final BasicCapacityModel _unavailable;
	private final BasicCapacityModel _stalled;
	private final BasicCapacityModel _idle;
	private final BasicCapacityModel _total;
	private final Map<IntervalType, ICapacityModel> _capacities;
	private final Multiset<IntervalType> _totalTimesSeconds;
}
