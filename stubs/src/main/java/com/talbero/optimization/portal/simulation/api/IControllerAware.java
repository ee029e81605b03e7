package com.talbero.optimization.portal.simulation.api;

/** Stand-in for the optimisation library's marker of an agent that is told its controller: only what this module implements. */
public interface IControllerAware {

    /** Sets the controller the agent is registered with. */
    void setController(ISimulationController inController);
}
