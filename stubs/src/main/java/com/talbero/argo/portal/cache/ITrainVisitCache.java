package com.talbero.argo.portal.cache;

/** Stand-in for the host platform's cache of train visits. */
public interface ITrainVisitCache {
}
