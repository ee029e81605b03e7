/*
 * Handles a lift that is reported with container details. After the work assignment loads, the WIs
 * on it are listed, and getContainerMoveData turns the event's container IDs, positions and
 * weights into one or two move records. These records go to processAscContainerLiftedUnordered
 * together with the lift time.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Task handler for ContainerLiftedUnordered.
 *
*/
public class HandleAscContainerLiftedUnordered extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@Override
	@NotNull
	public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {

		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false); // no WA found
		}

		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_LIFT_TIME);

		List<WorkInstruction> waWis = ControlUtils.listWisForWa(_workAssignment);
		// If ctr1_id is absent and the WA has exactly one WI, that WI is used. Otherwise each
		// record's WI is found by matching its ID and may be null.
		List<YcContainerMoveData> containerMoveData = getContainerMoveData(waWis, inParm);

		getAscTaskDelegate().processAscContainerLiftedUnordered(_workAssignment, containerMoveData, sourceTime);

		return makeResultMap(true);
	}

}
