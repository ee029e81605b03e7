package com.talbero.yard.deckingengine.objective;

/** Stand-in for the host platform's base decking measure: this module only names the class (for its logger). */
public abstract class AbstractDeckingMeasure {
}
