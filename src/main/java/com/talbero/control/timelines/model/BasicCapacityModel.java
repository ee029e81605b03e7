package com.talbero.control.timelines.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.talbero.control.util.TimeSeriesIntegrator;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

import org.apache.log4j.Logger;

/**
 * A capacity model backed by a TimeSeriesIntegrator.  The model has to be built before it can be queried for values.
 */
public class BasicCapacityModel implements ICapacityModel, Cloneable {
  private static final Logger LOGGER = Logger.getLogger(BasicCapacityModel.class);

  private final int _maxCapacity;
  private TimeSeriesIntegrator _timeSeriesIntegrator;
  private SortedMap<Long, Double> _timeSeries;
  private boolean _buildHasBeenCalled;

  public BasicCapacityModel() {
    this(Integer.MAX_VALUE);
  }

  /**
   * inMaxCapacity is used only for utilisation and space-available queries; the integrator itself
   * is unbounded.
   */
  public BasicCapacityModel(final int inMaxCapacity) {
    _maxCapacity = inMaxCapacity;
    _timeSeriesIntegrator = new TimeSeriesIntegrator(Integer.MAX_VALUE);
    _timeSeriesIntegrator.incrementValue(0, -1); // set an initial value at the beginning of time, as _timeSeries must be nonempty
  }

  /**
   * Mutators require the unbuilt state and queries the built state; a mismatch throws
   * IllegalStateException.
   */
  private void checkBuildState(final boolean inState) {
    Preconditions.checkState(inState == _buildHasBeenCalled, "BasicCapacityModel build() " +
            "state is incorrect");
  }

  /**
   * Builds the capacity model.  The query methods cannot be called until this method is called.
   * Once this method has been called, no mutator methods can be called.
   */
  public void build() {
    build(false);
  }

  /**
   * If the lowest running value is negative, the initial value is set to its magnitude and the
   * series is re-read. For example, a minimum of -3 sets the initial value to 3.
   */
  public void build(final boolean inAutoAdjustStartValue) {
    checkBuildState(false);
    _buildHasBeenCalled = true;
    _timeSeries = _timeSeriesIntegrator.getTimeSeries();
    // The 0 seeded at time -1 keeps this true, and it gives getFirstKeyBeforeOrAt a key for any
    // time of 0 or later.
    Preconditions.checkState(!_timeSeries.isEmpty(), "time series cannot be empty");

    if (inAutoAdjustStartValue) {
      double min = Collections.min(_timeSeries.values());
      if (min < 0) {
        _timeSeriesIntegrator.setInitialValue(-min);
        _timeSeries = _timeSeriesIntegrator.getTimeSeries();
      }
    }
  }

  public int getMaxCapacity() {
    return _maxCapacity;
  }

  public int getMaxOccupancy() {
    checkBuildState(true);
    // Values are truncated to int.
    return Collections.max(_timeSeries.values()).intValue();
  }

  public void increment(final long inTime) {
    // Times must be positive, so no change can land on or before the seed at -1.
    Preconditions.checkArgument(inTime > 0);
    checkBuildState(false);
    _timeSeriesIntegrator.incrementValue(1, inTime);
  }

  public void adjustValue(final long inTime, final int inValue) {
    Preconditions.checkArgument(inTime > 0);
    checkBuildState(false);
    _timeSeriesIntegrator.incrementValue(inValue, inTime);
  }

  public void decrement(final long inTime) {
    Preconditions.checkArgument(inTime > 0);
    checkBuildState(false);
    _timeSeriesIntegrator.decrementValue(1, inTime);
  }

  /**
   * Gets the number of milliseconds where the occupancy value matches a predicate, within a range.
   * @param inStartTime Start time
   * @param inEndTime End time
   * @param inValuePredicate Predicate for occupancy
   * @return Millis where {@code inValuePredicate.apply(getOccupancyAtTime(time)) == true}
   */
  public long getTotalMillis(final long inStartTime, final long inEndTime, final Predicate<Integer> inValuePredicate) {
    // Walks the step segments clipped to [inStartTime, inEndTime). With {0:2, 10:5}, the range
    // 5..20 and a predicate "at least 3", 5..10 (value 2) is skipped and 10..20 counts, giving 10.
    // A zero-length range returns 0.
    checkBuildState(true);
    final Map<Long, Double> subMap = getInterval(inStartTime, inEndTime);
    if (subMap.isEmpty()) {
      return 0;
    }

    final Iterator<Map.Entry<Long, Double>> it = subMap.entrySet().iterator();

    Map.Entry<Long, Double> currentEntry = it.next();
    long millisCount = 0;
    long previousTime = Math.max(currentEntry.getKey(), inStartTime);
    int currentValue = currentEntry.getValue().intValue();

    while (it.hasNext()) {
      currentEntry = it.next();
      final long nextTime = Math.min(currentEntry.getKey(), inEndTime);
      if (inValuePredicate.apply(currentValue)) {
        millisCount += (nextTime - previousTime);
      }
      currentValue = currentEntry.getValue().intValue();
      previousTime = nextTime;
    }

    if (inEndTime > previousTime && inValuePredicate.apply(currentValue)) {
      millisCount += (inEndTime - previousTime);
    }

    return millisCount;
  }

