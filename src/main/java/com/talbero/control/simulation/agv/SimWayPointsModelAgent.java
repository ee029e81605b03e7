/*
 * Simulation agent that holds waypoint model objects in a keyed map and exposes them through
 * IModelHolder. It keeps the caller's map instead of copying it, so updates made through
 * setModelObject or by the creator are visible to both sides. getModelData wraps that map
 * read-only, while getData exposes its live values view.
 */
package com.talbero.control.simulation.agv;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class SimWayPointsModelAgent extends AbstractSimulationAgent implements IModelHolder {

    public SimWayPointsModelAgent(String inId, String inModelId, Map<Serializable, Object>inModelData) {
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
        // Live values view: later puts show up in it, and removals through it change the backing
        // map.
        return _modelData.values();
    }

    public Object getModelObject(Serializable inKey) {
        return _modelData.get(inKey);
    }

    public void setModelObject(Serializable inKey, Object inValue) {
        _modelData.put(inKey, inValue);
    }

    private String _modelId;
    private Map<Serializable, Object> _modelData;
}
