/*
 * Workflow task handler that loads the work assignment from the task parameters, then passes it
 * with the event's commands-updated time to the delegate's repos-complete processing and reports
 * success.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * @see IWorkflowTaskHandler
 */
public class HandleAshReposComplete extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshReposComplete() {
		super();
	}

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// Without a loaded assignment the delegate is never called and the task reports false.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		Date sourceTime = getEventDateField(inParm,EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		getAshTaskDelegate().processAhtReposComplete(_workAssignment, sourceTime);
		return makeResultMap(true);
	}
}
