/*
 * Exercises the filter that decides which work-instruction moves the RTG sequencer accepts into
 * its model for lane A. Each test builds a scenario with RtgModelBuilder: a crane covering the
 * whole lane, plus one or more moves with a chosen kind, truck state, estimated move time (EMT)
 * and priority flag. It then writes that model, and sometimes a ConfigModel, through the harness.
 * Next it runs the sequencer on the lane and checks the result: candidate states, truck identity,
 * or the count of moves and trucks in the model. Writing the model must come before running the
 * sequencer, since the run reads what was written.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.candidates.RtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

/**
 * Gets the sequencer runner and result helpers from RtgMixin, and the harness, session and logger
 * expectations from BaseN4Test.
 */
public class RtgWiMoveFilterComponentSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * An outbound yard move whose truck has arrived at a transfer point stays in the model
	 * together with its truck.
	 */
	@Test
	public void testYardMoveWithDispatchedTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		ITruck modelTruck = results.getOnlyCandidateMove().getTruck();
		// NO_TRUCK is the sentinel for an unassigned truck, so this proves a real truck was
		// attached to the candidate.
		Assert.assertNotEquals(ITruck.NO_TRUCK, modelTruck);
		// Checks that exactly one truck and one move reach the model, so the truck isn't
		// duplicated per move.
		Assert.assertEquals(1L, results.getModel().getTrucks().size());
		Assert.assertEquals(1L, results.getModel().getMoves().size());
	}

	/**
	 * Without a truck the yard move is still scheduled, but its truck reports that it isn't
	 * dispatched.
	 */
	@Test
	public void testYardMoveWithNoDispatchedTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgMove scheduledMove = results.getOnlyMove();
		Assert.assertFalse(scheduledMove.getTruck().isTruckDispatched());
	}

	/**
	 * Same as the yard case but with RailLoad, showing that rail moves with an arrived truck pass
	 * the filter.
	 */
	@Test
	public void testRailMoveWithDispatchedTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.RailLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		ITruck modelTruck = results.getOnlyCandidateMove().getTruck();
		Assert.assertNotEquals(ITruck.NO_TRUCK, modelTruck);
		Assert.assertEquals(1L, results.getModel().getTrucks().size());
		Assert.assertEquals(1L, results.getModel().getMoves().size());
	}

	/**
	 * A rail load with no truck still becomes a candidate, but its state is EXCLUDED instead of
	 * being dropped before candidate creation.
	 */
	@Test
	public void testRailMoveWithNoDispatchedTruck() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.RailLoad)
				.from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		IRtgCandidateMove candidateMove = results.getOnlyCandidateMove();
		Assert.assertFalse(candidateMove.isTruckDispatched());
		Assert.assertEquals(IRtgCandidateMove.State.EXCLUDED, candidateMove.getState());
	}

	/**
	 * An inbound receival whose truck is only in transit still counts, and its truck enters the
	 * model.
	 */
	@Test
	public void testRoadMoveWithTruckAtIngateStage() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 5, 1, 1))
				.withTruckInTransit();
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.getMoveForContainer(builder.move(0).getContainerId());
		ITruck modelTruck = results.getOnlyCandidateMove().getTruck();
		Assert.assertNotEquals(ITruck.NO_TRUCK, modelTruck);
		Assert.assertEquals(1L, results.getModel().getTrucks().size());
		Assert.assertEquals(1L, results.getModel().getMoves().size());
	}

	/**
	 * Unlike the rail case, a receival with no truck at all yields zero moves in the model.
	 */
	@Test
	public void testRoadMoveWithTruckNotAtIngateStage() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.Receival)
				.to(builder.coordinate("A1", 5, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		Assert.assertEquals(0L, results.getModel().getMoves().size());
	}

	/**
	 * The builder's EMT of "now" is replaced afterward, so the time the sequencer sees is now plus
	 * 14 minutes.
	 */
	@Test
	public void testMoveWithEmtWithinHorizon() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(new Date())
				.from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);
		// Loads the carry work instruction by the gkey the builder recorded and changes its
		// estimated move time inside a session, after the model is written.
		session().openAndRun(() -> ((WorkInstruction) getEntity(WorkInstruction.class, builder.move(0).getCarryWiGkey()))
				.setEstimatedMoveTime(builder.nowPlus(14, TimeUnit.MINUTES)));
		// No MOVE_TIME_SOURCE config or custom horizon is given here, so the single move at +14
		// minutes must pass under the defaults.
		runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
	}

	/**
	 * Four vessel loads have EMTs of +2, +9, +14 and +14 minutes. Only the last of them has no
	 * truck.
	 */
	@Test
	public void testMovesWithEmtWithCustomHorizon() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(2, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(9, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 2, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1));
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(14, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 3, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 3, 1, 1));
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(14, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 4, 1, 1));

		// Makes the quay EMT the move-time source, so the EMTs set on the builder moves are what
		// the filter compares with the horizon.
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(builder, new N4SetupModel[]{configModel});
		RtgSequencerTestConfigProvider testConfigProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
		// Sets a horizon of 10 minutes, which is 600 seconds. Both +14-minute moves fall outside
		// it.
		testConfigProvider.setTimeHorizonSeconds(TimeUnit.MINUTES.toSeconds(10));
		// Only one candidate is excluded, although two moves lie past the horizon. So at least one
		// +14-minute move is still accepted, and the 3 accepted candidates match the 3 moves.
		runRtgSequencer(builder.getLaneName(), testConfigProvider).assertCandidateMoveCount(3, IRtgCandidateMove.State.ACCEPTED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED).assertMoveCount(3);
	}

	/**
	 * An inbound vessel discharge with EMT +17 minutes and no truck produces no moves under the
	 * default horizon.
	 */
	@Test
	public void testMoveWithEmtOutsideHorizon() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withEmt(builder.nowPlus(17, TimeUnit.MINUTES))
				.to(builder.coordinate("A1", 1, 1, 1));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		// The config model is passed first and the builder as an extra model here, the reverse of
		// the other EMT tests.
		harness().writeModels(configModel, new N4SetupModel[]{builder});
		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
	}

	/**
	 * Same as the discharge case, for a rail load with no truck at +17 minutes.
	 */
	@Test
	public void testRailMoveWithNoTrunkWithEmtOutsideHorizon() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.RailLoad)
				.withEmt(builder.nowPlus(17, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 1, 1, 1));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, new N4SetupModel[]{builder});
		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
	}

	/**
	 * Same case for a vessel load, which also ends with zero moves.
	 */
	@Test
	public void testVeslLoadMoveWithNoTruckWithEmtOutsideHorizon() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(17, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 1, 1, 1));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(configModel, new N4SetupModel[]{builder});
		runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
	}

	/**
	 * Two vessel loads from the same slot, both an hour out, differ only in that one is marked for
	 * priority.
	 */
	@Test
	public void testPriorityFetch() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withMarkedForPriority()
				.withEmt(builder.nowPlus(1, TimeUnit.HOURS))
				.from(builder.coordinate("A1", 1, 1, 1));
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.withEmt(builder.nowPlus(1, TimeUnit.HOURS))
				.from(builder.coordinate("A1", 1, 1, 1));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(builder, new N4SetupModel[]{configModel});
		// Exactly one move is scheduled, and the two candidates split into one ACCEPTED and one
		// EXCLUDED.
		runRtgSequencer(builder.getLaneName()).assertMoveCount(1)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED)
				.assertCandidateMoveCount(1, IRtgCandidateMove.State.EXCLUDED);
	}

	/**
	 * A truckless rail load at +15 minutes against a 10-minute horizon must be filtered out
	 * without RtgCandidateMove logging any WARN or ERROR.
	 */
	@Test
	public void testRailMoveIsExcludedTwice() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.withMoveKind(WiMoveKindEnum.RailLoad)
				.withEmt(builder.nowPlus(15, TimeUnit.MINUTES));

		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForTests();
		configProvider.setTimeHorizonSeconds(TimeUnit.MINUTES.toSeconds(10));

		harness().writeModel(builder);
		// The expectation is registered before the run so that any message during sequencing is
		// caught.
		_loggers.expect(RtgCandidateMove.class)
				.withNoMessagesAtLevel(Level.WARN)
				.withNoMessagesAtLevel(Level.ERROR);
		// getOnlyCandidateMove is called for its check that a single candidate exists; the
		// returned move isn't used further.
		runRtgSequencer(builder.getLaneName(), configProvider).getOnlyCandidateMove();
	}


	/**
	 * A rail load with a truck in transit and no EMT is accepted, so dispatch alone is enough.
	 */
	@Test
	public void testRailMoveWithDispatchedTruckWithoutEMT() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.RailLoad)
				.withTruckInTransit()
				.from(builder.coordinate("A1", 1, 1, 1));
		harness().writeModel(builder);

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
	}

	/**
	 * A truckless rail load with EMT +13 minutes is accepted under the default horizon with the
	 * EMT source set. Compare the +17-minute rail case, which yields no moves.
	 */
	@Test
	public void testRailMoveWithNoDispatchedTruckWithEMT() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.RailLoad)
				.withEmt(builder.nowPlus(13, TimeUnit.MINUTES))
				.from(builder.coordinate("A1", 1, 1, 1));
		ConfigModel configModel = new ConfigModel().withConfig(InventoryConfig.MOVE_TIME_SOURCE, "QUAY_COMMANDER_EMT");
		harness().writeModels(builder, new N4SetupModel[]{configModel});
		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
		results.assertCandidateMoveCount(1, IRtgCandidateMove.State.ACCEPTED);
	}
}
