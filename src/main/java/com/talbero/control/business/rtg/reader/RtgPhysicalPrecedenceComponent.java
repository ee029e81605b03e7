/*
 * Adds precedence relations to the shared precedence model for candidate moves in the INCLUDED or
 * BLOCKED state, first stack relations and then overstow relations. Both passes fetch the same
 * model resource and compare every pair of filtered moves, so work grows with the square of the
 * move count.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.framework.util.Predicates;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Creates precedence relationships between {@link IRtgCandidateMove} based on the physical yard topology:
 * a move that starts above another move's start precedes it, and a move that starts where another move ends precedes that move.
 */
public class RtgPhysicalPrecedenceComponent extends AbstractRtgDataProviderComponent {

	/**
	 * A move with no start coordinate fails this test, so isAbove and isOverlap2D are never called
	 * on a null start.
	 */
	protected static final Predicate<IRtgMoveCommon> STARTS_IN_STOWAGE_BLOCK = m -> m.getStartCoordinate() != null && m.getStartCoordinate().isStowageBlock();
	protected static final Predicate<IRtgMoveCommon> HAS_END_COORDINATE = m -> m.getEndCoordinate() != null;

	@Override
	protected void doRun() {
		createStackConstraints();
		createOverstowConstraints();
	}

	protected void createStackConstraints() {
		PrecedenceModel precedence = (PrecedenceModel) findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		// Replacement rehandle moves are dropped only from this stack pass; the overstow pass
		// below keeps them.
		List<IRtgCandidateMove> moves = getCandidateMoves().stream()
		                                                   .filter(IRtgCandidateMove.State.INCLUDED.or(IRtgCandidateMove.State.BLOCKED))
		                                                   .filter(STARTS_IN_STOWAGE_BLOCK)
		                                                   .filter(RtgRehandleComponent.REPLACEMENT_REHANDLE_MOVE.negate()) //Replacement rehandle moves get no stack constraints
		                                                   .collect(Collectors.toList());
		// Each ordered pair is tested in both directions, so three moves give six checks; the
		// identity test skips pairing a move with itself.
		for (IRtgCandidateMove m1 : moves) {
			for (IRtgCandidateMove m2 : moves) {
				if (m1 != m2 && m1.getStartCoordinate().isAbove(m2.getStartCoordinate())) {
					precedence.addPrecedenceRelation(m1, m2, "STACKED_ON_TOP");
				}
			}
		}
	}

	protected void createOverstowConstraints() {
		PrecedenceModel precedence = (PrecedenceModel) findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		List<IRtgCandidateMove> moves = getCandidateMoves().stream()
		                                                   .filter(IRtgCandidateMove.State.INCLUDED.or(IRtgCandidateMove.State.BLOCKED))
		                                                   .collect(Collectors.toList());
		// The two filters are independent, so a move can be on both sides. It pairs with other
		// moves, but the identity test keeps it from pairing with itself.
		for (IRtgCandidateMove m1 : Predicates.filter(moves, STARTS_IN_STOWAGE_BLOCK)) {
			for (IRtgCandidateMove m2 : Predicates.filter(moves, HAS_END_COORDINATE)) {
				if (m1 != m2 && m1.getStartCoordinate().isOverlap2D(m2.getEndCoordinate())) {
					precedence.addPrecedenceRelation(m1, m2, "NO_OVERSTOW");
				}
			}
		}
	}

}
