/*
 * Tests that the RTG dispatcher holds back a move whose preceding-moves value names another
 * pending move, and dispatches it once that link is cleared, completed or deleted. Each test
 * writes a yard model through the harness and edits RtgMove entities inside a session. It then
 * runs the dispatcher and checks how many requests failed or succeeded, and which lift WI gkey was
 * dispatched. Most tests start from createTwoPrecedingRtgMoves, where two moves each name the
 * other as preceding, so neither can go first.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * Testing functionality in RtgDispatchPrecedingMovesHandler
 */
public class RtgDispatchPrecedingMovesHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

	private static final Logger LOGGER = Logger.getLogger(RtgDispatchPrecedingMovesHandlerSaTestSuite.class);

	@Test
	public void testNoDispatchForMovesWithPrecedingValues() {
		// Because each move waits on the other, the dispatcher is expected to fail both requests.
		createTwoPrecedingRtgMoves();

		runRtgDispatcher().assertDispatchRequestFailedCount(2);

	}

	@Test
	public void testDispatchBasedOnPrecedingMoveCompletion() {

		RtgModelBuilder builder = createTwoPrecedingRtgMoves();

		// Clearing move 1's preceding value removes only its side of the cycle, so move 1 can
		// dispatch while move 2 still waits on it.
		session().openAndRun(() -> {
			final RtgMove move1Entity = (RtgMove)getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
			move1Entity.setRtgmovePrecedingMoves("");
		});

		IDispatchRequest requestMove1 = runRtgDispatcher().getFirstSuccessfulDispatchRequest();

		//Complete move 1
		completeDispatchedMove(requestMove1);


		// After move 1 completes, two requests are made again but only one may succeed, and it
		// must be move 2's lift.
		IDispatchRequest request = runRtgDispatcher().assertDispatchRequestCount(2).getOnlySuccessfulDispatchRequest();

		//Verify that the second move was dispatched
		Assert.assertEquals("wrong move dispatched", builder.move(1).getLiftWiGkey(), request.getWiGkey());
	}

	@Test
	public void testDispatchBasedOnPrecedingMoveValue() {

		RtgModelBuilder builder = createTwoPrecedingRtgMoves();

		// Here move 2's side is cleared instead while move 1 still waits on move 2, so move 2 is
		// the one expected to succeed.
		session().openAndRun(() -> {
			final RtgMove move2Entity = (RtgMove)getEntity(RtgMove.class, builder.move(1).getRtgMoveGkey());
			move2Entity.setRtgmovePrecedingMoves("");
		});

		IDispatchRequest request = runRtgDispatcher().assertDispatchRequestCount(2).getOnlySuccessfulDispatchRequest();

		//Verify that the second move was dispatched
		Assert.assertEquals("wrong move dispatched", builder.move(1).getLiftWiGkey(), request.getWiGkey());
	}

	@Test
	public void testDispatchBasedOnPrecedingMoveNotExisting() {

		RtgModelBuilder builder = createTwoPrecedingRtgMoves();

		// Deleting move 1 leaves move 2 naming a gkey with no entity behind it; a preceding move
		// that no longer exists is expected not to block dispatch.
		session().openAndRun(() -> {
			final RtgMove move1Entity = (RtgMove) getEntity(RtgMove.class, builder.move(0).getRtgMoveGkey());
			getHibernateApi().delete(move1Entity, true);
		});

		//Dispatch the second move
		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();

		//Verify that the second move was dispatched
		Assert.assertEquals("wrong move dispatched", builder.move(1).getLiftWiGkey(), request.getWiGkey());
	}

	@Test
	public void testRehandle() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// The outbound move has its truck already at T1, and the container created at the next
		// coordinate is expected to need a rehandle, as the purpose asserts below check.
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createContainer(builder.coordinate("A1", 1, 1, 2));
		harness().writeModel(builder);

		RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());

		IRtgMove move1 = sequencerResults.getModel().getMoves().get(0);
		Assert.assertEquals(WaMovePurposeEnum.TRANSFER_OUT, move1.getWaMovePurpose());
		IRtgMove move2 = sequencerResults.getModel().getMoves().get(1);
		Assert.assertEquals(WaMovePurposeEnum.REHANDLE, move2.getWaMovePurpose());
		// The sequenced transfer-out and rehandle moves are made to precede each other, so the
		// next dispatcher run fails both.
		session().openAndRun(() -> {
			final RtgMove move1Entity = (RtgMove) getEntity(RtgMove.class, move1.getRtgMoveGkey());
			move1Entity.setRtgmovePrecedingMoves(move2.getRtgMoveGkey().toString());
			final RtgMove move2Entity = (RtgMove) getEntity(RtgMove.class, move2.getRtgMoveGkey());
			move2Entity.setRtgmovePrecedingMoves(move1.getRtgMoveGkey().toString());
		});

		runRtgDispatcher().assertDispatchRequestFailedCount(2);
		// The rehandled unit is moved to yard slot "A2001A.1" and move 2's origin stack is pointed
		// at the new bin. The mutual preceding values are left in place, yet the following run
		// expects exactly one success, the transfer-out lift.
		session().openAndRun(() -> {
			final UnitFacilityVisit ufv = (UnitFacilityVisit) getEntity(UnitFacilityVisit.class, move2.getUfvGkey());
			LocPosition ufvPosCurrent = ufv.getUfvLastKnownPosition();
			LOGGER.info(ufvPosCurrent);
			ufv.updateYardSlot("A2001A.1");
			final LocPosition ufvPosNew = ufv.getUfvLastKnownPosition();
			Assert.assertNotNull(ufvPosNew);
			Assert.assertNotNull(ufvPosNew.getPosBin());
			final RtgMove move2Entity = (RtgMove) getEntity(RtgMove.class, move2.getRtgMoveGkey());
			move2Entity.setRtgmoveOriginYardStackGkey((Long) ufvPosNew.getPosBin().getPrimaryKey());
		});

		IDispatchRequest request = runRtgDispatcher().assertDispatchRequestCount(2).getOnlySuccessfulDispatchRequest();

		//Verify that the first move was dispatched
		Assert.assertEquals("wrong move dispatched", builder.move(0).getLiftWiGkey(), request.getWiGkey());
	}

	/**
	 * Creates two intrastack moves, writes them, and sets each one's preceding value to the
	 * other's gkey as a string. It returns the builder so tests can fetch move and lift WI gkeys
	 * by index.
	 */
	private RtgModelBuilder createTwoPrecedingRtgMoves() {
		//Create two IA rtg moves
		RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
		final IRtgMove move1 = builder.move(0);
		final IRtgMove move2 = builder.move(1);
		harness().writeModel(builder);

		//Set preceding moves as the two RTG moves preceding one another
		session().openAndRun(() -> {
			final RtgMove move1Entity = (RtgMove) getEntity(RtgMove.class, move1.getRtgMoveGkey());
			move1Entity.setRtgmovePrecedingMoves(move2.getRtgMoveGkey().toString());
			final RtgMove move2Entity = (RtgMove) getEntity(RtgMove.class, move2.getRtgMoveGkey());
			move2Entity.setRtgmovePrecedingMoves(move1.getRtgMoveGkey().toString());
		});
		return builder;
	}
}
