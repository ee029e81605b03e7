package com.talbero.road.presentation;

import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.BizResponse;
import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's road delegate (runs named road business requests): only what this module calls. */
public final class RoadDelegate {

    private RoadDelegate() {
    }

    /** Runs the named road business request; the road request handlers need the host platform. */
    @NotNull
    public static BizResponse executeBizRequest(@NotNull final BizRequest inRequest, @NotNull final String inRequestName) {
        throw new UnsupportedOperationException("road request " + inRequestName + " needs the host platform");
    }
}
