package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AgvJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Definition of a control action for an AGV. Basically, what the AGV needs to do
 * for the move it is performing. For example, if the operation is Discharge and the
 * assignment the AGV it needs to travel from the quayside crane service zone to
 * waypoint920x to get served by the RTG crane.
 *
 */
public class AgvControlAction extends AbstractIndexableObject implements IAgvControlAction {

    /**
     * Leaves the job step model context null; methods that read it, such as
     * getPrimaryInstructionType, need setJobStepModelContext first.
     */
    public AgvControlAction(@NotNull IAgvWorker inAgv, @NotNull IAgvMove inAgvMove, @NotNull IAgvControlActionType inAgvControlActionType) {
      this(inAgv, inAgvMove, inAgvControlActionType, null);
    }

    public AgvControlAction(@NotNull IAgvWorker inAgv, @NotNull IAgvMove inAgvMove,
                            @NotNull IAgvControlActionType inAgvControlActionType,
                            IAgvJobStepModelContext inAgvJobStepModelContext) {
        super();
        _agvWorker = inAgv;
        _agvMove = inAgvMove;
        _agvControlActionType = inAgvControlActionType;
        // Key and name are fixed at construction from final fields, so they never drift from the
        // worker, move and action type.
        _gkey = synthesizeKey(inAgv, inAgvMove, inAgvControlActionType);
        _nameKey = synthesizeName(inAgv, inAgvMove, inAgvControlActionType);
        _moveStartWaypoint = inAgvMove.getStartWaypoint();
        _moveEndWaypoint = inAgvMove.getEndWaypoint();
        _agvJobStepModelContext = inAgvJobStepModelContext;
        //Locate the transfer zone we want to route the AGV to
        //TODO: Replace this with a StrategicRouter
        if (_agvMove.getEligibleTransferZonesAtOrigin().values().size() > 1) {
            if (getTransferZoneTypeAtOrigin(_agvMove.getMoveKind(), _agvControlActionType).equals(ZoneLocationGroupType.UNSPECIFIED)) {//default to the first available
                // "First available" is whatever the map's value iterator yields first, so the
                // choice depends on the map returned by the move.
                _moveStartWaypoint = _agvMove.getEligibleTransferZonesAtOrigin().values().iterator().next();
                //If this only the start waypoint for KEEP move we need to update the move's start waypoint chosen
                if (getControlCommandType(_agvControlActionType).equals(ControlCommandType.KEEP)) {
                    // Only a KEEP action writes the chosen zone back into the move. For other
                    // commands the choice stays local to this action.
                    inAgvMove.setStartWaypoint(_moveStartWaypoint);
                }
            } else {
                //get the default that was resolved
                IAgvWaypoint waypoint = _agvMove.getEligibleTransferZonesAtOrigin().get(getTransferZoneTypeAtOrigin(_agvMove.getMoveKind(), _agvControlActionType));
                // A named zone type that is absent from the map falls back to the first available
                // zone. Unlike the UNSPECIFIED case, this fallback is never written back to the
                // move, even for KEEP.
                if (waypoint != null) {
                    _moveStartWaypoint = waypoint;
                } else {
                    _moveStartWaypoint = _agvMove.getEligibleTransferZonesAtOrigin().values().iterator().next();
                }
            }
        }
        // Same selection as for the origin, applied to the destination end.
        if (_agvMove.getEligibleTransferZonesAtDestination().values().size() > 1) {
            if (getTransferZoneTypeAtDestination(_agvMove.getMoveKind(), _agvControlActionType).equals(ZoneLocationGroupType.UNSPECIFIED)) {//default to the first available
                _moveEndWaypoint = _agvMove.getEligibleTransferZonesAtDestination().values().iterator().next();
                if (getControlCommandType(_agvControlActionType).equals(ControlCommandType.KEEP)) {
                    inAgvMove.setEndWaypoint(_moveEndWaypoint);
                }
            } else {
                //get the default that was resolved
                IAgvWaypoint waypoint = _agvMove.getEligibleTransferZonesAtDestination().get(getTransferZoneTypeAtDestination(_agvMove.getMoveKind(), _agvControlActionType));
                if (waypoint != null) {
                    _moveEndWaypoint = waypoint;
                } else {
                    _moveEndWaypoint = _agvMove.getEligibleTransferZonesAtDestination().values().iterator().next();
                }
            }
        }
    }

