package com.talbero.yard.deckingengine.model;

/** Stand-in for the host platform's decking problem data: only what this module calls. */
public final class DeckingProblemData {

    private DeckingProblemData() {
    }

    /**
     * @return the text of a penalty that rules a slot out altogether: an infinite penalty
     */
    public static String getStringForTotallyRestrictingPenalty() {
        return String.valueOf(Double.POSITIVE_INFINITY);
    }
}
