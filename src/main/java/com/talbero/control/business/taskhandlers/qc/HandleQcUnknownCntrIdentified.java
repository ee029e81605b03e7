/*
 * Loads the work assignment and reads the unit reference, transaction id, captured unit id,
 * measured weight, lift mode and container length from the event map. It passes them to the
 * delegate's processQcUnknownCntrIdentified and returns a true result once that call returns, or
 * false if the assignment does not load.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcUnknownCntrIdentified extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	public HandleQcUnknownCntrIdentified() {
	}

	/**
	 * Hands the supplied delegate to the base-class constructor; the no-argument constructor
	 * supplies none.
	 */
	public HandleQcUnknownCntrIdentified(IQcTaskDelegate inQcTaskDelegate) {
		super(inQcTaskDelegate);
	}

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_TRANSACTION_ID
	// ECI_UNIT_REFERENCE
	// ECI_CONTAINER_LENGTH_FT
	// ECI_UNIT_ID
	// ECI_MEASURED_WEIGHT_KG
	// ECI_CONTAINER_LIFT_MODE

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
		String transactionId = getEventStringField(inParm, EciBizMetafield.ECI_TRANSACTION_ID);
		// The captured unit id becomes the delegate's inDesignation, while the interface requires
		// the unit reference and transaction id to be non-null.
		String unitCapture = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_ID);
		Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		EciCraneLiftMode liftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		Integer containerLengthFt = getEventIntegerField(inParm, EciBizMetafield.ECI_CONTAINER_LENGTH_FT);

		getQcTaskDelegate().processQcUnknownCntrIdentified(_workAssignment,
				unitRef,
				transactionId,
				unitCapture,
				containerLengthFt,
				measuredWeight,
				liftMode);

		return makeResultMap(true);
	}
}
