package com.talbero.control.portal.jsm;

/**
 * A part of the job step model, such as a job step provider or estimator, that works on a job
 * step context.
 */
public interface IJobStepModelComponent {

	/**
	 * Gives the component the context it works on.
	 */
	void setJobStepContext(JobStepContext inJobStepContext);

	/**
	 * @return the context the component works on, or null before one is set
	 */
	JobStepContext getJobStepContext();
}
