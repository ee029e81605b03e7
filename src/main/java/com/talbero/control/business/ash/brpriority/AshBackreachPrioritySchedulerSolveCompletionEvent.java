/*
 * Carries the worker-to-job assignments produced when a backreach priority scheduler solve
 * finishes, holding its own immutable snapshot of them.
 */
package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.ImmutableList;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents the event which occurs when the AshBackreachPriorityScheduler solve iterator has completed.
 */
public class AshBackreachPrioritySchedulerSolveCompletionEvent implements IAshBackreachPrioritySchedulerSolveCompletionEvent {

    private List<IWorkerJobAssignment> _assignments;

    public AshBackreachPrioritySchedulerSolveCompletionEvent(@NotNull List<IWorkerJobAssignment> inAssignments) {
        // Copying here means later changes to the caller's list do not show in the event, and
        // ImmutableList.copyOf rejects null elements.
        _assignments = ImmutableList.copyOf(inAssignments);
    }

    @Override
    public List<IWorkerJobAssignment> getJobAssignments() {
        return ImmutableList.copyOf(_assignments);
    }
}
