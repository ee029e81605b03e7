package com.talbero.control.portal.optimization.htscheduler.model;

/**
 * A rail point of work with its maximum number of prime movers.
 */
public interface IHtRailPow {

    /**
     * Returns the POW gkey.
     */
    Long getPowGkey();

    /**
     * Returns the max PM.
     */
    Integer getMaxPm();

    /**
     * Returns the POW name.
     */
    String getPowName();

}
