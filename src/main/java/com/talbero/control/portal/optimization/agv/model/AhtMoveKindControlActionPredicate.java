/*
 * Matches control actions that first pass the parent's "Dispatch" instruction-type check and then
 * carry a move of one fixed move kind.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

import org.jetbrains.annotations.NotNull;

/**
 * Predicate matching dispatch control actions whose move has the given move kind.
 */
class AhtMoveKindControlActionPredicate extends AhtInstructionTypeControlActionPredicate {

    /**
     * Leaves _moveKind unset, so a subclass using it must assign _moveKind before apply reaches
     * the comparison.
     */
    protected AhtMoveKindControlActionPredicate() {
    }

    AhtMoveKindControlActionPredicate(@NotNull IMoveKind inMoveKind) {
        super(new AhtInstructionType("Dispatch"));
        _moveKind = inMoveKind;
    }

    @Override
    public boolean apply(@NotNull IAhtControlAction inAction) {
        // Short-circuit order means the move is only read once the parent check has passed.
        return super.apply(inAction) && _moveKind.equals(inAction.getMove().getMoveKind());
    }

    protected IMoveKind _moveKind;

}
