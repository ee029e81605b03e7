package com.talbero.yard.business.layout;

/** Stand-in for the host platform's ICoordinate: only what this module calls. */
public interface ICoordinate {
}
