package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimJobStep;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * internally creates job steps for assignments
 **/
public interface ICheJobStepServiceAgent {


    /**
     * inStartTimeInSim if millis instant at which this batch work starts  OR -1 if we want to append
     * batch after assignment is complete (SimAssignmentStatus.COMPLETE) or
     * if we do not know when this batch is going to be started
     */
    public @NotNull
    List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inStartTimeInSim);


    /**
     * Returns null when no job step of the assignment carries the given sim step id.
     */
    public @Nullable
    SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment);


    //Revises Job Step Times for given assignment
    void reviseJobSteps(SimAssignment inAssignment, long inCurrentTime);


    /**
     * Duration of a single step of the given assignment.
     */
    long getJobStepDuration(SimAssignment inAssignment, SimJobStep inJobStep);


    /**
     * Interchange time spent at the assignment's origin. The next method gives the same at its
     * destination.
     */
    long getInterchangeTimeAtOrigin(SimAssignment inAssignment);


    long getInterchangeTimeAtDestination(SimAssignment inAssignment);


    /**
     * Tells whether the step is the collect at the origin. isAtDestToDrop is the matching check
     * for the drop at the destination.
     */
    boolean isAtOriginToCollect(SimJobStep inJobStep);


    boolean isAtDestToDrop(SimJobStep inJobStep);

}
