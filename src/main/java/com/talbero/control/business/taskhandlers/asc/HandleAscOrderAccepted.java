/*
 * Workflow task handler for an ascTool order-accepted notification. After the work assignment
 * loads, it takes the commands-updated time from the event and hands the assignment and that time
 * to the delegate's moving-to-lift-container processing.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handle ascTool task accepted notification
 */
public class HandleAscOrderAccepted extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// A failed load returns a false result map before the event time is read.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		// The delegate receives the time carried by the event, not the current clock.
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

		// Process ascTool order accepted work assignment status changes.
		getAscTaskDelegate().processAscMovingToLiftContainer(_workAssignment, sourceTime);

		return makeResultMap(true);

	}
}
