/*
 * Overrides the base precedence hook with the same steps. The predecessor's model move becomes the
 * first member of a new relation and the candidate's model move becomes the second. The relation
 * is then registered in the model's move relations.
 */
package com.talbero.control.business.qc.reader;

import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.portal.optimization.qc.model.IQcMove;
import com.talbero.control.portal.optimization.qc.model.QcMoveRelation;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractPrecedenceRelationComponent extends AbstractQcModelReaderComponent {

    @Override
    protected QcMoveRelation addPrecedenceRelation(@NotNull IQcCandidateMove inCandidate,
                                                   @NotNull IQcCandidateMove inPredecessorCandidate,
                                                   boolean inIsDirectPrecedence) {
        final IQcMove move1 = inPredecessorCandidate.getQcMove();
        final IQcMove move2 = inCandidate.getQcMove();
        QcMoveRelation relation = _model.getMoveRelations().createRelation(move1, move2, null);
        // Direct precedence goes to addDirectPrecedence and every other relation to addPrecedence;
        // the created relation is returned either way.
        if (inIsDirectPrecedence) {
            _model.getMoveRelations().addDirectPrecedence(relation);
        } else {
            _model.getMoveRelations().addPrecedence(relation);
        }
        return relation;
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractPrecedenceRelationComponent.class);
}
