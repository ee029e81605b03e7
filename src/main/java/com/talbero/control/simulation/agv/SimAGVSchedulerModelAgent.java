/*
 * Key-value store for the AGV scheduler, kept in a caller-supplied map and exposed through the
 * IModelHolder accessors, with clear to empty it.
 */
package com.talbero.control.simulation.agv;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Simulation Model agent for AGV Scheduler
 */
public class SimAGVSchedulerModelAgent extends AbstractSimulationAgent implements IModelHolder {

    /**
     * The map is kept by reference, so puts made here reach the creator's map.
     */
    public SimAGVSchedulerModelAgent(String inId, String inModelId, Map<Serializable, Object> inModelData) {
        super(inId);
        _modelId = inModelId;
        _modelData = inModelData;
    }

    public String getModelId() {
        return _modelId;
    }

    public Map<Serializable, Object> getModelData() {
        return Collections.unmodifiableMap(_modelData);
    }

    public Collection<Object> getData() {
        return _modelData.values();
    }

    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
    }

    /**
     * Empties the shared map itself, so holders of getData or getModelData views see it empty too.
     */
    public void clear() {
        _modelData.clear();
    }

    private String _modelId;
    private Map<Serializable, Object> _modelData;

}
