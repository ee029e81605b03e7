package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlock;

/**
 * An object which contains the expected demand for a particular block. Each value in the demand array represents
 * the expected number of moves in the block within the time frame associated with the array index.
 */
public interface IBlockDemand {

  /**
   * Returns the block associated with the DEMAND.
   * @return the block associated with the DEMAND.
   */
  IBlock getBlock();

  /**
   * Returns the expected demand for this block in time frame <code>inTimeFrame</code>.
   * @param inTimeFrame the time frame for which the expected demand is returned.
   * @return the expected demand for this block.
   */
  double getDemand(int inTimeFrame);

  /**
   * Returns the priority score for the given time frame. This takes the average expected demand multiplied
   * by the priority multiplier.
   * @param inTimeFrame the time frame for which the expected demand is returned.
   * @return the priority score
   */
  double getPriorityScore(int inTimeFrame);

  /**
   * Returns the cumulative expected demand for this block from Time frame <code>0</code> through <code>inFinishingTimeFRame</code>.
   * @param inFinishingTimeFRame the time frame
   * @return the cumulative demand.
   */
  double getCumulativeDemand(int inFinishingTimeFRame);

  /**
   * Returns the total expected Demand across all time frames.
   * @return the total expected Demand across all time frames
   */
  double getTotalDemand();

  /**
   * Compute the maximum additional coverage that could be added to a block during
   * time <code>inDemandTimeFrame</code>, and completed in time frame <code>inFinishingFrame</code>.
   * @param inDemandTimeFrame the time frame during which the Demand is incurred.
   * @param inFinishingFrame the time frame during which the Demand is completed.
   * @return maximum additional coverage
   */
  double getMaxAllowedCoverage(int inDemandTimeFrame, int inFinishingFrame);

  /**
   * Returns a copy of this object's demand.
   * @return a copy of this object's demand.
   */
  double[] getDemandCopy();

  /**
   * Copies inDemand into this object's demand
   * @param inDemand the demand to be copied
   */
  void copyDemand(double[] inDemand);

  /**
   * Unlike getDemandCopy, this has no matching copy-in method. Priorities cannot be replaced
   * through this interface the way copyDemand replaces demand, so any change must go through the
   * implementing class.
   */
  double[] getPriorityCopy();
}
