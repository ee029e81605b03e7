package com.talbero.optimization.rise.nbhd;

import com.talbero.optimization.rise.dv.DecisionState;

/** Stand-in for the optimisation library's move (a change to a decision state that can be undone): only what this module calls. */
public interface Move {

    /** Applies the move to the state. */
    void executeMove(DecisionState inState);

    /** Reverts the move on the state it was applied to. */
    void undoMove(DecisionState inState);
}
