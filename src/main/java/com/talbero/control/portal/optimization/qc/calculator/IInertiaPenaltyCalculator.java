/*
 * Contract for calculators that give early and late inertia penalties per trolley stage of a move.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public interface IInertiaPenaltyCalculator extends IQcCalculator {
    String NAME_KEY = IInertiaPenaltyCalculator.class.getName();

    Number getEarlyInertiaPenalty(QcMoveState inTrolley, IQcMove inMove);
    Number getLateInertiaPenalty(QcMoveState inTrolley, IQcMove inMove);
}
