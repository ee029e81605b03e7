package com.talbero.inventory.business.moves.movetime;

/** Stand-in for the host platform's wi move time predicate provider: only what this module calls. */
public class WiMoveTimePredicateProvider {
}
