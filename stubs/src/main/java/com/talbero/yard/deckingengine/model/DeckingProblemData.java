package com.talbero.yard.deckingengine.model;

/** Stand-in for the host platform's DeckingProblemData: only what this module calls. */
public class DeckingProblemData {
}
