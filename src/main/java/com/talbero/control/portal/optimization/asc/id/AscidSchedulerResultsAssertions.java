package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscidCollisionFinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extra assertions on a scheduled model, on top of the base model checks. Each failed assertion is
 * collected and can be read back through getAssertions.
 */
public class AscidSchedulerResultsAssertions extends AscModelAssertions {

	private static final Logger LOGGER = Logger.getLogger(AscidSchedulerResultsAssertions.class);
	
	private final IAscCalculators _calculators;
	
	public AscidSchedulerResultsAssertions(final IAscModel inModel, final IAscCalculators inCalculators) {
		super(inModel);
		_calculators = inCalculators;
	}

	@Override
	protected Logger getDefaultLogger() {
		return LOGGER;
	}

	@Override
	protected void doAssertProtected() {
		super.doAssertProtected();
		for (IAscMoveStep step : _model.getMoveSteps()) {
			assertNotNull("move step must have a start time", step.getStartTime());
			assertNotNull("move step must have an end time", step.getEndTime());
		}
		for (IAscMoveStep step : _model.getMoveSteps()) {
			assertNotNull("move step must have a start waypoint", step.getStartWaypoint());
			assertNotNull("move step must have an end waypoint", step.getEndWaypoint());
		}
		for (IAscMove move : _model.getMoves()) {
			assertTrue("move must be assigned", move.isAssigned());
		}
		validateMoveStepTimeline();
		validatePrecedenceConstraints();
	}

	/**
	 * Ensures that move step start time and end time fill the timeline.
	 * For each worker, the end time of the n-th move step of the newly
	 * assigned moves must be equal to the start time of the (n+1)-th
	 * move step for the same worker.
	 */
	private void validateMoveStepTimeline() {
		for (IAscWorker worker  : _model.getWorkers()) {
			List<IAscMoveStep> steps = new LinkedList<IAscMoveStep>();
			for (IAscMove move : worker.getAssignedMoves()) {
				// Steps of moves already in progress are left out. Only newly assigned moves must
				// form a gap-free chain, and that chain runs across move boundaries.
				if (!move.isMoveInProgress()) {
					steps.addAll(move.getMoveSteps());
				}
			}
			
			// A worker with no new steps is skipped, so it.next() is only called on a non-empty
			// list.
			if (steps.isEmpty()) {
				continue;
			}
			
			Iterator<IAscMoveStep> it = steps.iterator();
			IAscMoveStep prevStep = it.next();
			while (it.hasNext()) {
				IAscMoveStep currentStep = it.next();
				// Date.equals needs an exact millisecond match, so an end of 10:05:00.000 against
				// a start of 10:05:00.001 fails. Pairs follow the order of getAssignedMoves, then
				// of getMoveSteps.
				assertTrue(
						"move steps start and end times must fill the timeline: " + prevStep,
						prevStep.getEndTime().equals(
								currentStep.getStartTime()));
				prevStep = currentStep;
			}
		}
	}

	/**
	 * Ensures precedence constraints are satisfied.
	 */
	private void validatePrecedenceConstraints() {
		_model.getSnapshotTime();
		// The precedence tree is looked up by name from the calculators given to the constructor.
		IMovePrecedenceTree pTree = (IMovePrecedenceTree) _calculators.getByName(IMovePrecedenceTree.NAME_KEY);
		assertFalse("cyclic precedence constraints should not be detected", pTree.isCycleDetected());
	}

	/**
	 * Get the precedence start time of a move, which is the end time of its unladen step.
	 * 
	 * @param inMove the move
	 * 
	 * @return the precedence start time
	 */
	private Date getPrecedenceStartTime(final IAscMove inMove) {
		return inMove.getMoveStep("Unladen").getEndTime();
	}

