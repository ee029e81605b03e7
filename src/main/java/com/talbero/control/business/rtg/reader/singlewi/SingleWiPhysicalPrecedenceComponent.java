package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.rtg.reader.RtgPhysicalPrecedenceComponent;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.framework.util.Predicates;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Creates overstow constraints between included or blocked candidate moves: a move starting in a stowage block
 * gets a "NO_OVERSTOW" precedence relation with every other non-rehandle move whose end coordinate overlaps
 * its start coordinate.
 */
public class SingleWiPhysicalPrecedenceComponent extends RtgPhysicalPrecedenceComponent {

    @Override
    public void createOverstowConstraints() {
        PrecedenceModel precedence = findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
        // Only INCLUDED or BLOCKED candidates take part. Moves in other states get no overstow
        // relation.
        List<IRtgCandidateMove> moves = getCandidateMoves()
                .stream()
                .filter(IRtgCandidateMove.State.INCLUDED.or(IRtgCandidateMove.State.BLOCKED))
                .collect(Collectors.toList());

        // This compares every pair, so cost grows with the square of the move count.
        for (IRtgCandidateMove m1 : Predicates.filter(moves, STARTS_IN_STOWAGE_BLOCK)) {
            // Rehandles are never the second move of a relation, even if they end on the start
            // position.
            for (IRtgCandidateMove m2 : Predicates.filter(moves, HAS_END_COORDINATE.and(move -> !WaMovePurposeEnum.REHANDLE.equals(move.getWaMovePurpose())))) {
                // A move can pass both filters, so identity is checked to avoid relating a move to
                // itself. The 2D overlap ignores tier, so any end position over the same footprint
                // counts.
                if (m1 != m2 && m1.getStartCoordinate().isOverlap2D(m2.getEndCoordinate())) {
                    precedence.addPrecedenceRelation(m1, m2, "NO_OVERSTOW");
                }
            }
        }
    }
}
