package com.talbero.control.business.ycbalancer;

import com.talbero.optimization.portal.BaseSolveContext;

/**
 * Solve context for YC balancer problems.
 */
public class YcBalancerSolveContext extends BaseSolveContext {
  /**
   * Adds no state; the fixed id keeps the serialized form stable.
   */
  private static final long serialVersionUID = 0L;
}
