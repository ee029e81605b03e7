/*
 * Turns each work instruction into at most one RTG candidate move. The move is classed as inbound,
 * outbound or intrastack by which of its from and to positions lie in a yard-stack block.
 * createCandidateMove drops instructions that lack a position or unit visit, and records units
 * whose move stage is a carry stage. It then fills the move's work instruction fields and endpoint
 * coordinates. doRun puts the set of recorded units into the shared context after the base run.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.control.business.rtg.reader.RtgWiQueryComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * RTG query component that creates one candidate move per work instruction.
 * It sets the start and end coordinates for inbound, intrastack and outbound moves.
 *
 */
public class SingleWiQueryComponent extends RtgWiQueryComponent {

	private static final Logger LOGGER = Logger.getLogger(SingleWiQueryComponent.class);

	/**
	 * Filled by createCandidateMove and kept across its calls on this instance.
	 */
	protected final Set<UnitFacilityVisit> _ufvsOnTrucks = new HashSet<UnitFacilityVisit>();

	@Override
	protected void doRun() {
		super.doRun();
		_context.putValue(IRtgDataProviderContext.UFVS_ON_TRUCKS, _ufvsOnTrucks);
	}

	@Override
	protected IRtgCandidateMove createCandidateMove(@NotNull WorkInstruction inWi) {
		LocPosition toPos = inWi.getWiToPosition();
		if (toPos == null) {
			LOGGER.warn("invalid to position: " + inWi);
			return null;
		}

		LocPosition fromPos = inWi.getWiFromPosition();
		if (fromPos == null) {
			LOGGER.warn("invalid from position: " + inWi);
			return null;
		}

		UnitFacilityVisit ufv = inWi.getWiUfv();
		if (ufv == null) {
			LOGGER.warn("cannot find ufv: " + inWi);
			return null;
		}

		// Built once, then reused for the warning and debug text below.
		String wiDescription = getWiDescriptionAvoidQueries(inWi, fromPos, toPos);

		CheInstructionTypeEnum instructionType = findInstructionType(inWi, fromPos, toPos, wiDescription);
		// Null means neither endpoint is a yard stack in this lane; findInstructionType has
		// already logged the warning.
		if (instructionType == null) {
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("found instruction type: " + instructionType.getName() + " for " + wiDescription);
		}

		WiMoveStageEnum moveStage = inWi.getWiMoveStage();
		// Units in CARRY_UNDERWAY or CARRY_COMPLETE are recorded for every instruction type, but
		// only outbound ones are skipped here. Inbound and intrastack moves still get a candidate.
		if (moveStage == WiMoveStageEnum.CARRY_UNDERWAY || moveStage == WiMoveStageEnum.CARRY_COMPLETE) {
			_ufvsOnTrucks.add(ufv);
			if (instructionType == CheInstructionTypeEnum.ASC_OUTBOUND) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("outbound wi is already on truck, no move will be created for " + wiDescription);
				}
				return null;
			}
		}

		IRtgCandidateMove move = _context.createCandidateMove(new BasicRtgMove(instructionType));
		move.setUfv(ufv);
		move.addAuditMessage(Level.DEBUG, "created for " + wiDescription);

		setWorkInstructionFields(move, inWi);
		setEndpoints(move, fromPos, toPos);

		return move;
	}

	/**
	 * A from position outside any block gives inbound, and a to position outside any block gives
	 * outbound. When both lie in blocks, isBeingCarried decides unless the intrastack test passes.
	 */
	protected CheInstructionTypeEnum findInstructionType(@NotNull WorkInstruction inWorkInstruction, @NotNull LocPosition inFromPosition,
	                                                     @NotNull LocPosition inToPosition, @NotNull String inWiDescription) {
		IBlock fromBlock = findBlockForYardStack(inFromPosition);
		IBlock toBlock = findBlockForYardStack(inToPosition);

		if (fromBlock == null && toBlock == null) {
			LOGGER.warn("work instruction endpoints are not yard stacks in this lane: " + inWiDescription);
			return null;
		}
		else if (fromBlock == null) {
			return CheInstructionTypeEnum.ASC_INBOUND;
		}
		else if (toBlock == null) {
			return CheInstructionTypeEnum.ASC_OUTBOUND;
		}

		// Same block with laden gantry travel disallowed needs the same row. For example, two rows
		// apart in one block falls through to the carried check below.
		if (fromBlock.equals(toBlock) && (isLadenGantryAllowed() || isSameRow(inFromPosition, inToPosition))) {
			return CheInstructionTypeEnum.ASC_INTRASTACK;
		}
		return inWorkInstruction.isBeingCarried() ? CheInstructionTypeEnum.ASC_INBOUND : CheInstructionTypeEnum.ASC_OUTBOUND;
	}

	@Override
	protected void setWorkInstructionFields(IRtgCandidateMove inMove, WorkInstruction inQueryWi) {
		// An intrastack move only gets its lift instruction. Inbound and outbound moves get the
		// same instruction as both carry and lift.
		if (inMove.isIntrastack()) {
			inMove.setLiftWi(inQueryWi);
		}
		else {
			inMove.setCarryWi(inQueryWi);
			inMove.setLiftWi(inQueryWi);
		}
	}

	protected void setEndpoints(IRtgCandidateMove inMove, LocPosition inFromPos, LocPosition inToPos) {
		EquipType equipType = inMove.getEquipType();
		// The raw from position is stored for every move type, even when no start coordinate is
		// set below.
		inMove.putValue(IRtgCandidateMove.QUERY_WI_FROM_POS, inFromPos);

		// Inbound moves get no start coordinate here, because their from position is outside the
		// lane's blocks or they are treated as arriving.
		if (inMove.isIntrastack() || inMove.isOutbound()) {
			ICoordinate startCoordinate = createCoordinateForLocPosition(inFromPos, equipType);
			inMove.setStartCoordinate(startCoordinate);
		}

		// Likewise outbound moves get no end coordinate; only intrastack moves receive both.
		if (inMove.isIntrastack() || inMove.isInbound()) {
			ICoordinate endCoordinate = createCoordinateForLocPosition(inToPos, equipType);
			inMove.setEndCoordinate(endCoordinate);
		}
	}

}
