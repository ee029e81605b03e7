package com.talbero.control.portal.ras;

import com.talbero.control.business.ras.autostow.RasPenaltyParameters;
import com.talbero.optimization.portal.api.IConfigurationProvider;

/**
 * Configuration settings for rail auto stow (RAS), on top of the general optimization
 * configuration provider.
 */
public interface IRailAutoStowConfigProvider extends IConfigurationProvider {

    /**
     * Gets the RAS penalty parameters
     *
     * @return penalty parameters for RAS
     */
    RasPenaltyParameters getPenaltyParameters();

    /**
     * Should take 20's first when stowing 40's
     *
     * @return true (should take 20's first), false (slot 20's wherever)
     */
    boolean isStow20sFirst();

    /**
     * Should Use Strict hub wise planning
     *
     * @return true (use strict hub wise planning), false (leave some flexibility)
     */
    boolean isStrictHubWisePlanning();

    /**
     * Should enforce sequence outbound order by container position
     *
     * @return true (enforce), false (don't)
     */
    boolean isSequenceOutboundOrderEnforced();

    /**
     * Should stow multiple tracks concurrently
     *
     * @return true (if RAS should consider stowing unlimited # of tracks at the same time)
     */
    boolean isStowMultiTracksConcurrently();

    /**
     * Provides the maximum number of possible work patterns RAS can process at a time.
     *
     * @return Max possible work pattern as int.
     */
    int getTrackStowFlowPattern();

    /**
     * Should RAS should try advanced work patterns and track ordering options
     *
     * @return true (if RAS should apply advanced logic), false (if RAS should stick with default setup)
     */
    boolean isRasAdvancedWorkPatternsAndTrackOrder();

    /**
     * Should RAS use multiple queues (buckets) by default
     *
     * @return true (if rass should have a queue per user), false (otherwise)
     */
    boolean isRasUsesMultipleQueuesByDefault();

    /**
     * Get the default decking strategy name
     * @return default decking strategy name
     */
    String getDefaultDeckingStrategyName();

    /**
     * Gets the maximum put Ches limit.
     */
    int getMaximumPutChesLimit();

    /**
     * Returns whether wells limiting to 40s 20s and empty 20s/40s should be prioritized.
     */
    boolean useFull40s20sEmpty40s20sProcessingOrder();

    /**
     * Returns whether RAS unit groups be sorted according vessel equipment positions.
     */
    boolean sortRasUnitGroupsByPosition();

    /**
     * Gets whether gantry distance between rail cars is used
     *
     * @return true if gantry distance is used
     */
    boolean isGantryDistanceUsed();

    /**
     * Gets the RAS Pow productivity value.
     */
    int getRasPowProductivity();

    /**
     * Returns whether a track change is allowed.
     */
    boolean isTrackChangeAllowed();
}
