/*
 * Quay-crane simulation metric that adds a POW gkey, a first-lift value and a moves-per-hour value
 * to the base key, type and value. Both added numbers start at 0 and change only through their
 * setters.
 */
package com.talbero.control.simulation.agv;

import com.talbero.optimization.portal.simulation.SimulationMetrics;
import com.talbero.optimization.portal.simulation.api.ISimulationMetricType;

import java.io.Serializable;

public class SimulationQcMetrics extends SimulationMetrics {

    /**
     * Create new metrics with key and metric information
     *
     * @param inGkey       Serializable unique key
     * @param inMetricType metrics type
     * @param inPowGkey    pow gkey
     */
    public SimulationQcMetrics(Serializable inGkey, ISimulationMetricType inMetricType, Serializable inPowGkey) {
        // Key and metric type are held by SimulationMetrics, and the POW gkey is kept here.
        super(inGkey, inMetricType);
        _powGkey = inPowGkey;
    }

    public Serializable getPowGkey() {
        return _powGkey;
    }

    private Serializable _powGkey;

    public long getFirstLift() {
        return _firstLift;
    }

    public void setFirstLift(long inFirstLift) {
        _firstLift = inFirstLift;
    }

    private long _firstLift;

    public long getMovePerHour() {
        return _movePerHour;
    }

    public void setMovePerHour(long inMovePerHour) {
        _movePerHour = inMovePerHour;
    }

    private long _movePerHour;

    /**
     * Produces a comma-separated line in the order POW gkey, type, value, key. First lift and
     * moves per hour are not included.
     */
    @Override
    public String toString() {
        return getPowGkey() + "," + getType() + "," + getValue() + "," + getKey() ;
    }

}
