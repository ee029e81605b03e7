package com.talbero.control.business.ycbalancer;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of the yard crane balancer.
 */
public interface IYcBalancerSolveStrategy extends ISolveStrategy {
}
