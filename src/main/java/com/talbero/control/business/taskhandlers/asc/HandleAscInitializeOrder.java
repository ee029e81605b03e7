/*
 * Workflow task handler run on order generation: after the work assignment loads, it moves the
 * status from UNKNOWN to SENDING. SENDING is the from-status that the order-sent handler later
 * expects.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Initialize Work Assignment on order generation
 */
public class HandleAscInitializeOrder extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// On a failed load, the status change is skipped and a false result map is returned.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		// Advance wa status from UNKNOWN to SENDING.
		advanceWorkAssignmentStatus(WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);

		return makeResultMap(true);
	}
}
