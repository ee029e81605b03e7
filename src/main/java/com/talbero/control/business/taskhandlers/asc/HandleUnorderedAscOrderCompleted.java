/*
 * Workflow task handler for completion of an unordered ASC order. After the work assignment loads,
 * it gathers the actual position reported in the event, the event's set time and per-container
 * move data built from the assignment's work instructions. It passes all of these to the
 * delegate's unordered-completion processing.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Handle completion of an unordered ASC order.
 */
public class HandleUnorderedAscOrderCompleted extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@SuppressWarnings("unchecked")
	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		EciPosition actualPos = getEventCheActualPosField(inParm);
		// This handler takes its time from the set-time field, not the commands-updated time the
		// other ASC handlers read.
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_SET_TIME);
		List<WorkInstruction> wis = ControlUtils.listWisForWa(_workAssignment);

		// Builds a list of YcContainerMoveData from the assignment's work instructions together
		// with the event parameters.
		List<YcContainerMoveData> unorderedMoveData = getContainerMoveData(wis, inParm);
		
		getAscTaskDelegate().processUnorderedAscOrderCompleted(_workAssignment, actualPos, sourceTime, unorderedMoveData);
		return makeResultMap(true);
	}
}
