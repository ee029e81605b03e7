/*
 * Checks that the calculators of an ASC problem snapshot give consistent answers for the
 * snapshot's moves, workers and waypoints. doAssertProtected always checks move times, precedence
 * and sockets, then branches on whether an imminent horizon calculator is present. If it is, the
 * method first fixes the window from snapshot time to snapshot time plus the horizon, then checks
 * time windows, collision matrices and worker start times against that window. If it is not, the
 * method only checks that the time window, bucket rate and promotion penalty calculators exist,
 * and logs precedence order problems among imminent moves. checkForExceptions either hands
 * reporting to the superclass or throws one exception carrying every collected failure.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.google.common.collect.Iterables;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IAscBucketRateCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IImminentCollisionCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IImminentHorizonCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IPromotionPenaltyCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ISocketCalculator;
import com.talbero.control.portal.optimization.asc.calculators.ITimeWindowCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.util.AssertionCollector;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AscCalculatorAssertions extends AssertionCollector {
	private static final Logger LOGGER = Logger.getLogger(AscCalculatorAssertions.class);

	/**
	 * Takes the model and calculators straight from the snapshot.
	 */
	public AscCalculatorAssertions(IAscProblemSnapshot inSnapshot) {
		this(inSnapshot.getModel(), inSnapshot.getCalculators());
	}

	public AscCalculatorAssertions(IAscModel inModel, IAscCalculators inCalculators) {
		_calculators = inCalculators;
		_model = inModel;
	}

	/**
	 * Returns this so the call can be chained. Printing stays off until this is called with true.
	 */
	public AscCalculatorAssertions setPrintErrors(boolean inPrintErrors) {
		_printErrors = inPrintErrors;
		return this;
	}


	/**
	 * With printing off and nothing collected, the method returns without throwing.
	 */
	@Override
	protected void checkForExceptions(Logger inLogger) throws AssertionCollectorException {
		if (_printErrors) {
			super.checkForExceptions(inLogger);
		} else if (!_failuresAndUncaughtThrowables.isEmpty()) {
			throw new AssertionCollectorException("AscCalculatorAssertions",_failuresAndUncaughtThrowables);
		}
	}

	@Override
	protected Logger getDefaultLogger() {
		return LOGGER;
	}

	/**
	 * _tZero and _tFinal must be set before the imminent validators, because isValidDate compares
	 * against both. The non-imminent branch never sets them and never uses them.
	 */
	protected void doAssertProtected() {
		validateMoveTimeCalculator();
		validatePrecedenceCalculator();
		validateSocketCalculator();
		if (isImminentDispatch()) {
			IImminentHorizonCalculator c = (IImminentHorizonCalculator)_calculators.getByName(IImminentHorizonCalculator.NAME_KEY);
			_tZero = _model.getSnapshotTime();
			int seconds = c.getImminentHorizonDuration();
			// The horizon is in seconds; for example a horizon of 900 seconds gives _tFinal =
			// _tZero + 900000 ms.
			_tFinal = new Date(_tZero.getTime() + TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));

			validateImminentHorizonCalculator();
			validateTimeWindowCalculator();
			validateImminentCollisionCalculator();
			validateMoveOffsetsMatrix();
			validateDateFields();
		} else {
			assertTrue("cannot locate time window calculator", _calculators.containsCalculator(ITimeWindowCalculator.NAME_KEY, ITimeWindowCalculator.class));
			assertTrue("cannot locate bucket rate calculator", _calculators.containsCalculator(IAscBucketRateCalculator.NAME_KEY, IAscBucketRateCalculator.class));
			assertTrue("cannot locate promotion penalty calculator", _calculators.containsCalculator(IPromotionPenaltyCalculator.NAME_KEY, IPromotionPenaltyCalculator.class));
			validatePrecedenceRelationsForImminentMoves();
		}
	}

	/**
	 * Imminent dispatch mode is detected only by whether an imminent horizon calculator is
	 * registered.
	 */
	protected boolean isImminentDispatch() {
		return _calculators.containsCalculator(IImminentHorizonCalculator.NAME_KEY, IImminentHorizonCalculator.class);
	}

	/**
	 * Every carry, lift and set time for each worker/move pair, and every unladen travel time
	 * between each pair of moves, a move and itself included, must be non-negative. The work grows
	 * with moves squared times workers.
	 */
	protected void validateMoveTimeCalculator() {
		assertTrue("cannot locate move time calculator", _calculators.containsCalculator(IMoveTimeCalculator.NAME_KEY, IMoveTimeCalculator.class));
		IMoveTimeCalculator<IAscWorker, IAscMove> moveTimeCalculator = (IMoveTimeCalculator<IAscWorker, IAscMove>)_calculators.getByName(IMoveTimeCalculator.NAME_KEY);

		for (IAscMove m : _model.getMoves()) {
			boolean canBeAssigned = false;
			for (IAscWorker w : _model.getWorkers()) {
				canBeAssigned |= moveTimeCalculator.isAssignable(w, m);
				assertTrue(moveTimeCalculator.getLadenCarryTime(w, m) >= 0);
				assertTrue(moveTimeCalculator.getLiftTime(w, m) >= 0);
				assertTrue(moveTimeCalculator.getSetTime(w, m) >= 0);
				for (IAscMove m2 : _model.getMoves()) {
					assertTrue(moveTimeCalculator.getUnladenTravelTime(w, m, m2) >= 0);
				}
			}
			// With no workers, canBeAssigned stays false for every move, but no failure is raised.
			if (!canBeAssigned){
				if (!_model.getWorkers().isEmpty()){
					fail("move cannot be assigned to any workers: " + m);
				}
			}
		}
	}

	/**
	 * Every predecessor the tree reports must be the same object as a move in the model.
	 */
	protected void validatePrecedenceCalculator() {
		assertTrue("cannot locate move precedence tree",
				_calculators.containsCalculator(IPrecedenceTree.NAME_KEY, AscMovePrecedenceTree.class));
		AscMovePrecedenceTree tree = (AscMovePrecedenceTree)_calculators.getByName(IPrecedenceTree.NAME_KEY);
		for( IAscMove m1 : _model.getMoves()) {
			for (IAscMove m2 : tree.findAllPrecedingElements(m1)) {
				assertTrue(_model.getMoves().containsReference(m2));//ensure this causes not failure
			}
		}
		// finally make sure no precedence relationship between ongoing moves
		Set<IAscMove> ongoingMoves = new HashSet<IAscMove>();
		// Only busy workers contribute a current move, and the set drops duplicates.
		for (IAscWorker w : _model.getWorkers()) {
			if (w.isBusy()) {
				ongoingMoves.add(w.getCurrentMove());
			}
		}

		// all pairs of ongoing moves have no precedence relationship
		for (IAscMove m1 : ongoingMoves) {
			// The loop also pairs each move with itself, so a move may not be related to itself
			// either.
			for (IAscMove m2 : ongoingMoves) {
				assertFalse("ongoing moves cannot have a precedence relationship", tree.hasPrecedenceRelation(m1, m2));
			}
		}
	}

	/**
	 * Each waypoint's socket must lie in 1..socketCount inclusive; for example, with 4 sockets, 0
	 * and 5 both fail.
	 */
	protected void validateSocketCalculator() {
		assertTrue("cannot locate socket calculator", _calculators.containsCalculator(ISocketCalculator.NAME_KEY, ISocketCalculator.class));
		ISocketCalculator socketCalculator = (ISocketCalculator)_calculators.getByName(ISocketCalculator.NAME_KEY);
		int socketCount = socketCalculator.getSocketCount();
		for (IAscWaypoint p : _model.getWaypoints()) {
			int mySocket = socketCalculator.getSocketFor(p);
			assertTrue("socket must be greater than zero", mySocket > 0);
			assertTrue("socket must be less than or equal to socket count", mySocket <= socketCount);
		}

		// and make sure that if there is more than one worker, there is more than one socket.
		if ((!_model.getWaypoints().isEmpty()) && (_model.getWorkers().size() > 1)) {
			assertTrue("there must be more than one socket", socketCount > 1);
		}

		// while we are at it, make sure the workers are actually sorted by waypoint socket
		if (_model.getWorkers().size() > 1) {
			Iterator<IAscWorker> it = _model.getWorkers().iterator();
			IAscWorker workerOne = it.next();
			IAscWorker workerTwo = it.next();
			int homeSocketOne = socketCalculator.getSocketFor(workerOne.getHomeWaypoint());
			int homeSocketTwo = socketCalculator.getSocketFor(workerTwo.getHomeWaypoint());

			assertTrue("worker one must service the lower sockets", homeSocketOne < homeSocketTwo);
		}
	}

	/**
	 * Ready and due times must be non-null and lie inside the window. Ready must be strictly
	 * earlier than due, so equal times fail.
	 */
	protected void validateTimeWindowCalculator() {
		assertTrue("cannot locate time window calculator", _calculators.containsCalculator(ITimeWindowCalculator.NAME_KEY, ITimeWindowCalculator.class));
		ITimeWindowCalculator<IAscMove> twCalculator = (ITimeWindowCalculator<IAscMove>) _calculators.getByName(ITimeWindowCalculator.NAME_KEY);
		for (IAscMove m : _model.getMoves()) {
			Date readyTime = twCalculator.getReadyTime(m);
			Date dueTime = twCalculator.getDueTime(m);
			assertNotNull(readyTime);
			assertNotNull(dueTime);
			assertTrue("invalid ready time " + readyTime, isValidDate(readyTime));
			assertTrue("invalid due time " + dueTime, isValidDate(dueTime));
			assertTrue("ready time must come before due time", readyTime.compareTo(dueTime) < 0);
		}
	}

	/**
	 * This runs after validateMoveTimeCalculator, which asserted the move time calculator exists
	 * before it is fetched here without a check. Every carry, lift, set and unladen travel time
	 * must be strictly below the horizon duration.
	 */
	protected void validateImminentHorizonCalculator() {
		assertTrue("cannot locate imminent horizon calculator", _calculators.containsCalculator(IImminentHorizonCalculator.NAME_KEY, IImminentHorizonCalculator.class));
		IImminentHorizonCalculator horizonCalculator = (IImminentHorizonCalculator)_calculators.getByName(IImminentHorizonCalculator.NAME_KEY);
		int duration = horizonCalculator.getImminentHorizonDuration();
		// warn when the duration is over 2 hours.. it is likely configuration error.
		if (duration > 2*60*60) {
			LOGGER.warn("imminent horizon duration is too long: " + duration);
		}
		IMoveTimeCalculator moveTimeCalculator =
				(IMoveTimeCalculator)_calculators.getByName(IMoveTimeCalculator.NAME_KEY);
		for (IAscMove m : _model.getMoves()) {
			for (IAscWorker w : _model.getWorkers()) {
				assertTrue(moveTimeCalculator.getLadenCarryTime(w, m) < duration );
				assertTrue(moveTimeCalculator.getLiftTime(w, m) < duration );
				assertTrue(moveTimeCalculator.getSetTime(w, m) < duration);

				for (IAscMove m2 : _model.getMoves()) {
					assertTrue(moveTimeCalculator.getUnladenTravelTime(w, m, m2) < duration );
				}
			}
		}
	}

	/**
	 * The offset matrix needs one row per move and one column per operation type. An empty move
	 * list skips the check.
	 */
	protected void validateMoveOffsetsMatrix() {
		assertTrue("cannot locate imminent collision calculator", _calculators.containsCalculator(IImminentCollisionCalculator.NAME_KEY, IImminentCollisionCalculator.class));
		IImminentCollisionCalculator calculator = (IImminentCollisionCalculator)_calculators.getByName(IImminentCollisionCalculator.NAME_KEY);
		int nMoves = _model.getMoves().size();
		if (nMoves == 0) {
			return;
		}

		int operationTypesCount = _model.getOperationTypes().size();
		int[][] moveOffset = calculator.getMoveOffsetMatrix();
		assertEquals("invalid number of rows for offset matrix", nMoves, moveOffset.length);
		if (!_model.getMoves().isEmpty()) {
			assertEquals("invalid number of columns for offset matrix", operationTypesCount, moveOffset[0].length);
		}
	}

	/**
	 * The intercept matrix must be square, with one row and one column per move step, and each
	 * entry must be non-negative or exactly -1. With at least two workers, the first two workers'
	 * slope matrices are compared cell by cell.
	 */
	protected void validateImminentCollisionCalculator() {
		assertTrue("cannot locate imminent collision calculator", _calculators.containsCalculator(IImminentCollisionCalculator.NAME_KEY, IImminentCollisionCalculator.class));
		IImminentCollisionCalculator calculator = (IImminentCollisionCalculator)_calculators.getByName(IImminentCollisionCalculator.NAME_KEY);
		int nMoves = _model.getMoves().size();
		if (nMoves == 0) {
			return;
		}
		int nEntries = _model.getMoveSteps().size();
		double[][] intercepts = calculator.getInterceptMatrix();
		assertEquals("invalid dimension for intercept matrix", nEntries, intercepts.length);
		assertEquals("invalid dimension for intercept matrix", nEntries, intercepts[0].length);
		for (double[] arr : intercepts) {
			for (double d : arr) {
				assertTrue("entries must be greater than or equal to zero (or equal to -1)", (d >= 0) || d == -1.0);
			}
		}
		// The slope comparison needs two workers, so with fewer it is skipped.
		if (_model.getWorkers().size() < 2) {
			return;
		}
		Iterator<IAscWorker> it = _model.getWorkers().iterator();
		IAscWorker worker1 = it.next();
		// Never null here, because the size check above guarantees a second worker.
		IAscWorker worker2 = (it.hasNext() ? it.next() : null);
		double[][] slopes1 = calculator.getSlopeMatrixForWorker(worker1);
		double[][] slopes2 = calculator.getSlopeMatrixForWorker(worker2);
		for (int i=0;i<nEntries;i++) {
			for (int j=0;j<nEntries;j++) {
				double d1 = slopes1[i][j];
				double d2 = slopes2[i][j];
				// When both slopes are non-negative they must sum to 1 within 0.001 and each be at
				// most 1; for example, 0.3 and 0.7 pass while 0.3 and 0.8 fail. Otherwise both
				// must be -1, so 0.3 with -1 fails.
				if ((d1 >= 0.0) && (d2 >= 0.0)) {
					double sum = (d1 + d2);
					assertTrue("slopes should sum to 1",  Math.abs(sum - 1.0) < 0.001 );
					assertTrue("slopes must be less or equal to 1", (d1 <= 1.0) && (d2 <= 1.0));
				} else {
					assertTrue("both slopes should be -1", ((d1 == -1.0) && (d2 == -1.0)));
				}
			}
		}
	}

	/**
	 * For each worker, takes the imminent moves in assignment order and checks every later/earlier
	 * pair. A later move that must precede an earlier one only logs an error and records no
	 * failure. For example, assigned [A, B] where B must precede A is logged.
	 */
	protected void validatePrecedenceRelationsForImminentMoves() {
		AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)_calculators.getByName(IPrecedenceTree.NAME_KEY);
		for (IAscWorker worker : _model.getWorkers()) {
			// now there is a rule made for imminent
			IAscMove[] moves = Iterables.toArray(Iterables.filter(worker.getAssignedMoves(), IAscMove.IMMINENT_PREDICATE), IAscMove.class);
			for (int i=0;i<moves.length;i++) {
				for (int j=i+1;j<moves.length;j++) {
					IAscMove before = moves[i];
					IAscMove after = moves[j];
					if (pTree.hasPrecedenceRelation(after, before)) {
						LOGGER.error("moves are assigned in a sequence that violates precedence constraints");
					}
				}
			}
		}
	}

	/**
	 * Each worker's start time must fall inside the snapshot-to-horizon window.
	 */
	protected void validateDateFields() {
		for (IAscWorker ascWorker : _model.getWorkers()) {
			assertTrue("invalid worker start time [" + ascWorker.getNameKey() + "][start time: " +
					ascWorker.getStartTime() + "][snapshot time: " + _tZero + "][imm horizon: " + _tFinal + "]",
					isValidDate(ascWorker.getStartTime()));
		}
	}

	/**
	 * Both ends are inclusive, so a date equal to _tZero or _tFinal is valid.
	 */
	private boolean isValidDate(Date inDate) {
		return _tZero.compareTo(inDate)  <= 0 && _tFinal.compareTo(inDate) >= 0;
	}



	protected final IAscCalculators _calculators;
	protected final IAscModel _model;
	private boolean _printErrors;
	/**
	 * Set only in the imminent branch of doAssertProtected; they hold the snapshot time and the
	 * end of the imminent horizon.
	 */
	protected Date _tZero;
	protected Date _tFinal;
}
