package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition costs that can be configured by the user.
 * <p>
 * Costs are represented as a 3 dimensional array of transition costs, indexed by crane, from block and to block.
 * A cost of -1 marks a disallowed transition.
 */
public class UserConfiguredTransitionCosts implements IYcTransitionCosts {
  /**
   * Costs are indexed by crane, from block and to block; every IYcBalancerCrane and
   * IYcBalancerBlock index must be below the crane count and block count seen at construction.
   */
  private final IYcBalancerModel _model;
  private final Map<String, IYcBalancerCrane> _craneMap;
  private final Map<String, IYcBalancerBlock> _blockMap;
  private int _maxTransitionCost = 1;
  /**
   * Package-private so the test suite can scan every entry directly; -1 marks a disallowed
   * transition and any other value is a cost.
   */
  final int[][][] _costs;

  public UserConfiguredTransitionCosts(IYcBalancerModel inModel) {
    _model = inModel;
    // Guava's uniqueIndex throws IllegalArgumentException if two cranes share a che name, so
    // construction fails on duplicate names.
    _craneMap = Maps.uniqueIndex(inModel.getCranes(),
                                 (IYcBalancerCrane crane) -> crane.getCheName());
    _blockMap = inModel.getBalancerBlocks();
    // Sized once here, so cranes or blocks added to the model later get no row. Java zero-fills
    // the array, so every transition starts allowed at cost 0.
    _costs = new int[_craneMap.size()][_blockMap.size()][_blockMap.size()];
  }

  /**
   * Set all transition costs to -1, which is never allowed.
   */
  public void setNoTransitionsAllowed() {
    // Also covers the from == to diagonal, so even staying in a block is disallowed afterwards.
    for (int[][] blockCosts: _costs) {
      for (int[] fromCosts: blockCosts) {
        Arrays.fill(fromCosts, -1);
      }
    }
  }

  /**
   * Allow transitions between all the given blocks, in both directions, with no additional cost.
   * Throw exceptions for unrecognized block names but just skip unrecognized cranes.
   *
   * @param inCheNames The cranes to allow the transition by.
   * @param inBlockNames The blocks to allow (both directions).
   */
  public void setAllowed(String[] inCheNames, String[] inBlockNames) {
    setAllowedWithCost(inCheNames, inBlockNames, 0);
  }

  /**
   * Allow transitions between all the given blocks, in both directions, with the provided cost.
   * Throw exceptions for unrecognized block names but just skip unrecognized cranes.
   *
   * @param inCheNames The cranes to allow the transition by.
   * @param inBlockNames The blocks to allow (both directions).
   * @param inCost must be a non-negative value.
   */
  public void setAllowedWithCost(String[] inCheNames, String[] inBlockNames, int inCost) {
    // Negative costs are rejected because -1 would be read as disallowed.
    Preconditions.checkArgument(inCost >= 0);
    // Blocks are resolved before any crane, so an unknown block name throws before anything is
    // written, even when no crane name is recognized.
    Collection<IYcBalancerBlock> blocks = asBlocks(inBlockNames);
    // Each block is also paired with itself. For example, {A1, B2} writes A1->A1, A1->B2, B2->A1
    // and B2->B2.
    for (IYcBalancerCrane crane: asCranes(inCheNames)) {
      for (IYcBalancerBlock fromBlock : blocks) {
        for (IYcBalancerBlock toBlock : blocks) {
          setCost(crane, fromBlock, toBlock, inCost);
          setCost(crane, toBlock, fromBlock, inCost);
        }
      }
    }
  }

  /**
   * Allow transitions between each from block and each to block, in both directions, with the provided cost.
   * Overwrite any pre-existing costs. Throw exceptions for unrecognized block names but just skip unrecognized cranes.
   *
   * @param inCheNames The cranes to allow the transition by.
   * @param inFromBlockNames from blocks.
   * @param inToBlockNames to blocks.
   * @param inCost must be a non-negative value.
   */
  public void setAllowedWithCost(String[] inCheNames, String[] inFromBlockNames, String[] inToBlockNames, int inCost) {
    Preconditions.checkArgument(inCost >= 0);
    // Block names are only looked up inside this loop, so when no crane name is recognized,
    // unknown block names are not detected.
    for (IYcBalancerCrane crane: asCranes(inCheNames)) {
      for (IYcBalancerBlock fromBlock : asBlocks(inFromBlockNames)) {
        for (IYcBalancerBlock toBlock : asBlocks(inToBlockNames)) {
          setCost(crane, fromBlock, toBlock, inCost);
          setCost(crane, toBlock, fromBlock, inCost);
        }
      }
    }
  }

