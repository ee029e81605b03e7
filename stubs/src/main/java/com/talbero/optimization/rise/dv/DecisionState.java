package com.talbero.optimization.rise.dv;

import com.talbero.optimization.rise.CopyAndClone;
import com.talbero.optimization.rise.dv.hash.HashCode;

/**
 * Stand-in for the optimisation library's decision state: the decision variables of a solution, by index. Only what
 * this module calls.
 */
public interface DecisionState extends CopyAndClone<DecisionState> {

    /** @return the decision variable at the index, as the type the caller expects */
    <T extends DecisionVariable> T get(int inIndex);

    /** @return the number of decision variables */
    int size();

    /** @return the decision variables in index order (the state's own array) */
    DecisionVariable[] array();

    /** @return the hash last assigned to this state, or null */
    HashCode getHashCode();

    /** Sets the hash of this state. */
    void setHashCode(HashCode inHashCode);
}
