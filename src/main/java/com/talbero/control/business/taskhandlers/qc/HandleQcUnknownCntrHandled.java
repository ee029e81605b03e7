/*
 * Loads the work assignment and reads the unit reference, transaction id, lift mode,
 * command-update time and the previous and current positions from the event map. It hands these to
 * the delegate's processQcUnknownCntrHandled. The two constructors differ only in whether a
 * delegate is passed to the base class.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcUnknownCntrHandled extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	public HandleQcUnknownCntrHandled() {
	}

	/**
	 * Passes the given delegate to the base-class constructor instead of taking the no-argument
	 * path.
	 */
	public HandleQcUnknownCntrHandled(IQcTaskDelegate inQcTaskDelegate) {
		super(inQcTaskDelegate);
	}

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_UNIT_REFERENCE
	// ECI_TRANSACTION_ID
	// ECI_COMMANDS_UPDATED_TIME
	// ECI_CONTAINER_LIFT_MODE
	// plus the previous and current position fields

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
		// The previous position fills the delegate's inOrigPos parameter, which may be null,
		// whereas the current position goes to inCurrPos, which is declared non-null.
		EciPosition prevLocPos = getEventPrevLocPosField(inParm);
		EciPosition curLocPos = getEventCurLocPosField(inParm);
		String transactionId = getEventStringField(inParm, EciBizMetafield.ECI_TRANSACTION_ID);
		EciCraneLiftMode liftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);

		getQcTaskDelegate().processQcUnknownCntrHandled(_workAssignment,
				unitRef,
				transactionId,
				prevLocPos,
				curLocPos,
				liftMode,
				sourceTime);
		return makeResultMap(true);
	}
}
