package com.talbero.control.util;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Range;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A time-series (really a step-wise plateau) integrator container with fixed size.
 * <p/>
 * Individual samples need to be appended in time order. The class instance can then be queried about integrations of its content over given time frames.
 */
public class TimeSeriesIntegrator implements Cloneable {

    /**
     * Upper bound on retained timestamps; once exceeded, the oldest entries are folded into
     * _startValue.
     */
    private final int _maxSize;
    /**
     * Sum of every delta evicted from _deltas, so the value at the first retained key is
     * _startValue plus that key's delta.
     */
    double _startValue = 0;
    // units are millisecond; since no subclass, made package-access for easy access by unit test
    TreeMap<Long, Double> _deltas;

    public TimeSeriesIntegrator(int inMaxSize) {
        // A zero or negative size could never hold a sample.
        Preconditions.checkArgument(inMaxSize > 0, "maxSize must be greater than zero");
        _maxSize = inMaxSize;
        _deltas = new TreeMap<Long, Double>();
        _startValue = 0;
    }

    public synchronized void setInitialValue(double inInitialValue) {
        _startValue = inInitialValue;
    }

    public synchronized void incrementValue(double inIncrement) {
        incrementValue(inIncrement, System.currentTimeMillis());
    }

    public synchronized void decrementValue(double inDecrement) {
        decrementValue(inDecrement, System.currentTimeMillis());
    }

    public synchronized void incrementValue(double inValue, long inTimeMillis) {
        insertOrUpdate(inTimeMillis, inValue);
    }

    public synchronized void decrementValue(double inValue, long inTimeMillis) {
        insertOrUpdate(inTimeMillis, -inValue);
    }

    /**
     * Returns an immutable sorted Map of raw deltas var _deltas, for testing purposes only.
     *
     * @pre the start value MUST be zero so that the time series can be reconstructed from the deltas
     */
    public SortedMap<Long, Double> getDeltas() {
        // Raw deltas reconstruct absolute values only while nothing has been folded into a
        // non-zero start value.
        Preconditions.checkState(_startValue == 0);
        return Collections.unmodifiableSortedMap(_deltas);
    }

    /**
     * @param inTimeMillis epoch time in milliseconds
     * @param inDelta      delta from previous contribution
     */
    private void insertOrUpdate(long inTimeMillis, double inDelta) {
        // Samples with the same timestamp merge into one entry by summing their deltas, so the map
        // never holds duplicate times.
        Double d = _deltas.get(inTimeMillis);
        if (d == null) {
            d = inDelta;
        } else {
            d += inDelta;
        }
        _deltas.put(inTimeMillis, d);
        // Trim after every insert so the size limit holds between calls.
        trimToMaxSize();
    }

    /**
     * trim the times to maxSize
     */
    private void trimToMaxSize() {
        // Evicted deltas are added to _startValue so later values stay unchanged. Example: max 3,
        // deltas 1.0 at 0, 1 and 2; adding 1.0 at 3 removes key 0 and _startValue becomes 1.0.
        while (_deltas.size() > _maxSize) {
            double d = _deltas.remove(_deltas.firstKey());
            _startValue += d;
        }
    }


    public synchronized boolean checkRange(long inStartTime, long inEndTime) {
        // A reversed window is invalid; equal start and end is allowed and integrates to zero.
        if (inStartTime > inEndTime)
            return false;
        return getValidRange().encloses(Range.closed(inStartTime, inEndTime));
    }

    public synchronized Range<Long> getValidRange() {
        // An empty series gives a lower bound of Long.MAX_VALUE, so any window starting earlier is
        // rejected.
        Long lowerBound = _deltas.isEmpty() ? Long.MAX_VALUE : _deltas.firstKey();
        return Range.atLeast(lowerBound);
    }

    /**
     * @param inStartTime epoch start in millis
     * @param inEndTime   epoch end in millis
     * @return the integral for the displayed signal in this time window
     */
    public synchronized double integrate(long inStartTime, long inEndTime) {
        return integrate(inStartTime, inEndTime, Predicates.<Double>alwaysTrue());
    }

    /**
     * @param inStartTime     epoch start in millis
     * @param inEndTime       epoch end in millis
     * @param inValuePredicate integrate only those signals for which the predicate is true
     * @return the integral for the displayed signal in this time window
     */
    public synchronized double integrate(long inStartTime, long inEndTime, Predicate<Double> inValuePredicate) {
        // NaN marks a window that is reversed or starts before the oldest retained sample.
        if (!checkRange(inStartTime, inEndTime)) {
            return Double.NaN;
        }
        double integral = 0;
        double currentValue = _startValue;
        Iterator<Map.Entry<Long, Double>> it = _deltas.entrySet().iterator();
        Map.Entry<Long, Double> currentEntry = it.next();
        long previousTime = currentEntry.getKey();
        currentValue += currentEntry.getValue();
        while (it.hasNext()) {
            currentEntry = it.next();
            long nextTime = currentEntry.getKey();
            // Segments ending at or before inStartTime add nothing, but their deltas still build
            // up currentValue.
            if (nextTime > inStartTime) {
                // The window ends inside this segment, so clip at inEndTime and stop.
                if (inEndTime < nextTime) {
                    if (inValuePredicate.apply(currentValue)) {
                        // Math.max clips the first overlapping segment to the window start.
                        long duration = inEndTime - Math.max(previousTime, inStartTime);
                        // Units are milliseconds times value, e.g. 100 ms at 5.0 gives 500.0.
                        integral += duration * currentValue;
                    }
                    return integral;
                } else {
                    if (inValuePredicate.apply(currentValue)) {
                        long duration = nextTime - Math.max(previousTime, inStartTime);
                        integral += duration * currentValue;
                    }
                }
            }
            previousTime = nextTime;
            currentValue += currentEntry.getValue();
        }
        // The value after the final sample holds up to inEndTime.
        if (inEndTime > previousTime) {
            if (inValuePredicate.apply(currentValue)) {
                long duration = inEndTime - previousTime;
                integral += duration * currentValue;
            }
        }
        return integral;
    }

    /**
     * @return a timeseries containing the raw sampled data points.
     */
    public synchronized SortedMap<Long, Double> getTimeSeries() {
        SortedMap<Long, Double> m = new TreeMap<Long, Double>();
        double currentValue = _startValue;
        Iterator<Map.Entry<Long, Double>> it = _deltas.entrySet().iterator();
        Map.Entry<Long, Double> e = null;
        if (it.hasNext()) {
            e = it.next();
            currentValue += e.getValue();
            m.put(e.getKey(), currentValue);
        }
        while (it.hasNext()) {
            e = it.next();
            double test = e.getValue();
            // A zero delta does not change the value, so no point is added for it.
            if (test != 0.0){

                currentValue += test;
                m.put(e.getKey(), currentValue);
            }
        }
        if (e != null) {
            // Re-put the last key so the series ends at the final timestamp even when its delta
            // was zero.
            m.put(e.getKey(), currentValue);
        }
        return m;
    }

    @Override
    public synchronized TimeSeriesIntegrator clone() {
        try {
            TimeSeriesIntegrator myClone = (TimeSeriesIntegrator) super.clone();
            // The map is copied so samples added to the clone do not reach the original; Long and
            // Double are immutable, so a shallow map copy is enough.
            myClone._deltas = (TreeMap<Long, Double>) _deltas.clone();
            return myClone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
