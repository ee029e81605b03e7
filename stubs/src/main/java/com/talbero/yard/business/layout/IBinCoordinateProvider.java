package com.talbero.yard.business.layout;

/** Stand-in for the host platform's IBinCoordinateProvider: only what this module calls. */
public interface IBinCoordinateProvider {
}
