package com.talbero.optimization.rise.search.iteration;

import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.objective.ObjectiveScore;

/** Stand-in for the optimisation library's record of one search iteration: only what this module calls. */
public interface IterationRecord {

    /** @return the number of the iteration, counted from 1 */
    long getIterationNumber();

    /** @return the neighbourhood the iteration took its moves from */
    Nbhd getNbhd();

    /** @return the number of candidate moves */
    int getCandidateCount();

    /** @return the number of candidate moves found tabu */
    int getTabuCount();

    /** @return the move accepted, or null when none was */
    Move getAcceptedMove();

    /** @return the score of the solution after the iteration (the solution before it when no move was accepted) */
    ObjectiveScore getAcceptedScore();

    /** @return whether the accepted solution is preferred to the solution before the iteration */
    boolean isImprovement();

    /** @return whether the accepted solution is preferred to every solution before it */
    boolean isNewBest();

    /** @return whether the search had already been at the solution after the iteration */
    boolean isAlreadyVisited();
}
