package com.talbero.control.portal.optimization.rtg.config;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A collection of configuration options for the RTG solver
 */
@SuppressWarnings("unused")
public interface IRtgConfigStrategy {

	/**
	 * @return a set containing all CHE pools which are configured as RTG pools
	 */
	@NotNull Set<String> getChePoolNames();

	/**
	 * @return true if mixed sequencing is allowed
	 */
	boolean isMixedSequencingEnabled();

	/**
	 * @return the longitudinal distance, in centimeters, between cranes i and i-1 below which crane i is assumed to
	 * be a safety risk to crane i-1. Crane (<em>i</em>-1) is located closer to block origin than crane <em>i</em>.
	 * This value is signed, with <em>positive</em> meaning that crane (<em>i</em>-1) must be sequenced <em>at most
	 * inDistance cm</em> <em>ahead</em> of crane <em>i</em> (i.e. closer to block origin),
	 * and <em>negative</em> meaning that crane (<em>i</em>-1) must be sequenced at least Math.abs(inDistance) cm
	 * behind crane <em>i</em>.
	 */
	long getCraneMinimumSeparationDistanceCm();

	/**
	 * @return the duration, in seconds, of the horizon for calculating schedules.
	 */
	long getTimeHorizonSeconds();

	/**
	 * @return the number of minutes from service request creation after which the first road move with that service
	 * request becomes urgent. May be null if no such limit should be applied.
	 */
	@Nullable
	Long getMinutesForFirstRoadMoveBecomesUrgent();

	/**
	 * @return the number of minutes from the creation of the first service request after which
	 * any subsequent road move with an existing service request becomes urgent. May be null if no such limit should be applied.
	 */
	@Nullable
	Long getMinutesForSubsequentRoadMoveBecomesUrgent();

	/**
	 * @return a map of parameters which override components of the objective function; should never be null
	 */
	@NotNull Map<String, Double> getObjectiveOverrides();

	/**
	 * @return true if work instructions can be selected only from the CHE zone in which they began
	 */
	boolean isWiQueryRestrictedByCheZone();

	/**
	 * @return the maximum time in milliseconds that the search should execute
	 */
	long getSearchRuntimeMillis();

	/**
	 * @return maximum number of ECN4 jobs to attach to strings assigned to each RTG
	 */
	int getMaxEcn4Jobs();

	/**
	 * @return number of processing threads to use for the search
	 */
	int getSearchThreadCount();

	/**
	 * @return true if lane change plan dispatch messages should be sent, false otherwise.
	 */
	boolean isSendLaneChangePlanDispatchMessage();

	/**
	 * @return true if blocks occupied by offline cranes should be considered as obstacles during planning
	 */
	boolean isOfflineCraneAnObstacle();

	/**
	 * @return true if the TOS is configured to write CHE position updates to the cache directly
	 */
	boolean isCheLivePositionCacheEnabled();
}
