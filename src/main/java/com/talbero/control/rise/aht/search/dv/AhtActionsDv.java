/*
 * Holds one worker's decision in the search, which is an ordered list of dispatch actions plus a
 * cancel flag. Neighbourhood moves edit the list in place through getActions. The framework
 * copies, clones, compares and hashes instances through the DecisionVariable methods.
 * AhtActionsDvFactory creates instances and checks their invariants, and the worker reference
 * never changes after construction.
 */
package com.talbero.control.rise.aht.search.dv;

import com.google.common.base.Preconditions;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the decision variable in RISE. It holds the list of possible dispatch actions for one worker
 */
public class AhtActionsDv implements DecisionVariable
{
    final IExpWorker _worker;
    // The actions, in priority order: there can be 0,1,... n actions
    final List<IDispatchAction> _actions;
    // If true, this assignment is cancelled.
    boolean _cancel;

    /**
     * Starts with an empty list whose initial capacity is inMaxActions; the capacity does not
     * limit the size, the factory's checkState does.
     */
    public AhtActionsDv( IExpWorker inWorker, int inMaxActions )
    {
        _worker = inWorker;
        _actions = new ArrayList<>( inMaxActions );
    }

    /**
     * Keeps the given list itself rather than a copy, so the caller must not share it; safeClone
     * passes a fresh copy.
     */
    AhtActionsDv( IExpWorker inWorker, List<IDispatchAction> inActions )
    {
        _worker = inWorker;
        _actions = inActions;
    }

    public void writeToHasher( DecisionStateHasher inHasher )
    {
        // Identity hash codes make the hash follow object identity rather than equals, and the
        // order of the actions changes the result.
        inHasher.writeInt( System.identityHashCode( _worker ) );
        inHasher.writeBoolean( _cancel );

        for( IDispatchAction action : _actions )
        {
            inHasher.writeInt( System.identityHashCode( action ) );
        }
    }

    /**
     * Does no checking here; the fields are validated by AhtActionsDvFactory.checkState.
     */
    public void checkState()
    {
    }

    public void copyValueOf( DecisionVariable inOther )
    {
        final AhtActionsDv other = (AhtActionsDv) inOther;
        // Only values for the same worker may be copied; otherwise Guava throws
        // IllegalStateException.
        Preconditions.checkState( other._worker == _worker );
        this._actions.clear();
        this._actions.addAll( other._actions );
        this._cancel = other._cancel;
    }

    public DecisionVariable safeClone()
    {
        AhtActionsDv myClone = new AhtActionsDv( _worker, new ArrayList<IDispatchAction>( _actions ) );
        myClone._cancel = _cancel;
        return myClone;
    }

    public boolean deepEquals( DecisionVariable inOther )
    {
        final AhtActionsDv other = (AhtActionsDv) inOther;
        return ( _worker == other._worker ) &&
               _actions.equals( other._actions ) &&
               _cancel == other._cancel;
    }

    public List<IDispatchAction> getActions()
    {
        return _actions;
    }

    public boolean isCancelled()
    {
        return _cancel;
    }

    public IExpWorker getWorker()
    {
        return _worker;
    }

    @Override
    public String toString()
    {
        return "AhtActionsDv{" +
               "_actions=" + _actions +
               '}';
    }
}
