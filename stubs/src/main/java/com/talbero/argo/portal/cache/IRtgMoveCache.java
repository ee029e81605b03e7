package com.talbero.argo.portal.cache;

/** Stand-in for the host platform's cache of RTG moves, which this module implements. */
public interface IRtgMoveCache {
}
