package com.talbero.control.simulation.automation.service;

/**
 * IZupSchedulerServiceAgent.
 */
public interface IZupSchedulerServiceAgent {

}
