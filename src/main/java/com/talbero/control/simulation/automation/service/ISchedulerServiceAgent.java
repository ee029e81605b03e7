package com.talbero.control.simulation.automation.service;

/**
 * ISchedulerServiceAgent.
 */
public interface ISchedulerServiceAgent {

}
