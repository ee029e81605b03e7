package com.talbero.argo.portal;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's job step projection (one projected step of a CHE's job): only what this module calls or implements. */
public interface IJobStepProjection {
    /** The projection's key. */
    Serializable getPrimaryKey();

    /** The job step. */
    CheJobStepStateEnum getJobStep();

    /** When the step starts. */
    Date getStartTime();

    /** When the step ends. */
    Date getEndTime();

    /** The related projection. */
    @Nullable
    IJobStepProjection getJspRelatedProjection();

    /** How the related projection relates to this one. */
    @Nullable
    JobStepProjectionRelationTypeEnum getJspRelationType();

    /** The execution order of the job. */
    JobExecutionOrderEnum getJobExecutionOrder();
}
