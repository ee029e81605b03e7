/*
 * Holds transition counts and travel and configuration costs as plain numeric fields. decrement
 * subtracts another instance field by field, and reset zeroes everything. copyValueOf, safeClone
 * and deepEquals let a caller save a state, restore it, and compare it exactly.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.optimization.rise.CopyAndClone;

import java.io.Serializable;

class CraneCosts implements CopyAndClone<CraneCosts>, Serializable, Cloneable{

    int _blockTransitionCount;
    int _laneTransitionCount;
    int _illegalTransitions;
    int _idleTransitions;
    /**
     * The two cost fields are long, while the four transition counts are int.
     */
    long _travelCost;
    long _configCost;

    public void reset(){
        _blockTransitionCount = 0;
        _laneTransitionCount = 0;
        _illegalTransitions = 0;
        _idleTransitions = 0;
        _travelCost = 0;
        _configCost = 0;
    }

    /**
     * Subtracts each of the six fields, with no lower bound, so a field can go negative if more is
     * subtracted than was ever added.
     */
    void decrement(CraneCosts inCraneCosts){
        _blockTransitionCount -= inCraneCosts._blockTransitionCount;
        _laneTransitionCount -= inCraneCosts._laneTransitionCount;
        _illegalTransitions -= inCraneCosts._illegalTransitions;
        _travelCost -= inCraneCosts._travelCost;
        _configCost -= inCraneCosts._configCost;
        _idleTransitions -= inCraneCosts._idleTransitions;
    }

    @Override
    public void copyValueOf(CraneCosts inOther) {
        _blockTransitionCount = inOther._blockTransitionCount;
        _laneTransitionCount = inOther._laneTransitionCount;
        _illegalTransitions = inOther._illegalTransitions;
        _travelCost = inOther._travelCost;
        _configCost = inOther._configCost;
        _idleTransitions = inOther._idleTransitions;
    }

    @Override
    public CraneCosts safeClone() {
        try {
            // All fields are primitives, so the shallow copy from Object.clone is already
            // independent; the exception cannot occur for a Cloneable class and becomes an
            // AssertionError.
            return (CraneCosts) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean deepEquals(CraneCosts other) {
        // An identity check lets an object match itself without comparing fields; after that, all
        // six fields must match exactly.
        if (this == other) {
            return true;
        }
        if (_blockTransitionCount != other._blockTransitionCount) {
            return false;
        }
        if (_laneTransitionCount != other._laneTransitionCount) {
            return false;
        }
        if (_illegalTransitions != other._illegalTransitions) {
            return false;
        }
        if (_travelCost != other._travelCost) {
            return false;
        }
        if (_configCost != other._configCost) {
            return false;
        }
        if (_idleTransitions != other._idleTransitions) {
            return false;
        }
        return true;
    }
}
