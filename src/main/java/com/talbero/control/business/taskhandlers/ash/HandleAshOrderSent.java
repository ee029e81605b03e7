/*
 * Workflow task handler that loads the work assignment from the task parameters and advances its
 * status from SENDING to SENT.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Changes WA status to SENT
 *
 * @see IWorkflowTaskHandler
 */
public class HandleAshOrderSent extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshOrderSent() {
		super();
	}

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// A failed load ends the task with a false result before any status change is attempted.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		advanceWorkAssignmentStatus(WaStatusEnum.SENDING, WaStatusEnum.SENT);
		return makeResultMap(true);
	}
}
