package com.talbero.optimization.rise.dv;

import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the optimisation library's decision-variable service: the factories of a problem's decision variables,
 * in decision-state index order. Only what this module calls.
 */
public class DecisionVariableService {

    private final List<DecisionVariableFactory> _factories;

    /** A service of the given factories (index i of the list makes variable i). */
    public DecisionVariableService(final List<? extends DecisionVariableFactory> inFactories) {
        _factories = Collections.unmodifiableList(new ArrayList<>(inFactories));
    }

    /** @return the factories, in index order */
    public List<DecisionVariableFactory> getFactories() {
        return _factories;
    }

    /** @return a new hasher */
    public DecisionStateHasher createHasher() {
        return new DecisionStateHasher();
    }

    /** @return a new state of a new variable (its default value) from each factory */
    public DecisionState createNewState() {
        final DecisionVariable[] variables = new DecisionVariable[_factories.size()];
        for (int i = 0; i < variables.length; i++) {
            variables[i] = _factories.get(i).createDv();
        }
        return BasicDecisionState.create(variables);
    }

    /** Checks each variable of the state with its factory; throws when one is not valid. */
    public void checkState(final DecisionState inState) {
        if (inState.size() != _factories.size()) {
            throw new IllegalStateException("decision state of " + inState.size() + " variables where " + _factories.size() + " are defined");
        }
        for (int i = 0; i < _factories.size(); i++) {
            _factories.get(i).checkState(inState.get(i));
        }
    }
}
