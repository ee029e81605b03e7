/*
 * For a candidate move that no single worker can carry alone, every worker that can access the
 * start waypoint is paired with every worker that can access the end waypoint. Each pair's ranges
 * over the stowage block are intersected, and the widest intersection is returned as the decking
 * range where the move is split. canAccess builds the predicate that selects workers for each
 * waypoint. The result is null, with an error log or a warning audit message, when one worker
 * reaches both ends or when no pair of ranges overlaps.
 */
package com.talbero.control.business.asc.reader.carmg;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscMoveSplitComponent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the decking range for a move split between two cranes on the stowage block.
 */
public class CarmgMoveSplitComponent extends AscMoveSplitComponent {
	@Override
	@Nullable
	protected IAscBlockRange findDeckingRange(@NotNull ICandidateMove inCandidateMove) {
		if(LOGGER.isTraceEnabled()) {
			LOGGER.trace("entering findDeckingRange: " +inCandidateMove);
		}
		List<IAscBlockRange> possibleDeckingRanges = new LinkedList<IAscBlockRange>();
		IndexSet<IAscWorker> workers = getContext().getModel().getWorkers();
		// Iterables.filter gives a lazy view, so the inner filter is evaluated again for each
		// start worker.
		for (IAscWorker startWorker : Iterables.filter(workers, canAccess(inCandidateMove.getStartWaypoint()))) {
			for (IAscWorker endWorker : Iterables.filter(workers, canAccess(inCandidateMove.getEndWaypoint()))) {
				// A worker that reaches both waypoints means the move needs no split, so the
				// search stops at once rather than skipping that pair.
				if (startWorker == endWorker) {
					LOGGER.error("move split was attempted when a single worker can reach both the start and end waypoint");
					return null;
				}
				// The intersection is null when the two stowage-block ranges do not overlap, so
				// only overlapping pairs become candidates.
				IAscBlockRange stowageBlockIntersection = startWorker.getRangeOverStowageBlock().createIntersectionMaybeNull(
						endWorker.getRangeOverStowageBlock());
				if (stowageBlockIntersection != null) {
					LOGGER.debug("possible split between " + startWorker + ", " + endWorker + ": " + stowageBlockIntersection);
					possibleDeckingRanges.add(stowageBlockIntersection);
				}
			}
		}
		if (possibleDeckingRanges.isEmpty()) {
			inCandidateMove.addAuditMessage(Level.WARN, "no two cranes can perform a move split");
			return null;
		}
		// Ranges are ordered by width, measured as last bay index minus first bay index; for
		// example, bays 3 to 7 (width 4) beat bays 10 to 12 (width 2).
		Comparator<IAscBlockRange> comparator = new Comparator<IAscBlockRange>() {
			@Override
			public int compare(IAscBlockRange inO1, IAscBlockRange inO2) {
				return Integer.compare(
						inO1.getLastBayIndex() - inO1.getFirstBayIndex(),
						inO2.getLastBayIndex() - inO2.getFirstBayIndex());
			}
		};
		// The list cannot be empty here because of the check above, so Collections.max does not
		// throw.
		IAscBlockRange largestRange = Collections.max(possibleDeckingRanges, comparator);
		inCandidateMove.addAuditMessage("selecting the largest decking range : " + largestRange);
		return largestRange;
	}

	/**
	 * The waypoint is final so that the anonymous predicate can capture it; each apply call asks
	 * the worker whether that waypoint is accessible.
	 */
	protected Predicate<IAscWorker> canAccess(final IAscWaypoint inWaypoint) {
		return new Predicate<IAscWorker>() {
			@Override
			public boolean apply(IAscWorker inWorker) {
				return inWorker.isAccessible(inWaypoint);
			}
		};
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	private static final Logger LOGGER = Logger.getLogger(CarmgMoveSplitComponent.class);

}
