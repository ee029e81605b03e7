/*
 * Loads the work assignment and reads a string of unit reference ids, a numeric key and the
 * command-update time, then passes them to the delegate's processQcTargetLockedByAht. The handler
 * treats the assignment as suitable whatever its status.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcTargetLockedByAht extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_UNIT_REFERENCES
	// ECI_COMMANDS_UPDATED_TIME

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		String cntrRefIds = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCES);
		// The key is read as a Long from the ECI_WORK_ASSIGNMENT field and unboxed into the
		// delegate's long parameter, so a null value throws NullPointerException at the call.
		Long ahtGkey = getEventLongField(inParm, EciBizMetafield.ECI_WORK_ASSIGNMENT);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		getQcTaskDelegate().processQcTargetLockedByAht(_workAssignment,
				cntrRefIds,
				ahtGkey,
				sourceTime);
		return makeResultMap(true);
	}

	@Override
	protected boolean isWaStatusSuitableForThisTaskHandler() {
		return true;
	}
}
