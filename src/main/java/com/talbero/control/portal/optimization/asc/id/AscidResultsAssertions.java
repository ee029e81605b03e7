/*
 * Checks that a solved scheduler model is consistent and records each failure through the
 * AssertionCollector base instead of stopping at the first one. The model and calculators are
 * fixed at construction and shared by every check. doAssertProtected runs the required checks:
 * times, waypoints and assignment on every step and move, and the fallback flag. It adds timeline
 * and unladen-time checks unless the model carries the DISABLE_TEST_ASSERTIONS property.
 * doOptionalAsserts runs the collision, fallback and trailing-idle checks, and getAssertions hands
 * back the failures collected so far.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscidCollisionFinder;
import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Contains ASC-ID-specific assertions on the model.
 *
 */
public class AscidResultsAssertions extends AssertionCollector {
    private static final Logger LOGGER = Logger.getLogger(AscidResultsAssertions.class);

    protected final IAscModel _model;
    protected final IAscCalculators _calculators;

    public AscidResultsAssertions(IAscModel inModel, IAscCalculators inCalculators) {
        _model = inModel;
        _calculators = inCalculators;
    }

    @Override
    protected Logger getDefaultLogger() {
        return LOGGER;
    }

    protected void doAssertProtected() {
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

        assertFalse("fallback strategy was activated", _model.containsOptionalProperty("FALLBACK_STRATEGY_ACTIVATED", Boolean.class));

        // Only the timeline and unladen-time checks are skipped by this flag; the null, assignment
        // and fallback checks above always run.
        if (!_model.containsOptionalProperty("DISABLE_TEST_ASSERTIONS", Boolean.class)) {
            validateMoveStepTimeline();
            validateUnladenTravelTimes();
        }
    }

    /**
     * For each worker, joins the steps of its moves in assigned order and requires each step to
     * end exactly when the next one starts.
     */
    private void validateMoveStepTimeline() {
        for (IAscWorker worker : _model.getWorkers()) {
            List<IAscMoveStep> steps = new LinkedList<>();
            for (IAscMove move : worker.getAssignedMoves()) {
                // exclude in-progress moves
                if (!move.isMoveInProgress()) {
                    steps.addAll(move.getMoveSteps());
                }
            }

            // Without this guard, a worker with no planned steps would make it.next() throw
            // NoSuchElementException.
            if (steps.isEmpty()) {
                continue;
            }

            Iterator<IAscMoveStep> it = steps.iterator();
            IAscMoveStep prevStep = it.next();
            while (it.hasNext()) {
                IAscMoveStep currentStep = it.next();
                assertTrue("move steps start and end times must fill the timeline: " + prevStep,
                        prevStep.getEndTime().equals(currentStep.getStartTime()));
                prevStep = currentStep;
            }
        }
    }

    protected void validateNoCollisions() {
        AscidCollisionFinder collisionFinder = new AscidCollisionFinder(_model);
        // The number returned is reported in the message, so a failure shows how many collisions
        // were found.
        int collisionCount = collisionFinder.findCollisions();

        assertTrue("collisions detected (" + collisionCount + ")", collisionCount == 0);
    }

    protected void validateNoFallbackStrategy() {
        assertFalse("fallback strategy was activated", _model.containsOptionalProperty("FALLBACK_STRATEGY_ACTIVATED", Boolean.class));
    }

    /**
     * Recomputes each planned move's unladen step duration with the move-time calculator and
     * compares it with the duration in the model.
     */
    protected void validateUnladenTravelTimes() {
        IMoveTimeCalculator<IAscWorker, IAscMove> calculator = (IMoveTimeCalculator) _calculators.getByName(IMoveTimeCalculator.NAME_KEY);
        for (IAscWorker worker : _model.getWorkers()) {
            IAscMove previousMove = null;
            for (IAscMove move : worker.getAssignedMoves()) {
                // skip in-progress move
                if (move.isMoveInProgress()) {
                    // An in-progress move is not checked, but it still becomes the previous move,
                    // so its set time is counted in the next move's expected time.
                    previousMove = move;
                    continue;
                }
                // verify just that the times for the unladen steps matched what the calculator said they should be
                IAscMoveStep unladenStep = move.getMoveStep("Unladen");
                assertNotNull("cannot locate unladen step: " + move, unladenStep);
                IAscWaypoint startWaypoint = unladenStep.getStartWaypoint();
                IAscWaypoint endWaypoint = unladenStep.getEndWaypoint();
                double moveUnladenTime = calculator.getUnladenTravelTime(worker, startWaypoint, endWaypoint);
                if (previousMove != null) {
                    // After the first move, the expected time is the unladen travel time plus the
                    // previous move's set time, for example 42.4 + 10.0 = 52.4.
                    moveUnladenTime += calculator.getSetTime(worker, previousMove);
                }
                int actualTime = unladenStep.getDuration();
                // A tolerance of one unit allows for the integer duration: with an expected 52.4,
                // an actual 53 gives 0.6 and passes, while 54 gives 1.6 and fails.
                double absDiff = Math.abs(moveUnladenTime - actualTime);
                previousMove = move;
                assertTrue("unladen travel time returned by the model is incorrect " +
                        "[expected=" + moveUnladenTime + ", actual=" + actualTime + "]: " + unladenStep, absDiff <= 1.0);
            }
        }
    }

    protected void validateNoIdleTimeAtSequenceEnd() {
        // if the very last move step of a worker's last move is an idle step, then its duration must be 0
        for (IAscWorker worker : _model.getWorkers()) {
            List<IAscMove> assignedMoves = worker.getAssignedMoves();
            if (!assignedMoves.isEmpty()) {
                IAscMove lastMove = assignedMoves.get(assignedMoves.size() - 1);
                List<IAscMoveStep> steps = lastMove.getMoveSteps();
                IAscMoveStep lastStep = steps.get(steps.size() - 1);
                // Only the last step of the worker's last move is checked; idle steps elsewhere in
                // the sequence may have any duration.
                if ("Idle".equals(lastStep.getOperationType().getNameKey())) {
                    assertTrue("if the idle step is at the end of the last move, it should have 0 duration",
                            lastStep.getDuration() == 0);
                }
            }
        }
    }

    /**
     * None of these three checks is run by doAssertProtected, so a caller must invoke this method
     * to apply them.
     */
    public void doOptionalAsserts() {
        validateNoFallbackStrategy();
        validateNoCollisions();
        validateNoIdleTimeAtSequenceEnd();
    }

    public Collection<Throwable> getAssertions() {
        // Copies the collected failures into a new list, so changes the caller makes to it do not
        // alter this collector's own records.
        return new ArrayList<>(getFailures());
    }
}
