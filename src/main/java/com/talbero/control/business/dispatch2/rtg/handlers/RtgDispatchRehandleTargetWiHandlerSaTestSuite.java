package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Common tests for setting rehandle targets for story algo.
 */
public class RtgDispatchRehandleTargetWiHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Dispatching an intrastack move whose source has a container on top should first dispatch
	 * that container as a yard shift whose target is the move below it. The intrastack move comes
	 * back only after the shift completes.
	 */
	@Test
	public void testDispatchSimpleRehandle() {
		// Make a yard with a rehandle at bay
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1");
		IRtgMove move = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 5, 1, 1));
		// This container sits at tier 2 directly on the tier-1 move's source, so it must be
		// rehandled before that move can lift.
		RtgModelBuilder.RtgContainer rehandleCntr1 = builder.createContainer(builder.coordinate("A1", 1, 1, 2));

		// Write the model to the database
		harness().writeModel(builder);

		// We should have the cntr1-move, and maybe rehandle2
		runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

		// Run the dispatcher
		RtgDispatcherResults dispatcherResults = runRtgDispatcher();
		IDispatchRequest dispRequest = dispatcherResults.assertOneDispatchSuccess();
		// The first dispatch is expected to be the rehandle, not the intrastack move beneath it.
		Long rehandleWiGkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();

		Assert.assertNotNull("Rehandle WorkInstruction not found!", rehandleWiGkey);

		session().openAndRun(() -> {
			WorkInstruction rehandleWi = HibernateApi.getInstance().get(WorkInstruction.class, rehandleWiGkey);
			Assert.assertEquals("Rehandle WorkInstruction had wrong move kind!", WiMoveKindEnum.YardShift, rehandleWi.getWiMoveKind());
			Assert.assertNotNull("Rehandle WorkInstruction does not have the shift target set!", rehandleWi.getWiYardShiftTargetWi());

			// one in DispatchRequest, one in carry.  Carry emptied without movecomplete test
			UnitFacilityVisit ufv = (UnitFacilityVisit)getEntity(UnitFacilityVisit.class, rehandleCntr1.getUfvGkey());
			// The rehandled container is expected to hold exactly one current work instruction
			// here.
			Assert.assertEquals("unexpected number of work instructions", 1L, ufv.getCurrentWiList().size());
		});

		// Complete the rehandle move
		completeDispatchedMove(dispRequest);

		// Now we should get the remaining intrastack move
		runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

		// We should be able to dispatch the intrastack move
		dispRequest = runRtgDispatcher().assertOneDispatchSuccess();

		// Let the move continue to completion
		session().openAndRun(() -> {
			// no carry in slot till completeDispatchedMove
			UnitFacilityVisit ufv = (UnitFacilityVisit)getEntity(UnitFacilityVisit.class, move.getUfvGkey());
			// The intrastack container likewise holds a single current work instruction before its
			// move is completed.
			Assert.assertEquals("unexpected number of work instructions", 1L, ufv.getCurrentWiList().size());
		});

		completeDispatchedMove(dispRequest);
	}

	/**
	 * Calls the handler directly with mocks. The rehandle at tier 2 sits between outbound lifts at
	 * tiers 1 and 3, and the target must be the tier-1 lift beneath it, not the tier-3 lift above.
	 */
	@Test
	public void testRehandleBelowOutboundWi() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		// Create the two outbound moves.
		IRtgMove tier1Move = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit();
		builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 3)).to(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit();

		builder.createContainer(builder.coordinate("A1", 1, 1, 2)); // Rehandle

		harness().writeModel(builder);
		Long stackGkey = builder.yard().getStackGkey("A1", 1, 1);
		Long rehandleTier = 2L;

		IDispatchContext context = EasyMock.createMock(IDispatchContext.class);
		IDispatchRequest request = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(context.getDispatchRequest()).andReturn(request).anyTimes();
		// Only need origin set for this test. Not dest
		EasyMock.expect(request.getMoveOriginStackGkey()).andReturn(stackGkey).anyTimes();
		// Tier 2 matches the rehandle container created above.
		EasyMock.expect(request.getMoveOriginTier()).andReturn(rehandleTier).anyTimes();
		// Recorded before replay, so the handler must store exactly this lift WI gkey under
		// REHANDLE_TARGET_WI.
		request.putValue(RtgKeys.REHANDLE_TARGET_WI, tier1Move.getLiftWiGkey());
		EasyMock.expectLastCall();
		// After replay, any call not recorded on these default mocks fails the test, and verify
		// fails if the recorded putValue never happened.
		EasyMock.replay(context, request);

		session().openAndRun(() -> {
			RtgDispatchRehandleTargetWiHandler handler = new RtgDispatchRehandleTargetWiHandler();
			handler.setDispatchContext(context);
			handler.process();
		});
		EasyMock.verify(context, request);

	}

	/**
	 * With moves at tiers 1 and 2 under the container at tier 3, the rehandle target must be the
	 * tier-2 move directly beneath it, not the lower one.
	 */
	@Test
	public void testDispatchRehandleWithTwoMovesBelowRehandle() {
		// Make a yard with a rehandle at bay
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireBlock("A1");
		builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 5, 1, 1));
		IRtgMove topMove = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 2)).to(builder.coordinate("A1", 5, 1, 2));
		RtgModelBuilder.RtgContainer rehandleCntr1 = builder.createContainer(builder.coordinate("A1", 1, 1, 3));

		// Write the model to the database
		harness().writeModel(builder);

		// We should have the cntr1-move, and maybe rehandle2
		runRtgSequencer(builder.getLaneName()).assertMoveCount(3);

		// Run the dispatcher
		RtgDispatcherResults dispatcherResults = runRtgDispatcher();
		IDispatchRequest dispRequest = dispatcherResults.getOnlyDispatchRequest();
		Long rehandleWiGkey = dispatcherResults.getDispatchRequests().get(0).getWiGkey();

		Assert.assertNotNull("Rehandle WorkInstruction not found!", rehandleWiGkey);

		session().openAndRun(() -> {
			WorkInstruction rehandleWi = HibernateApi.getInstance().get(WorkInstruction.class, rehandleWiGkey);
			Assert.assertEquals("Rehandle WorkInstruction had wrong move kind!", WiMoveKindEnum.YardShift, rehandleWi.getWiMoveKind());
			Assert.assertNotNull("Rehandle WorkInstruction does not have the shift target set!", rehandleWi.getWiYardShiftTargetWi());
			Assert.assertEquals("Wrong target WorkInstruction set as target for rehandle!", rehandleWi.getWiYardShiftTargetWi().getWiGkey(),
					topMove.getLiftWiGkey());

			// one in DispatchRequest, one in carry.  Carry emptied without movecomplete test
			UnitFacilityVisit ufv = (UnitFacilityVisit)getEntity(UnitFacilityVisit.class, rehandleCntr1.getUfvGkey());
			Assert.assertEquals("unexpected number of work instructions", 1L, ufv.getCurrentWiList().size());
		});

		// Complete the rehandle move
		completeDispatchedMove(dispRequest);
	}

}
