/*
 * Mocks three moves with gkeys 1, 2 and 3, of which only move 2 is excluded, and a snapshot whose
 * getMoves always returns one real IndexSet. The component is run on it, and the test checks that
 * only gkey 2 was removed. Because the mock returns the same set instance on every call, the moves
 * added through it are the ones the component walks and removes.
 */
package com.talbero.control.business.ash.reader;

import com.google.common.collect.ImmutableList;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;

import junit.framework.TestCase;

import org.easymock.EasyMock;

/**
 * This is a mock session (SA) test suite for {@link DropExcludedMovesComponent}
 *
 *
 */
public class DropExcludedMovesComponentMockSaTestSuite extends TestCase {

	/**
	 * Asserts excluded move is removed from the snapshot
	 */
	public void testDropExcludedMovesComponent() {
		AhtMove move1 = createMockMove(1L, Boolean.TRUE);
		AhtMove move2 = createMockMove(2L, Boolean.FALSE);
		AhtMove move3 = createMockMove(3L, Boolean.TRUE);

		IndexSet<IAhtMove> moves = new IndexSet<IAhtMove>(1);

		AhtProblemSnapshot snapshot = EasyMock.createMock(AhtProblemSnapshot.class);
		// anyTimes is needed because the test, the component's collection pass, each removal and
		// the debug log all call getMoves.
		EasyMock.expect(snapshot.getMoves()).andReturn(moves).anyTimes();

		// Replay must come before the addAll below, because while the mock snapshot is still
		// recording, getMoves would not return the set.
		EasyMock.replay(move1, move2, move3, snapshot);

		snapshot.getMoves().addAll(ImmutableList.of(move1, move2, move3));

		IDropExcludedMovesComponent component = new DropExcludedMovesComponent();
		component.dropExcludedMoves(snapshot);

		// Moves 1 and 3 report as included and must survive; move 2 must be gone.
		assertTrue("Move must be included in the snapshot", snapshot.getMoves().containsKey(1L));
		assertFalse("Move must NOT be included in the snapshot", snapshot.getMoves().containsKey(2L));
		assertTrue("Move must be included in the snapshot", snapshot.getMoves().containsKey(3L));
	}

	private static AhtMove createMockMove(final Long inGkey, final Boolean inIsIncluded) {
		final AhtMove move = EasyMock.createMock(AhtMove.class);
		// getGkey and getMoveGkey return the same value, so the key the component removes by
		// matches the key the assertions look up.
		EasyMock.expect(move.getGkey()).andReturn(inGkey).anyTimes();
		EasyMock.expect(move.getMoveGkey()).andReturn(inGkey).anyTimes();
		// This flag alone decides whether the component drops the move.
		EasyMock.expect(move.isIncluded()).andReturn(inIsIncluded).anyTimes();
		return move;
	}

}
