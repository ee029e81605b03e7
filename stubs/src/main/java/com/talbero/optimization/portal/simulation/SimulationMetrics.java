package com.talbero.optimization.portal.simulation;

import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.io.Serializable;

/** Stand-in for the optimisation library's simulation metric (a key, a type, a value and a reference value): only what this module calls. */
public class SimulationMetrics implements ISimulationMetrics, Serializable {

    private static final long serialVersionUID = 1L;

    private final Serializable _key;
    private final ISimulationMetricType _type;
    private long _value;
    private long _referenceValue;

    /** Creates a metric of value 0. */
    public SimulationMetrics(final Serializable inKey, final ISimulationMetricType inType) {
        _key = inKey;
        _type = inType;
    }

    /** @return the key */
    public Serializable getKey() {
        return _key;
    }

    @Override
    public ISimulationMetricType getType() {
        return _type;
    }

    @Override
    public long getValue() {
        return _value;
    }

    @Override
    public void setValue(final long inValue) {
        _value = inValue;
    }

    @Override
    public void incrementValue(final long inIncrement) {
        _value += inIncrement;
    }

    @Override
    public void setReferenceValue(final long inReferenceValue) {
        _referenceValue = inReferenceValue;
    }

    /** @return a line with the key, type and value */
    public String toFormattedString() {
        return String.format("Metric %s : %s : %d\n", _key, _type, _value);
    }

    @Override
    public String toString() {
        return _key + "," + _type + "," + _value;
    }
}
