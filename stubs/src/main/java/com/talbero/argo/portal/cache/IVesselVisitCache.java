package com.talbero.argo.portal.cache;

/** Stand-in for the host platform's cache of vessel visits. */
public interface IVesselVisitCache {
}
