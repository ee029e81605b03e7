/*
 * Represents one step of a job done by a CHE, with an identity key that is either built from the
 * job id, CHE id and step name or passed in directly. The step state enum comes from the
 * AgvJobStepType given at construction. Estimated start and end times are set together by
 * setEstimates, and getStartTime and getEndTime return them. The step also carries an execution
 * order, SINGLE by default, and an optional related projection with a relation type, each set by
 * its own setter.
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

public class AgvJobStep
        extends AbstractIndexableObject
        implements IAgvJobStep {

    /**
     * The no-argument constructor leaves the id, job id, CHE id and step type unset, so only the
     * public constructors yield a step whose key, name and state can be read.
     */
    private AgvJobStep() {
    }

    @Override
    public Serializable getPrimaryKey() {
        // Primary key and gkey are the same object: the synthesized or caller-supplied step id.
        return getGkey();
    }


    @Override
    @NotNull
    public Serializable getGkey() {
        return _id;
    }


    @Override
    public CheJobStepStateEnum getJobStep() {
        return getAgvJobStepType().getEnum();
    }


    @Override
    @NotNull
    public String getNameKey() {
        // For a synthesized key this is the length-prefixed text built by synthesizeKey.
        return _id.toString();
    }

    @Override
    @Nullable
    public IJobStepProjection getJspRelatedProjection() {
        return _relatedProjection;
    }

    @Override
    @Nullable
    public JobStepProjectionRelationTypeEnum getJspRelationType() {
        return _relationType;
    }

    public void setJspRelatedProjection(IJobStepProjection inRelatedProjection) {
        _relatedProjection = inRelatedProjection;
    }

    public void setJspRelationType(JobStepProjectionRelationTypeEnum inRelationType) {
        _relationType = inRelationType;
    }


    @Override
    public Date getStartTime() {
        // Start and end time are aliases of the estimates, so both stay null until setEstimates
        // has been called.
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


    public AgvJobStep(@NotNull final Serializable inCheId, @NotNull final Serializable inJobId, @NotNull final AgvJobStepType inAgvJobStepType) {
        // The argument order differs between the two: this constructor takes the CHE id before the
        // job id, but synthesizeKey takes the job id first. The key uses the step enum's name
        // rather than the type's name key.
        this(synthesizeKey(inJobId, inCheId, inAgvJobStepType.getEnum().getName()), inCheId, inJobId, inAgvJobStepType);
    }


    // this constructor takes a Gkey, unlike the other constructor
    public AgvJobStep(@NotNull final Serializable inStepId, @NotNull final Serializable inCheId, @NotNull final Serializable inJobId, @NotNull final AgvJobStepType inAgvJobStepType) {
        // Unlike the other constructor, no relation between inStepId and the job, CHE or step type
        // is checked, so two steps with equal ids but different contents share a key.
        this._cheId = inCheId;
        this._jobId = inJobId;
        this._jobStepType = inAgvJobStepType;
        this._id = inStepId;
    }


    // key is the job id, CHE id and job step name concatenated
    public static Serializable synthesizeKey(Serializable inJobId, Serializable inCheId, String inJobStepName) {
        // Each id is prefixed with its length: job "J1", CHE "AGV7" and step "IDLE" give
        // "2:J14:AGV7IDLE". A null job or CHE id throws NullPointerException here.
        String jobId = inJobId.toString();
        String cheId = inCheId.toString();
        return jobId.length() + ":" + jobId + cheId.length() + ":" + cheId + inJobStepName;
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
    public AgvJobStepType getAgvJobStepType() {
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
        // Both estimates are replaced together, and nothing checks that the start comes before the
        // end.
        this._estimatedStart = inEstimatedStart;
        this._estimatedEnd = inEstimatedEnd;
    }

    @Override
    public void setJobExecutionOrder(JobExecutionOrderEnum inExecutionOrder) {
        _executionOrder = inExecutionOrder;
    }


    @Override
    public String toString() {
        return "AgvJobStep[" + _jobId + "," + _cheId + "," + _jobStepType.getNameKey() + "] = " + _estimatedStart + ":" + _estimatedEnd;
    }


    private Serializable _jobId = null;  // actually the job Key, not instrinsic in its own right.
    private Serializable _cheId = null;
    private AgvJobStepType _jobStepType;
    private Serializable _id = null;
    private Date _estimatedStart = null;
    private Date _estimatedEnd = null;
    /**
     * Stays SINGLE unless setJobExecutionOrder replaces it.
     */
    private JobExecutionOrderEnum _executionOrder = JobExecutionOrderEnum.SINGLE;
    /**
     * The projection and its relation type are set separately, and either may be null on its own.
     */
    private IJobStepProjection _relatedProjection = null;
    private JobStepProjectionRelationTypeEnum _relationType = null;

}
