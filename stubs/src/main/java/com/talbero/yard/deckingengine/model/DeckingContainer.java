package com.talbero.yard.deckingengine.model;

/** Stand-in for the host platform's DeckingContainer: only what this module calls. */
public class DeckingContainer {
}
