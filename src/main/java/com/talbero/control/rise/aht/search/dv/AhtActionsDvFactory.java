/*
 * Creates the AhtActionsDv for one worker and validates it. A valid list is non-null, holds no
 * nulls and has at most _maxActions entries. It repeats no action, and no two of its actions share
 * a related move. The cancel flag may be set only if the worker allows cancelling, and each failed
 * check throws through Guava Preconditions.
 */
package com.talbero.control.rise.aht.search.dv;

import com.google.common.base.Preconditions;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.DecisionVariableFactory;

import java.util.HashSet;

/**
 * Factory class to create <code>AhtActionsDv</code> objects.
 */
public class AhtActionsDvFactory implements DecisionVariableFactory
{
    private final int _dvIndex;
    private final IExpWorker _worker;
    /**
     * Used both as the initial capacity in createDv and as the size bound in checkState.
     */
    private final int _maxActions;

    public AhtActionsDvFactory( int inDvIndex, IExpWorker inWorker, int inMaxActions )
    {
        _dvIndex = inDvIndex;
        _worker = inWorker;
        _maxActions = inMaxActions;
    }

    public int getDvIndex()
    {
        return _dvIndex;
    }

    public String getDvName()
    {
        return "potential dispatch actions for " + _worker;
    }

    public DecisionVariable createDv()
    {
        return new AhtActionsDv(_worker,_maxActions);
    }

    public void checkState( DecisionVariable inValue )
    {
        final AhtActionsDv dv = (AhtActionsDv) inValue;
        Preconditions.checkNotNull( dv._actions );
        Preconditions.checkState( _worker == dv._worker );
        Preconditions.checkState( ! dv._actions.contains( null ) );
        Preconditions.checkState( dv._actions.size() <= _maxActions );

        if( ! _worker.isCancelAllowed() )
        {
            Preconditions.checkState( ! dv.isCancelled() );
        }

        // make sure that there are no duplicates in the action list
        HashSet duplicates = new HashSet();
        for( IDispatchAction action : dv._actions )
        {
            duplicates.add( action );
        }
        Preconditions.checkState( dv._actions.size() == duplicates.size() );

        // make sure there are no duplicate moves in the action list
        duplicates.clear();
        // Distinct actions can still point at the same move; for actions a and b both related to
        // move m the set holds one element, 1 differs from 2, and the check fails.
        for( IDispatchAction action : dv._actions )
        {
            duplicates.add( action.getRelatedMove() );
        }
        Preconditions.checkState( dv._actions.size() == duplicates.size() );
    }

}
