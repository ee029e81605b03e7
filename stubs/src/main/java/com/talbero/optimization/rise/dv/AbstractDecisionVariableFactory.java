package com.talbero.optimization.rise.dv;

import java.util.Objects;

/** Stand-in for the optimisation library's base decision-variable factory (a name and an index): only what this module calls. */
public abstract class AbstractDecisionVariableFactory implements DecisionVariableFactory {

    private final String _name;
    private final int _dvIndex;

    /** A factory of the given name for the given index of the decision state. */
    protected AbstractDecisionVariableFactory(final String inName, final int inDvIndex) {
        _name = inName;
        _dvIndex = inDvIndex;
    }

    @Override
    public int getDvIndex() {
        return _dvIndex;
    }

    @Override
    public String getDvName() {
        return _name;
    }

    @Override
    public abstract DecisionVariable createDv();

    /** Checks that there is a value. */
    @Override
    public void checkState(final DecisionVariable inValue) {
        Objects.requireNonNull(inValue, "no value for decision variable " + _name);
    }

    @Override
    public String toString() {
        return _name + '[' + _dvIndex + ']';
    }
}
