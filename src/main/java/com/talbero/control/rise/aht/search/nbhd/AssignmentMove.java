/*
 * Applies one insertion of a dispatch action into a worker's action list and reverses it by
 * removing the element at the same index, so undo is correct only if the list has not changed
 * between the two calls.
 */
package com.talbero.control.rise.aht.search.nbhd;

import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

/**
 * Simple move to assign an action to a worker at an insertion index
 */
public class AssignmentMove implements Move
{
    IDispatchAction _action;
    int _dvIndex;
    int _insertIndex;

    protected AssignmentMove( IDispatchAction inAction, int inDvIndex, int inInsertIndex )
    {
        _action = inAction;
        _dvIndex = inDvIndex;
        _insertIndex = inInsertIndex;
    }

    public void executeMove( DecisionState inState )
    {
        final AhtActionsDv dv = (AhtActionsDv) inState.get( _dvIndex );
        // An index larger than the list size throws IndexOutOfBoundsException.
        dv.getActions().add( _insertIndex, _action );
    }

    public void undoMove( DecisionState inState )
    {
        final AhtActionsDv dv = (AhtActionsDv) inState.get( _dvIndex );
        // remove(int) drops by position, not by value.
        dv.getActions().remove( _insertIndex );
    }

    public int getDvIndex()
    {
        return _dvIndex;
    }
}
