package com.talbero.optimization.rise.search.engine;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.app.BasicAppContext;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveService;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.ImmutableSearchCounters;
import com.talbero.optimization.rise.search.counts.NeverStopCondition;
import com.talbero.optimization.rise.search.counts.SearchCounters;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the optimisation library's set-up of one search: its context, objective, stop condition, listeners and counters. */
class SearchSetup {

    final AppContext _context;
    final Objective _objective;
    final StopCondition _stopCondition;
    final List<IterationListener> _listeners = new ArrayList<>();
    private final long _startMillis = System.currentTimeMillis();
    long _iterationCount;
    long _candidateCount;
    long _evaluationCount;
    long _tabuCount;

    /**
     * Makes the search's context a child of the given one holding the command's values, the stop condition (a
     * NeverStopCondition when the command has none) and the objective the command names.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    SearchSetup(final SearchCommand inCommand, final AppContext inParent) {
        _context = new BasicAppContext(inParent);
        for (Map.Entry<TypedKey<?>, Object> entry : inCommand.getValues().entrySet()) {
            _context.addResource((TypedKey) entry.getKey(), entry.getValue());
            if (entry.getValue() instanceof IterationListener) {
                _listeners.add((IterationListener) entry.getValue());
            }
        }
        _stopCondition = inCommand.getStopCondition() == null ? new NeverStopCondition() : inCommand.getStopCondition();
        _context.addResource(SearchResources.STOP_CONDITION, _stopCondition);
        ObjectiveService objectiveService = _context.findResource(RiseResources.OBJECTIVE_SERVICE);
        _objective = objectiveService.getObjective(inCommand.getObjectiveName());
        if (_objective == null) {
            throw new IllegalArgumentException("no objective named " + inCommand.getObjectiveName());
        }
        _context.addResource(SearchResources.OBJECTIVE, _objective);
    }

    /** @return the counters now */
    SearchCounters snapshot() {
        return new ImmutableSearchCounters(System.currentTimeMillis() - _startMillis, _iterationCount, _candidateCount,
                _evaluationCount, _tabuCount);
    }

    /** @return whether the search is to stop; an interrupt of the search's thread stops it too */
    boolean isStopped() {
        if (Thread.currentThread().isInterrupted()) {
            _stopCondition.setStopFlag("search interrupted");
        }
        return _stopCondition.isStopped(snapshot());
    }
}
