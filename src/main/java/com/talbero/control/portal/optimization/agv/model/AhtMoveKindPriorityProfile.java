/*
 * Pairs a move kind with a scheduler parameter profile as an indexable object. Its gkey and name
 * key are copied from the move kind, so profiles for the same kind share identity keys.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AhtMoveKindPriorityProfile extends AbstractIndexableObject implements IAhtMoveKindPriorityProfile {

    public AhtMoveKindPriorityProfile(@NotNull final IMoveKind inMoveKind, @NotNull final IAhtSchedulerParameterProfile inPriority) {
        // Explicit check fails fast before the kind's keys are read; inPriority is not checked and
        // may be null.
        if (inMoveKind == null) {
            throw new NullPointerException();
        }
        // Keys are captured once here and stay fixed for the life of this profile.
        _gkey = inMoveKind.getGkey();
        _nameKey = inMoveKind.getNameKey();
        _moveKind = inMoveKind;
        _priority = inPriority;
    }

    @NotNull
    @Override
    public Serializable getGkey() {
        return _gkey;
    }

    @NotNull
    @Override
    public String getNameKey() {
        return _nameKey;
    }

    @Override
    public String toString() {
        // Prints the index assigned by the indexable base plus the copied keys, not the priority
        // profile.
        return "AhtMoveKindPriorityProfile{" +
                "_index=" + this.getIndex() +
                ", _gkey='" + _gkey + '\'' +
                ", _nameKey='" + _nameKey + '\'' +
                '}';
    }

    @Override
    public IMoveKind getMoveKind() {

        return _moveKind;
    }

    @Override
    public IAhtSchedulerParameterProfile getPriority() {

        return _priority;
    }

    private final Serializable _gkey;
    private final String _nameKey;
    private final IMoveKind _moveKind;
    private final IAhtSchedulerParameterProfile _priority;
}
