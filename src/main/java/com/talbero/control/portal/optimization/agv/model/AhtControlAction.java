/*
 * Models one candidate assignment of a worker to a move under one control action type, keyed by
 * the three parts' keys joined with dots. The constructor picks this action's origin and
 * destination waypoints from the move's eligible transfer zones, guided by the LOCATION entry of
 * the action type. For KEEP actions it also writes that choice back onto the shared move. Transfer
 * types come from the waypoint's queue server class first, then the worker's QC setting, the
 * move's preferred crane transfer type, and finally the TRANSFER entry. Per-step estimates stored
 * through setJobStepEstimate feed the timing, next-step and start-position queries, which also
 * read the assigned flag and the related action. validate() checks feasibility for each move kind
 * and throws BizViolation.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.business.model.TwinWiFromDifferentBlockDispatchOrderSelector;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtControlAction extends AbstractIndexableObject implements IAhtControlAction {

    /**
     * Leaves the job step model context null, so getPrimaryInstructionType, getNextJobStepType and
     * the timing queries have nothing to read until setJobStepModelContext supplies one.
     */
    public AhtControlAction(@NotNull IAhtWorker inAgv,
                            @NotNull IAhtMove inAgvMove,
                            @NotNull IAhtControlActionType inAgvControlActionType) {
        this(inAgv, inAgvMove, inAgvControlActionType, null);
    }

    public AhtControlAction(@NotNull IAhtWorker inAgv,
                            @NotNull IAhtMove inAgvMove,
                            @NotNull IAhtControlActionType inAgvControlActionType,
                            IAhtJobStepModelContext inAgvJobStepModelContext) {
        super();
        _agvWorker = inAgv;
        _agvMove = inAgvMove;
        _agvControlActionType = inAgvControlActionType;
        // Key and name are computed once from the constructor arguments and held in final fields,
        // so later changes to the worker, move or type keys are not reflected here.
        _gkey = synthesizeKey(inAgv, inAgvMove, inAgvControlActionType);
        _nameKey = synthesizeName(inAgv, inAgvMove, inAgvControlActionType);

        // These defaults stand whenever the move has zero or one eligible transfer zone at that
        // end, because the zone selection below runs only when there are two or more.
        _moveStartWaypoint = inAgvMove.getStartWaypoint(); //default if No location-type argument is specified in the control action
        _moveEndWaypoint = inAgvMove.getEndWaypoint();

        _agvJobStepModelContext = inAgvJobStepModelContext;

        //Linking the transfer zones
        if (_agvMove.getEligibleTransferZonesAtOrigin().values().size() > 1) {
           // An UNSPECIFIED zone type at the origin covers DSCH and RDSC moves, a missing LOCATION
           // entry and an unparsable one, and all of these take the first zone the map iterates.
           if (getTransferZoneTypeAtOrigin(_agvMove.getMoveKind(), _agvControlActionType).equals(ZoneLocationGroupType.UNSPECIFIED)) {
               //If no location type is specified, select the first available transfer zone.
               _moveStartWaypoint = _agvMove.getEligibleTransferZonesAtOrigin().values().iterator().next();

               // Writing the choice back makes later actions built on the same move start from
               // this waypoint as their default, and the static getTransferTypeAtOrigin(IAhtMove,
               // ...) reads it too.
               if (getControlCommandType(_agvControlActionType).equals(ControlCommandType.KEEP)) {
                   //For a KEEP action with more than one eligible transfer zone, lock the transfer zone on the move.
                   inAgvMove.setStartWaypoint(_moveStartWaypoint);
               }
           } else {
               // The eligible zones map is keyed by zone location group type, so a LOCATION entry
               // selects the zone registered for that type.
               IAhtWaypoint waypoint = _agvMove.getEligibleTransferZonesAtOrigin().get(getTransferZoneTypeAtOrigin(_agvMove.getMoveKind(), _agvControlActionType));
               //fall back to the first eligible transfer zone if none matches the location type
               if (waypoint != null) {
                   _moveStartWaypoint = waypoint;
               } else {
                   // No zone of the requested type exists, so the first zone in the map's
                   // iteration order is used, just as in the UNSPECIFIED case, but the move is not
                   // updated.
                   _moveStartWaypoint = _agvMove.getEligibleTransferZonesAtOrigin().values().iterator().next();
               }
           }
        }


        if (_agvMove.getEligibleTransferZonesAtDestination().values().size() > 1) {
            // Mirrors the origin logic; here LOAD and RLOD moves always resolve to UNSPECIFIED and
            // take the first eligible destination zone.
            if (getTransferZoneTypeAtDestination(_agvMove.getMoveKind(), _agvControlActionType).equals(ZoneLocationGroupType.UNSPECIFIED)) {
                //If no location type is specified, select the first available transfer zone.
                _moveEndWaypoint = _agvMove.getEligibleTransferZonesAtDestination().values().iterator().next();

                // As at the origin, only KEEP actions lock the chosen zone onto the move's end
                // waypoint.
                if (getControlCommandType(_agvControlActionType).equals(ControlCommandType.KEEP)) {
                    //For a KEEP action with more than one eligible transfer zone, lock the transfer zone on the move.
                    inAgvMove.setEndWaypoint(_moveEndWaypoint);
                }
            } else {
                IAhtWaypoint waypoint = _agvMove.getEligibleTransferZonesAtDestination().get(getTransferZoneTypeAtDestination(_agvMove.getMoveKind(), _agvControlActionType));
                //fall back to the first eligible transfer zone if none matches the location type
                if (waypoint != null) {
                    _moveEndWaypoint = waypoint;
                } else {
                    // Falls back to the first destination zone when none matches the requested
                    // type, leaving the move untouched.
                    _moveEndWaypoint = _agvMove.getEligibleTransferZonesAtDestination().values().iterator().next();
                }
            }
        }
    }

    /**
     * Joins the three gkeys' toString values with dots; for example worker 12, move 34 and type 5
     * give the key "12.34.5".
     */
    public static Serializable synthesizeKey(@NotNull IAhtWorker inAgv,
                                             @NotNull IAhtMove inAgvMove,
                                             @NotNull IAhtControlActionType inAgvControlActionType) {
        return inAgv.getGkey().toString() + '.' + inAgvMove.getGkey().toString() + '.' + inAgvControlActionType.getGkey().toString();
    }

    /**
     * Same dotted layout as the key, built from the name keys and used in log messages and
     * BizViolation arguments.
     */
    public static String synthesizeName(@NotNull IAhtWorker inAgv,
                                        @NotNull IAhtMove inAgvMove,
                                        @NotNull IAhtControlActionType inAgvControlActionType) {
        return inAgv.getNameKey() + '.' + inAgvMove.getNameKey() + '.' + inAgvControlActionType.getNameKey();
    }

    @Override
    public boolean isAssigned() {
        // Starts false and markAssigned only sets it to true; no method here clears it.
        return _assigned;
    }

    @Override
    public CheInstructionTypeEnum getPrimaryInstructionType() {
        // Needs a job step model context; the context's enum value is cast to an instruction type.
        return (CheInstructionTypeEnum) getJobStepModelContext().asEnum();
    }

    @Override
    public void markAssigned() {
        // Once set, the transfer zone type getters read the waypoints instead of the action type,
        // and isUnderway can become true.
        this._assigned = true;
    }

    @Override
    public ControlHorizTransferTypeEnum getTransferTypeAtOrigin() {
        // Starts from this action's own origin waypoint, which can differ from the move's start
        // waypoint after zone selection or setOriginWaypoint.
        QueueServerClass queueServerClass = getOriginWaypoint().getTransferType();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("QueueServerClass - " + queueServerClass);
        }

        // At any of the three quay waypoint types, the worker's QC transfer type replaces the
        // waypoint's class, even when the waypoint defines one.
        if (isQcWaypoint(getOriginWaypoint())) {
            queueServerClass = getWorker().getTransferTypeAtQc();
        }

        if(!queueServerClass.isUndefined()) { //If there is a ServerClass specified, it takes precedence over the control action type
            return convertServerClassToTransferType(AhtDriveStage.RECEIVE_STAGE, queueServerClass);
        }

        // The fallback reads the move's start waypoint rather than this action's origin, then the
        // crane preference and the TRANSFER entry.
        return getTransferTypeAtOrigin(getMove(), getControlActionType());
    }

    @Override
    public ControlHorizTransferTypeEnum getTransferTypeAtDestination() {
        // Same precedence as the origin version, using the deliver stage so an asynchronous class
        // maps to a put rather than a fetch.
        QueueServerClass queueServerClass = getDestinationWaypoint().getTransferType();

        if (isQcWaypoint(getDestinationWaypoint())) {
            queueServerClass = getWorker().getTransferTypeAtQc();
        }

        if(!queueServerClass.isUndefined()) { //If there is a ServerClass specified, it takes precedence over the control action type
            return convertServerClassToTransferType(AhtDriveStage.DELIVER_STAGE, queueServerClass);
        }

        return getTransferTypeAtDestination(getMove(), getControlActionType());
    }

    /**
     * Precedence: a defined server class on the move's start waypoint, then the crane's preferred
     * type, then the move kind and TRANSFER entry. For example, with an undefined class, a crane
     * preference and no TRANSFER entry, the crane preference is returned.
     */
    public static ControlHorizTransferTypeEnum getTransferTypeAtOrigin(IAhtMove inMove, IAhtControlActionType inAgvControlActionType) {

        QueueServerClass queueServerClass = inMove.getStartWaypoint().getTransferType();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getTransferTypeAtOrigin - inMove -" + inMove);
            LOGGER.info("getTransferTypeAtOrigin - inAgvControlActionType -" + inAgvControlActionType);
            LOGGER.info("getTransferTypeAtOrigin - queueServerClass -" + queueServerClass);
        }

        if(!queueServerClass.isUndefined()) { //If there is a ServerClass specified, it takes precedence over the control action type
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getTransferTypeAtOrigin - queueServerClass is not - isUndefined");
            }

            return convertServerClassToTransferType(AhtDriveStage.RECEIVE_STAGE, queueServerClass);
        }

        ControlHorizTransferTypeEnum prefCraneTransferType = inMove.getPreferedCraneTransferType(AhtDriveStage.RECEIVE_STAGE);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getTransferTypeAtOrigin - prefCraneTransferType -" + prefCraneTransferType);
        }

        // The crane preference is used only when the action type names no transfer; any TRANSFER
        // entry, even a non-"Asynchronous" one, skips it.
        if (prefCraneTransferType != null && inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER) == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getTransferTypeAtOrigin - returns - prefCraneTransferType -" + prefCraneTransferType);
            }

            return prefCraneTransferType;
        }

        return getTransferTypeAtOrigin(inMove.getMoveKind(), inAgvControlActionType);
    }


    /**
     * True for QUAY_CRANE, QUAY_TP and QUAY_TZ waypoint types; any other type, including null,
     * gives false.
     */
    private static boolean isQcWaypoint(IAhtWaypoint inWaypoint) {
        AhtWaypointTypeEnum waypointType = inWaypoint.getAgvWaypointType();
        return AhtWaypointTypeEnum.QUAY_CRANE.equals(waypointType) || AhtWaypointTypeEnum.QUAY_TP.equals(waypointType) || AhtWaypointTypeEnum.QUAY_TZ.equals(waypointType);
    }



    /**
     * Destination counterpart of the chain above, using the move's end waypoint and the deliver
     * stage.
     */
    public static ControlHorizTransferTypeEnum getTransferTypeAtDestination(@NotNull IAhtMove inMove, @NotNull IAhtControlActionType inAgvControlActionType) {
        QueueServerClass queueServerClass = inMove.getEndWaypoint().getTransferType();

        if(!queueServerClass.isUndefined()) { //If there is a ServerClass specified, it takes precedence over the control action type
            return convertServerClassToTransferType(AhtDriveStage.DELIVER_STAGE, queueServerClass);
        }

        ControlHorizTransferTypeEnum prefCraneTransferType = inMove.getPreferedCraneTransferType(AhtDriveStage.DELIVER_STAGE);

        if (prefCraneTransferType != null && inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER) == null) {
            return prefCraneTransferType;
        }

        return getTransferTypeAtDestination(inMove.getMoveKind(), inAgvControlActionType);
    }

    /**
     * Synchronous maps to SYNC_SOFT; asynchronous maps to ASYNC_FETCH_SOFT at the receive stage
     * and ASYNC_PUT_HARD at any other stage; any other class gives UNSPECIFIED.
     */
    private static ControlHorizTransferTypeEnum convertServerClassToTransferType(@NotNull IAhtDriveStage inDriveStage, @NotNull QueueServerClass inServerClass) {
        if(inServerClass.isSynchronous()) { //Fully Synchronous server class maps to a soft synchronous transfer
            return ControlHorizTransferTypeEnum.SYNC_SOFT;
        } else if (inServerClass.isAsynchronous()) { //Fully Asynchronous server class maps to a fetch or put transfer depending on the stage
            if (AhtDriveStage.RECEIVE_STAGE.equals(inDriveStage)) {
                return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
            } else {
                return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
            }
        } else {
            //still defaulting to UNSPECIFIED....
            return ControlHorizTransferTypeEnum.UNSPECIFIED;
        }
    }

    /**
     * With no TRANSFER entry the result is UNSPECIFIED. Otherwise only the exact string
     * "Asynchronous" on a non-DSCH move gives ASYNC_FETCH_SOFT, and every other value or kind
     * gives SYNC_SOFT. For example, "Asynchronous" on a DSCH move returns SYNC_SOFT.
     */
    public static ControlHorizTransferTypeEnum getTransferTypeAtOrigin(IMoveKind inMoveKind, IAhtControlActionType inAgvControlActionType) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("getTransferTypeAtOrigin - inMoveKind - " + inMoveKind);
            LOGGER.info("getTransferTypeAtOrigin - inAgvControlActionType - " + inAgvControlActionType);
        }

        String transferType = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER);
        if (null == transferType) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getTransferTypeAtOrigin 2 - returns - UNSPECIFIED");
            }
            return ControlHorizTransferTypeEnum.UNSPECIFIED;
        }

        // Both comparisons are case-sensitive, so "asynchronous" falls through to SYNC_SOFT.
        if ("Asynchronous".equals(transferType) && !inMoveKind.getNameKey().equals("DSCH")) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getTransferTypeAtOrigin 2 - returns - ASYNC_FETCH_SOFT");
            }
            return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("getTransferTypeAtOrigin 2 - returns - SYNC_SOFT");
            }
            return ControlHorizTransferTypeEnum.SYNC_SOFT;
        }
    }


    /**
     * Destination rule: "Asynchronous" gives ASYNC_PUT_HARD except on LOAD moves, which stay
     * SYNC_SOFT; a missing entry gives UNSPECIFIED.
     */
    public static ControlHorizTransferTypeEnum getTransferTypeAtDestination(IMoveKind inMoveKind, IAhtControlActionType inAgvControlActionType) {
        String transferType = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER);
        if (null == transferType) {
            return ControlHorizTransferTypeEnum.UNSPECIFIED;
        }

        if ("Asynchronous".equals(transferType) && !inMoveKind.getNameKey().equals("LOAD")) {
            return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
        } else {
            return ControlHorizTransferTypeEnum.SYNC_SOFT;
        }
    }

    @Override
    public ZoneLocationGroupType getTransferZoneTypeAtOrigin() {
        // Before assignment the type is derived from the move kind and LOCATION entry; afterwards
        // it is read back from whichever origin waypoint is set.
        if(isAssigned()){ //Once assigned any movement between start & end is "frozen" & no backward reasoning must be proceeded
           return getOriginWaypoint().getTransferPositionType();
       }
        return getTransferZoneTypeAtOrigin(getMove().getMoveKind(), getControlActionType());
    }

    @Override
    public ZoneLocationGroupType getTransferZoneTypeAtDestination() {

        // Same switch at the destination end, keyed on the assigned flag.
        if(isAssigned()){ //Once assigned any movement between start & end is "frozen" & no backward reasoning must be proceeded
            return getDestinationWaypoint().getTransferPositionType();
        }
        return getTransferZoneTypeAtDestination(getMove().getMoveKind(), getControlActionType());
    }


    /**
     * DSCH and RDSC moves ignore LOCATION at the origin. Otherwise the entry is upper-cased and
     * matched to an enum constant name, and a value that names no constant yields UNSPECIFIED
     * instead of an exception.
     */
    private static ZoneLocationGroupType getTransferZoneTypeAtOrigin(IMoveKind inMoveKind, IAhtControlActionType inAgvControlActionType) {
        if (inMoveKind.getNameKey().equals("DSCH") || inMoveKind.getNameKey().equals("RDSC")) {
            return ZoneLocationGroupType.UNSPECIFIED; // no transfer zone type applies at the origin of discharge moves
        }

        String locationType = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
        if (null != locationType) {
            try {
                return ZoneLocationGroupType.valueOf(locationType.toUpperCase());
            } catch (IllegalArgumentException iax) {
                return ZoneLocationGroupType.UNSPECIFIED;
            }
        }

        return ZoneLocationGroupType.UNSPECIFIED;
    }

    /**
     * LOAD and RLOD moves ignore LOCATION at the destination; other kinds parse it the same way as
     * at the origin.
     */
    private static ZoneLocationGroupType getTransferZoneTypeAtDestination(IMoveKind inMoveKind, IAhtControlActionType inAgvControlActionType) {
        if (inMoveKind.getNameKey().equals("LOAD") || inMoveKind.getNameKey().equals("RLOD")) {
            return ZoneLocationGroupType.UNSPECIFIED; // no transfer zone type applies at the destination of load moves
        }

        String locationType = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
        if (null != locationType) {
            try {
                return ZoneLocationGroupType.valueOf(locationType.toUpperCase());
            } catch (IllegalArgumentException iax) {
                return ZoneLocationGroupType.UNSPECIFIED;
            }
        }

        return ZoneLocationGroupType.UNSPECIFIED;
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }

    @Override
    @NotNull
    public String getNameKey() {
        return _nameKey;
    }

    @Override
    public IAhtControlActionType getControlActionType() {
        return _agvControlActionType;
    }

    @Override
    public IAhtJobStepModelContext getJobStepModelContext() {
        return _agvJobStepModelContext;
    }

    @Override
    public void setJobStepModelContext(IAhtJobStepModelContext inJobStepModelContext) {
        // Replaces the context; getNextJobStepType, getPrimaryInstructionType and the estimated
        // start and completion times all read the new sequence.
        _agvJobStepModelContext = inJobStepModelContext;
    }

    @Override
    @Nullable
    public IAhtJobStepType getNextJobStepType() {

        // A completed move has no next step, so the method returns null without consulting the
        // sequence.
        if (!getMove().isComplete()) {
            try {
                IAhtJobStep result = null;
                IAhtJobStepType nextStepType = null;
                List<IAhtJobStepType> jobStepSequence = getJobStepModelContext().getJobStepSequence();

                if(isUnderway()) {
                    try {
                        // Returns the step after the last occurrence of the worker's current step.
                        // With the sequence [A, B, C], a worker at B gives C, and a worker at C
                        // makes next() throw, which gives null. A current step missing from the
                        // sequence makes lastIndexOf return -1, so the first step is returned.
                        nextStepType = jobStepSequence.listIterator(jobStepSequence.lastIndexOf(getWorker().getJobStepType()) + 1).next();
                        return nextStepType;
                    } catch (Exception ex) {
                        //forget about it, just return null
                        return null;
                    }
                } else {
                    // With no related action, or one that is not underway, the sequence's first
                    // step is returned; an empty sequence throws, which the outer catch logs
                    // before returning null.
                    if (getRelatedControlAction() == null || !getRelatedControlAction().isUnderway()) {
                        nextStepType = jobStepSequence.iterator().next();
                        return nextStepType;
                    } else { //there is a related control action and it is underway
                          try {
                              // The related action is underway. If this move precedes the related
                              // move, LadenToDest is returned directly.
                              if(getMove().isPreceeding(getRelatedControlAction().getMove())) {
                                  //Scenario, looks like we are in an opportunistic QC twin queue, since the related action is underway and correspond to a move with a lower pos in the Move Sequence
                                  //It s more accurate to mark the interactions we will have at QC if perfomring twin even if we could possibly go to the next block if doing the second twin
                                  nextStepType = getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.LadenToDest);
                                  return nextStepType;
                              } else {
                                  //if the related action is not behind the laden step, proceed with the next block and go to Idle
                                  IAhtJobStepType relatedStepType = getRelatedControlAction().getNextJobStepType();
                                  // When the related action is an AhtControlAction, it is underway
                                  // and so answers from its own underway branch, which keeps this
                                  // call from recursing back here.
                                  IAhtJobStepType ladenStepType = getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.LadenToDest);

                                  // Compares positions in the sequence. For example, with
                                  // LadenToDest at index 3, a related next step at index 2 gives
                                  // Idle and one at index 5 gives LadenToDest. A null related step
                                  // also gives LadenToDest.
                                  if (relatedStepType != null && getJobStepModelContext().getJobStepSequence().lastIndexOf(ladenStepType) >= getJobStepModelContext().getJobStepSequence().lastIndexOf(relatedStepType)){
                                      nextStepType = getJobStepModelContext().resolveJobStep(AhtJobStepTypeAdapter.Idle);
                                      return nextStepType;
                                  }
                                  nextStepType = ladenStepType;
                                  return nextStepType;
                              }
                          } catch (Exception ex) {
                              //forget about it, just return null
                              return null;
                          }
                      }
                  }
            } catch (Exception ex) {
                //e.g. when there is no job step sequence available for consumption
                LOGGER.error("Issue locating the next job step for the control action[" + getNameKey() + ']');
                return null;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public IAhtJobStep getJobStepEstimate(IAhtJobStepType inAgvJobStepType) {
        if (inAgvJobStepType != null) {
            // A null step type returns null instead of querying the map.
            return _jobStepEstimates.get(inAgvJobStepType);
        }
        return null;
    }

    @Override
    @Nullable
    public Double getJobStepDurationEstimate(@NotNull IAhtJobStepType inAgvJobStepType) {
        IAhtJobStep result = _jobStepEstimates.get(inAgvJobStepType);
        // Requires a stored estimate with both start and end set, and null otherwise.
        if ((result != null) && (result.getEstimatedJobStepStart() != null) && (result.getEstimatedJobStepEnd() != null)) {
            Date startTime = result.getEstimatedJobStepStart();
            Date endTime = result.getEstimatedJobStepEnd();
            long duration = endTime.getTime() - startTime.getTime();
            // Long division drops milliseconds before conversion, so 2500 ms gives 2.0 seconds; an
            // end before the start gives a negative value.
            return new Double(duration / 1000L);

        }
        return null;
    }

    @Override
    public void setJobStepEstimate(@NotNull IAhtJobStep inAgvJobStep) {

       // Accepts only estimates whose CHE id equals this worker's gkey and whose job id equals
       // this move's gkey. Others are silently dropped, and a later estimate of the same step type
       // replaces the earlier one.
       if(getWorker().getGkey().equals(inAgvJobStep.getCheId()) && getMove().getGkey().equals(inAgvJobStep.getJobId())) {
           _jobStepEstimates.put(inAgvJobStep.getAgvJobStepType(), inAgvJobStep);
       }
    }

    @Override
    public IAhtWorker getWorker() {
        return _agvWorker;
    }

    @Override
    public IAhtMove getMove() {
        return _agvMove;
    }

    @Override
    @Nullable
    public IJobStepProjection getJobStepProjection(@NotNull CheJobStepStateEnum inJobStepType) {
        // Wraps the state's name in a new step type and looks it up by equality against the
        // estimate map's keys.
        return getJobStepEstimate(new AhtJobStepType(inJobStepType.getName()));
    }

    @Override
    @Nullable
    public Date getEstimatedCompletionTime() {
        // The completion time is the estimated end of the sequence's last step. It is null when
        // there is no context, the sequence is empty, or that step has no estimate.
        if ((_agvJobStepModelContext == null) || _agvJobStepModelContext.getJobStepSequence().isEmpty()) {
            return null;
        }
        IAhtJobStepType lastJobStepType = _agvJobStepModelContext.getJobStepSequence().get(_agvJobStepModelContext.getJobStepSequence().size() - 1);
        if ((lastJobStepType != null) && (_jobStepEstimates.get(lastJobStepType) != null)) {
            return _jobStepEstimates.get(lastJobStepType).getEstimatedJobStepEnd();
        }
        return null;
    }

    @Override
    @Nullable
    public Date getEstimatedStartTime() {
       // Mirrors the completion time using the first step's estimated start.
       if ((_agvJobStepModelContext !=null) && (!_agvJobStepModelContext.getJobStepSequence().isEmpty())) {
           IAhtJobStepType firstJobStepType = _agvJobStepModelContext.getJobStepSequence().get(0);
           if ((firstJobStepType != null) && (_jobStepEstimates.get(firstJobStepType) != null)) {
               return _jobStepEstimates.get(firstJobStepType).getEstimatedJobStepStart();
           }
       }
        return null;
    }

    @Override
    public IAhtWaypoint getEstimatedStartPosition() {
        List<IAhtMove> workerAssignedMoves = getWorker().getAssignedMoves();

        if (workerAssignedMoves.contains(getMove())) {
            // If this move sits after another move in the worker's assigned list, it starts where
            // the previous move ends; for example, with [M1, M2] this action on M2 starts at M1's
            // end waypoint.
            if(workerAssignedMoves.lastIndexOf(getMove()) > 0) {
               return workerAssignedMoves.get(workerAssignedMoves.lastIndexOf(getMove()) - 1).getEndWaypoint();
            }

          // The move is first in the worker's list. A CANCEL starts from where the worker was last
          // seen, and any other command starts from the worker's start waypoint.
          if(ControlCommandType.CANCEL.equals(getControlCommandType())) {
             return getWorker().getLastKnownWaypoint();
          }//This needs more elaboration to estimate the time to reach the "desired" position
            return getWorker().getStartWaypoint();
        } else {
            if (!workerAssignedMoves.isEmpty()) {
                // When this move is not yet assigned to the worker, a related CANCEL action's
                // start position is reused, unless this action is a CANCEL too. Otherwise the move
                // starts where the worker's last assigned move ends.
                if(getRelatedControlAction() != null && ControlCommandType.CANCEL.equals(getRelatedControlAction().getControlCommandType())
                        && !ControlCommandType.CANCEL.equals(getControlCommandType())) {
                    // When the related action is an AhtControlAction, its command is CANCEL, so
                    // its own call does not come back through this branch.
                    return getRelatedControlAction().getEstimatedStartPosition();
                }

                // The move would be appended after the worker's current assignments, so it starts
                // at the last assigned move's end waypoint.
                return workerAssignedMoves.get(workerAssignedMoves.size() - 1).getEndWaypoint();
            } else
            return getWorker().getStartWaypoint();
        }
    }

    @Override
    public boolean isUnderway() {
        List<IAhtMove> assignedMoves = getWorker().getAssignedMoves();
        // Underway means a KEEP command, the assigned flag set, and this move first in the
        // worker's assigned list. With [M1, M2], an action on M2 is not underway.
        return (ControlCommandType.KEEP.equals(getControlCommandType())
                && (isAssigned() && assignedMoves.contains(getMove())
                && assignedMoves.lastIndexOf(getMove()) == 0)) ? true : false;
    }

    @Override
    public void setRelatedAction(IAhtControlAction inRelatedAction) {
        // Sets only this side of the link; the other action's related action is not touched here.
        _relatedAction = inRelatedAction;
    }

    @Override
    @Nullable
    public IAhtControlAction getRelatedControlAction() {
        return _relatedAction;
    }

    @Override
    public IAhtWaypoint getOriginWaypoint() {
        return _moveStartWaypoint;
    }

    /**
     * Overrides the constructor's zone choice; transfer types, zone types after assignment and
     * validate() all read the new value.
     */
    public void setDestinationWaypoint(IAhtWaypoint inMoveEndWaypoint){
       _moveEndWaypoint = inMoveEndWaypoint;
    }

    public void setOriginWaypoint(IAhtWaypoint inMoveStartWaypoint){
        // Overrides the origin chosen at construction and affects the same readers as the
        // destination setter.
        _moveStartWaypoint = inMoveStartWaypoint ;
    }

    @Override
    public IAhtWaypoint getDestinationWaypoint() {
        return _moveEndWaypoint;
    }

    @Override
    public JobExecutionOrderEnum getMoveExecutionOrder() {
        ControlCommandType action = getControlCommandType();
        // KEEP derives the order from the actual pairing. This move is TWIN_FIRST if it precedes
        // the related move, TWIN_SECOND otherwise, and SINGLE when there is no related action.
        if (action.equals(ControlCommandType.KEEP)) {
            //--For Keep actions we use currently used move execution order(i.e) we roll-over what is being used on the move.
            if (getRelatedControlAction() != null) {
                //we know the move and the related move
                if (getMove().isPreceeding(getRelatedControlAction().getMove())) {
                    return JobExecutionOrderEnum.TWIN_FIRST;
                } else {
                    return JobExecutionOrderEnum.TWIN_SECOND;
                }
            } else {
                return JobExecutionOrderEnum.SINGLE;
            }
        }

        //We extract the requested task execution order using the action type order definition(i.e) described in the TypeControlAction rule --- not the related "current" move order
        return getMoveExecutionOrder(getControlActionType());
    }



    /**
     * Reads the ORDER entry with case-sensitive matches of "Single", "FirstTwin" and "SecondTwin";
     * a missing or any other value gives SINGLE.
     */
    public static JobExecutionOrderEnum getMoveExecutionOrder(IAhtControlActionType inAgvControlActionType) {
        String order = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);
        if (null == order || order.equals("Single")) {
            return JobExecutionOrderEnum.SINGLE;
        } else if (order.equals("FirstTwin")) {
            return JobExecutionOrderEnum.TWIN_FIRST;
        } else if (order.equals("SecondTwin")) {
            return JobExecutionOrderEnum.TWIN_SECOND;
        }
        return JobExecutionOrderEnum.SINGLE;
    }

    @Override
    public ControlCommandType getControlCommandType() {
        return getControlCommandType(getControlActionType());
    }

    /**
     * The ACTION entry is upper-cased and matched to a command name. A value naming no command is
     * logged and replaced by the ACTION category's default value, parsed the same way.
     */
    public static ControlCommandType getControlCommandType(IAhtControlActionType inAgvControlActionType) {
        String command = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION);
        try {
            return ControlCommandType.valueOf(command.toUpperCase());
        } catch (IllegalArgumentException iax) {
            LOGGER.error("Illegal value for control command argument: " + command);
            LOGGER.warn("Using default value=" + ControlActionTypeCategory.ACTION.getDefaultValue() + " instead of control command argument: " + command);
            return ControlCommandType.valueOf(ControlActionTypeCategory.ACTION.getDefaultValue().toUpperCase());
        }
    }

    @Override
    public void validate() throws BizViolation {
        // Rack suitability is checked first for every move kind, before the kind-specific checks.
        validateRackSuitability();

        // YARD moves fail only when both ends mismatch, either on zone type or on transfer type,
        // so a mismatch at just one end is accepted.
        if (getMove().getMoveKind().getNameKey().equals("YARD")) {
            if (!getOriginWaypoint().isMatching(getTransferZoneTypeAtOrigin()) && !getDestinationWaypoint().isMatching(getTransferZoneTypeAtDestination())) {
                logTrace("Infeasible control action, both origin & destination transfer zone type does not match for " + getNameKey());
                throw createInfeasibleActionTypeError();
            } else if (!getOriginWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtOrigin(getMove().getMoveKind(), getControlActionType())))
                && !getDestinationWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtDestination(getMove().getMoveKind(), getControlActionType())))) { //Even transfer type does not match both origin & destination
                    logTrace("Infeasible control action, both origin & destination transfer type does not match for " + getNameKey());
                    throw createInfeasibleActionTypeError();
            }
        } else if (getMove().getMoveKind().getNameKey().equals("LOAD") || getMove().getMoveKind().getNameKey().equals("RLOD")) {
            // LOAD and RLOD moves are checked only at the origin: zone type first, then transfer
            // type, and only if both pass are the twin rules applied.
            if (!getOriginWaypoint().isMatching(getTransferZoneTypeAtOrigin())) {
                logTrace("Infeasible control action, origin transfer zone type does not match for " + getNameKey());
                throw createInfeasibleActionTypeError();
            } else if (!getOriginWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtOrigin(getMove().getMoveKind(), getControlActionType())))) {
                logTrace("Infeasible control action, origin transfer type does not match for " + getNameKey());
                throw createInfeasibleActionTypeError();
            } else {
                //Check TWIN ORDER compatibility.  If both WI's are from same block, then TWIN meaning to be on the safe side we don't allow ASYNC transfer.
                validateTransferTypeAtOrigin();
            }
        } else if (getMove().getMoveKind().getNameKey().equals("DSCH") || getMove().getMoveKind().getNameKey().equals("RDSC")) {
            // DSCH and RDSC moves are checked only at the destination; any other move kind passes
            // once rack suitability is satisfied.
            if (!getDestinationWaypoint().isMatching(getTransferZoneTypeAtDestination())) {
                logTrace("Infeasible control action, destination transfer zone type does not match for " + getNameKey());
                throw createInfeasibleActionTypeError();
            } else if (!getDestinationWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtDestination(getMove().getMoveKind(), getControlActionType())))) {
                logTrace("Infeasible control action, destination transfer type does not match for " + getNameKey());
                throw createInfeasibleActionTypeError();
            }
        }
    }

    private void validateRackSuitability() throws BizViolation {
        // Only AhtMove instances carry rack suitability, so other move implementations skip this
        // check.
        if (getMove() instanceof AhtMove) {
            // A move unsuitable for rack transfer rejects any action type that matches
            // "Asynchronous".
            if (!((AhtMove) getMove()).isRackSuitable() && getControlActionType().isMatchingAll(Arrays.asList("Asynchronous"))) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Infeasible control action type - move is not suitable for rack transfer; asynchronous transfer will not be considered - " + getNameKey());
                }
                throw createInfeasibleActionTypeError();
            }
        }
    }

    private void validateTransferTypeAtOrigin() throws BizViolation {
        // Applies to LOAD only, not RLOD, and not to opportunistic twins; RLOD moves and
        // opportunistic twins skip the twin rules.
        if ("LOAD".equals(getMove().getMoveKind().getNameKey()) && !getMove().isOpportunisticTwin()) {
            //We can only handle LOAD moves referencing a domain model object for further investigation
            if (!(getMove().getMoveGkey() instanceof Number)) {
                return;
            }

            WorkInstruction wi = WorkInstruction.hydrate(getMove().getMoveGkey());
            if (wi == null) {
                return;
            }

            WorkInstruction twinWi = wi.getTwinCompanion();
            if (twinWi == null) {
                return;
            }

            // Twins from the same ASC block are checked for direct-transfer rules; twins from
            // different blocks are checked for dispatch order.
            if (ControlUtils.doPositionsBelongToSameAscBlock(wi.getWiFromPosition(), twinWi.getWiFromPosition())) {
                validateTwinTransferType();
            } else {
                validateTransferOrder(wi, twinWi);
            }
        }
    }

    private void validateTransferOrder(@NotNull WorkInstruction inWi, @NotNull WorkInstruction inTwinWi) throws BizViolation {
        TwinWiFromDifferentBlockDispatchOrderSelector wiDispatchOrderSelector = new TwinWiFromDifferentBlockDispatchOrderSelector(inWi, inTwinWi);
        WorkInstruction wiToDispatchFirst = wiDispatchOrderSelector.getWiToDispatchFirst();
        WorkInstruction wiToDispatchSecond = wiDispatchOrderSelector.getWiToDispatchSecond();

        // If the selector cannot name both a first and a second instruction, no order is enforced.
        if ((wiToDispatchFirst == null) || (wiToDispatchSecond == null)) {
            return;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("TwinWiFromDifferentBlockDispatchOrderSelector selected order (%s - %s)", wiToDispatchFirst.describeWi(),
                    wiToDispatchSecond.describeWi()));
        }

        // When the selector does not require an order, either twin position is accepted.
        if (!wiDispatchOrderSelector.shouldEnforceOrder()) {
            LOGGER.debug(String.format("No ordering is required to collect twin work instructions %s-%s", inWi, inTwinWi));
            return;
        }

        //enforce order
        if (inWi.equals(wiToDispatchFirst) && (JobExecutionOrderEnum.TWIN_SECOND.equals(getMoveExecutionOrder()))) {
            // This instruction must go first, so a TWIN_SECOND order is rejected; TWIN_FIRST and
            // SINGLE pass.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Infeasible control action type - move must be collected first, cannot be collected as second twin; control action=" + getNameKey());
            }
            throw createInfeasibleActionTypeError();
        } else if (inWi.equals(wiToDispatchSecond)) {
            // This instruction must go second, so TWIN_FIRST is rejected. If async is not allowed
            // for it as the second twin, an ASYNC_FETCH_SOFT origin transfer from the instance
            // getter is rejected as well.
            if (JobExecutionOrderEnum.TWIN_FIRST.equals(getMoveExecutionOrder())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Infeasible control action type - move must be collected second, cannot be collected as first twin; control action=" + getNameKey());
                }
                throw createInfeasibleActionTypeError();
            } else if (!wiDispatchOrderSelector.isAllowedAsyncIfSecondTwin(inWi)) {
                if (ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(getTransferTypeAtOrigin())) {
                    throw createInfeasibleActionTypeError();
                }
            }
        }
    }

    /**
     * Rejects only when all three hold: TWIN_SECOND order, ASYNC_FETCH_SOFT at the origin, and a
     * move that must be fetched directly as the second twin.
     */
    private void validateTwinTransferType() throws BizViolation {
        //Double QC WIs which must be dispatched twins are not allowed for Async fetch, if this work instruction is second twin.
        //They should be directly transferred by the CHE of the first twin.
        if (JobExecutionOrderEnum.TWIN_SECOND.equals(getMoveExecutionOrder()) && ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(getTransferTypeAtOrigin())
                && getMove().isMustFetchDirectIfSecondTwin()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Infeasible control action type - move must be collected via direct transfer, should it be collected as second twin; control action=" +
                        getNameKey());
            }
            throw createInfeasibleActionTypeError();
        }
    }

    private BizViolation createInfeasibleActionTypeError() {
        // Builds the violation with this action's name key and the move's name key as arguments;
        // callers throw it.
        return BizViolation.create(ControlPropertyKeys.CONTROL_ACTION_TYPE_INVALID_FOR_MOVE, null, getNameKey(), getMove().getNameKey());
    }

    private static void logTrace(String inMessage) {
        // Checks the trace level first so disabled tracing skips the logger call.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(inMessage);
        }
    }

    @Override
    public String toString() {
        // Calls getEstimatedStartPosition and getNextJobStepType, so printing walks the worker's
        // assignments and the related action, and can log an error when no job step sequence is
        // available.
        return "AhtControlAction{"
                           + ", _name=" + _nameKey
                           + ", _originWaypoint=" + _moveStartWaypoint
                           + ", _destWaypoint=" + _moveEndWaypoint
                           + ", _estStartWaypoint=" + getEstimatedStartPosition()
                           + ", _relatedAction=" + (_relatedAction != null ? _relatedAction.getNameKey() : null)
                           + ", # of estimated job steps=" + _jobStepEstimates.size()
                           + ", _estimatedNextStep=" + getNextJobStepType()
                           + ", _estStartTime=" + getEstimatedStartTime()
                           + '}';
    }

    //-- Transient attributes
    private boolean _assigned = false;
    /**
     * Set through setRelatedAction. It steers the next-step choice, the KEEP twin order and the
     * estimated start position of a non-assigned move.
     */
    private IAhtControlAction _relatedAction;
    /**
     * Chosen from the move's eligible zones at construction and replaceable by setOriginWaypoint.
     */
    private IAhtWaypoint _moveStartWaypoint;
    /**
     * Chosen at construction in the same way as the origin and replaceable by
     * setDestinationWaypoint.
     */
    private IAhtWaypoint _moveEndWaypoint;
    /**
     * One estimate per job step type, filled only by setJobStepEstimate for a matching worker and
     * move.
     */
    private HashMap<IAhtJobStepType, IAhtJobStep> _jobStepEstimates = new HashMap<IAhtJobStepType, IAhtJobStep>();
    //--Transient attributes

    private IAhtJobStepModelContext _agvJobStepModelContext;
    private final IAhtControlActionType _agvControlActionType;
    private final IAhtWorker _agvWorker;
    private final IAhtMove _agvMove;

    private final String _nameKey;
    private final Serializable _gkey;
    private static final Logger LOGGER = Logger.getLogger(AhtControlAction.class);

}
