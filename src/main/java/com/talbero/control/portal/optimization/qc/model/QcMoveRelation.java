/*
 * Links a trolley step of one move to a trolley step of another, with a non-negative duration. The
 * constructor checks the relation at once and keeps each move's flow, so checkValidState can be
 * called again later to find a move whose flow has been changed since.
 */
package com.talbero.control.portal.optimization.qc.model;

import java.io.Serializable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class QcMoveRelation implements Serializable {

    private final IQcMove _move1;
    private final QcMoveState _trolley1;
    private final IQcMove _move2;
    private final QcMoveState _trolley2;
    /**
     * Not final, unlike the other fields, so it can be changed through setDuration.
     */
    private int _duration;
    /**
     * The flows captured at construction, compared again in checkValidState against each move's
     * current flow.
     */
    private final QcMoveFlow _flow1;
    private final QcMoveFlow _flow2;


    public QcMoveRelation(IQcMove inMove1, QcMoveState inTrolley1, IQcMove inMove2, QcMoveState inTrolley2, int inDuration) {
        _move1 = checkNotNull(inMove1);
        _flow1 = checkNotNull(inMove1.getMoveFlow(), "move must have a flow");
        _trolley1 = checkNotNull(inTrolley1);
        _move2 = checkNotNull(inMove2);
        _flow2 = checkNotNull(inMove2.getMoveFlow(), "move must have a flow");
        _trolley2 = checkNotNull(inTrolley2);
        _duration = inDuration;
        checkValidState();
    }

    /**
     * Final because the constructor calls it, so a subclass cannot override the checks run on a
     * partly built object.
     */
    public final void checkValidState() {
        checkState(_trolley1.isTrolley(), "only trolleys are allowed: " + _trolley1);
        checkState(_trolley2.isTrolley(), "only trolleys are allowed: " + _trolley2);
        checkState(_duration >= 0, "duration must be non-negative: " + _duration);
        // Compares by reference, so two distinct objects describing the same move are not rejected
        // here.
        checkState(_move1 != _move2, "relation cannot be for the same move: " + _move1);
        checkState(_flow1.equals(_move1.getMoveFlow()), "move flow has changed for " + _move1);
        checkState(_flow2.equals(_move2.getMoveFlow()), "move flow has changed for " + _move2);
        // For example PORTAL on a DIRECT_LOAD move fails, since that flow holds only TZ and MAIN.
        checkState(_flow1.contains(_trolley1), "trolley must be part of the move flow: " + _move1 + " " + _trolley1);
        checkState(_flow2.contains(_trolley2), "trolley must be part of the move flow: " + _move2 + " " + _trolley2);
    }

    public IQcMove getMove1() {
        return _move1;
    }

    public QcMoveState getTrolley1() {
        return _trolley1;
    }

    public IQcMove getMove2() {
        return _move2;
    }

    public QcMoveState getTrolley2() {
        return _trolley2;
    }

    public int getDuration() {
        return _duration;
    }

    /**
     * No check is run here, so a negative value is only caught on the next call to
     * checkValidState.
     */
    public void setDuration(int inDuration) {
        _duration = inDuration;
    }

    @Override
    public String toString() {
        return "QcMoveRelation{" +
                "_move1=" + _move1 +
                ", _trolley1=" + _trolley1 +
                ", _move2=" + _move2 +
                ", _trolley2=" + _trolley2 +
                ", _duration=" + _duration +
                '}';
    }
}
