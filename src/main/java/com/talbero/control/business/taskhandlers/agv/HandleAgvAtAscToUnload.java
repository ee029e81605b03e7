/*
 * Workflow task handler for an AGV arriving at an ASC to unload. After loading the work
 * assignment, it passes the AGV position, the arrival time and both container slots to the AGV
 * delegate.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvAtAscToUnload extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

	public HandleAgvAtAscToUnload() {
	}

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		if (!loadWorkAssignment(inParm)){
			return makeResultMap(false);
		}

		EciPosition actualPos = getEventCheActualPosField(inParm);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TIME_AT_DESTINATION);

		// Both container ids and positions are forwarded exactly as read from the event, so the
		// delegate handles whatever the second slot holds.
		String cntr1Id = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR1_ID);
		String cntr2Id = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR2_ID);
		EciPosition cntr1Pos = getEventCntr1PosField(inParm);
		EciPosition cntr2Pos = getEventCntr2PosField(inParm);

		// The result is true whenever the delegate returns; a BizViolation from it propagates to
		// the caller.
		getAgvTaskDelegate().processAhtAtAscToUnload(_workAssignment, actualPos, sourceTime, cntr1Id, cntr1Pos, cntr2Id, cntr2Pos);
		return makeResultMap(true);
	}
}
