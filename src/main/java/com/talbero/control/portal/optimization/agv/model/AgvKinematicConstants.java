/*
 * Mutable holder of an AGV's laden and unladen average velocities. They are boxed Doubles, so
 * either may be null. AgvWorker starts with 1.0 laden and 2.0 unladen.
 */
package com.talbero.control.portal.optimization.agv.model;

import java.io.Serializable;

public class AgvKinematicConstants implements IAgvKinematicConstants, Serializable {

    private Double _ladenVelocity;
    private Double _unladenVelocity;

    public AgvKinematicConstants(Double inLadenVelocity, Double inUnladenVelocity) {
        _ladenVelocity = inLadenVelocity;
        _unladenVelocity = inUnladenVelocity;
    }

    @Override
    public Double getLadenAverageVelocity() {
        return _ladenVelocity;
    }

    @Override
    public void setLadenAverageVelocity(Double inLadenVelocity) {
        _ladenVelocity = inLadenVelocity;
    }

    @Override
    public Double getUnladenAverageVelocity() {
        return _unladenVelocity;
    }

    @Override
    public void setUnladenAverageVelocity(Double inUnladenVelocity) {
        _unladenVelocity = inUnladenVelocity;
    }
}
