package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

import org.jetbrains.annotations.NotNull;

/**
 * Matches an action only when the parent's check for the "Dispatch" instruction type passes and
 * the action's move kind equals the stored one.
 */
class AgvMoveKindControlActionPredicate extends AgvInstructionTypeControlActionPredicate {
    protected IMoveKind _moveKind;

    /**
     * Leaves _moveKind null for subclasses to assign.
     */
    protected AgvMoveKindControlActionPredicate() {

    }

    public AgvMoveKindControlActionPredicate(@NotNull final IMoveKind inMoveKind) {
        super(new AgvInstructionType("Dispatch"));
        _moveKind = inMoveKind;
    }


    @Override
    public boolean apply(@NotNull final IAgvControlAction inAction) {
        // The && short-circuits, so the move is read only for actions that pass the
        // instruction-type check.
        return super.apply(inAction) &&
                _moveKind.equals(inAction.getMove().getMoveKind());
    }
}
