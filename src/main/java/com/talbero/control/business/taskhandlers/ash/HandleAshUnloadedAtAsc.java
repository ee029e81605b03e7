/*
 * Workflow task handler that loads the work assignment and reports an unload at the ASC to the Ash
 * task delegate. It gathers the commands-updated time, the machine's actual position, and the ids
 * and positions of the first and second container from the event.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * @see IWorkflowTaskHandler
 */
public class HandleAshUnloadedAtAsc extends AbstractAshTaskHandler implements IWorkflowTaskHandler  {

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		// A failed load returns false before any event field is read.
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		Date sourceTime = getEventDateField(inParm,EciBizMetafield.ECI_COMMANDS_UPDATED_TIME);
		EciPosition actualPos = getEventCheActualPosField(inParm);
		// Both container slots are read and passed on together, and each id travels next to its
		// matching position in the delegate call.
		String cntr1Id = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR1_ID);
		String cntr2Id = getEventStringField(inParm, EciBizMetafield.ECI_AHT_CTR2_ID);
		EciPosition cntr1Pos = getEventCntr1PosField(inParm);
		EciPosition cntr2Pos = getEventCntr2PosField(inParm);
		getAshTaskDelegate().processAhtUnloadedAtAsc(_workAssignment, sourceTime, actualPos, cntr1Id, cntr1Pos, cntr2Id, cntr2Pos);
		return makeResultMap(true);
	}
}
