package com.talbero.control.portal.optimization.rgc.snapshot.worker;

import org.jetbrains.annotations.NotNull;

/**
 * The average velocities and the spreader height of an RGC, used to work out move times.
 */
public interface IRgcKinematicConstants {

    /**
     * Returns the average unladen gantry velocity.
     */
    double getAverageUnladenGantryVelocity();

    /**
     * Returns the average laden gantry velocity.
     */
    double getAverageLadenGantryVelocity();

    /**
     * Returns the average laden lift velocity.
     */
    double getAverageLadenLiftVelocity();

    /**
     * Returns the average laden set velocity.
     */
    double getAverageLadenSetVelocity();

    /**
     * Returns the average laden trolley velocity.
     */
    double getAverageLadenTrolleyVelocity();

    /**
     * Returns the average unladen trolley velocity.
     */
    double getAverageUnladenTrolleyVelocity();

    /**
     * Returns the maximum gantry spreader height.
     */
    double getMaximumGantrySpreaderHeight();

    /**
     * Returns whether the maximum gantry spreader height is set.
     */
    boolean containsMaximumGantrySpreaderHeight();

    /**
     * Sets the kinematic property.
     */
    void setKinematicProperty(@NotNull String inPropertyName, double inKinematicValue);

}
