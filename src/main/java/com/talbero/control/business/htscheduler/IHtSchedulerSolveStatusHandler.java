package com.talbero.control.business.htscheduler;

/**
 * Status handler of the HT scheduler.
 */
public interface IHtSchedulerSolveStatusHandler {
}
