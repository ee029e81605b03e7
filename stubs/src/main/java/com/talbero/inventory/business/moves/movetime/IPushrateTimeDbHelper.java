package com.talbero.inventory.business.moves.movetime;

/** Stand-in for the host platform's ipushrate time db helper: only what this module calls. */
public interface IPushrateTimeDbHelper {
}
