package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepEstimationRequest;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Fills in job step durations on horizontal transport estimation requests. Requests must be non-null.
 */
public interface IAhtJobStepProjectionsProvider {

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
