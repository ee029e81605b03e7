/*
 * Mutable description of one crane move: its identity gkey, the flow of move states it passes
 * through, its current state, the transport arrival, several times and work-object gkeys, and
 * notes grouped by category. The navigation methods derive progress from the flow and the current
 * state; a null current state means the move has not started, so the flow's first trolley or state
 * is next. clone copies the whole object through serialization, gives the copy a derived gkey and
 * clones a BasicTransportArrival separately.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default implementation for a QC Move.
 **/
public class BasicQcMove extends AbstractIndexableObjectWithProperties implements IQcMove, Cloneable {

    private Serializable _gkey;                     // MoveGkey
    private QcMoveState _currentState;              // Current carrying state of moving unit.
    private Date _lastKnownMoveTime;                // Current move time.

    private QcMoveFlow _flow;                       // specifies the path and sequence of crane moves for this move.
    private ITransportArrival _arrival;             // Transport arrival

    private Serializable _tandemRefId;              // For a Single unit move, the reference id to the tandem move
    private Date _emt;                              // estimated move time

    private Date _createReferenceTime;              // date & time of this object's creation

    private Long _qcMoveGkey;                       // gkey to the corresponding QC move object
    private boolean _twinMove;                      // twin move

    private Long _plannedSequence;

    private Double _wqOrder;                        // WQ order

    //hold various gkey to identify work objects in optimizer data
    private Long _waGkey;
    private Long _wiGkey;
    private Long _wqGkey;
    private String _vesselVisitId;
    /**
     * Category to gkeys; duplicates and nulls are kept, in insertion order within each category.
     */
    private ArrayListMultimap<String, Serializable> _notes = ArrayListMultimap.create();

    private static final Long MAX_SEQUENCE_NUMBER = 1000L;
    private static final Long DEFAULT_CYCLE_TIME_MILLIS = 120000L;

    /**
     * Counts the clones made from this instance so each gets a distinct gkey suffix.
     */
    private final AtomicInteger _idCounter = new AtomicInteger(0); // internal use only.


    /**
     * Default Constructor that automatically assigns a new gkey
     */
    public BasicQcMove() {
        super();
        // A random UUID; getNameKey then returns its string form.
        _gkey = UUID.randomUUID();
        _createReferenceTime = ArgoUtils.timeNow();
    }

    public BasicQcMove(String inNameKey) {
        super();
        // The name becomes the gkey itself, so getNameKey returns it unchanged.
        _gkey = inNameKey;
        _createReferenceTime = ArgoUtils.timeNow();
    }

    @Override
    public IQcMove clone() {
        BasicQcMove clone = AscSchedulerUtils.copySerializableObject(this);
        // The gkey becomes a String even if the original was a UUID. Example: the first two clones
        // of a move with gkey M1 get M1.clone1 and M1.clone2.
        clone._gkey = _gkey.toString() + ".clone" + _idCounter.incrementAndGet();

        // Only a BasicTransportArrival is replaced by the result of its own clone(); any other
        // arrival type stays as the copy step left it.
        if (_arrival instanceof BasicTransportArrival) {
            clone.setTransportArrival(((BasicTransportArrival) _arrival).clone());
        }

        return clone;
    }

