/*
 * Adds auto shuttle settings on top of the AHT scheduler configuration. Implementers must supply
 * the four abstract values: the load push rate offset, the two backreach lane counts and the
 * strict sequencing flag. Prefetch has a default body, so a provider that does not override it
 * reports false.
 */
package com.talbero.control.portal.optimization.autoshuttle;

import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;

/**
 * The settings of the auto shuttle scheduler beyond those of the AHT scheduler: backreach lanes, the push rate offset
 * for load moves, strict sequencing and prefetch.
 */
public interface IAutoShuttleSchedulerConfigurationProvider extends IAhtSchedulerConfigurationProvider {

    /**
     * Returns the offset added to the push rate of load moves.
     */
    int getDefaultPushRateOffsetForLoad();

    /**
     * Returns how many backreach lanes are taken to be available.
     */
    int getDefaultAvailableBackreachLaneCount();

    /**
     * Returns how many backreach lanes are taken to be occupied.
     */
    int getDefaultOccupiedBackreachLaneCount();

    /**
     * Returns whether load moves must be done strictly in sequence.
     */
    boolean isStrictSequencingEnabledForLoadMoves();

    /**
     * Returns whether moves may be fetched ahead of the crane; off unless a provider turns it on.
     */
    default boolean isPrefetchEnabled() {
        // A fixed result that does not depend on the lane counts or the sequencing flag returned
        // by the other getters.
        return false;
    }

}
