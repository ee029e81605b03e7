/*
 * A simulation metric that also records the key of the ASC block it belongs to.
 */
package com.talbero.control.simulation.asc;

import com.talbero.optimization.portal.simulation.SimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;

import java.io.Serializable;

/**
 * Simulation metric associated with an ASC block.
 */
public class SimulationAscMetrics extends SimulationMetrics {

    private Serializable _blockGkey;

    public SimulationAscMetrics(Serializable inGkey, ISimulationMetricType inMetricType, Serializable inBlockGkey) {
        super(inGkey, inMetricType);
        _blockGkey = inBlockGkey;
    }

    public Serializable getBlockGkey() {
        return _blockGkey;
    }

    @Override
    public String toString() {
        // Produces a single comma-separated line of block key, metric type and value, in that
        // order.
        return getBlockGkey() + "," + getType() + "," + getValue();
    }
}