  /**
   * For every crane, set the cost of each direction of the transition between the two blocks that is not disallowed.
   *
   * @param inFromBlock The from block.
   * @param inToBlock The to block.
   * @param inCost The non-negative cost to set.
   */
  public void setCostForAnyAllowedCranes(String inFromBlock, String inToBlock, int inCost) {
    // Both lookups throw on unknown names before any entry changes.
    Preconditions.checkArgument(inCost >= 0);
    IYcBalancerBlock fromBlock = lookupBlock(inFromBlock);
    IYcBalancerBlock toBlock = lookupBlock(inToBlock);

    for (int craneIndex = 0; craneIndex < _costs.length; craneIndex++) {
      // Each direction is checked separately, so an allowed direction is updated while a
      // disallowed reverse stays -1.
      if (_costs[craneIndex][fromBlock.getIndex()][toBlock.getIndex()] != -1) {
        _costs[craneIndex][fromBlock.getIndex()][toBlock.getIndex()] = inCost;
      }
      if (_costs[craneIndex][toBlock.getIndex()][fromBlock.getIndex()] != -1) {
        _costs[craneIndex][toBlock.getIndex()][fromBlock.getIndex()] = inCost;
      }
    }
  }

  /**
   * Set a single crane transition cost between two blocks. The order of blocks is significant.
   *
   * @param inCrane crane
   * @param inFromBlock from block
   * @param inToBlock destination block
   * @param inCost The cost to set.
   */
  public void setCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock, int inCost) {
    // Unlike the bulk setters, this accepts any value, including -1 to disallow one direction.
    _costs[inCrane.getIndex()][inFromBlock.getIndex()][inToBlock.getIndex()] = inCost;
  }

  /**
   * Returns a collection of cranes given their cheNames. Skip unrecognized names.
   *
   * @param inCheNames Names to lookup.
   * @return Just the recognized cranes.
   */
  Collection<IYcBalancerCrane> asCranes(String[] inCheNames) {
    // Unknown names become null and are dropped. A name given twice yields that crane twice.
    return Arrays.stream(inCheNames).map(this::lookupCrane).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Returns a collection of block given their names. Requires the names to be valid.
   *
   * @param inBlockNames Names to lookup.
   * @return The blocks.
   */
  Collection<IYcBalancerBlock> asBlocks(String[] inBlockNames) {
    // The first unknown name throws, and no partial list is returned.
    return Arrays.stream(inBlockNames).map(this::lookupBlock).collect(Collectors.toList());
  }

  /**
   * Returns the crane given its name or null if not recognized.
   *
   * @param inCraneName Name of crane to lookup.
   * @return The crane or null.
   */
  @Nullable
  public IYcBalancerCrane lookupCrane(String inCraneName) {
    return _craneMap.get(inCraneName);
  }

  /**
   * Returns the block given its name. Never returns null for unrecognized names; instead it throws an exception.
   *
   * @param inBlockName Name of block to lookup.
   * @return The corresponding block object.
   */
  @NotNull
  public IYcBalancerBlock lookupBlock(String inBlockName) {
    IYcBalancerBlock block = _blockMap.get(inBlockName);
    if (block == null) {
      throw new IllegalArgumentException("unrecognized block name: " + inBlockName);
    }
    return block;
  }

  @Override
  public int getTransitionCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock) {
    // Returns -1 for a disallowed transition, so callers must test for it before treating the
    // value as a cost.
    return _costs[inCrane.getIndex()][inFromBlock.getIndex()][inToBlock.getIndex()];
  }

  @Override
  public void setMaxTransitionCost(int inMaxTransitionCost) {
    // Not checked against the stored costs; no entry is clamped to this maximum.
    _maxTransitionCost = inMaxTransitionCost;
  }

  @Override
  public int getMaxTransitionCost() {
    return _maxTransitionCost;
  }
}
