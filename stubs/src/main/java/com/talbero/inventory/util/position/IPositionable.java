package com.talbero.inventory.util.position;

/** Stand-in for the host platform's ipositionable: only what this module calls. */
public interface IPositionable {
}
