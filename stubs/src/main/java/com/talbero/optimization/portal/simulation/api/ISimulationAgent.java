package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's simulation agent: only what this module calls. */
public interface ISimulationAgent {

    /** @return the agent's id, unique within a controller */
    String getId();
}
