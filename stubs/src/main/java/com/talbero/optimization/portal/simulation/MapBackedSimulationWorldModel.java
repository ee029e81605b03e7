package com.talbero.optimization.portal.simulation;

import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the optimisation library's world model kept in a map: only what this module calls. */
public class MapBackedSimulationWorldModel implements ISimulationWorldModel {

    private static final long serialVersionUID = 1L;

    private final Map<String, Serializable> _components = new ConcurrentHashMap<>();

    @Override
    public Serializable get(final String inComponentKey) {
        return _components.get(inComponentKey);
    }

    /** Sets the component of the given key. @return the component it replaces, or null */
    public Serializable put(final String inComponentKey, final Serializable inComponent) {
        return _components.put(inComponentKey, inComponent);
    }

    /** @return the values of the map components, and each other component itself */
    @Override
    public Collection<Serializable> getModelAsCollection() {
        List<Serializable> records = new ArrayList<>();
        for (Serializable component : _components.values()) {
            if (component instanceof Map) {
                for (Object record : ((Map<?, ?>) component).values()) {
                    if (record instanceof Serializable) {
                        records.add((Serializable) record);
                    }
                }
            } else {
                records.add(component);
            }
        }
        return records;
    }
}
