/*
 * Validates the planned yard end position of included inbound candidate moves and corrects it
 * where needed. doRun first fetches the bin coordinate provider and the scheduler yard stow
 * validator and wires them together, because the later steps use both fields. Moves that are
 * INCLUDED, not rehandles and not outbound go to the validator in one batch. A failed request is
 * first retried within the same stack, and whichever request remains is stored on the move. Moves
 * whose stored request still fails go to the intra-block decker for a new slot; moves it cannot
 * place are blocked and passed to planLiftWiToFtdLogicalBlock.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.Predicates;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.stow2.validator.ISchedulerYardStowValidator;
import com.talbero.yard.business.stow2.validator.IYardStowRequest;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RtgStowageCorrectionComponent extends AbstractRtgDataProviderComponent {

	protected static final Logger LOGGER = Logger.getLogger(RtgStowageCorrectionComponent.class);

	/**
	 * Key under which each validated move carries its final stow request; isRedeckingRequired
	 * reads it back, and moves never validated have no value under it.
	 */
	protected static final TypedKey<IYardStowRequest> STOW_VALIDATION_REQUEST = TypedKey.random(IYardStowRequest.class);

	/**
	 * Both fields are set at the start of each doRun, so the helper methods below depend on doRun
	 * having run first.
	 */
	private ISchedulerYardStowValidator _stowValidator;
	private IBinCoordinateProvider _coordinateProvider;

	@Override
	protected void doRun() {
		_coordinateProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		_stowValidator = (ISchedulerYardStowValidator) getPortalBean("schedulerYardStowValidator");
		_stowValidator.setCoordinateProvider(_coordinateProvider);

		List<IRtgCandidateMove> movesToValidate = getCandidateMoves()
				.stream()
				.filter(this::isStowValidationRequired)
				.collect(Collectors.toList());

		// Returning early skips the batch validator run when no move qualifies.
		if (movesToValidate.isEmpty()) {
			return;
		}

		invokeYardStowValidator(movesToValidate);

		movesToValidate
				.stream()
				.filter(this::isRedeckingRequired)
				.forEach(this::correctTheEndPosition);
	}

	protected boolean isStowValidationRequired(IRtgCandidateMove inMove) {
		// Only moves still INCLUDED that put a box into the yard are checked; rehandles and
		// outbound moves are skipped.
		return inMove.getState() == IRtgCandidateMove.State.INCLUDED
				&& inMove.getWaMovePurpose() != WaMovePurposeEnum.REHANDLE
				&& !inMove.isOutbound();
	}

	protected void invokeYardStowValidator(List<IRtgCandidateMove> inMoves) {
		// One request is added per move, in list order, using the end bin and its first tier
		// index.
		for (IRtgCandidateMove candidateMove : inMoves) {
			ICoordinate endCoordinate = candidateMove.getEndCoordinate();
			_stowValidator.addRequestForUfv(
					candidateMove.getUfvGkey(),
					endCoordinate.getBinGkey(),
					endCoordinate.getFirstTierIndex());
		}

		List<IYardStowRequest> yardStowRequests = _stowValidator.runValidations().getYardStowRequests();
		// Results are paired with moves by position, so this relies on the validator returning
		// requests in the order they were added. A result list longer than the moves would make
		// next throw.
		Iterator<IRtgCandidateMove> moveIterator = inMoves.iterator();

		for (IYardStowRequest stowRequest : yardStowRequests) {
			IRtgCandidateMove candidateMove = moveIterator.next();
			if (stowRequest.isFailure()) {
				candidateMove.addAuditMessage(Level.DEBUG, "failed stow validation " + stowRequest.toString());
				// try correcting the position
				stowRequest = _stowValidator.findValidPositionInSameStack(stowRequest);
				if (stowRequest.isSuccess()) {
					candidateMove.addAuditMessage(Level.DEBUG, "yard stow validator finds valid position in same stack: " + stowRequest);
					final int tier = stowRequest.getTier();
					// The new end is the validator's overhang range set to the tier it chose.
					candidateMove.setEndCoordinate(stowRequest.getOverhangData().getOverhangRange().withTier(tier));
				}
			}
			candidateMove.putValue(STOW_VALIDATION_REQUEST, stowRequest);
		}
	}

	protected void correctTheEndPosition(final IRtgCandidateMove inMove) {
		try {
			List<Serializable> excludedStacks = getExcludedStacks();
			Long ufvGkey = inMove.getUfvGkey();
			List<Serializable> ufvKeyList = Arrays.asList(ufvGkey);
			IControlManager controlManager = (IControlManager) getRoasteryBean("controlManager");
			IBlock block = _coordinateProvider.findBlockContaining(inMove.getEndCoordinate());
			// The search range is the joined CHE ranges covering the end coordinate, or the whole
			// block when none cover it.
			IBlockRange cheRange = joinCheRangesContaining(inMove.getEndCoordinate()).orElse(block);
			long firstBayIndex;
			long lastBayIndex;
			// With laden gantry allowed, the decker may pick any bay in that range; otherwise it
			// stays on the end coordinate's own bays, and only the cell span comes from the range.
			if (getConfigProvider().isLadenGantryAllowed()) {
				firstBayIndex = cheRange.getFirstBayIndex();
				lastBayIndex = cheRange.getLastBayIndex();
			} else {
				firstBayIndex = inMove.getEndCoordinate().getFirstBayIndex();
				lastBayIndex = inMove.getEndCoordinate().getLastBayIndex();
			}
			Map<Serializable, List<ChosenSlot>> cSlotMap = controlManager.findIntraBlockDeckingSolution(
					ufvKeyList,
					block.getBlockGkey(),
					firstBayIndex,
					lastBayIndex,
					cheRange.getFirstCellIndex(),
					cheRange.getLastCellIndex(),
					excludedStacks,
					TimeFrame.IMMINENT,
					false,
					false,
					false,
					false,
					0L,
					-1.0d,
					false,
					false,
					false);

			// A null map, no entry for this unit, or an empty list all count as no slot. Only the
			// first slot is used, and the whole list is attached to it as alternatives.
			final List<ChosenSlot> slots = cSlotMap != null ? cSlotMap.get(ufvGkey) : null;
			final ChosenSlot chosenSlot = slots != null && !slots.isEmpty() ? slots.get(0) : null;
			if (chosenSlot != null && !ControlUtils.isFailToDeck(chosenSlot)) {
				LOGGER.debug(inMove + " decker returns chosenSlot=" + chosenSlot);
				//Add penalties and alternative slots to the decking details
				chosenSlot.addPenaltiesAndAlternativeSlotsToDeckingDetails(slots);
				chosenSlot.setDeckingType(DeckingTypeEnum.INTRABLOCK_REFINEMENT);
				EquipType equipType = inMove.getEquipType();
				ICoordinate endCoord = getRtgCoordinatesFor(chosenSlot, equipType);
				inMove.setEndCoordinate(endCoord);
			} else {
				// A decker failure and a BizViolation take the same path: the move is blocked with
				// a debug-level reason and planLiftWiToFtdLogicalBlock is called.
				inMove.setStateBlocked(
						Level.DEBUG,
						createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION)
				);
				planLiftWiToFtdLogicalBlock(inMove);
			}
		} catch (BizViolation inBizViolation) {
			inMove.setStateBlocked(Level.DEBUG, inBizViolation);
			planLiftWiToFtdLogicalBlock(inMove);
		}
	}

	/**
	 * Collects the bins where INCLUDED or BLOCKED outbound moves start, with duplicates removed
	 * and moves lacking a start coordinate skipped. The decker receives them as stacks it must not
	 * choose.
	 */
	protected List<Serializable> getExcludedStacks() {
		return getCandidateMoves()
				.stream()
				.filter(IRtgMoveCommon::isOutbound)
				.filter(Predicates.or(IRtgCandidateMove.State.INCLUDED, IRtgCandidateMove.State.BLOCKED))
				.map(IRtgMoveCommon::getStartCoordinate)
				.filter(Objects::nonNull)
				.map(ICoordinate::getBinGkey)
				.distinct()
				.collect(Collectors.toList());
	}

	protected boolean isRedeckingRequired(IRtgCandidateMove inMove) {
		IYardStowRequest request = inMove.getValue(STOW_VALIDATION_REQUEST);
		// A move that was never validated carries no request, so it is never redecked.
		if (request == null) {
			return false;
		}
		return request.isFailure();
	}

	/**
	 * Builds the end position from the decker's stack key, cast to Long, with overhang for the
	 * equipment's nominal length, then sets the slot's tier narrowed to int.
	 */
	protected ICoordinate getRtgCoordinatesFor(ChosenSlot inChosenSlot, EquipType inEquipType) {
		return _coordinateProvider.getStackCoordinateWithOverhang((Long) inChosenSlot.getStackKey(), inEquipType.getEqtypNominalLength())
				.withTier((int) inChosenSlot.getTier());
	}
}
