package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.api.IControlManager;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.Predicates;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.inventory.business.TimeFrame;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.decking.ChosenSlot;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Identifies rehandle candidates.
 * First move candidates are partitioned by their stack. Then for each stack,
 * only one rehandle query is run for a minimum tier index equal to
 * the lowest move in that list.
 * <p>
 * Once the rehandle query results are returned, a list of potential rehandle candidates is created.
 * For each candidate, this component checks if the rehandle will replace a planned move on the
 * same stack. If so, the rehandle and the planned move are linked to each other by values put on the moves
 * so that downstream Components can access the linked planned move information.
 * <p>
 * Once the candidates are identified, the rehandle decking solution is requested for each
 * block to find slots for each of the candidates.
 * <p>
 * Finally, the decking results are iterated to see if slots exist for the candidates.
 * If not, the planned move is not excluded and the rehandle is excluded or blocked.
 *
 */
public class RtgRehandleComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgRehandleComponent.class);

	public static final TypedKey<IRtgCandidateMove> ORIGINAL_PLANNED_MOVE = TypedKey.create("ORIGINAL_PLANNED_MOVE", IRtgCandidateMove.class);
	public static final TypedKey<IRtgCandidateMove> REPLACEMENT_REHANDLE_MOVE = TypedKey.create("REPLACEMENT_REHANDLE_MOVE", IRtgCandidateMove.class);
	static final Comparator<IRtgCandidateMove> ASCENDING_TIER =
			Comparator.comparingInt(m -> m.getStartCoordinate().getFirstTierIndex());

	protected int _queryCount;
	protected IBinCoordinateProvider _coordinateProvider;
	protected IBlockGroup _lane;
	protected final Set<Long> _excludedStacks = new HashSet<>();
	//Interim map of move to truck, so that trucks can be swapped between moves here
	protected final Map<IRtgCandidateMove, ITruck> _moveToAssignedTruck = Maps.newHashMap();
	protected Set<UnitFacilityVisit> _ignoredUfvs;

	@Override
	protected void doRun() {
		_coordinateProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		_lane = _coordinateProvider.getBlockGroup();
		_ignoredUfvs = getIgnoredUfvs();

		Iterable<IRtgCandidateMove> candidateMoves = getCandidateMoves(IRtgCandidateMove.State.INCLUDED);

		for (IRtgCandidateMove candidateMove : candidateMoves) {
			// Trucks are copied into this map so swapTTs can swap them between moves without
			// touching the moves themselves. Only moves that are included at this point have an
			// entry.
			_moveToAssignedTruck.put(candidateMove, candidateMove.getTruck());
		}

		List<IRtgCandidateMove> rehandles = createQueries()
				.stream()
				.map(RehandleQuery::createRehandles)
				.flatMap(Collection::stream)
				.collect(Collectors.toList());

		Multimap<IBlock, IRtgCandidateMove> rehandlesByBlock = Multimaps.index(rehandles,
				move -> _lane.findBlockContaining(move.getStartCoordinate()));

		rehandlesByBlock.asMap().forEach(this::invokeRehandleDecker);
	}

	protected Set<UnitFacilityVisit> getIgnoredUfvs() {
		return (Set<UnitFacilityVisit>) findResource(IRtgDataProviderContext.UFVS_BEING_HANDLED_BY_ANY_CRANE);
	}

	protected Collection<RehandleQuery> createQueries() {
		ListMultimap<Long, IRtgCandidateMove> allMovesInStack =
				Multimaps.index(getCandidateMoves(Predicates.<IRtgMoveCommon>not(IRtgMoveCommon::isInbound)),
						move -> move.getStartCoordinate().getBinGkey());

		// Every stack holding a non-inbound planned move is passed to the decker as excluded.
		// Rehandles are therefore never decked onto a stack with its own planned work.
		_excludedStacks.addAll(allMovesInStack.keys());

		List<RehandleQuery> queries = Lists.newArrayList();

		for (Long stackGkey : allMovesInStack.keySet()) {
			List<IRtgCandidateMove> moves = allMovesInStack.get(stackGkey);
			queries.add(new RehandleQuery(stackGkey, moves));
		}

		return queries;
	}

	protected List<UnitFacilityVisit> doQuery(YardStack inYardStack, int inBaseTier) {
		List<UnitFacilityVisit> ufvs = _context.getInventoryInStack(inYardStack.getAbnGkey())
				.stream()
				.filter(ufv -> getTierFromLocPosition(ufv) > inBaseTier)
				.collect(Collectors.toList());
		// Units already being handled by any crane never become rehandle candidates.
		ufvs.removeAll(_ignoredUfvs);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("executed rehandle query for " + inYardStack + ", found " + ufvs.size() + " results: " + ufvs);
		}

		// Counts one per stack queried, not per unit found.
		_queryCount++;
		return ufvs;
	}

	protected IRtgCandidateMove createRehandleCandidateMove(UnitFacilityVisit inUfv) {
		IRtgCandidateMove move = _context.createCandidateMove(new BasicRtgMove(CheInstructionTypeEnum.ASC_INTRASTACK));

		move.addAuditMessage(Level.DEBUG, "creating rehandle candidate for " + inUfv);

		move.setWaMovePurpose(WaMovePurposeEnum.REHANDLE);
		move.getMove().setWiMoveKind(WiMoveKindEnum.YardShift);
		move.setUfv(inUfv);

		LocPosition position = inUfv.getUfvLastKnownPosition();
		EquipType equipmentType = inUfv.getUfvUnit().getUnitEquipment().getEqEquipType();
		ICoordinate startCoordinate = createCoordinateForLocPosition(position, equipmentType);
		move.setStartCoordinate(startCoordinate);

		return move;
	}

	/**
	 * Decides whether the planned top move should be replaced with a rehandle. May swap the trucks
	 * of the top move and a move below it, in which case the planned move is kept.
	 */
	protected boolean isRehandleInsteadOfPlannedMove(IRtgCandidateMove inTopMove,
	                                                 List<IRtgCandidateMove> inMovesBelow) {

		//If the move is not yet included, return a rehandle move
		if (IRtgCandidateMove.State.INCLUDED != inTopMove.getState()) {
			// A planned move that is not included is never worked, so the unit on top must be
			// rehandled.
			return true;
		}
		// Works on a reversed copy so the nearest move below is checked first. The copy also keeps
		// removeIf from changing _stackMoves through the subList view. Only included moves below
		// count.
		List<IRtgCandidateMove> otherMoves = new ArrayList<>(Lists.reverse(inMovesBelow));
		otherMoves.removeIf(IRtgCandidateMove.State.INCLUDED.negate());

		if (isAnyMoveBefore(inTopMove, otherMoves)) {
			inTopMove.addAuditMessage(Level.DEBUG, "must be replaced with a rehandle because of precedence constraints");
			return true;
		}

		if (inTopMove.getWaMovePurpose().equals(WaMovePurposeEnum.INTRASTACK)) {
			//Intrastack moves are kept as planned
			return false;

		} else {
			//is the truck already ready for transfer?
			if (inTopMove.isTruckReadyForTransfer()) {
				return false;
			}

			// A swap is only tried while the top move's truck is still in transit. The arrived
			// truck of the move below is then given to the top move, and the planned move is kept.
			if (_moveToAssignedTruck.get(inTopMove).isTruckArrivalStageTransit()) {
				IRtgCandidateMove swapCandidate = findSwapCandidate(inTopMove, otherMoves);

				if (swapCandidate != null) {
					inTopMove.addAuditMessage(Level.DEBUG, "isRehandleInsteadOfPlannedMove found potential swap: " + swapCandidate);

					swapTTs(inTopMove, swapCandidate);
					return false;
				}
			}
		}

		//If a truck has already arrived for any move below, replace the planned move with a rehandle
		return isTruckArrivedForBelowMoves(otherMoves);
	}

	protected boolean isAnyMoveBefore(IRtgCandidateMove inTopMove, List<IRtgCandidateMove> inMovesBelow) {
		//Check precedence relations between the moves below and the top move
		PrecedenceModel<IRtgCandidateMove> precedence = (PrecedenceModel<IRtgCandidateMove>) findResource
				(IRtgDataProviderContext.PRECEDENCE_MODEL);

		for (IRtgCandidateMove belowMove : inMovesBelow) {
			// Any precedence relation between a move below and the top move forces a rehandle.
			// This way the top move's own order is never relied on.
			if (precedence.isAnyPrecedenceRelation(belowMove, inTopMove)) {
				return true;
			}
		}
		return false;
	}

	protected boolean isTruckArrivedForBelowMoves(List<IRtgCandidateMove> inMoves) {
		for (IRtgCandidateMove move : inMoves) {
			if (isTruckArrived(_moveToAssignedTruck.get(move))) {
				return true;
			}
		}
		return false;
	}

	protected IRtgCandidateMove findSwapCandidate(IRtgCandidateMove inTopMove, List<IRtgCandidateMove> inMovesBelow) {
		ITruck truckForTopMove = _moveToAssignedTruck.get(inTopMove);

		for (IRtgCandidateMove belowMove : inMovesBelow) {
			ITruck truckForBelowMove = _moveToAssignedTruck.get(belowMove);

			if (isTruckArrived(truckForBelowMove)) {
				// Only single-carry trucks of outbound moves below are eligible. They must also
				// come from the same CHE pool as the top move.
				if (belowMove.isOutbound()
						&& !truckForBelowMove.isTruckMultiCarry()
						&& isTTsInSameChepool(inTopMove, belowMove)) {
					return belowMove;
				}
			}
		}

		return null;
	}

	protected boolean isTTsInSameChepool(IRtgCandidateMove inTopMove, IRtgCandidateMove inMoveBelow) {
		// A null pool name never matches, not even another null.
		if (inTopMove.getTruckChePoolName() == null) {
			return false;
		}

		return inTopMove.getTruckChePoolName().equals(inMoveBelow.getTruckChePoolName());
	}

	protected void swapTTs(IRtgCandidateMove inTopMove, IRtgCandidateMove inMoveBelow) {
		ITruck topMoveTruck = _moveToAssignedTruck.get(inTopMove);
		ITruck belowMoveTruck = _moveToAssignedTruck.get(inMoveBelow);

		_moveToAssignedTruck.put(inTopMove, belowMoveTruck);
		_moveToAssignedTruck.put(inMoveBelow, topMoveTruck);
	}

	protected void invokeRehandleDecker(IBlock inBlock, Collection<IRtgCandidateMove> inRehandles) {
		List<IRtgCandidateMove> candidateMoves = Lists.newArrayList(inRehandles);

		try {
			invokeRehandleDecker(candidateMoves, inBlock);
		} catch (BizViolation inBizViolation) {
			// BizViolation is checked and cannot pass through the Map.forEach lambda in doRun. It
			// is rethrown wrapped as a BizFailure.
			throw BizFailure.wrap(inBizViolation);
		}
	}

	protected void invokeRehandleDecker(List<IRtgCandidateMove> inCandidateMoves, IBlock inBlock) throws BizViolation {
		if (inCandidateMoves.isEmpty()) {
			return;
		}

		List<Serializable> ufvKeyList = inCandidateMoves
				.stream()
				.map(IRtgMoveCommon::getUfvGkey)
				.collect(Collectors.toList());

		// Only excluded stacks inside this block are relevant to this decking request.
		List<Serializable> excludedStacks = _excludedStacks.stream()
				.filter(gkey -> inBlock.equals(_coordinateProvider.findBlockContaining(gkey)))
				.collect(Collectors.toList());

		// Decking is limited to the range this crane covers in the block, or to the whole block if
		// there is none.
		IBlockRange deckingRange = findCoveredRangeInBlock(inBlock)
				.orElse(inBlock);

		IControlManager controlManager = (IControlManager) Roastery.getBean("controlManager");

		Map<Serializable, List<ChosenSlot>> deckingResults = controlManager.findRehandleDeckingSolution
				(ufvKeyList,
						deckingRange.getFirstBayIndex(),
						deckingRange.getLastBayIndex(),
						deckingRange.getFirstCellIndex(),
						deckingRange.getLastCellIndex(),
						excludedStacks,
						null,
						TimeFrame.IMMINENT,
						-1.0,
						false,
						null, false);

		for (IRtgCandidateMove rehandle : inCandidateMoves) {
			List<ChosenSlot> slots = getChosenSlots(rehandle, deckingResults);

			// The first slot is the chosen one. A fail-to-deck marker in that position counts the
			// same as having no slots.
			if (slots.isEmpty() || ControlUtils.isFailToDeck(slots.get(0))) {
				onRehandleFailToDeck(rehandle);
			} else {
				onRehandleSuccessfullyDecked(rehandle, slots);
			}
		}
	}

	/**
	 * An excluded rehandle leaves its linked planned move included, so that move is still worked
	 * as planned.
	 */
	protected void onRehandleFailToDeck(IRtgCandidateMove inRehandle) {
		// The rehandle move is excluded if it replaces a planned move, otherwise blocked
		IRtgCandidateMove plannedMove = (IRtgCandidateMove) inRehandle.findResource(ORIGINAL_PLANNED_MOVE, null);

		if (plannedMove != null) {
			inRehandle.setStateExcluded(Level.WARN, "rehandle failed to deck, and will not replace planned move: " + plannedMove);
		} else {
			inRehandle.setStateBlocked(Level.DEBUG, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_FAILED_TO_DECK));
		}
	}

	protected void onRehandleSuccessfullyDecked(IRtgCandidateMove inRehandle, List<ChosenSlot> inSlots) {
		ChosenSlot slot = inSlots.get(0);
		slot.setDeckingType(DeckingTypeEnum.INTRABLOCK_REHANDLE);
		slot.addPenaltiesAndAlternativeSlotsToDeckingDetails(inSlots);

		String deckingMessage = "ufv " + inRehandle.getUfvGkey() + " has been decked as rehandle to tier : " + slot.getTier() +
				" in stack: " + slot.getSlotName();
		inRehandle.addAuditMessage(Level.DEBUG, deckingMessage);

		EquipType equipType = inRehandle.getEquipType();
		inRehandle.setEndCoordinate(createCoordinateForChosenSlot(slot, equipType));

		IRtgCandidateMove plannedMove = (IRtgCandidateMove) inRehandle.findResource(ORIGINAL_PLANNED_MOVE, null);

		// The planned move is only excluded if it is still included. A state set elsewhere is not
		// overwritten.
		if (plannedMove != null && IRtgCandidateMove.State.INCLUDED == plannedMove.getState()) {
			plannedMove.setStateExcluded(Level.DEBUG, "move will be replaced with rehandle");
		}
	}

	@NotNull
	protected List<ChosenSlot> getChosenSlots(IRtgCandidateMove inRehandle, Map<Serializable, List<ChosenSlot>>
			inDeckingResults) {
		// A null result map means no rehandle is decked, so each one takes the fail-to-deck path.
		if (inDeckingResults == null) {
			return Collections.emptyList();
		}

		List<ChosenSlot> slots = inDeckingResults.get(inRehandle.getUfvGkey());

		return slots == null ? Collections.emptyList() : slots;
	}

	class RehandleQuery {
		protected final Long _yardStackGkey;
		protected final List<IRtgCandidateMove> _stackMoves;
		/**
		 * Marks a stack with no included move, for which no query is run.
		 */
		private static final int UNDEFINED_TIER = -1;

		RehandleQuery(Long inYardStackGkey, List<IRtgCandidateMove> inAllMovesInStack) {
			_yardStackGkey = inYardStackGkey;
			_stackMoves = Lists.newArrayList(inAllMovesInStack);
		}

		Collection<IRtgCandidateMove> createRehandles() {
			// Sorting by ascending tier is what lets the rest of the query work. findFirst in
			// getLowestTierThatCouldCauseRehandle picks the lowest included move, and subList(0,
			// index) yields exactly the moves below. For planned tiers 3, 1, 2 the order becomes
			// 1, 2, 3, so the query runs with base tier 1, and the move on tier 3 has the tier 1
			// and 2 moves below it.
			_stackMoves.sort(ASCENDING_TIER);
			int lowestTier = getLowestTierThatCouldCauseRehandle();

			if (lowestTier == UNDEFINED_TIER) {
				return Collections.emptyList();
			}

			YardStack yardStack = getEntity(YardStack.class, _yardStackGkey);

			List<UnitFacilityVisit> queryUfvs = doQuery(yardStack, lowestTier);

			return queryUfvs.stream()
					.map(this::createRehandleMaybeNull)
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
		}

		/**
		 * Relies on _stackMoves already being sorted by ASCENDING_TIER. Non-included moves are
		 * skipped, so a stack whose moves are all excluded or blocked gets no query.
		 */
		int getLowestTierThatCouldCauseRehandle() {
			return _stackMoves.stream()
					.filter(IRtgCandidateMove.State.INCLUDED)
					.mapToInt(m -> m.getStartCoordinate().getFirstTierIndex())
					.findFirst()
					.orElse(UNDEFINED_TIER);
		}

		/**
		 * Returns a rehandle move or not for the given ufv. If a planned move already exists for
		 * the ufv and it should not be replaced with a rehandle, then this method returns null.
		 * This method ensures the ufv is checked against all moves that could be affected and
		 * not just the lowest move for a given stack.
		 */
		IRtgCandidateMove createRehandleMaybeNull(UnitFacilityVisit inUfv) {
			int index = indexOfPlannedMove(inUfv);

			// A unit with no planned move in this stack becomes a plain rehandle with no link.
			if (index < 0) { // ufv not planned
				return createRehandleCandidateMove(inUfv);
			}

			IRtgCandidateMove plannedMove = _stackMoves.get(index);
			List<IRtgCandidateMove> movesBelow = _stackMoves.subList(0, index);

			if (isRehandleInsteadOfPlannedMove(plannedMove, movesBelow)) {
				plannedMove.addAuditMessage(Level.DEBUG, "isRehandleInsteadOfPlannedMove=true, this move may be replaced with a rehandle");

				IRtgCandidateMove rehandle = createRehandleCandidateMove(inUfv);
				// Links both ways so downstream components can reach the planned move from the
				// rehandle and the rehandle from the planned move.
				rehandle.putValue(ORIGINAL_PLANNED_MOVE, plannedMove);
				plannedMove.putValue(REPLACEMENT_REHANDLE_MOVE, rehandle);

				return rehandle;
			}

			plannedMove.addAuditMessage(Level.DEBUG, "isRehandleInsteadOfPlannedMove=false");
			return null;
		}

		int indexOfPlannedMove(UnitFacilityVisit inUfv) {
			int n = _stackMoves.size();

			for (int i = 0; i < n; i++) {
				if (inUfv.equals(_stackMoves.get(i).getUfv())) {
					return i;
				}
			}

			return -1;
		}
	}
}
