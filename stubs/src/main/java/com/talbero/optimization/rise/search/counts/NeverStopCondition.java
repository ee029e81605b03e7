package com.talbero.optimization.rise.search.counts;

/** Stand-in for the optimisation library's stop condition that the counters never meet; only the stop flag stops the search. */
public class NeverStopCondition extends PredicateStopCondition {

    /** Creates the condition. */
    public NeverStopCondition() {
        super(inCounters -> false);
    }
}
