/*
 * Drives TimeSeriesIntegrator with increments and decrements at sample times and checks the
 * integrals over windows worked out by hand. The series holds each value until the next sample and
 * keeps at most the number of samples given to the constructor. The oldest samples are dropped,
 * and their effect is folded into the start value. Integrating over a window that starts before
 * the kept samples, or that ends before it starts, gives NaN; a clone gets its own samples.
 */
package com.talbero.control.util;

import com.google.common.collect.Range;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Step-wise integration of a time series of increments, as the capacity model and the log sizing use it.
 */
public class TimeSeriesIntegratorTest {

    /**
     * This is the tolerance for comparing the double results.
     */
    private static final double EPS = 1e-9;

    @Test
    public void integratesStepsAndClipsToTheWindow() {
        final TimeSeriesIntegrator series = new TimeSeriesIntegrator(10);
        series.incrementValue(0.0, 0);
        // The running value is 0 from time 0, 5 from 100, 15 from 200, and 0 again from 300.
        series.incrementValue(5.0, 100);
        series.incrementValue(10.0, 200);
        series.decrementValue(15.0, 300);
        // 5 on [100,200), 15 on [200,300), 0 afterwards.
        assertEquals(500.0 + 1500.0, series.integrate(0, 400), EPS);
        // The window [150,250) holds 50 at value 5 and 50 at value 15, which gives 250 + 750 =
        // 1000.
        assertEquals(5.0 * 50 + 15.0 * 50, series.integrate(150, 250), EPS);
        // With the filter above 5, only the 15 on [200,300) counts: 15 × 100.
        assertEquals(15.0 * 100, series.integrate(0, 400, Range.greaterThan(5.0)), EPS);
        // The last value holds beyond the last sample.
        series.incrementValue(2.0, 400);
        // The value 2 set at 400 still holds at 500.
        assertEquals(2.0 * 100, series.integrate(400, 500), EPS);
    }

    @Test
    public void samplesAtOneTimeMergeAndTrimmingFoldsIntoTheStartValue() {
        final TimeSeriesIntegrator series = new TimeSeriesIntegrator(3);
        series.incrementValue(1.0, 10);
        // A second increment at time 10 merges into the first, so there is one delta of 2.
        series.incrementValue(1.0, 10);
        assertEquals(1, series.getDeltas().size());
        // The value 2 over the window [10,11) integrates to 2.
        assertEquals(2.0, series.integrate(10, 11), EPS);
        series.incrementValue(1.0, 20);
        series.incrementValue(1.0, 30);
        // A fourth sample time exceeds the limit of 3, so time 10 is dropped.
        series.incrementValue(1.0, 40);
        // The sample at 10 is evicted; values after it stay as they were.
        assertTrue(Double.isNaN(series.integrate(10, 20)));
        // The running values are 3, 4 and 5 over 10 each: 30 + 40 + 50 = 120.
        assertEquals(3.0 * 10 + 4.0 * 10 + 5.0 * 10, series.integrate(20, 50), EPS);
        // The value at 40 is still 1+1+1+1+1 = 5, because the dropped delta lives on in the start
        // value.
        assertEquals(5.0, series.getTimeSeries().get(40L), EPS);
    }

    @Test
    public void invalidWindowsAndSizesAreRejected() {
        final TimeSeriesIntegrator series = new TimeSeriesIntegrator(5);
        // A series with no samples gives NaN.
        assertTrue(Double.isNaN(series.integrate(0, 0)));
        series.incrementValue(2.0, 10);
        // A window starting at 9 begins before the first sample at 10, so the result is NaN.
        assertTrue(Double.isNaN(series.integrate(9, 12)));
        assertTrue(Double.isNaN(series.integrate(12, 11)));
        // A zero-length window at or after the first sample gives 0, not NaN.
        assertEquals(0.0, series.integrate(10, 10), EPS);
        try {
            new TimeSeriesIntegrator(0);
            throw new AssertionError("a size of 0 was accepted");
        } catch (IllegalArgumentException expected) {
            // a series must hold at least one sample
        }
    }

    @Test
    public void aCloneDoesNotShareSamples() {
        final TimeSeriesIntegrator series = new TimeSeriesIntegrator(5);
        series.incrementValue(1.0, 0);
        // The copy changes below and must not touch series.
        final TimeSeriesIntegrator copy = series.clone();
        copy.incrementValue(4.0, 5);
        assertEquals(10.0, series.integrate(0, 10), EPS);
        // The copy holds 1 on [0,5) and 5 on [5,10), which gives 5 + 25; the original stays 1 ×
        // 10.
        assertEquals(5.0 + 25.0, copy.integrate(0, 10), EPS);
    }
}
