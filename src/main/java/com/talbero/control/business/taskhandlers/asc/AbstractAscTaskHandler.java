package com.talbero.control.business.taskhandlers.asc;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.taskhandlers.AbstractTaskHandler;
import com.talbero.framework.business.Roastery;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common base class for all ECC Automatic Stacking Crane task handlers
 */
public class AbstractAscTaskHandler extends AbstractTaskHandler {


	/**
	 * Filled from the "ascTasks" bean on first get, unless the setter has already supplied a
	 * delegate.
	 */
	private IAscTaskDelegate _ascTaskDelegate;

	@Override
	protected boolean isSupportedCheKind(final CheKindEnum inCheKind) {
		// Only ASC, RTG and RMG kinds are supported; any other kind, including null, gives false.
		return CheKindEnum.ASC.equals(inCheKind) ||
				CheKindEnum.RTG.equals(inCheKind) ||
				CheKindEnum.RMG.equals(inCheKind);
	}

	@NotNull
	public IAscTaskDelegate getAscTaskDelegate() {
		// A delegate set through the setter is kept, and the bean lookup then never runs.
		if (_ascTaskDelegate == null) {
			_ascTaskDelegate = (IAscTaskDelegate) Roastery.getBean("ascTasks");
		}
		return _ascTaskDelegate;
	}

	public void setAscTaskDelegate(@NotNull final IAscTaskDelegate inAscTaskDelegate) {
		_ascTaskDelegate = inAscTaskDelegate;
	}

	/**
	 * Always builds an entry for ctr1, and a second only when ctr2_id is present, so the
	 * unmodifiable result holds one or two entries.
	 */
	@NotNull
	List<YcContainerMoveData> getContainerMoveData(@NotNull final List<WorkInstruction> inWaWis,
			@NotNull final Map<String, Object> inParam) {
		List<YcContainerMoveData> ctrMoveInfo = new ArrayList<>();

		String ctr1Id = getEventStringField(inParam, EciBizMetafield.ECI_CTR1_ID);
		YcContainerMoveData ycCtrMoveData1 = new YcContainerMoveData();
		ycCtrMoveData1.setCtrId(ctr1Id);
		ycCtrMoveData1.setCtrEciOriginPosition(getEventEciPosField(inParam, EciBizMetafield.ECI_CTR1_ORIGIN_ECI_POSITION));
		ycCtrMoveData1.setCtrEciActualPosition(getEventEciPosField(inParam, EciBizMetafield.ECI_CTR1_ACTUAL_ECI_POSITION));
		ycCtrMoveData1.setMeasuredWeightKg(getEventDoubleField(inParam, EciBizMetafield.ECI_MEASURED_WEIGHT_KG));

		//
		// When there is only one UFV it doesn't make sense for Yard Control to mandate that the ctr1_id be set.
		// If it is, then ECC is expected to respect that container ID.  Otherwise, use the WI on the WA.
		// Otherwise, look it up.
		//
		WorkInstruction wi = null;
		// With no ctr1_id and zero or several WIs, findWiForCtrId gets a null id and returns null,
		// so the first entry carries no WI.
		if (ctr1Id == null && inWaWis.size() == 1) {
			wi = inWaWis.get(0);
		} else {
			// look up WI from ctr ID
			wi = findWiForCtrId(inWaWis, ctr1Id);
		}
		ycCtrMoveData1.setWi(wi);
		ctrMoveInfo.add(ycCtrMoveData1);

		// If ctr2_id is set, use this value as the second container id.
		// Otherwise, we assume it is a single ctr move and there is no second container
		String ctr2Id = getEventStringField(inParam, EciBizMetafield.ECI_CTR2_ID);
		if (ctr2Id != null) {
			YcContainerMoveData ycCtrMoveData2 = new YcContainerMoveData();
			ycCtrMoveData2.setCtrId(ctr2Id);
			ycCtrMoveData2.setCtrEciOriginPosition(getEventEciPosField(inParam, EciBizMetafield.ECI_CTR2_ORIGIN_ECI_POSITION));
			ycCtrMoveData2.setCtrEciActualPosition(getEventEciPosField(inParam, EciBizMetafield.ECI_CTR2_ACTUAL_ECI_POSITION));
			ycCtrMoveData2.setMeasuredWeightKg(getEventDoubleField(inParam, EciBizMetafield.ECI_MEASURED_WEIGHT_KG2));
			ycCtrMoveData2.setWi(findWiForCtrId(inWaWis, ctr2Id));
			ctrMoveInfo.add(ycCtrMoveData2);
		}

		return Collections.unmodifiableList(ctrMoveInfo);
	}

	/**
	 * Matches the primary equipment id with equals, so case must match. The first matching WI
	 * wins, and a null id or no match gives null.
	 */
	@Nullable
	static WorkInstruction findWiForCtrId(@NotNull final List<WorkInstruction> inWis, final String inCtrId) {
		if (inCtrId == null) {
			return null;
		}
		for (WorkInstruction wi : inWis) {
			if (inCtrId.equals(wi.getPrimaryEqId())) {
				return wi;
			}
		}
		return null;
	}

}
