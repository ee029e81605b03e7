package com.talbero.control.business.ash.brpriority;

/**
 * Status handler of the ASH backreach priority scheduler.
 */
public interface IAshBackreachPrioritySchedulerSolveStatusHandler {
}
