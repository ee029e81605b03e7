/*
 * Workflow task handler for an ascTool progress update, where the event may carry an order
 * progress value, work assignment error details, both, or neither. After the work assignment
 * loads, each field that is present goes to its own delegate method. An event with neither field
 * still returns a true result map, with no delegate call.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handling for the ascTool order and wa progress update
 */
public class HandleAscOrderProgressUpdated extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		// The raw event is taken from the WORKFLOW_EVENT entry of the parameters, so field
		// presence can be tested before any value is read.
		IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");

		//Process order progress if it exists in event
		if (baseBusEvent.isFieldPresent(EciBizMetafield.ECI_COMMAND_PROGRESS)) {
			String orderProgress = getEventStringField(inParm, EciBizMetafield.ECI_COMMAND_PROGRESS);

			// Progress is stamped with the event's commands-updated time.
			Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
			
			getAscTaskDelegate().processAscOrderProgressUpdated(_workAssignment, orderProgress, sourceTime);
		}

		//Process work assignment error details if they exist in event
		if (baseBusEvent.isFieldPresent(ArgoField.WORKASSIGNMENT_ERROR_DETAILS)){
			String errorDetails = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);

			// Error details are stamped with the current time from ArgoUtils.timeNow instead of an
			// event time. The two checks are independent, so when both fields are present,
			// progress is processed first.
			getAscTaskDelegate().processAscOrderErrorDetailsUpdated(_workAssignment, errorDetails, ArgoUtils.timeNow());
		}

		return makeResultMap(true);
	}
}
