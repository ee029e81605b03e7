/*
 * Accepts every queried intrastack work instruction as a candidate move, filling its entity
 * directly from the cached from and to positions with no transfer, an INTRASTACK purpose and no
 * interchange time. Unlike the AGV component, no inclusion check or waypoints are involved.
 */
package com.talbero.control.portal.optimization.asc.reader.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AbstractWorkInstructionComponent;
import com.talbero.control.portal.optimization.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Logger;

/**
 * Intrastack moves; every queried move is accepted without a transfer
 */
public class ShortTermIntrastackMovesComponent extends AbstractWorkInstructionComponent {

	@Override
	protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
		// No maybeInclude step: every queried move, whatever its positions, is updated and
		// accepted.
		for (ICandidateMove m : getCandidateMovesFromWiQuery()) {
			WorkInstruction wi = m.getWorkInstruction();
			AscMove ascMove = findOrCreateAscMove(wi);
			m.setAscMoveEntity(ascMove);
			//we tag all as included
			updateAscMoveFields(m);
			acceptCandidateMove(m);
		}
	}
	
	protected void updateAscMoveFields(final ICandidateMove inMove) {
		final WorkInstruction wi = inMove.getWorkInstruction();
		final AscMove ascMove = inMove.getAscMoveEntity();
		ascMove.setAscmoveYard(_yard);
		ascMove.setAscmoveBlockGkey(_mainStowageBlock.getAbnGkey());
		ascMove.setAscmoveWorkInstructionGkey(wi.getWiGkey());
		ascMove.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.IMMINENT);
		LocPosition fromPosition = inMove.getWiFromPositionCached();
		// The position bin's gkey serves as the yard stack key, and the tier is copied from the
		// position as is.
		ascMove.setAscmoveOriginYardStackGkey(fromPosition.getPosBin().getAbnGkey());
		ascMove.setAscmoveOriginTier(fromPosition.getPosTier());
		LocPosition toPosition = inMove.getWiToPositionCached();
		ascMove.setAscmoveDestYardStackGkey(toPosition.getPosBin().getAbnGkey());
		ascMove.setAscmoveDestTier(toPosition.getPosTier());
		// Origin and destination are both inside the stack area, so there is no handover and the
		// interchange time is null.
		ascMove.setAscmoveTransferType(ControlHorizTransferTypeEnum.NO_TRANSFER);
		ascMove.setAscmovePurpose(WaMovePurposeEnum.INTRASTACK);
		ascMove.setAscmoveInterchangeTime(null);
		ascMove.setAscmoveIsInitiated(Boolean.FALSE);
	}


	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	@Override
	protected String getComponentId() {
		return COMPONENT_ID;
	}

	private static final String COMPONENT_ID = "INTRASTACK_MOVE_COMPONENT_ID";
	private static final Logger LOGGER = Logger.getLogger(ShortTermIntrastackMovesComponent.class);
}
