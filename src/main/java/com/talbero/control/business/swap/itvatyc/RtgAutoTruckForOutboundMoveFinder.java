package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoCompoundField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaDispatchTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheHbr;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.dispatch.CandidateUtrForOutboundAscMoveFinder;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Candidate finder for automated trucks at RTG transfer points.
 */
public class RtgAutoTruckForOutboundMoveFinder extends CandidateUtrForOutboundAscMoveFinder {


	public RtgAutoTruckForOutboundMoveFinder(@NotNull WorkInstruction inWorkInstruction, @NotNull CheJobStepStateEnum[] inExpectedJobStepStateEnums) {
		super(inWorkInstruction, inExpectedJobStepStateEnums);
		// Set after super() so it replaces whatever the superclass constructor assigned.
		_allowedDeckingTolerance = 0;
	}

	/**
	 * Gets the associated ITV WA for the auto truck wi
	 * If its itv WA is Null and WI has NextWorkInstruction
	 * then check the next work instruction is an
	 * auto truck wi and if so return its ITV WA
	 *
	 * @return Itv Work assignment or (a)ITV or TT for the WorkInstruction
	 */
	@Override
	@Nullable
	protected WorkAssignment getItvWorkAssignment() {
		WorkAssignment itvWa = _wi.getWiItvWorkAssignment();
		// Only the immediate next WI is tried. If it is not an auto truck WI, null is returned.
		if (itvWa == null && _wi.getNextWorkInstruction() != null) {
			WorkInstruction itvWi = _wi.getNextWorkInstruction();
			if (itvWi.isAutoTruckWorkInstruction()) {
				itvWa = itvWi.getWiItvWorkAssignment();
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(ControlUtils.describeWi(_wi) + " is an auto truck WI , the associated ITV WA is : "
							+ (itvWa == null ? null : itvWa.describeWa()));
				}
			}
		}
		return itvWa;
	}

	/**
	 * Selects the best candidate ITV parked at the transfer point
	 * after evaluating if it is in use and qualifies for swapping or not.
	 *
	 * @return the best candidate ITV parked at the TP or NULL
	 */
	@Override
	@Nullable
	public Che selectCandidateItvParkedAtTpForOutboundMove() {
		// Drops trucks committed to a move, then trucks that do not qualify. The earliest last
		// job-step transition wins, and null is returned when none is left.
		return findValidItvParkedAtTransferPointForMove().stream()
				.filter(itv -> !isItvCommittedToAnyMove(itv))
				.filter(this::qualifiesForSwap)
				.sorted(Comparator.comparing(CheHbr::getCheLastJobstepTransition))
				.findFirst().orElse(null);
	}

	/**
	 * Method to append predicate to the ITV domain query
	 * to search. It is hook method to add additional filters
	 * for auto trucks, including the auto truck pool filter.
	 *
	 * @param inDq - Domain query to be modified
	 */
	@Override
	protected void addItvRelatedPredicates(@NotNull DomainQuery inDq) {
		// Limits candidates to ACCEPTED ITV_RECEIVE WAs on automated AGV or auto truck kinds that
		// are not manually dispatched.
		inDq.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.ACCEPTED))
		    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.ITV_RECEIVE))
		    .addDqPredicate(PredicateFactory.in(ArgoCompoundField.WORKASSIGNMENT_CHE_KIND_ENUM, Che.AGV_AUTOTRUCK_CHE_KINDS))
		    .addDqPredicate(PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_IS_AUTOMATED, Boolean.TRUE))
		    .addDqPredicate(PredicateFactory.ne(ArgoField.WORKASSIGNMENT_DISPATCH_TYPE_ENUM, WaDispatchTypeEnum.MANUAL));
		// If the dispatched truck is from a pool, the candidate must be from the same pool
		WorkAssignment itvWa = getItvWorkAssignment();
		// With no ITV WA, or a truck without a pool, no pool filter is added and trucks from any
		// pool match.
		ChePool autoTruckPool = itvWa == null ? null : itvWa.getWorkassignmentChe().getChePool();
		if (autoTruckPool != null) {
			inDq.addDqPredicate(PredicateFactory.eq(ArgoCompoundField.WORKASSIGNMENT_CHE_POOL, autoTruckPool.getPoolGkey()));
		}
	}

	/**
	 * Gets the ITV WorkInstructions which are presently dispatched
	 * to the same ITV carrier that the Work Assignment is mapped to.
	 *
	 * @param inItvWa - work assignment to get the associated ITV WI and its ITV
	 * @return number of the work instructions that are dispatched
	 * to the same ITV
	 */
	@Override
	protected int getExpectedWiCount(@NotNull WorkAssignment inItvWa) {
		// Counts only PLANNED and CARRY_UNDERWAY WIs. A null result counts as 0.
		List<WorkInstruction> itvWis = getControlFinder().findWisDispatchedToItvOrChe(inItvWa.getWorkassignmentChe(),
				Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY));
		int wiCount = itvWis == null ? 0 : itvWis.size();
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Found " + wiCount + " work instruction(s) dispatched for " + inItvWa.getWorkassignmentChe());
		}
		return wiCount;
	}

	/**
	 * Checks the candidate auto truck qualify for swap or not
	 * by comparing the equality of its carry WI with dispatched
	 * WI ItvDispatch order and slot on carriage.
	 * Even the single move mapped to same dispatch order
	 * cannot swap with twin move dispatched with same order
	 *
	 * @param inCandidateItv - Auto truck CHE to be considered for swapping
	 * @return TRUE if all the validations are success else FALSE
	 */
	protected boolean qualifiesForSwap(@NotNull Che inCandidateItv) {
		List<WorkInstruction> candidateItvWis = getControlFinder().findWisDispatchedToItvOrChe(inCandidateItv,
				Arrays.asList(WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY));
		if (candidateItvWis == null || candidateItvWis.isEmpty()) {
			LOGGER.warn("No dispatched wis found for the candidate itv " + inCandidateItv);
			return false;
		}
		WorkInstruction carryWi = getControlFinder().findRelatedItvWi(_wi);
		if (carryWi == null) {
			LOGGER.warn("No auto truck carry wi found for " + _wi.describeWi());
			return false;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Evaluating " + carryWi.describeWi() + " to swap with candidate " + inCandidateItv);
		}
		WorkInstruction twinCarryWi = carryWi.getTwinCompanion();
		boolean isSingleMove = twinCarryWi == null;
		// Read once and compared with each candidate WI below.
		String carryWiSlotOnCarriage = carryWi.getWiFromPosition().getPosSlotOnCarriage();
		for (WorkInstruction itvWi : candidateItvWis) {
			// Objects.equals treats two null dispatch orders as equal.
			if (!Objects.equals(itvWi.getWiItvDispatchOrder(), carryWi.getWiItvDispatchOrder())) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Skipping " + itvWi.describeWi() + " as the itv dispatch order " + itvWi.getWiItvDispatchOrder() +
							" is different from " + carryWi.describeWi() + " itv dispatch order " + carryWi.getWiItvDispatchOrder());
				}
				continue;
			}
			// Single and twin must match on both sides. Single to twin fails, and so does twin to
			// single.
			if (isSingleMove && itvWi.getTwinCompanion() != null) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Single " + carryWi.describeWi() + " cannot be swapped with twin " + itvWi.describeWi());
				}
			} else if (!isSingleMove && itvWi.getTwinCompanion() == null) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Twin " + carryWi.describeWi() + " cannot be swapped with single " + itvWi.describeWi());
				}
			} else if (Objects.equals(itvWi.getWiFromPosition().getPosSlotOnCarriage(), carryWiSlotOnCarriage)) {
				LOGGER.info(carryWi.describeWi() + " qualified to swapped with " + inCandidateItv);
				return true;
			} else if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(itvWi.describeWi() + " slot on carriage " + itvWi.getWiFromPosition().getPosSlotOnCarriage() +
						" is different from " + carryWi.describeWi() + " slot on carriage " + carryWiSlotOnCarriage);
			}
			// The first candidate WI with the same dispatch order decides, except that a twin WI in the
			// other slot lets the remaining WIs, including its companion, be examined.
			if (!isSingleMove && itvWi.getTwinCompanion() != null) {
				continue;
			}
			return false;
		}
		return false;
	}

	private static final Logger LOGGER = Logger.getLogger(RtgAutoTruckForOutboundMoveFinder.class);

}
