package com.talbero.optimization.rise.search.counts;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Stand-in for the optimisation library's stop condition of a search: only what this module calls. */
public interface StopCondition {

    /** @return whether the search is to stop, by the stop flag or by the counters */
    boolean isStopped(SearchCounters inCounters);

    /** Tells the search to stop for the given reason. */
    void setStopFlag(String inReason);

    /** @return why the search stopped, or null while it has not */
    String getStopReason();

    /** @return a stop condition that stops once the counters meet the predicate */
    static StopCondition when(final Predicate<SearchCounters> inPredicate) {
        return new PredicateStopCondition(inPredicate);
    }

    /** @return a predicate met once the elapsed time exceeds the given time */
    static Predicate<SearchCounters> runtimeExceeds(final long inTime, final TimeUnit inUnit) {
        final long limitMillis = inUnit.toMillis(inTime);
        return new Predicate<SearchCounters>() {
            @Override
            public boolean test(final SearchCounters inCounters) {
                return inCounters.getElapsedMillis() > limitMillis;
            }

            @Override
            public String toString() {
                return "runtime exceeds " + limitMillis + " ms";
            }
        };
    }

    /** @return a predicate met once the given number of iterations is done */
    static Predicate<SearchCounters> afterIterations(final long inIterations) {
        return new Predicate<SearchCounters>() {
            @Override
            public boolean test(final SearchCounters inCounters) {
                return inCounters.getIterationCount() >= inIterations;
            }

            @Override
            public String toString() {
                return "after " + inIterations + " iterations";
            }
        };
    }
}
