/*
 * Holds the outcome of one optimizer solution: per-block coverage, the crane distribution, summed
 * costs and coverage totals. Getters pass through to those four parts, and block lookups go
 * through the block's index. copyValueOf, safeClone and deepEquals fulfil the Results contract by
 * casting the argument to YcBalancerResults and applying the same operation to each part in turn.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.optimization.rise.CopyAndClone;
import com.talbero.optimization.rise.soln.Results;

import java.io.Serializable;

/**
 * Wrapper class for the results of the optimizer
 */

public class YcBalancerResults implements Results, Serializable {

    /**
     * Indexed by block index; getCoverage(IYcBalancerBlock) reads it through getIndex().
     */
    IBlockCoverage[] _blockCoverage;

    CraneDistribution _craneDistribution;

    CraneCosts _totalCosts;

    CoverageTotals _coverageTotals;

    /**
     * The coverage array and distribution are stored as passed, without copying, while costs and
     * totals start as new objects.
     */
    protected YcBalancerResults(IBlockCoverage[] inBlockCoverage, CraneDistribution inDistribution) {
        this._blockCoverage = inBlockCoverage;
        _craneDistribution = inDistribution;
        _totalCosts = new CraneCosts();
        _coverageTotals = new CoverageTotals();
    }

    /**
     * Leaves every field null; safeClone relies on it and then assigns all four fields itself.
     */
    YcBalancerResults() {
        //nothing to do
    }

    public CraneDistribution getCraneDistribution() {
        return _craneDistribution;
    }

    public double[] getCraneCapacity(int inBlockIndex) {
        return _craneDistribution.getCraneCapacity(inBlockIndex);
    }

    public double getCraneCapacity(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
        return _craneDistribution.getCraneCapacity(inBlock, inTimeFrame);
    }

    public int getCranesInBlock(IYcBalancerBlock inBlock, DemandTimeFrame inTimeFrame) {
        return _craneDistribution.getCranesInBlock(inBlock, inTimeFrame);
    }

    public IBlockCoverage getCoverage(IYcBalancerBlock inBlock) {
        return _blockCoverage[inBlock.getIndex()];
    }

    public IBlockCoverage getCoverage(int inBlockIndex) {
        return _blockCoverage[inBlockIndex];
    }

    public double getTotalCoverage() {
        return _coverageTotals._totalCoverage;
    }

    public double getOnTimeCoverage() {
        return _coverageTotals._onTimeCoverage;
    }

    public double getLatenessWeightedCoverage() {
        return _coverageTotals._latenessWeightedCoverage;
    }

    public int getLaneTransitions() {
        return _totalCosts._laneTransitionCount;
    }

    public int getBlockTransitions() {
        return _totalCosts._blockTransitionCount;
    }

    public int getIdleTransitions() {
        return _totalCosts._idleTransitions;
    }

    public int getIllegalTransitions() {
        return _totalCosts._illegalTransitions;
    }

    public long getTravelCost() {
        return _totalCosts._travelCost;
    }

    public long getConfigurationCost() {
        return _totalCosts._configCost;
    }

    public int getBlocksWithNonZeroCoverage() { return _coverageTotals._blocksWithNonZeroCoverage; }

    @Override
    public void copyValueOf(Results inOther) {
        // The cast throws ClassCastException for any other Results type. Values go into this
        // instance's existing parts, so an instance made with the no-argument constructor would
        // throw NullPointerException here.
        YcBalancerResults other = (YcBalancerResults)inOther;

        _craneDistribution.copyValueOf(other._craneDistribution);
        CopyAndClone.copyValueOf1D(other._blockCoverage, _blockCoverage);
        _totalCosts.copyValueOf(other._totalCosts);
        _coverageTotals.copyValueOf(other._coverageTotals);
    }

    @Override
    public YcBalancerResults safeClone() {
        YcBalancerResults clone = new YcBalancerResults();
        // Each part is cloned through its own safeClone instead of copying references to this
        // instance's parts.
        clone._blockCoverage = (IBlockCoverage[]) CopyAndClone.safeClone1D(_blockCoverage);
        clone._craneDistribution = _craneDistribution.safeClone();
        clone._totalCosts = _totalCosts.safeClone();
        clone._coverageTotals = _coverageTotals.safeClone();
        return clone;
    }

    @Override
    public boolean deepEquals(Results inOther) {
        YcBalancerResults other = (YcBalancerResults) inOther;

        // Parts are compared in a fixed order, and the first mismatch returns false without
        // checking the rest.
        if (!CopyAndClone.deepEquals1D(_blockCoverage, other._blockCoverage)) {
            return false;
        }
        if (!_craneDistribution.deepEquals(other._craneDistribution)) {
            return false;
        }
        if (!_totalCosts.deepEquals(other._totalCosts)) {
            return false;
        }
        if (!_coverageTotals.deepEquals(other._coverageTotals)) {
            return false;
        }

        return true;
    }
}
