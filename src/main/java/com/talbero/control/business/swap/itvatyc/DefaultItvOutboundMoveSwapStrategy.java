package com.talbero.control.business.swap.itvatyc;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.rtg.handlers.RtgUtrForOutboundMoveFinder;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GENERIC Swap Strategy to check if its ok to do
 * an (a)ITV swap at a Yardcrane Transferpoint.
 *
 */
public
class DefaultItvOutboundMoveSwapStrategy
		implements IItvOutboundMoveSwapStrategy {

	/**
	 * Holds the params as given. Outbound WI and ITV WI may be null until isMoveEligibleForSwap
	 * has checked them.
	 */
	public
	DefaultItvOutboundMoveSwapStrategy(@NotNull ItvSwapAtYcParams inItvSwapAtYcParams) {
		_itvSwapAtYcParams = inItvSwapAtYcParams;
	}

	@Override
	public boolean initiateSwapIfEligible() {
		if (!isMoveEligibleForSwap()) {
			return false;
		}
		// Kept in a field because initiatedItvSwap reads it, so it must be set before that call.
		_candidateItv = findCandidateItv();
		if (_candidateItv == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("No suitable candidate ITV found at " + _itvSwapAtYcParams.getItvWi().getWiFromPosition() + CANNOT_INITIATE_SWAP);
			}
			return false;
		}
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("Yardcrane will place the %s on the swapped ITV %s", _itvSwapAtYcParams.getItvWi(), _candidateItv));
		}
		return initiatedItvSwap();
	}

	/**
	 * The outbound checks run first. Both null checks must pass before initiateSwapIfEligible
	 * dereferences getItvWi.
	 */
	public boolean isMoveEligibleForSwap() {
		// Ensure that the swap is allowed for outbound move
		if (!isSwapAllowedForOutboundWi()) {
			return false;
		}
		// Ensure that the swap is allowed for move on dispatched ITV
		if (!isSwapAllowedForItvWi()) {
			return false;
		}
		return true;
	}

	@Nullable
	protected Che findCandidateItv() {
		// Swap in TZ when the TZ dispatch module is ready and the yard crane supports TZ swapping
		if (RtgUtils.isTruckInTzDispatchReady(ContextHelper.getThreadUserContext()) && cheSupportsTzSwapping()) {
			// The TZ path also takes ITVs still driving to the row, not only those already at it.
			// The non-TZ path only looks at the transfer point of the ITV WI's from-position.
			RtgUtrForOutboundMoveFinder swapFinder = new RtgUtrForOutboundMoveFinder(_itvSwapAtYcParams.getOutboundWi(), TZ_SWAPPABLE_STATES);
			return swapFinder.selectCandidateUtrParkedAtTpOrInTzForOutboundMove();

		}
		// Gets the candidate reusable itv which should be allowed to swap in Non-TZ dispatch module
		return getControlFinder().findItvAtTpToCollectContainer(_itvSwapAtYcParams.getItvWi().getWiFromPosition());
	}

	/**
	 * Once the candidate ITV is found, then try do the swap
	 * in place of the scheduled ITV at the yard crane for outbound
	 *
	 * @return TRUE if the swap was done
	 */
	protected boolean initiatedItvSwap() {
		// Get the required ITV WA info, which we are going to change in order to swap
		WorkAssignment dispatchedWa = _itvSwapAtYcParams.getItvWi().getWiItvWorkAssignment();
		Che dispatchedItv = dispatchedWa.getWorkassignmentChe();
		// Nothing is written when the candidate is the dispatched ITV.
		if (_candidateItv.equals(dispatchedItv)) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("ITV swap: is not required for (%s) as the dispatched ITV (%s) is found at ", _itvSwapAtYcParams.getItvWi(), _candidateItv));
			}
			return false; // no swap is needed as the candidate is the dispatched ITV
		}

		// Get the WIs of the dispatched ITV WA
		List<WorkInstruction> dispatchedWiList = getControlFinder().findWisForWaOrWaChe(dispatchedWa);
		// Both sides are checked before any update. Returning here or at the next check leaves
		// every WI unchanged.
		if (!isTwinWiDispatched(dispatchedWiList, _itvSwapAtYcParams.getItvWi())) {
			return false;
		}

		// Only the first WA in UNKNOWN or ACCEPTED status on the candidate is used.
		List<WorkAssignment> swapWaList = getControlFinder().findWorkAssignmentForChe(
				_candidateItv,
				new WaStatusEnum[]{ WaStatusEnum.UNKNOWN, WaStatusEnum.ACCEPTED },
				null
		);

		// Without a WA on the candidate ITV no swap is done
		List<WorkInstruction> victimWiList = new ArrayList<>();
		if (!swapWaList.isEmpty()) {
			victimWiList = getControlFinder().findWisForWaOrWaChe(swapWaList.get(0));
			if (!isTwinWiDispatched(victimWiList, _itvSwapAtYcParams.getItvWi())) {
				return false;
			}
			// The dispatched WIs go to the candidate's WA, and the victim WIs go to the dispatched
			// WA. Both lists were read before either update.
			WorkAssignment swapWa = swapWaList.get(0);
			// Swap the candidate victim over now to the new ITV
			updateWiWaUponItvSwap(dispatchedWiList, swapWa);
			// Also update the twin WI if it is not bound to an ITV WA
			updateWiItvForTwinIfPresent(dispatchedWiList, swapWa.getWorkassignmentChe());
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("TT swap: Unable to find the dispatched WA for the che (%s) ", _candidateItv));
			}
			return false;
		}

		// If the candidate WA had no WIs, nothing moves to the dispatched WA.
		if (!victimWiList.isEmpty()) {
			// Swap the target ITV (dispatched one) over now to the new one
			updateWiWaUponItvSwap(victimWiList, dispatchedWa);
			// Also update the twin WI if it is not bound to an ITV WA
			updateWiItvForTwinIfPresent(victimWiList, dispatchedWa.getWorkassignmentChe());
		}
		//Trace Message To track down what and where the swap was occoured.
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace(String.format("TT swap: yard crane swapped (%s) from (%s) to (%s)", _itvSwapAtYcParams.getItvWi().describeWi(), dispatchedItv, _candidateItv));
		}

		// Flush out the DB update
		HibernateApi.getInstance().flush();
		return true;
	}

	/**
	 * Precondition: the list is not empty. Only the first WI's twin is looked at.
	 */
	private void updateWiItvForTwinIfPresent(@NotNull List<WorkInstruction> inSwappedWis, @NotNull Che inSwappedChe) {
		WorkInstruction twinWi = inSwappedWis.get(0).getTwinCompanion();
		// Only update the twin when it is not involved with a WA
		if (twinWi == null || (twinWi.getWiItvWorkAssignment() != null)) {
			return;
		}
		twinWi.updateIntendedChe(inSwappedChe);
	}

	/**
	 * Each WI gets the WA's CHE as both its ITV and its intended CHE, and is bound to the WA.
	 */
	protected void updateWiWaUponItvSwap(@NotNull List<WorkInstruction> inWiList, @NotNull WorkAssignment inSwapWa) {
		Che swapWaChe = inSwapWa.getWorkassignmentChe();
		for (WorkInstruction wi : inWiList) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("ITV swap: Swapping " + wi.describeWi() + " to victim " + inSwapWa.describeWa());
			}
			// Pair ITV and new victim WA together
			wi.updateWiItv(swapWaChe);
			wi.updateWiItvWorkAssignment(inSwapWa);
			wi.updateIntendedChe(swapWaChe);
		}
	}

	/**
	 * Ensures that the validations passed for swapping the WI.
	 *
	 * @return boolean value for swapping validations passed or not
	 */
	protected boolean isTwinWiDispatched(@NotNull List<WorkInstruction> inUtrWiList, @NotNull WorkInstruction inUtrWi) {
		// Returns true, meaning the swap may go on, unless another WI in the list has a related
		// ASC WI whose carry or put is complete or whose move is in progress. The given WI is
		// skipped, and an empty list gives true.
		boolean swapNeeded = true;
		for (WorkInstruction wi : inUtrWiList) {
			if (inUtrWi.equals(wi)) {
				continue;
			}
			WorkInstruction twinCompanionAscWi = getControlFinder().findRelatedAscWi(wi);
			// && binds tighter than ||. A WI is skipped when it has no ASC WI, or when that WI is
			// neither complete nor in progress.
			if (twinCompanionAscWi == null ||
			    !twinCompanionAscWi.isCarryOrPutComplete() && !twinCompanionAscWi.isWiMoveInProgress()) {
				continue;
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("ITV swap: Swap is not allowed for " + inUtrWi.describeWi() + ", yardcrane is already dispatched to one of the twin");
			}
			swapNeeded = false;
			break;
		}
		return swapNeeded;
	}

	/**
	 * Returns only true if swap is allowed for outbound WI and WA
	 *
	 * @return boolean value TRUE if swap is allowed else FALSE
	 */
	protected boolean isSwapAllowedForOutboundWi() {
		if (_itvSwapAtYcParams.getOutboundWi() == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("No outbound WI found" + CANNOT_INITIATE_SWAP);
			}
			return false; // As WI is not found for the outbound move
		}

		// Only the purposes in OUTBOUND_MOVES count as outbound.
		if (!OUTBOUND_MOVES.contains(_itvSwapAtYcParams.getOutboundWaMovePurpose())) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("ITV swap: Direction is not outbound for " + _itvSwapAtYcParams.getOutboundWi().describeWi() + CANNOT_INITIATE_SWAP);
			}
			return false; // As it is not even an outbound move
		}
		return true;
	}

	/**
	 * Returns only true if swap is allowed for the ITV WI
	 *
	 * @return boolean value TRUE if swap is allowed else FALSE
	 */
	protected boolean isSwapAllowedForItvWi() {
		if (_itvSwapAtYcParams.getItvWi() == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("ITV swap: could not find the ItvWi for " + _itvSwapAtYcParams.getOutboundWi() + CANNOT_INITIATE_SWAP);
			}
			return false; // As WI is not found for the associated outbound move
		}

		if (!ControlUtils.isUtrWorkInstruction(_itvSwapAtYcParams.getItvWi())) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("ITV swap: (%s) is not an UTR work instruction", _itvSwapAtYcParams.getItvWi()) + CANNOT_INITIATE_SWAP);
			}
			return false; // As it is not a UTR work instruction
		}

		return true;
	}

	/**
	 * Returns whether the che supports TZ swapping or not
	 *
	 * @return boolean value TRUE if it is supports TZ swapping
	 */
	protected boolean cheSupportsTzSwapping() {
		// RTGs always support TZ swapping
		if (_itvSwapAtYcParams.getOutboundChe().getCheKindEnum().equals(CheKindEnum.RTG)) {
			return true;
		}
		// RMGs support TZ swapping only when automated
		if (_itvSwapAtYcParams.getOutboundChe().getCheKindEnum().equals(CheKindEnum.RMG)) {
			return _itvSwapAtYcParams.getOutboundChe().isAutomatedChe();
		}
		return false;
	}

	protected IControlFinder getControlFinder() {
		// Looked up from Roastery on every call.
		return (IControlFinder) Roastery.getBean("controlFinder");
	}

	//
	// Members
	//

	protected Che _candidateItv;
	protected ItvSwapAtYcParams _itvSwapAtYcParams;
	protected static final CheJobStepStateEnum[] PARKED_ITV_JOB_STEP_STATE = { CheJobStepStateEnum.ATROWTOCOLLECTCNTR };
	/**
	 * TOROWTOCOLLECTCNTR lets an ITV still heading to the row qualify in the TZ path.
	 */
	protected static final CheJobStepStateEnum[] TZ_SWAPPABLE_STATES = { CheJobStepStateEnum.TOROWTOCOLLECTCNTR, CheJobStepStateEnum.ATROWTOCOLLECTCNTR };
	protected static final ImmutableList<WaMovePurposeEnum> OUTBOUND_MOVES = ImmutableList.of(WaMovePurposeEnum.TRANSFER_OUT,
			WaMovePurposeEnum.SPLIT_TRANSFER_OUT, WaMovePurposeEnum.LADEN_REDIRECT);
	protected static final String CANNOT_INITIATE_SWAP = ", cannot initiate swap at yardcrane tp.";
	private static final Logger LOGGER = Logger.getLogger(DefaultItvOutboundMoveSwapStrategy.class);

}
