/*
 * Pairs a move kind with a scheduler parameter profile used as its priority. The move kind's gkey
 * and name key are copied as this object's own, so the profile is keyed exactly like its move
 * kind.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class AgvMoveKindPriorityProfile extends AbstractIndexableObject implements IAgvMoveKindPriorityProfile {


    public AgvMoveKindPriorityProfile(@NotNull final IMoveKind inMoveKind, @NotNull final IAgvSchedulerParameterProfile inPriority) {
        // Only the move kind is null-checked, because its key and name are read at once. A null
        // priority is stored without complaint.
        if (inMoveKind == null) {
            throw new NullPointerException();
        }
        // Key and name are copied at construction, so later changes to the move kind's keys are
        // not reflected here.
        this._gkey = inMoveKind.getGkey();
        this._nameKey = inMoveKind.getNameKey();
        this._moveKind = inMoveKind;
        this._priority = inPriority;
    }


    @Override
    @NotNull
    public Serializable getGkey() {
        return _gkey;
    }


    @Override
    @NotNull
    public String getNameKey() {
        return _nameKey;
    }

    @Override
    public String toString() {
        // Prints only index, gkey and name key, not the priority profile.
        return "AgvMoveKindPriorityProfile{" +
                "_index=" + getIndex() +
                ", _gkey='" + _gkey + '\'' +
                ", _nameKey='" + _nameKey + '\'' +
                '}';
    }

    @Override
    public IMoveKind getMoveKind() {
        return this._moveKind;
    }

    @Override
    public IAgvSchedulerParameterProfile getPriority() {
        return _priority;
    }

    private final Serializable _gkey;
    private final String _nameKey;
    private final IMoveKind _moveKind;
    private final IAgvSchedulerParameterProfile _priority;


}
