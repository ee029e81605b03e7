/*
 * Carries one job step projection as a fixed key, start and end time and job step state, all set
 * once in the constructor. The related projection and relation type are always null and the
 * execution order is always SINGLE, so each instance stands alone.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.portal.IJobStepProjection;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class QcJobStepProjection implements IJobStepProjection {

    private final String _key;
    private final Date _startTime;
    private final Date _endTime;
    private final CheJobStepStateEnum _jobStepState;

    /**
     * Nothing is checked for null, and the Date arguments are stored by reference, so later
     * changes to those Date objects show through getStartTime and getEndTime.
     */
    public QcJobStepProjection(String inKey, Date inStartTime, Date inEndTime, CheJobStepStateEnum inJobStepState) {
        _key = inKey;
        _startTime = inStartTime;
        _endTime = inEndTime;
        _jobStepState = inJobStepState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Serializable getPrimaryKey() {
        return _key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheJobStepStateEnum getJobStep() {
        return _jobStepState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getStartTime() {
        return _startTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date getEndTime() {
        return _endTime;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public IJobStepProjection getJspRelatedProjection() {
        // No related projection is linked, which matches the null relation type returned by
        // getJspRelationType.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public JobStepProjectionRelationTypeEnum getJspRelationType() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobExecutionOrderEnum getJobExecutionOrder() {
        // SINGLE fits the missing relation: the step is not ordered against any other projection.
        return JobExecutionOrderEnum.SINGLE;
    }

    @Override
    public String toString() {
        return "QcJobStepProjection{" +
                "_key='" + _key + '\'' +
                ", _startTime=" + _startTime +
                ", _endTime=" + _endTime +
                ", _jobStepState=" + _jobStepState +
                '}';
    }
}
