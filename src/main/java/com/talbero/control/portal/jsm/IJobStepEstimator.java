package com.talbero.control.portal.jsm;

import com.talbero.argo.portal.IJobStepProjection;

import java.util.List;

/**
 * Estimates the projections of the job steps of the job of its job step context.
 */
public interface IJobStepEstimator extends IJobStepModelComponent {

	/**
	 * @return the estimated job step projections
	 */
	List<IJobStepProjection> estimateJobStepModel();
}
