package com.talbero.optimization.portal.simulation;

import com.talbero.optimization.portal.simulation.api.IControllerAware;
import com.talbero.optimization.portal.simulation.api.ISimulationAgent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

/** Stand-in for the optimisation library's base simulation agent (an id and the controller): only what this module calls. */
public abstract class AbstractSimulationAgent implements ISimulationAgent, IControllerAware {

    private final String _id;
    private ISimulationController _controller;

    /** Creates the agent. */
    protected AbstractSimulationAgent(final String inId) {
        _id = inId;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public void setController(final ISimulationController inController) {
        _controller = inController;
    }

    /** @return the controller the agent is registered with, or null */
    public ISimulationController getController() {
        return _controller;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _id + "]";
    }
}
