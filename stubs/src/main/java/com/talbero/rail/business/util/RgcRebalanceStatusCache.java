package com.talbero.rail.business.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's cache of manual rebalance switches of rail crane track plans (the user who switched
 * it on, by track plan key): only what this module calls. A null key is never stored.
 */
public final class RgcRebalanceStatusCache {

    private static final Map<Serializable, String> USER_BY_TRACK_PLAN = new ConcurrentHashMap<>();

    private RgcRebalanceStatusCache() {
    }

    /** Switches manual rebalancing on for the track plan, recording the user. */
    public static void enableRgcManualRebalance(@Nullable final Serializable inTrackPlanGkey, @Nullable final String inUserName) {
        if (inTrackPlanGkey != null) {
            USER_BY_TRACK_PLAN.put(inTrackPlanGkey, inUserName == null ? "" : inUserName);
        }
    }

    /** Switches manual rebalancing off for the track plan. */
    public static void clearRgcManualRebalance(@Nullable final Serializable inTrackPlanGkey) {
        if (inTrackPlanGkey != null) {
            USER_BY_TRACK_PLAN.remove(inTrackPlanGkey);
        }
    }

    /** @return whether manual rebalancing is on for the track plan */
    public static boolean isRgcManualRebalanceEnabled(@Nullable final Serializable inTrackPlanGkey) {
        return inTrackPlanGkey != null && USER_BY_TRACK_PLAN.containsKey(inTrackPlanGkey);
    }

    /** @return the user who switched manual rebalancing on for the track plan, or an empty string */
    @NotNull
    public static String getRgcManualRebalanceUserName(@Nullable final Serializable inTrackPlanGkey) {
        String userName = inTrackPlanGkey == null ? null : USER_BY_TRACK_PLAN.get(inTrackPlanGkey);
        return userName == null ? "" : userName;
    }
}
