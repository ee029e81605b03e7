/*
 * Blocks a dispatch while any earlier move listed for it is still unfinished. The request's
 * PRECEDING_MOVES resource holds a comma-separated list of RtgMove gkeys. Each gkey is resolved in
 * turn, and the move is judged by the status of the work assignment behind its work instruction.
 * The first unfinished move found fails the dispatch, and the message carries the whole list.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.google.common.base.Splitter;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.AbstractDispatchHandler;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtgDispatchPrecedingMovesHandler extends AbstractDispatchHandler {

	private static final Logger LOGGER = Logger.getLogger(RtgDispatchPrecedingMovesHandler.class);

	@Override
	public void process() {
		IDispatchRequest request = _context.getDispatchRequest();
		String precedingMovesStr = request.findResource(RtgKeys.PRECEDING_MOVES);
		if (StringUtils.isBlank(precedingMovesStr)) {
			return; // no preceding move command
		}
		RtgMove move = getFirstIncompletePrecedingMove(precedingMovesStr);
		if (move != null) {
			_context.setDispatchFailed(
					createUserMessage(ControlPropertyKeys.RTG_DISPATCHER_PRECEEDING_MOVE_EXISTS, precedingMovesStr)
			);
		}
	}


	/**
	 * Finds the first of the comma separated preceding moves that is not yet complete.
	 */
	@Nullable
	protected RtgMove getFirstIncompletePrecedingMove(@NotNull String inPrecedingMovesStr) {
		// Each piece goes to Long.valueOf unchanged, so the string must be bare digits between
		// commas. "5,6" works, while "5, 6" or a trailing comma throws NumberFormatException. The
		// stream is lazy, so moves after the first incomplete one are never loaded, and gkeys with
		// no RtgMove are skipped.
		Collection<String> precedingMovesCol = Splitter.on(',').splitToList(inPrecedingMovesStr);
		return precedingMovesCol.stream()
				.map(Long::valueOf)
				.map(gkey -> getEntity(RtgMove.class, gkey))
				.filter(Objects::nonNull)
				.filter(this::isMoveIncomplete)
				.findFirst()
				.orElse(null);
	}

	protected boolean isMoveIncomplete(@NotNull RtgMove inMove) {
		// A move with no work instruction gkey, or whose instruction cannot be found, counts as
		// complete and never blocks dispatch.
		if (inMove.getRtgmoveWorkInstructionGkey() != null) {
			WorkInstruction liftWi = getEntity(WorkInstruction.class, inMove.getRtgmoveWorkInstructionGkey());
			if (liftWi == null) {
				return false;
			}
			WorkAssignment wa = liftWi.getWiCheWorkAssignment();
			// An instruction that has no work assignment yet counts as not done.
			if (wa == null) {
				return true;
			}
			// Once a work assignment exists, every status other than COMPLETED keeps the move
			// incomplete.
			return !WaStatusEnum.COMPLETED.equals(wa.getWorkassignmentStatusEnum());
		}
		return false;
	}
}
