/*
 * Base for every simulation model object: a fixed id, plus a mutable map of attributes keyed by
 * string, with toString showing the simple class name and the id.
 */
package com.talbero.control.simulation.automation.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SimObject implements Serializable {
	public SimObject(@NotNull String inId) {
		_id = inId;
	}

	public String getId() {
		return _id;
	}

	public Map<String, Object> getAttributes() {
		return _attributes;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAttribute(String inKey) {
		return _attributes.get(inKey) == null ? null : (T)_attributes.get(inKey);
	}

	public void setAttribute(String inKey, Object inValue) {
		_attributes.put(inKey, inValue);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": " + _id;
	}

	private final String _id;
	private Map<String, Object> _attributes = new HashMap<>();
}
