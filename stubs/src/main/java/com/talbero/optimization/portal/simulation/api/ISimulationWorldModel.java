package com.talbero.optimization.portal.simulation.api;

import java.io.Serializable;
import java.util.Collection;

/** Stand-in for the optimisation library's simulation world model (components by key): only what this module calls and implements. */
public interface ISimulationWorldModel extends Serializable {

    /** @return the component of the given key, or null */
    Serializable get(String inComponentKey);

    /** @return the records of all components */
    Collection<Serializable> getModelAsCollection();
}
