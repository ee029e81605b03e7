/*
 * Computes duration statistics over a set of intervals in one pass. compute() may be called only
 * once: it sums the durations in milliseconds and loads them as doubles into a Percentile
 * instance. That instance then also serves as the store for the count, minimum, maximum and raw
 * values. The total and both average getters fail with IllegalStateException until compute() has
 * run.
 */
package com.talbero.control.timelines.analysis;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Doubles;
import com.talbero.control.timelines.model.IInterval;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * A wrapper for the various interval statistics from apache commons statistics.
 */
public class IntervalStatistics {

  private long _total;
  private final Percentile _percentile = new Percentile();
  /**
   * Set by the first compute(), so a second call fails the state check.
   */
  private boolean _alreadyComputed;
  private Iterable<IInterval> _intervals;

  public IntervalStatistics compute(Iterable<IInterval> inIntervals) {
    // Throws IllegalStateException if compute() already ran on this instance.
    checkComputeState(false);

    _alreadyComputed = true;
    List<Double> doubleList = new LinkedList<>();
    for (IInterval i : inIntervals) {
      long duration = i.getDurationMillis();
      _total += duration;
      doubleList.add((double)duration);
    }

    _percentile.setData(Doubles.toArray(doubleList));
    _intervals = inIntervals;

    return this;
  }

  private void checkComputeState(boolean inState) {
    Preconditions.checkState(inState == _alreadyComputed, "_alreadyComputed should be " + inState);
  }

  public double getAverageDuration() {
    checkComputeState(true);
    // With no intervals this divides 0 by 0 and yields NaN.
    return (double) _total / getIntervalCount();
  }

  public long getTotalDuration() {
    checkComputeState(true);
    return _total;
  }


  /**
   * Get a value for the percentile
   *
   * @param inPercentile a valid percentile between 1 and 100
   */
  public double getPercentile(double inPercentile) {
    return _percentile.evaluate(inPercentile);
  }

  /**
   * Walks the intervals passed to compute() again, so that iterable must allow a second pass.
   * Returns 0.0 when the predicate matches none.
   */
  public double getAverageDuration(Predicate<IInterval> inIncludedIntervals) {
    checkComputeState(true);
    long total = 0;
    int count = 0;

    for (IInterval i : Iterables.filter(_intervals, inIncludedIntervals)) {
      total += i.getDurationMillis();
      count++;
    }

    return count > 0 ? (double) total / (double) count : 0.0;
  }

  public int getIntervalCount() {
    // One stored value per interval passed to compute().
    return _percentile.getData().length;
  }

  public long getMinimumDuration() {
    double[] data = _percentile.getData();
    // Returns -1 when there were no intervals, otherwise the smallest duration in milliseconds.
    return data.length > 0 ? (long) Doubles.min(data) : -1;
  }

  public long getMaximumDuration() {
    double[] data = _percentile.getData();
    return data.length > 0 ? (long) Doubles.max(data) : -1;
  }

  public double[] getValueArray() {
    return this._percentile.getData();
  }
}
