package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Plans horizontal transport job step estimates over a model. init supplies the projections provider
 * and model it works with.
 */
public interface IAhtJobStepPlanner {

    /**
     * Estimates every job step of the control actions.
     */
    void updateAllEstimates(Collection<IAhtControlAction> inControlActions)
            throws BizViolation;

    /**
     * Estimates when each worker completes what it is doing, for the given command.
     */
    void getForwardChainCompletionTimeEstimateForChe(Collection<IAhtWorker> inWorker,
                                            ControlCommandType inCommandType)
            throws BizViolation;

    /**
     * Estimates when each requested job is ready, chaining back from its later steps.
     */
    void getBackwardChainReadyTimeEstimateForJob(Collection<AhtJsmBackwardChainRequest> inRequest)
            throws BizViolation;

    /**
     * Creates estimates for the planned actions, stopping before the given step type. Both
     * arguments must be non-null.
     */
    void createEstimatesUpTo(@NotNull Collection<IAhtControlAction> inPlannedAction,
                           @NotNull IAhtJobStepType inStopBeforeStep)
            throws BizViolation;

    /**
     * Supplies the projections provider and model the planner works with.
     */
    void init(IAhtJobStepProjectionsProvider inProjectionsProvider, IAhtModel inModel);
}
