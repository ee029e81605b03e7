/*
 * Fills an IBlockCoverage from a per-vertex crane array for one IBlockDemand.
 */
package com.talbero.control.portal.optimization.ycbalancer.model;

public interface IBlockCoverageFunction {

  IBlockDemand getBlockDemand();

  void computeCoverage(IBlockCoverage inBlockCoverage, double[] inCranesPerVertex);
}
