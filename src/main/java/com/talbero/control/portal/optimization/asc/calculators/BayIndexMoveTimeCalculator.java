/*
 * Estimates crane timings from the distance in bay indices between waypoints: unladen travel,
 * laden carry and idle cutoff scale linearly with that distance, while lift and set are fixed
 * per-instance constants. Every distance goes through getBayDiff, so the results depend only on
 * bay indices, never on row or tier. The four rates are fixed at construction and are the only
 * state.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import org.jetbrains.annotations.NotNull;

public class BayIndexMoveTimeCalculator extends AbstractAscCalculator implements IMoveTimeCalculator<IAscWorker, IAscMove>
{
    /**
     * Constructor. Uses default values.
     */
    public BayIndexMoveTimeCalculator()
    {
        // Maps in order to laden 5 s per bay, unladen 4 s per bay, lift 23 s and set 15 s.
        this(5, 4, 23.0, 15.0);
    }


    /**
     * Constructor.
     * @param inLadenSecondsPerBay
     * @param inUnladenSecondsPerBay
     * @param inLiftTimeConstant
     * @param inSetTimeConstant
     */
    public BayIndexMoveTimeCalculator(double inLadenSecondsPerBay, double inUnladenSecondsPerBay, double inLiftTimeConstant, double inSetTimeConstant)
    {
        _ladenSecondsPerBay = inLadenSecondsPerBay;
        _unladenSecondsPerBay = inUnladenSecondsPerBay;
        _liftTimeConstant = inLiftTimeConstant;
        _setTimeConstant = inSetTimeConstant;
    }


    public double getCraneIdleCutoffTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove)
    {
        // Measures from the move's end back to the worker's home waypoint, so the cutoff is the
        // time for an empty trip home and back.
        int bayDiff = getBayDiff(inMove.getEndWaypoint(), inWorker.getHomeWaypoint());
        // Example: end at bay 10, home at bay 4, unladen rate 4 gives 2 * 4 * 6 = 48 seconds.
        return 2.0d * _unladenSecondsPerBay * bayDiff;
    }

    public boolean isAssignable(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove)
    {
        return inWorker.isAccessible(inMove.getStartWaypoint()) && inWorker.isAccessible(inMove.getEndWaypoint());
    }

    public double getUnladenTravelTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove1, @NotNull IAscMove inMove2)
    {
        // Uses the gap from where the first move ends to where the second move starts, which is
        // the empty repositioning between them.
        int bayDiff = getBayDiff(inMove1.getEndWaypoint(), inMove2.getStartWaypoint());
        return _unladenSecondsPerBay * bayDiff;
    }

    public double getUnladenTravelTime(@NotNull IAscWorker inWorker, @NotNull IAscWaypoint inFromWaypoint, @NotNull IAscWaypoint inToWaypoint)
    {
        int bayDiff = getBayDiff(inFromWaypoint, inToWaypoint);
        return _unladenSecondsPerBay * bayDiff; 
    }
    public double getLiftTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove)
    {
        // Ignores the worker and the move; every lift costs the same.
        return _liftTimeConstant;
    }

    public double getSetTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove)
    {
        return _setTimeConstant;
    }

    public double getLadenCarryTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove)
    {
        int bayDiff = getBayDiff(inMove.getStartWaypoint(), inMove.getEndWaypoint());
        // Example: from bay 3 to bay 8 at 5 s per bay gives 25 seconds.
        return _ladenSecondsPerBay * bayDiff;
    }

    private static int getBayDiff(IAscWaypoint inWaypoint1, IAscWaypoint inWaypoint2)
    {
        // Takes the absolute value so direction does not matter; bays 2 and 7 give 5 either way.
        return Math.abs(inWaypoint1.getCoordinates().getBayIndex() - inWaypoint2.getCoordinates().getBayIndex());
    }

    private final double _ladenSecondsPerBay;
    private final double _unladenSecondsPerBay;
    private final double _liftTimeConstant;
    private final double _setTimeConstant;
}
