package com.talbero.optimization.rise.soln;

import com.talbero.optimization.rise.CopyAndClone;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.hash.HashCode;

/** Stand-in for the optimisation library's solution: a decision state with its results. Only what this module calls. */
public interface Solution extends CopyAndClone<Solution> {

    /** @return the decisions of this solution */
    DecisionState getDecisionState();

    /** @return the results built from the decisions, as the type the caller expects */
    <R extends Results> R getResults();

    /** @return the hash of the decision state, or null when it has none */
    HashCode getHashCode();
}
