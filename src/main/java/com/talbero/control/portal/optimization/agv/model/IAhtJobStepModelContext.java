/*
 * Names the job step models for vessel load and discharge, yard, parking, rail and cancel moves.
 * Each model provides an ordered list of job step types, a predicate that picks the control
 * actions it serves, and a lookup from an adapter step to one of its own steps. The predicate is
 * never null, so it can be applied without a check. resolveJobStep may return null when the model
 * has no step matching the adapter, and callers must handle that.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IEnumIndexableObject;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The job steps a kind of horizontal transport job goes through, and which control actions it serves.
 * Each constant's field name is also the field name of the move kind it serves, where there is one.
 */
public interface IAhtJobStepModelContext extends IEnumIndexableObject {

    /** Vessel load. */
    String VESSEL_LOAD = "AGV_VSL_LOAD";
    /** Vessel discharge. */
    String VESSEL_DISCHARGE = "AGV_VSL_DSCH";
    /** Yard move (excluding parking moves). */
    String YARD_MOVE = "AGV_IB_MOVE";
    /** Park move to get into a good place for waiting. */
    String PARKING_MOVE = "AGV_REPOSITION";
    /** Rail load. */
    String RAIL_LOAD = "AGV_RAIL_LOAD";
    /** Rail discharge. */
    String RAIL_DISCHARGE = "AGV_RAIL_DSCH";
    /** Job to cancel an existing control action. */
    String CANCEL_MOVE = "AGV_CANCEL";

    /**
     * Redeclared from IEnumIndexableObject, so a job step model's key is typed as Serializable.
     */
    @Override
    Serializable getGkey();

    /**
     * @return the job steps, in order
     */
    List<IAhtJobStepType> getJobStepSequence();

    /**
     * @return the test a control action must pass to be served by this context
     */
    @NotNull
    IAhtControlActionPredicate getControlActionPredicate();

    /**
     * @return the job step of this context that the adapter stands for, or null
     */
    @Nullable
    IAhtJobStepType resolveJobStep(AhtJobStepTypeAdapter inJobStepType);
}
