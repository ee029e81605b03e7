package com.talbero.argo.portal.cache;

import com.talbero.framework.util.ValueHolder;

import java.util.Map;

/** Stand-in for the host platform's cache of ASC moves, which this module implements: only what it calls. */
public interface IAscMoveCache {
    /** The cached ASC moves by key. */
    Map<?, ValueHolder> getCachedEntityMap();
}
