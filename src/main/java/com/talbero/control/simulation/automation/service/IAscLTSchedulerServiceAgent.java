package com.talbero.control.simulation.automation.service;

/**
 * IAscLTSchedulerServiceAgent.
 */
public interface IAscLTSchedulerServiceAgent {

}
