package com.talbero.control.business.api;

import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.framework.util.BizViolation;

import java.util.List;

/**
 * Estimates the job step projections of a job step context.
 */
public interface IJobStepEstimationProvider {

    /** Estimates job step model. */
    List<IJobStepProjection> estimateJobStepModel(JobStepContext inJobStepContext) throws BizViolation;
}
