package com.talbero.control.business.pushrate;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of the push rate time generator.
 */
public interface IPushRateTimeGeneratorSolveStrategy extends ISolveStrategy {
}
