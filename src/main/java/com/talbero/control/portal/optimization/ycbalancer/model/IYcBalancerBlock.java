package com.talbero.control.portal.optimization.ycbalancer.model;

import com.talbero.yard.business.layout.IBlock;

/**
 * The Yard Crane Balancer block represents a physical block in a block group that yard cranes are able
 * to operate in.
 */
public interface IYcBalancerBlock {

  /**
   * Index of this block
   * @return index of this block
   */
  int getIndex();

  /**
   * The index can be reassigned after construction, so anything cached by getIndex goes stale if
   * it changes.
   */
  void setIndex(int inIndex);

  /**
   * Max number of cranes that fit in the block
   * @return maximum number of ycs that fit
   */
  int getCraneLimit();

  /**
   * The crane limit is mutable, and getCraneLimit reports whatever value was last set here.
   */
  void setCraneLimit(int inCraneLimit);

  /**
   * Holds on to the block in the yard
   * @return the block
   */
  IBlock getBlock();

  /**
   * Get the block gkey associated with this block
   * @return the block gkey
   */
  Long getBlockGkey();

  /**
   * Returns the object containing expected DEMAND for this block.
   * @return the object containing expected DEMAND for this block.
   */
  IBlockDemand getDemand();

  /**
   * Returns the object used to compute this block coverage.
   * @return the object used to compute this block coverage.
   */
  IBlockCoverageFunction getCoverageFunction();

  /**
   * Returns true if this block has the same identifier as inBlock.
   * @param inBlock the block to be compared with this block
   * @return true if this block has the same identifier as inBlock
   */
  boolean isSameBlock(IYcBalancerBlock inBlock);

  /**
   * True if this block is in the same block group as the given block
   * @param inBlock the block to test
   * @return true if this block is in the same block group as the given block
   */
  boolean isSameLane(IYcBalancerBlock inBlock);

  /**
   * Returns the name of the yard crane balancer block group in which this block resides.
   * @return the name of the yard crane balancer block group in which this block resides
   */
  String getLaneName();

  /**
   * Returns the name of this block.
   * @return the name of this block
   */
  String getBlockName();

  /**
   * Defines the yard crane balancer block group in which this block resides.
   * @param inLane the yard crane balancer block group in which this block resides
   */
  void setLane(IYcBalancerLane inLane);

  /**
   * Returns the index of the balancer lane for this block
   * @return the index of the balancer lane for this block
   */
  int getLaneIndex();

  /**
   * Exposes the lane object itself, while getLaneName and getLaneIndex expose only a name and an
   * index. Code that needs the lane's blocks or demand has to go through this getter.
   */
  IYcBalancerLane getLane();

  /**
   * The balancer vertex for this block. This is used when doing shortest path computations which require a
   * vertex index, i.e. not gkeys, and not alphanumeric block gkeys.
   * @return the balancer vertex for this block
   */
  int getVertexIndex();

  /**
   * Sets the balancer vertex for this block. This is used when doing shortest path computations which require a
   * vertex index, i.e. not gkeys, and not alphanumeric block gkeys.
   * @param inVertexIndex the vertex index
   */
  void setVertexIndex(int inVertexIndex);
}
