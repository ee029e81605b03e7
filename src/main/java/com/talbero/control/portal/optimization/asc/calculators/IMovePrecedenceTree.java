package com.talbero.control.portal.optimization.asc.calculators;

import com.talbero.control.portal.optimization.IMove;

import java.util.Collection;

/**
 * This interface represents a directed acyclic graph relationship between move objects.
 */
public interface IMovePrecedenceTree extends IAscCalculator {

    /**
     * Evaluates to "IMovePrecedenceTree", the simple name of this interface.
     */
    static final String NAME_KEY = IMovePrecedenceTree.class.getSimpleName();

    /**
     * @param inMove the move in question
     * @return the moves that must be completed before this move is executed
     */
    Collection<IMove> getAllPrecedingMoves(IMove inMove);

    /**
     * @param inBefore the first move in question (regardless of whether it should be done before the second move)
     * @param inAfter  the second move
     * @return true if the first move must be completed before the second
     */
    boolean hasPrecedenceRelation(IMove inBefore, IMove inAfter);

    /**
     * @return true if adding relations resulted in a loop or cycle to have been detected
     */
    boolean isCycleDetected();
}
