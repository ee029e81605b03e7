/*
 * Integration tests that build an RTG model for lane A with cranes and outbound TRANSFER_OUT
 * moves. Each test writes the model through the harness, runs the RTG sequencer, then runs the
 * dispatcher and checks which move is dispatched. It then completes the workflow of the dispatched
 * work assignment, runs the dispatcher again and expects every request from that pass to fail. Two
 * tests pair a ready, priority move with a second move whose truck is not ready, and share
 * assertFirstSuccessSecondFail. The third test uses twin carries and a TRANSFER_ZONE arrival
 * config.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.junit.Assert;
import org.junit.Test;

public class RtgDispatchWithoutECN4UpdateSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testSecondMoveInTransit() {
		var inBuilder = RtgModelFactory.newBuilderForLaneA();
		inBuilder.createCrane().coveringEntireBlock("A1");
		// Move 0's truck has already arrived at stack T1 1,1, the stack of its destination, and
		// the move is marked for priority, so this move is expected to be the ready one.
		inBuilder.createOutboundMove()
				.from(inBuilder.coordinate("A1", 1, 1, 1))
				.to(inBuilder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(inBuilder.stack("T1", 1,1))
				.withMarkedForPriority();
		// This move has the same T1 destination, but its truck is still in transit, so the
		// sequencer should count only one of the two moves as ready.
		inBuilder.createOutboundMove()
				.from(inBuilder.coordinate("A1", 1, 2, 1))
				.to(inBuilder.coordinate("T1", 1, 1, 1))
				.withTruckInTransit();
		harness().writeModels(inBuilder);
		assertFirstSuccessSecondFail(inBuilder);
	}


	@Test
	public void testSecondMoveInWrongTp() {
		var inBuilder = RtgModelFactory.newBuilderForLaneA();
		inBuilder.createCrane().coveringEntireBlock("A1");
		inBuilder.createOutboundMove()
				.from(inBuilder.coordinate("A1", 1, 1, 1))
				.to(inBuilder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(inBuilder.stack("T1", 1,1))
				.withMarkedForPriority();
		// Here the second truck has arrived, but at stack T1 10,1 rather than T1 1,1. The shared
		// check still expects exactly one ready move, so this position must not count as ready.
		inBuilder.createOutboundMove()
				.from(inBuilder.coordinate("A1", 1, 2, 1))
				.to(inBuilder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(inBuilder.stack("T1", 10, 1));
		harness().writeModels(inBuilder);
		assertFirstSuccessSecondFail(inBuilder);
	}

	/**
	 * The sequencer must produce 2 TRANSFER_OUT moves with exactly one ready truck, and the
	 * dispatcher must succeed only for move 0. After move 0's work assignment workflow completes,
	 * move 0's carry work instruction must not yet be COMPLETE. A second dispatcher pass must then
	 * produce 2 requests and fail both.
	 */
	private void assertFirstSuccessSecondFail(RtgModelBuilder inBuilder) {
		RtgSequencerResults sequencerResults = runRtgSequencer(inBuilder.getLaneName());
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		Assert.assertEquals(1L, sequencerResults.getModel().getMoves()
				.stream().filter(IRtgMoveCommon::isTruckReadyForTransfer).count());

		IDispatchRequest dispatchRequest = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
		// Matching on the UFV gkey ties the single successful request to move 0, not to the move
		// with the unready truck.
		Assert.assertEquals(inBuilder.move(0).getUfvGkey(), dispatchRequest.getUfvGkey());
		WorkflowExecution.create(harness().getUserForYard(), dispatchRequest.getWaGkey())
				.complete();

		// The entity read runs inside openAndRun so that the work instruction is loaded within an
		// open session.
		session().openAndRun(() -> {
			WorkInstruction truckWi = (WorkInstruction) getHibernateApi().get(WorkInstruction.class, inBuilder.move(0).getCarryWiGkey());
			Assert.assertNotEquals(WiMoveStageEnum.COMPLETE, truckWi.getWiMoveStage());
		});
		// Neither move may dispatch on the second pass: move 0 already has its work assignment
		// completed, and the other move's truck is still not ready.
		runRtgDispatcher().assertDispatchRequestCount(2).assertAllFailed();
	}

	@Test
	public void testFourOutboundMovesWithTzDispatching() {
		// The TZ arrival setting is written together with the lane model below, so the sequencer
		// runs with the value "TRANSFER_ZONE".
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		var inBuilder = RtgModelFactory.newBuilderForLaneA();
		inBuilder.createCrane().coveringEntireBlock("A1");
		inBuilder.createCrane().coveringEntireBlock("A2");
		// Move 0's truck has arrived in pool "Swap", and the next line twins a second carry from
		// block A2 onto it. Together with the second pair this gives 4 moves.
		inBuilder.createOutboundMove()
				.from(inBuilder.coordinate("A1", 1, 1, 1))
				.to(inBuilder.coordinate("T1", 1, 1, 1))
				.withTruckArrivedAt(inBuilder.stack("T1", 1, 1))
				.withTruckPool("Swap");
		inBuilder.createTwinCarryWithPrevious().from(inBuilder.coordinate("A2", 1, 1, 1));
		// This truck is in the TZ of block T1, not arrived at a stack, and belongs to pool
		// "NoSwap". The sequencer still counts 2 ready moves in total.
		inBuilder.createOutboundMove()
				.from(inBuilder.coordinate("A1", 1, 2, 1))
				.to(inBuilder.coordinate("T1", 1, 1, 1))
				.withTruckInTz(inBuilder.block("T1"))
				.withTruckPool("NoSwap");
		inBuilder.createTwinCarryWithPrevious().from(inBuilder.coordinate("A2", 1, 2, 1));
		harness().writeModels(configModel, inBuilder);

		var sequencerResults = runRtgSequencer(inBuilder.getLaneName());
		sequencerResults.assertMoveCount(4, WaMovePurposeEnum.TRANSFER_OUT);
		Assert.assertEquals(2L, sequencerResults.getModel().getMoves()
				.stream().filter(IRtgMoveCommon::isTruckReadyForTransfer).count());
		// Only 3 requests are expected for the 4 moves, and just one of them succeeds. That
		// success must be move 0, and its carry work instruction must carry move 0's truck name as
		// its CHE short name.
		IDispatchRequest dispatchRequest = runRtgDispatcher().assertDispatchRequestCount(3)
				.assertDispatchRequestSuccessCount(1)
				.getFirstSuccessfulDispatchRequest();
		session().openAndRun(() -> {
			Assert.assertEquals(dispatchRequest.getUfvGkey(), inBuilder.move(0).getUfvGkey());
			WorkInstruction carryWi = getEntity(WorkInstruction.class, inBuilder.move(0).getCarryWiGkey());
			Assert.assertEquals(inBuilder.move(0).getTruck().getTruckName(), carryWi.getWiItv().getCheShortName());
		});

		WorkflowExecution.create(harness().getUserForYard(), dispatchRequest.getWaGkey())
				.complete();
		// Completing move 0's work assignment does not free any other move; the second pass again
		// yields 3 requests, and all of them fail.
		runRtgDispatcher().assertDispatchRequestCount(3).assertAllFailed();
	}

}
