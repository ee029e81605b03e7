/*
 * Contract for the AGV job step planner registered under BEAN_ID, which is initialised with a
 * projections provider and a model and then produces estimates for control actions, workers and
 * backward-chain requests. Every operation returns void and may throw BizViolation, so results
 * reach callers only through the objects passed in or through state held by the implementation.
 */
package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IAgvJobStepPlanner {

    public static final String BEAN_ID = "agvJobStepPlanner";

    void updateAllEstimates(Collection<IAgvControlAction> inControlActions)
            throws BizViolation;

    /**
     * Despite the get prefix it returns nothing, so any completion estimate has to be recorded on
     * the given workers or elsewhere.
     */
    void getForwardChainCompletionTimeEstimateForChe(Collection<IAgvWorker> inWorker,
                                            ControlCommandType inCommandType)
            throws BizViolation;

    void getBackwardChainReadyTimeEstimateForJob(Collection<AgvJsmBackwardChainRequest> inRequest)
            throws BizViolation;

    void createEstimatesUpTo(@NotNull Collection<IAgvControlAction> inPlannedAction,
                           @NotNull IAgvJobStepType inStopBeforeStep)
            throws BizViolation;

    /**
     * Supplies the projections provider and model, presumably before the estimate methods are
     * called.
     */
    void init(IAgvJobStepProjectionsProvider inProjectionsProvider, IAgvModel inModel);
}
