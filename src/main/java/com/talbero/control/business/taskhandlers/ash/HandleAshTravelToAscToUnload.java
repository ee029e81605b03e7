/*
 * Workflow task handler that loads the work assignment and passes it, with the event's
 * commands-updated time as source time, to the delegate's travel-to-ASC-to-unload processing,
 * returning a true result on success.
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
public class HandleAshTravelToAscToUnload extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshTravelToAscToUnload() {
		super();
	}

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// When the assignment cannot be loaded the delegate is skipped and false is returned.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		Date sourceTime = getEventDateField(inParm,EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		getAshTaskDelegate().processAhtTravelToAscToUnload(_workAssignment, sourceTime);
		return makeResultMap(true);
	}
}
