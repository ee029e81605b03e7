package com.talbero.yard.deckingengine.model;

/** Stand-in for the host platform's DeckingAllocationRange: only what this module calls. */
public class DeckingAllocationRange {
}
