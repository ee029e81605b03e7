/*
 * Sets each balancer block's crane limit. A run fetches the model and writes the baseline to every
 * block: Integer.MAX_VALUE unless the constructor gives one. The public setters then override
 * limits on that same stored model.
 */
package com.talbero.control.business.ycbalancer.reader;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class MaxCranesComponent extends AbstractYcBalancerDataProviderComponent {

  protected IYcBalancerModel _model;
  protected int _baselineMaxCranes = Integer.MAX_VALUE;

  public MaxCranesComponent() { }

  public MaxCranesComponent(final int inBaselineMaxCranes) {
    _baselineMaxCranes = inBaselineMaxCranes;
  }

  @Override
  protected void doRun() {
    _model = getModel();
    setMaxCranesForAllBlocks(_baselineMaxCranes);
  }

  /**
   * Needs a prior run, since _model is null until doRun stores it.
   */
  public void setMaxCranesForAllBlocks(int inMaxCranes) {
    for (IYcBalancerBlock block : _model.getBalancerBlocks().values()) {
      block.setCraneLimit(inMaxCranes);
    }
  }

  public void setMaxCranesForBlocks(String[] inBlocks, int inMaxCranes) {
    for (IYcBalancerBlock block : asBlocks(inBlocks)) {
      block.setCraneLimit(inMaxCranes);
    }
  }

  /**
   * Resolves every name into a list before any limit is written, so one unknown name throws and no
   * block changes.
   */
  protected Collection<IYcBalancerBlock> asBlocks(String[] inBlockNames) {
    return Arrays.stream(inBlockNames)
        .map(this::lookupBlock)
        .collect(Collectors.toList());
  }

  @NotNull
  protected IYcBalancerBlock lookupBlock(String inBlockName) {
    IYcBalancerBlock block = _model.getBalancerBlocks().get(inBlockName);
    if (block == null) {
      throw new IllegalArgumentException("unrecognized block name: " + inBlockName);
    }
    return block;
  }
}
