/*
 * Estimates timings for a CARMG assignment as four job steps in a fixed order: empty travel to the
 * origin, pickup at the origin, laden travel to the destination and dropoff at the destination.
 * getJobSteps builds these steps and asks getJobStepDuration for each one. It chains start times
 * so that each step begins when the previous one ends, and reviseJobSteps later shifts that chain
 * to a new event time. Durations are a hoist time for the two stationary steps and a row-distance
 * travel time for the two moving steps, scaled by a random deviation. Speed and hoist time come
 * from CHE attributes, or from class defaults when those are absent.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CarmgJobStepServiceAgent extends AbstractSimulationAgent implements ICheJobStepServiceAgent {

	public static final String SERVICE_NAME = "CARMG_JOB_STEP_SERVICE";

    /**
     * Step ids for the four steps; getJobStepDuration, isAtOriginToCollect and isAtDestToDrop
     * compare getStepId() against these with equals.
     */
    public static final String EMPTY_TO_ORIGIN = "EMPTY_TO_ORIGIN";
    public static final String EMPTY_AT_ORIGIN = "EMPTY_AT_ORIGIN";
    public static final String LADEN_TO_DEST = "LADEN_TO_DEST";
    public static final String LADEN_AT_DEST = "LADEN_AT_DEST";

	public CarmgJobStepServiceAgent() {
		super(SERVICE_NAME);
	}

    @Override
    @NotNull
    public List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inAssignmentStartTime) {
        // Start from the later of the given start time and the assignment's own start time
        long runningTime = inAssignmentStartTime > inAssignment.getStartTime() ? inAssignmentStartTime : inAssignment.getStartTime();

        List<SimJobStep> jobSteps = new ArrayList<SimJobStep>();
        SimBin cheLocation = inAssignment.getChe().getLocation();
        SimBin originLocation = inAssignment.getOrigin();
        // Uses SimBin.equals; when true, the positioning step is still added to the list but gets
        // zero duration without calling getJobStepDuration, so no deviation is drawn for it.
        boolean cheIsAtOrigin = originLocation.equals(cheLocation);

        SimJobStep nextStep = new SimJobStep(inAssignment, EMPTY_TO_ORIGIN);

        // Positioning CARMG.
        Long estimatedDuration = (cheIsAtOrigin ? 0L : getJobStepDuration(inAssignment, nextStep));
        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);
        // runningTime accumulates durations: from a start of 120 with positioning 10, pickup 35
        // and travel 8, the four steps start at 120, 130, 165 and 173.
        runningTime += estimatedDuration;

        nextStep = new SimJobStep(inAssignment, EMPTY_AT_ORIGIN);

        // Pickup
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;
        nextStep = new SimJobStep(inAssignment, LADEN_TO_DEST);

        // Moving Carmg to destination
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;
        nextStep = new SimJobStep(inAssignment, LADEN_AT_DEST);

        // Dropoff
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);

        // The list always holds exactly four steps in this order; the final duration is not added
        // to runningTime because no step follows it.
        return jobSteps;
    }

    @Override
    public void reviseJobSteps(SimAssignment inAssignment, long inEventTime) {
        // Only start times change, and each projected step keeps its stored duration; durations 0,
        // 35 and 8 from event 200 give start times 200, 200 and 235.
        long runningTime = inEventTime;

        for (SimJobStep step : inAssignment.getProjectedSteps()) {
            step.setEstimatedStartTime(runningTime);
            runningTime += step.getEstimatedDuration();
        }
    }

    @Nullable
    @Override
    public SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment) {
        // Returns null for every id and assignment.
        return null;
    }

    @Override
    public long getJobStepDuration(SimAssignment inAssignment, SimJobStep inJobStep) {
        SimBin fromBin = null;
        SimBin fromBlock = null;
        SimBin toBin = null;
        SimBin toBlock = null;
        SimChe theCarmg = inAssignment.getChe();
        Double duration;

	    // The two at-location steps cost only the hoist time, with no distance involved; with no
	    // carmgHoistDuration attribute and a deviation of 0, the result is 35.
	    if (EMPTY_AT_ORIGIN.equals(inJobStep.getStepId()) || LADEN_AT_DEST.equals(inJobStep.getStepId())) {
            duration = (double) getCarmgHoistDuration(theCarmg);
        } else {
            // EMPTY_TO_ORIGIN : from = che's current location to = assignment's origin
            // LADEN_TO_DEST : from = assignment's origin to = assignment's destination
            if (EMPTY_TO_ORIGIN.equals(inJobStep.getStepId())) {
                fromBin = inAssignment.getChe().getLocation();
                fromBlock = fromBin.getBlock();
                toBin = inAssignment.getOrigin();
                toBlock = toBin.getBlock();
            } else if (LADEN_TO_DEST.equals(inJobStep.getStepId())) {
                fromBin = inAssignment.getOrigin();
                fromBlock = fromBin.getBlock();
                toBin = inAssignment.getDestination();
                toBlock = toBin.getBlock();
            }

            // The move kind is read from the first assigned work item's workMoveKind attribute, so
            // at least one work item must be assigned; it filters which transfer zone associations
            // apply below.
            WiMoveKindEnum moveKind = (WiMoveKindEnum) inAssignment.getAssignedWork().get(0).getAttribute("workMoveKind");

            // If during its movement CARMG have to pass a TransferZone then we should reassign
            if (fromBlock != null && !fromBlock.isCarmg() && !fromBlock.isTZ()) {
                for (SimTransferZoneAssociation tza : toBlock.getTransferZoneAssociations()) {
                    List<WiMoveKindEnum> moveKinds = (List<WiMoveKindEnum>)tza.getAttribute("tzaMoveKindsAllowed");

                    if (!moveKinds.contains(moveKind)) {
                        continue;
                    }

                    // CARMG will arrive at the TransferZone instead of targetBin
                    fromBlock = tza.getTransferBin();
                }

                // From here the row lookup uses the chosen transfer bin, or the block itself if no
                // association matched, so its own locRowIndex attribute is what gets read.
                fromBin = fromBlock;
            }

            // Same scan for the end side, with the same rule that the last matching association
            // wins.
            if (toBlock != null && !toBlock.isCarmg() && !toBlock.isTZ()) {
                for (SimTransferZoneAssociation tza : fromBlock.getTransferZoneAssociations()) {
                    List<WiMoveKindEnum> moveKinds = (List<WiMoveKindEnum>)tza.getAttribute("tzaMoveKindsAllowed");

                    if (!moveKinds.contains(moveKind)) {
                        continue;
                    }

                    // CARMG will arrive at the TransferZone instead of targetBin
                    toBlock = tza.getTransferBin();
                }

                toBin = toBlock;
            }

            // Taken from the carmgSpeed attribute, or DEFAULT_CARMG_SPEED when that attribute is
            // unset.
            double carmgSpeed = getCarmgSpeed(theCarmg);

            // Movement time is computed from the row distance; within the same block a missing
            // row index falls back to the block's first/last bay
            if (fromBlock.getId().equals(toBlock.getId())) {
                Integer fromRow = (Integer) fromBin.getAttribute("locRowIndex");
                fromRow = fromRow == null ? (Integer)fromBlock.getAttribute("locBlockFirstBay") : fromRow;
                Integer toRow = (Integer) toBin.getAttribute("locRowIndex");
                toRow = toRow == null ? (Integer)toBlock.getAttribute("locBlockLastBay") : toRow;
                // For example, rows 3 and 7 give a distance of 4, so 4*6 = 24 divided by the
                // default speed 3.25 is about 7.38 before deviation.
                int rowDistance = Math.abs(toRow - fromRow);
                // 1) Bay -> Twenties coefficient is 6
                duration = (rowDistance * 6) / carmgSpeed;
            } else {
                // Across blocks there is no first/last bay fallback, so both bins need
                // locRowIndex; unboxing a null Integer in the subtraction throws.
                Integer fromRow = (Integer) fromBin.getAttribute("locRowIndex");
                Integer toRow = (Integer) toBin.getAttribute("locRowIndex");
                int rowDistance = Math.abs(toRow - fromRow);
                duration = (rowDistance * 6) / carmgSpeed;
            }
        }

        // Deviation
        double x = RandomDeviationServiceAgent.getDeviation();
        LOGGER.debug(
                "CarmgJobStepServiceAgent.getJobStepDuration: Assignment[" + inAssignment +
                        "] jobStep[" + inJobStep.getStepId() + "] duration=" + duration.longValue() +
                        " deviation=" + x + " duration*(1+x)=" + ((long)(duration * (1 + x)))
        );

        // The duration is scaled by (1 + x), and the cast truncates toward zero: 7.38 with x = 0.1
        // becomes 8.12 and is returned as 8.
        return (long)(duration * (1 + x));
    }

    /**
     * Both interchange methods return the same -1 whatever the assignment.
     */
    @Override
    public long getInterchangeTimeAtOrigin(SimAssignment inAssignment) {
        // -1: no interchange time for CARMG
        return -1;
    }

    @Override
    public long getInterchangeTimeAtDestination(SimAssignment inAssignment) {
        // -1: no interchange time for CARMG
        return -1;
    }

    @Override
    public boolean isAtOriginToCollect(SimJobStep inJobStep) {
        // A null step counts as not collecting; otherwise only the EMPTY_AT_ORIGIN step is the
        // pickup.
        if (inJobStep == null) return false;
        return EMPTY_AT_ORIGIN.equals(inJobStep.getStepId());
    }

    @Override
    public boolean isAtDestToDrop(SimJobStep inJobStep) {
        // A null step counts as not dropping; otherwise only the LADEN_AT_DEST step is the
        // dropoff.
        if (inJobStep == null) return false;
        return LADEN_AT_DEST.equals(inJobStep.getStepId());
    }

    @NotNull
    private static Boolean isCarmgBlock(SimBin inBin) {
        // Compared by reference against Boolean.TRUE; autoboxed true values are that same
        // instance.
        return inBin.getAttribute("isCarmg") != null && inBin.getAttribute("isCarmg") == Boolean.TRUE;
    }

    private static double getCarmgSpeed(SimChe inCarmg) {
        // Cast to Double, so the attribute must hold a Double when present.
        Double carmgSpeed = (Double)inCarmg.getAttribute("carmgSpeed");

        if (carmgSpeed == null) {
            carmgSpeed = DEFAULT_CARMG_SPEED;

            LOGGER.trace("CARMG speed was not set for CARMG[" + inCarmg.getId() + "]. Use default [" + DEFAULT_CARMG_SPEED + " m/s]  instead");
        }

        return carmgSpeed;
    }

    private static long getCarmgHoistDuration(SimChe inCarmg) {
        // Cast to Long, so the attribute must hold a Long when present; the same value is used for
        // both pickup and dropoff.
        Long carmgHoistDuration = (Long)inCarmg.getAttribute("carmgHoistDuration");

        if (carmgHoistDuration == null) {
            carmgHoistDuration = DEFAULT_CARMG_HOIST_DURATION;

            LOGGER.trace("CARMG hoist duration was not set for CARMG[" + inCarmg.getId() + "]. " +
                    "Use default [" + DEFAULT_CARMG_HOIST_DURATION + " sec] instead");
        }

        return carmgHoistDuration;
    }

    //----------- Private members -----------

    private static final Logger LOGGER = Logger.getLogger(CarmgJobStepServiceAgent.class);
    /**
     * Defaults used when the CHE lacks the matching attribute; the log messages give speed in
     * metres per second.
     */
    private static final double DEFAULT_CARMG_SPEED = 3.25;
    private static final long DEFAULT_CARMG_HOIST_DURATION = 35; // seconds
}
