/*
 * Loads the work assignment, moves its status from UNKNOWN to ACCEPTED, and then passes it with
 * the command-creation time to the delegate's processQcKnownCntrOnQc.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcKnownCntrOnQc extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_COMMANDS_CREATED_TIME

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// If the load fails, the handler returns a false result before any status change or
		// delegate call.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		advanceWorkAssignmentStatus(WaStatusEnum.UNKNOWN, WaStatusEnum.ACCEPTED);

		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_CREATED_TIME);
		// The unit reference and transaction id are passed as null, so only the assignment and the
		// event time reach the delegate.
		getQcTaskDelegate().processQcKnownCntrOnQc(_workAssignment, null, null, sourceTime);
		return makeResultMap(true);
	}

}
