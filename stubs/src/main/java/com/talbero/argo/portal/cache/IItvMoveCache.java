package com.talbero.argo.portal.cache;

/** Stand-in for the host platform's cache of ITV moves, which this module implements. */
public interface IItvMoveCache {
}
