package com.talbero.control.portal.optimization.asc.snapshot.worker;

import org.jetbrains.annotations.NotNull;

/**
 * Speeds and sizes of an ASC crane, used to estimate how long its moves take.
 */
public interface IAscKinematicConstants {

    /**
     * Returns the average laden gantry velocity.
     */
    double getAverageLadenGantryVelocity();

    /**
     * Returns the maximum laden gantry velocity.
     */
    double getMaximumLadenGantryVelocity();

    /**
     * Returns the average unladen gantry velocity.
     */
    double getAverageUnladenGantryVelocity();

    /**
     * Returns the maximum unladen gantry velocity.
     */
    double getMaximumUnladenGantryVelocity();

    /**
     * Returns the average trolley velocity.
     */
    double getAverageTrolleyVelocity();

    /**
     * Returns the maximum trolley velocity.
     */
    double getMaximumTrolleyVelocity();

    /**
     * Returns the average laden lift velocity.
     */
    double getAverageLadenLiftVelocity();

    /**
     * Returns the average laden set velocity.
     */
    double getAverageLadenSetVelocity();

    /**
     * Returns the maximum gantry spreader height.
     */
    double getMaximumGantrySpreaderHeight();

    /**
     * Contains maximum gantry spreader height.
     */
    boolean containsMaximumGantrySpreaderHeight();

    /**
     * Sets a kinematic value by its property name.
     */
    void setKinematicProperty(@NotNull String inPropertyName, double inKinematicValue);

}
