/*
 * Holds the outcome of a finished HT scheduler solve: the job assignments together with the model
 * and configuration provider that produced them. The assignment list is copied into an
 * ImmutableList on the way in and again on the way out, so changes to the caller's list never
 * reach the event. The model and provider are kept by reference, so later changes to them show
 * through.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Event carrying the job assignments, model and configuration of a completed HT scheduler solve.
 */
public class HtSchedulerSolveCompletionEvent implements IHtSchedulerSolveCompletionEvent {
    private List<IWorkerJobAssignment> _assignments;
    private IHtSchedulerModel _model;
    private IHtSchedulerConfigProvider _configProvider;

    public HtSchedulerSolveCompletionEvent(
            @NotNull List<IWorkerJobAssignment> inAssignments,
            @NotNull IHtSchedulerModel inSchedulerModel,
            @NotNull IHtSchedulerConfigProvider inConfigProvider) {
        // ImmutableList.copyOf throws NullPointerException if any assignment in the list is null.
        _assignments = ImmutableList.copyOf(inAssignments);
        _model = inSchedulerModel;
        _configProvider = inConfigProvider;
    }

    @Override
    public List<IWorkerJobAssignment> getJobAssignments() {
        return ImmutableList.copyOf(_assignments);
    }

    @Override
    public IHtSchedulerModel getModel() {
        return _model;
    }

    @Override
    public IHtSchedulerConfigProvider getConfigProvider() {
        return _configProvider;
    }
}
