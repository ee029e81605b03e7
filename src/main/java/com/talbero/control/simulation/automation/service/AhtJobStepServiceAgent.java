/*
 * Forecasts the chain of job steps a simulated AGV or ASH runs for one assignment, and estimates
 * each step's duration. The chain is: drive to origin, an optional parallel-buffer stop, arrive at
 * origin, drive to destination, another optional buffer stop, then arrive at destination.
 * getJobSteps builds the chain and reviseJobSteps re-times it, each step starting when the
 * previous one ends. Both call getJobStepDuration, which picks a drive time, buffer wait,
 * interchange wait or lift time from the step id. Drive times come from paths in the controller's
 * AutomationWorldModel divided by a speed read from CHE attributes; interchange waits come from
 * ASC assignments on neighbouring work. Durations past the buffer early-return are scaled by a
 * random deviation.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is used for Automation AHT to find and
 * update simulation job steps.
 */
public class AhtJobStepServiceAgent extends AbstractSimulationAgent implements ICheJobStepServiceAgent {

	/**
	 * Registered with the simulation framework through the superclass constructor.
	 */
	public static final String SERVICE_NAME = "AHT_JOB_STEP_SERVICE";

    public AhtJobStepServiceAgent() {
		super(SERVICE_NAME);
    }

    /**
     * Simulation step ids: getJobStepForSimStepId maps each to matching CheJobStepStateEnum keys,
     * and the interchange lookups pass them to getProjectedStep and getCompletedStep.
     */
    public static final String EMPTY_TO_ORIGIN  = "EMPTY_TO_ORIGIN";
    public static final String EMPTY_AT_ORIGIN  = "EMPTY_AT_ORIGIN";
    public static final String EMPTY_AT_ORIGIN_WAIT  = "EMPTY_AT_ORIGIN_WAIT";
    public static final String LADEN_TO_DEST    = "LADEN_TO_DEST";
    public static final String LADEN_AT_DEST    = "LADEN_AT_DEST";
    public static final String LADEN_AT_DEST_WAIT  = "LADEN_AT_DEST_WAIT";
    /**
     * The field is named PARKING but holds the id REPOSITIONING; getParkingJobSteps gives it to
     * its single step.
     */
    public static final String PARKING    = "REPOSITIONING";
    public static final String ATPARALLELBUFFER = "ATPARALLELBUFFER";


    private static final Logger LOGGER = Logger.getLogger(AhtJobStepServiceAgent.class);

    /**
     * Fallback used by getAhtSpeed when the CHE is null or has no speed attribute for its kind.
     */
    private static final double DEFAULT_AHT_SPEED = 2.5; //m/s
    /**
     * Fallback lift time in seconds, used by getAhtLiftDuration when no per-kind attribute is set.
     */
    private static final long DEFAULT_AHT_HOIST_DURATION = 35; //sec
    /**
     * Used as the transfer-step duration when the interchange end time is unknown, which the
     * lookups signal with -1.
     */
    private static final double DEFAULT_TRANSFER_DURATION = 60.0;

