package com.talbero.optimization.portal.simulation;

/** Stand-in for the optimisation library's AbstractSimulationAgent: only what this module calls. */
public abstract class AbstractSimulationAgent implements com.talbero.optimization.portal.simulation.api.ISimulationAgent
{
}
