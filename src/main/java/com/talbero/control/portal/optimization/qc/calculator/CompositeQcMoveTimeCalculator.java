/*
 * Extends the basic move time calculator with an ordered list of nested calculators, each paired
 * with a predicate on moves. For laden, unladen and alternative laden cycle times, the first
 * nested calculator whose predicate accepts the move answers. If none does, the inherited basic
 * calculation is used. Platform transition time depends only on the flow and is never delegated.
 * Registration order therefore sets precedence.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.google.common.base.Predicate;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveFlow;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is an example of how to implement several QC Move Time Calculators in one object.
 * BasicQcMoveTimeCalculator is default implementation to calculate time required for QC move
 */
public class CompositeQcMoveTimeCalculator extends BasicQcMoveTimeCalculator {

    /**
     * Returns null for a null move or when no predicate accepts the move, which sends callers to
     * the inherited calculation.
     */
    @Nullable
    private IQcMoveTimeCalculator findFirstApplicableCalculator(IQcMove inMove) {
        for(DecoratedQcMoveTimeCalculator calc : _nestedCalculators) {
            if (inMove != null && calc.getMovePredicate().apply(inMove)) {
                return calc.getMoveTimeCalculator();
            }
        }
        return null;
    }

    /**
     * Appends to the end of the list, so a calculator added earlier wins whenever several
     * predicates accept the same move.
     */
    public void addNestedCalculator(@NotNull IQcMoveTimeCalculator inMoveTimeCalculator,
                                    @NotNull Predicate<IQcMove> inMovePredicate) {
        _nestedCalculators.add(new DecoratedQcMoveTimeCalculator(inMoveTimeCalculator, inMovePredicate));
    }

    /**
     * Example: a nested calculator whose predicate accepts the move answers for it, while any
     * other move gets the basic laden cycle time.
     */
    public int getLadenCycleTime(QcMoveState inTrolley, IQcMove inMove) {
        IQcMoveTimeCalculator calc = findFirstApplicableCalculator(inMove);
        return calc != null ? calc.getLadenCycleTime(inTrolley, inMove) :
                super.getLadenCycleTime(inTrolley, inMove);
    }

    public int getUnladenCycleTime(QcMoveState inTrolley, IQcMove inMove) {
        IQcMoveTimeCalculator calc = findFirstApplicableCalculator(inMove);
        return calc != null ? calc.getUnladenCycleTime(inTrolley, inMove) :
                super.getUnladenCycleTime(inTrolley, inMove);
    }

    public int getAlternativeLadenCycleTime(IQcMove inMove) {
        IQcMoveTimeCalculator calc = findFirstApplicableCalculator(inMove);
        return calc != null ? calc.getAlternativeLadenCycleTime(inMove) :
                super.getAlternativeLadenCycleTime(inMove);
    }

    /**
     * Takes only a flow and no move, so there is nothing to match against the predicates.
     */
    @Override
    public int getPlatformTransitionTime(QcMoveFlow inMoveFlow) {
        return super.getPlatformTransitionTime(inMoveFlow);
    }

    // member variables
    final List<DecoratedQcMoveTimeCalculator> _nestedCalculators = new LinkedList<DecoratedQcMoveTimeCalculator>();

    /**
     * Pairs a nested calculator with the predicate that decides which moves it handles; both
     * references are fixed at construction.
     */
    private static class DecoratedQcMoveTimeCalculator {
        private DecoratedQcMoveTimeCalculator(@NotNull IQcMoveTimeCalculator inMoveTimeCalculator,
                                              @NotNull Predicate<IQcMove> inMovePredicate) {
            _moveTimeCalculator = inMoveTimeCalculator;
            _movePredicate = inMovePredicate;
        }

        public IQcMoveTimeCalculator getMoveTimeCalculator() {
            return _moveTimeCalculator;
        }

        public Predicate<IQcMove> getMovePredicate() {
            return _movePredicate;
        }

        final IQcMoveTimeCalculator _moveTimeCalculator;
        final Predicate<IQcMove> _movePredicate;
    }
}
