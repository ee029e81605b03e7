package com.talbero.yard.deckingengine.nbhd;

/** Stand-in for the host platform's RehandleDeckingNbhdStrategy: only what this module calls. */
public class RehandleDeckingNbhdStrategy {
}
