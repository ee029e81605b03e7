package com.talbero.control.portal.jsm;

/**
 * What is to be done with the projection of one job step, and who owns it.
 */
public enum JobStepProjectionRequestTypeEnum {
	/** The projection is only read and kept as it is. */
	READ,
	/** The projection is written by the job step manager. */
	UPDATE_BY_JOB_STEP_MANAGER,
	/** The projection is written by a component outside the job step manager. */
	UPDATE_BY_EXTERNAL_COMPONENT,
	/** The projection is to be removed. */
	PURGE
}
