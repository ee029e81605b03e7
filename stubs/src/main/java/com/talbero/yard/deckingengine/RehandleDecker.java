package com.talbero.yard.deckingengine;

/** Stand-in for the host platform's rehandle decker: this module only names the class (for its logger). */
public class RehandleDecker extends AbstractRiseDecker {
}
