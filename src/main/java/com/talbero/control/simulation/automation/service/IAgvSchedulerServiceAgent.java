package com.talbero.control.simulation.automation.service;

/**
 * IAgvSchedulerServiceAgent.
 */
public interface IAgvSchedulerServiceAgent {

}
