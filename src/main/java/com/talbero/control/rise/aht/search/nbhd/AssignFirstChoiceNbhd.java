/*
 * Builds candidate moves that give a worker with no actions its first action. isProductive clears
 * the shared move list and refills it from the current solution, and generateMoves then returns
 * that same list, so isProductive must run first on the same solution. A move is offered for each
 * feasible action of such a worker whose related move has fewer first-choice assignments than the
 * provider's worker limit.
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

public class AssignFirstChoiceNbhd extends AbstractNbhd
{
    private final IAhtProblemData _data;
    private final IActionProvider _actionProvider;
    private final int _workerLimit;
    private final List<AssignmentMove> _moves = new ArrayList<>();

    public AssignFirstChoiceNbhd( IAhtProblemData inData )
    {
        super( "assignFirstChoice" );
        _data = inData;
        _actionProvider = inData.getActionProvider();
        _workerLimit = _actionProvider.getMaxWorkers();
    }

    public Collection<? extends Move> generateMoves( Solution inSolution )
    {
        return _moves;
    }

    void innerGenerateMoves( Solution inSolution )
    {
       	final DecisionState decisionState = inSolution.getDecisionState();
        final IAhtResults results = (IAhtResults)inSolution.getResults();
        for( IExpWorker worker : _data.getWorkers() )
        {
            // Reads the worker's variable at the worker's own index, so decision-state positions
            // must match worker indexes.
            AhtActionsDv dv = (AhtActionsDv) decisionState.get( worker.getIndex() );
            if( canAcceptFirstChoice( dv ) )
            {
                for( IDispatchAction action : _actionProvider.getFeasibleActions( worker ) )
                {
                    final IExpMove move = action.getRelatedMove();
                    // With a limit of 2, an action whose move has a first-choice count of 1 is
                    // offered and one whose move has a count of 2 is skipped.
                    if( results.getFirstChoiceCount( move ) < _workerLimit )
                    {
                        // Index 0 is the only valid insert position in an empty list.
                        _moves.add( new AssignmentMove( action, worker.getIndex(), 0 ) );
                    }
                }
            }
        }
    }

    boolean canAcceptFirstChoice( AhtActionsDv inVariable  )
    {
        if( !inVariable.getActions().isEmpty() )
        {
            return false;
        }

        return true;
    }

    public boolean isProductive( Solution inSolution )
    {
        _moves.clear();
        innerGenerateMoves( inSolution );
        return !_moves.isEmpty();
    }
}
