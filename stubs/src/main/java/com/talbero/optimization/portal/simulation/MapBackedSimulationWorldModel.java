package com.talbero.optimization.portal.simulation;

/** Stand-in for the optimisation library's MapBackedSimulationWorldModel: only what this module calls. */
public class MapBackedSimulationWorldModel implements com.talbero.optimization.portal.simulation.api.ISimulationWorldModel
{
}
