package com.talbero.control.business.rtg.reader;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.CaKindEnum;
import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.framework.util.internationalization.BasicUserMessage;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Blocks {@link IRtgCandidateMove}s related to WorkShifts or WorkQueues that have been dispatch-stopped.
 */
public class RtgCraneActivityComponent extends AbstractRtgDataProviderComponent {
	private static final Logger LOGGER = Logger.getLogger(RtgCraneActivityComponent.class);

	/**
	 * A move is indexed under its work queue pkey and, when one exists, also under its work shift
	 * pkey, all in one multimap.
	 */
	protected final Set<Long> _workShiftPkeys = Sets.newHashSet();
	protected final Set<Long> _workQueuePkeys = Sets.newHashSet();

	protected Multimap<Long, IRtgCandidateMove> _indexedMoves = ArrayListMultimap.create();

	@Override
	protected void doRun() {
		// indexMoves must run first: it fills the pkey sets used by the query and the index used
		// for blocking.
		indexMoves();
		findDispatchStoppedCraneActivities()
				.stream()
				.filter(this::isCraneActivityCurrent)
				.forEach(this::blockMovesRelatedToCraneActivity);
	}

	/**
	 * Returns true if the given {@link IRtgCandidateMove} is included and its truck has not been dispatched.
	 */
	protected boolean isMoveIncludedForCraneActivityCheck(IRtgCandidateMove inMove) {
		// Moves that are already blocked or excluded, and moves whose truck is dispatched, are
		// never blocked by crane activity.
		return inMove.getState() == IRtgCandidateMove.State.INCLUDED && !inMove.isTruckDispatched();
	}

	/**
	 * Indexes the candidate {@link IRtgCandidateMove}s by their related {@link WorkShift} and/or {@link WorkQueue}s. Also stores
	 * pkeys for related WorkShifts and WorkQueues as a running list for subsequent use.
	 */
	protected void indexMoves() {
		for (IRtgCandidateMove move : getCandidateMoves(this::isMoveIncludedForCraneActivityCheck)) {
			Optional<WorkQueue> optional = getWorkQueueForCraneActivities(move);
			if (!optional.isPresent()) {
				continue;
			}

			WorkQueue workQueue = optional.get();
			Long wqPkey = workQueue.getWqPkey();
			_workQueuePkeys.add(wqPkey);
			_indexedMoves.put(wqPkey, move);

			// The shift depends on the model's reference date. With no shift at that date, the
			// move is indexed by queue only.
			WorkShift workShift = workQueue.getEffectiveWorkShift(getRtgModel().getReferenceDate());
			if (workShift != null) {
				Long wsPkey = workShift.getWorkshiftPkey();
				_workShiftPkeys.add(wsPkey);
				_indexedMoves.put(wsPkey, move);
			}
		}
	}

	/**
	 * In order to be used for crane activity tracking, a {@link IRtgCandidateMove} should have an {@link WorkInstructionHbr}
	 * that refers to a {@link WorkQueue}. The related {@link WorkShift} can then be found as part of the WorkQueue instance.
	 *
	 * @param inMove {@link IRtgCandidateMove} to to check for crane activity tracking.
	 * @return An Optional that may or may not contain a WorkQueue matching the given move.
	 */
	protected Optional<WorkQueue> getWorkQueueForCraneActivities(IRtgCandidateMove inMove) {
		// This is empty when the move has no carry WI or the WI has no work queue.
		return Optional.ofNullable(inMove.getCarryWi()).map(WorkInstructionHbr::getWiWorkQueue);
	}

	/**
	 * Finds all dispatch-stopped {@link CraneActivity} related to all indexed {@link IRtgCandidateMove} through their related
	 * {@link WorkShift} and/or {@link WorkQueue}. Returns an empty list if nothing was indexed.
	 */
	protected List<CraneActivity> findDispatchStoppedCraneActivities() {
		// This skips the query when no move was indexed.
		if (_workQueuePkeys.isEmpty() && _workShiftPkeys.isEmpty()) {
			return Collections.emptyList();
		}

		return CraneActivity.findDispatchStoppedCa(
				Lists.newArrayList(_workShiftPkeys),
				Lists.newArrayList(_workQueuePkeys)
		);
	}

	/**
	 * Returns false if the {@link CraneActivity} is not clerk-started (i.e. 'current').
	 */
	protected boolean isCraneActivityCurrent(CraneActivity inActivity) {
		return CaPlanStatusEnum.CLERK_STARTED == inActivity.getCraneactivityPlanStatusEnum();
	}

	/**
	 * Blocks all {@link IRtgCandidateMove} from {@link #_indexedMoves} related to the given {@link CraneActivity}.
	 *
	 * @param inCraneActivity {@link CraneActivity} whose related WorkShifts/WorkQueues should cause blocking of matching moves.
	 */
	protected void blockMovesRelatedToCraneActivity(CraneActivity inCraneActivity) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("blocking moves related to " + getLoggableString(inCraneActivity));
		}

		Long relatedEntityPkey = inCraneActivity.getCraneactivityPositioningObjPkey();

		// The activity's positioning pkey is looked up in the shared index, so it matches moves of
		// either a shift or a queue.
		for (IRtgCandidateMove move : _indexedMoves.get(relatedEntityPkey)) {
			// A move reached under both its queue and its shift, or already blocked elsewhere,
			// keeps its first block and message.
			if (move.getState() != IRtgCandidateMove.State.BLOCKED) {
				move.setStateBlocked(Level.DEBUG, createUserMessage(inCraneActivity));
			}
		}
	}

	/**
	 * @param inCraneActivity {@link CraneActivity} to use to create the {@link UserMessage} with.
	 * @return UserMessage to set on blocked moves.
	 */
	protected UserMessage createUserMessage(CraneActivity inCraneActivity) {
		CaKindEnum kind = inCraneActivity.getCraneactivityKindEnum();
		// A missing kind puts the text "null" in the message instead of failing.
		String s = kind == null ? "null" : kind.getKey();

		return BasicUserMessage.create(ControlPropertyKeys.RTG_SEQUENCER_CRANE_ACTIVITY, s);
	}

	/**
	 * Returns a String representation of the given {@link CraneActivity} suitable for logging.
	 *
	 * @param inCraneActivity CraneActivity to get a descriptive String for.
	 * @return String representation of the crane activity intended for logging.
	 */
	protected String getLoggableString(CraneActivity inCraneActivity) {
		return inCraneActivity.describeCraneActivity();
	}
}
