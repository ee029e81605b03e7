/*
 * Records containers set down by an ASC. After loading the event's work assignment, it reads the
 * crane's actual position, the measured weight and the set time. It then builds move records for
 * the containers and hands them to processAscContainerLanded. When the event carries neither
 * container ID, every WI on the WA gets a record sharing that one position and weight. When either
 * ID is present, getContainerMoveData matches the records to WIs by ID.
 */
package com.talbero.control.business.taskhandlers.asc;

import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.eci.EciPosition;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.workflow.business.api.IWorkflowTaskHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This should only be used in the special cases of one-case-move, or when it is sent with
 * ecc not sending the ctr1_id and/or ctr2_id.
 *
 */
public class HandleAscContainerLanded extends AbstractAscTaskHandler implements IWorkflowTaskHandler {

	@NotNull
	@Override
	public Map<String, Object> execute(@NotNull final Map<String, Object> inParm) throws BizViolation {
		if (!loadWorkAssignment(inParm)) {
			return makeResultMap(false); // no WA found
		}

		EciPosition actualPos = getEventCheActualPosField(inParm);
		Double measuredWeight = getEventDoubleField(inParm, EciBizMetafield.ECI_MEASURED_WEIGHT_KG);
		Date sourceTime = getEventDateField(inParm, EciBizMetafield.ECI_SET_TIME);

		String ctrId1 = getEventStringField(inParm, EciBizMetafield.ECI_CTR1_ID);
		String ctrId2 = getEventStringField(inParm, EciBizMetafield.ECI_CTR2_ID);

		List<WorkInstruction> wis = ControlUtils.listWisForWa(_workAssignment);
		List<YcContainerMoveData> containerLandedParams = new ArrayList<>();
		// Example: with no IDs and two WIs, two records share one position and weight, and a
		// warning is logged. If only ctr2_id is set, getContainerMoveData still builds a first
		// record whose ID is null.
		if (ctrId1 == null && ctrId2 == null) {
			containerLandedParams = getContainerLandedParams(wis, actualPos, measuredWeight);
		} else {
			containerLandedParams = getContainerMoveData(wis, inParm);
		}
		getAscTaskDelegate().processAscContainerLanded(_workAssignment, actualPos, sourceTime, containerLandedParams);
		return makeResultMap(true);
	}

	/**
	 * Each record takes its container ID from the WI's unit rather than from the event, and no
	 * origin position is set. An empty WI list gives an empty result.
	 */
	private static List<YcContainerMoveData> getContainerLandedParams(@NotNull List<WorkInstruction> inWaWis,
			@Nullable EciPosition inActualEciPos, @Nullable Double inMeasuredWeight) {
		List<YcContainerMoveData> ctrLandedValues = new ArrayList<>();
		if (inWaWis.size() > 1) {
			LOGGER.warn("HandleAscContainerLanded invoked with one position and measured weight for multiple work instructions");
		}
		for (WorkInstruction wi : inWaWis) {
			YcContainerMoveData ycCtrlandedParam = new YcContainerMoveData();
			ycCtrlandedParam.setCtrId(wi.getWiUfv().getPrimaryEqId());
			ycCtrlandedParam.setCtrEciActualPosition(inActualEciPos);
			ycCtrlandedParam.setMeasuredWeightKg(inMeasuredWeight);
			ycCtrlandedParam.setWi(wi);
			ctrLandedValues.add(ycCtrlandedParam);
		}

		// The returned list is unmodifiable.
		return Collections.unmodifiableList(ctrLandedValues);
	}

}
