/*
 * Unit tests for CraneCosts: reset, decrement, safeClone, copyValueOf, deepEquals and a Java
 * serialization round trip. Most tests start from fillWithValues, which gives each of the six
 * fields its own non-zero value, so a field that is skipped or copied into the wrong place makes a
 * test fail. The deepEquals test instead starts from zeroed objects and changes one field at a
 * time.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.framework.util.SerializableUtils;

import org.junit.Assert;
import org.junit.Test;

public class CraneCostsSaTestSuite extends BaseN4Test {
    @Test
    public void testReset() {
        CraneCosts craneCosts = new CraneCosts();
        fillWithValues(craneCosts);
        craneCosts.reset();

        // Every field is checked, the counts first and then the costs, so reset must clear all
        // six.
        Assert.assertEquals(0, craneCosts._blockTransitionCount);
        Assert.assertEquals(0, craneCosts._laneTransitionCount);
        Assert.assertEquals(0, craneCosts._illegalTransitions);

        Assert.assertEquals(0, craneCosts._configCost);
        Assert.assertEquals(0, craneCosts._travelCost);
        Assert.assertEquals(0, craneCosts._idleTransitions);
    }

    @Test
    public void testDecrement() {
        CraneCosts totals = new CraneCosts();
        fillWithValues(totals);
        CraneCosts decr = new CraneCosts();
        fillWithValues(decr);
        // Subtracting an object with identical values must leave every field at exactly zero, for
        // example 500 - 500 for the travel cost.
        totals.decrement(decr);
        Assert.assertEquals(0, totals._blockTransitionCount);
        Assert.assertEquals(0, totals._laneTransitionCount);
        Assert.assertEquals(0, totals._illegalTransitions);
        Assert.assertEquals(0, totals._configCost);
        Assert.assertEquals(0, totals._travelCost);
        Assert.assertEquals(0, totals._idleTransitions);

        // decrement must change only the receiver, so the argument still equals a freshly filled
        // object.
        CraneCosts expected = new CraneCosts();
        fillWithValues(expected);
        Assert.assertTrue(expected.deepEquals(decr));
    }

    @Test
    public void testSafeClone() {
        CraneCosts stats = new CraneCosts();
        fillWithValues(stats);
        CraneCosts copy = stats.safeClone();
        // The clone must be a separate object holding equal values.
        Assert.assertNotSame(stats, copy);
        Assert.assertTrue(stats.deepEquals(copy));
    }

    @Test
    public void testCopyValueOf() {
        CraneCosts craneCosts = new CraneCosts();
        fillWithValues(craneCosts);
        CraneCosts target = new CraneCosts();
        target.copyValueOf(craneCosts);
        // After the copy, the target must match the source in every field.
        Assert.assertTrue(target.deepEquals(craneCosts));
    }

    @Test
    public void testDeepEquals() {
        CraneCosts one = new CraneCosts();
        CraneCosts two = new CraneCosts();
        // Two new objects have all fields at zero and therefore compare equal.
        Assert.assertTrue(one.deepEquals(two));

        two._illegalTransitions = 1;
        Assert.assertFalse(one.deepEquals(two));

        // reset between cases returns the second object to all zeros, so each case differs from
        // the first object in exactly one field.
        two.reset();
        two._travelCost = 1;
        Assert.assertFalse(one.deepEquals(two));

        two.reset();
        two._configCost = 1;
        Assert.assertFalse(one.deepEquals(two));

        two.reset();
        two._blockTransitionCount = 1;
        Assert.assertFalse(one.deepEquals(two));

        two.reset();
        two._laneTransitionCount = 1;
        Assert.assertFalse(one.deepEquals(two));

        two.reset();
        two._idleTransitions = 1;
        Assert.assertFalse(one.deepEquals(two));
    }

    @Test
    public void testSerializable() {
        CraneCosts craneCosts = new CraneCosts();
        fillWithValues(craneCosts);
        final CraneCosts serializedAndThenDeserializedCrave =
                (CraneCosts) SerializableUtils.copySerializable(craneCosts);
        // Every field must survive serialization for the round-trip copy to deep-equal the
        // original.
        Assert.assertTrue(craneCosts.deepEquals(serializedAndThenDeserializedCrave));
    }

    /**
     * Values 100 to 600 are all different, so a swap between two fields in copy or decrement
     * changes the result.
     */
    void fillWithValues(CraneCosts inCosts) {
        inCosts._blockTransitionCount = 100;
        inCosts._laneTransitionCount = 200;
        inCosts._illegalTransitions = 300;
        inCosts._configCost = 400;
        inCosts._travelCost = 500;
        inCosts._idleTransitions = 600;
    }
}
