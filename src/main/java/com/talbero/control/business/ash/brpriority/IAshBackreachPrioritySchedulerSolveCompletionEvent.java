package com.talbero.control.business.ash.brpriority;

import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.List;

/**
 * Result of a solve of the ASH backreach priority scheduler.
 */
public interface IAshBackreachPrioritySchedulerSolveCompletionEvent extends ISolveCompletionEvent {
    /** @return the job assignments */
    List<IWorkerJobAssignment> getJobAssignments();
}
