/*
 * Narrows the work instructions held by the model's WI provider to those used for push rate offset
 * calculation, then hands the kept list back to the model. A WI is kept when any of three
 * predicates, joined with or, accepts it: a yard move whose blocks don't conflict with its POW's
 * push rate strategy type, a vessel load in an active ITV load stage, or a vessel discharge in an
 * active ITV discharge stage. doRun reads the provider from the model first, so the provider must
 * already be set.
 */
package com.talbero.control.business.pushrate.reader;

import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.pushrate.IPushRateOffsetWiProvider;
import com.talbero.control.business.pushrate.IPushRateTimeGeneratorModel;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.movetime.PushrateTimeDbHelper;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Component that filters existing WIs to be used for push rate time calculation
 *
 */
public class PushRateTimeWiFilterComponent extends AbstractPushRateTimeGeneratorDataProviderComponent {
	@Override
	protected void doRun() {
		IPushRateTimeGeneratorModel model = getPushRateModel();
		IPushRateOffsetWiProvider wiProvider = model.getPushRateWiProvider();
		List<WorkInstruction> allWis = wiProvider.getWis();
		// Kept WIs stay in their input order; every rejected WI is dropped without a log entry,
		// except the two yard move cases logged below.
		List<WorkInstruction> filteredWis = filter(allWis);

		model.addWisForPushRateOffsetCalculation(filteredWis);
	}

	protected List<WorkInstruction> filter(@NotNull List<WorkInstruction> inUnfilteredWis) {
		// A new list is collected, and the input list itself is left unchanged.
		return inUnfilteredWis.stream().filter(getPredicate()).collect(Collectors.toList());
	}

	protected Predicate<WorkInstruction> getPredicate() {
		// The or chain stops at the first predicate that accepts. Each predicate first checks a
		// different move kind, so at most one of them can accept a given WI.
		return getYardMovePredicate().or(getVesselLoadPredicate()).or(getVesselDischargePredicate());
	}

	/**
	 * Only the from & to positions are considered.
	 */
	protected boolean isPlannedToSameBlock(@NotNull WorkInstruction inWi){
		return ControlUtils.doPositionsBelongToSameBlockOrItsTransferZones(inWi.getWiFromPosition(), inWi.getWiToPosition());
	}

	protected Predicate<WorkInstruction> getYardMovePredicate() {
		// any kind of yard move.
		return inWorkInstruction -> {
			if (!WiMoveKindEnum.YardMove.equals(inWorkInstruction.getWiMoveKind())) {
				return false;
			}

			// Computed once and shared by both strategy checks below.
			final boolean isPlannedToSameBlock = isPlannedToSameBlock(inWorkInstruction);

			// Exclude yard moves whose from/to blocks don't match the push rate strategy of the POW
			// found through the WI's work queue -> work shift -> POW.
			if (isPlannedInWqLinkedToInterPow(inWorkInstruction) && isPlannedToSameBlock) {
				LOGGER.warn("Filtering " + inWorkInstruction.describeWi() + "; from and to position in same block, " +
						"but planned in WQ linked to inter POW");
				return false;
			}
			if (isPlannedInWqLinkedToIntraPow(inWorkInstruction) && !isPlannedToSameBlock) {
				LOGGER.warn("Filtering " + inWorkInstruction.describeWi() + "; from and to position in different blocks, " +
						"but planned in WQ linked to intra POW");
				return false;
			}

			// any other yard move is kept for push rate time generation
			return true;
		};
	}

	protected Predicate<WorkInstruction> getVesselLoadPredicate() {
		// Both the move kind and membership of the move stage in the active ITV load stages must
		// hold.
		return inWorkInstruction -> WiMoveKindEnum.VeslLoad.equals(inWorkInstruction.getWiMoveKind()) &&
				PushrateTimeDbHelper.ITV_LOAD_ACTIVE_MOVE_STAGES.contains(inWorkInstruction.getWiMoveStage());
	}

	protected Predicate<WorkInstruction> getVesselDischargePredicate() {

		return inWorkInstruction -> WiMoveKindEnum.VeslDisch.equals(inWorkInstruction.getWiMoveKind()) &&
				PushrateTimeDbHelper.ITV_DISCHARGE_ACTIVE_MOVE_STAGES.contains(inWorkInstruction.getWiMoveStage());
	}

	protected boolean isPlannedInWqLinkedToInterPow(@NotNull WorkInstruction inWi) {
		return isWiWqShiftPowMatchesPushRateStrategyType(inWi,  PowPushRateStrategyTypeEnum.INTERBLOCK);
	}

	protected boolean isPlannedInWqLinkedToIntraPow(@NotNull WorkInstruction inWi) {
		return isWiWqShiftPowMatchesPushRateStrategyType(inWi, PowPushRateStrategyTypeEnum.INTRABLOCK);
	}

	/**
	 * Returns false when the WI has no work queue, or when the queue yields no POW through its
	 * work shift, so such WIs never count as linked to either strategy type.
	 */
	protected static boolean isWiWqShiftPowMatchesPushRateStrategyType(@NotNull WorkInstruction inWi, @NotNull PowPushRateStrategyTypeEnum inStrategyTypeEnum) {
		WorkQueue wq = inWi.getWiWorkQueue();
		if (wq == null) {
			return false;
		}
		PointOfWork pow = wq.getWqPowViaWorkShift();
		if (pow == null) {
			return false;
		}
		return inStrategyTypeEnum.equals(pow.getPointofworkPushRateStrategyTypeEnum());
	}

	private static final Logger LOGGER = Logger.getLogger(PushRateTimeWiFilterComponent.class);
}
