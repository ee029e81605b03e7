/*
 * Serves as a named simulation agent whose model is a plain map from serializable keys to objects.
 * The constructor seeds the map from the given data, and all later reads and writes go straight to
 * that one map. The values view from getData and the map from getModelData both therefore show
 * later changes.
 */
package com.talbero.control.simulation.combined;

import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.api.IModelHolder;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The model agent that holds the {@link SimEventRecord}s of a simulation run, by key.
 */
public class SimEventRecordModelAgent extends AbstractSimulationAgent implements IModelHolder {

	/**
	 * @param inId the id of the agent
	 * @param inModelId the id of the model
	 * @param inModelData the initial content of the model; copied
	 */
	public SimEventRecordModelAgent(final String inId, final String inModelId, @NotNull final Map<String, ?> inModelData) {
		super(inId);
		_modelId = inModelId;
		// String keys are Serializable, so the seed entries fit the map. A later put with the same
		// key replaces the seeded value.
		_modelData.putAll(inModelData);
	}

	@Override
	public String getModelId() {
		return _modelId;
	}

	@Override
	public Map<Serializable, Object> getModelData() {
		// This returns the live map, not a copy, so callers can change the model directly.
		return _modelData;
	}

	@Override
	public Collection<Object> getData() {
		return _modelData.values();
	}

	@Override
	public Object getModelObject(final Serializable inKey) {
		return _modelData.get(inKey);
	}

	@Override
	public void setModelObject(final Serializable inKey, final Object inValue) {
		// HashMap accepts null keys and values, and a put with an existing key overwrites the old
		// value.
		_modelData.put(inKey, inValue);
	}

	private final String _modelId;
	private final Map<Serializable, Object> _modelData = new HashMap<>();
}
