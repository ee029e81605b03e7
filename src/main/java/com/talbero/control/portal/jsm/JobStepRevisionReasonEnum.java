package com.talbero.control.portal.jsm;

/**
 * Why the job step projections of a work assignment are being revised.
 */
public enum JobStepRevisionReasonEnum {
	/** The work assignment was predispatched. */
	WA_PREDISPATCH,
	/** The work assignment was dispatched. */
	WA_DISPATCH,
	/** The CHE progressed to another job step. */
	JOB_STEP_PROGRESSION,
	/** A transfer zone reservation changed. */
	TZ_RESERVATION_UPDATE,
	/** The CHE entered the parallel buffer. */
	PB_ENTRY,
	/** The CHE exited the parallel buffer. */
	PB_EXIT,
	/** The work was rescheduled. */
	RESCHEDULING,
	/** The work assignment completed. */
	WA_COMPLETION
}
