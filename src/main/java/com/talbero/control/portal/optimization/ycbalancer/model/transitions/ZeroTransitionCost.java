/*
 * Gives a transition cost of 0 for every crane and block pair, so each move is allowed at no cost
 * and -1 is never returned. The max cost is fixed at 1, and the setter ignores its argument.
 */
package com.talbero.control.portal.optimization.ycbalancer.model.transitions;

import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;

public class ZeroTransitionCost implements IYcTransitionCosts {
  @Override
  public int getTransitionCost(IYcBalancerCrane inCrane, IYcBalancerBlock inFromBlock, IYcBalancerBlock inToBlock) {
    return 0;
  }
  @Override
  public int getMaxTransitionCost() {
    return 1;
  }
  @Override
  public void setMaxTransitionCost(int inMaxTransitionCost) {

  }
}
