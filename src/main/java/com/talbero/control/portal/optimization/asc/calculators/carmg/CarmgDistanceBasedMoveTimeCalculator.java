/*
 * Estimates move times for a crane whose gantry and trolley travel at the same time, so each leg
 * costs the larger of the two times. Gantry distance comes from the inherited bay spacing and
 * trolley distance from cell spacing. Each distance is turned into a time by the inherited
 * calculateTime with the worker's average velocity, which for the gantry is laden or unladen.
 */
package com.talbero.control.portal.optimization.asc.calculators.carmg;

import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Move time calculator where gantry and trolley travel happen at the same time, so the travel time is the longer of the two.
 * Unladen moves between waypoints in the same transfer zone need no trolley travel.
 */
public class CarmgDistanceBasedMoveTimeCalculator extends DistanceBasedMoveTimeCalculator {

	private static final Logger LOGGER = Logger.getLogger(CarmgDistanceBasedMoveTimeCalculator.class);

	@Override
	public double getUnladenTravelTime(@NotNull IAscWorker inWorker, @NotNull IAscWaypoint inFromWaypoint, @NotNull IAscWaypoint inToWaypoint) {
		boolean waypointsInSameTz = areWayPointsInSameTz(inFromWaypoint, inToWaypoint);
		// When both waypoints are in the transfer zone of one block, the cell comparison is
		// skipped and trolley time is zero; otherwise trolleying counts only if the cell
		// coordinates differ.
		boolean isTrollyingRequired = waypointsInSameTz ? Boolean.FALSE : isTrollyingRequired(inFromWaypoint, inToWaypoint);
		// With a zero trolley term, the maximum is the gantry time alone whenever that time is
		// non-negative.
		return getTravelTime(getUnladenGantryTime(inFromWaypoint, inToWaypoint, inWorker), isTrollyingRequired ? getTrolleyTime(inFromWaypoint, inToWaypoint, inWorker) : 0.0);
	}

	@Override
	public double getLadenCarryTime(@NotNull IAscWorker inWorker, @NotNull IAscMove inMove) {
		// Laden moves always add the trolley term, even within a transfer zone.
		return getTravelTime(getLadenGantryTime(inMove.getStartWaypoint(), inMove.getEndWaypoint(), inWorker),
				getTrolleyTime(inMove.getStartWaypoint(), inMove.getEndWaypoint(), inWorker));
	}

	protected double getLadenGantryTime(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint, @NotNull IAscWorker inWorker) {
		return calculateTime(getMetersToGantry(inStartWaypoint, inEndWaypoint), inWorker.getKinematicConstants().getAverageLadenGantryVelocity());
	}

	protected double getUnladenGantryTime(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint, @NotNull IAscWorker inWorker) {
		return calculateTime(getMetersToGantry(inStartWaypoint, inEndWaypoint), inWorker.getKinematicConstants().getAverageUnladenGantryVelocity());
	}

	protected double getTrolleyTime(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint, @NotNull IAscWorker inWorker) {
		return calculateTime(getMetersToTrolley(inStartWaypoint, inEndWaypoint), inWorker.getKinematicConstants().getAverageTrolleyVelocity());
	}

	protected double getTravelTime(double inGantryTime, double inTrollyTime) {
		// Example: a 20 s gantry leg and an 8 s trolley leg give 20 s, because the motions overlap
		// instead of adding up.
		return Math.max(inGantryTime, inTrollyTime);
	}

	protected boolean areWayPointsInSameTz(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint) {
			// The start waypoint's block name must be non-null when both waypoints are in a
			// transfer zone, because equals is called on it.
			return inStartWaypoint.isInTransferZone() && inEndWaypoint.isInTransferZone()
			&& inStartWaypoint.getCoordinates().getBlockName().equals(inEndWaypoint.getCoordinates().getBlockName());
	}

	protected double getMetersToGantry(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint) {
		return getMetersBetweenBays(inStartWaypoint, inEndWaypoint);
	}

	protected double getMetersToTrolley(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint) {
		return getMetersBetweenCells(inStartWaypoint, inEndWaypoint);
	}

	protected boolean isTrollyingRequired(@NotNull IAscWaypoint inStartWaypoint, @NotNull IAscWaypoint inEndWaypoint) {
		// Relies on the inherited approximate comparison, so cells that are nearly equal add no
		// trolley leg.
		return !areCellCoordsApproximatelyEqual(inStartWaypoint, inEndWaypoint);
	}

}
