package com.talbero.optimization.rise.dv;

/**
 * Stand-in for the optimisation library's decision-variable factory: makes the variable at one index of the decision
 * state and checks its values. Only what this module calls.
 */
public interface DecisionVariableFactory {

    /** @return the index in the decision state of the variables this factory makes */
    int getDvIndex();

    /** @return the name of the variables this factory makes */
    String getDvName();

    /** @return a new variable with its default value */
    DecisionVariable createDv();

    /** Checks that the value is valid; throws IllegalStateException or IllegalArgumentException when not. */
    void checkState(DecisionVariable inValue);
}
