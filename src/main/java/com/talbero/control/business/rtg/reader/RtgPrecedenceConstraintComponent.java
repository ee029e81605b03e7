/*
 * Pushes blocked and excluded states forward through the precedence model, then excludes rehandles
 * that no longer have anything below them. doRun first makes each included follower of a blocked
 * move blocked. Next it makes each included follower of an excluded move excluded. The rehandle
 * check runs last, so it sees the states the two earlier passes set. For example, a rehandle
 * sitting only above a move that was just blocked by precedence is then excluded.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.List;

import org.apache.log4j.Level;

public class RtgPrecedenceConstraintComponent extends AbstractRtgDataProviderComponent {
	@Override
	protected void doRun() {
		// The blocked pass runs first, so a move following both a blocked and an excluded move
		// ends up blocked. After that it is no longer included, and the excluded pass skips it.
		propagatePrecedence(IRtgCandidateMove.State.BLOCKED);
		propagatePrecedence(IRtgCandidateMove.State.EXCLUDED);
		excludeUnnecessaryRehandles();
	}

	protected void propagatePrecedence(final IRtgCandidateMove.State inState) {
		PrecedenceModel<IRtgCandidateMove> precedence = findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		// Copying the candidates fixes the sources for this pass, so moves changed during the loop
		// are not treated as sources until a later pass.
		List<IRtgCandidateMove> invalidMoves = Lists.newArrayList(getCandidateMoves(inState));
		for (final IRtgCandidateMove invalidMove : invalidMoves) {
			precedence.findAllFollowing(invalidMove)
					.stream()
					.filter(IRtgCandidateMove.State.INCLUDED)
					.forEach(m -> removeFromSchedule(m, invalidMove));
		}
	}

	/**
	 * Only one of the two checks can apply, since the predecessor is in a single state. Blocking
	 * at DEBUG carries a user message naming the predecessor; exclusion carries a plain text
	 * reason.
	 */
	protected void removeFromSchedule(final IRtgCandidateMove inMove, final IRtgCandidateMove inCannotSchedule) {
		if (inCannotSchedule.getState() == IRtgCandidateMove.State.BLOCKED) {
			inMove.setStateBlocked(
					Level.DEBUG,
					createUserMessage(ControlPropertyKeys.RTG_SEQUENCER_PRECEDING_MOVE_BLOCKED, inCannotSchedule)
			);
		}

		if (inCannotSchedule.getState() == IRtgCandidateMove.State.EXCLUDED) {
			inMove.setStateExcluded(Level.DEBUG, "preceding move is excluded: " + inCannotSchedule);
		}
	}

	protected void excludeUnnecessaryRehandles() {
		// For each included rehandle, it searches for an included non-rehandle move whose start
		// satisfies rehandleStart.isAbove. If there is none, the rehandle is excluded. Other
		// rehandles never count as moves below.
		for (final IRtgCandidateMove rehandle : getCandidateMoves(isMovePurpose(WaMovePurposeEnum.REHANDLE).and(IRtgCandidateMove.State.INCLUDED))) {
			ICoordinate rehandleStart = rehandle.getStartCoordinate();
			boolean anyMovesBelowTheRehandle = getCandidateMoves()
					.stream()
					.filter(IRtgCandidateMove.State.INCLUDED)
					.filter(isMovePurpose(WaMovePurposeEnum.REHANDLE).negate())
					.anyMatch(m -> rehandleStart.isAbove(m.getStartCoordinate()));

			if (!anyMovesBelowTheRehandle) {
				rehandle.setStateExcluded(
						Level.DEBUG,
						"rehandle is not necessary, there are no moves below it"
				);
			}
		}
	}
}
