package com.talbero.yard.deckingengine.objective;

/** Stand-in for the host platform's AbstractDeckingMeasure: only what this module calls. */
public abstract class AbstractDeckingMeasure {
}
