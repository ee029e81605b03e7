/*
 * Answers an estimation call by asking the estimator held by the given JobStepContext for its
 * projections and returning that list unchanged. The provider keeps no state between calls.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.api.IJobStepEstimationProvider;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.framework.util.BizViolation;

import java.util.List;

/**
 * Delegates job step estimation to the job step estimator held by the job step context.
 */
public class JobStepEstimationProviderImpl implements IJobStepEstimationProvider {

    @Override
    public List<IJobStepProjection> estimateJobStepModel(JobStepContext inJobStepContext) throws BizViolation {
        return estimate(inJobStepContext);
    }

    /**
     * It reads no instance state, so one provider object can serve any context.
     */
    private static List<IJobStepProjection> estimate(JobStepContext inJobStepContext) throws BizViolation{
        return inJobStepContext.getJobStepEstimator().estimateJobStepModel();
    }
}
