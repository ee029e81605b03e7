package com.talbero.yard.business.model;

/** Stand-in for the host platform's BerthMarker: only what this module calls. */
public class BerthMarker {
}
