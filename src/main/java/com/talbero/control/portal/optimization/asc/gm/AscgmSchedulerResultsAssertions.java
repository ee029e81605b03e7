package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.collect.Iterables;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BucketAssignment;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.IAscTimeBucket;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * AscgmSchedulerResultsAssertions does Grand Model scheduler output validations. That means
 * that it includes all the generic grand model validation rules as well as the
 * scheduler-specific validation rules.
 *
 */
public class AscgmSchedulerResultsAssertions extends AscModelAssertions {

	/**
	 * Creates the assertions for the given scheduler solution.
	 *
	 * @param inSolution the solution to validate
	 */
	public AscgmSchedulerResultsAssertions(final IAscSchedulerSolution inSolution) {
		super(inSolution.getResultsModel());
		_solution = inSolution;
		// Calculators come from the original snapshot, not from the results model.
		_calculators = _solution.getOriginalSnapshot().getCalculators();
	}

	@Override
	protected void doAssertProtected() {
		// The generic grand model rules run first, then the scheduler-specific ones.
		super.doAssertProtected();
		validateOngoingMovesInResults();
		validateImminentMoveSequence();
		// Must run before validateMoveStartEndTimes, which dereferences the bucket assignment
		// without a null check.
		validateBucketAssignments();
		validateMoveStartEndTimes();
		validateAllJobsAssigned();
		validateOutputSequence();
	}

	protected void validateOutputSequence() {
		// Assigned-move order is taken as the output sequence. Horizons may only step IMMINENT,
		// then CANDIDATE, then FAR_AHEAD.
		for (IAscWorker worker : _model.getWorkers()) {
			final Set<ControlAscTimeHorizonEnum> horizons = new HashSet<ControlAscTimeHorizonEnum>();
			for (IAscMove move : worker.getAssignedMoves()) {
				ControlAscTimeHorizonEnum e = move.getTimeHorizon();
				horizons.add(e);
				if (ControlAscTimeHorizonEnum.IMMINENT.equals(e)) {
					// Set size 1 means only IMMINENT has been seen so far. For example, IMMINENT,
					// CANDIDATE, IMMINENT fails at the third move.
					assertTrue("IMMINENT moves must come before CANDIDATE or FAR_AHEAD", horizons.size() == 1);
				} else if (ControlAscTimeHorizonEnum.CANDIDATE.equals(e)) {
					// A FAR_AHEAD move is never checked itself; only a later CANDIDATE fails.
					assertFalse("CANDIDATE moves must come before FAR_AHEAD",
							horizons.contains(ControlAscTimeHorizonEnum.FAR_AHEAD));
				}
			}
		}
	}

	protected void validateOngoingMovesInResults() {
		for (IAscMove move : Iterables.filter(_solution.getOriginalSnapshot().getModel().getMoves(), IAscMove.ONGOING_PREDICATE)) {
			// Matched by gkey because the input and results are separate models.
			IAscMove resultsMove = _solution.getResultsModel().getMoves().getByKey(move.getGkey());
			assertTrue("move was marked as ongoing in the input model, but not in the results model",
					resultsMove.isMoveInProgress());
		}
	}


	/**
	 * Tests to be certain that all moves which were marked as imminent in the input have the same
	 * assigned worker in the results.
	 */
	protected void validateImminentMoveSequence() {
		IAscModel inputModel = _solution.getOriginalSnapshot().getModel();
		for (IAscMove inputMove : Iterables.filter(inputModel.getMoves(), IAscMove.IMMINENT_PREDICATE)) {
			IAscMove outputMove = _model.getMoves().getByKey(inputMove.getGkey());
			assertEquals("assigned worker cannot change: " + inputMove,
					inputMove.getAssignedWorker(),
					outputMove.getAssignedWorker());
		}
	}

	protected void validateBucketAssignments() {
		IndexSet<IAscTimeBucket> buckets = _model.getTimeBuckets();
		for (IAscMove move : _model.getMoves()) {
			final BucketAssignment a = move.getBucketAssignment();
			assertNotNull("all moves must have a bucket assignment", a);
			// Identity checks: the assignment must reference this exact move object.
			assertSame("move in bucket assignment must agree", move, a.getMove());
			// containsReference tests identity, so an equal but distinct bucket instance fails.
			assertTrue("unrecognized previous bucket", buckets.containsReference(a.getPreviousBucket()));
			assertTrue("unrecognized new bucket", buckets.containsReference(a.getNewBucket()));
			assertSame("bucket assignment must agree", move.getCurrentBucket(), a.getNewBucket());
		}
	}

	protected void validateAllJobsAssigned() {
		// Looked up by name with an unchecked cast.
		final IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator<IAscWorker, IAscMove>) _calculators.getByName(IMoveTimeCalculator.NAME_KEY);
		for (IAscMove move : _model.getMoves()) {
			assertTrue("move must be assigned", move.isAssigned());
			// Runs after the assigned check, so a worker is present.
			assertTrue("move must be assignable", calculator.isAssignable(move.getAssignedWorker(), move));
		}
	}

	protected void validateMoveStartEndTimes() {
		for (IAscMove move : _model.getMoves()) {
			final Date moveStart = move.getStartTime();
			final Date moveEnd = move.getEndTime();
			assertNotNull("move should have a start time", moveStart);
			assertNotNull("move should have an end time", moveEnd);
			final BucketAssignment ba = move.getBucketAssignment();

			// the end of the move should be contained in the new bucket.
			final IAscTimeBucket newBucket = ba.getNewBucket();
			// Only the end time must fall in the new bucket; the start may lie in an earlier one.
			assertTrue("move end must be contained in the bucket", newBucket.containsDate(moveEnd));

			// if the move was already in the imminent horizon, then dates might not be set on the
			// move steps. if the move wasn't already in the imminent bucket, then check the move
			// steps' start / end times.
			if (!ba.getPreviousBucket().isImminent()) {
				for (IAscMoveStep step : move.getMoveSteps()) {
					assertNotNull("move steps must have start time specified " + move, step.getStartTime());
					assertNotNull("move steps must have end time specified " + move, step.getEndTime());
				}
			}
		}
	}

	protected final IAscCalculators _calculators;
	protected final IAscSchedulerSolution _solution;
}
