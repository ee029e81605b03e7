package com.talbero.optimization.portal.simulation.api;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/** Stand-in for the optimisation library's agent that holds a part of the world model: only what this module implements. */
public interface IModelHolder {

    /** @return the id under which the model data stands in the world model */
    String getModelId();

    /** @return the model objects by key */
    Map<Serializable, Object> getModelData();

    /** @return the model objects */
    Collection<Object> getData();

    /** @return the model object of the given key, or null */
    Object getModelObject(Serializable inKey);

    /** Sets the model object of the given key. */
    void setModelObject(Serializable inKey, Object inValue);
}
