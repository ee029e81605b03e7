/*
 * Workflow task handler for a laden ascTool order-accepted notification: after the work assignment
 * loads, only the assignment itself is passed to the delegate, and no event field is read.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handle laden ascTool order accepted notification
 */
public class HandleLadenAscOrderAccepted extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// A failed load returns false without calling the delegate.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		getAscTaskDelegate().processAscLadenOrderAccepted(_workAssignment);
		return makeResultMap(true);
	}
}
