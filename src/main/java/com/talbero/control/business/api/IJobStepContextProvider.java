package com.talbero.control.business.api;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.jsm.JobStepContext;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.framework.util.BizViolation;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the job step model and context of a work assignment.
 */
public interface IJobStepContextProvider {

    /** Resolves job step model. */
    JobStepContext resolveJobStepModel(WorkAssignment inWorkAssignment, JobStepRevisionReasonEnum inJobStepRevisionReasonEnum) throws BizViolation;

    /** Resolves job step model. */
    @Nullable JobStepContext resolveJobStepModel(WorkAssignment inWorkAssignment, JobStepRevisionReasonEnum inJobStepRevisionReasonEnum, List<IJobStepProjection> inExternalProjections) throws BizViolation;
}
