package com.talbero.optimization.rise.objective;

import com.talbero.optimization.rise.app.BasicComponentSupplier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Stand-in for the optimisation library's basic objective builder: only what this module calls. */
public class BasicObjectiveBuilder implements ObjectiveBuilder {

    private String _objectiveName;
    private ObjectiveEvaluator<? extends ObjectiveScore> _evaluator;
    private ObjectiveFields<? extends ObjectiveScore> _fields;
    private Comparator<ObjectiveScore> _outcomePreference;
    private final List<BasicComponentSupplier<?>> _components = new ArrayList<>();

    /** Sets the name of the objective. */
    public void setObjectiveName(final String inObjectiveName) {
        _objectiveName = inObjectiveName;
    }

    @Override
    public String getObjectiveName() {
        return _objectiveName;
    }

    /** Sets the evaluator. */
    public void setObjectiveEvaluator(final ObjectiveEvaluator<? extends ObjectiveScore> inEvaluator) {
        _evaluator = inEvaluator;
    }

    /** Sets the fields of the scores. */
    public void setObjectiveFields(final ObjectiveFields<? extends ObjectiveScore> inFields) {
        _fields = inFields;
    }

    /** Sets the order of scores: the better one first. */
    public void setOutcomePreference(final Comparator<ObjectiveScore> inOutcomePreference) {
        _outcomePreference = inOutcomePreference;
    }

    /** Adds a component that the objective offers by its key. */
    public void addComponent(final BasicComponentSupplier<?> inComponent) {
        _components.add(inComponent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Objective build() {
        return new BasicObjective(Objects.requireNonNull(_objectiveName, "objective name"),
                (ObjectiveEvaluator<ObjectiveScore>) Objects.requireNonNull(_evaluator, "objective evaluator"),
                (ObjectiveFields<ObjectiveScore>) Objects.requireNonNull(_fields, "objective fields"),
                Objects.requireNonNull(_outcomePreference, "outcome preference"),
                _components);
    }
}
