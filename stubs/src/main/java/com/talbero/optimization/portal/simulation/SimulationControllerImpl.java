package com.talbero.optimization.portal.simulation;

/** Stand-in for the optimisation library's SimulationControllerImpl: only what this module calls. */
public class SimulationControllerImpl implements com.talbero.optimization.portal.simulation.api.ISimulationController
{
}
