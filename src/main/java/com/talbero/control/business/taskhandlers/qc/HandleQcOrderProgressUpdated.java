/*
 * Loads the work assignment and passes it to the delegate's processQcOrderProgressUpdated,
 * together with the command progress string and the command-update time from the event map.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcOrderProgressUpdated extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_COMMAND_PROGRESS
	// ECI_COMMANDS_UPDATED_TIME

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// A failed load yields a false result and skips the delegate.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		String orderProgress = getEventStringField(inParm, EciBizMetafield.ECI_COMMAND_PROGRESS);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		// This delegate method declares no BizViolation, unlike the other processing calls these
		// handlers make.
		getQcTaskDelegate().processQcOrderProgressUpdated(_workAssignment, orderProgress, sourceTime);
		return makeResultMap(true);
	}

}
