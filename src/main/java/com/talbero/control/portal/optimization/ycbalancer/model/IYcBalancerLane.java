/*
 * A balancer lane over one block group, exposing its index, blocks, per-frame and total demand,
 * and an initial crane count raised by increments.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlockGroup;

public interface IYcBalancerLane {

  IBlockGroup getBlockGroup();

  int getIndex();

  IYcBalancerBlock[] getBlocks();

  int[] getBlockIndices();

  String getLaneName();

  double getDemand(int inTimeFrame);

  double getTotalDemand();

  int getInitialCraneCount();

  void incrementInitialCraneCount();
}
