package com.talbero.argo.portal.cache;

/** Stand-in for the host platform's cache of railcar visits. */
public interface IRailcarVisitCache {
}
