/*
 * Unit tests for BasicCapacityModel, a count of occupancy that steps up and down at millisecond
 * timestamps. Every test creates a model with max capacity 2, records changes with increment,
 * decrement or adjustValue, calls build, and only then queries it, so all tests follow that order
 * of calls. The assertions fix these behaviours: steps take effect at their own timestamp, changes
 * at the same time add up, and time is totalled over half-open spans filtered by a predicate on
 * the level. They also cover forward searches for a matching level and the peak level.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Range;

import junit.framework.TestCase;

public class BasicCapacityModelSaTestSuite extends TestCase {
    private static final String SHOULD_HAVE_THROWN = "should have thrown exception";

    /**
     * A built model with no recorded changes reports zero both at time 0 and at the current
     * wall-clock time, so the baseline level is zero.
     */
    public void testEmptyCapacityModel() {
        final BasicCapacityModel model = createModel(2);
        assertEquals(2, model.getMaxCapacity());
        model.build();

        assertEquals(0, model.getOccupancyAtTime(0));
        assertEquals(0, model.getOccupancyAtTime(System.currentTimeMillis()));
    }

    /**
     * A change takes effect at exactly its own timestamp: the level is 0 at 99, 1 from 100, and 2
     * from 200 onward, so each step is inclusive at its left edge.
     */
    public void testIncrement() {
        final BasicCapacityModel model = createModel(2);
        model.increment(100);
        model.increment(200);
        model.build();

        assertEquals(0, model.getOccupancyAtTime(0));
        assertEquals(0, model.getOccupancyAtTime(99));
        assertEquals(1, model.getOccupancyAtTime(100));
        assertEquals(1, model.getOccupancyAtTime(101));
        assertEquals(1, model.getOccupancyAtTime(199));
        assertEquals(2, model.getOccupancyAtTime(200));
        assertEquals(2, model.getOccupancyAtTime(201));
    }

    /**
     * Two increments at the same timestamp add up rather than merge into one, and with no later
     * decrement the level of 2 holds through Long.MAX_VALUE.
     */
    public void testIncrementAtSameTime() {
        final BasicCapacityModel model = createModel(2);
        model.increment(100);
        model.increment(100);
        model.build();

        assertEquals(0, model.getOccupancyAtTime(0));
        assertEquals(0, model.getOccupancyAtTime(99));
        assertEquals(2, model.getOccupancyAtTime(100));
        assertEquals(2, model.getOccupancyAtTime(101));
        assertEquals(2, model.getOccupancyAtTime(Long.MAX_VALUE));
    }

    /**
     * With changes at 100 (+1), 200 (+1) and 2000 (-1), the level is 0 before 100, 1 on [100,200),
     * 2 on [200,2000) and 1 from 2000 on; getTotalMillis counts the milliseconds in [start,end)
     * whose level satisfies the predicate.
     */
    public void testCountMillis() {
        final BasicCapacityModel model = createModel(2);
        model.increment(100);
        model.increment(200);
        model.decrement(2000);
        model.build();
        Predicate<Integer> p = Predicates.alwaysTrue();

        // Under alwaysTrue every millisecond counts, so each result is end minus start whatever
        // steps lie inside, and equal start and end give zero.
        assertEquals(100L, model.getTotalMillis(0, 100, p));
        assertEquals(150L, model.getTotalMillis(0, 150, p));
        assertEquals(199L, model.getTotalMillis(0, 199, p));
        assertEquals(200L, model.getTotalMillis(0, 200, p));
        assertEquals(201L, model.getTotalMillis(0, 201, p));
        assertEquals(1999L, model.getTotalMillis(0, 1999, p));
        assertEquals(2000L, model.getTotalMillis(0, 2000, p));
        assertEquals(2001L, model.getTotalMillis(0, 2001, p));

        assertEquals(100L, model.getTotalMillis(99, 199, p));
        assertEquals(100L, model.getTotalMillis(100, 200, p));
        assertEquals(100L, model.getTotalMillis(101, 201, p));

        assertEquals(3000L, model.getTotalMillis(99, 3099, p));
        assertEquals(3000L, model.getTotalMillis(100, 3100, p));
        assertEquals(3000L, model.getTotalMillis(101, 3101, p));

        assertEquals(1L, model.getTotalMillis(199, 200, p));
        assertEquals(2L, model.getTotalMillis(199, 201, p));
        assertEquals(1L, model.getTotalMillis(200, 201, p));

        assertEquals(1800L, model.getTotalMillis(200, 2000, p));
        assertEquals(1799L, model.getTotalMillis(201, 2000, p));
        assertEquals(1800L, model.getTotalMillis(201, 2001, p));

        assertEquals(1L, model.getTotalMillis(1999, 2000, p));
        assertEquals(1L, model.getTotalMillis(2000, 2001, p));
        assertEquals(2L, model.getTotalMillis(1999, 2001, p));

        assertEquals(1000L, model.getTotalMillis(2001, 3001, p));

        assertEquals(0L, model.getTotalMillis(0, 0, p));
        assertEquals(0L, model.getTotalMillis(100, 100, p));
        assertEquals(0L, model.getTotalMillis(2000, 2000, p));
        assertEquals(0L, model.getTotalMillis(200, 200, p));
        assertEquals(0L, model.getTotalMillis(2001, 2001, p));

        // alwaysFalse matches no level, so every span, including those that straddle a step,
        // totals zero.
        Predicate<Integer> p1 = Predicates.alwaysFalse();
        assertEquals(0L, model.getTotalMillis(0, 100, p1));
        assertEquals(0L, model.getTotalMillis(0, 150, p1));
        assertEquals(0L, model.getTotalMillis(0, 199, p1));
        assertEquals(0L, model.getTotalMillis(0, 200, p1));
        assertEquals(0L, model.getTotalMillis(0, 201, p1));
        assertEquals(0L, model.getTotalMillis(0, 1999, p1));
        assertEquals(0L, model.getTotalMillis(0, 2000, p1));
        assertEquals(0L, model.getTotalMillis(0, 2001, p1));

        assertEquals(0L, model.getTotalMillis(99, 199, p1));
        assertEquals(0L, model.getTotalMillis(100, 200, p1));
        assertEquals(0L, model.getTotalMillis(101, 201, p1));

        assertEquals(0L, model.getTotalMillis(99, 3099, p1));
        assertEquals(0L, model.getTotalMillis(100, 3100, p1));
        assertEquals(0L, model.getTotalMillis(101, 3101, p1));

        assertEquals(0L, model.getTotalMillis(199, 200, p1));
        assertEquals(0L, model.getTotalMillis(199, 201, p1));
        assertEquals(0L, model.getTotalMillis(200, 201, p1));

        assertEquals(0L, model.getTotalMillis(200, 2000, p1));
        assertEquals(0L, model.getTotalMillis(201, 2000, p1));
        assertEquals(0L, model.getTotalMillis(201, 2001, p1));

        assertEquals(0L, model.getTotalMillis(1999, 2000, p1));
        assertEquals(0L, model.getTotalMillis(2000, 2001, p1));
        assertEquals(0L, model.getTotalMillis(1999, 2001, p1));

        assertEquals(0L, model.getTotalMillis(2001, 3001, p1));

        assertEquals(0L, model.getTotalMillis(0, 0, p1));
        assertEquals(0L, model.getTotalMillis(100, 100, p1));
        assertEquals(0L, model.getTotalMillis(2000, 2000, p1));
        assertEquals(0L, model.getTotalMillis(200, 200, p1));
        assertEquals(0L, model.getTotalMillis(2001, 2001, p1));

        // Level 2 holds only on [200,2000), so within [0,3000) it counts 2000 - 200 = 1800. The
        // Range.atLeast(1) check after it uses the range as a predicate; it matches levels 1 and
        // 2, so [0,2000) counts from 100 on, giving 1900.
        assertEquals(1800L, model.getTotalMillis(0, 3000, Predicates.equalTo(2)));

        // inclusive
        assertEquals(1900L, model.getTotalMillis(0, 2000, Range.atLeast(1)));
    }

    /**
     * Searching forward from a start time returns 0 when the level there already matches, the wait
     * until the first matching step otherwise, and -1 when no later level matches. For example,
     * from 200 looking for 1, level 2 lasts until the drop at 2000, giving 1800.
     */
    public void testGetMillisecondsElapsedUntilOccupancyMatches() {
        final BasicCapacityModel model = createModel(2);
        model.increment(100);
        model.increment(200);
        model.decrement(2000);
        model.build();

        assertEquals(0L, model.getMillisElapsedUntilOccupancyMatches(0, Predicates.equalTo(0)));
        assertEquals(-1L, model.getMillisElapsedUntilOccupancyMatches(0, Predicates.alwaysFalse()));
        assertEquals(-1L, model.getMillisElapsedUntilOccupancyMatches(0, Predicates.equalTo(99)));
        assertEquals(100L, model.getMillisElapsedUntilOccupancyMatches(0, Predicates.equalTo(1)));
        assertEquals(99L, model.getMillisElapsedUntilOccupancyMatches(1, Predicates.equalTo(1)));
        assertEquals(0L, model.getMillisElapsedUntilOccupancyMatches(100, Predicates.equalTo(1)));
        assertEquals(0L, model.getMillisElapsedUntilOccupancyMatches(101, Predicates.equalTo(1)));
        assertEquals(1800L, model.getMillisElapsedUntilOccupancyMatches(200, Predicates.equalTo(1)));
        assertEquals(0L, model.getMillisElapsedUntilOccupancyMatches(2000, Predicates.equalTo(1)));
        assertEquals(0L, model.getMillisElapsedUntilOccupancyMatches(2001, Predicates.equalTo(1)));
        // After 2000 the level stays at 1 with no further steps, so searching from 2001 for 2 or
        // for 0 finds nothing and yields -1.
        assertEquals(-1L, model.getMillisElapsedUntilOccupancyMatches(2001, Predicates.equalTo(2)));
        assertEquals(-1L, model.getMillisElapsedUntilOccupancyMatches(2001, Predicates.equalTo(0)));
    }

    /**
     * With nothing recorded, the peak is zero.
     */
    public void testMaxOccupancyEmptyModel() {
        final BasicCapacityModel model = createModel(2);
        model.build();

        assertEquals(0, model.getMaxOccupancy());
    }

    /**
     * Levels run 1 at 100, 0 at 150, 1 at 200, 2 at 300 and 3 at 400, so the peak is 3. The
     * expected peak is above the max capacity of 2 given to the constructor.
     */
    public void testMaxOccupancy() {
        final BasicCapacityModel model = createModel(2);
        model.increment(100);
        model.increment(200);
        model.increment(300);
        model.increment(400);
        model.decrement(150);
        model.build();

        assertEquals(3, model.getMaxOccupancy());
    }

    /**
     * The raw count would be 0 before 100, -1 from 100 and 0 from 200. With build(true) the
     * assertions expect 1, 0 and 1, the whole series lifted by one so that no level is below zero.
     */
    public void testAutoCorrectNegativeValues() {
        final BasicCapacityModel model = createModel(2);
        model.decrement(100);   // start from zero, silly case
        model.increment(200);
        model.build(true);

        assertEquals(1, model.getOccupancyAtTime(0));
        assertEquals(1, model.getOccupancyAtTime(99));
        assertEquals(0, model.getOccupancyAtTime(100));
        assertEquals(0, model.getOccupancyAtTime(101));
        assertEquals(0, model.getOccupancyAtTime(199));
        assertEquals(1, model.getOccupancyAtTime(200));
        assertEquals(1, model.getOccupancyAtTime(201));
    }

    /**
     * adjustValue applies a signed step of any size: +5 at 100 and -2 at 200 give a level of 5,
     * then 3.
     */
    public void testAdjustValue() {
        final BasicCapacityModel model = createModel(2);
        model.adjustValue(100, 5);
        model.adjustValue(200, -2);
        model.build();

        assertEquals(0, model.getOccupancyAtTime(0));
        assertEquals(5, model.getOccupancyAtTime(100));
        assertEquals(5, model.getOccupancyAtTime(101));
        assertEquals(5, model.getOccupancyAtTime(199));
        assertEquals(3, model.getOccupancyAtTime(200));
        assertEquals(3, model.getOccupancyAtTime(201));
    }

    private BasicCapacityModel createModel(final int inMaxCapacity) {
        return new BasicCapacityModel(inMaxCapacity);
    }
}
