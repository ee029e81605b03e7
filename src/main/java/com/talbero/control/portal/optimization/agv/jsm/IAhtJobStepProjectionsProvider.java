package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.control.portal.jsm.IJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Fills in job step durations on horizontal transport estimation requests. Requests must be non-null.
 * It is the job step projections provider of horizontal transport equipment.
 */
public interface IAhtJobStepProjectionsProvider extends IJobStepProjectionsProvider {

    /**
     * Fills in the durations of every request given.
     */
    void populateJobStepDurations(@NotNull Collection<AhtJobStepEstimationRequest> inEstimationRequests)
            throws BizViolation;

    /**
     * Fills in the durations of one request.
     */
    void populateJobStepDuration(@NotNull AhtJobStepEstimationRequest inEstimationRequest)
            throws BizViolation;

}
