/*
 * JUnit tests check the DemandTimeFrame helpers against its six frames, T0 to T5: the first and
 * last frame, the count, the duration, index lookup with and without clamping, the andLater
 * suffixes and the ordinal ordering checks. Each test stands alone and shares no state.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.argo.testharness.BaseN4Test;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

import static com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame.*;

public class DemandTimeFrameSaTestSuite extends BaseN4Test {


    @Test
    public void testFirstTimeFrame() {
        Assert.assertEquals(T0, DemandTimeFrame.firstTimeFrame());
    }

    @Test
    public void testLastTimeFrame() {
        Assert.assertEquals(T5, DemandTimeFrame.lastTimeFrame());
    }

    @Test
    public void testCount() {
        // values() returns a fresh array each call, so this confirms the cached VALUES holds every
        // constant.
        Assert.assertEquals(DemandTimeFrame.values().length, DemandTimeFrame.count());
    }

    @Test
    public void testDurationMillis() {
        // durationMillis computes 10 * 60 * 1000 = 600000, which matches ten minutes converted by
        // TimeUnit.
        Assert.assertEquals(TimeUnit.MINUTES.toMillis(10), DemandTimeFrame.durationMillis());
    }

    @Test
    public void testForIndexSafe() {
        // Out-of-range indexes are clamped rather than rejected: -1 gives T0 and 6, equal to
        // count(), gives T5.
        Assert.assertEquals(T0, DemandTimeFrame.forIndexSafe(-1));
        Assert.assertEquals(T0, DemandTimeFrame.forIndexSafe(0));
        Assert.assertEquals(T1, DemandTimeFrame.forIndexSafe(1));
        Assert.assertEquals(T2, DemandTimeFrame.forIndexSafe(2));
        Assert.assertEquals(T3, DemandTimeFrame.forIndexSafe(3));
        Assert.assertEquals(T4, DemandTimeFrame.forIndexSafe(4));
        Assert.assertEquals(T5, DemandTimeFrame.forIndexSafe(5));
        Assert.assertEquals(T5, DemandTimeFrame.forIndexSafe(6));
    }

    /**
     * forIndex reads the VALUES array directly, so a bad index throws
     * ArrayIndexOutOfBoundsException, a subclass of the expected type.
     */
    @Test(expected = IndexOutOfBoundsException.class)
    public void testForIndexLeft() {
        DemandTimeFrame.forIndex(-1);
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void testForIndexRight() {
        DemandTimeFrame.forIndex(DemandTimeFrame.count());
    }

    @Test
    public void testAndLater() {
        // andLater returns the AND_LATER row for the frame's ordinal; assertArrayEquals compares
        // the arrays element by element, in order.
        DemandTimeFrame[] expected = new DemandTimeFrame[]{T0, T1, T2, T3, T4, T5};
        Assert.assertArrayEquals(expected, T0.andLater());

        expected = new DemandTimeFrame[]{T1, T2, T3, T4, T5};
        Assert.assertArrayEquals(expected, T1.andLater());

        expected = new DemandTimeFrame[]{T2, T3, T4, T5};
        Assert.assertArrayEquals(expected, T2.andLater());

        expected = new DemandTimeFrame[]{T3, T4, T5};
        Assert.assertArrayEquals(expected, T3.andLater());

        expected = new DemandTimeFrame[]{T4, T5};
        Assert.assertArrayEquals(expected, T4.andLater());

        expected = new DemandTimeFrame[]{T5};
        Assert.assertArrayEquals(expected, T5.andLater());
    }

    @Test
    public void testIsBefore() {
        Assert.assertTrue(T1.isBefore(T2));
        // Ordinals are compared strictly, so a frame is neither before nor after itself.
        Assert.assertFalse(T1.isBefore(T1));
        Assert.assertFalse(T1.isBefore(T0));
    }

    @Test
    public void testIsAfter() {
        Assert.assertTrue(T1.isAfter(T0));
        Assert.assertFalse(T1.isAfter(T1));
        Assert.assertFalse(T1.isAfter(T2));
    }


}
