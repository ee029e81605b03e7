package com.talbero.control.simulation.combined;

/**
 * The kinds of events of the combined ASC and AGV simulation. The names of the AGV events are also the event
 * names of the AGV job steps.
 */
public enum SimEventType {
    AGV_BUFFER_WAIT_COMPLETE,
    AGV_FETCH_COMPLETE,
    AGV_FIND_NEXT_DISPATCH,
    AGV_LADEN_TRAVEL_COMPLETE,
    AGV_PUT_COMPLETE,
    AGV_RUN_SCHEDULER,
    AGV_UNLADEN_TRAVEL_COMPLETE,
    ASC_DISPATCH,
    ASC_FETCH_COMPLETE,
    ASC_FIND_NEXT_DISPATCH,
    ASC_LADEN_TRAVEL_COMPLETE,
    ASC_LADEN_TZ_WAIT,
    ASC_PUT_COMPLETE,
    ASC_RUN_SCHEDULER,
    ASC_UNLADEN_TRAVEL_COMPLETE,
    ASC_UNLADEN_TZ_WAIT,
    QC_DISPATCH,
    QC_FETCH_COMPLETE,
    QC_PUT_COMPLETE,
    QC_SCHEDULE_FIRST_EVENT,
    QC_UNLADEN_CYCLE_COMPLETE,
    SIM_END,
    SIM_START
}
