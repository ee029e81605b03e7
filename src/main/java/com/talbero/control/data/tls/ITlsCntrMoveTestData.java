package com.talbero.control.data.tls;

import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.framework.util.BizViolation;

/**
 * Test data of a container move whose transport is done by automated shuttles.
 */
public interface ITlsCntrMoveTestData {

	/**
	 * Reports the shuttle of the work assignment as travelling to pick up its container.
	 *
	 * @param inAshWorkAssignment the work assignment of the shuttle
	 * @throws BizViolation if the events cannot be reported
	 */
	void markWorkAssignmentTravelToPick(WorkAssignment inAshWorkAssignment) throws BizViolation;

	/**
	 * Reports the shuttle of the work assignment as having passed the point of no return (PNR) of its pick: it
	 * travels to the crane and arrives there.
	 *
	 * @param inAshWorkAssignment the work assignment of the shuttle
	 * @throws BizViolation if the events cannot be reported
	 */
	void markWorkAssignmentPnrPassed(WorkAssignment inAshWorkAssignment) throws BizViolation;
}