    //Prevent duplicate Control Actions
    public static Serializable synthesizeKey(@NotNull IAgvWorker inAgv, @NotNull IAgvMove inAgvMove, @NotNull IAgvControlActionType inAgvControlActionType) {
        // Concatenation of the three gkeys in worker, move, action type order, e.g. 7, 15 and 3
        // give "7.15.3". The same three objects always produce the same key.
        return inAgv.getGkey().toString() + '.' + inAgvMove.getGkey().toString() + '.' + inAgvControlActionType.getGkey().toString();
    }

    public static String synthesizeName(@NotNull IAgvWorker inAgv, @NotNull IAgvMove inAgvMove, @NotNull IAgvControlActionType inAgvControlActionType) {
        return inAgv.getNameKey() + inAgvMove.getNameKey() + inAgvControlActionType.getNameKey();
    }

    @Override
    public boolean isAssigned() {
        return _assigned;
    }

    @Override
    public CheInstructionTypeEnum getPrimaryInstructionType() {
        return (CheInstructionTypeEnum) getJobStepModelContext().asEnum();
    }

    /**
     * After this, transfer and zone types come from the chosen waypoints rather than from the
     * action type's arguments. Nothing in this class clears the flag.
     */
    @Override
    public void markAssigned() {
        _assigned = true;
    }

    /**
     * Determine the event comm type at the horizontal transfer waypoint at the beginning
     * of this action we represent. As we are an ASTM model, not everything is
     * actually specified as a prioty, asynchronous, etc. But we provide this to
     * allow for legacy state machines based on our earlier DDI-based model.
     *
     * @return
     */
    @Override
    public ControlHorizTransferTypeEnum getTransferTypeAtOrigin() {
        // KEEP always reads the origin waypoint's server class. Other commands trust the waypoint
        // only once assigned and when its class is defined.
        ControlCommandType action = getControlCommandType();
        if (action.equals(ControlCommandType.KEEP)) {
            QueueServerClass serverType = getOriginWaypoint().getTransferType();
            // first cut, caution
            if (serverType.isSynchronous()) {
                return ControlHorizTransferTypeEnum.SYNC_SOFT;
            } else if (serverType.isAsynchronous()) {
                return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
            } else {
                //try with the Crane as a default
                ControlHorizTransferTypeEnum prefCraneTransferType = getMove().getPreferedCraneTransferType(AgvDriveStage.RECEIVE_STAGE);
                if (prefCraneTransferType != null) {
                    return prefCraneTransferType;
                }
                return ControlHorizTransferTypeEnum.UNSPECIFIED;
            }
        } else {
            //Task may change from a synchronous to an asynchronous operation
            QueueServerClass origin = getOriginWaypoint().getTransferType();
            // Before assignment the chosen waypoint can still change, so the action type's
            // arguments decide. The same applies when the waypoint's server class is undefined.
            if (!isAssigned() || origin.isUndefined()) {
                return getTransferTypeAtOrigin(getMove().getMoveKind(), getControlActionType());
            } else {
                if (origin.isSynchronous()) {
                    return ControlHorizTransferTypeEnum.SYNC_SOFT;
                } else {
                    return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
                }
            }
        }
    }

    /**
     * Determine the event comm type at the horizontal transfer waypoint at the end
     * of this action we represent. As we are an ASTM model, not everything is
     * actually specified as a priory, asynchronous, etc. But we provide this to
     * allow for legacy state machines based on our earlier DDI-based model.
     *
     * @return
     */
    @Override
    public ControlHorizTransferTypeEnum getTransferTypeAtDestination() {
        // Same rules as getTransferTypeAtOrigin, except that an asynchronous destination maps to
        // ASYNC_PUT_HARD instead of a soft fetch.
        ControlCommandType action = getControlCommandType();
        if (action.equals(ControlCommandType.KEEP)) {
            QueueServerClass serverType = getDestinationWaypoint().getTransferType();
            // first cut, caution
            if (serverType.isSynchronous()) {
                return ControlHorizTransferTypeEnum.SYNC_SOFT;
            } else if (serverType.isAsynchronous()) {
                return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
            } else {
                //try with the Crane as a default
                ControlHorizTransferTypeEnum prefCraneTransferType = getMove().getPreferedCraneTransferType(AgvDriveStage.DELIVER_STAGE);
                if (prefCraneTransferType != null) {
                    return prefCraneTransferType;
                }
                return ControlHorizTransferTypeEnum.UNSPECIFIED;
            }
        } else {
            //Task may change from a synchronous to an asynchronous operation
            QueueServerClass dest = getDestinationWaypoint().getTransferType();
            if (!isAssigned() || dest.isUndefined()) {
                return getTransferTypeAtDestination(getMove().getMoveKind(), getControlActionType());
            } else {
                if (dest.isSynchronous()) {
                    return ControlHorizTransferTypeEnum.SYNC_SOFT;
                } else {
                    // Any defined, non-synchronous server class is treated as an asynchronous hard
                    // put at the destination.
                    return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
                }
            }
        }
    }


