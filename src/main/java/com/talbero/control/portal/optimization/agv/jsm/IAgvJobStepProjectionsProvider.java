/*
 * Contract for filling in job step durations for estimation requests, either in a batch or one at
 * a time, and for the bean ids under which implementations and the estimator resources are looked
 * up.
 */
package com.talbero.control.portal.optimization.agv.jsm;

import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepEstimationRequest;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface IAgvJobStepProjectionsProvider {

    public static final String BEAN_ID = "agvJobStepProjectionsProvider";
    public static final String ECI_BEAN_ID = "eciAgvJobStepProjectionsProvider";
    /**
     * The Excel-backed provider looks up this same id as a literal string.
     */
    public static final String ESTIMATOR_RESOURCES = "jobStepEstimatorResources";

    void populateJobStepDurations(@NotNull Collection<AgvJobStepEstimationRequest> inEstimationRequests)
            throws BizViolation;

    void populateJobStepDuration(@NotNull AgvJobStepEstimationRequest inEstimationRequest)
            throws BizViolation;

}
