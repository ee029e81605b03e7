package com.talbero.optimization.rise.search.counts;

/** Stand-in for the optimisation library's fixed snapshot of search counters. */
public final class ImmutableSearchCounters implements SearchCounters {

    private final long _elapsedMillis;
    private final long _iterationCount;
    private final long _candidateCount;
    private final long _evaluationCount;
    private final long _tabuCount;

    /**
     * @param inElapsedMillis the milliseconds since the search started
     * @param inIterationCount the number of iterations done
     * @param inCandidateCount the number of candidate moves generated
     * @param inEvaluationCount the number of candidate moves evaluated
     * @param inTabuCount the number of candidate moves found tabu
     */
    public ImmutableSearchCounters(final long inElapsedMillis, final long inIterationCount, final long inCandidateCount,
                                   final long inEvaluationCount, final long inTabuCount) {
        _elapsedMillis = inElapsedMillis;
        _iterationCount = inIterationCount;
        _candidateCount = inCandidateCount;
        _evaluationCount = inEvaluationCount;
        _tabuCount = inTabuCount;
    }

    @Override
    public long getElapsedMillis() {
        return _elapsedMillis;
    }

    @Override
    public long getIterationCount() {
        return _iterationCount;
    }

    @Override
    public long getCandidateCount() {
        return _candidateCount;
    }

    @Override
    public long getEvaluationCount() {
        return _evaluationCount;
    }

    @Override
    public long getTabuCount() {
        return _tabuCount;
    }

    @Override
    public String toString() {
        return "elapsedMillis=" + _elapsedMillis + ", iterations=" + _iterationCount + ", candidates=" + _candidateCount
                + ", evaluations=" + _evaluationCount + ", tabu=" + _tabuCount;
    }
}
