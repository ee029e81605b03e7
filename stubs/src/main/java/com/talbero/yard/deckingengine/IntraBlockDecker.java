package com.talbero.yard.deckingengine;

/** Stand-in for the host platform's IntraBlockDecker: only what this module calls. */
public class IntraBlockDecker extends AbstractRiseDecker {
}
