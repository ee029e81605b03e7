/*
 * Holds one RTG sequencer strategy as deserialized from a JSON resource; the field initializers
 * supply defaults for any keys the JSON leaves out. Each @SerializedName sets the JSON key
 * separately from the field name, so renaming a field keeps existing resources readable, but
 * changing a key means resources using the old key no longer set that field. Most getters return
 * fields as stored. Two convert units, minutes to seconds and metres to centimetres, while extra
 * getters outside the interface expose the raw values.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicRtgConfigStrategy implements IRtgConfigStrategy {
    @SerializedName("chePoolNames")
    Set<String> _chePoolNames = Sets.newHashSet();

    @SerializedName("objectiveWeights")
    Map<String, Double> _objectiveWeights = Maps.newHashMap();

    @SerializedName("isMixedSequencingEnabled")
    boolean _mixedSequencingEnabled = false;

    @SerializedName("craneMinimumSeparationDistanceM")
    long _craneMinimumSeparationDistanceM = 14;

    @SerializedName("timeHorizonMins")
    long _timeHorizonMins = 15;

    @SerializedName("maxEcn4Jobs")
    int _maxEcn4Jobs = 15;

    @SerializedName("minutesForFirstRoadMoveBecomesUrgent")
    Long _minutesForFirstRoadMoveBecomesUrgent = null;

    @SerializedName("minutesForSubsequentRoadMoveBecomesUrgent")
    Long _minutesForSubsequentRoadMoveBecomesUrgent = null;

    @SerializedName("wiQueryRestrictedByCheZone")
    boolean _wiQueryRestrictedByCheZone = false;

    @SerializedName("searchRuntimeMillis")
    long _searchRuntimeMillis = 1500;

    @SerializedName("searchThreadCount")
    int _searchThreadCount = 1;

    @SerializedName("sendLaneChangePlanDispatchMessage")
    boolean _sendLaneChangePlanDispatchMessage = false;

    @SerializedName("isOfflineCraneAnObstacle")
    boolean _isOfflineCraneAnObstacle = false;

    @SerializedName("isCheLivePositionCacheEnabled")
    boolean _isCheLivePositionCacheEnabled = false;

    /**
     * Returns the stored set itself rather than a copy, so changes a caller makes alter this
     * strategy.
     */
    @NotNull
    @Override
    public Set<String> getChePoolNames() {
        return _chePoolNames;
    }

    @Override
    public boolean isMixedSequencingEnabled() {
        return _mixedSequencingEnabled;
    }

    /**
     * Example: the default of 14 m gives 1400 cm.
     */
    @Override
    public long getCraneMinimumSeparationDistanceCm() {
        return _craneMinimumSeparationDistanceM * 100;
    }

    public long getCraneMinimumSeparationDistanceM() {
        return _craneMinimumSeparationDistanceM;
    }

    /**
     * Example: the default of 15 minutes gives 900 seconds.
     */
    @Override
    public long getTimeHorizonSeconds() {
        return _timeHorizonMins * 60;
    }

    public long getTimeHorizonMins() {
        return _timeHorizonMins;
    }

    @Override
    public int getMaxEcn4Jobs() {
        return _maxEcn4Jobs;
    }

    @Nullable
    @Override
    public Long getMinutesForFirstRoadMoveBecomesUrgent() {
        return _minutesForFirstRoadMoveBecomesUrgent;
    }

    @Nullable
    @Override
    public Long getMinutesForSubsequentRoadMoveBecomesUrgent() {
        return _minutesForSubsequentRoadMoveBecomesUrgent;
    }

    /**
     * Read from the JSON key objectiveWeights but exposed as overrides; the stored map itself is
     * returned.
     */
    @NotNull
    @Override
    public Map<String, Double> getObjectiveOverrides() {
        return _objectiveWeights;
    }

    @Override
    public boolean isWiQueryRestrictedByCheZone() {
        return _wiQueryRestrictedByCheZone;
    }

    @Override
    public long getSearchRuntimeMillis() {
        return _searchRuntimeMillis;
    }

    @Override
    public int getSearchThreadCount() {
        return _searchThreadCount;
    }

    @Override
    public boolean isSendLaneChangePlanDispatchMessage() {
        return _sendLaneChangePlanDispatchMessage;
    }

    @Override
    public boolean isOfflineCraneAnObstacle() {
        return _isOfflineCraneAnObstacle;
    }

    @Override
    public boolean isCheLivePositionCacheEnabled() {
        return _isCheLivePositionCacheEnabled;
    }
}
