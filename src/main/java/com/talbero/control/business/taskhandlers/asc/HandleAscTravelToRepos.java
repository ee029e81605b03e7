/*
 * Workflow task handler for a reposition travel status update. After the work assignment loads, it
 * gives the event's commands-updated time and the assignment to the delegate's travel-to-repos
 * processing.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Process reposition travel status update
 */
public class HandleAscTravelToRepos extends AbstractAscTaskHandler implements IWorkflowTaskHandler {
	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// No delegate call happens when the load fails; the result map then carries false.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		getAscTaskDelegate().processAscTravelToRepos(_workAssignment, sourceTime);
		return makeResultMap(true);
	}
}
