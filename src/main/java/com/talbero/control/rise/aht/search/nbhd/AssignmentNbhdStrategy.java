/*
 * Drives assignment search with one combined neighbourhood of first- and second-choice assignment
 * moves, built at initialisation from the neighbourhood structure. Each iteration it offers the
 * combined neighbourhood if it reports moves, or null otherwise. It sets the stop flag as soon as
 * an iteration does not improve the solution.
 */
package com.talbero.control.rise.aht.search.nbhd;

import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.nbhd.CompositeNbhd;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.nbhd.strategy.AbstractNbhdStrategy;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

public class AssignmentNbhdStrategy extends AbstractNbhdStrategy
{
    protected Nbhd _composite;

    protected void initSub( AppContext inContext )
    {
        super.initSub( inContext );
        // combine the first- and second-choice neighbourhoods into one
        final Nbhd firstChoiceNbhd = (Nbhd) _nbhdStructure.filterByClassMatchingUnique( AssignFirstChoiceNbhd.class );
        final Nbhd secondChoiceNbhd = (Nbhd) _nbhdStructure.filterByClassMatchingUnique( AssignSecondChoiceNbhd.class );
        _composite = CompositeNbhd.join( "composite", new Nbhd[] { firstChoiceNbhd, secondChoiceNbhd } );
    }

    public Nbhd nextNbhd( Solution inSolution )
    {
        // Null is returned when the combined neighbourhood reports no moves.
        return _composite.isProductive( inSolution ) ? _composite : null;
    }

    public void afterIteration( IterationRecord inRecord )
    {
        // A single non-improving iteration ends the search; the stop reason names this class.
        if( !inRecord.isImprovement() )
        {
            ( (StopCondition) findResource( SearchResources.STOP_CONDITION ) )
                    .setStopFlag( "found non-improving move: " + this.getClass().getSimpleName() );
        }
    }
}
