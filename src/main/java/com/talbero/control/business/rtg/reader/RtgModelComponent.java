/*
 * Builds the RTG model from the candidate moves and other values in the data provider context.
 * doRun runs fixed steps: it marks INCLUDED candidates as ACCEPTED, sets the lane, adds the
 * accepted moves in sorted order, indexes the model's moves, records blocked moves, then copies
 * the precedence relations and illegal assignments that still apply. The order matters:
 * acceptMoves must come before every step that filters on the ACCEPTED state, and
 * copyIllegalAssignments must follow addMovesToModel because it keeps only entries whose move is
 * already in the model.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.yard.business.layout.IBlockGroup;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Produces the RTG model from everything that's in the optimization data context.
 */
public class RtgModelComponent extends AbstractRtgDataProviderComponent {

	private static final Logger LOGGER = Logger.getLogger(RtgModelComponent.class);


	/**
	 * RTG moves in the BLOCKED state, which are <em>not</em> added to the RTG model.
	 */
    public static final TypedKey<List<IRtgMove>> BLOCKED_MOVES = TypedKey.create("blocked moves", List.class).avoidKeyCollisions();

	@Override
	protected void doRun() {
		acceptMoves();
		setLane();
		addMovesToModel();
		setMoveIndex();
		addBlockedMovesToModel();
		copyPrecedenceModel();
		copyIllegalAssignments();
		getRtgModel().putValue(IRtgModel.CLOSE_CRANE_COUNT, 2);
	}

	/** If the move reaches this component in the INCLUDED state we have done all our checks and it's all good. */
	protected void acceptMoves() {
		for (IRtgCandidateMove m : getCandidateMoves(IRtgCandidateMove.State.INCLUDED)) {
			// Only candidates still INCLUDED at this point are changed; states set by earlier
			// components, such as BLOCKED, are left as they are.
			m.setStateAccepted(Level.DEBUG, "move passes all checks");
		}
	}

	protected void setLane() {
		IRtgModel model = (IRtgModel) findResource(IRtgDataProviderContext.RTG_MODEL);
		// RtgLaneComponent's doRun stores this value as the coordinate provider's block group, so
		// that component must run before this one.
		IBlockGroup lane = (IBlockGroup) findResource(IRtgDataProviderContext.RTG_LANE);

		model.setRtgLane(lane);
	}

	protected void addMovesToModel() {
        List<IRtgCandidateMove> moves = getCandidateMoves();
        IRtgModel model = getRtgModel();
		// The sort makes the add order independent of the candidate list order. Moves are compared
		// by carry gkey, then lift gkey, with null gkeys placed last, then container id, then move
		// purpose.
		moves.stream()
			.filter(IRtgCandidateMove.State.ACCEPTED)	// select moves in the ACCEPTED state
			.map(IRtgCandidateMove::getMove) // as moves
			.sorted(COMPARATOR)
			.forEach(model::addMove);
    }

	protected void addBlockedMovesToModel() {
		IRtgModel model = getRtgModel();
		// Blocked moves keep the candidate list order and are never added as model moves. An empty
		// list is still stored when there are none.
		List<IRtgMove> blockedMoves = getCandidateMoves().stream()
			.filter(IRtgCandidateMove.State.BLOCKED)
			.map(IRtgCandidateMove::getMove)
			.collect(Collectors.toList());

		// we always write this value
		model.putValue(BLOCKED_MOVES, blockedMoves);
	}

	protected void copyPrecedenceModel() {
		IRtgModel model = (IRtgModel) findResource(IRtgDataProviderContext.RTG_MODEL);
		@SuppressWarnings("unchecked")
        PrecedenceModel<IRtgCandidateMove> source = (PrecedenceModel<IRtgCandidateMove>) findResource(IRtgDataProviderContext.PRECEDENCE_MODEL);
		// A relation is copied only when both ends are ACCEPTED, once for each of its relation
		// types. An accepted-to-blocked relation is dropped, because its blocked end is not in the
		// model.
		PrecedenceModel<IRtgMove> target = model.getPrecedenceModel();

		// for each original relationship
		for (PrecedenceModel.Relation<IRtgCandidateMove> relation : source.getAllRelations()) {
			// if both moves are valid
			if (relation.getBefore().getState() == IRtgCandidateMove.State.ACCEPTED &&
					relation.getAfter().getState() == IRtgCandidateMove.State.ACCEPTED) {
				// repeat each relationship that should exist in the RTG model
				for (String s : relation.getRelationTypes()) {
					target.addPrecedenceRelation(relation.getBefore().getMove(),relation.getAfter().getMove(), s);
				}
			}
		}
	}

	protected void copyIllegalAssignments() {
		IRtgModel model = (IRtgModel) findResource(IRtgDataProviderContext.RTG_MODEL);
		@SuppressWarnings("unchecked")
		IllegalAssignments<IRtgCandidateMove, IRtgCrane> source = (IllegalAssignments<IRtgCandidateMove, IRtgCrane>) findResource(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS);
		IllegalAssignments<IRtgMove, IRtgCrane> target = model.getIllegalAssignments();

		// The identity set compares by reference, not equals. A move is kept only if getMove
		// returns the same instance that addMovesToModel added, and a crane only if it is one of
		// the model's cranes. Entries for blocked moves or unknown cranes are skipped.
		Set<Object> validObjects = Sets.newIdentityHashSet();
		validObjects.addAll(model.getCranes());
		validObjects.addAll(model.getMoves());

		for (Table.Cell<IRtgCandidateMove, IRtgCrane, Set<String>> cell : source.getTableCells()) {
			IRtgMove move = cell.getRowKey().getMove();
			IRtgCrane crane = cell.getColumnKey();
			if (validObjects.contains(move) && validObjects.contains(crane)) {
				target.addIllegalAssignment(move, crane, cell.getValue());
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("model contains " + target.size() + " illegal assignments");
		}
	}

	@SuppressWarnings("unchecked")
	protected void setMoveIndex() {
		IRtgModel model = getRtgModel();
		// The array holds the model's moves first and the current moves after them, so the current
		// moves take their indices after all planned moves.
		IRtgMove[] jobs = FluentIterable.from(model.getMoves())
				.append(model.getCurrentMoves())
				.toArray(IRtgMove.class);
		IIndexableObject.assignIndex(jobs);

	}

	/**
	 * Comparator used to sort RTG moves. This ensures that repeated calls to the data provider will add the moves in the
	 * same order.
	 */
	public static final Comparator<IRtgMove> COMPARATOR = Comparator
			.comparing(IRtgMove::getCarryWiGkey, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(IRtgMove::getLiftWiGkey, Comparator.nullsLast(Comparator.naturalOrder()))
			.thenComparing(IRtgMoveCommon::getContainerId)
			.thenComparing(IRtgMoveCommon::getWaMovePurpose);

}
