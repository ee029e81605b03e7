package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.trucksequencing.AutoTruckSequenceMove;
import com.talbero.control.business.trucksequencing.TerminalTruckMoveSequencer;
import com.talbero.control.business.trucksequencing.WiTruckSequenceMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Marks moves whose twin (or preceding truck transaction) is handled in a different lane and has to go first, so that the truck of the
 * later move is not dispatched yet.
 */
public class RtgDifferentLaneTwinMoveComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgDifferentLaneTwinMoveComponent.class);

	protected int _trkssq;
	protected TerminalTruckMoveSequencer _ttSequencer;

	@Override
	protected void doRun() {
		// The fields are refreshed on every run so that a TRKSSQ setting changed between runs
		// takes effect.
		_trkssq = ArgoXpsUtils.getTRKSSQ();
		_ttSequencer = getTTSequencer();
		// ITV twins are processed before gate transactions, but both passes set the same flag and
		// hold the truck the same way.
		processItvMoves();
		processGateMoves();
	}

	protected void processItvMoves() {
		// scan only included itv moves with dispatched trucks, that are not multi-carry moves
		for (IRtgCandidateMove candidateMove : getCandidateMoves(this::isItvMoveOfInterest)) {

			Optional<WorkInstruction> twinWi = findTwinCarryWiInDifferentLane(candidateMove);
			if (twinWi.isPresent()) {

				// Once the truck is done with the twin, the twin no longer has to go first, so the
				// candidate is left dispatchable.
				if (isTruckFinishedWithTwinMove(twinWi.get(), candidateMove.isInbound())) {
					continue;
				}

				if (doesTwinPrecedeCandidateMove(twinWi.get(), candidateMove)) {
					// The flag and the undispatched truck go together; downstream code sees both
					// for moves held behind a twin.
					candidateMove.getMove().putValue(IRtgMove.IS_DIFFERENT_LANE_SECOND_TWIN, true);
					candidateMove.getTruck().setTruckNotDispatched();
					candidateMove.addAuditMessage(Level.DEBUG, "move has preceding twin in different lane: " + twinWi);
				}
			}
		}
	}

	/**
	 * Only included, dispatched, single-carry ITV moves are checked; multi-carry trucks are
	 * skipped entirely.
	 */
	protected boolean isItvMoveOfInterest(IRtgCandidateMove inMove) {
		if (inMove.getState() != IRtgCandidateMove.State.INCLUDED) {
			return false;
		}
		if (!inMove.isItvMove()) {
			return false;
		}
		if (!inMove.isTruckDispatched()) {
			return false;
		}
		if (inMove.isTruckMultiCarry()) {
			return false;
		}

		return true;
	}

	/**
	 * Inbound, the truck is finished with the twin once it is COMPLETE or CARRY_COMPLETE.
	 * Outbound, it is finished once it is CARRY_UNDERWAY or COMPLETE.
	 */
	protected boolean isTruckFinishedWithTwinMove(WorkInstruction inWi, boolean inIsInbound) {
		if (inIsInbound) {
			return inWi.getWiMoveStage().equals(WiMoveStageEnum.COMPLETE) || inWi.getWiMoveStage().equals(WiMoveStageEnum.CARRY_COMPLETE);
		} else {
			return inWi.getWiMoveStage().equals(WiMoveStageEnum.CARRY_UNDERWAY) || inWi.getWiMoveStage().equals(WiMoveStageEnum.COMPLETE);
		}
	}

	/**
	 * This method determines if a RTG move will occur before or after a Twin rtg move. This method will use the TerminalTruckMoveSequencer to determine
	 * whether the current  RTG has to occur before or after the twin RTG move.
	 *
	 * @param inTwinWi        the twin companion WI.
	 * @param inCandidateMove the candidate move being evaluated.
	 * @return true if the current Move Has to be after the twin move, false if the current move has to be before the twin or if it is undetermined.
	 */
	protected boolean doesTwinPrecedeCandidateMove(WorkInstruction inTwinWi, IRtgCandidateMove inCandidateMove) {
		// Without a carry WI no order can be computed, so the move is not held.
		if (inCandidateMove.getCarryWi() == null) {
			LOGGER.error("Cannot determine carry WI for " + inCandidateMove);
			return false;
		}
		WorkInstruction wi = inCandidateMove.getCarryWi();

		//determine inbound
		boolean isInbound = inCandidateMove.isInbound();

		//create WiTruckSequenceMoves
		WiTruckSequenceMove moveA = getWiTruckSequenceMove(wi, inTwinWi, isInbound, inCandidateMove.isAutoTruck());
		// A is the candidate's WI in this lane and B is its twin; only B_FIRST_TRKSSQ holds the
		// candidate.
		TerminalTruckMoveSequencer.MoveSequence sequenceResult = _ttSequencer.findNextMove(moveA, moveA.getTwinMove());

		switch (sequenceResult) {
			case A_FIRST_TRKSSQ:
				LOGGER.debug("Current Lane Wi " + wi + " is before " + inTwinWi + " based on TRKSSQ");
				return false;
			case B_FIRST_TRKSSQ:
				LOGGER.debug("Current Lane Wi " + wi + " is after " + inTwinWi + " based on TRKSSQ");
				return true;
			//When the sequence cannot be determined, just dispatch in any order
			case UNKNOWN:
				LOGGER.error("Could not determine sequence for twin Wis " + wi + " and " + inTwinWi);
				return false;
			default:
				LOGGER.error("Error, switch statement for TerminalTruckMoveSequencer.MoveSequence Enum does not include " + sequenceResult);
				return false;
		}
	}

	/**
	 * find twin carry wi that is in a different lane
	 *
	 * @param inMove a candidate move
	 * @return twin carry wi that is in a different lane
	 */
	protected Optional<WorkInstruction> findTwinCarryWiInDifferentLane(IRtgCandidateMove inMove) {
		// These asserts only run with -ea; otherwise a null carry WI fails at the next call.
		assert inMove.isItvMove();

		WorkInstruction carryWi = inMove.getCarryWi();
		assert carryWi != null;

		WorkInstruction twinWi = carryWi.getTwinCompanion(false);
		if (twinWi == null) {
			return Optional.empty();
		}

		// A twin whose to- or from-position resolves to a coordinate is not reported. Only a twin
		// with neither end resolved counts as being in a different lane.
		Optional<ICoordinate> toCoord = findCoordinateForLocPosition(twinWi.getWiToPosition());
		if (toCoord.isPresent()) {
			return Optional.empty();
		}

		Optional<ICoordinate> fromCoord = findCoordinateForLocPosition(twinWi.getWiFromPosition());
		if (fromCoord.isPresent()) {
			return Optional.empty();
		}

		inMove.addAuditMessage(Level.DEBUG, "findTwinCarryWiInDifferentLane: " + twinWi);
		return Optional.of(twinWi);
	}

	/**
	 * Gate pass: hold a move when the same truck visit has an incomplete transaction, not
	 * represented here, with a lower sequence number.
	 */
	protected void processGateMoves() {

		// Capture the truck transactions represented by gate moves in this lane, so that transactions handled elsewhere can be told apart.
		Set<TruckTransaction> transactions = new HashSet<>();
		// Collects transactions from every gate move in any state, so anything seen here is never
		// treated as "other lane".
		for (IRtgCandidateMove candidateMove : getCandidateMoves(IRtgMoveCommon::isGateMove)) {
			Optional<TruckTransaction> truckTransaction = candidateMove.findResourceOptional(IRtgCandidateMove.TRUCK_TRANSACTION);
			truckTransaction.ifPresent(transactions::add);
		}

		Multimap<TruckVisitDetails, IRtgCandidateMove> groups = groupByTruckVisitDetails();
		for (Map.Entry<TruckVisitDetails, Collection<IRtgCandidateMove>> entry : groups.asMap().entrySet()) {

			TruckVisitDetails tvd = entry.getKey();
			List<TruckTransaction> truckTransactions = Lists.newArrayList(tvd.getTvdtlsTruckTrans());

			// We need to ensure that we aren't making the sequence number requirement unsatisfiable by jumping over any moves from other lanes. We find the
			// lowest transaction sequence number (that we know about) to use as a filter.
			Integer lowerSeq = Integer.MAX_VALUE;
			for (TruckTransaction transaction : truckTransactions) {
				// The membership test runs first so the database query in isTransactionComplete
				// only runs for transactions not in this lane. Null sequence numbers are ignored.
				if (!transactions.contains(transaction) && !isTransactionComplete(transaction) && transaction.getTranSeqNbr() != null && transaction.getTranSeqNbr() < lowerSeq) {
					lowerSeq = transaction.getTranSeqNbr();
				}
			}

			// Example: the other lane has incomplete seq 1, and this lane has seq 2 and 3; both
			// are held. If seq 1 is complete, lowerSeq stays MAX_VALUE and nothing is held. An
			// equal number is not held.
			for (IRtgCandidateMove move : entry.getValue()) {
				// isCandidateMoveIncluded guarantees a transaction with a non-null sequence, so
				// the unboxing below does not meet null.
				TruckTransaction transaction = move.findResource(IRtgCandidateMove.TRUCK_TRANSACTION);

				if (transaction.getTranSeqNbr() > lowerSeq) {
					move.getMove().putValue(IRtgMove.IS_DIFFERENT_LANE_SECOND_TWIN, true);
					move.getTruck().setTruckNotDispatched();
					move.addAuditMessage(Level.DEBUG, "move has preceding truck transaction in different lane: " + transaction);
				}
			}
		}
	}

	/**
	 * Besides the state, this requires a gate move with truck visit details and a sequence number;
	 * moves lacking either are never grouped or held.
	 */
	protected boolean isCandidateMoveIncluded(IRtgCandidateMove inCandidateMove) {
		return inCandidateMove.isGateMove()
				&& inCandidateMove.getState() == IRtgCandidateMove.State.INCLUDED
				&& inCandidateMove.findResourceOptional(IRtgCandidateMove.TRUCK_VISIT_DETAILS).isPresent()
				&& getTransactionSequenceNumber(inCandidateMove) != null;
	}

	/**
	 * Multimaps.index rejects null keys, which the truck-visit-details check in
	 * isCandidateMoveIncluded rules out.
	 */
	protected Multimap<TruckVisitDetails, IRtgCandidateMove> groupByTruckVisitDetails() {
		return Multimaps.index(
				getCandidateMoves(this::isCandidateMoveIncluded),
				m -> m.findResource(IRtgCandidateMove.TRUCK_VISIT_DETAILS)); // NOTE: entity equality
	}

	/**
	 * Method is used to get the inCandidateMove's sequence number
	 *
	 * @param inCandidateMove the candidate move whose truck transaction is looked up
	 * @return the transaction sequence number, or null if the move has no truck transaction
	 */
	protected Integer getTransactionSequenceNumber(@NotNull IRtgCandidateMove inCandidateMove) {
		TruckTransaction transaction = inCandidateMove.findResource(IRtgCandidateMove.TRUCK_TRANSACTION, null);
		if (transaction == null) {
			return null;
		}
		return transaction.getTranSeqNbr();
	}

	/**
	 * Complete means every WI of the transaction is finished for the truck; a Receival WI is
	 * judged as inbound. A transaction with no WIs counts as complete.
	 */
	protected boolean isTransactionComplete(TruckTransaction inTransaction) {
		List<WorkInstruction> entities = null;
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(PredicateFactory.eq(MovesField.WI_TRAN_GKEY, inTransaction.getTranGkey()));
		entities = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
		entities.removeIf(wi -> isTruckFinishedWithTwinMove(wi, wi.getWiMoveKind().equals(WiMoveKindEnum.Receival)));
		return entities.isEmpty();
	}

	/**
	 * Creates the truck sequence move for a WI and its partner WI.
	 *
	 * @param inWi          the WI of the candidate move
	 * @param inPartnerWi   the partner (twin) WI
	 * @param inIsInbound   whether the move is inbound
	 * @param inIsAutoTruck whether the truck is an auto truck
	 * @return the truck sequence move
	 */
	protected WiTruckSequenceMove getWiTruckSequenceMove(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inPartnerWi, boolean inIsInbound, boolean inIsAutoTruck) {
		// Auto trucks need their own sequence move type; both factories take the same arguments.
		if (inIsAutoTruck) {
			return AutoTruckSequenceMove.wiAutoTruckSequenceMoveFactory(inWi, inPartnerWi, inIsInbound);
		}
		return WiTruckSequenceMove.wiTruckSequenceMoveFactory(inWi, inPartnerWi, inIsInbound);
	}

	/**
	 * Creates the terminal truck move sequencer.
	 *
	 * @return TerminalTruckMoveSequencer
	 */
	protected TerminalTruckMoveSequencer getTTSequencer() {
		return new TerminalTruckMoveSequencer(false, ArgoXpsUtils.getTRKSSQ());
	}

}
