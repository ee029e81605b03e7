/*
 * Unit tests for TimeSeriesIntegrator that append deltas at explicit millisecond times and check
 * integrate results against hand-computed step sums. Each test builds its own instance, so no
 * state is shared between tests; testMaxPoints and testSameTimes also read the package-access
 * _deltas and _startValue to check trimming and merging directly.
 */
package com.talbero.control.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Range;

import junit.framework.TestCase;

public class TimeSeriesIntegratorSaTestSuite extends TestCase {

    public void testSinglePoint() {
        TimeSeriesIntegrator i = new TimeSeriesIntegrator(10);
        i.incrementValue(0.0, 0);
        i.incrementValue(0.1, 400);
        assertEquals(0.0, i.integrate(0, 0));
        assertEquals(0.0, i.integrate(0, 1));
        // The value is 0 on [0,400) and 0.1 after, so 400*0 + 100*0.1 gives 10.
        assertEquals(10.0, i.integrate(0, 500));
        assertEquals(20.0, i.integrate(0, 600));
        assertEquals(0.0, i.integrate(0, 400));
        assertEquals(0.0, i.integrate(400, 400));
        assertEquals(0.1, i.integrate(400, 401));
    }

    public void testTwoPoints() {
        TimeSeriesIntegrator i = new TimeSeriesIntegrator(10);
        i.incrementValue(0.0, 0);
        i.incrementValue(5.0, 100);
        i.incrementValue(10.0, 200);
        assertEquals(0.0, i.integrate(0, 0));
        assertEquals(0.0, i.integrate(0, 100));
        assertEquals(5.0, i.integrate(0, 101));
        assertEquals(5.0, i.integrate(101, 102));
        assertEquals(5.0, i.integrate(199, 200));
        // At 200 the running value is 0+5+10, so one millisecond gives 15.
        assertEquals(15.0, i.integrate(200, 201));
        assertEquals(0.0, i.integrate(200, 200));
    }

    public void testGreaterThanPredicate() {
        TimeSeriesIntegrator i = new TimeSeriesIntegrator(10);
        i.incrementValue(0.0, 0);
        i.incrementValue(5.0, 100);
        i.incrementValue(5.0, 200);
        i.decrementValue(5.0, 300);
        // Range.greaterThan is strict, so only the plateau of 10 on [200,300) counts; the plateaus
        // of 5 are skipped.
        Predicate<Double> greaterThanFive = Range.greaterThan(5.0);
        // 100 ms times 10 gives 1000.
        assertEquals(1000.0, i.integrate(0, 400, greaterThanFive));
        assertEquals(10.0, i.integrate(199, 201, greaterThanFive));
        assertEquals(0.0, i.integrate(199, 200, greaterThanFive));
        assertEquals(10.0, i.integrate(200, 201, greaterThanFive));
        assertEquals(10.0, i.integrate(201, 202, greaterThanFive));
        assertEquals(10.0, i.integrate(299, 300, greaterThanFive));
        assertEquals(10.0, i.integrate(299, 301, greaterThanFive));
        assertEquals(0.0, i.integrate(300, 301, greaterThanFive));
    }

    public void testMaxPoints() {
        TimeSeriesIntegrator i = new TimeSeriesIntegrator(3);
        i.incrementValue(1.0, 0);
        i.incrementValue(1.0, 1);
        i.incrementValue(1.0, 2);
        assertEquals(6.0, i.integrate(0, 3));
        i.incrementValue(1.0, 3);
        // Adding the fourth key pushes key 0 out and folds its 1.0 into _startValue, so the valid
        // range now starts at 1 and a window from 0 yields NaN.
        assertTrue(Double.isNaN(i.integrate(0, 3)));
        assertEquals(9.0, i.integrate(1, 4));
        assertEquals(3, i._deltas.size());
        assertEquals(1.0, i._startValue);
        i.decrementValue(1.0, 4);
        assertTrue(Double.isNaN(i.integrate(1, 4)));
        assertEquals(2.0, i._startValue);
        assertEquals(3, i._deltas.size());
        // Value 4 on [3,4) plus 3 on [4,5) gives 7, since the delta at 4 is -1.
        assertEquals(7.0, i.integrate(3, 5));
        assertEquals(10.0, i.integrate(3, 6));

    }

    public void testSameTimes() {
        TimeSeriesIntegrator i = new TimeSeriesIntegrator(10);
        i.incrementValue(1.0, 10);
        i.incrementValue(1.0, 10);
        assertEquals(1, i._deltas.size());
        assertEquals(0.0, i._startValue);
        // Both deltas at time 10 merge into one entry of 2.0.
        assertEquals(2.0, i.integrate(10, 11));
    }

    public void testIllegalArgument() {
        try {
            new TimeSeriesIntegrator(0);
            fail("should have thrown exception");
        } catch (IllegalArgumentException e) {
        }
    }

    public void testInvalidRange() {
        TimeSeriesIntegrator i = new TimeSeriesIntegrator(10);
        // With no deltas the valid range starts at Long.MAX_VALUE, so every window, even one of
        // zero length, yields NaN.
        assertTrue(Double.isNaN(i.integrate(0, 0)));
        assertTrue(Double.isNaN(i.integrate(-1, 0)));
        assertTrue(Double.isNaN(i.integrate(1, 2)));
        assertTrue(Double.isNaN(i.integrate(1, 1)));
        i.incrementValue(2.0, 10);
        assertTrue(Double.isNaN(i.integrate(9, 10)));
        // A zero-length window at the first key is enclosed by the valid range and integrates to 0
        // rather than NaN.
        assertFalse(Double.isNaN(i.integrate(10, 10)));

    }
}
