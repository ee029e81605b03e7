package com.talbero.inventory.business.moves.movetime;

/** Stand-in for the host platform's iwi move time provider: only what this module calls. */
public interface IWiMoveTimeProvider {
}
