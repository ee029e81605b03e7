package com.talbero.inventory.business.moves.movetime;

/** Stand-in for the host platform's pushrate time db helper: only what this module calls. */
public class PushrateTimeDbHelper {
}
