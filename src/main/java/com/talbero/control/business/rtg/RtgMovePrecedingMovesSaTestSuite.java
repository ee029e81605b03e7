package com.talbero.control.business.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.solver.IProblemSolver;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

/**
 * This class will hammer the RTG model to persist preceding moves.
 */
public class RtgMovePrecedingMovesSaTestSuite extends BaseN4Test implements RtgMixin {
	/**
	 * This unit test intends to verify the persisting preceding moves feature.
	 * <p>
	 * Put 3 moves into a precedence model: 1 precedes 2; 1 and 2 precede 3.
	 * Write out those moves's preceding information to DB; and verify it.
	 * Delete 1st entity from DB; write the remaining 2 moves to DB again; and verify it.
	 */
	@Test
	@SuppressWarnings("CHECKSTYLE")
	public void testWritingPrecedingMoves() throws Exception {

		// Make the model.
		RtgModelBuilder builder1 = RtgModelFactory.createIntrastackMoves(3);

		// This is really the whole point: to have a precedence model.
		IRtgMove move1 = builder1.move(0);
		IRtgMove move2 = builder1.move(1);
		IRtgMove move3 = builder1.move(2);
		harness().writeModel(builder1);

		// Relations are added after writeModel. They reach the preceding-moves column only when
		// the status handler writes.
		PrecedenceModel<IRtgMove> precedence = builder1.getPrecedenceModel();
		precedence.addPrecedenceRelation(move1, move2, "NO_OVERSTOW");
		precedence.addPrecedenceRelation(move1, move3, "NO_OVERSTOW");
		precedence.addPrecedenceRelation(move2, move3, "NO_OVERSTOW");

		// Write entities for those moves based on the model.
		BaseRtgSequencerStatusHandler statusHandler1 = createWiredStatusHandler();
		// The field is set directly so the handler writes this builder's moves and precedence
		// model.
		statusHandler1._model = builder1;

		session().openAndRun(() -> {
			// Write precedence information in rtgmove_preceding_moves column.
			statusHandler1.writeRtgMovesInTransaction();
		});

		BaseRtgSequencerStatusHandler statusHandler2 = createWiredStatusHandler();
		statusHandler2._model = builder1;

		session().openAndRun(() -> {
			// Verify the very preceding information.
			// Move 1.
			assertNoPrecedingMoves(move1);

			RtgMove move = (RtgMove) getEntity(RtgMove.class, move1.getRtgMoveGkey());
			Assert.assertNotNull(move);
			Long move1Gkey = move.getRtgmoveGkey();
			Assert.assertNotNull(move1Gkey);
			String move1PrecedingMoves = move.getRtgmovePrecedingMoves();
			// Move 1 has no predecessors, so its column is blank.
			Assert.assertTrue(StringUtils.isBlank(move1PrecedingMoves));

			// Move 2.
			RtgMove rtgMove2 = (RtgMove) getEntity(RtgMove.class, move2.getRtgMoveGkey());
			Assert.assertNotNull(rtgMove2);
			Long move2Gkey = rtgMove2.getRtgmoveGkey();
			Assert.assertNotNull(move2Gkey);
			String move2PrecedingMoves = rtgMove2.getRtgmovePrecedingMoves();
			Assert.assertNotNull(move2PrecedingMoves);
			// Move 2's column holds move 1's gkey as a plain decimal string.
			Assert.assertEquals(move1Gkey.toString(), move2PrecedingMoves);

			// Move 3.
			RtgMove move3Entity = (RtgMove) getEntity(RtgMove.class, move3.getRtgMoveGkey());
			Assert.assertNotNull(move3Entity);
			Assert.assertNotNull(move3Entity.getRtgmoveGkey());
			String move3PrecedingMoves = move3Entity.getRtgmovePrecedingMoves();
			Assert.assertNotNull(move3PrecedingMoves);

			// Move 3 lists both gkeys separated by a comma, in either order, e.g. "11,12" or
			// "12,11".
			String expected12 = move1Gkey.toString() + ",";
			expected12 += move2Gkey.toString();
			String expected21 = move2Gkey.toString() + ",";
			expected21 += move1Gkey.toString();
			Assert.assertTrue(move3PrecedingMoves.equals(expected12) || move3PrecedingMoves.equals(expected21));
		});

		session().openAndRun(() -> {
			// Delete move 1's entity from database.
			RtgMove rtgMove = (RtgMove) getEntity(RtgMove.class, move1.getRtgMoveGkey());
			// Deleting move 1 leaves moves 2 and 3 with stored references to it.
			getHibernateApi().delete(rtgMove, true);
		});

		// Create a new model with moves 2, 3.
		RtgModelBuilder builder2 = RtgModelFactory.newBuilderForLaneA();
		builder2.createCrane().coveringEntireLane();
		harness().writeModel(builder2);

		builder2.addMove(move2);
		builder2.addMove(move3);

		BaseRtgSequencerStatusHandler statusHandler3 = createWiredStatusHandler();
		statusHandler3._model = builder2;

		session().openAndRun(() -> {
			// Write moves.
			statusHandler3.writeRtgMovesInTransaction();

			// Move 2.
			assertNoPrecedingMoves(move2);

			// Move 3.
			assertNoPrecedingMoves(move3);
		});
	}

