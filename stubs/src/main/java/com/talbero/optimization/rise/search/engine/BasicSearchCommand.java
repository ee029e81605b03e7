package com.talbero.optimization.rise.search.engine;

import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the optimisation library's plain search command. */
public class BasicSearchCommand implements SearchCommand {

    private final String _searchName;
    private final String _objectiveName;
    private final Map<TypedKey<?>, Object> _values = new LinkedHashMap<>();
    private DecisionState _startState;
    private StopCondition _stopCondition;

    /**
     * @param inSearchName the name of the search ("tabu search", "heuristic search")
     * @param inObjectiveName the name of the objective
     */
    public BasicSearchCommand(final String inSearchName, final String inObjectiveName) {
        _searchName = inSearchName;
        _objectiveName = inObjectiveName;
    }

    @Override
    public <T> SearchCommand with(final TypedKey<T> inKey, final T inValue) {
        putValue(inKey, inValue);
        return this;
    }

    @Override
    public SearchCommand withStartOption(final Solution inSolution) {
        _startState = inSolution == null ? null : inSolution.getDecisionState();
        return this;
    }

    @Override
    public SearchCommand withStartOption(final DecisionState inState) {
        _startState = inState;
        return this;
    }

    @Override
    public SearchCommand withStopCondition(final StopCondition inStopCondition) {
        _stopCondition = inStopCondition;
        return this;
    }

    @Override
    public StopCondition getStopCondition() {
        return _stopCondition;
    }

    @Override
    public String getSearchName() {
        return _searchName;
    }

    @Override
    public String getObjectiveName() {
        return _objectiveName;
    }

    @Override
    public DecisionState getStartState() {
        return _startState;
    }

    @Override
    public Map<TypedKey<?>, Object> getValues() {
        return Collections.unmodifiableMap(_values);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getValue(final TypedKey<T> inKey) {
        return (T) _values.get(inKey);
    }

    @Override
    public boolean containsKey(final TypedKey<?> inKey) {
        return _values.containsKey(inKey);
    }

    @Override
    public <T> void putValue(final TypedKey<T> inKey, final T inValue) {
        _values.put(inKey, inValue);
    }

    @Override
    public <T> boolean putValueIfAbsent(final TypedKey<T> inKey, final T inValue) {
        return _values.putIfAbsent(inKey, inValue) == null;
    }

    @Override
    public String toString() {
        return _searchName + " of " + _objectiveName;
    }
}
