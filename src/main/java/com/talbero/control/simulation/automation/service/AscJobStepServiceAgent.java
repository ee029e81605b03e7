/*
 * Estimates how long an ASC takes for each of four fixed stages of an assignment: travel empty to
 * the origin, hoist at the origin, travel laden to the destination, and hoist at the destination.
 * It lays those stages end to end on the simulation clock. getJobSteps builds the four SimJobSteps
 * in that order, asks getJobStepDuration for each one and chains their start times, and
 * reviseJobSteps later re-chains the same durations from a new event time. getJobStepDuration
 * charges one hoist cycle for the two stationary steps. For the travel steps it charges a row gap
 * times 6 divided by crane speed, with the rows chosen by block type, transfer-zone association
 * and move kind. Every duration is scaled by a random deviation before it is truncated to a long.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimTransferZoneAssociation;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.Math.abs;

/**
 * ASC Job Step (Job Duration) service
 *
 */
@SuppressWarnings("unchecked")
public class AscJobStepServiceAgent
        extends AbstractSimulationAgent
        implements ICheJobStepServiceAgent


{
    public AscJobStepServiceAgent ()

    {

        // Registers under SERVICE_NAME, the key that AscLTSchedulerServiceAgent uses to fetch this
        // agent from the controller.
        super(SERVICE_NAME);
    }

    /**
     * Always returns exactly four steps in the order EMPTY_TO_ORIGIN, EMPTY_AT_ORIGIN,
     * LADEN_TO_DEST, LADEN_AT_DEST, and each step starts where the previous one ends. Every call
     * to getJobStepDuration draws its own deviation, so repeated calls can give different
     * durations.
     */
    @Override
    @NotNull
    public List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inAssignmentStartTime)
    {
        // Steps never start before the assignment's own start time: a call with 100 for an
        // assignment starting at 120 begins at 120.
        long runningTime = inAssignmentStartTime > inAssignment.getStartTime() ?
                inAssignmentStartTime : inAssignment.getStartTime();

        List<SimJobStep> jobSteps = new ArrayList<SimJobStep>();

        SimBin cheLocation = inAssignment.getChe().getLocation();
        SimBin originLocation = inAssignment.getOrigin();
        // Relies on SimBin.equals. A match sets the first step to zero without calling
        // getJobStepDuration, so no deviation is drawn for that step.
        boolean cheIsAtOrigin = originLocation.equals(cheLocation);

        SimJobStep nextStep = new SimJobStep(inAssignment, EMPTY_TO_ORIGIN);

        Long estimatedDuration = cheIsAtOrigin ? 0 : getJobStepDuration(inAssignment, nextStep);

        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);
        runningTime += estimatedDuration;

        nextStep = new SimJobStep(inAssignment, EMPTY_AT_ORIGIN);
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);

        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);
        runningTime += estimatedDuration;
        nextStep = new SimJobStep(inAssignment, LADEN_TO_DEST);
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        jobSteps.add(nextStep);
        runningTime += estimatedDuration;
        nextStep = new SimJobStep(inAssignment, LADEN_AT_DEST);
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        nextStep.setEstimatedStartTime(runningTime);
        // The last step's duration is not added to runningTime, because no further step needs a
        // start time.
        jobSteps.add(nextStep);
        return jobSteps;
    }

    /**
     * Keeps every projected step's duration and only shifts start times, so the first step begins
     * at inEventTime. For example, durations 10, 35 and 20 from time 500 give starts 500, 510 and
     * 545.
     */
    @Override
    public void reviseJobSteps(SimAssignment inAssignment, long inEventTime)
    {
        long runningTime = inEventTime;
        for (SimJobStep step : inAssignment.getProjectedSteps())
        {
            step.setEstimatedStartTime(runningTime);
            runningTime = runningTime + step.getEstimatedDuration();
        }
    }

    @Nullable
    @Override
    public SimJobStep getJobStepForSimStepId(String inSimStepId,
                                             SimAssignment inAssignment)
    {
        // Always returns null; this agent looks up no step by id.
        return null;
    }

    /**
     * This and the three predicates below only compare the step id with one constant, and a null
     * step gives false.
     */
    public boolean isToOriginToCollect(SimJobStep inStep)
    {
        if (inStep == null)
        {
            return false;
        }
        return EMPTY_TO_ORIGIN.equals(inStep.getStepId());
    }

    @Override
    public boolean isAtOriginToCollect(SimJobStep inStep)
    {
        if (inStep == null)
        {
            return false;
        }
        return EMPTY_AT_ORIGIN.equals(inStep.getStepId());
    }

    public boolean isToDestToDrop(SimJobStep inStep)
    {
        if (inStep == null)
        {
            return false;
        }
        return LADEN_TO_DEST.equals(inStep.getStepId());
    }

    @Override
    public boolean isAtDestToDrop(SimJobStep inStep)
    {
        if (inStep == null)
        {
            return false;
        }
        return LADEN_AT_DEST.equals(inStep.getStepId());
    }

    @Override
    public long getJobStepDuration(SimAssignment inAssignment,  SimJobStep inJobStep)
    {

        SimBin fromBin = null;
        SimBin fromBlock = null;
        SimBin toBin = null;
        SimBin toBlock = null;
        Double duration = 0.0;

        SimChe theAsc = inAssignment.getChe();

        // Stationary steps ignore location and cost one hoist cycle: the crane's ascHoistDuration
        // attribute, or 35 when it is unset.
        if(EMPTY_AT_ORIGIN.equals(inJobStep.getStepId()) || LADEN_AT_DEST.equals(inJobStep.getStepId())){
            duration = (double) getAscHoistDuration(theAsc);
        }
        else{
            // Travel empty goes from the CHE's current bin to the origin; travel laden goes from
            // the origin to the destination.
            if(EMPTY_TO_ORIGIN.equals(inJobStep.getStepId())){
                fromBin = inAssignment.getChe().getLocation();
                fromBlock = fromBin.getBlock();
                toBin = inAssignment.getOrigin();
                toBlock = toBin.getBlock();
            }
            else if(LADEN_TO_DEST.equals(inJobStep.getStepId())){
                fromBin = inAssignment.getOrigin();
                fromBlock = fromBin.getBlock();
                toBin = inAssignment.getDestination();
                toBlock = toBin.getBlock();
            }

            // The move kind is read only from the first assigned work's workMoveKind attribute. It
            // selects which transfer-zone associations apply below.
            WiMoveKindEnum moveKind = (WiMoveKindEnum)inAssignment.getAssignedWork().get(0).getAttribute("workMoveKind");

            // Figure out if need to get from Column TZ to From Bin or to Column TZ from To Bin

            if(fromBlock != null){
                // When the source block is neither ASC nor a transfer zone, travel is measured
                // from a transfer bin instead. The loop keeps the last association on the target
                // block that allows this move kind, and that bin also replaces fromBin. If none
                // match, fromBlock is unchanged.
                if(!(fromBlock.isAsc() || fromBlock.isTZ())){
                    for(SimTransferZoneAssociation tza : toBlock.getTransferZoneAssociations()){
                        List<WiMoveKindEnum> moveKinds  = (List<WiMoveKindEnum>) tza.getAttribute("tzaMoveKindsAllowed");
                        if (moveKinds.contains(moveKind)){
                            fromBlock = tza.getTransferBin();
                        }
                    }
                    fromBin = fromBlock;
                }
            }

            if(toBlock != null){
                if(!(toBlock.isAsc() || toBlock.isTZ())){
                    // Mirrors the step above for the target, searching the source block's
                    // associations. fromBlock here may already be the transfer bin chosen above.
                    for(SimTransferZoneAssociation tza : fromBlock.getTransferZoneAssociations()){
                        List<WiMoveKindEnum> moveKinds  = (List<WiMoveKindEnum>) tza.getAttribute("tzaMoveKindsAllowed");
                        if (moveKinds.contains(moveKind)){
                            toBlock = tza.getTransferBin();
                        }
                    }
                    toBin = toBlock;
                }
            }

            // Uses the crane's ascSpeed attribute, or 3.25 when it is unset.
            double ascSpeed = getAscSpeed(theAsc);               // in m/s

                // If from and to bins in same block - distance will be bay distance between from and to bins else from and to grid from transfer zone to bin
            if(fromBlock.getId().equals(toBlock.getId())) {
                Integer fromRow = (Integer) fromBin.getAttribute("locRowIndex");         // get row number from which to start horizontal move
                fromRow = (fromRow == null) ? (Integer) fromBlock.getAttribute("locBlockFirstBay") : fromRow;

                Integer toRow = (Integer) toBin.getAttribute("locRowIndex");         // get row number at end of horizontal move
                toRow = (toRow == null) ? (Integer) toBlock.getAttribute("locBlockLastBay") : toRow;

                // For bins in the same block, the cost is the row gap times 6 over speed, with a
                // missing source row read as the first bay and a missing target row as the last
                // bay. Example: rows 4 to 10 at speed 3.25 give 6*6/3.25 ≈ 11.08 before deviation.
                duration = abs(toRow - fromRow) * 6 / ascSpeed;
            }
            else {
                // For different blocks with no column-side transfer zone, only movement inside one
                // block is counted. It runs from the current row to the end named by the first
                // association that allows this move kind: ROWHIGH means the last bay, ROWLOW the
                // first bay. If no association matches, duration stays 0.
                if( !(isColumnTzBlock(fromBlock) || isColumnTzBlock(toBlock))){ // No Column TZ in either block
                    // Source is an ASC block, so the move is measured in the source block using
                    // the target block's associations. A missing current row defaults to the end
                    // opposite the target bay, so the whole block length is counted.
                    if(isASCBlock(fromBlock)){ // get row number from which to start horizontal move

                        for(SimTransferZoneAssociation tza : toBlock.getTransferZoneAssociations()){ // loop to determine farthest bay from which to start
                            List<WiMoveKindEnum> moveKinds  = (List<WiMoveKindEnum>) tza.getAttribute("tzaMoveKindsAllowed");
                            if (moveKinds.contains(moveKind)){
                                if (tza.getAssociationType().equals(SimTransferZoneAssociation.AssociationType.ROWHIGH)){
                                    Integer lastRow = (Integer) fromBlock.getAttribute("locBlockLastBay");
                                    Integer currentRow = (Integer) fromBin.getAttribute("locRowIndex");
                                    currentRow = (currentRow == null) ? (Integer) fromBlock.getAttribute("locBlockFirstBay") : currentRow;
                                    duration = abs(lastRow - currentRow) * 6 / ascSpeed;
                                    break;
                                } else
                                if (tza.getAssociationType().equals(SimTransferZoneAssociation.AssociationType.ROWLOW)){
                                    Integer firstRow = (Integer) fromBlock.getAttribute("locBlockFirstBay");
                                    Integer currentRow = (Integer) fromBin.getAttribute("locRowIndex");
                                    currentRow = (currentRow == null) ? (Integer) fromBlock.getAttribute("locBlockLastBay") : currentRow;
                                    duration = abs(currentRow - firstRow) * 6 / ascSpeed;
                                    break;
                                }
                            }
                        }
                    }
                    else{ // get row number at end of horizontal move
                        // Otherwise the move is measured in the target block using the source
                        // block's associations. Here a missing row defaults to 0 for ROWHIGH but
                        // to the last bay for ROWLOW.
                        for(SimTransferZoneAssociation tza : fromBlock.getTransferZoneAssociations()){ // loop to determine farthest bay from which to start
                            List<WiMoveKindEnum> moveKinds  = (List<WiMoveKindEnum>) tza.getAttribute("tzaMoveKindsAllowed");
                            if (moveKinds.contains(moveKind)){
                                if (tza.getAssociationType().equals(SimTransferZoneAssociation.AssociationType.ROWHIGH)){
                                    Integer lastRow = (Integer) toBlock.getAttribute("locBlockLastBay");
                                    Integer currentRow = (Integer) toBin.getAttribute("locRowIndex");
                                    currentRow = (currentRow == null) ? 0 : currentRow;
                                    duration = Math.abs(lastRow - currentRow) * 6 / ascSpeed;
                                    break;
                                } else
                                if (tza.getAssociationType().equals(SimTransferZoneAssociation.AssociationType.ROWLOW)){
                                    Integer firstRow = (Integer) toBlock.getAttribute("locBlockFirstBay");
                                    Integer currentRow = (Integer) toBin.getAttribute("locRowIndex");
                                    currentRow = (currentRow == null) ? (Integer) toBlock.getAttribute("locBlockLastBay") : currentRow;
                                    duration = abs(currentRow - firstRow) * 6 / ascSpeed;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // With a column-side transfer zone in either block, the plain row gap between
                    // the two bins is used, with no fallback for missing rows.
                    Integer fromRow = (Integer) fromBin.getAttribute("locRowIndex");         // get row number from which to start horizontal move
                    Integer toRow = (Integer) toBin.getAttribute("locRowIndex");         // get row number at end of horizontal move

                    duration = Math.abs(toRow - fromRow) * 6 / ascSpeed;
                }
            }
        }
                // Adjust duration based on random deviation
        double x = RandomDeviationServiceAgent.getDeviation();

        LOGGER.debug("AscJobStepServiceAgent.getJobStepDuration: Assignment[" + inAssignment + "] jobStep["
                + inJobStep.getStepId() + "] duration=" + duration.longValue() + " deviation=" +
                x + " duration*(1+x)=" + (long) (duration * (1 + x)));

        // Scales by (1 + x) and truncates with the cast: 11.08 with x = 0.1 gives 12, and a hoist
        // of 35 with x = -0.05 gives 33.
        return (long) (duration * (1 + x));
    }


    /**
     * This and getInterchangeTimeAtDestination always return -1.
     */
    @Override
    public long getInterchangeTimeAtOrigin(SimAssignment inAssignment)
    {
        return -1;
    }

    @Override
    public long getInterchangeTimeAtDestination(SimAssignment inAssignment)
    {
        return -1;
    }

    // Helpers

    @NotNull
    private static Boolean isASCBlock(SimBin inBin)
    {
        // True only when the isAsc attribute holds Boolean.TRUE; an absent attribute or any other
        // value gives false.
        return (inBin.getAttribute("isAsc") != null && inBin.getAttribute("isAsc") == Boolean.TRUE);
    }

    @NotNull
    private static Boolean isColumnTzBlock(SimBin inBin)
    {
        // Same test on the isColumnsideTz attribute; it decides the plain row-gap branch above.
        return (inBin.getAttribute("isColumnsideTz") != null && inBin.getAttribute("isColumnsideTz") == Boolean.TRUE);
    }

    /**
     * The attribute must be a Double when present. The fallback is logged only at trace level.
     */
    private static double getAscSpeed(SimChe inAsc)
    {

        Double agvSpeed = (Double) inAsc.getAttribute("ascSpeed");
        if (agvSpeed == null)
        {
            agvSpeed = DEFAULT_ASC_SPEED;
            LOGGER.trace("ASC speed was not set for ASC[" + inAsc.getId() + "]. Use default [" + DEFAULT_ASC_SPEED + " m/s]  instead");
        }
        return agvSpeed;
    }

    /**
     * The attribute must be a Long when present, and it is used unchanged as the hoist step's base
     * duration.
     */
    private static long getAscHoistDuration(SimChe inAsc)
    {

        Long agvHoistDuration = (Long) inAsc.getAttribute("ascHoistDuration");
        if (agvHoistDuration == null)
        {
            agvHoistDuration = DEFAULT_ASC_HOIST_DURATION;
            LOGGER.trace("ASC hoist duration was not set for ASC[" + inAsc.getId() + "]. " +
                    "Use default [" + DEFAULT_ASC_HOIST_DURATION + " sec] instead");
        }
        return agvHoistDuration;
    }

    public static final String SERVICE_NAME = "ASC_JOB_STEP_SERVICE";
    // Logging
    private static final org.apache.log4j.Logger LOGGER = Logger.getLogger(AscJobStepServiceAgent.class);

    /**
     * Step ids stored on each SimJobStep. getJobStepDuration and the step predicates branch on
     * them.
     */
    public static final String EMPTY_TO_ORIGIN = "EMPTY_TO_ORIGIN";
    public static final String EMPTY_AT_ORIGIN = "EMPTY_AT_ORIGIN";
    public static final String LADEN_TO_DEST = "LADEN_TO_DEST";
    public static final String LADEN_AT_DEST = "LADEN_AT_DEST";
    /**
     * Fallbacks for a crane without ascSpeed (m/s) or ascHoistDuration (sec) attributes.
     */
    private static final double DEFAULT_ASC_SPEED = 3.25;
    private static final long   DEFAULT_ASC_HOIST_DURATION = 35;
}
