/*
 * Builds a QC model in place, since the builder is itself the model. Moves are appended with a
 * flow and can be tied to a transport arrival. The fluent "with..." style methods then change
 * whichever move was added last. Times are passed as seconds relative to the model's reference
 * time and converted with toAbsoluteTime. Shift, pre-queue and post-queue crane activities come
 * from a QcActivityCategory whose factory function builds a BasicQcActivity, with an affector that
 * maps a move to trolley states and incidence types. A decorator must be called after the addMove
 * it targets, because it always works on the last move.
 */
package com.talbero.control.portal.optimization.qc;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.business.atoms.CaPositioningEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.CraneActivity;
import com.talbero.control.portal.optimization.qc.model.BasicQcActivity;
import com.talbero.control.portal.optimization.qc.model.BasicQcModel;
import com.talbero.control.portal.optimization.qc.model.BasicQcMove;
import com.talbero.control.portal.optimization.qc.model.BasicTransportArrival;
import com.talbero.control.portal.optimization.qc.model.IQcActivity;
import com.talbero.control.portal.optimization.qc.model.IQcModel;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcActivityCategory;
import com.talbero.control.portal.optimization.qc.model.QcActivityIncedenceType;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.time.DateUtils;

/**
 * Subclasses BasicQcModel, so each add or with call changes the move, arrival and crane activity
 * collections of the model that is being built.
 */
public class QcModelBuilder extends BasicQcModel {

    /**
     * Switches to single-trolley mode while no moves exist, so the check in the overridden
     * setSingleTrolleyCrane has nothing to reject and each later addMove enforces the restricted
     * flow set.
     */
    public static QcModelBuilder getSingleTrolleyModelBuilder() {
        QcModelBuilder builder = new QcModelBuilder();
        builder.setSingleTrolleyCrane();
        return builder;
    }

    /**
     * Adds a move with the given flow to the model.
     */

    public IQcMove addMove(QcMoveFlow inFlow) {
        if (isSingleTrolleyCrane()) {
            // In single-trolley mode a flow outside getSingleTrolleyCraneFlows() throws
            // IllegalArgumentException before any move is created, so the model stays unchanged.
            Preconditions.checkArgument(QcMoveFlow.getSingleTrolleyCraneFlows().contains(inFlow), "Move flow %s not supported for Single trolley crane", inFlow);
        }
        // Names are 1-based from the current count, e.g. with two moves present the new one is
        // "Move-3".
        String name = "Move-" + (getMoves().size() + 1);
        IQcMove move = new BasicQcMove(name);
        move.setMoveFlow(inFlow);
        getMoves().add(move);
        return move;
    }


