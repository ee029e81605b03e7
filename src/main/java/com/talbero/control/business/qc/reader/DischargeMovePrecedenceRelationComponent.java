package com.talbero.control.business.qc.reader;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.candidate.QcCandidateMoveState;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Insert precedence relations:
 * - between discharge moves, based on bay/tier position of container on ship
 * - between discharge moves and their dual cycle load companions
 */
public class DischargeMovePrecedenceRelationComponent extends AbstractPrecedenceRelationComponent {

	public DischargeMovePrecedenceRelationComponent() {
		super();
	}

	/**
	 * For each discharge move, first links its dual-cycle load companion, then records at most one
	 * physical predecessor: the discharge move in the same work queue and bay that sits lowest
	 * above it. Example: a successor at tier 4 with same-bay moves at tiers 6 and 8 gets the tier
	 * 6 move.
	 */
	@Override
	protected void doRun(@NotNull IQcModelReaderContext inContext) throws BizViolation {
		Map<IQcCandidateMove, IQcCandidateMove> predMap = new HashMap<IQcCandidateMove, IQcCandidateMove>();
		for (IQcCandidateMove succ : inContext.filterMoves(IQcCandidateMove.DISCHARGE)) {
			updatePrecedenceRelationForDualCycleMove(succ);
			LocPosition succLoc = getValidatedPositionForPhysPredecessorCheck(succ);		// discharge move can have no valid position, so no positional heuristics can be applied then
			if (succLoc != null) {
				for (IQcCandidateMove prec : inContext.filterMoves(IQcCandidateMove.DISCHARGE)) {

					// Moves in different work queues never constrain each other here.
					if (!prec.getQcMove().getWqGkey().equals(succ.getQcMove().getWqGkey())) {
						continue;
					}

					LocPosition precLoc = getValidatedPositionForPhysPredecessorCheck(prec);	// can be null if no valid position exists

					// exclude the move itself and moves without a valid position; only moves in the same bay qualify
					if (!prec.equals(succ) && precLoc != null && precLoc.getPosBin().equals(succLoc.getPosBin())) {
						if (precLoc.getPosTier() > succLoc.getPosTier()) {
							/*
							 * pick the lowest move among potential preds above the successor,
							 * i.e. the one directly on top of it
							 */
							IQcCandidateMove candidate = predMap.get(succ);
							// The current choice is kept only if it has a valid position with a
							// lower tier. A candidate without a valid position is replaced, and on
							// an equal tier the later move wins.
							if (candidate != null) {
								LocPosition candidatePos = getValidatedPositionForPhysPredecessorCheck(candidate);		// can have null result
								if (candidatePos != null && candidatePos.getPosTier() < precLoc.getPosTier()) {
									continue;
								}
							}
							predMap.put(succ, prec);
						}
					}
				}
				// create relation
				final IQcCandidateMove pred = predMap.get(succ);
				if (pred != null) {
					addPrecedenceRelation(succ, pred, false);
				}
			}
		}
	}

	/**
	 * Returns a vessel position only for main, included, not yet started moves that have a work
	 * instruction. The warning audit is written only when the position itself is unusable, not for
	 * the earlier filters.
	 */
	@Nullable
	LocPosition getValidatedPositionForPhysPredecessorCheck(IQcCandidateMove inMove) {
		if (!inMove.getQcMove().getMoveFlow().contains(QcMoveState.MAIN)) {
			return null;
		}
		if (!QcCandidateMoveState.INCLUDED.equals(inMove.getState())) {
			return null;
		}
		if (inMove.getWorkInstruction() == null) {
			return null;
		}
		if (inMove.getQcMove().getCurrentMoveState() != null) {
			return null;
		}
		// The last known position is preferred; the arrive position is used when it is missing or
		// not on the vessel.
		LocPosition loc = inMove.getWorkInstruction().getWiUfv().getUfvLastKnownPosition();
		if (loc == null || !loc.isVesselPosition()) {
			loc = inMove.getWorkInstruction().getWiUfv().getUfvArrivePosition();
		}
		// Tier 0 is rejected, as are a missing bin or tier.
		if (loc == null || !loc.isVesselPosition() || loc.getPosBin() == null || loc.getPosTier() == null || loc.getPosTier().equals(0L)) {
			inMove.addAuditMessage(Level.WARN, "invalid wi position for predecessor check: " + loc);
			return null;
		}
		return loc;
	}