  public double getPercentUtilization(final long inStartTime, final long inEndTime) {
    checkBuildState(true);
    double i = _timeSeriesIntegrator.integrate(inStartTime, inEndTime);
    // Area divided by capacity × duration. Capacity 2 over 10 ms with area 10 gives 0.5. With the
    // default Integer.MAX_VALUE this is near 0, and equal start and end divide by zero, giving NaN
    // or Infinity.
    return i / (_maxCapacity * (inEndTime - inStartTime));
  }

  /**
   * Gets the number of occupied slots at the time .
   *
   * @param inTime
   * @return the occupancy for the timestamp
   */
  public int getOccupancyAtTime(final long inTime) {
    checkBuildState(true);
    return _timeSeries.get(getFirstKeyBeforeOrAt(inTime)).intValue();
  }

  /**
   * Gets the difference between a starting time and the time at least one value in the time series occurs after that time such that the
   * predicate results in true;
   *
   * @param inStartTime
   * @return the Millisecond difference between occupancy declining at point in time past provided time.  Zero indicates that this
   * occupancy level is available at the starting time, -1 indicates that this occupancy level is not available at any point in time in
   * the future.
   */
  public long getMillisElapsedUntilOccupancyMatches(final long inStartTime, final Predicate<Integer>
          inValuePredicate) {
    // Returns 0 if the value in force already matches; otherwise the offset of the first later
    // change point that matches.
    if (inValuePredicate.apply(getOccupancyAtTime(inStartTime))) {
      return 0;
    }

    for (Map.Entry<Long, Double> e : _timeSeries.tailMap(inStartTime).entrySet()) {
      if (inValuePredicate.apply(e.getValue().intValue())) {
        return e.getKey() - inStartTime;
      }
    }
    return -1;
  }

  /**
   * @param inStartTime
   * @return the difference between a starting time and the time at least one counter became free in a time series
   */
  public long getMillisElapsedUntilSpaceAvailable(final long inStartTime) {
    // Space is available while occupancy is below the maximum capacity.
    return getMillisElapsedUntilOccupancyMatches(inStartTime, Range.lessThan(getMaxCapacity()));
  }

  public SortedMap<Long, Double> getTimeSeries() {
    checkBuildState(true);
    // tailMap(0L) hides the seed entry at -1.
    return Collections.unmodifiableSortedMap(_timeSeries.tailMap(0L));
  }

  public void mergeInto(ICapacityModel inModel) {
    checkBuildState(true);
    // Replays this model's deltas into an unbuilt target. The seed at -1 is skipped, so the target
    // keeps its own.
    for (Map.Entry<Long, Double> e : _timeSeriesIntegrator.getDeltas().tailMap(0L).entrySet()) {
      inModel.adjustValue(e.getKey(), e.getValue().intValue());
    }
  }

  /**
   * Computes the ranges within a time model that match a given predicate.
   *
   * @param inBounds    The bounds of the query
   * @param inPredicate The state of the time model to match
   * @return A set of time model ranges
   */
  public RangeSet<Long> getRangesMatching(final Range<Long> inBounds, final Predicate<Integer> inPredicate) {
    // Each range runs from a matching time to the next non-matching change, or to the upper bound
    // when no such change follows.
    Preconditions.checkArgument(inBounds.hasLowerBound());
    Preconditions.checkArgument(inBounds.hasUpperBound());
    final RangeSet<Long> ranges = TreeRangeSet.create();
    final Predicate<Integer> notMatching = Predicates.not(inPredicate);
    long startTime = inBounds.lowerEndpoint();
    startTime = getNextTimeWhenOccupancyMatches(startTime, inPredicate);
    while (startTime > 0) {
      long duration = getMillisElapsedUntilOccupancyMatches(startTime, notMatching);
      final long endTime = duration > 0 ? startTime + duration : inBounds.upperEndpoint();
      ranges.add(Range.closedOpen(startTime, endTime));
      startTime = getNextTimeWhenOccupancyMatches(endTime, inPredicate);
    }
    return ranges;
  }

  /**
   * Starts at the last key at or before inStartTime, so the value in force at the start is
   * included; inEndTime is exclusive.
   */
  private SortedMap<Long, Double> getInterval(final long inStartTime, final long inEndTime) {
    Preconditions.checkArgument(inStartTime >= 0, "invalid start time for range: " + inStartTime);
    Preconditions.checkArgument(inStartTime <= inEndTime, "start time must be less than end time");
    final long firstKey = getFirstKeyBeforeOrAt(inStartTime);
    return _timeSeries.subMap(firstKey, inEndTime);
  }

  private long getFirstKeyBeforeOrAt(final long inStartTime) {
    // headMap is exclusive, hence the exact-key check. With keys {-1, 10}, time 10 gives 10 and
    // time 7 gives -1.
    return _timeSeries.containsKey(inStartTime) ? inStartTime : _timeSeries.headMap(inStartTime).lastKey();
  }

  /**
   * No build check, so this works before or after build().
   */
  public double integrate(final long inStartTime, final long inEndTime) {
    return _timeSeriesIntegrator.integrate(inStartTime, inEndTime);
  }

  @Override
  public String toString() {
    return "BasicCapacityModel{" +
            "_maxCapacity=" + _maxCapacity +
            '}';
  }

  @Override
  public BasicCapacityModel clone() {
    // The clone gets its own integrator from clone() and returns to the unbuilt state, so it can
    // be changed and built separately.
    try {
      BasicCapacityModel myClone = (BasicCapacityModel) super.clone();
      myClone._buildHasBeenCalled = false;
      myClone._timeSeries = null;
      myClone._timeSeriesIntegrator = _timeSeriesIntegrator.clone();
      return myClone;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }
}
