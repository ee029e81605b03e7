package com.talbero.control.portal.jsm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.portal.IJobStepProjection;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Projection that carries only a start and end time. Every other accessor returns null, so callers
 * that read the job step, key, relation or execution order from it get null.
 */
public class CachedJobStepProjection implements IJobStepProjection {

	private Date _startTime;
	private Date _endTime;

	/**
	 * Either date may be null. Both are kept as the given references and returned as is.
	 */
	public CachedJobStepProjection(final Date inStartTime, final Date inEndTime) {
		_startTime = inStartTime;
		_endTime = inEndTime;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getPrimaryKey()
	 */
	@Override
	public Serializable getPrimaryKey() {
		//Not used in current context.
		return null;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getJobStep()
	 */
	@Override
	public CheJobStepStateEnum getJobStep() {
		//Not used in current context.
		return null;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getStartTime()
	 */
	@Override
	public Date getStartTime() {
		return _startTime;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getEndTime()
	 */
	@Override
	public Date getEndTime() {
		return _endTime;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getJspRelatedProjection()
	 */
	@Override
	@Nullable
	public IJobStepProjection getJspRelatedProjection() {
		//NA for this context
		return null;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getJspRelationType()
	 */
	@Override
	@Nullable
	public JobStepProjectionRelationTypeEnum getJspRelationType() {
		//NA for this context
		return null;
	}

	/** 
	 * @see com.talbero.argo.portal.IJobStepProjection#getJobExecutionOrder()
	 */
	@Override
	public JobExecutionOrderEnum getJobExecutionOrder() {
		//NA for this context
		return null;
	}
}
