package com.talbero.control.business.asc.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This component deletes candidate moves whose unit has a hold preventing the move.
 */
public class AscHoldComponent extends AbstractAscModelReaderComponent {

	@Override
	protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
		_ascModel = inContext.getModel();

		// Any failure is logged rather than thrown, so the reader run continues. Moves already
		// deleted stay deleted.
		try {
			deleteHeldMoves();
		}
		catch (Exception e) {
			LOGGER.error(prependClassName("while detecting holds"), e);
		}
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Moves prevented by a hold have their states set to deleted.
	 */
	protected void deleteHeldMoves() {
		for (ICandidateMove move : _candidateMoves.filter(CandidateMoveState.EXCLUDED)) {
			WorkInstruction wi = move.getWorkInstruction();

			// Only moves with a work instruction and AGV, UTR or road transport are checked for
			// holds.
			if ((wi != null) &&
					(move.isTransportTypeAgv() || move.isTransportTypeUtr() || move.isTransportTypeRoad())) {

				UnitFacilityVisit ufv = move.getUfv();
				WiMoveKindEnum moveKind = wi.getWiMoveKind();

				if (move.isWiOutbound()) {
					// An outbound AGV or UTR move with a following work instruction is judged only
					// by that instruction's move kind and destination. Outbound road moves, and
					// moves with no following instruction, fall through to their own instruction.
					WorkInstruction followOnWi = getFollowingWiForOutbound(move);

					if (followOnWi != null) {
						moveKind = followOnWi.getWiMoveKind();

						if (isHoldForUnit(ufv, moveKind, followOnWi.getWiToPosition())) {
							String reason = "Deleting move with hold preventing future WI";
							move.setStateDeleted(reason);
							recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), reason);
						}

						// Skips the check against the move's own work instruction.
						continue;
					}
				}

				if (isHoldForUnit(ufv, moveKind, wi.getWiToPosition())) {
					String reason = "Deleting move with hold preventing WI";
					move.setStateDeleted(reason);
					recordServiceEventsForSchedulerErrors(move.getEntityForServiceEvent(), reason);
				}
			}
		}
	}

	/**
	 * For outbounds, the holds are evaluated against the following work instruction of the move.
	 *
	 * @param inMove the outbound move to get the following move for
	 * @return the related AGV or UTR work instruction, or null for other transport types
	 */
	@Nullable
	protected WorkInstruction getFollowingWiForOutbound(ICandidateMove inMove) {
		// AGV is checked before UTR, so a move reporting both transport types gets the AGV work
		// instruction.
		if (inMove.isTransportTypeAgv()) {
			return inMove.getRelatedAgvWi();
		}

		if (inMove.isTransportTypeUtr()) {
			return inMove.getRelatedUtrWi();
		}

		return null;
	}

	@Override
	protected void beforeProcess(IAscModelReaderContext inContext) {
		super.beforeProcess(inContext);
		// The candidate moves are captured here, so this must run before doRun uses them.
		_candidateMoves = inContext.getCandidateMoves();
	}

	private static final Logger LOGGER = Logger.getLogger(AscHoldComponent.class);

	private ICandidateMoveCollection _candidateMoves;
}
