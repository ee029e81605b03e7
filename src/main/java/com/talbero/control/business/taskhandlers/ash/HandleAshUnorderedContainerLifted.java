/*
 * Workflow task handler that loads the work assignment, reads the lift time and three lists from
 * the workflow event, and hands them to the delegate's unordered-container-lifted processing. Each
 * missing list is replaced by an empty one before the call.
 */
package com.talbero.control.business.taskhandlers.ash;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class HandleAshUnorderedContainerLifted extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshUnorderedContainerLifted() {
		super();
	}

	@SuppressWarnings("unchecked")
	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_LIFT_TIME);
		// The lists come from the IBusEvent stored under WORKFLOW_EVENT, not through the typed
		// getters used for the lift time.
		IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");
		// The cast checks only that the value is a List; element types go unchecked, hence the
		// method-level suppression.
		List<EciPosition> originPosListFromEvent = (List<EciPosition>) baseBusEvent.getFieldValue(EciBizMetafield
				.ECI_CHE_ORIGIN_ECI_POSITIONS);
		// For example, an event with no origin positions gives an empty list here, so none of the
		// three lists passed on is null.
		List<EciPosition> originPosList = (originPosListFromEvent != null? originPosListFromEvent:
				Collections.emptyList());

		List<Long> ufvGkeysFromEvent = (List<Long>) baseBusEvent.getFieldValue(EciBizMetafield
				.ECI_UFV_GKEYS);
		List<Long> ufvGkeys = (ufvGkeysFromEvent != null? ufvGkeysFromEvent: Collections.emptyList());

        // Optional.ofNullable with orElse gives the same null-to-empty default as the ternaries
        // above.
        List<String> unitReferences = (List<String>) Optional.ofNullable(baseBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCES)).orElse( Collections.emptyList() );

		getAshTaskDelegate().processAshUnorderedContainerLifted(_workAssignment, ufvGkeys, originPosList, sourceTime, unitReferences);
		return makeResultMap(true);
	}
}
