package com.talbero.yard.deckingengine;

/** Stand-in for the host platform's RehandleDecker: only what this module calls. */
public class RehandleDecker extends AbstractRiseDecker {
}
