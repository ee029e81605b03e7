/*
 * Workflow task handler that loads the work assignment, reads actual and origin position lists,
 * ufvGkeys, the set time and unit references from the workflow event, and passes them to the
 * delegate's unordered-order-completed processing.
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

/**
 * @see IWorkflowTaskHandler
 */
public class HandleAshUnorderedOrderCompleted extends AbstractAshTaskHandler implements IWorkflowTaskHandler {

	public HandleAshUnorderedOrderCompleted() {
		super();
	}

	@SuppressWarnings("unchecked")
	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}
		IBusEvent baseBusEvent = (IBusEvent) inParm.get("WORKFLOW_EVENT");
		// These casts check only that each value is a List; element types go unchecked, which the
		// suppression covers.
		List<EciPosition> originPosList = (List<EciPosition>) baseBusEvent.getFieldValue(EciBizMetafield.ECI_CHE_ORIGIN_ECI_POSITIONS);
		List<EciPosition> actualPosList = (List<EciPosition>) baseBusEvent.getFieldValue(EciBizMetafield.ECI_CHE_ACTUAL_ECI_POSITIONS);
		// These three lists are passed on unchanged, so a field absent from the event reaches the
		// delegate as null; only unitReferences is defaulted to empty.
		List<Long> ufvGkeyList = (List<Long>) baseBusEvent.getFieldValue(EciBizMetafield.ECI_UFV_GKEYS);
		// The source time here is the set time, where the lifted handler uses the lift time.
		Date sourceTime = getEventDateField(inParm,EciBizMetafield.ECI_SET_TIME);
		List<String> unitReferences = (List<String>) Optional.ofNullable(baseBusEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCES)).orElse( Collections.emptyList() );
		getAshTaskDelegate().processAshUnorderedOrderCompleted(_workAssignment, actualPosList, originPosList, ufvGkeyList, sourceTime, unitReferences);
		return makeResultMap(true);
	}
}
