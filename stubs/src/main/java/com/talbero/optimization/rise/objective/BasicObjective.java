package com.talbero.optimization.rise.objective;

import com.talbero.optimization.rise.app.BasicComponentSupplier;
import com.talbero.optimization.rise.objective.measure.Measure;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.util.typedkey.ResourceFinder;
import com.talbero.optimization.rise.util.typedkey.TypedKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the optimisation library's basic objective: keeps the scores of the solutions added, in order of
 * preference, and offers its components by key.
 */
public class BasicObjective implements Objective, ResourceFinder {

    private final String _name;
    private final ObjectiveEvaluator<ObjectiveScore> _evaluator;
    private final ObjectiveFields<ObjectiveScore> _fields;
    private final Comparator<ObjectiveScore> _outcomePreference;
    private final List<BasicComponentSupplier<?>> _components;
    private final ObjectiveStorage _storage;

    /** An objective of the given parts. */
    public BasicObjective(final String inName, final ObjectiveEvaluator<ObjectiveScore> inEvaluator, final ObjectiveFields<ObjectiveScore> inFields,
                          final Comparator<ObjectiveScore> inOutcomePreference, final List<BasicComponentSupplier<?>> inComponents) {
        _name = inName;
        _evaluator = inEvaluator;
        _fields = inFields;
        _outcomePreference = inOutcomePreference;
        _components = new ArrayList<>(inComponents);
        _storage = new ObjectiveStorage(inOutcomePreference);
    }

    @Override
    public String getObjectiveName() {
        return _name;
    }

    @Override
    public ObjectiveEvaluator<ObjectiveScore> getEvaluator() {
        return _evaluator;
    }

    @Override
    public Comparator<ObjectiveScore> getOutcomePreference() {
        return _outcomePreference;
    }

    @Override
    public ObjectiveFields<ObjectiveScore> getFields() {
        return _fields;
    }

    @Override
    public List<Measure> getMeasures() {
        return _fields.getMeasures();
    }

    @Override
    public ObjectiveScore createScore() {
        return _evaluator.createScore();
    }

    @Override
    public ObjectiveScore evaluateAndAdd(final Solution inSolution) {
        final ObjectiveScore score = _evaluator.evaluate(inSolution);
        _storage.add(score);
        return score;
    }

    @Override
    public ObjectiveStorage getStorage() {
        return _storage;
    }

    @Override
    public int size() {
        return _storage.size();
    }

    @Override
    public ObjectiveScore getTopScore() {
        return _storage.getTop();
    }

    @Override
    public List<ObjectiveScore> getTopScores(final int inCount) {
        return _storage.getTop(inCount);
    }

    /** @return the component added under a key of the same name and value class; fails when there is none */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T findResource(final TypedKey<T> inKey) {
        for (BasicComponentSupplier<?> component : _components) {
            if (component.getKey().getName().equals(inKey.getName()) && component.getKey().getValueClass().equals(inKey.getValueClass())) {
                return (T) component.get();
            }
        }
        throw new IllegalArgumentException("cannot locate value for " + inKey + " in objective " + _name);
    }

    @Override
    public String toString() {
        return "Objective[" + _name + ']';
    }
}
