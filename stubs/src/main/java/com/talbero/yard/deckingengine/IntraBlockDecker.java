package com.talbero.yard.deckingengine;

/** Stand-in for the host platform's intra-block decker: this module only names the class (for its logger). */
public class IntraBlockDecker extends AbstractRiseDecker {
}
