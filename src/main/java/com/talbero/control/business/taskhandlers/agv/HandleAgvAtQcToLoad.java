/*
 * Workflow task handler for an AGV arriving at a QC to load. Once the work assignment loads, it
 * forwards a position and the arrival time to the AGV delegate.
 */
package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HandleAgvAtQcToLoad extends AbstractAgvTaskHandler implements IWorkflowTaskHandler {

	public HandleAgvAtQcToLoad() {
	}

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull Map<String, Object> inParm) throws BizViolation {

		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false);
		}

		EciPosition positionToUse = getEventCheActualPosField(inParm);
		// When the reported actual position has an UNKNOWN location type, the event's destination
		// position is used instead. A null actual position is passed on unchanged.
		if (positionToUse != null && LocTypeEnum.UNKNOWN.equals(positionToUse.getLocPosition().getPosLocType())) {
			positionToUse = getEventCheDestinationPosField(inParm);
		}
		// The arrival time comes from the destination-time field, whichever position was chosen.
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_TIME_AT_DESTINATION);

		getAgvTaskDelegate().processAhtAtQcToLoad(_workAssignment, positionToUse, sourceTime);
		return makeResultMap(true);
	}
}