	/**
	 * Ongoing and non-main moves are skipped. The companion is searched by EMT when the move has
	 * no transport work assignment, otherwise through the CHE of that assignment.
	 */
	protected void updatePrecedenceRelationForDualCycleMove(IQcCandidateMove inCandidateMove) {
		if (inCandidateMove.getQcMove().isOngoingMove()) return;

		// only main moves get dual cycle relations
		if (!inCandidateMove.getQcMove().getMoveFlow().contains(QcMoveState.MAIN)) {
			return;
		}

		// without a work instruction there is no work queue to relate the companion to
		if (inCandidateMove.getWorkInstruction() == null) {
			return;
		}

		WorkAssignment transportWa = inCandidateMove.getTransportWa();

		IQcCandidateMove dualCycleCandidateMove = transportWa == null ? findUnassignedDualCyclingCompanion(inCandidateMove) : findAssignedDualCyclingCompanion(transportWa);

		if (dualCycleCandidateMove == null || dualCycleCandidateMove.getWorkInstruction() == null)
			return;

		LOGGER.debug(String.format("Move %s is idnetified as a dual cycle companion for move %s", dualCycleCandidateMove, inCandidateMove));

		// Recorded so the EMT search passes over this load when later discharge moves look for a
		// companion. The set is not cleared in this class.
		_loadCompanions.add(dualCycleCandidateMove.getWorkInstruction());

		WorkQueue wq1 = inCandidateMove.getWorkInstruction().getWiWorkQueue(); // WQ for inCandidate - Could be discharge.
		WorkQueue wq2 = dualCycleCandidateMove.getWorkInstruction().getWiWorkQueue();// WQ for dualCycleCandidate - Could be load or swap.

		// Pairs in the same work queue, in cycle companion queues or in double-banked queues get
		// the relation with true, and both moves are marked NO_UNLADEN_DRIVE. Any other pair gets
		// the relation with false and no marking.
		if (!wq1.equals(wq2)) {
			if (areCyclingCompanions(wq1, wq2) || areDoubleBanked(wq1, wq2)) {
				addPrecedenceRelation(inCandidateMove, dualCycleCandidateMove, true);
				inCandidateMove.getQcMove().setOptionalProperty("NO_UNLADEN_DRIVE", "NO_UNLADEN_DRIVE");
				dualCycleCandidateMove.getQcMove().setOptionalProperty("NO_UNLADEN_DRIVE", "NO_UNLADEN_DRIVE");
			} else {
				addPrecedenceRelation(inCandidateMove, dualCycleCandidateMove, false);
			}
			return;
		} else {
			addPrecedenceRelation(inCandidateMove, dualCycleCandidateMove, true);
			inCandidateMove.getQcMove().setOptionalProperty("NO_UNLADEN_DRIVE", "NO_UNLADEN_DRIVE");
			dualCycleCandidateMove.getQcMove().setOptionalProperty("NO_UNLADEN_DRIVE", "NO_UNLADEN_DRIVE");
			return;
		}
	}

	@Nullable
	protected IQcCandidateMove findUnassignedDualCyclingCompanion(IQcCandidateMove inMove) {
		Date dischEmt = inMove.getQcMove().getEmt();
		if (dischEmt == null)
			return null;

		List<IQcCandidateMove> loads = Lists.newArrayList(_context.filterMoves(IQcCandidateMove.LOAD));
		Collections.sort(loads, this.getCandidateMoveComparator());
		// Loads are tried in candidate-move-comparator order, and the first match wins.
		for (IQcCandidateMove load : loads) {
			if (!load.getQcMove().getMoveFlow().contains(QcMoveState.MAIN))
				continue;
			Date loadEmt = load.getQcMove().getEmt();
			if (loadEmt == null) continue;
			// accept a load whose EMT lies within the window before, or within the tolerance after, the discharge EMT
			long diff = dischEmt.getTime() - loadEmt.getTime(); // milliseconds
			if (diff >= -1000L * UNASSIGNED_DUAL_CYCLING_EMT_TOLERANCE_SEC && diff <= 1000L * UNASSIGNED_DUAL_CYCLING_EMT_WINDOW_SEC) {
				WorkAssignment loadWa = load.getTransportWa();
				// A load that is already paired, or whose transport CHE has a further pending
				// assignment, is passed over.
				if (_loadCompanions.contains(load.getWorkInstruction()) || (loadWa != null && isThereNextInstructionAfterWa(loadWa))) {
					continue;
				} else {
					return load;
				}
			}
		}
		return null;
	}

	@Nullable
	protected IQcCandidateMove findAssignedDualCyclingCompanion(WorkAssignment inTransportWa) {
		WorkInstruction dualCycleWi = findDualCycleLoadWorkInstruction(inTransportWa, _context.getPointOfWork());
		if (dualCycleWi == null)
			return null;

		// Null when the load work instruction is not a main candidate move in this model.
		IQcCandidateMove dualCycleCandidateMove = findCandidateMove(dualCycleWi.getPrimaryKey(), QcMoveState.MAIN);
		if (dualCycleCandidateMove == null)
			return null;

		return dualCycleCandidateMove;
	}

