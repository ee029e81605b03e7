/*
 * Builds one YcBalancerDv per crane, always starting from the crane and start block given at
 * construction, and adds a crane-specific state check on top of the base factory check. The check
 * requires that the crane's pinned blocks occupy the first time frames of the decision, in list
 * order.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.google.common.base.Preconditions;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.optimization.rise.dv.AbstractDecisionVariableFactory;
import com.talbero.optimization.rise.dv.DecisionVariable;

import java.util.List;
import java.util.Objects;

/**
 * A factory for creating rtg decision variables.
 *
 */
public class YcBalancerDvFactory extends AbstractDecisionVariableFactory {

  final IYcBalancerCrane _crane;
  final IYcBalancerBlock _startBlock;

  public YcBalancerDvFactory(int inDvIndex, IYcBalancerCrane inCrane, IYcBalancerBlock inStartBlock) {
    super("craneDecision-" + inCrane.getCheName(), inDvIndex);
    // The factory's index must equal the crane's own index, or IllegalArgumentException with
    // "index mismatch" is thrown.
    Preconditions.checkArgument(inDvIndex == inCrane.getIndex(), "index mismatch");
    _crane = Preconditions.checkNotNull(inCrane);
    _startBlock = Preconditions.checkNotNull(inStartBlock);
  }

  @Override
  public DecisionVariable createDv() {
    return new YcBalancerDv(_crane, _startBlock);
  }

  @Override
  public void checkState(DecisionVariable inValue) {
    super.checkState(inValue);
    List<IYcBalancerBlock> pinned = _crane.getPinnedBlocks();
    IYcBalancerBlock[] assigned = ((YcBalancerDv) inValue).getAssignedBlocks();
    // Pinned block i must sit in time frame index i; Objects.equals also treats two nulls as
    // equal, and any mismatch throws IllegalStateException.
    for (int i = 0; i < pinned.size(); i++) {
      Preconditions.checkState(Objects.equals(pinned.get(i), assigned[i]));
    }
  }
}
