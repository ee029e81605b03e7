/*
 * Loads the work assignment and reads the unit reference, transaction id, command-update time,
 * unit id and the origin, previous and current positions, then passes them to the delegate's
 * processQcUnknownCntrOffQc. Its result depends on the thread's message collector instead of being
 * fixed at true.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.argo.ContextHelper;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcUnknownCntrOffQc extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_UNIT_REFERENCE
	// ECI_TRANSACTION_ID
	// ECI_COMMANDS_UPDATED_TIME
	// ECI_UNIT_ID
	// plus the origin, previous and current position fields

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
		String transactionId = getEventStringField(inParm, EciBizMetafield.ECI_TRANSACTION_ID);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		// ECI_UNIT_REFERENCE is read a second time, so inQcCmdRef receives the same value as
		// inUnitReference, while inQcOrdCtr comes from ECI_UNIT_ID.
		String qcCmdRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
		String qcOrdCtr = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_ID);
		EciPosition origLocPos = getEventOriginLocPosField(inParm);
		EciPosition prevLocPos = getEventPrevLocPosField(inParm);
		EciPosition curLocPos = getEventCurLocPosField(inParm);

		getQcTaskDelegate().processQcUnknownCntrOffQc(_workAssignment,
				unitRef,
				transactionId,
				sourceTime,
				qcCmdRef,
				qcOrdCtr,
				origLocPos,
				prevLocPos,
				curLocPos);
		// Any error in the thread's collector, from this call or from earlier, turns the result
		// false without an exception: if the delegate records one error and returns normally, the
		// map reports false.
		return makeResultMap(!ContextHelper.getThreadMessageCollector().hasError());
	}
}
