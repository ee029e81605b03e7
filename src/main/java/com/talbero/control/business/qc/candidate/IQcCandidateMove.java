/*
 * Defines the contract for a candidate move: its decision state, the IQcMove it wraps, an audit
 * trail, and setters for the work instruction, work assignments, move flow, transport arrival and
 * tandem link. The DISCHARGE, LOAD and TANDEM constants are Guava predicates built on these
 * methods. They can be combined with the QcCandidateMoveState predicates when filtering
 * candidates.
 */
package com.talbero.control.business.qc.candidate;

import com.google.common.base.Predicate;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.qc.reader.IQcModelReaderContext;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IQcCandidateMove {

    /**
     * Matches candidates whose isDischarge is true; in BasicQcCandidateMove this follows the move
     * flow once one has been set and the WI move kind before that.
     */
    Predicate<IQcCandidateMove> DISCHARGE = new Predicate<IQcCandidateMove>() {
        @Override
        public boolean apply(IQcCandidateMove inMove) {
            return inMove.isDischarge();
        }
    };

    Predicate<IQcCandidateMove> LOAD = new Predicate<IQcCandidateMove>() {
        @Override
        public boolean apply(IQcCandidateMove inMove) {
            return inMove.isLoad();
        }
    };

    /**
     * Delegates to isTandem, so it can be passed, for example, to the reader components'
     * filterMoves.
     */
    Predicate<IQcCandidateMove> TANDEM = new Predicate<IQcCandidateMove>() {
        @Override
        public boolean apply(IQcCandidateMove inMove) {
            return inMove.isTandem();
        }
    };

    QcCandidateMoveState getState();

    IQcMove getQcMove();

    void setStateUndecided(String inReason);

    void setStateExcluded(String inReason);

    void setStateIncluded(String inReason);

    void addAuditMessage(Level inLevel, String inMessage);

    void addAuditMessage(String inMessage);

    List<String> getAuditMessages();

    void setContext(IQcModelReaderContext inContext);

    void setMoveFlow(QcMoveFlow inMoveFlow);

    boolean isDischarge();

    boolean isLoad();

    boolean isTandem();

    void setLastKnownMoveTime(Date inLastKnownMoveTime);

    void setWorkInstruction(WorkInstruction inWi);

    WorkInstruction getWorkInstruction();

    WorkAssignment getTransportWa();

    /**
     * Null is accepted and clears the QC work assignment.
     */
    void setQcWorkAssignment(@Nullable WorkAssignment inQcWorkAssignment);

    WorkAssignment getQcWorkAssignment();

    /**
     * Null is rejected; in BasicQcCandidateMove the move flow must also already contain
     * QcMoveState.TZ.
     */
    void setTransportArrival(@NotNull ITransportArrival inArrival);

    void setTandemRefId(@Nullable Serializable inTandemRefId);

    Serializable getTandemRefId();

    /**
     * Either argument may be null.
     */
    void setCurrentMoveState(@Nullable QcMoveState inMoveState, @Nullable Date inLastMoveTime);
}
