package com.talbero.control.portal.jsm;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;

import java.util.List;

/**
 * Provides the sequence of job steps for the job of its job step context.
 */
public interface IJobStepProvider extends IJobStepModelComponent {

	/**
	 * @return whether this provider applies to the job of its context
	 */
	boolean vote();

	/**
	 * @return the job steps of the job, in order
	 */
	List<CheJobStepStateEnum> getJobSteps();
}
