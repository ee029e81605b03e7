/*
 * Pairs one simulated worker with one candidate move and fixes everything the choice logic needs
 * at construction. The preceding moves come from the precedence tree, and the dependent moves are
 * every model move that has a precedence relation with the candidate. The proposal also stores a
 * copy of the move and the snapshot time. Accessors only read these fields. The idle gap compares
 * the move start, in seconds after the snapshot time, with the worker's current time.
 */
package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

public class BasicProposedAssignment implements IProposedAssignment {

	/**
	 * Proposes the IAscMove to the given ISimWorker, collecting the moves that precede it and the moves that depend on it.
	 */ 	 
	public BasicProposedAssignment( 	 
								ISimWorker inWorker,
								IAscMove inMove,
								IAscProblemSnapshot inSnapshot ) {
		_simWorker = inWorker;

		// The calculator registered under the precedence tree key must be an
		// AscMovePrecedenceTree, or this cast throws ClassCastException.
		AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)inSnapshot.getCalculators().getByName( IPrecedenceTree.NAME_KEY );

		// The lookup result is copied into a new list before it is wrapped, so the exposed
		// collection cannot be changed through this object.
		Collection<IAscMove> myMoves = new LinkedList<IAscMove>( pTree.findAllPrecedingElements( inMove ) );
		_precedingMoves = Collections.unmodifiableCollection( myMoves );

		myMoves = new LinkedList<IAscMove>();
		// Scans every move in the model for each proposal, so building proposals costs time
		// proportional to the number of moves.
		for (IAscMove otherMove : inSnapshot.getModel().getMoves()) {
			if (pTree.hasPrecedenceRelation( inMove, otherMove )) {
				myMoves.add( otherMove );
			}
		}
		_dependentMoves = Collections.unmodifiableCollection( myMoves );

		// The proposal keeps a copy, so getProposedMove and getMoveStep read that copy rather than
		// the move held by the snapshot model.
		_move = AscSchedulerUtils.copySerializableObject( inMove );

		_snapshotTime = inSnapshot.getModel().getSnapshotTime();
	}

	/** {@inheritDoc} */
	@Override
	public ISimWorker getProposedWorker() {
		return _simWorker;
	}

	/** {@inheritDoc} */
	@Override
	public IAscMove getProposedMove() {
		return _move;
	}

	/** {@inheritDoc} */
	@Override
	public Serializable getWorkerGkey() {
		return  _simWorker.getWorkerGkey();
	}

	/** {@inheritDoc} */
	@Override
	public Serializable getMoveGkey() {
		return  _move.getGkey();
	}

	/** {@inheritDoc} */
	@Override
	public Collection<IAscMove> getPrecedingMoves() {
		return _precedingMoves;
	}

	/** {@inheritDoc} */
	@Override
	public Collection<IAscMove> getDependentMoves() {
		return _dependentMoves;
	}

	/** {@inheritDoc} */
	@Override
	public IAscMoveStep getMoveStep( String inOperationType ) {
		return _move.getMoveStep( inOperationType );
	}

	protected int getMoveStartTime() {
		// Example: a move starting 90 seconds after the snapshot time yields 90, and a worker at
		// current time 120 then gives an idle gap of -30.
		return AscSchedulerUtils.getRelativeTimeSeconds( _move.getStartTime(), _snapshotTime );
	}

	/** {@inheritDoc} */
	@Override
	public int getIdleDurationBeforeStart() {
		// Negative when the worker's current time is past the move start. Both values are in
		// seconds, so the gap is returned in seconds.
		return getMoveStartTime() - _simWorker.getCurrentTime();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "BasicProposedAssignment{" +
				"_worker=" + _simWorker.getWorkerGkey() +
				", _move=" + _move.getNameKey() +
				'}';
	}

	private final ISimWorker _simWorker;
	private final IAscMove _move;
	private final Collection<IAscMove> _precedingMoves;
	private final Collection<IAscMove> _dependentMoves;
	private final Date _snapshotTime;

}
