/*
 * Reads the unit reference, captured unit id, current position, measured weight, lift mode and
 * container length from the event map. It hands them with the loaded work assignment to the
 * delegate's processQcKnownCntrUpdated and returns a true result once that call completes.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcKnownCntrUpdated extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_UNIT_REFERENCE
	// ECI_CONTAINER_LENGTH_FT
	// ECI_UNIT_ID
	// ECI_MEASURED_WEIGHT_KG
	// ECI_CONTAINER_LIFT_MODE
	// plus the current position fields

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		// When the assignment cannot be loaded, no event fields are read and the result is false.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
		String unitCapture = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_ID);
		EciPosition curLocPos = getEventCurLocPosField(inParm);
		Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		// The cast is checked only at run time: a map value of another type fails here with
		// ClassCastException, while a null return passes through as null.
		EciCraneLiftMode eciCraneLiftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		Integer containerLengthFt = getEventIntegerField(inParm, EciBizMetafield.ECI_CONTAINER_LENGTH_FT);

		// The captured unit id fills the delegate's inDesignation parameter.
		getQcTaskDelegate().processQcKnownCntrUpdated(_workAssignment,
				unitRef,
				unitCapture,
				containerLengthFt,
				measuredWeight,
				eciCraneLiftMode,
				curLocPos);

		return makeResultMap(true);
	}
}