    @Override
    public Date getLastKnownMoveTime() {
        return _lastKnownMoveTime;
    }

    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }

    @Override
    @NotNull
    public String getNameKey() {
        return _gkey.toString();
    }

    @Override
    @Nullable
    public ITransportArrival getTransportArrival() {
        return _arrival;
    }

    @Override
    @NotNull
    public QcMoveFlow getMoveFlow() {
        return _flow;
    }

    @Override
    public boolean isOngoingMove() {
        // A move counts as ongoing as soon as any current state is set.
        return getCurrentMoveState() != null;
    }

    @Override
    public Date getCreateReferenceTime() {
        return _createReferenceTime;
    }

    @Override
    public void setCreateReferenceTime(Date inCreateReferenceTime) {
        _createReferenceTime = inCreateReferenceTime;
    }

    @Override
    @Nullable
    public QcMoveState getCurrentMoveState() {
        return _currentState;
    }

    @Override
    public void setTransportArrival(@NotNull final ITransportArrival inArrival) {
        _arrival = Preconditions.checkNotNull(inArrival);
    }

    @Override
    public void setMoveFlow(@NotNull final QcMoveFlow inFlow) {
        _flow = Preconditions.checkNotNull(inFlow);
    }

    @Override
    public void setCurrentMoveState(QcMoveState inCurrentMoveState) {
        _currentState = inCurrentMoveState;
    }

    @Override
    public void setLastKnownMoveTime(Date inLastKnownMoveTime) {
        _lastKnownMoveTime = inLastKnownMoveTime;
    }

    @Override
    public boolean isTandem() {
        return _tandemRefId != null;
    }

    @Override
    public Serializable getTandemRefId() {
        return _tandemRefId;
    }

    @Override
    public void setTandemRefId(Serializable inTandemRefId) {
        _tandemRefId = inTandemRefId;
    }

    @Override
    public boolean isTandemMainTrolleyMove() {
        // Dereferences the flow once a tandem ref id is set, so a tandem move needs a flow before
        // this is called.
        return isTandem() && _flow.isHalfMove() && _flow.contains(QcMoveState.MAIN);
    }

    @Override
    public boolean requiresTransportAssignment() {
        // Also needs a non-null flow. Transport is needed only when the flow passes through TZ and
        // no arrival is attached yet.
        return getTransportArrival() == null && getMoveFlow().contains(QcMoveState.TZ);
    }

    @Override
    public boolean isLoad() {
        // A move without a flow is neither load nor discharge.
        return getMoveFlow() != null ? getMoveFlow().isLoad() : false;
    }

    @Override
    public boolean isDischarge() {
        return getMoveFlow() != null ? getMoveFlow().isDischarge() : false;
    }

    @NotNull
    @Override
    public Date getEmt() {
        return _emt;
    }

    @Override
    public void setEmt(Date inEmt) {
        _emt = inEmt;
    }

    @Override
    public Long getQcMoveGkey() {
        return _qcMoveGkey;
    }

    @Override
    public void setQcMoveGkey(final Long inQcMoveGkey) {
        _qcMoveGkey = inQcMoveGkey;
    }

    @Override
    public boolean isTwin() {
        return _twinMove;
    }

    @Override
    public void setTwin(final boolean inTwin) {
        _twinMove = inTwin;
    }

    @Override
    public void setPlannedSequence(final Long inPlannedSequence) {
        _plannedSequence = inPlannedSequence;
    }

    @Override
    public boolean isMoveStepComplete(QcMoveState inQcMoveState) {
        QcMoveFlow moveFlow = getMoveFlow();
        QcMoveState currentState = getCurrentMoveState();
        // False when there is no flow, or when either the asked state or the current state is not
        // in the flow.
        if (moveFlow == null || !moveFlow.contains(inQcMoveState) || !moveFlow.contains(currentState)) {
            return false;
        }

        List<QcMoveState> states = moveFlow.getStates();
        // A step is complete only when it comes strictly before the current state, so the current
        // step itself is not complete. Example: states [A, B, C] with current C give true for B
        // and false for C. lastIndexOf means a state repeated in the flow is judged by its last
        // position.
        return (states.lastIndexOf(inQcMoveState) < states.lastIndexOf(currentState));
    }

    @Override
    public Long getPlannedSequence() {
        return _plannedSequence;
    }

    @Override
    @Nullable
    public Long getWaGkey() {
        return _waGkey;
    }

    @Override
    public void setWaGkey(@Nullable Long inWaGkey) {
        _waGkey = inWaGkey;
    }

    @Override
    public Long getWiGkey() {
        return _wiGkey;
    }

    @Override
    public void setWiGkey(@Nullable Long inWiGkey) {
        _wiGkey = inWiGkey;
    }

    @Override
    public Long getWqGkey() {
        return _wqGkey;
    }

    @Override
    public void setWqGkey(@Nullable Long inWqGkey) {
        _wqGkey = inWqGkey;
    }

    @Override
    public Double getWqOrder() {
        return _wqOrder;
    }

    @Override
    public void setWqOrder(@NotNull Double inWqOrder) {
        _wqOrder = inWqOrder;
    }

    @Override
    @Nullable
    public QcMoveState getNextTrolley() {
        QcMoveState current = getCurrentMoveState();
        QcMoveFlow flow = getMoveFlow();
        if (flow == null) {
            return null;
        }

        // Not started yet: the flow's first trolley is next.
        if (current == null) {
            return flow.firstTrolley();
        }

        // Takes the first trolley in flow order that isBefore does not place before the current
        // state and that differs from it; null once no such trolley remains.
        for (QcMoveState state : flow.trolleys()) {
            if (!flow.isBefore(state, current) && !state.equals(current)) {
                return state;
            }
        }

        return null;
    }

    @Override
    @Nullable
    public QcMoveState getNextState() {
        QcMoveState current = getCurrentMoveState();
        QcMoveFlow flow = getMoveFlow();
        if (flow == null) {
            return null;
        }

        if (current == null) {
            return flow.first();
        }

        List<QcMoveState> states = flow.getStates();
        for (QcMoveState state : states) {
            // Same rule as getNextTrolley, but over every state of the flow rather than only
            // trolleys.
            if (!flow.isBefore(state, current) && !state.equals(current)) {
                return state;
            }
        }
        return null;
    }


    @Override
    public String getVesselVisitId() {
        return _vesselVisitId;
    }

    @Override
    public void setVesselVisitId(@NotNull String inVesselVisitId) {
        // Null is rejected here, unlike the gkey setters.
        _vesselVisitId = Preconditions.checkNotNull(inVesselVisitId);
    }

    @NotNull
    @Override
    public List<Serializable> getNotes(@NotNull final String inMsgCategory) {
        // The multimap returns a live list, empty rather than null for an unknown category;
        // changes to it write through to the notes.
        return _notes.get(Preconditions.checkNotNull(inMsgCategory));
    }

    @Override
    public void addNote(@NotNull final String inWarningMessageCategory, @Nullable final Serializable inObjectGkey) {
        // A null gkey is stored, but getAllNotes leaves it out.
        _notes.put(Preconditions.checkNotNull(inWarningMessageCategory), inObjectGkey);
    }

    /**
     * All notes concatenated together for returning in one go to the UI layer.
     *
     * @return the concatenated notes, or null if there are none
     */
    @Override
    @Nullable
    public String getAllNotes() {
        // No notes at all gives null rather than an empty string.
        if (_notes.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // notices
        for (String key : _notes.keySet()) {
            sb.append(key + "[");
            for (Serializable obj : _notes.get(key)) {
                if (obj != null) {
                    sb.append(obj.toString() + ",");
                }
            }
            int lastComma = sb.lastIndexOf(",");
            // Removes the comma after the category's last gkey. The position check matters: when a
            // category has no non-null gkeys, the last comma belongs to the previous category's
            // closing "]," and must stay.
            if (lastComma >= 0 && lastComma == sb.length() - 1) {
                sb.deleteCharAt(lastComma);
            }

            sb.append("],");
        }

        // Strips the comma after the final closing bracket. Example: W holding 1, null, 2 and E
        // holding only null gives W[1,2],E[]; categories appear in keySet order.
        int lastComma = sb.lastIndexOf(",");
        if (lastComma >= 0) {
            sb.deleteCharAt(lastComma);
        }

        return sb.toString();
    }


    //--------------------------------------------------------------
    @Override
    public String toString() {
        // Only gkey, current state, flow and EMT are printed.
        return "BasicQcMove{" +
                "_gkey=" + _gkey +
                ", _currentState=" + _currentState +
                ", _flow=" + _flow +
                ", _emt=" + _emt +
                '}';
    }

}
