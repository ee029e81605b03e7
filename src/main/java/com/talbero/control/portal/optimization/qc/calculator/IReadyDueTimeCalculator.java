/*
 * Contract for the earliest (ready) and latest (due) time at which a trolley stage of a move
 * should be handled, looked up under NAME_KEY.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.Date;

public interface IReadyDueTimeCalculator extends IQcCalculator {
    String NAME_KEY = IReadyDueTimeCalculator.class.getName();

    Date getReadyTime(QcMoveState inTrolley, IQcMove inMove);
    Date getDueTime(QcMoveState inTrolley, IQcMove inMove);
}
