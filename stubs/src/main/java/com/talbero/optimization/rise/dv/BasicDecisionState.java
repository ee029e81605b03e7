package com.talbero.optimization.rise.dv;

import com.talbero.optimization.rise.dv.hash.HashCode;

import java.util.Arrays;

/** Stand-in for the optimisation library's array-backed decision state: only what this module calls. */
public class BasicDecisionState implements DecisionState {

    private final DecisionVariable[] _variables;
    private HashCode _hashCode;

    /** Holds the given array itself (not a copy). */
    protected BasicDecisionState(final DecisionVariable[] inVariables) {
        _variables = inVariables;
    }

    /** @return a state over the given variables (the array itself, not a copy) */
    public static BasicDecisionState create(final DecisionVariable[] inVariables) {
        return new BasicDecisionState(inVariables);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends DecisionVariable> T get(final int inIndex) {
        return (T) _variables[inIndex];
    }

    @Override
    public int size() {
        return _variables.length;
    }

    @Override
    public DecisionVariable[] array() {
        return _variables;
    }

    @Override
    public HashCode getHashCode() {
        return _hashCode;
    }

    @Override
    public void setHashCode(final HashCode inHashCode) {
        _hashCode = inHashCode;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void copyValueOf(final DecisionState inOther) {
        for (int i = 0; i < _variables.length; i++) {
            final DecisionVariable source = inOther.get(i);
            if (source == null || _variables[i] == null) {
                _variables[i] = source == null ? null : source.safeClone();
            } else {
                _variables[i].copyValueOf(source);
            }
        }
        _hashCode = inOther.getHashCode();
    }

    @Override
    public BasicDecisionState safeClone() {
        final DecisionVariable[] clone = new DecisionVariable[_variables.length];
        for (int i = 0; i < clone.length; i++) {
            clone[i] = _variables[i] == null ? null : _variables[i].safeClone();
        }
        final BasicDecisionState state = new BasicDecisionState(clone);
        state._hashCode = _hashCode;
        return state;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean deepEquals(final DecisionState inOther) {
        if (inOther == null || inOther.size() != _variables.length) {
            return false;
        }
        for (int i = 0; i < _variables.length; i++) {
            final DecisionVariable a = _variables[i];
            final DecisionVariable b = inOther.get(i);
            if (a == null ? b != null : (b == null || !a.deepEquals(b))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "BasicDecisionState" + Arrays.toString(_variables);
    }
}
