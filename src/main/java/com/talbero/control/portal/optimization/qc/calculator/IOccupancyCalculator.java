/*
 * Contract for calculators that report how much a move or a transport arrival adds to occupancy,
 * plus the minimum and maximum occupancy for each trolley state.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public interface IOccupancyCalculator extends IQcCalculator {
    String NAME_KEY = IOccupancyCalculator.class.getName();

    int getMoveOccupancyContribution(QcMoveState inTrolley, IQcMove inMove);
    int getTransportOccupancyContribution(ITransportArrival inArrival);

    int getMinOccupancy(QcMoveState inTrolley);
    int getMaxOccupancy(QcMoveState inTrolley);
}
