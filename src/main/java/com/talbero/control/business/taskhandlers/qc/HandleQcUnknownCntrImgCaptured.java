/*
 * Loads the work assignment and sends the unit reference, container length, measured weight and
 * lift mode from the event map to the delegate's processQcUnknownCntrImgCaptured. No unit id,
 * position or time is passed.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.api.EciCraneLiftMode;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcUnknownCntrImgCaptured extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_UNIT_REFERENCE
	// ECI_CONTAINER_LENGTH_FT
	// ECI_MEASURED_WEIGHT_KG
	// ECI_CONTAINER_LIFT_MODE

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// When the assignment fails to load, no fields are read and the result is false.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);
		Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		// The delegate's contract allows a null lift mode, length or weight, but the unit
		// reference must not be null.
		EciCraneLiftMode eciCraneLiftMode = (EciCraneLiftMode) getEventObjectField(inParm, EciBizMetafield.ECI_CONTAINER_LIFT_MODE);
		Integer containerLengthFt = getEventIntegerField(inParm, EciBizMetafield.ECI_CONTAINER_LENGTH_FT);

		getQcTaskDelegate().processQcUnknownCntrImgCaptured(_workAssignment,
				unitRef,
				containerLengthFt,
				measuredWeight,
				eciCraneLiftMode);

		return makeResultMap(true);
	}
}
