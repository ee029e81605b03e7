/*
 * Unit tests for CoverageTotals: reset, copyValueOf, safeClone, deepEquals, a Java serialization
 * round trip, and increment and decrement against an EasyMock IBlockCoverage. fillWithValues gives
 * every field a distinct non-zero value, so a missed or swapped field shows up as a failure. The
 * increment and decrement tests set the fields directly and then check exact results.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.framework.util.SerializableUtils;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class CoverageTotalsSaTestSuite extends BaseN4Test{

    @Test
    public void testReset(){
        CoverageTotals coverageTotals = new CoverageTotals();
        fillWithValues(coverageTotals);
        coverageTotals.reset();
        // A new instance has every field at zero, so after reset the totals must deep-equal a
        // fresh object.
        Assert.assertTrue(coverageTotals.deepEquals(new CoverageTotals()));
    }

    @Test
    public void testCopyValueOf(){
        CoverageTotals coverageTotals = new CoverageTotals();
        fillWithValues(coverageTotals);
        CoverageTotals target = new CoverageTotals();
        target.copyValueOf(coverageTotals);
        Assert.assertTrue(target.deepEquals(coverageTotals));
    }

    @Test
    public void testSafeClone() {
        CoverageTotals coverageTotals = new CoverageTotals();
        fillWithValues(coverageTotals);
        CoverageTotals copy = coverageTotals.safeClone();
        // The clone must be a separate object that still holds equal values.
        Assert.assertNotSame(coverageTotals, copy);
        Assert.assertTrue(coverageTotals.deepEquals(copy));
    }

    @Test
    public void testIncrement() {
        // Each getter is expected once; verify at the end fails if increment skips a getter, and a
        // second call to one is an unexpected call.
        IBlockCoverage mockBlockCoverage = EasyMock.createMock(IBlockCoverage.class);
        EasyMock.expect(mockBlockCoverage.getTotalCoverage()).andReturn(1000.1);
        EasyMock.expect(mockBlockCoverage.getOnTimeCoverage()).andReturn(2000.2);
        EasyMock.expect(mockBlockCoverage.getLatenessWeightedCoverage()).andReturn(3000.3);
        EasyMock.expect(mockBlockCoverage.getTimeFramesWithCoverage()).andReturn(40);
        EasyMock.replay(mockBlockCoverage);

        CoverageTotals coverageTotals = new CoverageTotals();
        coverageTotals._totalCoverage = 1;
        coverageTotals._onTimeCoverage = 2;
        coverageTotals._latenessWeightedCoverage = 3;
        coverageTotals._blocksWithNonZeroCoverage = 4;
        coverageTotals.increment(mockBlockCoverage);
        // A delta of 0 requires an exact match, so 1 + 1000.1 must round to the same double as the
        // literal 1001.1; the same holds for the next two sums.
        Assert.assertEquals(1001.1, coverageTotals._totalCoverage, 0);
        Assert.assertEquals(2002.2, coverageTotals._onTimeCoverage, 0);
        Assert.assertEquals(3003.3, coverageTotals._latenessWeightedCoverage, 0);
        // The int count is cast to double so the delta overload can be used: 4 + 40 = 44.
        Assert.assertEquals(44, (double) coverageTotals._blocksWithNonZeroCoverage, 0);
        EasyMock.verify(mockBlockCoverage);
    }

    @Test
    public void testDecrement() {
        IBlockCoverage mockBlockCoverage = EasyMock.createMock(IBlockCoverage.class);
        EasyMock.expect(mockBlockCoverage.getTotalCoverage()).andReturn(10.1);
        EasyMock.expect(mockBlockCoverage.getOnTimeCoverage()).andReturn(20.2);
        EasyMock.expect(mockBlockCoverage.getLatenessWeightedCoverage()).andReturn(30.3);
        // The mocked time-frame count is 4; the values are smaller than the starting sums, so
        // every result stays positive.
        EasyMock.expect(mockBlockCoverage.getTimeFramesWithCoverage()).andReturn(4);
        EasyMock.replay(mockBlockCoverage);

        CoverageTotals coverageTotals = new CoverageTotals();
        coverageTotals._totalCoverage = 100;
        coverageTotals._onTimeCoverage = 200;
        coverageTotals._latenessWeightedCoverage = 300;
        coverageTotals._blocksWithNonZeroCoverage = 30;
        coverageTotals.decrement(mockBlockCoverage);
        // Expected results are 100 - 10.1 = 89.9, 200 - 20.2 = 179.8, 300 - 30.3 = 269.7 and, for
        // the count, 30 - 4 = 26, all compared exactly.
        Assert.assertEquals(89.9, coverageTotals._totalCoverage, 0);
        Assert.assertEquals(179.8, coverageTotals._onTimeCoverage, 0);
        Assert.assertEquals(269.7, coverageTotals._latenessWeightedCoverage, 0);
        Assert.assertEquals(26, coverageTotals._blocksWithNonZeroCoverage);
        EasyMock.verify(mockBlockCoverage);
    }

    @Test
    public void testDeepEquals() {
        CoverageTotals coverageTotals = new CoverageTotals();
        fillWithValues(coverageTotals);
        CoverageTotals coverageTotals2 = new CoverageTotals();
        fillWithValues(coverageTotals2);
        // Two objects filled by the same helper must be equal field by field.
        Assert.assertTrue(coverageTotals.deepEquals(coverageTotals2));

        // Each case below sets just one field of a new object away from zero, so each comparison
        // inside deepEquals is checked on its own.
        CoverageTotals initialValue = new CoverageTotals();
        CoverageTotals coverageTotals3 = new CoverageTotals();
        coverageTotals3._onTimeCoverage = 10;
        Assert.assertFalse(initialValue.deepEquals(coverageTotals3));

        coverageTotals3 = new CoverageTotals();
        coverageTotals3._totalCoverage = 10;
        Assert.assertFalse(initialValue.deepEquals(coverageTotals3));

        coverageTotals3 = new CoverageTotals();
        // A difference of 10 is far beyond the 1e-8 tolerance used for this field, so the objects
        // must still differ.
        coverageTotals3._latenessWeightedCoverage = 10;
        Assert.assertFalse(initialValue.deepEquals(coverageTotals3));

        coverageTotals3 = new CoverageTotals();
        coverageTotals3._blocksWithNonZeroCoverage = 100;
        Assert.assertFalse(initialValue.deepEquals(coverageTotals3));
    }

    /**
     * Distinct values per field make a swapped or skipped field in copy, clone or serialization
     * visible.
     */
    void fillWithValues(CoverageTotals inTotals) {
        inTotals._totalCoverage = 1000.1;
        inTotals._onTimeCoverage = 2000.2;
        inTotals._latenessWeightedCoverage = 3000.3;
        inTotals._blocksWithNonZeroCoverage = 4000;
    }

    @Test
    public void testSerializable() {
        CoverageTotals coverageTotals = new CoverageTotals();
        fillWithValues(coverageTotals);
        // The copy returned by copySerializable is cast back, and it must deep-equal the original,
        // so every field has to survive serialization.
        final CoverageTotals serializedAndThenDeserializedCrave =
                (CoverageTotals) SerializableUtils.copySerializable(coverageTotals);
        Assert.assertTrue(coverageTotals.deepEquals(serializedAndThenDeserializedCrave));
    }

}
