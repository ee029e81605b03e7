package com.talbero.yard.business.layout;

/** Stand-in for the host platform's IBinCoordinateCache: only what this module calls. */
public interface IBinCoordinateCache {
}
