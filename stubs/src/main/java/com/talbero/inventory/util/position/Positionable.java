package com.talbero.inventory.util.position;

/** Stand-in for the host platform's positionable: only what this module calls. */
public class Positionable {
}
