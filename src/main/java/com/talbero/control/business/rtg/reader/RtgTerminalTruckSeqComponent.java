package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.argo.business.api.ArgoXpsUtils;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.business.trucksequencing.AutoTruckSequenceMove;
import com.talbero.control.business.trucksequencing.RtgCandidateSequenceMove;
import com.talbero.control.business.trucksequencing.TerminalTruckMoveSequencer;
import com.talbero.control.business.trucksequencing.WiTruckSequenceMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.framework.util.Predicates;
import com.talbero.yard.business.layout.IBinCoordinateProvider;

import java.util.Set;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * reader component. handles twin carry pairs. uses the TRKDIR and TRKSSQ settings to sequence the two moves of a
 * pair. sequence is communicated to optimizer via a precedence relation.
 *
 */
public class RtgTerminalTruckSeqComponent extends AbstractRtgDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(RtgTerminalTruckSeqComponent.class);

	protected PrecedenceModel _precedenceModel;
	private IBinCoordinateProvider _coordinateProvider;


	@Override
	protected void doRun() {
		_coordinateProvider = (IBinCoordinateProvider) findResource(IRtgDataProviderContext.COORDINATE_PROVIDER);
		_precedenceModel = (PrecedenceModel) findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		TerminalTruckMoveSequencer ttSequencer = getTTSequencer();
		// Each pair is handled once: the partner is marked visited along with its move, so the
		// loop skips it when it reaches it later.
		Set<IRtgCandidateMove> visited = Sets.newHashSet();
		for (IRtgCandidateMove m : getCandidateMoves(isTwinUtr())) {
			if (visited.add(m)) {
				// The filter selects truck twin carries, which must have exactly one carry
				// partner; getOnlyElement throws on none or on several.
				IRtgCandidateMove partnerMove = Iterables.getOnlyElement(m.getCarryPartners());
				visited.add(partnerMove);
				// All four coordinates are needed; otherwise the pair gets no precedence and only
				// the debug message below, which tests look for.
				if (m.getStartCoordinate() != null && m.getEndCoordinate() != null
						&& partnerMove.getStartCoordinate() != null && partnerMove.getEndCoordinate() != null) {
					// Both moves have coordinates
					WiTruckSequenceMove moveA = getWiTruckSequenceMove(m, partnerMove);
					// A is m and B is its partner; the result names which goes first and whether
					// TRKDIR or TRKSSQ decided it.
					TerminalTruckMoveSequencer.MoveSequence sequenceResult = ttSequencer.findNextMove(moveA, moveA.getTwinMove());
					switch (sequenceResult) {
						case A_FIRST_TRKDIR:
							LOGGER.debug("Sequencing " + m + " before " + partnerMove + " based on TRKDIR");
							// Tests match relation types by these strings, so keep them unchanged.
							_precedenceModel.addPrecedenceRelation(m, partnerMove, "TRAFFIC_DIRECTION");
							break;
						case A_FIRST_TRKSSQ:
							LOGGER.debug("Sequencing " + m + " before " + partnerMove + " based on TRKSSQ");
							_precedenceModel.addPrecedenceRelation(m, partnerMove, "TRUCK_SEQ");
							break;
						case B_FIRST_TRKDIR:
							LOGGER.debug("Sequencing " + partnerMove + " before " + m + " based on TRKDIR");
							_precedenceModel.addPrecedenceRelation(partnerMove, m, "TRAFFIC_DIRECTION");
							break;
						case B_FIRST_TRKSSQ:
							LOGGER.debug("Sequencing " + partnerMove + " before " + m + " based on TRKSSQ");
							_precedenceModel.addPrecedenceRelation(partnerMove, m, "TRUCK_SEQ");
							break;
						// No relation is added, leaving the pair's order to the optimizer.
						case UNKNOWN:
							LOGGER.debug("Could not determine sequence for twin moves " + m + " and " + partnerMove);
							break;
						default:
							LOGGER.error("Error, switch statement for TerminalTruckMoveSequencer.MoveSequence Enum" +
									" does not include " + sequenceResult);
							break;
					}
				} else {
					LOGGER.debug("Cannot apply truck sequence to twin moves " + m + " and " + partnerMove +
							" where a start or end coordinate is unknown");
				}
			}
		}
	}

	/**
	 * Constructs a sequencer based on enabled ec parameter settings
	 *
	 * @return a sequencer
	 */
	protected TerminalTruckMoveSequencer getTTSequencer() {
		// A new sequencer is built on each run, so setting changes made between runs take effect.
		return new TerminalTruckMoveSequencer(ArgoXpsUtils.isFollowTRKDIR(), ArgoXpsUtils.getTRKSSQ());
	}

	/**
	 * Matches candidate moves that are truck twin carries and not gate moves.
	 *
	 * @return the predicate for twin carry utr moves.
	 */
	protected Predicate<IRtgCandidateMove> isTwinUtr() {
		// Move state is not checked, only twin carry and non-gate; the and short-circuits, so
		// isGateMove is not called on non-twin moves.
		return ((Predicate<IRtgCandidateMove>) ITruckProperties::isTruckTwinCarry).and(Predicates.not(IRtgMoveCommon::isGateMove));
	}

	/**
	 * Factory method for creating moves for sequencing a twin carry pair.
	 *
	 * @param inMove        left hand move in a potential twin carry
	 * @param inPartnerMove right hand move in a potential twin carry
	 * @return an auto truck sequence move if the carry CHE is an auto truck, otherwise a candidate sequence move
	 */
	protected WiTruckSequenceMove getWiTruckSequenceMove(@NotNull IRtgCandidateMove inMove, @NotNull IRtgCandidateMove inPartnerMove) {
		Che carryChe = inMove.getCarryChe();
		// Only the first move's carry CHE decides; a null CHE takes the candidate path.
		if (carryChe != null && carryChe.isAutoTruck()) {
			return AutoTruckSequenceMove.wiAutoTruckSequenceMoveFactory(inMove.getCarryWi(),
					inPartnerMove.getCarryWi(), inMove.isInbound());
		} else {
			return RtgCandidateSequenceMove.rtgCandidateSequenceMoveFactory(inMove, inPartnerMove);
		}
	}
}
