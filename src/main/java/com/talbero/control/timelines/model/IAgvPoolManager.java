package com.talbero.control.timelines.model;

import java.util.Date;

/**
 * Keeps the AGV pools seen in the events, by name; iterating gives every pool.
 */
public interface IAgvPoolManager extends Iterable<IAgvPool> {

    /**
     * @param inAgvPoolName the name of a pool
     * @return the pool of that name
     */
    IAgvPool getPool(String inAgvPoolName);

    /**
     * @return the start of the time the pools are known for
     */
    Date getStartDate();

    /**
     * @return the end of the time the pools are known for
     */
    Date getEndDate();
}
