package com.talbero.control.simulation.automation.service;

/**
 * The simulation agent that runs the long-term scheduler of the automated stacking cranes.
 */
public interface IAscLTSchedulerServiceAgent extends IAscSchedulerServiceAgent {
}
