package com.talbero.control.portal.optimization.agv.model;

/**
 * The average velocities of a horizontal transport worker.
 */
public interface IAhtKinematicConstants {

    /**
     * @return the average velocity when laden
     */
    Double getLadenAverageVelocity();

    /**
     * Sets the average velocity when laden.
     */
    void setLadenAverageVelocity(Double inLadenAverageVelocity);

    /**
     * @return the average velocity when unladen
     */
    Double getUnladenAverageVelocity();

    /**
     * Sets the average velocity when unladen.
     */
    void setUnladenAverageVelocity(Double inUnladenAverageVelocity);
}
