package com.talbero.optimization.rise.search.iteration;

import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.objective.ObjectiveScore;

/** Stand-in for the optimisation library's iteration record that the search engine fills in place each iteration. */
public class BasicIterationRecord implements IterationRecord {

    private long _iterationNumber;
    private Nbhd _nbhd;
    private int _candidateCount;
    private int _tabuCount;
    private Move _acceptedMove;
    private ObjectiveScore _acceptedScore;
    private boolean _improvement;
    private boolean _newBest;
    private boolean _alreadyVisited;

    /** Sets every value of the record. */
    public void set(final long inIterationNumber, final Nbhd inNbhd, final int inCandidateCount, final int inTabuCount,
                    final Move inAcceptedMove, final ObjectiveScore inAcceptedScore, final boolean inImprovement,
                    final boolean inNewBest, final boolean inAlreadyVisited) {
        _iterationNumber = inIterationNumber;
        _nbhd = inNbhd;
        _candidateCount = inCandidateCount;
        _tabuCount = inTabuCount;
        _acceptedMove = inAcceptedMove;
        _acceptedScore = inAcceptedScore;
        _improvement = inImprovement;
        _newBest = inNewBest;
        _alreadyVisited = inAlreadyVisited;
    }

    @Override
    public long getIterationNumber() {
        return _iterationNumber;
    }

    @Override
    public Nbhd getNbhd() {
        return _nbhd;
    }

    @Override
    public int getCandidateCount() {
        return _candidateCount;
    }

    @Override
    public int getTabuCount() {
        return _tabuCount;
    }

    @Override
    public Move getAcceptedMove() {
        return _acceptedMove;
    }

    @Override
    public ObjectiveScore getAcceptedScore() {
        return _acceptedScore;
    }

    @Override
    public boolean isImprovement() {
        return _improvement;
    }

    @Override
    public boolean isNewBest() {
        return _newBest;
    }

    @Override
    public boolean isAlreadyVisited() {
        return _alreadyVisited;
    }

    @Override
    public String toString() {
        return "iteration=" + _iterationNumber + ", nbhd=" + _nbhd + ", candidates=" + _candidateCount + ", tabu=" + _tabuCount
                + ", move=" + _acceptedMove + ", score=" + _acceptedScore + ", improvement=" + _improvement
                + ", newBest=" + _newBest + ", alreadyVisited=" + _alreadyVisited;
    }
}
