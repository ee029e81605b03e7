/*
 * Records how much of one block's demand from each time frame is covered in that frame or a later
 * one, and keeps running totals as coverage is set. setCoverage writes an amount into a triangular
 * matrix indexed by demand frame and lateness, adds the same amount to a per-lateness total, and
 * sets a bit for the frame the coverage lands in. The total, on-time and weighted scores are all
 * read from the per-lateness totals. Deficits start at zero, clear refills them with the block's
 * demand, and a coverage function then lowers them in place through the array that getDeficits
 * returns. copyValueOf and safeClone copy contents into the receiver's own arrays, so two
 * instances share no arrays.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

public class BasicBlockCoverage implements IBlockCoverage, Serializable
{
    final IBlockDemand _blockDemand;
    // coverage[demandTimeFrame][latenessTimeFrame] = coverageAmount
    final double[][] _coverage;
    /**
     * Total coverage per lateness across all demand frames; index 0 is on-time coverage.
     */
    final double[] _lateCoverage;
    /**
     * Remaining uncovered demand per demand frame; setCoverage never changes it, so whoever places
     * coverage must also lower these values.
     */
    final double[] _deficits;
    // one bit per time frame in which any coverage was set
    int _timeFrameCoverageFlags;

    /**
     * Indexed by lateness, so its length must be at least DemandTimeFrame.count(); for example 10
     * units covered two frames late add 0.8 * 10 = 8 to the weighted score.
     */
    static final double[] WEIGHTS = { 1d, 0.9, 0.8, 0.7, 0.6, 0.5 };

    public BasicBlockCoverage(IBlockDemand inBlockDemand)
    {
        _blockDemand = Preconditions.checkNotNull(inBlockDemand);
        _lateCoverage = new double[DemandTimeFrame.count()];
        _deficits = new double[DemandTimeFrame.count()];
        _coverage = createTriangleArray();
    }

    /**
     * Row i has n - i slots, one per lateness 0..n-1-i, because demand from frame i can only be
     * covered in frame i or later; with 6 frames row 0 has 6 slots and row 5 has 1.
     */
    static double[][] createTriangleArray()
    {
        int n = DemandTimeFrame.count();
        double[][] arr = new double[n][];
        for (int i = 0; i < n; i++)
            arr[i] = new double[n - i];
        return arr;
    }

    static double sum(double[] inArr)
    {
        double sum = 0d;
        for (double d : inArr) sum += d;
        return sum;
    }

    @Override
    public void clear()
    {
        Arrays.fill(_lateCoverage, 0d);
        for (double[] arr : _coverage)
            Arrays.fill(arr, 0d);
        // Resets remaining demand to the full demand, so clear must run before coverage is placed
        // again.
        _blockDemand.copyDemand(_deficits); // recompute deficits
        _timeFrameCoverageFlags = 0;
    }

    @Override
    public IBlockDemand getBlockDemand() { return _blockDemand; }

    @Override
    public double getCoverage(int inDemandTimeFrame, int inCoverageTimeFrame)
    {
        // A coverage frame earlier than the demand frame gives a negative lateness and throws
        // ArrayIndexOutOfBoundsException.
        return _coverage[inDemandTimeFrame][inCoverageTimeFrame - inDemandTimeFrame];
    }

    @Override
    public boolean hasAnyCoverageDuring(int inTimeFrame)
    {
        return (_timeFrameCoverageFlags & (1 << inTimeFrame)) > 0;
    }

    @Override
    public void setCoverage(int inDemandTimeFrame,
                            int inCoverageTimeFrame,
                            double inCoverageAmount)
    {
        // The matrix cell is overwritten but the lateness total is added to, so the totals match
        // the matrix only if each pair is set once after clear; the bit is set even for a zero
        // amount.
        int lateness = inCoverageTimeFrame - inDemandTimeFrame;
        _coverage[inDemandTimeFrame][lateness] = inCoverageAmount;
        _lateCoverage[lateness] += inCoverageAmount;
        _timeFrameCoverageFlags |= 1 << inCoverageTimeFrame;
    }

    @Override
    public int getTimeFramesWithCoverage() { return Integer.bitCount(_timeFrameCoverageFlags); }

    @Override
    public double getCoverageForDemandFrom(int inDemandTimeFrame)
    {
        return sum(_coverage[inDemandTimeFrame]);
    }

    @Override
    public double getTotalCoverage() { return sum(_lateCoverage); }

    @Override
    public double getOnTimeCoverage() { return _lateCoverage[0]; }

    @Override
    public double getLatenessWeightedCoverage()
    {
        // Example: 5 units on time plus 10 units one frame late gives 1.0*5 + 0.9*10 = 14.
        double sum = 0d;
        for (int i = 0; i < _lateCoverage.length; i++)
            sum += WEIGHTS[i] * _lateCoverage[i];
        return sum;
    }

    @Override
    public double[] getDeficits() { return _deficits; }

    @Override
    public double getDeficit(int inTimeFrame) { return _deficits[inTimeFrame]; }

    @Override
    public boolean hasCumulativeDeficit(int inTimeFrame)
    {
        // Checks frames 0 through inTimeFrame inclusive, and ignores leftovers of 1e-06 or less
        // from rounding.
        for (int i = 0; i <= inTimeFrame; i++)
            if (_deficits[i] > 1e-06)
                return true;
        return false;
    }

    @Override
    public void copyValueOf(IBlockCoverage inOther)
    {
        // Requires the other object to be a BasicBlockCoverage, and copies element by element into
        // this object's existing arrays.
        BasicBlockCoverage other = (BasicBlockCoverage) inOther;
        assert other.getBlockDemand() == getBlockDemand();

        System.arraycopy(other._lateCoverage, 0, _lateCoverage, 0, _lateCoverage.length);
        System.arraycopy(other._deficits, 0, _deficits, 0, _deficits.length);
        for (int i = 0; i < _coverage.length; i++)
        {
            double[] src = other._coverage[i];
            System.arraycopy(src, 0, _coverage[i], 0, src.length);
        }
        _timeFrameCoverageFlags = other._timeFrameCoverageFlags;
    }

    @Override
    public int getFirstTimeFrameWithDeficit()
    {
        for (int t = 0; t < _deficits.length; t++)
            if (_deficits[t] > 1e-06)
                return t;
        // Integer.MAX_VALUE means no frame has a deficit above 1e-06.
        return Integer.MAX_VALUE;
    }

    @Override
    public BasicBlockCoverage safeClone()
    {
        // The new instance starts with zeroed arrays, then copyValueOf overwrites all of its
        // state.
        BasicBlockCoverage clone = new BasicBlockCoverage(_blockDemand);
        clone.copyValueOf(this);
        return clone;
    }

    @Override
    public boolean deepEquals(IBlockCoverage inOther)
    {
        BasicBlockCoverage other = (BasicBlockCoverage) inOther;
        // The int and reference checks run first, so array comparisons only happen when those
        // already match.
        if (_timeFrameCoverageFlags != other._timeFrameCoverageFlags)
            return false;
        if (other.getBlockDemand() != _blockDemand)
            return false;
        if (!Arrays.equals(_lateCoverage, other._lateCoverage))
            return false;
        if (!Arrays.equals(_deficits, other._deficits))
            return false;
        if (!Arrays.deepEquals(other._coverage, _coverage))
            return false;
        return true;
    }
}