    /**
     * Adds a shift activity which affects the given trolleys to the model.
     */
    public IQcActivity addShiftActivity(final Collection<QcMoveState> inTrolleys, int inStartTime, final int inDuration) {

        // The anonymous factory captures the model so that it reads the reference time when the
        // activity is built, not when the builder was created.
        final IQcModel model = this;
        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {

            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {

                // For inStartTime 60 and inDuration 300, ready is reference time plus 60 s and due
                // is reference time plus 360 s.
                Date ready = DateUtils.addSeconds(model.getReferenceTime(), inStartTime);
                Date due = DateUtils.addSeconds(ready, inDuration);

                // For a given move, marks each requested trolley state that the move's flow passes
                // through as NO_OVERLAP_WITH_ACTIVITY; a move whose flow contains none of them
                // gets an empty map.
                Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector = new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                    @Override
                    public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                        Map<QcMoveState, QcActivityIncedenceType> result = new HashMap<QcMoveState, QcActivityIncedenceType>();
                        QcMoveFlow flow = inMove.getMoveFlow();
                        for (QcMoveState state : inTrolleys) {
                            if (flow.contains(state)) {
                                result.put(state, QcActivityIncedenceType.NO_OVERLAP_WITH_ACTIVITY);
                            }
                        }
                        return result;
                    }
                };

                // A random UUID after "FS:" gives each shift activity its own id, even when the
                // times are the same.
                return new BasicQcActivity("FS:" + UUID.randomUUID().toString(), ready, due, inDuration, null, affector, null);
            }
        };
        // Category of positioning FIXED_START; the factory function ignores its anchor-key
        // argument, so the fixed string passed to createActivity has no effect on the result.
        QcActivityCategory cat = new QcActivityCategory(CaPositioningEnum.FIXED_START.getName()
                , CaPositioningEnum.FIXED_START
                , CraneActivity.class
                , function, null);
        // If createActivity throws BizViolation, no activity is added and execution falls through
        // to return null, so callers must handle a null result.
        try {
            IQcActivity act = cat.createActivity("No gkey needed for this test category");
            getCraneActivities().add(act);
            return act;
        } catch (BizViolation inBizViolation) {
        }

        return null;
    }

    /**
     * Adds a move with the given flow and a transport arrival to the model.
     */

    public IQcMove addMoveWithArrival(QcMoveFlow inFlow, int inArrivalTime, ITransportArrival.ArrivalState inState) {

        // A move with an arrival needs a flow that passes the TZ state; otherwise
        // IllegalStateException is thrown before the move is added.
        Preconditions.checkState(inFlow.contains(QcMoveState.TZ), "move flow with arrival should contain the tz state");
        if (inState == ITransportArrival.ArrivalState.IN_TRANSFER_ZONE) {
            // An AGV already in the transfer zone must have arrived at or before the reference
            // time: -30 is accepted, 10 is rejected.
            Preconditions.checkState(inArrivalTime <= 0, "if AGV is in transfer zone, the arrival time should be in the past");
        }

        // The move goes through addMove, so the single-trolley flow check and the numbering apply
        // here as well.
        IQcMove move = addMove(inFlow);
        String name = "ArrivalFor" + move.getNameKey();
        BasicTransportArrival arrival = new BasicTransportArrival(name);
        arrival.setArrivalTime(toAbsoluteTime(inArrivalTime));
        arrival.setArrivalState(inState);
        getTransportArrivals().add(arrival);
        // The arrival is registered in the model's arrival list and also linked to the move;
        // comparisons and dispatchAgvToReceive read it through the move.
        move.setTransportArrival(arrival);
        return move;
    }

    /**
     * Adds an arrival that is not linked to any move, built with the unnamed constructor.
     */
    public ITransportArrival addArrival(int inArrivalTime, ITransportArrival.ArrivalState inState) {
        BasicTransportArrival arrival = new BasicTransportArrival();
        arrival.setArrivalTime(toAbsoluteTime(inArrivalTime));
        arrival.setArrivalState(inState);
        getTransportArrivals().add(arrival);
        return arrival;
    }

    /**
     * Sets the EMT of the most recently added move; throws IllegalStateException if there are
     * none.
     */
    public QcModelBuilder withEmt(int inEmtRelativeTime) {
        IQcMove move = lastMove();
        move.setEmt(toAbsoluteTime(inEmtRelativeTime));
        return this;
    }

    /**
     * Post-queue activity tied to inLastMove; its window is fixed from the reference time to 7200
     * s later, and inDuration is passed separately as the activity's duration.
     */
    public QcModelBuilder addPostQueueActivity(final IQcMove inLastMove, final int inDuration) {


        final IQcModel model = this;

        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {

            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {

                Date ready = model.getReferenceTime();
                Date due = DateUtils.addSeconds(ready, 7200);

                Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector = new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                    @Override
                    public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                        Map<QcMoveState, QcActivityIncedenceType> result = new HashMap<QcMoveState, QcActivityIncedenceType>();

                        // Always uses inLastMove's trolleys, whichever move is asked about. The
                        // move itself must end with its last trolley right before the activity,
                        // and a move sequenced earlier must end before it. Example: with
                        // inLastMove at sequence 5, a move at 3 gets END_BEFORE.
                        if (inLastMove.equals(inMove)) {
                            result.put(inLastMove.getMoveFlow().lastTrolley(), QcActivityIncedenceType.END_RIGHT_BEFORE_ACTIVITY);
                        } else if (inLastMove.getPlannedSequence() != null
                                && inMove.getPlannedSequence() != null
                                && inLastMove.getPlannedSequence() > inMove.getPlannedSequence()) {

                            result.put(inLastMove.getMoveFlow().lastTrolley(), QcActivityIncedenceType.END_BEFORE_ACTIVITY);

                        } else {
                            // Reached for moves sequenced at or after inLastMove, or when either
                            // sequence is null, e.g. a move at 7 or unsequenced: inLastMove's next
                            // trolley must start after the activity.
                            result.put(inLastMove.getNextTrolley(), QcActivityIncedenceType.START_AFTER_ACTIVITY);
                        }
                        return result;
                    }
                };

                return new BasicQcActivity("PostWQ:" + UUID.randomUUID().toString(), ready, due, inDuration, null, affector, null);
           }
        };
        QcActivityCategory cat = new QcActivityCategory(CaPositioningEnum.POST_WQ.getName()
                , CaPositioningEnum.POST_WQ
                , CraneActivity.class
                , function, null);
        // A BizViolation is swallowed and the builder is returned anyway, so a caller cannot tell
        // whether the activity was added.
        try {
            IQcActivity act = cat.createActivity("No gkey needed for this test category");
            getCraneActivities().add(act);
        } catch (BizViolation inBizViolation) {
        }

        return this;
    }

    /**
     * Mirror of addPostQueueActivity, anchored on the first move of the queue, with the same 7200
     * s window from the reference time.
     */
    public QcModelBuilder addPreQueueActivity(final IQcMove inFirstMove, final int inDuration) {


        final IQcModel model = this;

        Function<Serializable, IQcActivity> function = new Function<Serializable, IQcActivity>() {

            @Override
            public IQcActivity apply(Serializable inAnchorEntityKey) {

                Date ready = model.getReferenceTime();
                Date due = DateUtils.addSeconds(ready, 7200);

                Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>> affector = new Function<IQcMove, Map<QcMoveState, QcActivityIncedenceType>>() {
                    @Override
                    public Map<QcMoveState, QcActivityIncedenceType> apply(IQcMove inMove) {
                        Map<QcMoveState, QcActivityIncedenceType> result = new HashMap<QcMoveState, QcActivityIncedenceType>();

                        // With inFirstMove at sequence 2, the move itself gets START_RIGHT_AFTER
                        // on its next trolley, and a move at 4 gets START_AFTER.
                        if (inFirstMove.equals(inMove)) {
                            result.put(inFirstMove.getNextTrolley(), QcActivityIncedenceType.START_RIGHT_AFTER_ACTIVITY);
                        } else if (inFirstMove.getPlannedSequence() != null
                                && inMove.getPlannedSequence() != null
                                && inFirstMove.getPlannedSequence() < inMove.getPlannedSequence()) {

                            result.put(inFirstMove.getNextTrolley(), QcActivityIncedenceType.START_AFTER_ACTIVITY);

                        } else {
                            // Reached for moves sequenced at or before inFirstMove, or when a
                            // sequence is null, e.g. 1 or unsequenced: inFirstMove's last trolley
                            // must end before the activity.
                            result.put(inFirstMove.getMoveFlow().lastTrolley(), QcActivityIncedenceType.END_BEFORE_ACTIVITY);
                        }
                        return result;
                    }
                };

                return new BasicQcActivity("PreWQ:" + UUID.randomUUID().toString(), ready, due, inDuration, null, affector, null);
            }
        };
        QcActivityCategory cat = new QcActivityCategory(CaPositioningEnum.PRE_WQ.getName()
                , CaPositioningEnum.PRE_WQ
                , CraneActivity.class
                , function, null);
        try {
            IQcActivity act = cat.createActivity("No gkey needed for this test category");
            getCraneActivities().add(act);
        } catch (BizViolation inBizViolation) {
        }

        return this;
    }


    public QcModelBuilder withPosOnVessel(String inPosOnVessel) {
        IQcMove move = lastMove();
        // Each property setter here stores its value as an optional property on the last move,
        // keyed either by a plain string or by a MovesField or ArgoRefField field id.
        move.setOptionalProperty("POS_ON_VESSEL", inPosOnVessel);
        return this;
    }

    public QcModelBuilder withStowFactor(String inStowFactor) {
        IQcMove move = lastMove();
        move.setOptionalProperty("STOW_FACTOR", inStowFactor);
        return this;
    }

    public QcModelBuilder withVesselVisitId(String inVesselVisitId) {
        IQcMove move = lastMove();
        move.setOptionalProperty("VESSEL_VISIT", inVesselVisitId);
        return this;
    }

    public QcModelBuilder withIntendedItv(String inItvId) {

        IQcMove move = lastMove();
        move.setOptionalProperty(MovesField.WI_INTENDED_CHE.getFieldId(), inItvId);
        return this;
    }

    public QcModelBuilder withTransportKind(CheKindEnum inKind) {
        IQcMove move = lastMove();
        move.setOptionalProperty("TRANSPORT_CHE_KIND", inKind);
        return this;
    }

    public QcModelBuilder withEqType(String inEqType) {
        IQcMove move = lastMove();
        move.setOptionalProperty(ArgoRefField.EQ_EQUIP_TYPE.getFieldId(), inEqType);
        return this;
    }

    @Override
    public void setSingleTrolleyCrane() {
        // The super call runs first, so the mode stays switched even when a move that is already
        // present then fails the flow check with IllegalArgumentException.
        super.setSingleTrolleyCrane();
        for (IQcMove move : getMoves()) {
            Preconditions.checkArgument(QcMoveFlow.getSingleTrolleyCraneFlows().contains(move.getMoveFlow()), "Move flow %s not supported for Single trolley crane", move.getMoveFlow());
        }
    }

    public QcModelBuilder dispatchAgvToReceive(Boolean inDispatchRequested) {
        IQcMove move = lastMove();
        Preconditions.checkState(!move.isOngoingMove(), "dispatchAgvToReceive only valid for moves which are not ongoing");
        // The arrival null check must come before the next line, which dereferences the arrival.
        Preconditions.checkState(move.getTransportArrival() != null, "dispatchAgvToReceive only valid for moves with an arrival");
        Preconditions.checkState(move.getTransportArrival().getArrivalState() == ITransportArrival.ArrivalState.HAS_NOT_ARRIVED_YET, "dispatchAgvToReceive only valid if the agv has not yet arrived in the transfer zone");
        move.setOptionalProperty("DISPATCH_AGV_TO_RECEIVE", inDispatchRequested);
        return this;
    }

    public QcModelBuilder dualCycle() {
        IQcMove move = lastMove();
        // Marks the last move with USE_SAME_QUEUE set to true.
        move.setOptionalProperty("USE_SAME_QUEUE", true);
        return this;
    }

    public QcModelBuilder shiftTime() {
        IQcMove move = lastMove();
        move.setOptionalProperty("SHIFT_TIME", Boolean.TRUE);
        return this;
    }

    public QcModelBuilder withWiSuspendState(WiSuspendStateEnum inSuspendStateEnum) {
        IQcMove move = lastMove();
        move.setOptionalProperty(MovesField.WI_SUSPEND_STATE.getFieldId(), inSuspendStateEnum);
        return this;
    }

    public QcModelBuilder asOngoingMove(QcMoveState inCurrentMoveState, int inLastKnownMoveTime) {
        IQcMove move = lastMove();
        // The last known move time must be zero or negative (IllegalArgumentException otherwise),
        // and the current state must belong to the move's flow (IllegalStateException otherwise).
        Preconditions.checkArgument(inLastKnownMoveTime <= 0, "last known move time must be in the past");
        Preconditions.checkState(move.getMoveFlow().contains(inCurrentMoveState), "move %s must contain move state %s", move, inCurrentMoveState);
        move.setLastKnownMoveTime(toAbsoluteTime(inLastKnownMoveTime));
        move.setCurrentMoveState(inCurrentMoveState);
        return this;
    }

    /**
     * inMove and inTandemMove are dereferenced without a check, so they must be non-null; the
     * twins are optional. With all four present, inMove is twin NEXT and tandem-with-next,
     * inTwinMove is twin PREV and tandem both ways, inTandemMove is twin NEXT and tandem both
     * ways, and inTandemTwinMove is twin PREV and tandem-with-previous.
     */
    public void tandemMoves(IQcMove inMove, IQcMove inTwinMove, IQcMove inTandemMove, IQcMove inTandemTwinMove){

        if(inTwinMove != null) {
            inMove.setOptionalProperty(MovesField.WI_TWIN_WITH.getFieldId(), TwinWithEnum.NEXT);
            inTwinMove.setOptionalProperty(MovesField.WI_TWIN_WITH.getFieldId(), TwinWithEnum.PREV);
        }
        if(inTandemTwinMove != null){
            inTandemMove.setOptionalProperty(MovesField.WI_TWIN_WITH.getFieldId(), TwinWithEnum.NEXT);
            inTandemTwinMove.setOptionalProperty(MovesField.WI_TWIN_WITH.getFieldId(), TwinWithEnum.PREV);
        }

        inMove.setOptionalProperty(MovesField.WI_IS_TANDEM_WITH_NEXT.getFieldId(), Boolean.TRUE);

        if(inTwinMove != null) {
            inTwinMove.setOptionalProperty(MovesField.WI_IS_TANDEM_WITH_PREVIOUS.getFieldId(), Boolean.TRUE);
            inTwinMove.setOptionalProperty(MovesField.WI_IS_TANDEM_WITH_NEXT.getFieldId(), Boolean.TRUE);
        }

        // Without twins the chain is just inMove tandem-with-next and inTandemMove
        // tandem-with-previous.
        inTandemMove.setOptionalProperty(MovesField.WI_IS_TANDEM_WITH_PREVIOUS.getFieldId(), Boolean.TRUE);

        if(inTandemTwinMove != null){
            inTandemMove.setOptionalProperty(MovesField.WI_IS_TANDEM_WITH_NEXT.getFieldId(), Boolean.TRUE);

            inTandemTwinMove.setOptionalProperty(MovesField.WI_IS_TANDEM_WITH_PREVIOUS.getFieldId(), Boolean.TRUE);
        }



    }

    public QcModelBuilder asTwin() {
        // Sets only the twin flag; the WI_TWIN_WITH links used by tandemMoves are separate.
        lastMove().setTwin(true);
        return this;
    }

    public IQcMove lastMove() {
        // Returns the last move in the iteration order of getMoves(); every decorator calls this,
        // so an empty model gives IllegalStateException.
        Preconditions.checkState(!getMoves().isEmpty(), "at least one move must be present");
        return Iterables.getLast(getMoves());
    }

    public IQcMove firstMove() {
        Preconditions.checkState(!getMoves().isEmpty(), "at least one move must be present");
        return Iterables.get(getMoves(), 0);
    }

}
