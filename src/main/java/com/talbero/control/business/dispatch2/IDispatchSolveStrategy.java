package com.talbero.control.business.dispatch2;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of a dispatcher.
 */
public interface IDispatchSolveStrategy extends ISolveStrategy {
}
