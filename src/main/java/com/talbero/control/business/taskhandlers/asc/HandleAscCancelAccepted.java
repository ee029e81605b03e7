package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handles an accepted cancel of a work assignment for ASC
 *
 */
public class HandleAscCancelAccepted extends AbstractAscTaskHandler implements IWorkflowTaskHandler {


	/**
	 * Without a loaded WA the result is false and nothing is cancelled. The source time comes from
	 * the commands-updated field, not from a lift or set time.
	 */
	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false); // no WA found
		}
		// The work assignment error details are passed on as the cancel reason.
		String reason = getWorkAssignment().getWorkassignmentErrorDetails();
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		getAscTaskDelegate().processAscCancelAccepted(_workAssignment, reason, sourceTime);
		return makeResultMap(true);
	}

}
