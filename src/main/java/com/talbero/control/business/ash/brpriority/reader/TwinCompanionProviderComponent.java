/*
 * Builds twin-companion data for the candidate work instructions of an ASH priority scheduler
 * model and answers per-move twin queries from it. doRun first registers this component on the
 * model. It then pairs each candidate with its companion in a two-way map, or, for an unpaired
 * twin-fetch discharge, flags its lane. Last, it checks each pair's weights and eligibility.
 * Failing pairs are marked single-carry; failing loads are quarantined into the infeasible set
 * instead when building twins at the backreach is off. The query methods only read the map and
 * sets filled during that run.
 */
package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.CheUnitHandlingTypeEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.ash.brpriority.IAshPrioritySchedulerModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.api.InventoryControlUtils;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.api.ICranePositionOccupant;
import com.talbero.yard.business.craneinventory.ICraneInventoryDataAccessorProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TwinCompanionProviderComponent extends AbstractAshPrioritySchedulerDataProviderComponent implements ITwinCompanionProvider {

	/**
	 * Gkeys of moves that must be carried alone; addToSingleCarrySet always adds both members of a
	 * pair together.
	 */
	protected final Set<Serializable> _mustBeCarriedAsSingleGkeySet = new HashSet<Serializable>();

	//infeasible twin moves
	protected final Set<Serializable> _infeasibleTwinMoveGkeySet = new HashSet<Serializable>();

	/**
	 * Twin-fetch discharge moves with no companion found whose lane still holds a container that
	 * is not yet identified.
	 */
	protected final Set<Serializable> _partiallyIdentifiedDischargeTwinGkeySet = new HashSet<Serializable>();

	/**
	 * Twin-fetch discharge moves with no companion found whose lane holds another identified
	 * container that has no unit facility visit yet; never overlaps the partially identified set
	 * for the same move.
	 */
	protected final Set<Serializable> _identifiedButNotDeckedGkeySet = new HashSet<Serializable>();
	/**
	 * the map key is the work instruction gkey and its value is the twin work instruction gkey
	 */
	protected final Map<Long, Long> _twinMap = new HashMap<Long, Long> ();

	@Override
	protected void doRun() {
		IAshPrioritySchedulerModel model = getModel();

		model.setTwinCompanionProvider(this);

		// Must run before checkTwinFeasibility, which finds each companion through _twinMap; with
		// an empty map every twin would be skipped as having no companion.
		initTwinCompanionData(model.getCandidateWiMap().values());

		checkTwinFeasibility(model.getCandidateWiMap().values());
	}

	@Override
	protected boolean shouldRun() {
		// Skips the whole run when there are no candidate moves or no CHEs ready, leaving the map
		// and sets as they were.
		return !getModel().getCandidateWiMap().isEmpty() && !getModel().getChesReadyForScheduling().isEmpty();
	}


	@Override
	public Long getTwinCompanionGkey(@NotNull Serializable inWiGkey) {
		// The key is cast to Long, so a gkey of another Serializable type fails with a
		// ClassCastException. The result is null for moves without a companion and for gkeys this
		// run never saw.
		return _twinMap.get((Long) inWiGkey);
	}

	@Override
	public WorkInstruction getTwinCompanion(@NotNull Long inWiGkey) {
		Long twinGkey = getTwinCompanionGkey(inWiGkey);
		// Hydrates the companion again on each call rather than caching the entity.
		return twinGkey != null ? WorkInstruction.hydrate(twinGkey) : null;
	}

	@Override
	public boolean shouldBeCarriedAsSingle(@NotNull Serializable inWiGkey) {
		return _mustBeCarriedAsSingleGkeySet.contains(inWiGkey);
	}

	@Override
	public boolean isInfeasibleTwin(@NotNull Long inWiGkey) {
		return _infeasibleTwinMoveGkeySet.contains(inWiGkey);
	}

	@Override
	public boolean isSingle(@NotNull Long inWiGkey) {
		// Also true for any gkey outside the candidates, since only paired candidates have map
		// entries.
		return getTwinCompanionGkey(inWiGkey) == null;
	}

	@Override
	public boolean isPartiallyIdentifiedTwin(@NotNull Long inWiGkey) {
		return _partiallyIdentifiedDischargeTwinGkeySet.contains(inWiGkey);
	}

	@Override
	public boolean isIdentifiedButNotDeckedTwin(@NotNull Long inWiGkey) {
		return _identifiedButNotDeckedGkeySet.contains(inWiGkey);
	}

	protected void initTwinCompanionData(@NotNull Collection<WorkInstruction> inWiList) {
		for (WorkInstruction wi : inWiList) {
			// A move already stored as the companion of an earlier candidate is skipped, so each
			// pair is looked up once.
			if(_twinMap.containsKey(wi.getWiGkey())) {
				continue;
			}

			WorkInstruction twinWi = AgvModelHelper.findTwinCompanionUsingTwinRelation(wi);

			if (twinWi != null) {
				LOGGER.trace("Found twin companion: " + wi.describeWi() + "<>" + twinWi.describeWi());
				// Stored in both directions so either gkey finds the other.
				_twinMap.put(wi.getWiGkey(), twinWi.getWiGkey());
				_twinMap.put(twinWi.getWiGkey(), wi.getWiGkey());
			} else {
				checkIfLaneHasOtherContainers(wi);
			}

		}
	}

	protected void checkIfLaneHasOtherContainers(@NotNull WorkInstruction inWi) {
		if (!WiMoveKindEnum.VeslDisch.equals(inWi.getWiMoveKind())) {
			//Only check lane in discharge
			return;
		}

		// A null twin-fetch flag is treated the same as false.
		if (inWi.getMvhsTwinFetch() == null || !inWi.getMvhsTwinFetch()) {
			LOGGER.trace("Move is not part of twin discharge: " + inWi.describeWi());
			return;
		}
		UnitFacilityVisit ufv = inWi.getWiUfv();
		if (ufv == null) {
			LOGGER.warn("Ufv is null for " + inWi.describeWi());
			return;
		}
		LocPosition ufvPosition = ufv.getUfvLastKnownPosition();
		AbstractBin posBin = ufvPosition != null ? ufvPosition.getPosBin() : null;
		if (posBin == null) {
			LOGGER.warn("Ufv last pos bin is null for " + inWi.describeWi());
			return;
		}

		// An unidentified container takes precedence. The identified-but-not-decked scan only runs
		// when there is none, so a move lands in at most one of the two sets.
		if (getCraneInventoryProvider().hasUnIdentifiedContainerInLane(posBin.getAbnGkey())) {
			LOGGER.trace(inWi.describeWi() + " has another container in same lane but not identified");
			_partiallyIdentifiedDischargeTwinGkeySet.add(inWi.getWiGkey());
		} else {
			if (laneHasContainerIdentifiedButNotDecked(inWi, posBin.getAbnGkey())) {
				_identifiedButNotDeckedGkeySet.add(inWi.getWiGkey());
			}
		}
	}

	protected boolean laneHasContainerIdentifiedButNotDecked(@NotNull WorkInstruction inCandidateWi, @NotNull Long inLaneBinGkey) {
		ICraneInventoryDataAccessorProvider dataAccessorProvider = (ICraneInventoryDataAccessorProvider)
				PortalApplicationContext.getBean("craneInventoryDataAccessorProvider");

		List<ICranePositionOccupant> occupantList = dataAccessorProvider.getCraneSlotOccupantDataAccessor().findOccupantsByBin(inLaneBinGkey);

		for (ICranePositionOccupant occupant : occupantList) {
			// An occupant counts only if it has a unit reference and unit id, no ufv gkey, and a
			// unit id different from the candidate's primary equipment id, which keeps the
			// candidate's own container from matching. The scan returns at the first match.
			if (occupant.getUnitReference()!= null && occupant.getUnitId() != null
					&& occupant.getUfvGkey() == null && !occupant.getUnitId().equals(inCandidateWi.getPrimaryEqId())) {
				if (LOGGER.isDebugEnabled()) {
					String msg = String.format("%s has another container %s in same lane %s which is identified but not yet decked",
							inCandidateWi.describeWi(), occupant.getUnitId(), occupant.getOpsPosId());
					LOGGER.debug(msg);
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * Read-only views of the live sets, so later additions show through them.
	 */
	protected Set<Serializable> getMustBeCarriedAsSingleGkeySet() {
		return Collections.unmodifiableSet(_mustBeCarriedAsSingleGkeySet);
	}

	protected Set<Serializable> getInfeasibleTwinMoveGkeySet() {
		return Collections.unmodifiableSet(_infeasibleTwinMoveGkeySet);
	}

	/**
	 * The pseudocode should look like this:
	 *
	 * for each move
	 * 1. retrieve twin companion
	 * 2. check that the weight difference is within the limits
	 * 3. check that the combined weight does not exceed the limit
	 * 4. check the twin companion eligibility
	 */
	protected void checkTwinFeasibility(@NotNull Collection<WorkInstruction> inWiList) {
		CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);

		// Resolved once for the whole loop; null when validation is off or no limit is configured.
		Double twinWeightDiffLimit = resolveTwinCarryWeightDiffLimit();
		for (WorkInstruction wi : inWiList) {
			// Non-twins are skipped, and so are moves already marked single-carry. This includes a
			// companion whose partner was marked earlier in this loop.
			if (!isTwin(wi) || _mustBeCarriedAsSingleGkeySet.contains(wi.getWiGkey())) {
				continue;
			}

			WorkInstruction twinWi = getTwinCompanion(wi.getWiGkey());

			if (twinWi == null) {
				//a twin must have a companion
				continue;
			}

			// With validation off, this message is logged once per twin that reaches here, and
			// only the eligibility check applies.
			if (!shouldPerformWeightValidation()) {
				LogUtils.forceLogAtInfo(LOGGER, "Weight validation is not enabled");
			} else {
				// A null limit skips just the difference check; the total weight check below still
				// runs.
				if (twinWeightDiffLimit != null && exceedsWeightDiffLimit(twinWeightDiffLimit, wi, twinWi)) {
					handleWeightViolation(wi, twinWi, getWeightDiffViolationMsg());
					continue;
				}

				if (exceedsTotalWeightLimit(wi, twinWi)) {
					handleWeightViolation(wi, twinWi, getTotalWeightExceedsViolationMsg());
					continue;
				}
			}

			// Reached only when both weight checks pass or are disabled; an ineligible pair is
			// carried as singles, never quarantined.
			if (!AgvModelHelper.checkTwinCompanionEligibility(wi, twinWi, false)) {
				//not eligible to be carried as twins
				addToSingleCarrySet(wi, twinWi);
			}
		}

		ct.reportInterval("checkTwinFeasibility");
	}

	protected boolean shouldPerformWeightValidation() {
		return getConfigProvider().shouldPerformWeightValidation();
	}

	protected String getWeightDiffViolationMsg() {
		return "Weight difference between twins exceeds Che limit";
	}

	protected String getTotalWeightExceedsViolationMsg() {
		return "Total weight combined with its companion exceeds the limit";
	}

	/**
	 * Twin loads are quarantined unless building twins at the backreach is allowed;
	 * in every other case the twins are carried as singles.
	 */
	protected void handleWeightViolation(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi, @NotNull String inReason) {
		if (isLoad(inWi)) {
			if (isBuildTwinAtBackreachAllowed()) {
				addToSingleCarrySet(inWi, inTwinWi);
			} else {
				quarantineMove(inWi, inReason);
				quarantineMove(inTwinWi, inReason);
			}
		} else {
			// Every non-load move kind, discharges included, falls back to single carry on a
			// weight violation.
			addToSingleCarrySet(inWi, inTwinWi);
		}
	}

	@Nullable
	protected IAhtMove resolveTwinPair(@NotNull AhtProblemSnapshot inSnapshot, @NotNull IAhtMove inAhtMove) {
		// Takes the first related move key, so the move must carry at least one related key or
		// get() fails. Returns null when the snapshot has no move under that key.
		return inSnapshot.getMoves().getByKey(inAhtMove.getRelatedMoveKeys().get(0));
	}

	@Nullable

	protected Double resolveTwinCarryWeightDiffLimit() {
		Double twinWeightDiffLimit = null;
		if (shouldPerformWeightValidation()) {
			// The limit is looked up for the model's CHE pool and the ASH CHE kind.
			twinWeightDiffLimit = getDbHelper().resolveMinAllowedTwinWeightDiff(getModel().getChePoolGkey(), CheKindEnum.ASH);
			if (twinWeightDiffLimit == null) {
				LOGGER.warn("Twin weight difference limit is null, will not perform twin weight difference validation!");
			}
		}
		return twinWeightDiffLimit;
	}


	protected void addToSingleCarrySet(@NotNull WorkInstruction inWi, WorkInstruction inTwinWi) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Twins will be scheduled as single-carry: " + inWi.describeWi() + "<>" + inTwinWi.describeWi());
		}
		_mustBeCarriedAsSingleGkeySet.add(inWi.getWiGkey());
		_mustBeCarriedAsSingleGkeySet.add(inTwinWi.getWiGkey());
	}

	protected void removeQuarantineMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Set<Serializable> inMoveKeys) {
		for (Serializable moveKey : inMoveKeys) {
			inSnapshot.getMoves().removeByGkey(moveKey);
		}
	}

	protected void quarantineMove(@NotNull WorkInstruction inWi, @NotNull String inReason) {
		// The gkey is marked infeasible before logging and recording a move-creation failure event
		// through the agvDbHelper bean.
		_infeasibleTwinMoveGkeySet.add(inWi.getWiGkey());
		IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");

		String msg = String.format("Move %s will not be considered for scheduling - %s", inWi.describeWi(), inReason);
		LOGGER.warn(msg);

		dbHelper.recordServiceEventForMoveCreationFailure(inWi, msg);

	}

	/**
	 *
	 * @param inLimit Twin weight difference limit
	 * @param inWi twin work instruction
	 * @param inTwinWi twin work instruction
	 * @return true if the difference between twin container weights exceeds the limit
	 */
	protected boolean exceedsWeightDiffLimit(@NotNull Double inLimit, @NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
		Double weightDiff = resolveTwinWeightDiff(inWi, inTwinWi);
		// Strictly greater: with a limit of 5000 kg, weights of 24000 and 18000 give a difference
		// of 6000 and fail, while 23000 and 18000 give exactly 5000 and pass.
		if (weightDiff > inLimit) {
			LOGGER.debug(String.format("Twin weight diff %s exceeds the limit %s for twins %s <> %s", weightDiff, inLimit, inWi.describeWi(), inTwinWi.describeWi()));
			return true;
		}
		return false;
	}

	protected boolean exceedsTotalWeightLimit(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
		UnitFacilityVisit ufv = resolveUfv(inWi.getWiGkey());
		UnitFacilityVisit ufvTwin = resolveUfv(inTwinWi.getWiGkey());

		// A missing ufv for the first move counts as exceeding the limit, while the twin's ufv is
		// passed through as resolved, even when null. The pair must pass both the CARRY and the
		// LIFT limits.
		boolean weightWithinLimit = ufv != null
				&& InventoryControlUtils.isWeightWithinLimitForHandling(CheKindEnum.ASH, CheUnitHandlingTypeEnum.CARRY, ufv, ufvTwin)
				&& InventoryControlUtils.isWeightWithinLimitForHandling(CheKindEnum.ASH, CheUnitHandlingTypeEnum.LIFT, ufv, ufvTwin);

		if (!weightWithinLimit) {
			LOGGER.debug(String.format("Total combined weight exceeds for twins %s <> %s", inWi.describeWi(), inTwinWi.describeWi()));
			return true;
		}
		return false;
	}

	protected Double resolveTwinWeightDiff(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) {
		Double moveCtrWeight = resolveUfvGrossWeight(inWi.getWiGkey());
		Double twinMoveCtrWeight = resolveUfvGrossWeight(inTwinWi.getWiGkey());
		// Missing weights resolve to 0. A 20000 kg container paired with one of unknown weight
		// gives a difference of 20000, which will usually exceed the limit.
		return Math.abs(moveCtrWeight - twinMoveCtrWeight);
	}


	protected Double resolveUfvGrossWeight(@NotNull Serializable inMoveGkey) {
		UnitFacilityVisit ufv = resolveUfv(inMoveGkey);
		// Falls back to 0 when the ufv, its unit or the unit's goods-and-container weight is
		// absent.
		return ufv != null && ufv.getUfvUnit() != null && ufv.getUfvUnit().getUnitGoodsAndCtrWtKg() != null ? ufv.getUfvUnit().getUnitGoodsAndCtrWtKg() : 0d;
	}

	@Nullable
	protected UnitFacilityVisit resolveUfv(@NotNull Serializable inMoveGkey) {
		WorkInstruction wi = WorkInstruction.hydrate(inMoveGkey);
		// Hydrates the work instruction again from its gkey and goes through its unit yard visit
		// to the ufv; null if either step is missing.
		return wi != null && wi.getWiUyv() != null ? wi.getWiUyv().getUyvUfv() : null;
	}

	protected boolean isTwin(@NotNull WorkInstruction inWi) {
		// Any twin-with value other than NONE counts as a twin, whichever position it names.
		return !TwinWithEnum.NONE.equals(inWi.getWiTwinWith());
	}

	protected boolean isLoad(@NotNull WorkInstruction inWi) {
		return WiMoveKindEnum.VeslLoad.equals(inWi.getWiMoveKind());
	}

	protected boolean isBuildTwinAtBackreachAllowed() {
		// Read on each call against the current thread's user context, so it follows that user's
		// configuration.
		return ControlConfig.CONTROL_ALLOW_TWIN_LIFT_SINGLE_CARRY.isOn(ContextHelper.getThreadUserContext());
	}

	protected final static Logger LOGGER = Logger.getLogger(TwinCompanionProviderComponent.class);
}
