/*
 * Workflow task handler that loads the work assignment and passes it with the event's
 * commands-updated time to the delegate's unloaded-at-QC processing; unlike the ASC unload it
 * sends no positions or container ids.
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
public class HandleAshUnloadedAtQc extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		Date sourceTime = getEventDateField(inParm,EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		getAshTaskDelegate().processAhtUnloadedAtQc(_workAssignment, sourceTime);
		return makeResultMap(true);
	}
}
