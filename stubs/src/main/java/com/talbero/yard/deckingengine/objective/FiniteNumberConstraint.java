package com.talbero.yard.deckingengine.objective;

/** Stand-in for the host platform's FiniteNumberConstraint: only what this module calls. */
public class FiniteNumberConstraint {
}
