/*
 * Holds one job step of a CHE on a job: its key, the job and CHE ids, its step type, estimated
 * start and end times, execution order and an optional related projection. The key is either given
 * directly or synthesized from job id, CHE id and step name; it is both primary key and gkey, and
 * its string form is the name key. Start and end times are the estimates set through setEstimates.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.optimization.AbstractIndexableObject;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtJobStep extends AbstractIndexableObject implements IAhtJobStep {
    /**
     * Not usable from outside, so instances come from the public constructors with their ids and
     * step type.
     */
    private AhtJobStep() {

    }

    @Override
    public Serializable getPrimaryKey() {
        return getGkey();
    }

    @Override
    public @NotNull Serializable getGkey() {
        return _id;
    }

    @Override
    public @NotNull String getNameKey() {
        return _id.toString();
    }

    @Override
    public CheJobStepStateEnum getJobStep() {
        // Derived from the step type's enum on each call, not stored.
        return getAgvJobStepType().getEnum();
    }

    @Override
    public @Nullable
    IJobStepProjection getJspRelatedProjection() {
        return _relatedProjection;
    }

    @Override
    public @Nullable
    JobStepProjectionRelationTypeEnum getJspRelationType() {
        return _relationType;
    }

    public void setJspRelatedProjection(IJobStepProjection inRelatedProjection) {
        _relatedProjection = inRelatedProjection;
    }
    public void setJspRelationType(JobStepProjectionRelationTypeEnum inRelationType) {
        _relationType = inRelationType;
    }
    /**
     * Both times are null until setEstimates is called.
     */
    @Override
    public Date getStartTime() {
        return getEstimatedJobStepStart();
    }

    @Override
    public Date getEndTime() {
        return getEstimatedJobStepEnd();
    }

    @Override
    public JobExecutionOrderEnum getJobExecutionOrder() {
        return _executionOrder;
    }

    public AhtJobStep(@NotNull Serializable inCheId, @NotNull Serializable inJobId, @NotNull AhtJobStepType inAgvJobStepType) {
        // The key puts the job id first although the constructor takes the CHE id first: job "J1",
        // CHE "C2" and step name "X" give "2:J12:C2X". Each id is prefixed with its length, so
        // different ids cannot produce the same key.
        this(synthesizeKey(inJobId, inCheId, inAgvJobStepType.getEnum().getName()), inCheId, inJobId, inAgvJobStepType);
    }

    /**
     * Stores the step id as given, without checking that it matches the other ids.
     */
    public AhtJobStep(@NotNull Serializable inStepId, @NotNull Serializable inCheId, @NotNull Serializable inJobId, @NotNull AhtJobStepType inAgvJobStepType) {
        _cheId = inCheId;
        _jobId = inJobId;
        _jobStepType = inAgvJobStepType;
        _id = inStepId;
    }

    public static Serializable synthesizeKey(Serializable inJobId, Serializable inCheId, String inJobStepName) {
        // Delegates to AgvJobStep.synthesizeKey, so both classes produce the same key for the same
        // job, CHE and step name.
        return AgvJobStep.synthesizeKey(inJobId, inCheId, inJobStepName);
    }

    @Override
    public Serializable getJobId() {
        return _jobId;
    }

    @Override
    public Serializable getCheId() {
        return _cheId;
    }

    @Override
    public AhtJobStepType getAgvJobStepType() {
        return _jobStepType;
    }

    @Override
    public Date getEstimatedJobStepStart() {
        return _estimatedStart;
    }

    @Override
    public Date getEstimatedJobStepEnd() {
        return _estimatedEnd;
    }

    @Override
    public void setEstimates(@NotNull Date inEstimatedStart, @NotNull Date inEstimatedEnd) {
        _estimatedStart = inEstimatedStart;
        _estimatedEnd = inEstimatedEnd;
    }
    @Override
    public void setJobExecutionOrder(JobExecutionOrderEnum inExecutionOrder) {
        _executionOrder = inExecutionOrder;
    }

    @Override
    public String toString() {
        // Prints job id before CHE id, then the step name and the two estimates.
        return "AhtJobStep[" + _jobId + "," + _cheId + "," + _jobStepType
                .getNameKey() + "] = " + _estimatedStart + ":" + _estimatedEnd;
    }

    private Serializable _jobId = null;
    private Serializable _cheId = null;
    private AhtJobStepType _jobStepType;
    private Serializable _id = null;
    private Date _estimatedStart = null;
    private Date _estimatedEnd = null;
    /**
     * A step runs as SINGLE until setJobExecutionOrder changes it.
     */
    private JobExecutionOrderEnum _executionOrder = JobExecutionOrderEnum.SINGLE;
    /**
     * Projection and relation type are null until their setters are called.
     */
    private IJobStepProjection _relatedProjection = null;
    private JobStepProjectionRelationTypeEnum _relationType = null;
}
