package com.talbero.control.business.htscheduler;

import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.List;

/**
 * Result of a solve of the HT scheduler.
 */
public interface IHtSchedulerSolveCompletionEvent extends ISolveCompletionEvent {
    /** @return the job assignments */
    List<IWorkerJobAssignment> getJobAssignments();

    /** @return the model */
    IHtSchedulerModel getModel();

    /** @return the config provider */
    IHtSchedulerConfigProvider getConfigProvider();
}
