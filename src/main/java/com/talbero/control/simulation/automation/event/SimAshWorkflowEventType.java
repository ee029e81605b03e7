package com.talbero.control.simulation.automation.event;

/**
 * Workflow event types for ASH assignments.
 */
public interface SimAshWorkflowEventType {
    /**
     * Completion of unladen portion of assignment workflow event.
     */
    public static final String ASH_UNLADEN_TRAVEL_COMPLETE = "ASH_UNLADEN_TRAVEL_COMPLETE";

    /**
     * Start of the TZ wait on the unladen leg. It is closed by ASH_UNLADEN_TZ_WAIT_END.
     */
    public static final String ASH_UNLADEN_TZ_WAIT = "ASH_UNLADEN_TZ_WAIT";

    /**
     * Ends the unladen TZ wait.
     */
    public static final String ASH_UNLADEN_TZ_WAIT_END = "ASH_UNLADEN_TZ_WAIT_END";

    /**
     * Completion of fetch location portion of assignment workflow event.
     */
    public static final String ASH_FETCH_COMPLETE = "ASH_FETCH_COMPLETE";

    /**
     * Completion of laden portion of assignment workflow event.
     */
    public static final String ASH_LADEN_TRAVEL_COMPLETE = "ASH_LADEN_TRAVEL_COMPLETE";

    /**
     * Start of the TZ wait on the laden leg. It is closed by ASH_LADEN_TZ_WAIT_END.
     */
    public static final String ASH_LADEN_TZ_WAIT = "ASH_LADEN_TZ_WAIT";

    /**
     * Ends the laden TZ wait.
     */
    public static final String ASH_LADEN_TZ_WAIT_END = "ASH_LADEN_TZ_WAIT_END";

    /**
     * Completion of put location portion of assignment workflow event.
     */
    public static final String ASH_PUT_COMPLETE = "ASH_PUT_COMPLETE";

    /**
     * Cancel of assignment workflow event.
     */
    public static final String ASH_CANCEL = "ASH_CANCEL";

}
