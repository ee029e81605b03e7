package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.portal.IJobStepProjection;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A job step of a horizontal transport worker, with its estimated start and end.
 */
public interface IAhtJobStep extends IJobStepProjection {

    /**
     * @return the key of the job
     */
    Serializable getJobId();

    /**
     * @return the key of the worker
     */
    Serializable getCheId();

    /**
     * @return the type of this step
     */
    AhtJobStepType getAgvJobStepType();

    /**
     * Sets the estimated start and end of this step.
     */
    void setEstimates(@NotNull Date inEstimatedJobStepStart, @NotNull Date inEstimatedJobStepEnd);

    /**
     * @return the estimated start
     */
    Date getEstimatedJobStepStart();

    /**
     * @return the estimated end
     */
    Date getEstimatedJobStepEnd();

    /**
     * Sets the order this step's job is executed in.
     */
    void setJobExecutionOrder(JobExecutionOrderEnum inExecutionOrderEnum);
}
