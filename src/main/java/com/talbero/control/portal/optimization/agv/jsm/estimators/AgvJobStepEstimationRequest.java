/*
 * Carries one request to estimate the job steps of an AGV control action. At construction the
 * given job step state is checked against the action's job step model, and the request records a
 * start time, a traversal flag, a request type and context actions grouped by primary instruction
 * type. As an IRulesThreadManagerMutable, it receives values produced by a rules run through
 * updateFieldValue and writes each IAgvJobStep onto its control action as an estimate.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.jsm.JobStepProjectionRequestTypeEnum;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.agv.model.AgvJobStepType;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvJobStep;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validates and groups its inputs once, so every field except the request type is fixed for the
 * life of the request.
 */
public class AgvJobStepEstimationRequest implements IRulesThreadManagerMutable {


    public AgvJobStepEstimationRequest(@NotNull final IAgvControlAction inControlAction,
                                       @NotNull final CheJobStepStateEnum inJobStepState,
                                       @NotNull final Date inStartTime,
                                       @NotNull final Boolean inReverseTraversal,
                                       @NotNull final List<IControlAction> inJSMSuperContext,
                                       @Nullable JobStepProjectionRequestTypeEnum inEstimatorRequestType
    )

            throws IllegalArgumentException {

        _controlAction = inControlAction;
        _superChain = new ArrayList<>();
        _superContext = new HashMap<>();

        // With no explicit type, an action whose type name key is "Keep" gets READ and every other
        // action gets UPDATE_BY_JOB_STEP_MANAGER.
        if (inEstimatorRequestType != null) {
            _estimatorRequestType = inEstimatorRequestType;
        } else {
            if (inControlAction.getControlActionType().getNameKey().equals("Keep")) {
                _estimatorRequestType = JobStepProjectionRequestTypeEnum.READ;
            } else {
                _estimatorRequestType = JobStepProjectionRequestTypeEnum.UPDATE_BY_JOB_STEP_MANAGER;
            }
        }
        // The state's name, wrapped as an AgvJobStepType, must appear in the action's job step
        // sequence; otherwise the constructor throws and no request exists.
        if (inControlAction.getJobStepModelContext().getJobStepSequence().contains(new
                AgvJobStepType(inJobStepState.getName()))) {
            _jobStepState = inJobStepState;

            _startTime = inStartTime;
            _reverseTraversal = inReverseTraversal;

            // group the super context actions by primary instruction type, keeping first-seen order
            for (IControlAction action : inJSMSuperContext) {
                CheInstructionTypeEnum key = action.getPrimaryInstructionType();
                // Example: context [A(type X), B(type Y), C(type X), A(type X)] gives chain [X, Y]
                // and context X:[A, C], Y:[B], with the repeated A dropped by the contains check
                // below.
                if (!_superChain.contains(key)) {
                    _superChain.add(key);
                    Collection<IControlAction> subCollection = new ArrayList<>();
                    _superContext.put(key, subCollection);
                    subCollection.add(action);
                } else {
                    Collection<IControlAction> subCollection = _superContext.get(key);
                    if (!subCollection.contains(action)) {
                        subCollection.add(action);
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Illegal job step type: " + inJobStepState +
                    " not declared in the job step model of " +
                    inControlAction);
        }

    }

    public AgvJobStepEstimationRequest(@NotNull final IAgvControlAction inControlAction,
                                       @NotNull final CheJobStepStateEnum inJobStepState,
                                       @NotNull final Date inStartTime,
                                       @NotNull final Boolean inReverseTraversal
    )

            throws IllegalArgumentException {

        // Shorthand with no context actions and a null request type, so the "Keep" rule above
        // chooses the type.
        this(inControlAction, inJobStepState, inStartTime, inReverseTraversal, new ArrayList(), null);
    }


    /**
     * Messages are built by callers even when trace logging is off; only the write is skipped.
     */
    private void log(String inMsg) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(inMsg);
        }

    }

    /**
     * Accepts a single IAgvJobStep or a collection of them. A null value or any other type fails
     * on the cast or iteration, and that failure is only logged, so the control action keeps
     * whatever estimates were already set.
     */
    @Override
    public void updateFieldValue(Object inFieldValue) {
        try {
            if (inFieldValue instanceof IAgvJobStep) {
                IAgvJobStep step = (IAgvJobStep) inFieldValue;
                _controlAction.setJobStepEstimate(step);
                log("Updated [" + _controlAction.getNameKey() + "] with JSM calculated : " + step);

            } else {
                Collection<IAgvJobStep> steps = (Collection<IAgvJobStep>) inFieldValue;
                for (IAgvJobStep step : steps) {
                    _controlAction.setJobStepEstimate(step);
                    log("Updated [" + _controlAction.getNameKey() + "] with JSM calculated : " + step);

                }
            }
        } catch (Exception e) {
            LOGGER.error("Issue mutating an object via a rule-based thread manager" + e);
        }
    }

    public IAgvControlAction getControlAction() {
        return _controlAction;
    }

    /**
     * Returns a read-only view of the actions grouped under the given type, or null when that type
     * never appeared in the super context.
     */
    @Nullable
    public Collection<IControlAction> getJobStepContext(@NotNull final CheInstructionTypeEnum inJobType) {
        Collection<IControlAction> result = _superContext.get(inJobType);
        if (result != null) {
            return Collections.unmodifiableCollection(result);
        }
        return result;
    }

    /**
     * Read-only view, in the order each instruction type was first seen in the super context.
     */
    public List<CheInstructionTypeEnum> getCheInstructionSequence() {
        return Collections.unmodifiableList(_superChain);
    }

    public JobStepProjectionRequestTypeEnum getRequestType() {
        return _estimatorRequestType;
    }


    public Boolean getReverseTraversal() {
        return _reverseTraversal;
    }

    public Date getStartTime() {
        return _startTime;
    }


    /**
     * The request type is the only field that can change after construction; the Excel provider
     * overwrites it before running the rules.
     */
    public void setRequestType(final JobStepProjectionRequestTypeEnum inEstimatorRequestType) {
        this._estimatorRequestType = inEstimatorRequestType;


    }

    public CheJobStepStateEnum getJobStepState() {
        return _jobStepState;
    }



    private final IAgvControlAction _controlAction;
    private final CheJobStepStateEnum _jobStepState;
    private final Date _startTime;
    private final Boolean _reverseTraversal;
    /**
     * Holds each primary instruction type once, in first-seen order; the keys of _superContext are
     * exactly these types.
     */
    private final List<CheInstructionTypeEnum> _superChain;
    private final Map<CheInstructionTypeEnum, Collection<IControlAction>> _superContext;

    private JobStepProjectionRequestTypeEnum _estimatorRequestType;


    private static Logger LOGGER = LogManager.getLogger(AgvJobStepEstimationRequest.class);
}
