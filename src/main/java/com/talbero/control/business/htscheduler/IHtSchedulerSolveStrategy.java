package com.talbero.control.business.htscheduler;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of the HT scheduler.
 */
public interface IHtSchedulerSolveStrategy extends ISolveStrategy {
}
