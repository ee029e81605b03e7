package com.talbero.yard.business.layout;

/** Stand-in for the host platform's BasicCoordinate: only what this module calls. */
public class BasicCoordinate {
}