    /**
     * No TRANSFER argument gives UNSPECIFIED. "Rack", matched case-sensitively, gives
     * ASYNC_FETCH_SOFT on every move kind except DSCH. Everything else, including Rack on DSCH,
     * gives SYNC_SOFT.
     */
    public static ControlHorizTransferTypeEnum getTransferTypeAtOrigin(IMoveKind inMoveKind, IAgvControlActionType inAgvControlActionType) {
        //No need to lookup for the waypoint id, the origin will be allocated on a queue
        if (inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER) == null) {
            return ControlHorizTransferTypeEnum.UNSPECIFIED;
        } else if (inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER).equals("Rack") && (!inMoveKind.getNameKey().equals("DSCH"))) {
            //The thru JSM generated moves always lead to either a Yard or Rack section, therefore we can limit the subscription using the route qualifier
            return ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT;
        } else {
            return ControlHorizTransferTypeEnum.SYNC_SOFT;
        }
    }


    /**
     * Mirror of the origin rule: Rack gives ASYNC_PUT_HARD on every move kind except LOAD, and
     * everything else gives SYNC_SOFT.
     */
    public static ControlHorizTransferTypeEnum getTransferTypeAtDestination(IMoveKind inMoveKind, IAgvControlActionType inAgvControlActionType) {
        //No need to lookup for the waypoint id, the origin will be allocated on a queue
        if (inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER) == null) {
            return ControlHorizTransferTypeEnum.UNSPECIFIED;
        } else if (inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER).equals("Rack") && (!inMoveKind.getNameKey().equals("LOAD"))) {
            //The thru JSM generated moves always lead to either a Yard or Rack section, therefore we can limit the subscription using the route qualifier
            return ControlHorizTransferTypeEnum.ASYNC_PUT_HARD;
        } else {
            return ControlHorizTransferTypeEnum.SYNC_SOFT;
        }
    }


    /**
     * Once assigned, the chosen waypoint's position type wins over the action type's LOCATION
     * argument.
     */
    @Override
    public ZoneLocationGroupType getTransferZoneTypeAtOrigin() {
        if (isAssigned()) {
            return getOriginWaypoint().getTransferPositionType();
        } else {
            return getTransferZoneTypeAtOrigin(getMove().getMoveKind(), getControlActionType());
        }
    }

    @Override
    public ZoneLocationGroupType getTransferZoneTypeAtDestination() {
        if (isAssigned()) {
            return getDestinationWaypoint().getTransferPositionType();
        } else {
            return getTransferZoneTypeAtDestination(getMove().getMoveKind(), getControlActionType());
        }
    }

    /**
     * DSCH and RDSC origins never get a zone type here, so the constructor always takes the first
     * eligible origin zone. The LOCATION argument is matched case-insensitively against
     * ZoneLocationGroupType names, and an unknown or missing value gives UNSPECIFIED.
     */
    private static ZoneLocationGroupType getTransferZoneTypeAtOrigin(IMoveKind inMoveKind, IAgvControlActionType inAgvControlActionType) {
        if (inMoveKind.getNameKey().equals("DSCH") || inMoveKind.getNameKey().equals("RDSC")) {
            return ZoneLocationGroupType.UNSPECIFIED;
        } else {
            String locationType = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
            if (locationType != null) {
                try {
                    return ZoneLocationGroupType.valueOf(locationType.toUpperCase());
                } catch (IllegalArgumentException e) {
                    return ZoneLocationGroupType.UNSPECIFIED;
                }
            } else {//Default to the first available
                return ZoneLocationGroupType.UNSPECIFIED;
            }
        }
    }

    /**
     * LOAD and RLOD destinations never get a zone type here. The LOCATION rules are the same as
     * for the origin.
     */
    private static ZoneLocationGroupType getTransferZoneTypeAtDestination(IMoveKind inMoveKind, IAgvControlActionType inAgvControlActionType) {
        if (inMoveKind.getNameKey().equals("LOAD") || inMoveKind.getNameKey().equals("RLOD")) {
            return ZoneLocationGroupType.UNSPECIFIED;
        } else {
            String locationType = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.LOCATION);
            if (locationType != null) {
                try {
                    return ZoneLocationGroupType.valueOf(locationType.toUpperCase());
                } catch (IllegalArgumentException e) {
                    return ZoneLocationGroupType.UNSPECIFIED;
                }
            } else {//Default to the first available
                return ZoneLocationGroupType.UNSPECIFIED;
            }
        }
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
    public IAgvControlActionType getControlActionType() {
        return _agvControlActionType;
    }

    @Override
    public IAgvJobStepModelContext getJobStepModelContext() {
        return _agvJobStepModelContext;
    }

    @Override
    public void setJobStepModelContext(IAgvJobStepModelContext inJobStepModelContext) {
        _agvJobStepModelContext = inJobStepModelContext;
    }


    /**
     * Get the next job step we might expect to use in the model as we continue
     * interacting with the CheDriver for this advice. The use of jobstep depends
     * on the type of CHE.
     *
     * @return Job step type, either using/executing or wrapping up, for example.
     */
    @Override
    @Nullable
    public IAgvJobStepType getNextJobStepType() {

        // A completed move has no next step, and any failure while resolving one is logged and
        // returns null.
        if (!getMove().isComplete()) {
            try {
                IAgvJobStep result = null;
                IAgvJobStepType nextStepType = null;
                List<IAgvJobStepType> jobStepSequence = getJobStepModelContext().getJobStepSequence();

                if (isUnderway()) {
                    try {//get the job step after the last one executed
                        //TODO we will use the legacy CHE worflow to resolve the next job step type for now.
                        nextStepType = jobStepSequence.listIterator(jobStepSequence.lastIndexOf(getWorker().getJobStepType()) + 1).next();
                    } catch (Exception e) {
                    }
                } else {
                    //We are part of a twin
                    if ((getRelatedControlAction() != null) && getRelatedControlAction().isUnderway()) {
                        try {//Related action has already started
                            // The first move of a started twin goes straight to LadenToDest.
                            if (getMove().isPreceeding(getRelatedControlAction().getMove())) {//this the first move

                                nextStepType = getJobStepModelContext().resolveJobStep(AgvJobStepTypeAdapter.LadenToDest);

                            } else {//second part of the twin

                                // WE reached the last step or there is a twin started
                                IAgvJobStepType relatedStepType = getRelatedControlAction().getNextJobStepType();
                                IAgvJobStepType ladenStepType = getJobStepModelContext().resolveJobStep(AgvJobStepTypeAdapter.LadenToDest);

                                // The second move of a twin goes Idle when the related action's
                                // next step sits at or before LadenToDest in the sequence, and
                                // goes to LadenToDest otherwise, including when the related step
                                // is null. The related action is underway, so its own call takes
                                // the underway branch and never comes back here.
                                if ((relatedStepType != null) && (getJobStepModelContext().getJobStepSequence().lastIndexOf(ladenStepType) >= getJobStepModelContext().getJobStepSequence().lastIndexOf(relatedStepType))) {
                                    nextStepType = getJobStepModelContext().resolveJobStep(AgvJobStepTypeAdapter.Idle);
                                } else {
                                    //Related step is before ladentToDest we need to use the ladenStepType
                                    nextStepType = ladenStepType;
                                }

                            }
                        } catch (Exception e) {
                        }
                    } else {
                        //does not matter what the other move is doing, no twin
                        nextStepType = jobStepSequence.iterator().next();
                    }
                }

                return nextStepType;
            } catch (Exception e) {
                LOGGER.error("Issue locating the next job step for the control action[" + this.getNameKey() + "]");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Get the job step estimate for the CHE driver to go to next. The job step
     * duration is the difference between the start and the end job step time.
     *
     * @param inAgvJobStepType
     * @return the job step estimate for AGV at its current position.
     */
    @Override
    @Nullable
    public IAgvJobStep getJobStepEstimate(IAgvJobStepType inAgvJobStepType) {

        if (inAgvJobStepType != null) {
            return _jobStepEstimates.get(inAgvJobStepType);
        } else {
            return null;
        }
    }

    @Override
    @Nullable
    public Double getJobStepDurationEstimate(@NotNull IAgvJobStepType inAgvJobStepType) {
        // Durations use whole seconds from long arithmetic, e.g. a start of 10:00:00.000 and an
        // end of 10:00:02.500 give 2500 ms, then 2.0. The result is null when there is no estimate
        // or either time is missing.
        IAgvJobStep result = _jobStepEstimates.get(inAgvJobStepType);
        if (result != null && (result.getEstimatedJobStepStart() != null) && (result.getEstimatedJobStepEnd() != null)) {
            Date startTime = result.getEstimatedJobStepStart();
            Date endTime = result.getEstimatedJobStepEnd();
            long duration = endTime.getTime() - startTime.getTime();
            return new Double(duration / 1000);
        } else {
            return null;
        }
    }


    @Override
    public void setJobStepEstimate(@NotNull IAgvJobStep inAgvJobStep) {
        // Estimates for another CHE or another job are dropped without notice. A matching estimate
        // replaces any earlier one for the same step type.
        if (getWorker().getGkey().equals(inAgvJobStep.getCheId()) && getMove().getGkey().equals(inAgvJobStep.getJobId())) {
            _jobStepEstimates.put(inAgvJobStep.getAgvJobStepType(), inAgvJobStep);
        }
    }

    @Override
    public IAgvWorker getWorker() {
        return _agvWorker;
    }

    @Override
    public IAgvMove getMove() {
        return _agvMove;
    }

    @Override
    @Nullable
    public IJobStepProjection getJobStepProjection(@NotNull CheJobStepStateEnum inJobStepType) {
        return getJobStepEstimate(new AgvJobStepType(inJobStepType.getName()));
    }

    @Override
    @Nullable
    public Date getEstimatedCompletionTime() {

        // Completion is the estimated end of the last step in the sequence.
        if (_agvJobStepModelContext == null || _agvJobStepModelContext.getJobStepSequence().isEmpty())
            return null;
        IAgvJobStepType lastJobStepType = _agvJobStepModelContext.getJobStepSequence().get(_agvJobStepModelContext.getJobStepSequence().size() - 1);
        if (lastJobStepType != null && (_jobStepEstimates.get(lastJobStepType) != null))
            return _jobStepEstimates.get(lastJobStepType).getEstimatedJobStepEnd();
        else
            return null;
    }

    @Override
    @Nullable
    public Date getEstimatedStartTime() {

        // Null when there is no context, the sequence is empty, or the first step has no estimate.
        if (_agvJobStepModelContext != null && !_agvJobStepModelContext.getJobStepSequence().isEmpty()) {
            IAgvJobStepType firstJobStepType = _agvJobStepModelContext.getJobStepSequence().get(0);
            if (firstJobStepType != null && (_jobStepEstimates.get(firstJobStepType) != null))
                return _jobStepEstimates.get(firstJobStepType).getEstimatedJobStepStart();
            else
                return null;
        } else {
            return null;
        }
    }

    /**
     * Get the estimated position to where the CHE driver will be when it becomes available,
     * e.g, when the CHE driver finishes the last move.
     *
     * @return the <code>IAgvWaypoint</code> representing the estimated CHE position. This is used by the cost estimator
     * when the CHE driver is updated or added in the snapshot. The CHE driver will have a list of estimated position
     * for each IAgvMove, which will be used for edge costing.
     */
    @Override
    public IAgvWaypoint getEstimatedStartPosition() {
        // If the worker's assigned moves are [M1, M2, M3] and this move is M3, the start is M2's
        // end waypoint. At index 0 a CANCEL starts from the last known waypoint and any other
        // command from the worker's start waypoint.
        List<IAgvMove> workerAssignedMoves = getWorker().getAssignedMoves();
        if (workerAssignedMoves.contains(getMove())) {
            if (workerAssignedMoves.lastIndexOf(getMove()) > 0)
                return workerAssignedMoves.get(workerAssignedMoves.lastIndexOf(getMove()) - 1).getEndWaypoint();
            else if (ControlCommandType.CANCEL.equals(getControlCommandType())) {
                return getWorker().getLastKnownWaypoint();
            } else
                return getWorker().getStartWaypoint();
        } else {
            // Outside the assigned list, an empty list means the worker's start waypoint. A
            // related CANCEL action lends its own estimate. Otherwise the start is the end of the
            // last assigned move.
            if (workerAssignedMoves.isEmpty()) {//this is the first assignment for this AGV
                return getWorker().getStartWaypoint();
            } else {
                //If this is a cancel action, we have no way to dtermine where th task will be started...
                if (getRelatedControlAction() != null && ControlCommandType.CANCEL.equals(getRelatedControlAction().getControlCommandType())
                        && !ControlCommandType.CANCEL.equals(getControlCommandType())) {
                    //cost the start position... Not optimal. but the best guess we have until the dtm is received
                    return getRelatedControlAction().getEstimatedStartPosition();
                }//this AGV has been assigned before, therefore we can derive it from the list of assignments
                return workerAssignedMoves.get(workerAssignedMoves.size() - 1).getEndWaypoint();
            }
        }
    }

    @Override
    public boolean isUnderway() {
        // Underway only for an incomplete KEEP action that has been assigned and whose move is
        // first in the worker's assigned list.
        if (!getMove().isComplete()) {
            List<IAgvMove> assignedMoves = getWorker().getAssignedMoves();
            return ControlCommandType.KEEP.equals(getControlCommandType()) && isAssigned() &&
                    assignedMoves.contains(getMove()) && (assignedMoves.lastIndexOf(getMove()) == 0);
        }
        return false;
    }

    @Override
    public void setRelatedAction(IAgvControlAction inRelatedAction) {
        _relatedAction = inRelatedAction;
    }

    @Override
    @Nullable
    public IAgvControlAction getRelatedControlAction() {
        return _relatedAction;
    }

    @Override
    public IAgvWaypoint getOriginWaypoint() {
        return _moveStartWaypoint;
    }


    //As the control action is executed, the position of the waypoint might end up to be needed to be changed, for example
    //The case of a hard and a soft transfer move to a point, the soft point may orient the AGV to get to left side of
    // hard point depending on the crane assignment

    public void setDestinationWaypoint(IAgvWaypoint inMoveEndWaypoint) {
        _moveEndWaypoint = inMoveEndWaypoint;
    }

    public void setOriginWaypoint(IAgvWaypoint inMoveStartWaypoint) {
        _moveStartWaypoint = inMoveStartWaypoint;
    }

    @Override
    public IAgvWaypoint getDestinationWaypoint() {
        return _moveEndWaypoint;
    }

    @Override
    public JobExecutionOrderEnum getMoveExecutionOrder() {
        ControlCommandType action = getControlCommandType();
        // KEEP derives the order from the twin relation via isPreceeding. Other commands read the
        // ORDER argument instead.
        if (action.equals(ControlCommandType.KEEP)) {
            if (getRelatedControlAction() != null) {
                //Twin
                if (getMove().isPreceeding(getRelatedControlAction().getMove())) {//this the first move
                    return JobExecutionOrderEnum.TWIN_FIRST;
                } else {//second part of the twin
                    return JobExecutionOrderEnum.TWIN_SECOND;
                }
            } else {
                return JobExecutionOrderEnum.SINGLE;
            }
        } else //Use the hint about the execution order in the control command arguments. This will be very hard to do when performing assignment bundling, not sure how to do that yet
        {
            return getMoveExecutionOrder(getControlActionType());
        }
    }


    /**
     * "FirstTwin" and "SecondTwin" are matched case-sensitively. A missing value, "Single" and any
     * other string all give SINGLE.
     */
    public static JobExecutionOrderEnum getMoveExecutionOrder(IAgvControlActionType inAgvControlActionType) {
        //Use the hint about the execution order in the control command arguments. This will be very hard to do when performing assignment bundling, not sure how to do that yet
        String order = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ORDER);
        if ((order == null) || (order.equals("Single"))) {
            return JobExecutionOrderEnum.SINGLE;
        }
        if (order.equals("FirstTwin")) {
            return JobExecutionOrderEnum.TWIN_FIRST;
        } else if (order.equals("SecondTwin")) {
            return JobExecutionOrderEnum.TWIN_SECOND;
        } else {
            return JobExecutionOrderEnum.SINGLE;
        }
    }

    @Override
    public ControlCommandType getControlCommandType() {
        return getControlCommandType(getControlActionType());
    }

    /**
     * The ACTION argument is matched case-insensitively against ControlCommandType names. An
     * unknown value is logged and the category's default command is used instead.
     */
    public static ControlCommandType getControlCommandType(IAgvControlActionType inAgvControlActionType) {
        //Falls back to the category default when the command argument is not a known command
        String command = inAgvControlActionType.getStructuredRepresentation().get(ControlActionTypeCategory.ACTION);
        try {
            return ControlCommandType.valueOf(command.toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Illegal value for control command argument: " + command);
            LOGGER.warn("Using default value=" + ControlActionTypeCategory.ACTION.getDefaultValue() + " instead of control command argument: " + command);
            return ControlCommandType.valueOf(ControlActionTypeCategory.ACTION.getDefaultValue().toUpperCase());
        }
    }

    /**
     * We need to make sure the control action to be assigned is a valid one
     *
     * @throws BizViolation
     */
    @Override
    public void validate() throws BizViolation {
        // The same error object is thrown for every failed check. YARD moves check both ends but
        // fail a check only when both the origin and the destination mismatch. LOAD and RLOD check
        // only the origin, DSCH and RDSC only the destination, and any other move kind always
        // passes.
        BizViolation error = BizViolation.create(ControlPropertyKeys.CONTROL_ACTION_TYPE_INVALID_FOR_MOVE, null, this.getNameKey(), this.getMove().getNameKey());

        //check the action type is anvailable for this move
        if (getMove().getMoveKind().getNameKey().equals("YARD")) {
            //Waypoint IDs
            if (!getOriginWaypoint().isMatching(getTransferZoneTypeAtOrigin()) &&
                    (!getDestinationWaypoint().isMatching(getTransferZoneTypeAtDestination()))) {
                throw error;
            }
            //Async/Sync
            if (!(getOriginWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtOrigin()))) &&
                    (!getDestinationWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtDestination())))) {
                throw error;
            }
        } else if (getMove().getMoveKind().getNameKey().equals("LOAD") || getMove().getMoveKind().getNameKey().equals("RLOD")) {
            //Waypoint IDs
            if (!getOriginWaypoint().isMatching(getTransferZoneTypeAtOrigin())) {
                throw error;
            }
            //Async/Sync
            if (!(getOriginWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtOrigin())))) {
                throw error;
            }

        } else if (getMove().getMoveKind().getNameKey().equals("DSCH") || getMove().getMoveKind().getNameKey().equals("RDSC")) {
            //Waypoint IDs
            if (!getDestinationWaypoint().isMatching(getTransferZoneTypeAtDestination())) {
                throw error;
            }
            //Async/Sync
            if (!(getDestinationWaypoint().getTransferType().equalTransferType(AgvModelHelper.getQueueServerClass(getTransferTypeAtDestination())))) {
                throw error;
            }
        }
    }

    @Override
    public String toString() {
        // Printing runs getEstimatedStartPosition, getNextJobStepType and getEstimatedStartTime,
        // so it can log an error from the next-step lookup.
        return "AgvControlAction{" +
                ", _name=" + _nameKey +
                "\n, _originWaypoint=" + _moveStartWaypoint +
                "\n, _destWaypoint=" + _moveEndWaypoint +
                "\n, _estStartWaypoint=" + getEstimatedStartPosition() +
                "\n, _relatedAction=" + ((_relatedAction != null) ? _relatedAction.getNameKey() : null) +
                "\n, # of estimated job steps=" + _jobStepEstimates.size() +
                ", _estimatedNextStep=" + getNextJobStepType() +
                ", _estStartTime=" + getEstimatedStartTime() +
                '}';
    }

    private boolean _assigned = false;
    private final Serializable _gkey;
    private final String _nameKey;
    private IAgvControlAction _relatedAction;
    private IAgvWaypoint _moveStartWaypoint;
    private IAgvWaypoint _moveEndWaypoint;
    /**
     * One estimate per step type; only setJobStepEstimate adds to it.
     */
    private HashMap<IAgvJobStepType, IAgvJobStep> _jobStepEstimates = new HashMap<IAgvJobStepType, IAgvJobStep>();
    private IAgvJobStepModelContext _agvJobStepModelContext;
    private final IAgvControlActionType _agvControlActionType;
    private final IAgvWorker _agvWorker;
    private final IAgvMove _agvMove;
    private static final Logger LOGGER = Logger.getLogger(AgvControlAction.class);
}
