/*
 * Workflow task handler for an ascTool hard cancel notification. Once the work assignment loads,
 * it reads the error-details text as the cancel reason and the commands-updated time from the
 * event. It passes both, with the assignment, to the delegate's cancel-accepted processing.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.ArgoField;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handle ascTool hard cancel notification
 */
public class HandleAscHardCancel extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// A false load result ends the handler with a false result map, so no event field is read
		// and the delegate is not called.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);

		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

		// Process ascTool hard cancel accepted Work Assignment status changes
		getAscTaskDelegate().processAscCancelAccepted(_workAssignment, reason, sourceTime);

		return makeResultMap(true);
	}
}
