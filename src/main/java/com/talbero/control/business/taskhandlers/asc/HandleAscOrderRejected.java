/*
 * Workflow task handler for an ascTool error notification that rejects an order. After the work
 * assignment loads, it reads from the event the commands-updated time, the measured weight in
 * kilograms and the problem detail text. It passes them, with the assignment, to the delegate's
 * order-rejected processing.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Process ascTool "error" notification
 */
public class HandleAscOrderRejected extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@SuppressWarnings("unchecked")
	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

		// Kept as the boxed Double the getter returns and passed through unchanged.
		Double measuredWeight =
				getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);

		String problemDetails = getEventStringField(inParm, EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL);

		// The delegate's argument order differs from the order of the reads: time, then problem
		// detail, then weight.
		getAscTaskDelegate().processAscOrderRejected(_workAssignment, sourceTime, problemDetails, measuredWeight);

		return makeResultMap(true);
	}
}
