package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request handed to the AGV job step estimators. It carries the control action, so the estimator does not need to look it
 * up, and updates that control action with the calculated job step estimates.
 */
public class AhtJobStepEstimationRequest implements IRulesThreadManagerMutable {

    private final IAhtControlAction _controlAction;
    private final CheJobStepStateEnum _jobStepState;
    private final Date _startTime;
    private final Boolean _reverseTraversal;
    private final List<CheInstructionTypeEnum> _superChain;
    private final Map<CheInstructionTypeEnum, Collection<IControlAction>> _superContext;

    // What action will be taken when the results are processed
    private JobStepProjectionRequestTypeEnum _estimatorRequestType;


    /**
     * Throws IllegalArgumentException when the job step state is not in the action's job step
     * sequence. In that case the request type has already been set and the super context stays
     * empty.
     */
    public AhtJobStepEstimationRequest(@NotNull IAhtControlAction inControlAction, @NotNull CheJobStepStateEnum inJobStepState,
                                       @NotNull Date inStartTime, @NotNull Boolean inReverseTraversal,
                                       @NotNull List<IControlAction> inJSMSuperContext,
                                       @Nullable JobStepProjectionRequestTypeEnum inEstimatorRequestType) throws IllegalArgumentException {

        _controlAction = inControlAction;
        _superChain = new ArrayList<CheInstructionTypeEnum>();
        _superContext = new HashMap<CheInstructionTypeEnum, Collection<IControlAction>>();

        // Use the given request type; otherwise a "Keep" action is only read and any other action is updated by the
        // job step manager.
        if (inEstimatorRequestType != null) {
            _estimatorRequestType = inEstimatorRequestType;
        } else {
            // The name comparison is case-sensitive. A null name key throws here.
            if (inControlAction.getControlActionType().getNameKey().equals("Keep")) {
                _estimatorRequestType = JobStepProjectionRequestTypeEnum.READ;
            } else {
                _estimatorRequestType = JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER;
            }
        }

        // check job step model
        if (inControlAction.getJobStepModelContext().getJobStepSequence().contains(new AhtJobStepType(inJobStepState.getName()))) {
            _jobStepState = inJobStepState;
            _startTime = inStartTime;
            _reverseTraversal = inReverseTraversal;

            // Create the super context as a map so the calling estimators can easily find the actions
            // related to the instruction
            CheInstructionTypeEnum key;
            Collection<IControlAction> subCollection;
            // Actions are grouped by primary instruction type, and _superChain records each type
            // once in first-seen order. Actions of types A, B, A give the chain [A, B] with two
            // actions under A. An action already present under its type, by equals, is not added
            // again.
            for (IControlAction action : inJSMSuperContext) {
                key = action.getPrimaryInstructionType();
                if (!_superChain.contains(key)) {
                    _superChain.add(key);
                    subCollection = new ArrayList<IControlAction>();
                    _superContext.put(key, subCollection);
                    subCollection.add(action);
                } else {
                    // There is a chain, add into the existing collection.  But we also want to
                    // make sure this isn't a duplicate.
                    subCollection = _superContext.get(key);
                    if (!subCollection.contains(action)) {
                        subCollection.add(action);
                    }
                }
            }

        } else {
            // illegal job step type: not declared in the agv job step model
            throw new IllegalArgumentException("Illegal job step type: " + inJobStepState + " not declared in the job step model of " + inControlAction);
        }
    }

    public AhtJobStepEstimationRequest(@NotNull IAhtControlAction inControlAction, @NotNull CheJobStepStateEnum inJobStepState,
                                       @NotNull Date inStartTime, @NotNull Boolean inReverseTraversal) throws IllegalArgumentException {
        // With an empty super context and a null request type, the type is derived from the
        // control action type.
        this(inControlAction, inJobStepState, inStartTime, inReverseTraversal, new ArrayList<IControlAction>(), null);
    }

    private void log(String inMsg) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(inMsg);
        }
    }

    /**
     * Update the JSM entries in the action
     *
     * @param inFieldValue either a single JSM entry to be added to the control action, or a collection
     */
    @Override
    public void updateFieldValue(Object inFieldValue) {
        // Input that is null, or is neither a step nor a collection of steps, fails inside this
        // block. Every exception is logged and not rethrown. Steps applied before a failure stay
        // applied.
        try {
            if (inFieldValue instanceof IAhtJobStep) {
                IAhtJobStep step = (IAhtJobStep) inFieldValue;
                _controlAction.setJobStepEstimate(step);
                log("Updated [" + _controlAction.getNameKey() + "] with JSM calculated : " + step);
            } else {
                Collection<IAhtJobStep> steps = (Collection) inFieldValue;
                for (IAhtJobStep step : steps) {
                    _controlAction.setJobStepEstimate(step);
                    log("Updated [" + _controlAction.getNameKey() + "] with JSM calculated : " + step);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Issue mutating an object via a rule-based thread manager" + e);
        }
    }

    /**
     * @return - the control action to be updated as the results are processed.
     */
    public IAhtControlAction getControlAction() {
        return _controlAction;
    }

    /**
     * Super context available to the job step estimator so it can make its decisions based on what other actions are being processed
     * by the CHE.
     *
     * @param inJobType An {@code CheInstructionTypeEnum} that defines the type of job that is currently being processed.  This is
     *                  typically the primary instruction type of the current action being evaluated.
     * @return A Collection of {@link com.talbero.control.portal.optimization.IControlAction} that potentially result in a chain with the
     *         inJobType, or {@code null}.
     */
    @Nullable
    public Collection<IControlAction> getJobStepContext(@NotNull CheInstructionTypeEnum inJobType) {
        // Returns a read-only view, or null when no action in the super context has this
        // instruction type.
        Collection<IControlAction> result = _superContext.get(inJobType);
        if (result != null) {
            return Collections.unmodifiableCollection(result);
        } else {
            return result;
        }
    }


    public List<CheInstructionTypeEnum> getCheInstructionSequence() {
        // Read-only view, ordered by each type's first appearance in the super context.
        return Collections.unmodifiableList(_superChain);
    }


    /**
     * @return - an enum that identifies what action will be taken when the results are processed
     */
    public JobStepProjectionRequestTypeEnum getRequestType() {
        return _estimatorRequestType;
    }

    /**
     * @return The reverse traversal flag indicating which end of the job step estimate is pinned.
     *         If false (forward traversal) then the job step starts at the given start time and is calculated forward.  The job step end time is
     *         calculated at the end.
     *         If true (reverse traversal) then the job step ends at the given start time (the given time is called 'start' but it is
     *         actually the destination end of the time sequence).  The calculation then is made in reverse to determine the job step start time
     *         relative to the given time.
     */
    public Boolean getReverseTraversal() {
        return _reverseTraversal;
    }

    public Date getStartTime() {
        return _startTime;
    }

    /**
     * Replaces the type given to or derived by the constructor.
     */
    public void setRequestType(JobStepProjectionRequestTypeEnum inEstimatorRequestType) {
        _estimatorRequestType = inEstimatorRequestType;
    }

    public CheJobStepStateEnum getJobStepState() {
        return _jobStepState;
    }

    private static Logger LOGGER = LogManager.getLogger(AhtJobStepEstimationRequest.class);

}
