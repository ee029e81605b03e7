/*
 * Builds moves that add a second action for a worker whose single first choice is contested. As in
 * the first-choice neighbourhood, isProductive refills the shared move list and generateMoves
 * returns it. The neighbourhood only produces moves when the provider allows more than one action
 * per worker.
 */
package com.talbero.control.rise.aht.search.nbhd;

import com.talbero.control.rise.aht.model.IActionProvider;
import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.AbstractNbhd;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.soln.Solution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssignSecondChoiceNbhd extends AbstractNbhd
{
    private final IAhtProblemData _data;
    private final IActionProvider _actionProvider;
    private final int _workerLimit;
    private final int _actionLimit;
    private final List<AssignmentMove> _moves = new ArrayList<>();

    public AssignSecondChoiceNbhd( IAhtProblemData inData )
    {
        super( "assignSecondChoice" );
        _data = inData;
        _actionProvider = inData.getActionProvider();
        _workerLimit = _actionProvider.getMaxWorkers();
        _actionLimit = _actionProvider.getMaxActions();
    }

    public Collection<? extends Move> generateMoves( Solution inSolution )
    {
        return _moves;
    }

    void innerGenerateMoves( Solution inSolution )
    {
        final DecisionState decisionState = inSolution.getDecisionState();
        final IAhtResults results = (IAhtResults) inSolution.getResults();
        for( IExpWorker worker : _data.getWorkers() )
        {
            AhtActionsDv dv = (AhtActionsDv) decisionState.get( worker.getIndex() );
            List<IDispatchAction> actions = dv.getActions();
            // Workers with no actions or with two or more are skipped; only a one-action list can
            // take a second choice.
            if( actions.size() == 1 )
            {
                // The first choice must be shared: a first-choice count of 2 on that move
                // qualifies, a count of 1 (only this worker) does not.
                if( results.getFirstChoiceCount( actions.get( 0 ).getRelatedMove() ) > 1 )
                {
                    for( IDispatchAction action : _actionProvider.getFeasibleActions( worker ) )
                    {
                        final IExpMove move = action.getRelatedMove();
                        // Skipping the first choice's own move keeps the list free of repeated
                        // moves, which the factory's checkState requires.
                        if( actions.get( 0 ).getRelatedMove() != move &&
                            results.getSecondChoiceCount( move ) < _workerLimit )
                        {
                            // Index 1 appends after the single existing action.
                            _moves.add( new AssignmentMove( action, worker.getIndex(), 1 ) );
                        }
                    }
                }
            }

        }
    }

    public boolean isProductive( Solution inSolution )
    {
        // With at most one action allowed a second choice would break the size bound; _moves is
        // then never filled and stays empty.
        if( _actionLimit <= 1 )
        {
            return false;
        }
        _moves.clear();
        innerGenerateMoves( inSolution );
        return !_moves.isEmpty();
    }
}
