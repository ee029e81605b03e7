package com.talbero.optimization.portal.simulation.api;

import java.util.List;

/** Stand-in for the optimisation library's agent that brings rule resources: only what this module implements. */
public interface IResourceDefinition {

    /** @return the paths of the agent's rule resources */
    List<String> getResourcePaths();
}
