package com.talbero.control.portal.optimization.qc.model;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Builds and stores precedence relations between pairs of moves. A relation is created first, then
 * registered with addPrecedence or addDirectPrecedence.
 */
public interface IQcMoveRelations {
    /**
     * inDuration may be null.
     */
    QcMoveRelation createRelation(IQcMove inMoveA, IQcMove inMoveB, @Nullable Integer inDuration);

    void addPrecedence(QcMoveRelation inMoveRelation);

    /**
     * Same as {@link #addPrecedence(QcMoveRelation)}, but marks the precedence as direct.
     *
     * @param inRelation to be added
     */
    void addDirectPrecedence(QcMoveRelation inRelation);



    List<QcMoveRelation> getPrecedenceRelations();

    List<QcMoveRelation> getDirectPrecedenceRelations();
}
