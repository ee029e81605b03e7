package com.talbero.optimization.rise.search.counts;

import java.util.function.Predicate;

/** Stand-in for the optimisation library's stop condition given by a predicate over the counters, or by the stop flag. */
public class PredicateStopCondition implements StopCondition {

    private final Predicate<SearchCounters> _predicate;
    private volatile String _stopReason;

    /**
     * @param inPredicate met by the counters when the search is to stop
     */
    public PredicateStopCondition(final Predicate<SearchCounters> inPredicate) {
        _predicate = inPredicate;
    }

    @Override
    public boolean isStopped(final SearchCounters inCounters) {
        if (_stopReason != null) {
            return true;
        }
        if (_predicate.test(inCounters)) {
            _stopReason = "stop condition met: " + _predicate;
            return true;
        }
        return false;
    }

    @Override
    public void setStopFlag(final String inReason) {
        _stopReason = inReason;
    }

    @Override
    public String getStopReason() {
        return _stopReason;
    }
}
