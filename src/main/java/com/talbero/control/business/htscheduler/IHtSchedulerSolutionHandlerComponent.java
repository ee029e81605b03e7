package com.talbero.control.business.htscheduler;

import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * Handles a solution of the HT scheduler.
 */
public interface IHtSchedulerSolutionHandlerComponent {
    /** Sets the data accessor. */
    void setDataAccessor(@NotNull IHtSchedulerDataAccessor inDataAccessor);

    /** Processes the solution. */
    void processSolution(@NotNull IHtSchedulerSolveCompletionEvent inSolveCompletionEvent);
}
