package com.talbero.argo.portal.cache;

import com.talbero.framework.util.ValueHolder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's cache of lane change plans, which this module implements: only what it overrides. */
public interface ILaneChangePlanCache {
    /** The lane change plans of the CHE. */
    @NotNull
    List<ValueHolder> getLaneChangePlansByCheGkey(@NotNull Long inCheGkey);

    /** All lane change plans. */
    @NotNull
    List<ValueHolder> getLaneChangePlans();
}
