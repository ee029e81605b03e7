/*
 * Checks how hold blocking behaves in an RTG lane through end-to-end tests. Each test builds a
 * lane model with one crane covering the whole lane and writes it through the harness. It then
 * places a UNIT_LOAD hold on a container in its own session and runs the sequencer or dispatcher
 * to check the result. The tests cover a plain vessel load, a move already under way, a stack
 * needing rehandles, and a move with no truck. A last test checks that the system sequencer config
 * includes the hold component.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.units.InventoryTestUtils;

import org.junit.Assert;
import org.junit.Test;

/**
 * tests RTG moves when holds are created on their units
 */

public class RtgHoldComponentAutoRtgSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * A vessel load with an arrived truck and a UNIT_LOAD hold must be the only candidate, blocked
	 * with the hold message key.
	 */
	@Test
	public void testVesselLoadWithHold() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModels(builder);

		// The hold is created only after the model is written, so the sequencer sees it on its
		// next run.
		session().openAndRun(() -> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), move.getContainerId()));

		IRtgCandidateMove candidateMove = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
		Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, candidateMove.getState());
		Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_MOVE_HAS_HOLD, candidateMove.getBlockedReason().getMessageKey());
	}

	/**
	 * A hold placed after the crane has lifted the container still leaves one current move, so a
	 * move already under way stays in place.
	 */
	@Test
	public void testInteractionWithCurrentMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
				.from(builder.coordinate("A1", 1, 1, 2))
				.to(builder.coordinate("T1", 1, 1, 1))
				.assignTo(builder.lastCrane()).writeRtgMoveEntity();
		harness().writeModel(builder);

		IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
		WorkflowExecution execution = execute(request.getWaGkey());
		// Advances the workflow past the container-lifted step before the hold is created.
		execution.advancePast(HandleAscContainerLifted.class);

		session().openAndRun(() -> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), move.getContainerId()));
		runRtgSequencer(builder.getLaneName()).assertCurrentMoveCount(1);
	}

	/**
	 * The held container sits at tier 2 above another container. The expected results are one
	 * blocked candidate, one rehandle move and one intrastack move.
	 */
	@Test
	public void testInteractionWithRehandles() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();

		IRtgMove topMove = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
				.from(builder.coordinate("A1", 1, 1, 2));

		// Intrastack moves are skipped by the hold check, so this move is never blocked by it.
		builder.createIntrastackMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		harness().writeModel(builder);
		session().openAndRun(() -> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), topMove.getContainerId()));

		runRtgSequencer(builder.getLaneName())
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.BLOCKED)
				.assertMoveCount(1, WaMovePurposeEnum.REHANDLE)
				.assertMoveCount(1, WaMovePurposeEnum.INTRASTACK);
	}

	/**
	 * With no truck arrival given, the held move is still blocked, so the hold check does not
	 * depend on truck dispatch.
	 */
	@Test
	public void testInteractionWithTruckNotDispatched() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 2));
		harness().writeModels(builder);

		session().openAndRun(() -> InventoryTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), move.getContainerId()));

		IRtgCandidateMove candidateMove = runRtgSequencer(builder.getLaneName()).getOnlyCandidateMove();
		Assert.assertEquals(IRtgCandidateMove.State.BLOCKED, candidateMove.getState());
	}

	/**
	 * Fails if the system RTG sequencer configuration no longer includes the hold component.
	 */
	@Test
	public void testComponentIsPresentInConfigProvider() {
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForSystem();
		Assert.assertNotNull(configProvider.getComponent(RtgHoldComponent.class));
	}
}
