/*
 * Passes an unladen transfer-zone arrival to the ASC task delegate. Once the event's work
 * assignment loads, it and the transfer point entry time go to processAscAtTzUnladen.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Task handler for AtTzUnladen.
 *
*/
public class HandleAscAtTzUnladen extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

		// When no work assignment loads, the handler reports false and never calls the delegate.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false); // no WA found
		}

		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TRANSFER_POINT_ENTRY_TIME);
		getAscTaskDelegate().processAscAtTzUnladen(_workAssignment, sourceTime);

		return makeResultMap(true);
	}

}
