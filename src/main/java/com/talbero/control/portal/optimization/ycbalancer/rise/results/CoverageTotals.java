/*
 * Running sums of block coverage figures. increment adds one IBlockCoverage's four values and
 * decrement subtracts them, so a caller can remove a block's old contribution and add its new one
 * without recounting everything. reset zeroes all four sums. The CopyAndClone methods let the
 * totals be saved and restored: copyValueOf overwrites in place, safeClone makes a separate
 * object, and deepEquals compares them.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.google.common.math.DoubleMath;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.optimization.rise.CopyAndClone;

import java.io.Serializable;

public class CoverageTotals implements CopyAndClone<CoverageTotals>, Cloneable, Serializable {

    double _totalCoverage;
    double _onTimeCoverage;
    double _latenessWeightedCoverage;
    /**
     * Despite its name, this is summed from getTimeFramesWithCoverage, so it holds the number of
     * covered time frames added up over blocks.
     */
    int _blocksWithNonZeroCoverage;

    void reset() {
        _totalCoverage = 0;
        _onTimeCoverage = 0;
        _latenessWeightedCoverage = 0;
        _blocksWithNonZeroCoverage = 0;
    }

    void increment(IBlockCoverage inCoverage) {
        _totalCoverage += inCoverage.getTotalCoverage();
        _onTimeCoverage += inCoverage.getOnTimeCoverage();
        _latenessWeightedCoverage += inCoverage.getLatenessWeightedCoverage();
        _blocksWithNonZeroCoverage += inCoverage.getTimeFramesWithCoverage();
    }

    /**
     * Mirrors increment exactly; the sums stay meaningful only if each coverage subtracted was
     * added earlier with the same values, since nothing stops a total from going negative.
     */
    void decrement(IBlockCoverage inCoverage) {
        _totalCoverage -= inCoverage.getTotalCoverage();
        _onTimeCoverage -= inCoverage.getOnTimeCoverage();
        _latenessWeightedCoverage -= inCoverage.getLatenessWeightedCoverage();
        _blocksWithNonZeroCoverage -= inCoverage.getTimeFramesWithCoverage();
    }

    @Override
    public void copyValueOf(CoverageTotals inOther) {
        _totalCoverage = inOther._totalCoverage;
        _onTimeCoverage = inOther._onTimeCoverage;
        _latenessWeightedCoverage = inOther._latenessWeightedCoverage;
        _blocksWithNonZeroCoverage = inOther._blocksWithNonZeroCoverage;
    }

    @Override
    public CoverageTotals safeClone() {
        try {
            // Every field is a primitive, so the field-by-field copy from Object.clone is fully
            // independent of the original; the class implements Cloneable, so the exception cannot
            // happen and is turned into an AssertionError.
            return (CoverageTotals) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean deepEquals(CoverageTotals inOther) {
        // The count and the first two sums must match exactly; Double.compare also treats NaN as
        // equal to NaN and 0.0 as different from -0.0.
        if (_blocksWithNonZeroCoverage != inOther._blocksWithNonZeroCoverage) {
            return false;
        }
        if (Double.compare(inOther._totalCoverage, _totalCoverage) != 0) {
            return false;
        }
        if (Double.compare(inOther._onTimeCoverage, _onTimeCoverage) != 0) {
            return false;
        }
        // The lateness-weighted sum alone is compared with an absolute tolerance of 1e-8, so
        // values such as 3.0 and 3.000000001 count as equal.
        if (!DoubleMath.fuzzyEquals(inOther._latenessWeightedCoverage, _latenessWeightedCoverage, 1.0e-8)) {
            return false;
        }
        return true;
    }
}
