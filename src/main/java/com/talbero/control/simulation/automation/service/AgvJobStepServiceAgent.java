/*
 * Builds the timed sequence of job steps for an AGV simulation assignment and re-times it as
 * events arrive. getJobSteps chains steps from a start time: a drive to the origin, an optional
 * parallel-buffer step at a vessel origin, a transfer or lift at the origin, a drive to the
 * destination, an optional parallel-buffer step at a vessel destination, and a transfer or lift at
 * the destination. Each step's duration comes from getJobStepDuration. That method uses drive
 * times from the world model's paths, lift durations from AGV attributes, or interchange times
 * read from the projected steps of linked crane assignments. reviseJobSteps re-chains the same
 * steps from a later event time, and the public predicates classify steps by their
 * CheJobStepStateEnum key.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimPOW;
import com.talbero.control.simulation.automation.model.SimPath;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AgvJobStepServiceAgent extends AbstractSimulationAgent {

  private static final Logger LOGGER = Logger.getLogger(AgvJobStepServiceAgent.class);

  /**
   * Name passed to the AbstractSimulationAgent constructor.
   */
  public static final String SERVICE_NAME = "AGV_JOB_STEP_SERVICE";

  /**
   * The constants below are simulation state names, not step keys: getJobStepForSimStepId maps
   * them to keys, and the interchange lookups pass them to getProjectedStep.
   */
  public static final String EMPTY_TO_ORIGIN = "EMPTY_TO_ORIGIN";
  public static final String EMPTY_AT_ORIGIN = "EMPTY_AT_ORIGIN";
  public static final String EMPTY_AT_ORIGIN_WAIT = "EMPTY_AT_ORIGIN_WAIT";
  public static final String LADEN_TO_DEST = "LADEN_TO_DEST";
  public static final String LADEN_AT_DEST = "LADEN_AT_DEST";
  public static final String LADEN_AT_DEST_WAIT = "LADEN_AT_DEST_WAIT";
  /**
   * The constant name and its value differ; getParkingJobSteps uses the value "REPOSITIONING" as
   * the step id.
   */
  public static final String PARKING = "REPOSITIONING";
  public static final String ATPARALLELBUFFER = "ATPARALLELBUFFER";


  /**
   * Used when an AGV is null or lacks an "agvSpeed" attribute.
   */
  private static final double DEFAULT_AGV_SPEED = 4.2;//m/s
  private static final long DEFAULT_AGV_HOIST_DURATION = 15;//s
  /**
   * Used for an origin or destination transfer whose interchange time is unknown (-1); 300 s is
   * the five minutes the inline comments mention.
   */
  private static final double DEFAULT_TRANSFER_DURATION = 300;

  public AgvJobStepServiceAgent() {
    super(SERVICE_NAME);
  }

    /**
     * Returns four steps, plus one parallel-buffer step for each vessel end, so four to six in
     * all; each step starts where the previous one ends, except for parallel-buffer steps carved
     * out of a drive's tail.
     */
    public List<SimJobStep> getJobSteps(SimAssignment inAssignment, long inAssignmentStartTime) {

        // Steps cannot start before the assignment's own start time, so the later of the two times
        // seeds the chain.
        long runningTime = inAssignmentStartTime > inAssignment.getStartTime() ?
                           inAssignmentStartTime : inAssignment.getStartTime();

        List<SimJobStep> jobSteps = new ArrayList<>();
        //ToOrigin
        SimBin cheLocation = inAssignment.getChe().getLocation();
        SimBin originLocation = inAssignment.getOrigin();
        // When the AGV already stands at the origin, the drive step is kept but given zero
        // duration instead of a path-based drive time.
        boolean cheIsAtOrigin = originLocation.equals(cheLocation);
        SimJobStep nextStep = new SimJobStep(inAssignment, this.getToOriginToCollect(inAssignment));
        nextStep.setEstimatedStartTime(runningTime);
        // The to-origin step's start time must be set before this call so the chain is consistent,
        // although only transfer steps read it.
        long estimatedDuration = (cheIsAtOrigin ? 0 : getJobStepDuration(inAssignment, nextStep)); //Maybe need to add parallel buffer
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;


        //ParallelBuffer
        if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel"))) {

            // At a vessel origin, a parallel-buffer step is inserted between the drive and the
            // collect step; it stays at zero length if no buffer path is found.
            long pbTime = 0;

            // This step id is the special case in getJobStepDuration, which returns the step's
            // existing estimate; that is why the duration set here sticks on revision.
            SimJobStep pbStep = new SimJobStep(inAssignment,
                                               CheJobStepStateEnum.ATPARALLELBUFFER.getKey());
            // The vessel bin's "vesselBayBollard" attribute names the location that buffer slots
            // are measured against.
            SimPath path = findClosestPB((String) originLocation.getAttribute("vesselBayBollard"));
            if (path != null) {
                double speed = getAgvSpeed(inAssignment.getChe());
                // Buffer time is the buffer path distance over AGV speed plus one second,
                // truncated; for example a 100 distance at 4.2 m/s gives 23.8 + 1 = 24.8, stored
                // as 24.
                pbTime = Double.valueOf(path.getDistance() / speed + 1).longValue();
                //Check if enough time on the back, otherwise, add something on at
                //origin
                if (pbTime > estimatedDuration) {
                    // When the buffer takes longer than the drive, the total grows by the buffer
                    // time; for example a 10 s drive and a 24 s buffer give 34 s, and the chain
                    // moves 24 s further on.
                    estimatedDuration += pbTime;
                    runningTime += pbTime;
                }
                // The drive keeps only the part not spent in the buffer: a 30 s drive with a 24 s
                // buffer becomes 6 s, while in the longer case 34 - 24 restores the original 10 s.
                nextStep.setEstimatedDuration(estimatedDuration - pbTime);
                // The found path is stored under "isPb" on the buffer step.
                pbStep.setAttribute("isPb", path);
            }

            // The buffer step ends at the current chain time, so it starts pbTime earlier; with no
            // path it is a zero-length step at the chain time.
            pbStep.setEstimatedStartTime(runningTime - pbTime);
            pbStep.setEstimatedDuration(pbTime);
            jobSteps.add(pbStep);
        }


        //AtOrigin
        nextStep = new SimJobStep(inAssignment, this.getAtOriginToCollect(inAssignment));
        // The start time must be set before the duration, because transfer durations are measured
        // from it.
        nextStep.setEstimatedStartTime(runningTime);
        // The result is a transfer duration for ship collects and rackless TZ collects; any other
        // step id falls through to the AGV lift duration.
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;


        //ToDest
        nextStep = new SimJobStep(inAssignment, this.getToDestToDrop(inAssignment));
        // The laden drive always runs from the assignment's origin to its destination; it does not
        // depend on where the AGV currently is.
        nextStep.setEstimatedStartTime(runningTime);
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);

        runningTime += estimatedDuration;

        //ParallelBuffer
        if (Boolean.TRUE.equals(inAssignment.getDestination().getAttribute("isVessel"))) {

            // At a vessel destination, the buffer is carved out of the tail of the laden drive,
            // and the chain time is not extended.
            long pbTime = 0;

            SimJobStep pbStep = new SimJobStep(inAssignment,
                                               CheJobStepStateEnum.ATPARALLELBUFFER.getKey());
            SimPath path = findClosestPB((String) inAssignment.getDestination()
                                                              .getAttribute("vesselBayBollard"));
            if (path != null) {
                double speed = getAgvSpeed(inAssignment.getChe());
                // Computed the same way as at the origin: distance over speed plus one, truncated.
                pbTime = Double.valueOf(path.getDistance() / speed + 1).longValue();
                //Not enough drive time to cover the buffer, so skip the buffer wait
                if (pbTime > estimatedDuration) {
                    // If the buffer is longer than the drive, the buffer gets zero length and the
                    // drive keeps its full duration.
                    pbTime = 0;
                }
                // For example a 60 s drive with a 24 s buffer becomes 36 s of driving, followed by
                // 24 s in the buffer.
                nextStep.setEstimatedDuration(estimatedDuration - pbTime);
                pbStep.setAttribute("isPb", path);
            }

            // The buffer ends exactly at the chain time, so the drop step below still starts at
            // the end of the original drive.
            pbStep.setEstimatedStartTime(runningTime - pbTime);
            pbStep.setEstimatedDuration(pbTime);
            jobSteps.add(pbStep);
        }

        //AtDest
        nextStep = new SimJobStep(inAssignment, this.getAtDestToDrop(inAssignment));
        // Starts at the end of the laden drive, whether or not part of that drive was given to a
        // buffer step.
        nextStep.setEstimatedStartTime(runningTime);
        estimatedDuration = getJobStepDuration(inAssignment, nextStep);
        nextStep.setEstimatedDuration(estimatedDuration);
        jobSteps.add(nextStep);


        // Each step holds only estimates; none of them is stored on the assignment here.
        return jobSteps;
    }

    /**
     * Picks the duration by step kind, in this order: parallel buffer, drive to origin, drive to
     * destination, transfer at origin, transfer at destination, and otherwise lift time; the
     * result is rounded to whole seconds.
     */
    private long getJobStepDuration(SimAssignment inAssignment, SimJobStep inJobStep) {

        //Pb steps are special
        if (CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(inJobStep.getStepId())) {
            // A parallel-buffer step keeps whatever duration it already holds, set by getJobSteps
            // or extended by getParallelBufferExitTime.
            return inJobStep.getEstimatedDuration();
        }


        double duration = 0;


        SimChe theAgv = inAssignment.getChe();

        // The empty drive starts at the AGV's current location, so revising after the AGV moves
        // shortens the estimate.
        if (isToOriginToCollect(inJobStep)) {
            SimBin fromBin = inAssignment.getChe().getLocation();
            SimBin toBin = inAssignment.getOrigin();

            double agvSpeed = getAgvSpeed(theAgv);
            duration = getDriveTimeFromSimBins(fromBin, toBin, agvSpeed);
        } else if (isToDestToDrop(inJobStep)) {
            // The laden drive is always measured origin to destination.
            SimBin fromBin = inAssignment.getOrigin();
            SimBin toBin = inAssignment.getDestination();

            double agvSpeed = getAgvSpeed(theAgv);
            duration = getDriveTimeFromSimBins(fromBin, toBin, agvSpeed);
        } else if (isAtOriginToTransfer(inAssignment, inJobStep)) {
            // The interchange time is an absolute estimate on the step time scale, or -1 when
            // unknown.
            long transferTime = getInterchangeTimeAtOrigin(inAssignment);
            // -1 means no linked work or crane step was found, so the fixed 300 s default applies.
            if (transferTime == -1) {
                duration = DEFAULT_TRANSFER_DURATION; //Unknown. Assume 5 mins
            } else {
                // The wait lasts until the interchange time: an interchange at 500 with the step
                // starting at 420 gives 80, and an interchange already past gives 0.
                duration = Math.max(transferTime - inJobStep.getEstimatedStartTime(), 0);
            }
        } else if (isAtDestToTransfer(inAssignment, inJobStep)) {
            long transferTime = getInterchangeTimeAtDestination(inAssignment);
            if (transferTime == -1) {
                duration = DEFAULT_TRANSFER_DURATION; //Unknown. Assume 5 mins
            } else {
                duration = Math.max(transferTime - inJobStep.getEstimatedStartTime(), 0);
            }
        } else {
            // Covers at-origin and at-destination steps that are not transfers (TZ locations with
            // a rack), and any unrecognised step id such as BADJOBSTEP.
            duration = getAgvLiftDuration(theAgv);
        }


        // Adding 0.5 before the cast rounds non-negative values to the nearest second, for example
        // 23.8 to 24 and 23.4 to 23.
        return (long) (duration + .5);
    }


    /**
     * Returns when the crane at the destination will be ready to take the container, as the end
     * time of the crane's EMPTY_AT_ORIGIN step, or -1 if that cannot be found.
     */
    private long getInterchangeTimeAtDestination(SimAssignment inAssignment) {

        // Only the assignment's last assigned work is consulted.
        SimWork work = inAssignment.getLastAssignedWork();

        if (work != null) {
            SimBin destination = work.getToLocation();

            final String emptyAtOriginStepId = EMPTY_AT_ORIGIN;
            // For a TZ destination, the crane serving the work that follows this one is the one
            // that picks up from the TZ.
            if (Boolean.TRUE.equals(destination.getAttribute("isTz"))) {
                // With no following work, no assignment or no matching step, the method falls
                // through to -1.
                SimWork nextWork = work.getNext();

                if (nextWork != null) {
                    // The crane's assignment is linked through the work, not through the AGV
                    // assignment.
                    SimAssignment ascAssignment = nextWork.getCheAssignment();
                    if (ascAssignment != null) {
                        // The EMPTY_AT_ORIGIN step's end time is when that crane has reached the
                        // pickup point.
                        SimJobStep interchangeStep = ascAssignment.getProjectedStep(
                                emptyAtOriginStepId);
                        if (interchangeStep != null) {
                            return interchangeStep.getEstimatedEndTime();
                        }
                  LOGGER.warn("Step id " + emptyAtOriginStepId + " not found in SimAssignment[" +ascAssignment);
                    }

                }
            } else if (Boolean.TRUE.equals(destination.getAttribute("isAsc"))) {
                // For an ASC destination, the work's own crane assignment is used.
                SimAssignment ascAssignment = work.getCheAssignment();
                if (ascAssignment != null) {
                    SimJobStep interchangeStep = ascAssignment.getProjectedStep(
                            emptyAtOriginStepId);
                    if (interchangeStep != null) {
                        return interchangeStep.getEstimatedEndTime();
                    }
                  LOGGER.warn("Step id " + emptyAtOriginStepId + " not found in SimAssignment[" +ascAssignment);

                }

            } else {
                //nothing to depend on, so assume interchange is at work estimated move time.

                Date emt = (Date) work.getAttribute("workEstimatedMoveTime");
                // Neither TZ nor ASC: the work's estimated move time is converted to seconds since
                // simulation start; for example 300,000 ms after start gives 300.
                return (emt.getTime() - getController().getSimulationStartTime().getTime()) / 1000;

            }
        }

        // Also reached when the assignment has no assigned work at all.
        return -1;
    }

    /**
     * Mirrors getInterchangeTimeAtDestination but looks backwards: the AGV collects at the origin
     * once the delivering crane's LADEN_AT_DEST step ends.
     */
    private long getInterchangeTimeAtOrigin(SimAssignment inAssignment) {
        SimWork work = inAssignment.getLastAssignedWork();

        if (work != null) {
            SimBin origin = work.getFromLocation();

            final String ladenAtDestStepId = LADEN_AT_DEST;
            // For a TZ origin, the crane that delivered into the TZ holds the previous work, so
            // that work's crane assignment is used.
            if (Boolean.TRUE.equals(origin.getAttribute("isTz"))) {
                // A missing previous work, assignment or step leads to -1 and so to the 300 s
                // default.
                SimWork prevWork = work.getPrevious();

                if (prevWork != null) {
                    SimAssignment ascAssignment = prevWork.getCheAssignment();
                    if (ascAssignment != null) {
                        SimJobStep interchangeStep = ascAssignment.getProjectedStep(
                                ladenAtDestStepId);
                        if (interchangeStep != null) {
                            return interchangeStep.getEstimatedEndTime();
                        }
                  LOGGER.warn("Step id " + ladenAtDestStepId + " not found in SimAssignment[" +ascAssignment);
                    }

                }
            } else if (Boolean.TRUE.equals(origin.getAttribute("isAsc"))) {
                // For an ASC origin, the crane handling this same work does the handover.
                SimAssignment ascAssignment = work.getCheAssignment();
                if (ascAssignment != null) {
                    SimJobStep interchangeStep = ascAssignment.getProjectedStep(ladenAtDestStepId);
                    if (interchangeStep != null) {
                        return interchangeStep.getEstimatedEndTime();
                    }
                 LOGGER.warn("Step id " + ladenAtDestStepId + " not found in SimAssignment[" +ascAssignment);

                }

            }else {
                //nothing to depend on, so assume interchange is at work estimated move time.

                Date emt = (Date) work.getAttribute("workEstimatedMoveTime");
                // Fallback for other origins: the work's move time, as seconds since simulation
                // start.
                return (emt.getTime() - getController().getSimulationStartTime().getTime()) / 1000;

            }
        }

        // Also reached when the assignment has no assigned work.
        return -1;
    }


    /**
     * A null AGV or a missing "agvSpeed" attribute gives 4.2 m/s; otherwise the attribute, which
     * must be a Double, is used as is.
     */
    private double getAgvSpeed(SimChe inAgv) {
        double speed = DEFAULT_AGV_SPEED;

        if (inAgv == null) {
            LOGGER.debug("AGV was null. Use default [" + DEFAULT_AGV_SPEED +
                      " m/s]  instead");
        } else {
            // A value of some other type in this attribute would make the cast throw
            // ClassCastException.
            Double value = (Double) inAgv.getAttribute("agvSpeed");
            if (value == null) {
                LOGGER.debug("AGV speed was not set for AGV[" + inAgv.getId() +
                          "]. Use default [" + DEFAULT_AGV_SPEED + " m/s]  instead");
            } else {
                speed = value.doubleValue();
            }

        }

        return speed;
    }

    /**
     * inAgv must not be null, since it is dereferenced at once; a missing "agvLiftDuration" gives
     * 15 s.
     */
    private long getAgvLiftDuration(SimChe inAgv) {
        // The attribute must hold a Long; an Integer here would make the cast throw
        // ClassCastException.
        Long agvLiftDuration = (Long) inAgv.getAttribute("agvLiftDuration");
        if (agvLiftDuration == null) {
            agvLiftDuration = DEFAULT_AGV_HOIST_DURATION;
            LOGGER.debug("AGV hoist duration was not set for AGV[" + inAgv.getId() +
                      "]. " + "Use default [" + DEFAULT_AGV_HOIST_DURATION +
                      " sec] instead");
        }
        return agvLiftDuration.longValue();
    }


    /**
     * True for a collect at a ship, and for a collect at a TZ row whose origin bin does not have
     * "locHasRack" set to TRUE; a racked TZ collect is timed as a lift instead.
     */
    private boolean isAtOriginToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
        if (isAtOriginToCollect(inJobStep)) {
            // Ship collects are always timed against the crane interchange.
            if (isAtShipToCollect(inJobStep)) {
                return true;
            }
            if (isAtTzToCollect(inJobStep)) {
                SimBin origin = inAssignment.getOrigin();

                // A null origin counts as no transfer; a missing or false "locHasRack" counts as
                // rackless.
                return (origin != null && !Boolean.TRUE.equals(origin.getAttribute("locHasRack")));
            }

        }

        return false;

    }

    /**
     * Destination counterpart of isAtOriginToTransfer: ship drops, and TZ row drops without a
     * rack.
     */
    private boolean isAtDestToTransfer(SimAssignment inAssignment, SimJobStep inJobStep) {
        if (isAtDestToDrop(inJobStep)) {
            if (isAtShipToDrop(inJobStep)) {
                return true;
            }
            if (isAtTzToDrop(inJobStep)) {
                SimBin destination = inAssignment.getDestination();
                return (destination != null &&
                        !Boolean.TRUE.equals(destination.getAttribute("locHasRack")));
            }

        }

        return false;

    }


    /**
     * Vessel is tested before TZ, so a bin flagged as both gets the ship key; a bin with neither
     * flag yields BADJOBSTEP, which is then timed as a lift.
     */
    private String getAtDestToDrop(SimAssignment inAssignment) {
        SimBin destinationLocation = inAssignment.getDestination();

        // A TRUE check means a missing attribute counts as false.
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isVessel"))) {

            return (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey());
        } else if (Boolean.TRUE.equals(destinationLocation.getAttribute("isTz"))) {

            return (CheJobStepStateEnum.ATROWTODROPCNTR.getKey());
        }
        // The destination must not be null, since its attribute is read first.
        return (CheJobStepStateEnum.BADJOBSTEP.getKey());

    }

    /**
     * Matches the ship and row drop keys only; rail drop keys are not matched here.
     */
    public boolean isAtDestToDrop(SimJobStep inStep) {

        if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;
        else if (CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isAtTzToDrop(SimJobStep inStep) {

        if (CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isAtShipToDrop(SimJobStep inStep) {

        if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    
    /**
     * Same flag order as getAtDestToDrop: vessel first, then TZ, otherwise BADJOBSTEP; a
     * BADJOBSTEP drive is timed as a lift in getJobStepDuration.
     */
    private String getToDestToDrop(SimAssignment inAssignment) {
        SimBin destinationLocation = inAssignment.getDestination();
        if (Boolean.TRUE.equals(destinationLocation.getAttribute("isVessel"))) {

            return (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey());
        } else if (Boolean.TRUE.equals(destinationLocation.getAttribute("isTz"))) {

            return (CheJobStepStateEnum.TOROWTODROPCNTR.getKey());
        }
        return (CheJobStepStateEnum.BADJOBSTEP.getKey());

    }

    public boolean isToDestToDrop(SimJobStep inStep) {

        if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;
        else if (CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isToTzToDrop(SimJobStep inStep) {

        if (CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isToShipToDrop(SimJobStep inStep) {

        if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    /**
     * Vessel gives the ship collect key and TZ the row collect key; an origin flagged only as
     * isAsc yields BADJOBSTEP here even though getToOriginToCollect maps it to a row key.
     */
    private String getAtOriginToCollect(SimAssignment inAssignment) {
        SimBin originLocation = inAssignment.getOrigin();
        if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel"))) {

            return (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey());
        } else if (Boolean.TRUE.equals(originLocation.getAttribute("isTz"))) {

            return (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey());
        }

        return (CheJobStepStateEnum.BADJOBSTEP.getKey());

    }
    
    
    public boolean isAtOriginToCollect(SimJobStep inStep) {

        if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;
        if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isAtTzToCollect(SimJobStep inStep) {

        if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    /**
     * Vessel origins give the ship drive key; TZ or ASC origins give the row drive key; anything
     * else gives BADJOBSTEP.
     */
    private String getToOriginToCollect(SimAssignment inAssignment) {
        SimBin originLocation = inAssignment.getOrigin();
        if (Boolean.TRUE.equals(originLocation.getAttribute("isVessel"))) {

            return (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey());
        } else if (Boolean.TRUE.equals(originLocation.getAttribute("isTz"))||Boolean.TRUE.equals(originLocation.getAttribute("isAsc"))) {

            // Because of this, an ASC origin's empty drive is timed by getDriveTimeFromSimBins.
            return (CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey());
        }

        return (CheJobStepStateEnum.BADJOBSTEP.getKey());

    }
    

    /**
     * Finds the first step matching a simulation state name, searching projected steps before
     * completed ones; it returns null for an unknown name or when nothing matches.
     */
    public SimJobStep getJobStepForSimStepId(String inSimStepId, SimAssignment inAssignment) {

        // Copying into a new list lets completed steps be appended without adding them to the
        // assignment's projected list.
        List<SimJobStep> steps = new ArrayList<>(inAssignment.getProjectedSteps());
        steps.addAll(inAssignment.getCompletedSteps());


        // inSimStepId must not be null, since switching on a null String throws
        // NullPointerException; here, unlike the predicates above, rail keys are matched too.
        switch (inSimStepId) {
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
                        CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getKey().equals(step.getStepId())||
                        CheJobStepStateEnum.ATRAILTOCOLLECTCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
            case LADEN_TO_DEST:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.TOSHIPTODROPCNTR.getKey().equals(step.getStepId()) || 
                        CheJobStepStateEnum.TOROWTODROPCNTR.getKey().equals(step.getStepId())||
                        CheJobStepStateEnum.TORAILTODROPCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
          case LADEN_AT_DEST:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.ATSHIPTODROPCNTR.getKey().equals(step.getStepId()) || 
                        CheJobStepStateEnum.ATROWTODROPCNTR.getKey().equals(step.getStepId())||
                        CheJobStepStateEnum.ATRAILTODROPCNTR.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;
          case ATPARALLELBUFFER:
                for (SimJobStep step : steps) {
                    if (CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(step.getStepId())) {
                        return step;
                    }
                }
                break;


        }

        // Reached from a break after an unmatched search, or for a name that has no case.
        return null;
    }

    public boolean isToOriginToCollect(SimJobStep inStep) {

        if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;
        if (CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isToTzToCollect(SimJobStep inStep) {

        if (CheJobStepStateEnum.TOROWTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isToShipToCollect(SimJobStep inStep) {

        if (CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }
    
    public boolean isAtShipToCollect(SimJobStep inStep) {

        if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.getKey().equals(inStep.getStepId()))
            return true;


        return false;

    }

    /**
     * Re-estimates start time and duration of each projected step, chaining them from the event time.
     */
    public void reviseJobSteps(SimAssignment inAssignment, long inEventTime) {
        // The step objects are updated in place; each one starts where the previous one ends
        // unless it is a parallel-buffer step folded into the drive before it.
        long runningTime = inEventTime;
        List<SimJobStep> steps = inAssignment.getProjectedSteps();
        SimJobStep previous = null;
        for (SimJobStep step : steps) {
            step.setEstimatedStartTime(runningTime);
            // For a buffer step this returns its current estimate, so buffer lengths survive
            // revision; transfer steps depend on the start time just set.
            long updatedDuration = getJobStepDuration( inAssignment,  step);
            // A buffer no longer than the drive before it is the tail of that drive.
            if (previous != null
                && CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(step.getStepId())
                && updatedDuration <= previous.getEstimatedDuration()) {
                // For example a previous 60 s drive and a 24 s buffer: the drive becomes 36 s, the
                // chain goes back 24 s, and the buffer starts 36 s into the drive; a buffer longer
                // than the drive is instead appended after it.
                previous.setEstimatedDuration(previous.getEstimatedDuration() - updatedDuration);
                runningTime -= updatedDuration;
                step.setEstimatedStartTime(runningTime);
            }
            // Set after the fold check, which needs the buffer's length but only changes the
            // previous step.
            step.setEstimatedDuration(updatedDuration);
            runningTime+=updatedDuration;
            previous = step;
        }
      
    }

    /**
     * Returns distance over speed using the path between the parent blocks of the two bins (a bin
     * with no parent is its own block), or 0.0 when there is no such path or the speed is zero.
     */
    public Double getDriveTimeFromSimBins(SimBin inFromBin, SimBin inToBin, Double inAgvSpeed) {
        SimBin fromBlock = inFromBin;
        // Paths are stored between blocks, so a slot is replaced by its enclosing block.
        if (inFromBin.getParent() != null) {
            fromBlock = inFromBin.getParent();
        }

        SimBin toBlock = inToBin;
        if (inToBin.getParent() != null) {
            toBlock = inToBin.getParent();
        }


        AutomationWorldModel model = (AutomationWorldModel) getController().getWorldModel();
        SimPath origToDestPath = model.getPath(SimPath.buildPathId(fromBlock, toBlock));
        // With no path, the drive is treated as instant instead of failing.
        if (origToDestPath != null && inAgvSpeed != 0.0) {
            long d1 = 0;
            long d3 = 0;
            if (Boolean.TRUE.equals(fromBlock.getAttribute("isColumnsideTz"))) {
                Integer lastRow = (Integer) fromBlock.getAttribute("locBlockLastBay");
                Integer currentRow = (Integer) inFromBin.getAttribute("locRowIndex");
                // At a column-side TZ, each row between the bin and the block's last bay adds 6;
                // for example last bay 10 and row index 4 give 36 extra.
                d1 = (lastRow.intValue() - currentRow.intValue()) * 6;

            }

            if (Boolean.TRUE.equals(toBlock.getAttribute("isColumnsideTz"))) {
                Integer lastRow = (Integer) toBlock.getAttribute("locBlockLastBay");
                Integer currentRow = (Integer) inToBin.getAttribute("locRowIndex");
                d3 = (lastRow.intValue() - currentRow.intValue()) * 6;
            }

            // For example 36 + 400 + 0 at 4 m/s gives 436 / 4 = 109.0.
            long distance = d1 + origToDestPath.getDistance() + d3;
            return distance / inAgvSpeed;
        }

        // Zero makes the corresponding drive step last zero seconds.
        return 0.0;
    }

    /**
     * Hands the world model's "CHE" map and "DISTANCE_MATRIX" map, read through unchecked casts,
     * to a new SimAgvJobStepPlanner together with the given AGV model.
     */
    public IAgvJobStepPlanner getJobStepPlanner(IAgvModel inModel) {
        Map<String, SimChe> workers = (Map<String, SimChe>) getController().getWorldModel().get("CHE");
        Map<String, SimPath> distanceMatrix =
            (Map<String, SimPath>) getController().getWorldModel().get("DISTANCE_MATRIX");
        return new SimAgvJobStepPlanner(workers, distanceMatrix, inModel);
    }

    /**
     * A repositioning assignment is a single step with the given start and duration; the step id
     * is "REPOSITIONING", which no duration rule recognises, so reviseJobSteps would time it as a
     * lift.
     */
    public List<SimJobStep> getParkingJobSteps(SimAssignment inAssignment, long inAssignmentStartTime,
                                               long inDuration) {
        List<SimJobStep> jobSteps = new ArrayList<>();

        SimJobStep nextStep = new SimJobStep(inAssignment, PARKING);
        nextStep.setEstimatedDuration(inDuration);
        nextStep.setEstimatedStartTime(inAssignmentStartTime);
        jobSteps.add(nextStep);

        return jobSteps;
    }

    /**
     * Only while the AGV's current step is a parallel buffer, this adds to that step a wait of one
     * quay-crane cycle for each crane assignment queued ahead, and returns the added wait (0
     * otherwise); inAssignment must have a current step and at least one assigned work.
     */
    public long getParallelBufferExitTime(SimAssignment inAssignment) {
        long waitTime = 0;
        SimJobStep currentStep = inAssignment.getCurrentStep();
        // Any other current step leaves the assignment untouched and returns 0.
        if (CheJobStepStateEnum.ATPARALLELBUFFER.getKey().equals(currentStep.getStepId())) {
            // The first assigned work decides which crane and which POW cycle rate apply.
            SimWork myWork = inAssignment.getAssignedWork().get(0);
            SimPOW pow = myWork.getQueue().getPow();
            // "powCycleRate" must be present and a Long, since unboxing null would throw
            // NullPointerException.
            long cycleTime = (Long) pow.getAttribute("powCycleRate");
            SimAssignment qcAssignment = myWork.getCheAssignment();
            SimChe qc = qcAssignment.getChe();
            // The crane's queue is rebuilt as current assignment first, then pending ones, so the
            // index gives the position in the crane's work order.
            List<SimAssignment> qcAssignments = new ArrayList<>(qc.getPendingAssignments());
            // Inserting at index 0 keeps the current assignment ahead of all pending ones.
            qcAssignments.add(0, qc.getCurrentAssignment());
            int index = qcAssignments.indexOf(qcAssignment);
            // Positions 0 and 1 add no wait, and neither does -1 when the assignment is not in the
            // queue.
            if (index > 1) {
                index=index-1;
                // For example position 3 with a 120 s cycle gives (3 - 1) x 120 = 240 s, which is
                // added to the buffer step and recorded as "agvParallelBufferWait".
                waitTime = index * cycleTime;
                currentStep.setEstimatedDuration(currentStep.getEstimatedDuration() + waitTime);
                currentStep.setAttribute("agvParallelBufferWait", waitTime);
            }

            //TODO is the QC has really lined up for the exchange?

        }


        return waitTime;
    }

    /**
     * Returns the shortest known path from any slot of a block flagged "isPb" to the given
     * location, or null if no slot has a path there.
     */
    private SimPath findClosestPB(String inLocation) {//TODO cache this

        AutomationWorldModel worldModel = (AutomationWorldModel) getController().getWorldModel();

        // Only paths shorter than this starting bound can be picked.
        long shortestDistance = 9999999;
        SimPath shortestPath = null;

        for (SimBin bin : worldModel.getBlocks()) {
            // The flag is checked on the block; its child slots are the candidate buffer
            // positions.
            if (Boolean.TRUE.equals(bin.getAttribute("isPb"))) {

                for (SimBin slot : bin.getChildren().values()) {
                    // The path id is built from the slot id and the location name.
                    String pathName = SimPath.buildPathId(slot.getId(), inLocation);
                    SimPath path = worldModel.getPath(pathName);
                    if (path != null) {
                        // The strict comparison keeps the first path found when distances tie.
                        if (path.getDistance() < shortestDistance) {
                            shortestDistance = path.getDistance();
                            shortestPath = path;
                        }
                    }

                }
            }

        }


        // Null lets getJobSteps insert a zero-length buffer step without an "isPb" path.
        return shortestPath;

    }

}
