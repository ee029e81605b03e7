/*
 * Holds one block's demand and priority score for each time frame and answers every query by
 * indexing arrays fixed in the constructor. Both input arrays are copied, so later changes to the
 * caller's arrays do not reach this object. The running demand sum and the total are computed once
 * at construction, which makes the cumulative and total getters constant-time lookups. The copy
 * methods hand out fresh arrays or write into a caller's array, so callers never get the internal
 * arrays.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.google.common.base.Preconditions;
import com.talbero.yard.business.layout.IBlock;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Straight implementation of {@link IBlockDemand} where the max allowed coverage is always the same as the demand.
 */
public class MaxBlockDemand
    implements IBlockDemand, Serializable
{

  final IBlock _block;
  final double[] _demand;
  final double[] _priorityScore;
  /**
   * Entry i holds the sum of _demand[0..i]. For example, demand {1, 10, 0, ..., 100} gives {1, 11,
   * 11, ..., 111}.
   */
  final double[] _cumulativeDemand;
  /**
   * Equal to the last entry of _cumulativeDemand.
   */
  final double _totalDemand;

  /**
   * Constructor.
   *
   * @param inBlock block
   * @param inDemand an array of size {@link DemandTimeFrame#count()} containing demand per time frame
   */
  public MaxBlockDemand(IBlock inBlock, double[] inDemand, double[] inPriorityScore)
  {
    // Both arrays must have exactly one entry per time frame, or an IllegalArgumentException is
    // thrown before any field is set. A null array fails with NullPointerException when its length
    // is read.
    Preconditions.checkArgument(inDemand.length == DemandTimeFrame.count(), "unexpected array length");
    Preconditions.checkArgument(inPriorityScore.length == DemandTimeFrame.count(), "unexpected array length");
    _block = Preconditions.checkNotNull(inBlock);
    _demand = Arrays.copyOf(inDemand, inDemand.length);
    _priorityScore = Arrays.copyOf(inPriorityScore, inPriorityScore.length);
    _cumulativeDemand = new double[_demand.length];
    double sum = 0;
    // A single pass builds the prefix sums and leaves the grand total in sum.
    for (int i = 0; i < _demand.length; i++) {
      sum += _demand[i];
      _cumulativeDemand[i] = sum;
    }
    _totalDemand = sum;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IBlock getBlock()
  {
    return _block;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getDemand(int inTimeFrame)
  {
    // An index outside 0..count()-1 throws ArrayIndexOutOfBoundsException. The same holds for the
    // other indexed getters.
    return _demand[inTimeFrame];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getPriorityScore(int inTimeFrame)
  {
    return _priorityScore[inTimeFrame];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getCumulativeDemand(int inTimeFrame)
  {
    return _cumulativeDemand[inTimeFrame];

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getTotalDemand()
  {
    return _totalDemand;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getMaxAllowedCoverage(int inDemandTimeFrame, int inCoverageTimeFrame)
  {
    // The result depends only on the demand frame.
    return _demand[inDemandTimeFrame];
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double[] getDemandCopy()
  {
    return Arrays.copyOf(_demand, _demand.length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void copyDemand(double[] inTarget)
  {
    // inTarget must hold at least _demand.length entries, or System.arraycopy throws. Any extra
    // entries are left unchanged.
    System.arraycopy(_demand, 0, inTarget, 0, _demand.length);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double[] getPriorityCopy()
  {
    return Arrays.copyOf(_priorityScore, _priorityScore.length);
  }
}
