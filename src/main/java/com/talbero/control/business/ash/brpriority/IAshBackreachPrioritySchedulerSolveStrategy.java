package com.talbero.control.business.ash.brpriority;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of the ASH backreach priority scheduler.
 */
public interface IAshBackreachPrioritySchedulerSolveStrategy extends ISolveStrategy {
}
