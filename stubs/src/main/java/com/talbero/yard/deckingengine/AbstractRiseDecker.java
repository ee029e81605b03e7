package com.talbero.yard.deckingengine;

/** Stand-in for the host platform's base decker: this module only names the class (for its logger). */
public abstract class AbstractRiseDecker {
}
