/*
 * Contract for move timing: laden, unladen and alternative laden cycle times per move, plus
 * platform transition time per flow. BasicReadyDueTimeCalculator treats these integers as seconds
 * and multiplies them by 1000.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public interface IQcMoveTimeCalculator extends IQcCalculator {
    String NAME_KEY = IQcMoveTimeCalculator.class.getName();

    int getLadenCycleTime(QcMoveState inTrolley, IQcMove inMove);
    int getUnladenCycleTime(QcMoveState inTrolley, IQcMove inMove);
    int getPlatformTransitionTime(QcMoveFlow inMoveFlow);
    int getAlternativeLadenCycleTime(IQcMove inMove);
}