	/**
	 * Get the precedence end time of a move, which is the end time of its last non-idle step.
	 * 
	 * @param inMove the move
	 * 
	 * @return the precedence end time
	 */
	private Date getPrecedenceEndTime(final IAscMove inMove) {
		// Find the last non-Idle time
		List<IAscMoveStep> steps = inMove.getMoveSteps();
		IAscMoveStep lastStep = null;
		// This walks backwards past trailing Idle steps. If every step is Idle, the first step's
		// end time is returned.
		for (int i = steps.size() - 1; i >= 0; i--) {
			lastStep = steps.get(i);
			if (!"Idle".equals(lastStep.getOperationType().getNameKey())) {
				break;
			}
		}
		return lastStep.getEndTime();
	}

	/**
	 * Ensures moves have no collisions.
	 */
	private void validateNoCollisions() {
		AscidCollisionFinder collisionFinder = new AscidCollisionFinder(_model);
		int collisionCount = collisionFinder.findCollisions();
		
		assertTrue(
				"collisions detected (" + collisionCount + ")",
				collisionCount == 0);
	}

	/**
	 * Ensures the fallback strategy was not activated.
	 */
	private void validateNoFallbackStrategy() {
		// Only the presence of the property is checked, so it fails even when its value is false.
		assertFalse("fallback strategy was activated",
				_model.containsOptionalProperty("FALLBACK_STRATEGY_ACTIVATED",
						Boolean.class));
	}

	/**
	 * Validates whether the unladen travel time calculated by the calculator
	 * matches that stored in the model.
	 */
	private void validateUnladenTravelTimes() {
		@SuppressWarnings("unchecked")
		IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator<IAscWorker, IAscMove>) _calculators
				.getByName(IMoveTimeCalculator.NAME_KEY);

		for (IAscWorker worker : _model.getWorkers()) {
			// Every move is checked against every worker, not only the worker it is assigned to.
			for (IAscMove move : _model.getMoves()) {
				IAscMoveStep unladenStep = move.getMoveStep("Unladen");
				assertNotNull("cannot locate unladen step: " + move,
						unladenStep);
				IAscWaypoint startWaypoint = unladenStep.getStartWaypoint();
				IAscWaypoint endWaypoint = unladenStep.getEndWaypoint();
				double expectedTime = calculator.getUnladenTravelTime(worker,
						startWaypoint, endWaypoint);
				int actualTime = unladenStep.getDuration();

				// A difference of up to 1 between the calculated and the stored time is tolerated
				double absDiff = Math.abs(expectedTime
						- actualTime);
				assertTrue("unladen travel time returned by the model is incorrect [expected="
								+ expectedTime + ", actual=" + actualTime
								+ "]: " + unladenStep,
						absDiff <= 1);
			}
		}
	}

	/**
	 * We don't want to schedule idle times at the very end of a crane's sequence.  We 
	 * _may_ put idle times between operations on a particular crane, so crane maintenance
	 * time can be allocated.  But idle time at the very end of the schedule makes no sense.
	 */
	private void validateNoIdleTimeAtSequenceEnd() {
		for (IAscWorker worker  : _model.getWorkers()) {
			List<IAscMove> assignedMoves = worker.getAssignedMoves();
			if (!assignedMoves.isEmpty()) {
				IAscMove lastMove = assignedMoves.get(assignedMoves.size() - 1);
				List<IAscMoveStep> steps = lastMove.getMoveSteps();
				IAscMoveStep lastStep = steps.get(steps.size() - 1);
				
				// An Idle step may end the sequence only if its duration is 0.
				if ("Idle".equals(lastStep.getOperationType().getNameKey())) {
					assertTrue("if the idle step is at the end of the last move, it should have 0 duration",
							lastStep.getDuration() == 0);
				}
			}
		}
		
	}
	
	/**
	 * Runs an optional set of assertions in addition to the ones run by
	 * {@link #doAssertProtected()}.
	 */
	public void doOptionalAsserts() {
		validateNoFallbackStrategy();
		validateNoCollisions();
		validateNoIdleTimeAtSequenceEnd();
	}
	
	public Collection<Throwable> getAssertions() {
		// A new list is returned, so callers changing it do not touch the collected failures.
		return new ArrayList<Throwable> (getFailures());
	}

}
