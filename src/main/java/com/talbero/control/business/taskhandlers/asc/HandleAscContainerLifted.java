/*
 * Reports an ASC container lift to the task delegate. Once the event's work assignment loads, the
 * crane's origin position and lift time go to processAscContainerLifted. Unlike the unordered
 * variant, no per-container move data is built here.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Task handler for ContainerLifted.
 *
*/
public class HandleAscContainerLifted extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

		// When no work assignment loads, the handler reports false with no delegate call.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false); // no WA found
		}

		EciPosition originPos = getEventCheOriginPosField(inParm);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_LIFT_TIME);
		getAscTaskDelegate().processAscContainerLifted(_workAssignment, originPos, sourceTime);

		return makeResultMap(true);
	}

}
