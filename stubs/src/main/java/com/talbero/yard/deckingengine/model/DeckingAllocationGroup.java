package com.talbero.yard.deckingengine.model;

/** Stand-in for the host platform's DeckingAllocationGroup: only what this module calls. */
public class DeckingAllocationGroup {
}