	protected boolean areCyclingCompanions(WorkQueue inWorkQueue1, WorkQueue inWorkQueue2) {
		return inWorkQueue2.equals(inWorkQueue1.getWqCycleCompanion()) || inWorkQueue1.equals(inWorkQueue2.getWqCycleCompanion());
	}

	/**
	 * Double-banked means different position locations, where each queue is the first active queue
	 * at its own location. Without a provider this is false. The emptiness checks must come before
	 * get(0).
	 */
	protected boolean areDoubleBanked(WorkQueue inWorkQueue1, WorkQueue inWorkQueue2) {
		IQcWorkInstructionEntityProvider provider = _context.getWiEntityProvider();
		if (provider != null) {
			ListMultimap<String, WorkQueue> activeWqs = provider.findActiveWorkQueues();
			return (!inWorkQueue1.getWqPosLocId().equals(inWorkQueue2.getWqPosLocId()) &&
					!activeWqs.get(inWorkQueue1.getWqPosLocId()).isEmpty() &&
					!activeWqs.get(inWorkQueue2.getWqPosLocId()).isEmpty() &&
					inWorkQueue1.equals(activeWqs.get(inWorkQueue1.getWqPosLocId()).get(0)) &&
					inWorkQueue2.equals(activeWqs.get(inWorkQueue2.getWqPosLocId()).get(0)));
		}
		return false;
	}

	/**
	 * Check for dual-cycle move companion for given AHT work assignment. We check for this as follows:
	 * <p>
	 * - if the inAhtWa transport has pending status, we look up the active wa of the same che and return its
	 *   first non-twin-follower vessel load wi for the given point of work
	 * - otherwise, null is returned
	 *
	 * @param inAhtWa the transport work assignment to find a dual-cycle load for
	 */
	@Nullable
	protected WorkInstruction findDualCycleLoadWorkInstruction(@NotNull WorkAssignment inAhtWa, @NotNull PointOfWork inPointOfWork) {
		// second of dual-cycle pairs has state pending, looks for companion active wa
		if (!WaStatusEnum.PENDING_DISPATCH.equals(inAhtWa.getWorkassignmentStatusEnum())) {
			return null;
		}
		final WorkAssignment activeWa = getControlFinder().findFirstActiveWorkAssignmentForChe(inAhtWa.getWorkassignmentChe());
		if (activeWa == null) {
			return null;
		}

		// (1) find loads on the active wa
		List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(activeWa);

		// (2) check for VESL_LOAD
		for (WorkInstruction wi : wiList) {
			// validate point of work
			if (checkPow(wi, inPointOfWork)) {
				// The first vessel load at this point of work that is not a twin follower is
				// returned, so the result depends on the order the finder returns.
				if (WiMoveKindEnum.VeslLoad.equals(wi.getWiMoveKind())) {
					if (!TwinWithEnum.PREV.equals(wi.getWiTwinWith())) {
						return wi;
					}
				}
			}
		}

		return null;
	}

	/**
	 * True only when the given assignment is not pending dispatch and its CHE has a pending
	 * assignment. A lookup failure is logged and counts as false, which leaves the load eligible.
	 */
	@Nullable
	protected boolean isThereNextInstructionAfterWa(@NotNull WorkAssignment inAhtWa) {
		// a pending wa has no next instruction; otherwise look for a pending wa of the same che
		if (WaStatusEnum.PENDING_DISPATCH.equals(inAhtWa.getWorkassignmentStatusEnum())) {
			return false;
		}
		try {
			WorkAssignment pendingWa = getControlFinder().findFirstPendingWorkAssignmentForChe(inAhtWa.getWorkassignmentChe(), null);
			if (pendingWa != null) {
				return true;
			}
		} catch (BizViolation inBizViolation) {
			LOGGER.error("Caught exception while finding pending dual cycle transport WA for " + inAhtWa.getWorkassignmentChe().getCheShortName());
			return false;
		}

		return false;
	}

	/**
	 * False when the work instruction has no work queue or the queue yields no point of work.
	 */
	private boolean checkPow(WorkInstruction inWi, PointOfWork inPointOfWork) {
		PointOfWork wiPow = inWi.getWiWorkQueue() != null ? inWi.getWiWorkQueue().getWqPowViaWorkShift() : null;
		return wiPow != null && inPointOfWork.equals(wiPow);
	}

	private final Set<WorkInstruction> _loadCompanions = new HashSet<WorkInstruction>();
	/**
	 * Seconds; used by the EMT window check in findUnassignedDualCyclingCompanion.
	 */
	private static int UNASSIGNED_DUAL_CYCLING_EMT_WINDOW_SEC = 240;
	private static int UNASSIGNED_DUAL_CYCLING_EMT_TOLERANCE_SEC = 30;

	private static final Logger LOGGER = Logger.getLogger(DischargeMovePrecedenceRelationComponent.class);
}