	/**
	 * Assert rtg move has no preceding moves.
	 *
	 * @param inRtgMove - IRtgMove instance to check
	 */
	private void assertNoPrecedingMoves(@NotNull final IRtgMove inRtgMove) {
		RtgMove move = (RtgMove) getEntity(RtgMove.class, inRtgMove.getRtgMoveGkey());
		Assert.assertNotNull(move);
		Long moveGkey = move.getRtgmoveGkey();
		Assert.assertNotNull(moveGkey);
		String move1PrecedingMoves = move.getRtgmovePrecedingMoves();
		Assert.assertTrue(StringUtils.isBlank(move1PrecedingMoves));
	}

	/**
	 * This will tests handling moves with "STACKED_ON_TOP" precedence relationships priority.
	 */
	@Test
	@SuppressWarnings("CHECKSTYLE")
	public void testStackedOnTop() {
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);

		IRtgMove move1 = builder.move(0);
		IRtgMove move2 = builder.move(1);

		harness().writeModel(builder);

		PrecedenceModel<IRtgMove> precedence = builder.getPrecedenceModel();
		precedence.addPrecedenceRelation(move1, move2, "STACKED_ON_TOP");

		BaseRtgSequencerStatusHandler statusHandler = createWiredStatusHandler();
		statusHandler._model = builder;

		// The write must not throw, and neither move gets a preceding-moves value.
		session().openAndRun(() -> {
			// write moves
			statusHandler.writeRtgMovesInTransaction();

			// We should get here without an exception!
			RtgMove rtgMove1 = (RtgMove) getEntity(RtgMove.class, move1.getRtgMoveGkey());
			Assert.assertNotNull(rtgMove1);
			Assert.assertNotNull(rtgMove1.getRtgmoveGkey());
			Assert.assertTrue(StringUtils.isBlank(rtgMove1.getRtgmovePrecedingMoves()));

			RtgMove rtgMove2 = (RtgMove) getEntity(RtgMove.class, move2.getRtgMoveGkey());
			Assert.assertNotNull(rtgMove2);
			Assert.assertNotNull(rtgMove2.getRtgmoveGkey());
			Assert.assertTrue(StringUtils.isBlank(rtgMove2.getRtgmovePrecedingMoves()));
		});
	}

	/**
	 * Builds and wires a sequencer with the test config, then returns its status handler. The
	 * handler's writes depend on that wiring.
	 */
	private BaseRtgSequencerStatusHandler createWiredStatusHandler() {
		IProblemSolver problemSolver = RtgTestUtils.buildRtgSequencer()
				.setSolveContext(new BaseSolveContext())
				.setConfigProvider(RtgTestUtils.getRtgSequencerConfigForTests())
				.buildProblemSolver();
		problemSolver.wireComponents();
		return (BaseRtgSequencerStatusHandler) problemSolver.getSolveStatusHandler();
	}
}
