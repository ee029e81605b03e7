package com.talbero.inventory.business.moves.movetime;

/** Stand-in for the host platform's marker of a provider of the move-time source setting. */
public interface IWiMoveTimeSourceProvider {
}
