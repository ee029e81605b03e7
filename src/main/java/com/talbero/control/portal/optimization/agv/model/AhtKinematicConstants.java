/*
 * Holds mutable average laden and unladen velocities for an AGV behind the IAhtKinematicConstants
 * getters and setters, and is serializable.
 */
package com.talbero.control.portal.optimization.agv.model;

import java.io.Serializable;

public class AhtKinematicConstants implements IAhtKinematicConstants, Serializable {
    public AhtKinematicConstants(Double inLadenVelocity, Double inUnladenVelocity) {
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

    /**
     * Boxed Doubles with no checks in the constructor or setters, so either velocity may be null.
     */
    private Double _ladenVelocity;
    private Double _unladenVelocity;
}
