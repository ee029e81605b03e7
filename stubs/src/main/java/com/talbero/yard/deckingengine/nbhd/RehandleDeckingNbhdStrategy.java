package com.talbero.yard.deckingengine.nbhd;

/** Stand-in for the host platform's rehandle decking neighbourhood strategy: this module only names the class (for its logger). */
public class RehandleDeckingNbhdStrategy {
}
