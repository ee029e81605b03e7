/*
 * Builds and re-times the two-step job plan of an OTR truck for one assignment. A receive move
 * plans a drive to the origin and a transfer there, and a deliver move plans a drive to the
 * destination and a transfer there. getJobSteps and reviseJobSteps chain the steps, so each step
 * starts when the one before it ends. getJobStepDuration prices a drive from the block path
 * distance and the truck speed. It prices a transfer as the wait until the yard machine's
 * interchange step ends, using a default when that time is unknown. getJobStepForSimStepId maps
 * the abstract step ids to the concrete ship, row or rail step states.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Agent for computing job step durations for OTR trucks.
 *
 */
public class OtrJobStepServiceAgent extends AbstractSimulationAgent implements ICheJobStepServiceAgent {

    public final static String SERVICE_NAME = "OTR_JOB_STEP_SERVICE";

    public OtrJobStepServiceAgent() {
        super(SERVICE_NAME);
    }

    /**
     * Returns the OTR <code>SimJobSteps</code>: a drive step followed by a
     * transfer step, for receive or deliver moves.
     * @param inAssignment
     * @param inAssignmentStartTime
     * @return the needed <code>SimJobStep</code>s for the given
     * <code>inAssignment</code>.
     */
    @Override
    @NotNull
    public List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inAssignmentStartTime) {
        // Assignment start time may be in the past
        long runningTime = inAssignmentStartTime > inAssignment.getStartTime() ?
                inAssignmentStartTime : inAssignment.getStartTime();

        List<SimJobStep> jobSteps = new ArrayList<>();

        // Current location of the servicing OTR
        SimBin cheLocation = inAssignment.getChe().getLocation();

        // The purpose attribute is compared by enum identity; any purpose other than ITV_RECEIVE
        // or ITV_DELIVER skips both branches and the method returns an empty list.
        if (inAssignment.getAttribute("assignmentMovePurpose") == WaMovePurposeEnum.ITV_RECEIVE) {
            SimBin originLocation = inAssignment.getOrigin();
            // If the truck is already at the origin, the drive step is still added but gets zero
            // duration, so a receive plan has exactly two steps.
            boolean cheIsAtOrigin = originLocation.equals(cheLocation);

            // First job step
            SimJobStep nextStep =  new SimJobStep(inAssignment, getToOriginToCollect(inAssignment));
            nextStep.setEstimatedStartTime(runningTime);
            // The drive duration is computed before runningTime advances, so the transfer step
            // below starts exactly when the drive ends.
            long estimatedDuration = cheIsAtOrigin ? 0L : getJobStepDuration(inAssignment, nextStep);
            nextStep.setEstimatedDuration(estimatedDuration);

            jobSteps.add(nextStep);
            runningTime += estimatedDuration;

            // Second job step: transfer at origin
            nextStep = new SimJobStep(inAssignment, getAtOriginToCollect(inAssignment));
            // The start time must be set before the duration is computed, because a transfer
            // duration is the interchange time minus this step's start time.
            nextStep.setEstimatedStartTime(runningTime);
            estimatedDuration = getJobStepDuration(inAssignment, nextStep);
            nextStep.setEstimatedDuration(estimatedDuration);

            // If the origin carries none of the isTz, isLandsideTz or isAsc flags, both steps
            // carry the BADJOBSTEP key, and getJobStepDuration gives a nonzero value only to the
            // four TOROW/ATROW keys.
            jobSteps.add(nextStep);
        } else if (inAssignment.getAttribute("assignmentMovePurpose") == WaMovePurposeEnum.ITV_DELIVER) {
            SimBin destinationLocation = inAssignment.getDestination();
            // Compares the destination with the truck's current bin; a match zeroes the drive step
            // below.
            boolean cheIsAtDestination = destinationLocation.equals(cheLocation);

            // First job step
            SimJobStep nextStep =  new SimJobStep(inAssignment, getToDestToDrop(inAssignment));
            nextStep.setEstimatedStartTime(runningTime);
            // For a TOROWTODROPCNTR step, getJobStepDuration measures the drive from the
            // assignment origin to the destination, not from the truck's current bin.
            long estimatedDuration = cheIsAtDestination ? 0L : getJobStepDuration(inAssignment, nextStep);
            nextStep.setEstimatedDuration(estimatedDuration);

            jobSteps.add(nextStep);
            runningTime += estimatedDuration;

            // Second job step: transfer at destination
            nextStep = new SimJobStep(inAssignment, getAtDestToDrop(inAssignment));
            // As on the receive side, the start time is set first because the transfer duration is
            // computed relative to it.
            nextStep.setEstimatedStartTime(runningTime);
            estimatedDuration = getJobStepDuration(inAssignment, nextStep);
            nextStep.setEstimatedDuration(estimatedDuration);

            jobSteps.add(nextStep);
        }
        return jobSteps;
    }

    /**
     * Returns the TOROWTOCOLLECTCNTR key only when the origin is flagged as a transfer zone,
     * landside transfer zone or ASC location; Boolean.TRUE.equals treats a missing attribute as
     * false.
     */
    private String getToOriginToCollect(SimAssignment inAssignment) {
        SimBin originLocation = inAssignment.getOrigin();
        if (Boolean.TRUE.equals(originLocation.getAttribute("isTz")) ||
                Boolean.TRUE.equals(originLocation.getAttribute("isLandsideTz")) ||
                Boolean.TRUE.equals(originLocation.getAttribute("isAsc"))) {
            return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey();
        }
        // not a transfer zone or ASC location
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * Same location test as getToOriginToCollect, yielding ATROWTOCOLLECTCNTR or BADJOBSTEP.
     */
    private String getAtOriginToCollect(SimAssignment inAssignment) {
        SimBin originLocation = inAssignment.getOrigin();
        if (Boolean.TRUE.equals(originLocation.getAttribute("isTz")) ||
                Boolean.TRUE.equals(originLocation.getAttribute("isLandsideTz")) ||
                Boolean.TRUE.equals(originLocation.getAttribute("isAsc"))) {
            return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey();
        }
        // not a transfer zone or ASC location
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * Applies the same three-flag test to the destination, yielding TOROWTODROPCNTR or BADJOBSTEP.
     */
    private String getToDestToDrop(SimAssignment inAssignment) {
        SimBin destinationLocation = inAssignment.getDestination();
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isTz")) ||
                Boolean.TRUE.equals(destinationLocation.getAttribute("isLandsideTz")) ||
                Boolean.TRUE.equals(destinationLocation.getAttribute("isAsc"))) {
            return CheJobStepStateEnum.TOROWTODROPCNTR.getKey();
        }
        // not a transfer zone or ASC location
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * Same destination test, yielding ATROWTODROPCNTR or BADJOBSTEP.
     */
    private String getAtDestToDrop(SimAssignment inAssignment) {
        SimBin destinationLocation = inAssignment.getDestination();
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isTz")) ||
                Boolean.TRUE.equals(destinationLocation.getAttribute("isLandsideTz")) ||
                Boolean.TRUE.equals(destinationLocation.getAttribute("isAsc"))) {
            return CheJobStepStateEnum.ATROWTODROPCNTR.getKey();
        }
        // not a transfer zone or ASC location
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * Called when an OTR's unfinished list of <code>JobStep</code>s must be updated.
     * Recomputes start times and durations of the projected steps, starting at
     * <code>inEventTime</code>.
     * @param inAssignment
     * @param inEventTime
     */
    @Override
    public void reviseJobSteps(SimAssignment inAssignment, long inEventTime) {
        // Steps are re-chained in list order from the event time. Each start is set before its
        // duration is computed, since transfer durations subtract the start. Unlike getJobSteps,
        // no drive step is zeroed here: every duration comes from getJobStepDuration.
        long runningTime = inEventTime;

        for (SimJobStep step : inAssignment.getProjectedSteps()) {
            step.setEstimatedStartTime(runningTime);
            long updatedDuration = getJobStepDuration(inAssignment, step);
            step.setEstimatedDuration(updatedDuration);
            runningTime += updatedDuration;
        }
    }

    public boolean isToOriginToCollect(SimJobStep inStep) {
        // Calls equals on the enum key, so a step with a null id gives false instead of throwing.
        return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    @Override
    public boolean isAtOriginToCollect(SimJobStep inStep) {
        return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    /**
     * True only for an ATROW collect step whose origin exists and is not flagged locHasRack; a
     * racked origin matches no branch in getJobStepDuration, so its transfer costs 0.
     */
    private boolean isAtOriginToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
        if (isAtOriginToCollect(inJobStep)){
            SimBin origin = inAssignment.getOrigin();
            return origin != null && !Boolean.TRUE.equals(origin.getAttribute("locHasRack"));
        } else {
            return false;
        }
    }

    @Override
    public long getInterchangeTimeAtOrigin(SimAssignment inAssignment) {
        // Finds when the yard machine finishes handing over at the pickup location. A TZ origin
        // uses the preceding work's assignment, an ASC origin uses the same work's assignment, and
        // the end of that assignment's LADEN_AT_DEST step is returned. Returns -1 when any link is
        // missing, which getJobStepDuration replaces with the default transfer time.
        SimWork work = inAssignment.getLastAssignedWork();
        if (work != null) {
            SimBin origin = work.getFromLocation();
            String ladenAtDestStepId = LADEN_AT_DEST;
            // Only isTz and isAsc are checked here; origins flagged only isLandsideTz, or not
            // flagged at all, take the estimated-move-time branch below.
            if (Boolean.TRUE.equals(origin.getAttribute("isTz"))) {
                // handle TZ: the interchange is with the assignment of the previous work
                SimWork prevWork = work.getPrevious();
                if (prevWork != null) {
                    SimAssignment ascAssignment = prevWork.getCheAssignment();
                    if (ascAssignment != null) {
                        SimJobStep interchangeStep = ascAssignment.getProjectedStep(ladenAtDestStepId);
                        if (interchangeStep != null) {
                            return interchangeStep.getEstimatedEndTime();
                        } else {
                            // After logging, control falls through to the -1 return.
                            LOGGER.warn("Step id " + ladenAtDestStepId + " not found in SimAssignment[" + ascAssignment);
                        }
                    }
                }
            } else if (Boolean.TRUE.equals(origin.getAttribute("isAsc"))) {
                // handle ASC
                SimAssignment ascAssignment = work.getCheAssignment();
                if (ascAssignment != null) {
                    SimJobStep interchangeStep = ascAssignment.getProjectedStep(ladenAtDestStepId);
                    if (interchangeStep != null) {
                        return interchangeStep.getEstimatedEndTime();
                    } else {
                        LOGGER.warn("Step id " + ladenAtDestStepId + " not found in SimAssignment[" + ascAssignment);
                    }
                }
            } else {
                // handle RTG block, etc
                Date emt = (Date) work.getAttribute("workEstimatedMoveTime");
                // Converts the work's estimated move time to whole seconds since simulation start,
                // truncating milliseconds; for example, 90,500 ms after start gives 90.
                return (emt.getTime() - getController().getSimulationStartTime().getTime())/1000;
            }
        }
        // -1 is the "unknown" sentinel that callers compare against.
        return -1L;
    }

    @Override
    public long getInterchangeTimeAtDestination(SimAssignment inAssignment){
        // Mirror of getInterchangeTimeAtOrigin for drops. A TZ destination uses the next work's
        // assignment, an ASC destination uses the same work's assignment, and the end of its
        // EMPTY_AT_ORIGIN step is returned. Otherwise it uses the estimated move time, or -1.
        SimWork work = inAssignment.getLastAssignedWork();
        if (work != null){
                SimBin destination = work.getToLocation();
                String emptyAtOriginStepId = EMPTY_AT_ORIGIN;
                if (Boolean.TRUE.equals(destination.getAttribute("isTz"))) {
                    // handle TZ: the interchange is with the assignment of the next work
                    SimWork nextWork = work.getNext();
                    if (nextWork != null) {
                        SimAssignment ascAssignment = nextWork.getCheAssignment();
                        if (ascAssignment != null) {
                            SimJobStep interchangeStep = ascAssignment.getProjectedStep(emptyAtOriginStepId);
                            if (interchangeStep != null) {
                                return interchangeStep.getEstimatedEndTime();
                            } else {
                                // After logging, control falls through to the -1 return.
                                LOGGER.warn("Step id " + emptyAtOriginStepId + " not found in SimAssignment[" + ascAssignment);
                            }
                        }
                    }
                } else if (Boolean.TRUE.equals(destination.getAttribute("isAsc"))) {
                    // handle ASC
                    SimAssignment ascAssignment = work.getCheAssignment();
                    if (ascAssignment != null) {
                        SimJobStep interchangeStep = ascAssignment.getProjectedStep(emptyAtOriginStepId);
                        if (interchangeStep != null) {
                            return interchangeStep.getEstimatedEndTime();
                        } else {
                            LOGGER.warn("Step id " + emptyAtOriginStepId + " not found in SimAssignment[" + ascAssignment);
                        }
                    }
                } else {
                    // handle RTG block, etc
                    Date emt = (Date) work.getAttribute("workEstimatedMoveTime");
                    // Same whole-second conversion as on the origin side.
                    return (emt.getTime() - getController().getSimulationStartTime().getTime())/1000;
                }
        }
        return -1L;
    }

    public boolean isToDestToDrop(SimJobStep inStep) {
        return CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    @Override
    public boolean isAtDestToDrop(SimJobStep inStep) {
        return CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    /**
     * True only for an ATROW drop step at an existing destination not flagged locHasRack; other
     * steps and racked destinations get no transfer duration.
     */
    private boolean isAtDestToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
        if (isAtDestToDrop(inJobStep)){
            SimBin destination = inAssignment.getDestination();
            return destination != null && !Boolean.TRUE.equals(destination.getAttribute("locHasRack"));
        } else {
            return false;
        }
    }

    @Override
    public long getJobStepDuration(SimAssignment inAssignment, SimJobStep inJobStep) {
        // Starts at 0.0, so a step that matches no branch (a BADJOBSTEP, a racked transfer or an
        // unknown id) has zero duration.
        double duration = 0.0;
        SimChe theTruck = inAssignment.getChe();
        if (isToOriginToCollect(inJobStep)) {
            // Drive from the OTR's current location to the origin
            SimBin fromBin = inAssignment.getChe().getLocation();
            SimBin toBin = inAssignment.getOrigin();
            // The speed is read from the attribute key "trcukSpeed" as written; when it is absent
            // DEFAULT_TRUCK_SPEED is used, and a value of another type throws ClassCastException
            // on the cast.
            double truckSpeed = (theTruck.getAttribute("trcukSpeed") == null)? DEFAULT_TRUCK_SPEED: (Double)theTruck.getAttribute("trcukSpeed");
            duration = getDriveTimeFromSimBins(fromBin, toBin, truckSpeed);
        } else if (isToDestToDrop(inJobStep)) {
            // Drive from the origin to the destination
            SimBin fromBin = inAssignment.getOrigin();
            // The laden leg starts from the origin bin regardless of where the truck currently is.
            SimBin toBin = inAssignment.getDestination();
            double truckSpeed = (theTruck.getAttribute("trcukSpeed") == null)? DEFAULT_TRUCK_SPEED: (Double)theTruck.getAttribute("trcukSpeed");
            duration = getDriveTimeFromSimBins(fromBin, toBin, truckSpeed);
        } else if (isAtOriginToTransfer(inAssignment, inJobStep)) {
            long transferTime = getInterchangeTimeAtOrigin(inAssignment);
            // No interchange time found, so the fixed default transfer time is used.
            if(transferTime == -1) {
                duration = DEFAULT_TRANSFER_DURATION;
            } else {
                // Waits until the machine's interchange ends; for example, interchange end 1250
                // with step start 1000 gives 250, and an interchange already over gives 0.
                duration = Math.max(transferTime - inJobStep.getEstimatedStartTime(),0);
            }
        } else if (isAtDestToTransfer(inAssignment, inJobStep)) {
            long transferTime = getInterchangeTimeAtDestination(inAssignment);
            if(transferTime == -1) {
                duration = DEFAULT_TRANSFER_DURATION;
            } else {
                // Same clamp at zero as on the origin side.
                duration = Math.max(transferTime - inJobStep.getEstimatedStartTime(),0);
            }
        }
        // Adding 0.5 then truncating rounds a non-negative duration to the nearest whole unit:
        // 103.4 gives 103 and 103.8 gives 104.
        return (long)(duration + 0.5d);
    }

    public Double getDriveTimeFromSimBins(SimBin inFromBin, SimBin inToBin,
                                                    Double inTruckSpeed) {
        // Paths are stored between blocks, so each bin is first reduced to its block.
        SimBin fromBlock = inFromBin.getBlock();
        SimBin toBlock = inToBin.getBlock();

        AutomationWorldModel model = (AutomationWorldModel) getController().getWorldModel();
        SimPath origToDestPath = model.getPath(SimPath.buildPathId(fromBlock, toBlock));
        // Returns 0.0 when no path exists for the block pair or the speed is zero; comparing with
        // 0 unboxes the Double, so a null speed throws.
        if (origToDestPath == null || 0 == inTruckSpeed) {
            return 0.0;
        }

        long d1 = 0;
        long d3 =0;
        // add distance to traverse to current block
        if(Boolean.TRUE.equals(fromBlock.getAttribute("isColumnsideTz"))) {
            Integer lastRow = (Integer) (fromBlock.getAttribute("locBlockLastBay"));
            Integer currentRow = (Integer) (inFromBin.getAttribute("locRowIndex"));
            // Both Integers are unboxed, so a missing attribute throws NullPointerException; the
            // int product is then widened to long.
            d1 = (lastRow-currentRow)*6;
        }

        if(Boolean.TRUE.equals(toBlock.getAttribute("isColumnsideTz"))) {
            Integer lastRow = (Integer) (toBlock.getAttribute("locBlockLastBay"));
            Integer currentRow = (Integer) (inToBin.getAttribute("locRowIndex"));
            // Same column-side adjustment for the arrival block.
            d3 = (lastRow-currentRow)*6;
        }

        // For example, path 400 plus 36 at the start and 0 at the end gives 436, which at speed
        // 4.2 yields about 103.8.
        long distance = d1 + origToDestPath.getDistance() + d3; // add distance
        // A long divided by a Double gives a double result, so fractional drive times survive
        // until the caller rounds.
        return  distance / inTruckSpeed;
    }

    /**
     * Gets the <code>SimJobStep</code> corresponding to an abstract
     * <code>SimStepId</code> for A CHE's assignment.
     * @param inSimStepId
     * @param inAssignment
     * @return the corresponding <code>jobStep</code>. May be projected or completed.
     */
    @Override
    @Nullable
    public SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment) {
        // Resolves an abstract id to the first concrete step of the matching ship, row or rail
        // state. Projected steps are searched before completed ones, so a step can still be found
        // after it finishes. Unhandled ids, including both *_WAIT constants, return null, and a
        // null id throws in the String switch.
        List<SimJobStep> projectedSteps = inAssignment.getProjectedSteps();
        List<SimJobStep> completedSteps = inAssignment.getCompletedSteps();

        switch (inSimStepId) {
            case EMPTY_TO_ORIGIN:
                if (!projectedSteps.isEmpty()) {
                    for (SimJobStep step : projectedSteps) {
                        if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TORAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                // Reached only if no projected step matched.
                if (!completedSteps.isEmpty()) {
                    for (SimJobStep step : completedSteps) {
                        if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TORAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                break;
            // The transfer at pickup, in any of its ship, row or rail forms.
            case EMPTY_AT_ORIGIN:
                if (!projectedSteps.isEmpty()) {
                    for (SimJobStep step : projectedSteps) {
                        if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                if (!completedSteps.isEmpty()) {
                    for (SimJobStep step : completedSteps) {
                        if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                break;
            // The laden drive toward the drop location.
            case LADEN_TO_DEST:
                if (!projectedSteps.isEmpty()) {
                    for (SimJobStep step : projectedSteps) {
                        if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TORAILTODROPCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                if (!completedSteps.isEmpty()) {
                    for (SimJobStep step : completedSteps) {
                        if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.TORAILTODROPCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                break;
            // LADEN_AT_DEST is the id getInterchangeTimeAtOrigin looks up on the machine's
            // assignment.
            case LADEN_AT_DEST:
                if (!projectedSteps.isEmpty()) {
                    for (SimJobStep step : projectedSteps) {
                        if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATRAILTODROPCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                if (!completedSteps.isEmpty()) {
                    for (SimJobStep step : completedSteps) {
                        if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(step.getStepId())
                                || CheJobStepStateEnum.ATRAILTODROPCNTR.getKey().equals(step.getStepId())) return step;
                    }
                }
                break;
        }
        return null;
    }
    public enum OtrStage {NOT_IN_YARD, IN_YARD, QUEUING_TO_EXCHANGE, READY_IN_EXCHANGE, DEPARTED_EXCHANGE}
    // Abstract step ids of the OTR trip.
    public static final String EMPTY_TO_ORIGIN = "EMPTY_TO_ORIGIN";
    /**
     * EMPTY_AT_ORIGIN is the id getInterchangeTimeAtDestination looks up on the machine's
     * assignment.
     */
    public static final String EMPTY_AT_ORIGIN = "EMPTY_AT_ORIGIN";
    /**
     * No case in getJobStepForSimStepId handles this id or LADEN_AT_DEST_WAIT, so both resolve to
     * null there.
     */
    public static final String EMPTY_AT_ORIGIN_WAIT = "EMPTY_AT_ORIGIN_WAIT";
    public static final String LADEN_TO_DEST = "LADEN_TO_DEST";
    public static final String LADEN_AT_DEST = "LADEN_AT_DEST";
    public static final String LADEN_AT_DEST_WAIT = "LADEN_AT_DEST_WAIT";

    /**
     * Returns null when no block is flagged isGate; the stored value is the flagged block's
     * getBlock(), not the block object itself.
     */
    public SimBin getGateBin() {
        AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();
        SimBin gateBin = null;
        // The last block flagged as gate wins
        for (SimBin block : worldModel.getBlocks()){
            if(Boolean.TRUE.equals(block.getAttribute("isGate"))) {
                gateBin = block.getBlock();
            }
        }
        return gateBin;
    }

    private static final Logger LOGGER = Logger.getLogger(OtrJobStepServiceAgent.class);

    /**
     * Used when no interchange time is known (-1). It is in the same units as the estimated start
     * times, which the interchange methods compute as seconds since simulation start.
     */
    private static final double DEFAULT_TRANSFER_DURATION = 300.0;
    /**
     * Distance units per time unit, used when the truck has no "trcukSpeed" attribute.
     */
    private static final double DEFAULT_TRUCK_SPEED = 4.2;
}
