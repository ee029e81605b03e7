package com.talbero.control.timelines.model;

import com.google.common.collect.Multiset;

/**
 * An AGV pool over time: how many of its AGVs were in each state at each moment, and the time spent per state.
 */
public interface IAgvPool {

    /**
     * @return the name of the pool
     */
    String getPoolID();

    /**
     * @return the number of AGVs working laden over time
     */
    ICapacityModel getLadenWorking();

    /**
     * @return the number of AGVs working unladen over time
     */
    ICapacityModel getUnladenWorking();

    /**
     * @return the number of AGVs unavailable over time
     */
    ICapacityModel getUnavailable();

    /**
     * @return the number of AGVs idle over time
     */
    ICapacityModel getIdle();

    /**
     * @return the number of AGVs of the pool over time
     */
    ICapacityModel getTotal();

    /**
     * @return the number of AGVs stalled over time
     */
    ICapacityModel getStalled();

    /**
     * @return the most AGVs the pool ever had
     */
    int maxSize();

    /**
     * @param inStartTime the start, in milliseconds
     * @param inEndTime the end, in milliseconds
     * @return the milliseconds of that time during which the pool had AGVs
     */
    long getActiveTimeMillis(long inStartTime, long inEndTime);

    /**
     * @param inStartTime the start, in milliseconds
     * @param inEndTime the end, in milliseconds
     * @return the average number of AGVs of the pool over that time
     */
    double averagePoolSize(long inStartTime, long inEndTime);

    /**
     * @return the seconds spent by the pool's AGVs in each state
     */
    Multiset<IntervalType> getStateTimesInSeconds();
}
