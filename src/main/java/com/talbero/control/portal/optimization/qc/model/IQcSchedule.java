package com.talbero.control.portal.optimization.qc.model;

import java.util.List;

/**
 * A computed schedule. Intervals can be looked up per move, per trolley, or for one move in one
 * state, all in int times.
 */
public interface IQcSchedule extends IModelTime {

    IQcMoveInterval getScheduledInterval(QcMoveState inState, IQcMove inMove);

    List<IQcMoveInterval> getIntervalsForTrolley(QcMoveState inTrolley);

    List<IQcMoveInterval> getIntervalsForMove(IQcMove inMove);

    int getTransportAdmissionTime(ITransportArrival inQcTransportArrival);

    /**
     * Returns the end time of the given activity in this schedule.
     */
    int getActivityEndTime(IQcActivity inQcActivity);

}
