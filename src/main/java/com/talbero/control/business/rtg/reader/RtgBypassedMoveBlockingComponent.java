/*
 * Marks included candidate moves as blocked when their work instruction is suspended. doRun passes
 * each included candidate to blockBypassedMove, which picks one suspend state from the carry and
 * lift work instructions. It then blocks the move at WARN level with a message naming that state.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.apache.log4j.Level;

public class RtgBypassedMoveBlockingComponent extends AbstractRtgDataProviderComponent{

	@Override
	protected void doRun() {
		getCandidateMoves(IRtgCandidateMove.State.INCLUDED).forEach(this::blockBypassedMove);
	}

	protected void blockBypassedMove(IRtgCandidateMove inMove) {
		WorkInstruction liftWi = inMove.getLiftWi();
		WorkInstruction carryWi = inMove.getCarryWi();
		WiSuspendStateEnum suspendState = WiSuspendStateEnum.NONE;
		if(carryWi != null){
			suspendState = carryWi.getWiSuspendState();
		}
		// The carry WI takes precedence, and the lift WI is consulted only when there is no carry
		// WI or its state is NONE. With neither WI the state stays NONE and the move is left
		// unchanged.
		if ((suspendState == WiSuspendStateEnum.NONE) && (liftWi != null)) {
			suspendState = liftWi.getWiSuspendState();
		}
		if (suspendState != WiSuspendStateEnum.NONE) {
			inMove.setStateBlocked(Level.WARN, createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_MOVE_IS_BYPASSED, suspendState.getName()));
		}
	}
}
