/*
 * Workflow task handler for an ascTool order-sent message: after the work assignment loads, it
 * advances the status from SENDING to SENT. This follows the UNKNOWN-to-SENDING step made on order
 * generation.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handle ascTool order sent message
 */
public class HandleAscOrderSent extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// On a failed load, no status change is attempted and the result is false.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		// Update wa status to SENT from SENDING.
		advanceWorkAssignmentStatus(WaStatusEnum.SENDING, WaStatusEnum.SENT);

		return makeResultMap(true);
	}
}
