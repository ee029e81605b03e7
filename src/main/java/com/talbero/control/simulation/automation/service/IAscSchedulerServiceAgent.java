package com.talbero.control.simulation.automation.service;

/**
 * IAscSchedulerServiceAgent.
 */
public interface IAscSchedulerServiceAgent {

}
