/*
 * Checks Timelines.convertRangeToLong on a range that is open above.
 */
package com.talbero.control.timelines;

import com.google.common.collect.Range;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Conversion of date ranges to millisecond ranges.
 */
public class TimelinesTest {

    /**
     * A side without a bound falls back to the long minimum or maximum.
     */
    @Test
    public void testConvertRangeOpenOnOneSide() {
        // atLeast(5 ms) becomes the closed range [5, Long.MAX_VALUE], with the missing upper bound
        // taking the long maximum.
        assertEquals(Range.closed(5L, Long.MAX_VALUE), Timelines.convertRangeToLong(Range.atLeast(new Date(5L))));
    }
}
