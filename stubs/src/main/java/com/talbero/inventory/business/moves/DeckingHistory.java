package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's decking history: only what this module calls. */
public class DeckingHistory {
}
