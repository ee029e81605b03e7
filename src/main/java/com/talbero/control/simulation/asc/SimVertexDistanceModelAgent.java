package com.talbero.control.simulation.asc;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SimVertexDistanceModelAgent extends AbstractSimulationAgent implements IModelHolder {

    private String                      _modelId;
    private Map<Serializable, Object>   _modelData;


    /**
     * Constructor
     * @param inId - id for agent
     * @param inModelId - model id this agent belongs to
     * @param inModelData - model data this agent holds
     */
    public SimVertexDistanceModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
        // The map is kept by reference, not copied, so setModelObject writes into the caller's map
        // and the caller's changes show here.
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }


    /**
     * Get simulation model id this agent belongs to.
     * @return model id this agent belongs to.
     */
    public String getModelId() {
        return _modelId;
    }


    /**
     * Get the model data this agent holds.
     * @return The model data this agent holds. Map of objects.
     */
    public Map<Serializable, Object> getModelData() {
        // A read-only view, not a copy. It reflects later setModelObject calls, and writes through
        // it throw UnsupportedOperationException.
        return Collections.unmodifiableMap(_modelData);
    }


    /**
     * Get collection of all model objects.
     * @return Collection of all model objects.
     */
    public Collection<Object> getData() {
        // This is the map's own values view, not wrapped like getModelData. Removals through it,
        // where the map allows them, change this agent's data.
        return _modelData.values();
    }


    /**
     * Get a specific model object based on given object key.
     * @param inKey object key associated with model object to return. "Serializable"
     * @return  model object that matches given key
     */
    public Object getModelObject(@NotNull Serializable inKey) {
        return _modelData.get(inKey);
    }


    /**
     * Set the model object associated with the given key.
     *
     * @param inKey object key associated with model object to set.
     * @param inValue object value
     */
    public void setModelObject(@NotNull Serializable inKey, @NotNull Object inValue) {
        _modelData.put(inKey, inValue);
    }
}
