/*
 * Workflow task handler that loads the work assignment, then hands it to the delegate's
 * service-complete processing together with the event's time at destination, and reports success.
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
public class HandleAshServiceComplete extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshServiceComplete() {
		super();
	}

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// When loading fails the delegate is skipped and a false result is returned.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		// Unlike the travel handlers, this source time is the time at destination, not the
		// commands-updated time.
		Date sourceTime = getEventDateField(inParm,EciBizMetafield.ECI_TIME_AT_DESTINATION);
		getAshTaskDelegate().processAhtServiceComplete(_workAssignment, sourceTime);
		return makeResultMap(true);
	}
}
