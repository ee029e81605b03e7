/*
 * Workflow task handler that loads the work assignment and forwards a cancel request for it to the
 * Ash task delegate, with the event's error-details text as the reason.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.argo.ArgoField;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * @see IWorkflowTaskHandler
 */
public class HandleAshRequestCancel extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshRequestCancel() {
		super();
	}

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// A false load result stops the task here, so no cancel request reaches the delegate.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		String reason = getEventStringField(inParm, ArgoField.WORKASSIGNMENT_ERROR_DETAILS);
		getAshTaskDelegate().processAhtRequestCancel(_workAssignment, reason);
		return makeResultMap(true);
	}
}
