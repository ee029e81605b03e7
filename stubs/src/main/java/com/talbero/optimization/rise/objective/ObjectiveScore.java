package com.talbero.optimization.rise.objective;

import com.talbero.optimization.rise.dv.hash.HashCode;

/** Stand-in for the optimisation library's objective score: how good one solution is. Only what this module calls. */
public interface ObjectiveScore {

    /** @return the total score (a cost: lower is better) */
    double getScore();

    /** @return the raw value at the index of the score's parts */
    double getScore(int inIndex);

    /** @return whether the solution passes every constraint */
    boolean isFeasible();

    /** @return the hash of the solution scored */
    HashCode getHashCode();

    /** @return a copy of this score */
    ObjectiveScore safeClone();
}
