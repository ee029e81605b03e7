package com.talbero.optimization.rise.dv;

import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

/**
 * Stand-in for the optimisation library's decision variable: one part of the decisions a solution makes. Only what
 * this module calls.
 *
 * @param <T> the kind of the variable itself
 */
public interface DecisionVariable<T extends DecisionVariable<T>> {

    /** Copies the value of the other variable into this one. */
    void copyValueOf(T inOther);

    /** @return a deep copy of this variable */
    T safeClone();

    /** @return whether the other variable has the same value */
    boolean deepEquals(T inOther);

    /** Writes the value of this variable to the hasher, so that equal values give equal hashes. */
    void writeToHasher(DecisionStateHasher inHasher);
}
