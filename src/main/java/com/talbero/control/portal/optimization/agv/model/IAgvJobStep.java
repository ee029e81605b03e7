package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.portal.IJobStepProjection;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * The interface Agv job step.
 */
public interface IAgvJobStep extends IJobStepProjection {

    Serializable getJobId();
    Serializable getCheId();
    /**
     * Returns the concrete AgvJobStepType, while IAgvControlAction works with IAgvJobStepType.
     */
    AgvJobStepType getAgvJobStepType();

    /**
     * Sets estimates date.
     *
     * @param inEstimatedJobStepStart the in estimated job step start
     * @param inEstimatedJobStepEnd   the in estimated job step end
     */
    void setEstimates(@NotNull Date inEstimatedJobStepStart, @NotNull Date inEstimatedJobStepEnd);

    /**
     * Start and end are supplied together through setEstimates, which requires both to be
     * non-null.
     */
    Date getEstimatedJobStepStart();

    Date getEstimatedJobStepEnd();

    void setJobExecutionOrder(JobExecutionOrderEnum inExecutionOrderEnum);
}
