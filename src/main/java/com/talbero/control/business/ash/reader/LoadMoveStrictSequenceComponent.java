/*
 * Applies strict load sequencing only when the snapshot's scheduler configuration enables it for
 * load moves. For each point of work, it walks that point's moves in the multimap's iteration
 * order until it reaches the first load move that is already excluded. From then on it excludes
 * every later load move that has no active ITV work assignment. Moves that are not loads are
 * skipped and never set the cutoff. Work instruction lookups supply the sequence numbers shown in
 * the log message and back the ITV assignment check.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.Multimap;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.autoshuttle.IAutoShuttleSchedulerConfigurationProvider;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LoadMoveStrictSequenceComponent implements ILoadMoveStrictSequenceComponent {

	@Override
	public void excludeOutOfSequenceMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Multimap<Long, IAhtMove> inPowToMovesMap) {
		if (isStrictSequenceEnabled(inSnapshot)) {
			checkAndFilterOutOfSequenceMoves(inSnapshot, inPowToMovesMap);
		}
	}

	protected void checkAndFilterOutOfSequenceMoves(@NotNull AhtProblemSnapshot inSnapshot, @NotNull Multimap<Long, IAhtMove> inPowToMovesMap) {
		Map<Long, Long> movesAllowed = new HashMap<>();
		for (Long powGkey : inPowToMovesMap.keySet()) {
			boolean excludeAllSubsequentMoves = false;
			Long skippedMoveSeq = null;
			Collection<IAhtMove> powMoves = inPowToMovesMap.get(powGkey);
			for (IAhtMove move : powMoves) {
				if (!isLoad(move)) {
					continue;
				}

				// The first excluded load move marks the point after which later load moves are excluded
				if (!move.isIncluded() && !excludeAllSubsequentMoves) {
					excludeAllSubsequentMoves = true;
					// This sequence is used only in the message for later exclusions; it is null
					// if the work instruction cannot be hydrated.
					skippedMoveSeq = resolveWiMoveSequence(move);
					continue;
				}

				// Load moves already in progress, with a job gkey or a live ITV work assignment,
				// stay included after the cutoff.
				if (excludeAllSubsequentMoves && !hasActiveItvWorkAssignment(move)) {
					String msg = String.format("Filtering move of sequence %s, lowest skipped move sequence %s, all subsequent moves are filtered " +
							"from the queue - %s", resolveWiMoveSequence(move), skippedMoveSeq, move);
					move.excludeMove(msg);
				}
			}
		}
	}

	/**
	 * Returns true at once when the move has a job gkey. Otherwise it hydrates the work
	 * instruction and requires an ITV work assignment that is neither aborted nor rejected; a
	 * missing instruction or assignment gives false.
	 */
	protected boolean hasActiveItvWorkAssignment(@NotNull IAhtMove inAhtMove) {
		if (inAhtMove.getJobGKey() != null) {
			return true;
		}
		WorkInstruction wi = WorkInstruction.hydrate(inAhtMove.getGkey());
		WorkAssignment itvWa = wi != null ? wi.getWiItvWorkAssignment() : null;
		return itvWa != null && !itvWa.isWorkAssignmentAbortedOrRejected();
	}

	protected Long resolveWiMoveSequence(@NotNull IAhtMove inMove) {
		WorkInstruction wi = WorkInstruction.hydrate(inMove.getGkey());
		return wi != null ? wi.getWiSequence() : null;
	}

	protected boolean isLoad(IAhtMove inAhtMove) {
		// A move counts as a load only when its move kind name key is exactly "LOAD".
		return "LOAD".equals(inAhtMove.getMoveKind().getNameKey());
	}

	protected boolean isStrictSequenceEnabled(@NotNull AhtProblemSnapshot inSnapshot) {
		return getConfigProvider(inSnapshot).isStrictSequencingEnabledForLoadMoves();
	}

	/**
	 * The cast throws ClassCastException if the snapshot's provider does not implement
	 * IAutoShuttleSchedulerConfigurationProvider.
	 */
	protected IAutoShuttleSchedulerConfigurationProvider getConfigProvider(@NotNull AhtProblemSnapshot inSnapshot) {
		return (IAutoShuttleSchedulerConfigurationProvider) inSnapshot.getConfigProvider();
	}

	protected static final Logger LOGGER = Logger.getLogger(LoadMoveStrictSequenceComponent.class);
}
