package com.talbero.control.portal.optimization.qc.calculator;

import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

public interface IOccupancyPenaltyCalculator extends IQcCalculator {
    String NAME_KEY = IOccupancyPenaltyCalculator.class.getName();

    /**
     * Per-trolley move counterparts of the transport admission penalty and grace interval declared
     * below.
     */
    Number getOccupancyPenalty(QcMoveState inTrolley, IQcMove inMove);
    int getOccupancyGraceInterval(QcMoveState inTrolley, IQcMove inMove);

    // Penalty associated with exceeding the queue size of QC move worker at move & admit.
    Number getTransportAdmissionDelayPenalty(ITransportArrival inArrival);
    // Grace interval to be used while checking move & admit delay is exceeding threshold
    int getTransportAdmissionGraceInterval(ITransportArrival inArrival);
}
