/*
 * Extends the ascid result checks for carmg. After the inherited assertions it adds a collision
 * check and a fallback-strategy check, and it replaces the unladen travel-time check. All of these
 * read the _model and _calculators passed to the constructor.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.id.AscidResultsAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.CarmgCollisionFinder;

public class CarmgResultsAssertions extends AscidResultsAssertions {

    public CarmgResultsAssertions(final IAscModel inModel, final IAscCalculators inCalculators) {
        super(inModel, inCalculators);
    }

    @Override
    protected void doAssertProtected() {
        // The inherited checks run first, then the collision and fallback-strategy checks.
        super.doAssertProtected();
        validateNoCollisions();
        validateNoFallbackStrategy();
    }

    @Override
    protected void validateUnladenTravelTimes() {
        // Looks up the move time calculator by its name key; it supplies the expected duration of
        // each unladen step.
        IMoveTimeCalculator<IAscWorker, IAscMove> calculator =
                _calculators.getByName(IMoveTimeCalculator.NAME_KEY);
        // For each worker, walks the assigned moves and skips moves in progress. For every other
        // move it compares the unladen step's duration with the calculator's time between that
        // step's own start and end waypoints. A difference of at most 1 passes: expected 12.6
        // against actual 13 passes, while 11.5 against 13 fails.
        for (IAscWorker worker : _model.getWorkers()) {
            IAscMove previousMove = null;
            for (IAscMove move : worker.getAssignedMoves()) {
                if (move.isMoveInProgress()) {
                    // Ongoing moves are skipped.
                    previousMove = move;
                    continue;
                }
                IAscMoveStep unladenStep = move.getMoveStep("Unladen");
                // A move without an "Unladen" step fails the assertion rather than being skipped.
                assertNotNull("cannot locate unladen step: " + move, unladenStep);
                IAscWaypoint startWaypoint = unladenStep.getStartWaypoint();
                IAscWaypoint endWaypoint = unladenStep.getEndWaypoint();
                double moveUnladenTime = calculator.getUnladenTravelTime(worker, startWaypoint, endWaypoint);
                int actualTime = unladenStep.getDuration();
                double absDiff = Math.abs(moveUnladenTime - actualTime);
                previousMove = move;
                assertTrue("unladen travel time returned by the model is incorrect [expected="
                        + moveUnladenTime + ", actual=" + actualTime + "]: " + unladenStep,
                        absDiff <= 1);
            }
        }
    }

    @Override
    protected void validateNoCollisions() {
        // Fails if CarmgCollisionFinder reports any collision in the scheduled model.
        assertFalse("collisions were detected", new CarmgCollisionFinder(_model).collisionsExist());
    }
}
