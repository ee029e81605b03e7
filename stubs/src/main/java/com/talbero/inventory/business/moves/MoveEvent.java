package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's move event: only what this module calls. */
public class MoveEvent {
}