	/**
	 * This returns the AHT job steps forecast.
	 *
	 * @param  inAssignment SimAssignment
	 * @param  inAssignmentStartTime start time of the assignment
	 * @return List - list of SimJobStep
	 */
	@Override
	@NotNull
	public List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inAssignmentStartTime) {

        // Starts from the later of the two times; for an assignment start of 100 and a passed
        // start of 120, the chain begins at 120.
        long runningTime = inAssignmentStartTime > inAssignment.getStartTime() ? inAssignmentStartTime : inAssignment.getStartTime();

		List<SimJobStep> jobSteps = new ArrayList<SimJobStep>();
        SimChe che = inAssignment.getChe();
        SimBin cheLocation = che.getLocation();
        SimBin originLocation = inAssignment.getOrigin();

        // When the CHE already stands at the origin, the first drive step gets duration 0 and
        // getJobStepDuration is not called, so no deviation is applied to it.
        boolean cheIsAtOrigin = originLocation.equals(cheLocation);

        // Go to originLocation to Collect container
        SimJobStep nextStep = new SimJobStep(inAssignment, getToOriginToCollect(inAssignment));
        // The start time is set before the duration is computed, because transfer durations in
        // getJobStepDuration subtract the step's estimated start time.
        nextStep.setEstimatedStartTime(runningTime);

        long estimatedDuration = cheIsAtOrigin ? 0 : getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;

        // A buffer stop is only inserted for an AGV whose origin is a vessel. Its duration
        // includes any agvParallelBufferWait already on the step, plus the drive from the queue's
        // out buffer.
        if(che.isAgv() && originLocation.isVessel()){
            SimJobStep pbStep = new SimJobStep(inAssignment, CheJobStepStateEnum.ATPARALLELBUFFER.getKey());
            estimatedDuration = getJobStepDuration(inAssignment, pbStep);//waiting time not considered here
            pbStep.setEstimatedStartTime(runningTime);
            pbStep.setEstimatedDuration(estimatedDuration);
            jobSteps.add(pbStep);

            runningTime += estimatedDuration;
        }

        // Arrive at Origin to Collect container
		nextStep = new SimJobStep(inAssignment, getAtOriginToCollect(inAssignment));
        nextStep.setEstimatedStartTime(runningTime);

        // For a transfer arrival, this is the wait until the ASC interchange ends, measured from
        // the runningTime set just above.
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;

        // Go to destinationLocation to drop container
        nextStep = new SimJobStep(inAssignment, getToDestToDrop(inAssignment));
        nextStep.setEstimatedStartTime(runningTime);

        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;

        // This mirrors the origin-side buffer stop, but is keyed on the destination being a
        // vessel.
        if(che.isAgv() && inAssignment.getDestination().isVessel()){
            SimJobStep pbStep = new SimJobStep(inAssignment, CheJobStepStateEnum.ATPARALLELBUFFER.getKey());
            estimatedDuration = getJobStepDuration(inAssignment, pbStep);//waiting time not considered here
            pbStep.setEstimatedStartTime(runningTime);
            pbStep.setEstimatedDuration(estimatedDuration);
            jobSteps.add(pbStep);

            runningTime += estimatedDuration;
        }

        // Arrive at destinationLocation to drop container
        nextStep = new SimJobStep(inAssignment, getAtDestToDrop(inAssignment));
        nextStep.setEstimatedStartTime(runningTime);

        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

		// The list holds four to six steps. For example, an AGV going from a vessel to a vessel
		// gets six: drive, buffer, arrive, drive, buffer, arrive.
		return jobSteps;
	}

	/**
	 * This returns the duration of the step for the current assignment
	 *
	 * @param  inAssignment SimAssignment
	 * @param  inJobStep SimJobStep
	 * @return job step's duration
	 */
	@Override
	public long getJobStepDuration(SimAssignment inAssignment, SimJobStep inJobStep) {

		// Kept as double until the final cast, which truncates toward zero after the deviation is
		// applied.
		double duration;

		SimChe theAht =  inAssignment.getChe();
		if (isToOriginToCollect(inJobStep)) {

            //deal with the job at last work origin
            SimBin fromBin = inAssignment.getChe().getLocation();
            // For a non-AGV, or a non-vessel origin, the drive target is the origin bin itself.
            SimBin toBin = inAssignment.getOrigin();

            // An AGV heading to a vessel drives to the queue's queuePbIn block when one is named,
            // otherwise to the queue's location. Only the first assigned work is consulted, so the
            // assignment must have at least one.
            if (theAht.isAgv() && inAssignment.getOrigin().isVessel()) {
                SimWork work = inAssignment.getAssignedWork().get(0);
                SimWorkQueue queue = work.getQueue();
                String pbIn = (String) queue.getAttribute("queuePbIn");

                // take care of the parallel block renaming...
                toBin = pbIn == null ? queue.getLocation() : ((AutomationWorldModel) getController().getWorldModel()).getBlock(pbIn);
            }

            double ahtSpeed = getAhtSpeed(theAht);
            duration = getDriveTimeFromSimBins(fromBin, toBin, ahtSpeed);
		}
		else if(isToDestToDrop(inJobStep)){
            //deal with the job at current work destination
            SimBin fromBin = inAssignment.getOrigin();
            SimBin toBin = inAssignment.getDestination();

            // Same target substitution as the origin leg, applied when the destination is a
            // vessel.
            if (theAht.isAgv() && inAssignment.getDestination().isVessel()) {
                SimWork work = inAssignment.getAssignedWork().get(0);
                SimWorkQueue queue = work.getQueue();
                String pbIn = (String) queue.getAttribute("queuePbIn");

                // take care of the parallel block renaming...
                toBin = pbIn == null ? queue.getLocation(): ((AutomationWorldModel) getController().getWorldModel()).getBlock(pbIn);
            }

            double ahtSpeed = getAhtSpeed(theAht);
            duration = getDriveTimeFromSimBins(fromBin, toBin, ahtSpeed);
		}
        else if(CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(inJobStep.getStepId())){
            // The wait is written onto the step by getParallelBufferExitTime; when absent, it
            // counts as zero.
            Long wait = (Long)inJobStep.getAttribute("agvParallelBufferWait");
            if(wait == null){
                wait = 0L;
            }
            SimWork work = inAssignment.getAssignedWork().get(0);
            SimWorkQueue queue = work.getQueue();

            String pbOut = (String) queue.getAttribute("queuePbOut");
            // With no out-buffer block named on the queue, the stored wait is returned as is, with
            // no drive time and no deviation.
            if(pbOut == null){
                return wait;
            }
            SimBin fromBin = ((AutomationWorldModel) getController().getWorldModel()).getBlock(pbOut);//PB OUT
            SimBin toBin;
            // For a vessel discharge, the AGV leaves the buffer toward the origin; for every other
            // move kind, toward the destination.
            if (WiMoveKindEnum.VeslDisch.equals(work.getAttribute("workMoveKind"))){
                toBin = inAssignment.getOrigin();// Leave the laden block
            }else{
                toBin = inAssignment.getDestination();// Enter the empty block
            }

            // A vessel bin is replaced by the queue's location before the drive time is computed.
            if (Boolean.TRUE.equals(toBin.getAttribute("isVessel"))) {
                toBin = queue.getLocation();
            }

            double ahtSpeed = getAhtSpeed(inAssignment.getChe());
            // Example: a 100 m path at 2.5 m/s plus a stored wait of 240 gives 280 before the
            // deviation is applied.
            duration = getDriveTimeFromSimBins(fromBin, toBin, ahtSpeed) + wait;
        }
        else if (isAtOriginToTransfer(inAssignment, inJobStep)) {
            // The step might get scheduled before ASC start it's work. Set the waitTime to be a little longer than default AGV lift duration

            long transferTime = getInterchangeTimeAtOrigin(inAssignment);
            // Example: a step starting at 1000 with the interchange ending at 1045 waits 45. An
            // interchange ending at 990 gives 0, and an unknown time (-1) gives 60.
            duration = transferTime == -1 ? DEFAULT_TRANSFER_DURATION :
                    Math.max((transferTime - inJobStep.getEstimatedStartTime()), 0);
		}
        else if (isAtDestToTransfer(inAssignment, inJobStep)) {
            long transferTime = getInterchangeTimeAtDestination(inAssignment);
            duration = transferTime == -1 ? DEFAULT_TRANSFER_DURATION :
                    Math.max((transferTime - inJobStep.getEstimatedStartTime()), 0);
        }
        else {//for lifting containers
            // This branch also covers arrival steps at rack or grounded bins, and BADJOBSTEP ids,
            // none of which count as transfers.
            duration = getAhtLiftDuration(theAht);
        }

		// The deviation x scales the result to duration*(1+x); for example, a duration of 40 with
		// x = 0.1 returns 44.
		double deviation = RandomDeviationServiceAgent.getDeviation();

		LOGGER.debug("AhtJobStepServiceAgent.getJobStepDuration: Assignment["+inAssignment+"] jobStep["+inJobStep.getStepId()+"] "+
				"duration="+((long)duration)+" deviation="+deviation+" duration*(1+x)="+(long)(duration*(1+deviation)));

		return (long)(duration*(1+deviation));
	}

    /**
     * Gets the estimated end time of the interchange at the destination.
     *
     * @param inAssignment
     * @return interchange end time, or -1 if unknown
     */
    @Override
    public long getInterchangeTimeAtDestination(SimAssignment inAssignment) {
        // If the AGV is parked at the end of current work, then the time ASC finish work at this stack is the same as the
        // time the AHT finish the interchange. If the ASC is not assigned to that stack yet, we will use a default value

        SimWork work = inAssignment.getLastAssignedWork();

        // Only the last assigned work is examined; with none, the result is -1.
        if (work != null) {
            //Target work Vessel Discharge, potential ASC job?
            SimBin destination = work.getToLocation();

            // An interchange time is only sought for destinations whose isTz attribute is TRUE.
            if (Boolean.TRUE.equals(destination.getAttribute("isTz"))) {
                // In case the TP or grounded slot
                if (destination.hasRack() || destination.isGrounded()) {
                    // For a rack or grounded slot, the interchange ends when this assignment's own
                    // projected LADEN_AT_DEST step ends.
                    String ladenAtDestination = LADEN_AT_DEST;
                    SimJobStep interchangeStep = inAssignment.getProjectedStep(ladenAtDestination);
                    if (interchangeStep != null) {
                        return interchangeStep.getEstimatedEndTime();
                    } else {
                        LOGGER.warn("Step id " + ladenAtDestination + " not found in SimAssignment[" + inAssignment);
                    }
                } else { // In case the ASC slot: find the ASC that assigned to that destination
                    // For any other slot, the next work's assignment is used, but only if its CHE
                    // is an ASC. The end of that assignment's projected EMPTY_AT_ORIGIN step is
                    // returned.
                    SimWork nextWork = work.getNext();
                    if (nextWork != null) {
                        SimAssignment ascAssignment = nextWork.getCheAssignment();
                        if (ascAssignment != null && ascAssignment.getChe().isAsc()) {
                            String emptyAtOriginStepId = EMPTY_AT_ORIGIN;
                            SimJobStep interchangeStep = ascAssignment.getProjectedStep(emptyAtOriginStepId);
                            if (interchangeStep != null) {
                                return interchangeStep.getEstimatedEndTime();
                            } else {
                                LOGGER.warn("Step id " + emptyAtOriginStepId + " not found in SimAssignment[" + ascAssignment);
                            }
                        }
                    }
                }
            }
        }
        // Returned whenever no step was found, including after the warnings above; callers read -1
        // as unknown.
        return -1;
    }

    /**
     * Gets the estimated end time of the interchange at the origin.
     *
     * @param inAssignment
     * @return interchange end time, or -1 if unknown
     */
    @Override
    public long getInterchangeTimeAtOrigin(SimAssignment inAssignment) {
        // If the AHT is parked at the previous work destination, then the time ASC finish work at this stack is the same as the
        // time the AHT finish the interchange. If the ASC is not assigned to that stack yet, we will use a default value

        SimWork work = inAssignment.getLastAssignedWork();

        // Only the last assigned work is examined, and only its from-location matters here.
        if (work != null) {
            //Ship to Collect, potential ASC job?
            SimBin origin = work.getFromLocation();

            String ladenAtDestStepId = LADEN_AT_DEST;

            // Only origins whose isTz attribute is TRUE are looked up; the previous work's ASC
            // drops the container there.
            if (Boolean.TRUE.equals(origin.getAttribute("isTz"))) {

                SimWork prevWork = work.getPrevious();
                if (prevWork != null) {
                    SimAssignment ascAssignment = prevWork.getCheAssignment();
                    if (ascAssignment != null && ascAssignment.getChe().isAsc()) {

                        //1. First try get the projected step
                        boolean isCompleted = false;
                        // The projected step is preferred and gives an estimated end time. A
                        // completed step, used only when no projected step exists, gives its
                        // actual end time.
                        SimJobStep interchangeStep = ascAssignment.getProjectedStep(ladenAtDestStepId);
                        //2. If there is no projected step, then try get the completed step
                        if (interchangeStep == null) {
                            interchangeStep = ascAssignment.getCompletedStep(ladenAtDestStepId);
                            isCompleted = true;
                        }
                        if (interchangeStep != null) {
                            return isCompleted ? interchangeStep.getActualEndTime() : interchangeStep.getEstimatedEndTime();
                        } else {
                            LOGGER.warn("Step id " + ladenAtDestStepId + " not found in SimAssignment[" + ascAssignment);
                        }
                    }
                }

            }

        }
        // Returned when there is no work, the origin is not flagged isTz, there is no previous ASC
        // assignment, or no step is found.
        return -1;
    }

    /**
     * Reads agvSpeed for an AGV or ashSpeed for an ASH. If the matching attribute is missing, the
     * method falls through to the next check and finally to the default.
     */
    private static double getAhtSpeed(SimChe inAht){
        if(inAht == null){
            LOGGER.debug("AHT was null. Use default [" + DEFAULT_AHT_SPEED + " m/s]  instead");
            return DEFAULT_AHT_SPEED;
        }else{
            if(inAht.isAgv()){
                Double speed = (Double) inAht.getAttribute("agvSpeed");
                if(speed != null){
                    return speed;
                }else{
                    LOGGER.debug("AGV speed was not set for AGV[" + inAht.getId() + "]. Use default [" + DEFAULT_AHT_SPEED + " m/s]  instead");
                }
            }

            if(inAht.isAsh()){
                Double speed = (Double) inAht.getAttribute("ashSpeed");
                if(speed != null){
                    return speed;
                }else{
                    LOGGER.debug("ASH speed was not set for ASH[" + inAht.getId() + "]. Use default [" + DEFAULT_AHT_SPEED + " m/s]  instead");
                }
            }
        }
        return DEFAULT_AHT_SPEED;
    }

    /**
     * Starts at the default and overwrites it per kind. The ASH check runs after the AGV check, so
     * a CHE flagged as both ends with the ASH value. Any other CHE keeps 35.
     */
    private static long getAhtLiftDuration(SimChe inAht){
        Long ahtLiftDuration = DEFAULT_AHT_HOIST_DURATION;
        if (inAht != null && inAht.isAgv()) {
            ahtLiftDuration = (Long) inAht.getAttribute("agvLiftDuration");
            if (ahtLiftDuration == null){
                ahtLiftDuration = DEFAULT_AHT_HOIST_DURATION;
                LOGGER.debug("AGV hoist duration was not set for AGV[" + inAht.getId() + "]. " + "Use default ["
                        + DEFAULT_AHT_HOIST_DURATION + " sec] instead");
            }
        }

        if (inAht != null && inAht.isAsh()) {
            ahtLiftDuration = (Long) inAht.getAttribute("ashLiftDuration");
            if (ahtLiftDuration == null) {
                ahtLiftDuration = DEFAULT_AHT_HOIST_DURATION;
                LOGGER.debug("ASH hoist duration was not set for ASH[" + inAht.getId() + "]. " + "Use default ["
                        + DEFAULT_AHT_HOIST_DURATION + " sec] instead");
            }
        }
        return ahtLiftDuration;
    }

    /**
     * A transfer step is one whose duration is the wait for an ASC interchange. Ship arrivals
     * qualify unless the assigned work reports isAssignedWorkPowTzGrounded. Row arrivals qualify
     * only when the origin has no rack and is not grounded.
     */
    private boolean isAtOriginToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
        if (isAtOriginToCollect(inJobStep)) {
            if (isAtShipToCollect(inJobStep) && !inAssignment.isAssignedWorkPowTzGrounded()) {
                return true;
            } else if (isAtTzToCollect(inJobStep)) {
                //Not a TP or grounded slot
                SimBin origin = inAssignment.getOrigin();
                // A null origin yields false, so the step falls back to lift timing.
                return origin != null ? (!origin.hasRack() && !origin.isGrounded()) : false;
            }
        }
        return false;
    }

    /**
     * This is the destination-side counterpart of isAtOriginToTransfer, with the same rack,
     * grounded and null rules.
     */
    private boolean isAtDestToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
        if (isAtDestToDrop(inJobStep)) {
            if (isAtShipToDrop(inJobStep) && !inAssignment.isAssignedWorkPowTzGrounded()) {
                return true;
            } else if (isAtTzToDrop(inJobStep)) {
                //Not a TP or grounded slot
                SimBin destination = inAssignment.getDestination();
                return destination != null ? (!destination.hasRack() && !destination.isGrounded()) : false;
            }
        }
        return false;
    }

    /**
     * The vessel attribute is checked first, so a bin flagged both vessel and TZ maps to the ship
     * id.
     */
    private static String getAtDestToDrop(SimAssignment inAssignment) {
        SimBin destinationLocation = inAssignment.getDestination();
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isVessel"))) {
            return CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey();
        }
        // Row ids cover both bins flagged isAsc and bins reporting isTZ().
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isAsc")) || destinationLocation.isTZ()) {
            return CheJobStepStateEnum.ATROWTODROPCNTR.getKey();
        }
        //BIN: Any other type of container fetch?
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * True for ship and row drop arrivals only; the rail drop id that getJobStepForSimStepId
     * accepts is not matched here.
     */
    @Override
    public boolean isAtDestToDrop(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }

        if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(inStep.getStepId())) {
            return true;
        }
        return CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    public boolean isAtTzToDrop(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    public boolean isAtShipToDrop(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    private static String getToDestToDrop(SimAssignment inAssignment) {
        SimBin destinationLocation = inAssignment.getDestination();
        // The same precedence as getAtDestToDrop: vessel first, then ASC or TZ, otherwise
        // BADJOBSTEP.
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isVessel"))) {
            return CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey();
        }
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isAsc")) || destinationLocation.isTZ()) {
            return CheJobStepStateEnum.TOROWTODROPCNTR.getKey();
        }
        //BIN: Any other type of container fetch?
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * Decides whether getJobStepDuration times a step as the origin-to-destination drive.
     */
    public boolean isToDestToDrop(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(inStep.getStepId())) {
            return true;
        }
        return CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    public boolean isToTzToDrop(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    public boolean isToShipToDrop(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(inStep.getStepId());
    }

    /**
     * The arrival counterpart of getToOriginToCollect; its TZ test calls isTZ().
     */
    private static String getAtOriginToCollect(SimAssignment inAssignment) {
        SimBin originLocation = inAssignment.getOrigin();
        if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel"))) {
            return CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey();
        }
        if (Boolean.TRUE.equals(originLocation.getAttribute("isAsc")) || originLocation.isTZ()) {
            return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey();
        }
        //BIN: Any other type of container fetch?
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
     * Decides which steps isAtOriginToTransfer considers at all; a null step gives false.
     */
    @Override
    public boolean isAtOriginToCollect(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId())) {
            return true;
        }
        return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    public boolean isAtTzToCollect(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    /**
     * The TZ test reads the isTz attribute, whereas the arrival and drop variants call isTZ().
     */
    private static String getToOriginToCollect(SimAssignment inAssignment) {
        SimBin originLocation = inAssignment.getOrigin();
        if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel"))) {
            return CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey();
        }
        if (Boolean.TRUE.equals(originLocation.getAttribute("isTz")) || Boolean.TRUE.equals(originLocation.getAttribute("isAsc"))) {
            return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey();
        }
        //BIN: Any other type of container fetch?
        return CheJobStepStateEnum.BADJOBSTEP.getKey();
    }

    /**
	 * This returns the step that is effectively associated with the sim step
	 *
	 * @param  inSimStepId String
	 * @param  inAssignment SimAssignment
	 * @return the matching projected or completed step, or null if none
	 */
    @Override
    @Nullable
	public SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment) {
        // Projected steps are placed before completed ones, so a projected match is returned
        // first. Within each group, the first matching step wins.
        List<SimJobStep> steps = new ArrayList<SimJobStep>(inAssignment.getProjectedSteps());
        steps.addAll(inAssignment.getCompletedSteps());
        // A switch on a String throws NullPointerException for a null id; an id matching no case
        // returns null.
        switch (inSimStepId) {
            // Each case accepts the ship, row and rail variants of one phase, although getJobSteps
            // only creates ship and row ids.
            case EMPTY_TO_ORIGIN:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.TORAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
            case EMPTY_AT_ORIGIN:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
            case LADEN_TO_DEST:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.TORAILTODROPCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
            case LADEN_AT_DEST:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(step.getStepId()) ||
                            CheJobStepStateEnum.ATRAILTODROPCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
            // Only the first buffer step is returned, even though getJobSteps can create two for
            // the same assignment.
            case ATPARALLELBUFFER:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Selects the drive-to-origin branch in getJobStepDuration, which measures from the CHE's
     * current location.
     */
    public boolean isToOriginToCollect(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }

        if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId())) {
            return true;
        }
        return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    /**
     * A plain id check. getJobStepDuration compares the id inline instead of calling this method.
     */
    public boolean isAtParallelBuffer(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(inStep.getStepId());
    }

    public boolean isToTzToCollect(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    public boolean isToShipToCollect(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    public static boolean isAtShipToCollect(SimJobStep inStep) {
        if (inStep == null) {
            return false;
        }
        return CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId());
    }

    /**
	 * Recalculates SimJobSteps time
	 *
	 * @param inAssignment SimAssignment that needs new time calculations
	 * @param inEventTime current event's time
	 */
	@Override
	public void reviseJobSteps(SimAssignment inAssignment, long inEventTime) {
        // Re-chains only the projected steps from the event time, in list order. Completed steps
        // are left untouched.
        long runningTime = inEventTime;
        for (SimJobStep step : inAssignment.getProjectedSteps()) {
			// The start time must be set before the duration is computed, since transfer waits are
			// measured from it. For example, an interchange ending at 500 and a step starting at
			// 470 give a wait of 30.
			step.setEstimatedStartTime(runningTime);

            long updatedDuration = getJobStepDuration(inAssignment, step);
            step.setEstimatedDuration(updatedDuration);
            runningTime += updatedDuration;
        }
    }

    /**
     * Maps each endpoint to a block before the path lookup. A vessel becomes its bay bollard, a
     * bin flagged isPb is kept as is, and any other bin becomes its block.
     */
    public Double getDriveTimeFromSimBins(SimBin inFromBin, SimBin inToBin, Double inAhtSpeed) {

        SimBin fromBlock = inFromBin;

        if (fromBlock.isVessel()) {
            fromBlock = fromBlock.getVesselBayBollard();
        } else if (!Boolean.TRUE.equals(fromBlock.getAttribute("isPb"))) {
            fromBlock = inFromBin.getBlock();
        }

        SimBin toBlock = inToBin;

        if (toBlock.isVessel()) {
            toBlock = toBlock.getVesselBayBollard();
        } else if (!Boolean.TRUE.equals(toBlock.getAttribute("isPb"))) {
            toBlock = inToBin.getBlock();
        }

        AutomationWorldModel model = (AutomationWorldModel) getController().getWorldModel();
        // The path is found by an id built from the two blocks; a missing entry yields 0 drive
        // time, not an error.
        SimPath origToDestPath = model.getPath(SimPath.buildPathId(fromBlock, toBlock));

        // I have to do the following because the origin and destination column-side block might be replaced by parallel port
        // The replaced parallel port does not have the attribute needed to calculate the offset. offset is 0 for vessel.

        if (origToDestPath != null && inAhtSpeed != 0) {

            long d1 = 0, d3 = 0;
            // For a column-side TZ block, the offset is (locBlockLastBay - locRowIndex) * 6. For
            // example, last bay 40 and row 35 add 30.
            if (Boolean.TRUE.equals(fromBlock.getAttribute("isColumnsideTz"))) {
                Integer lastRow = (Integer) fromBlock.getAttribute("locBlockLastBay");
                Integer currentRow = (Integer) inFromBin.getAttribute("locRowIndex");
                d1 = (lastRow - currentRow) * 6;
            }

            if (Boolean.TRUE.equals(toBlock.getAttribute("isColumnsideTz"))) {
                Integer lastRow = (Integer) toBlock.getAttribute("locBlockLastBay");
                Integer currentRow = (Integer) inToBin.getAttribute("locRowIndex");
                d3 = (lastRow - currentRow) * 6;
            }

            // Example: a 300 path with a from-offset of 30 and no to-offset gives 330, which at
            // 2.5 returns 132.
            long distance = d1 + origToDestPath.getDistance() + d3;
            return distance/inAhtSpeed;
        } else {
            return 0D;
        }
    }

    /**
     * Passes the world model's CHE map and DISTANCE_MATRIX map, unchecked, to a new planner for
     * each call.
     */
    public IAhtJobStepPlanner getJobStepPlanner(IAhtModel inModel){
    	@SuppressWarnings("unchecked")
		Map<String, SimChe> workers = (Map<String, SimChe>) getController().getWorldModel().get("CHE");
        @SuppressWarnings("unchecked")
		Map<String, SimPath> distanceMatrix = (Map<String, SimPath>) getController().getWorldModel().get("DISTANCE_MATRIX");
    	return new SimAhtJobStepPlanner(workers, distanceMatrix, inModel);
    }

    /**
     * Produces a single repositioning step whose duration is taken as given, with no deviation
     * applied.
     */
    public List<SimJobStep> getParkingJobSteps(SimAssignment inAssignment, long inAssignmentStartTime, long inDuration) {

        List<SimJobStep> jobSteps = new ArrayList<SimJobStep>();

        // Single repositioning step
        SimJobStep nextStep = new SimJobStep(inAssignment, PARKING);

        nextStep.setEstimatedDuration(inDuration);
        nextStep.setEstimatedStartTime(inAssignmentStartTime);

        jobSteps.add(nextStep);
        return jobSteps;
    }

    /**
     * Returns 0 unless the current step is a buffer step; a null current step would throw.
     */
    public long getParallelBufferExitTime(SimAssignment inAssignment){
        long waitTime = 0;
        SimJobStep currentStep = inAssignment.getCurrentStep();
        if(CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(currentStep.getStepId())){
            SimWork myWork = inAssignment.getAssignedWork().get(0);
            SimPOW pow = myWork.getQueue().getPow();
            // powCycleRate must be set on the queue's POW, since the cast unboxes it into a long.
            long cycleTime = (Long)pow.getAttribute("powCycleRate");
            SimAssignment qcAssignment = myWork.getCheAssignment();
            SimChe qc = qcAssignment.getChe();

            // The list holds the current assignment of the work's CHE, followed by its pending
            // ones, so the index counts how many assignments come before this one.
            List<SimAssignment> qcAssignments = new ArrayList<SimAssignment>(qc.getPendingAssignments());
            qcAssignments.add(0, qc.getCurrentAssignment());
            int index = qcAssignments.indexOf(qcAssignment);
            // Positions 0 and 1 wait nothing and leave the attribute unset. For index 3 and a
            // cycle of 120, the wait is 2 * 120 = 240.
            if(index > 1){
                --index;
                waitTime = index * cycleTime;
                // Stored on the step so that getJobStepDuration adds it to the buffer step's
                // duration.
                currentStep.setAttribute("agvParallelBufferWait", waitTime);
            }
        }
        return waitTime;
    }

}
