package com.talbero.inventory.external.inventory;

/** Stand-in for the host platform's evessel stow position resolver: only what this module calls. */
public class EVesselStowPositionResolver {
}
