/*
 * Maps each lane name to the name of its strategy resource, read from JSON under the
 * laneStrategyMap key; the constructor copies entries in, and the getter returns the live map.
 */
package com.talbero.control.portal.optimization.rtg.config;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class BasicRtgProfile {
    @SerializedName("laneStrategyMap")
    Map<String, String> _laneStrategyMap = new HashMap<>();

    public BasicRtgProfile() {}

    public BasicRtgProfile(@NotNull Map<String, String> inLaneStrategyMap) {
        _laneStrategyMap.putAll(inLaneStrategyMap);
    }

    @NotNull
    public Map<String, String> getLaneStrategyMap() {
        return _laneStrategyMap;
    }
}
