package com.talbero.framework.util;

import com.talbero.framework.events.handler.ComponentEventMessageResponse;
import com.talbero.framework.portal.UserContext;

import java.io.Serializable;
import java.util.Map;

/** Stand-in for the host platform's messages to its cluster's components: only what this module calls. */
public final class FrameworkComponentUtils {
    private FrameworkComponentUtils() {
    }

    /**
     * Sends an ECI SQL query override to the cluster's nodes. The cluster messaging is a host service this
     * stand-in has not, so it always fails.
     */
    public static ComponentEventMessageResponse broadcastEciSqlQueryOverrideUpdate(final UserContext inUserContext,
                                                                                   final boolean inIncludeThisNode,
                                                                                   final Map<String, Serializable> inParameters) {
        throw new UnsupportedOperationException("cluster messaging is a host platform service");
    }
}
