package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlockRange;

import java.util.Collection;
import java.util.Map;

/**
 * An object used to distribute demand values to block ranges
 */
public interface IDemandMapper {

  /**
   * Distributes the demand provided uniformly across the supplied range.
   * @param inDemand the objects which define the demand
   * @param inRange the block range which will received the demand
   */
  void distributeToRange(IDemandSource inDemand, IBlockRange inRange);

  /**
   * Distribute the demand uniformly to each of the ranges provided in <code>inRanges</code>
   * @param inDemand the object which defines the demand
   * @param inRanges the block ranges which will receive the demand
   */
  void distributeToRanges(IDemandSource inDemand, Collection<IBlockRange> inRanges);

  /**
   * Distributes demand to ranges (and blocks within those ranges) based on the percent allocation provided in
   * <code>inPercentAllocations</code>.
   * @param inDemand the objects which defines the Demand
   * @param inPercentAllocations percentage allocation per range
   */
  void distributePercent(IDemandSource inDemand, Map<IBlockRange, Double> inPercentAllocations);
}
