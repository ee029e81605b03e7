package com.talbero.yard.cache;

/** Stand-in for the host platform's PointOfWorkCache: only what this module calls. */
public class PointOfWorkCache implements IPointOfWorkCache {
}
