/*
 * Loads the work assignment and passes it, with the unit reference from the event map, to the
 * delegate's processQcUnknownCntrMisidentified. It returns true after the call, or false when the
 * assignment does not load.
 */
package com.talbero.control.business.taskhandlers.qc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleQcUnknownCntrMisidentified extends AbstractQcTaskHandler implements IWorkflowTaskHandler {

	// ExtensionInput Parameter Name List
	// ECI_WORK_ASSIGNMENT
	// ECI_UNIT_REFERENCE

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		// The delegate declares this reference non-null.
		String unitRef = getEventStringField(inParm, EciBizMetafield.ECI_UNIT_REFERENCE);

		getQcTaskDelegate().processQcUnknownCntrMisidentified(_workAssignment, unitRef);
		return makeResultMap(true);
	}
}
