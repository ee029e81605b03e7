/*
 * One scheduled interval of a move in a given state.
 */
package com.talbero.control.portal.optimization.qc.model;

public interface IQcMoveInterval {
    int getStartTime();

    int getEndTime();

    QcMoveState getState();

    IQcMove getMove();

    int getDuration();
}
