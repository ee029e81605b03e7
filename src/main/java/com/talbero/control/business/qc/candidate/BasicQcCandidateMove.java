/*
 * Wraps one QC move candidate around a BasicQcMove and records whether it is undecided, included
 * or excluded, which work instruction and work assignments it was built from, and an audit trail
 * of every change. Most setters forward their values into the wrapped IQcMove and write an audit
 * message that is both logged and kept on the instance. The work instruction can be set only once.
 * A move flow must be set before a transport arrival can be attached. The discharge and load
 * checks read the move flow when one exists and otherwise fall back to the work instruction's move
 * kind.
 */
package com.talbero.control.business.qc.candidate;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.reader.IQcModelReaderContext;
import com.talbero.control.portal.optimization.qc.model.BasicQcMove;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicQcCandidateMove implements IQcCandidateMove {

    protected WorkInstruction _workInstruction;
    protected WorkAssignment _transportWa;
    protected WorkAssignment _qcWorkAssignment;
    /**
     * Every candidate starts UNDECIDED until one of the setState methods decides it.
     */
    protected QcCandidateMoveState _state = QcCandidateMoveState.UNDECIDED;
    /**
     * Each entry already carries the display-name prefix added by addAuditMessage, and the list is
     * only handed out as a read-only view.
     */
    protected final List<String> _auditMessages = new LinkedList<String>();
    /**
     * Assigned from a counter shared by all instances, starting at 1, and initialised before the
     * constructor body runs, so getDisplayName already works there.
     */
    protected final int _instanceId = INSTANCE_COUNTER.incrementAndGet();
    protected IQcModelReaderContext _context;
    /**
     * Created once in the constructor and named after this candidate; most setters below push
     * their values into it.
     */
    protected final IQcMove _qcMove;

    @Override
    public QcCandidateMoveState getState() {
        return _state;
    }

    @Override
    public void addAuditMessage(Level inLevel, String inMessage) {
        // The display-name prefix lets log lines from many candidates be told apart, e.g.
        // "QcCandidateMove-7 setState=EXCLUDED: ...".
        inMessage = getDisplayName() + " " + inMessage;
        LOGGER.log(inLevel, inMessage);
        _auditMessages.add(inMessage);
    }

    @Override
    public void addAuditMessage(String inMessage) {
        addAuditMessage(Level.DEBUG, inMessage);
    }

    @Override
    public List<String> getAuditMessages() {
        // A read-only view over the live list, so messages added later also show up through it.
        return Collections.unmodifiableList(_auditMessages);
    }

    @Override
    public IQcMove getQcMove() {
        return _qcMove;
    }

    @Override
    public void setStateUndecided(String inReason) {
        setState(QcCandidateMoveState.UNDECIDED, inReason);
    }

    @Override
    public void setStateExcluded(String inReason) {
        setState(QcCandidateMoveState.EXCLUDED, inReason);
    }

    @Override
    public void setStateIncluded(String inReason) {
        setState(QcCandidateMoveState.INCLUDED, inReason);
    }

    @Override
    public void setContext(IQcModelReaderContext inContext) {
        // Rejects null with a NullPointerException.
        _context = Preconditions.checkNotNull(inContext);
    }

    protected void setState(QcCandidateMoveState inState, String inMessage) {
        _state = Preconditions.checkNotNull(inState, "null state not allowed");
        // Moves to EXCLUDED or UNDECIDED are logged at INFO, while INCLUDED goes through the
        // one-argument overload at DEBUG.
        if(!QcCandidateMoveState.INCLUDED.equals(inState)) {
            addAuditMessage(Level.INFO, "setState=" + inState.name() + ": " + inMessage);
        } else {
            addAuditMessage("setState=" + inState.name() + ": " + inMessage);
        }
    }

    @Override
    public void setMoveFlow(QcMoveFlow inMoveFlow) {
        // the basic flow doesn't support changing the direction of direct move
        final QcMoveFlow previous = _qcMove.getMoveFlow();
        // A first assignment is accepted as is; a later one must keep the same direction or
        // checkState throws IllegalStateException before the old flow is replaced.
        if (previous != null) {
            Preconditions.checkState(previous.isSameDirection(inMoveFlow), "cannot change the move flow");
            addAuditMessage("Move flow updated from" + previous);
        }
        addAuditMessage("Move flow set to" + inMoveFlow);
        _qcMove.setMoveFlow(inMoveFlow);
    }

    @Override
    public boolean isDischarge() {
        // Once a move flow exists it decides; before that the work instruction's move kind
        // decides, so one of the two must have been set.
        if (_qcMove.getMoveFlow() != null) {
            return _qcMove.isDischarge();
        }
        return WiMoveKindEnum.VeslDisch.equals(getWorkInstruction().getWiMoveKind());
    }

    @Override
    public boolean isLoad() {
        if (_qcMove.getMoveFlow() != null) {
            return _qcMove.isLoad();
        }
        return WiMoveKindEnum.VeslLoad.equals(getWorkInstruction().getWiMoveKind());
    }

    @Override
    public boolean isTandem() {
        return _qcMove.isTandem();
    }

    @Override
    public void setLastKnownMoveTime(Date inLastKnownMoveTime) {
        addAuditMessage("setLastKnownMoveTime: " + inLastKnownMoveTime);
        _qcMove.setLastKnownMoveTime(inLastKnownMoveTime);
    }

    @Override
    public void setWorkInstruction(WorkInstruction inWi) {
        // A second call fails with IllegalStateException before anything is logged or copied; a
        // null argument fails only after the audit message is written.
        Preconditions.checkState(_workInstruction == null, "WorkInstruction is already set " + toString());
        addAuditMessage("setWorkInstruction: " + inWi);
        _workInstruction = Preconditions.checkNotNull(inWi, "WorkInstruction cannot be null " + toString());
        // Copies the WI key, validated estimated move time and planned sequence into the model
        // move.
        _qcMove.setWiGkey(inWi.getWiGkey());
        _qcMove.setEmt(inWi.getValidatedEstimatedMoveTime());
        _qcMove.setPlannedSequence(inWi.getWiSequence());
        final WorkQueue workQueue = inWi.getWiWorkQueue();
        // Without a work queue, the queue key, queue order and vessel visit id on the model move
        // are left untouched.
        if (workQueue != null) {
            _qcMove.setWqGkey(workQueue.getWqGkey());
            _qcMove.setWqOrder(workQueue.getWqOrder());
            _qcMove.setVesselVisitId(workQueue.getWqPosLocId());
        }
    }

    @Override
    public WorkInstruction getWorkInstruction() {
        return _workInstruction;
    }

    @Override
    public WorkAssignment getTransportWa() {
        return _transportWa;
    }

    @Override
    public void setQcWorkAssignment(WorkAssignment inQcWorkAssignment) {
        if(_qcWorkAssignment != null) {
            addAuditMessage("updating QcWorkAssignment from " + _qcWorkAssignment.describeWa());
        }
        _qcWorkAssignment = inQcWorkAssignment;
        // Passing null clears both the stored assignment and the WA key on the model move.
        _qcMove.setWaGkey(_qcWorkAssignment != null ? _qcWorkAssignment.getWorkassignmentGkey() : null);
        addAuditMessage("setQcWorkAssignment to " + (_qcWorkAssignment != null ? _qcWorkAssignment.describeWa() : "null"));
    }

    @Override
    public WorkAssignment getQcWorkAssignment() {
        return _qcWorkAssignment;
    }

    @Override
    public void setTransportArrival(@NotNull ITransportArrival inArrival) {
        Preconditions.checkNotNull(inArrival, "arrival cannot be null " + toString());
        // The move flow must already be set and must contain the TZ state, or checkState throws.
        Preconditions.checkState(_qcMove.getMoveFlow().contains(QcMoveState.TZ), "arrival cannot be assigned to non-transport moves " + toString());
        addAuditMessage("setTransportArrival: " + inArrival);
        _qcMove.setTransportArrival(inArrival);
        // An arrival without a WA key leaves any previously hydrated transport WA in place.
        if (inArrival.getArrivalWaGkey() != null) {
            _transportWa = WorkAssignment.hydrate(inArrival.getArrivalWaGkey());
        }
    }

    @Override
    public void setTandemRefId(@Nullable Serializable inTandemRefId) {
        addAuditMessage("setTandemRefId: " + inTandemRefId);
        _qcMove.setTandemRefId(inTandemRefId);
    }

    @Override
    public Serializable getTandemRefId() {
        return _qcMove.getTandemRefId();
    }

    @Override
    public void setCurrentMoveState(QcMoveState inMoveState, Date inLastMoveTime) {
        addAuditMessage("current move state=" + inMoveState + ", lastMoveTime=" + inLastMoveTime);
        // Both values may be null and are passed through unchanged.
        _qcMove.setCurrentMoveState(inMoveState);
        _qcMove.setLastKnownMoveTime(inLastMoveTime);
    }

    public BasicQcCandidateMove() {
        // Works here because field initialisers, including _instanceId, run before the constructor
        // body.
        _qcMove = new BasicQcMove(getDisplayName());
    }

    private static final AtomicInteger INSTANCE_COUNTER = new AtomicInteger();

    @Override
    public String toString() {
        return getDisplayName();
    }

    protected final String getDisplayName() {
        return "QcCandidateMove-" + _instanceId;
    }

    private static final Logger LOGGER = Logger.getLogger(BasicQcCandidateMove.class);
}
