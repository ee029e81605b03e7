package com.talbero.control.portal.optimization.agv.model;

/**
 * The interface Agv kinematic constants.
 */
public interface IAgvKinematicConstants {

    /**
     * Accessor for the average laden velocity
     * @return The average laden AGV velocity
     */
    Double getLadenAverageVelocity();

    /**
     * Setter for the average AGV laden speed.
     *
     * @param inLadenAverageVelocity The average laden AGV velocity
     */
    void setLadenAverageVelocity(Double inLadenAverageVelocity);

    /**
     * Accessor for the average unladen velocity
     * @return The average unladen AGV velocity
     */
    Double getUnladenAverageVelocity();

    /**
     * Setter for the average AGV unladen speed.
     *
     * @param inUnladenAverageVelocity The average unladen AGV velocity
     */
    void setUnladenAverageVelocity(Double inUnladenAverageVelocity);

}
