package com.talbero.yard.deckingengine;

/** Stand-in for the host platform's AbstractRiseDecker: only what this module calls. */
public abstract class AbstractRiseDecker {
}
