package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;

import java.util.Optional;

/**
 * Provides access to total demand levels distributed across layers, bays, etc.
 * Ideally this should only be used to provide access to the totals needed when
 * computing actual or expected coverage. The underlying objects which actually
 * hold these values should be totally abstracted away. If a function in the optimization
 * needs to know more about the demand in each bay of the layers, the function should not
 * get that information using this interface.
 */
public interface IDemandValues {

  /**
   * Returns the total demand across all blocks for all time frames.
   * @return Get total demand
   */
  double getTotalDemand();

  /**
   * Return priority score across all time frames.
   * @return priority score across all time frames
   */
  double getTotalPriorityScore();

  /**
   * Returns the total demand per hour for the given block group with the resources of the block being busy.
   * @param inLane the block group
   * @param inTimeFrame the time frame
   * @return the demand
   */
  double getDemandForLane(IBlockGroup inLane, DemandTimeFrame inTimeFrame);

  /**
   * Returns the demand for a block in the time frame provided
   * @param inBlock the block
   * @param inTimeFrame the time frame
   * @return demand for block
   */
  double getDemandForBlock(IBlock inBlock, DemandTimeFrame inTimeFrame);

  /**
   * Returns the priority score for a block in the time frame provided
   * @param inBlock the block
   * @param inTimeFrame the time frame
   * @return priority score for block
   */
  double getPriorityScoreForBlock(IBlock inBlock, DemandTimeFrame inTimeFrame);

  /**
   * Get total Demand for a range at the given time frame
   * @param inBlockRange the block range
   * @param inTimeFrame the time frame
   * @return demand for range in a time frame
   */
  double getDemandForRange(IBlockRange inBlockRange, DemandTimeFrame inTimeFrame);

  /**
   * Return the demand values for the block provided in the time frame specified as an
   * array where each value is the Demand within the section associated with the index.
   * @param inBlock the block of interest
   * @param inTimeFrame the time frame
   * @return the Demand values for a block, if any
   */
  Optional<double[]> getSectionDemandValues(IBlock inBlock, DemandTimeFrame inTimeFrame);
}
