/*
 * Integration tests for how the RTG sequencer and dispatcher treat paired transfer moves when the
 * sequencer's transfer-zone arrival setting is TRANSFER_POINT or TRANSFER_ZONE. Each test builds a
 * lane model with one crane covering the lane. It adds an inbound or outbound move plus a twin
 * carry, or in two tests one move per lane sharing a truck, and writes model and config through
 * the harness. It then alternates sequencer runs, dispatcher runs and completeDispatchedMove
 * calls, so each cycle works from the yard state left by the move completed before it. Some tests
 * raise the TRKSSQEc parameter to "2" after writing models, and tearDown puts it back to "0".
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Test;

/**
 * Helpers such as session(), harness(), getEntity, runRtgSequencer, runRtgDispatcher and
 * completeDispatchedMove come from BaseN4Test or RtgMixin, and every test calls them in the same
 * order: write models, sequence, dispatch, complete, then sequence again.
 */
public class RtgDispatcherTwinTzArrivalSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Runs after every test, including the ones that never touched the parameter, so a "2" set by
	 * the block-group tests does not reach the next test.
	 */
	@After
	public void tearDown() {
		// Without an active harness there is no session to write through, so the teardown then
		// does nothing.
		if (isHarnessActive()) {
			// The reset goes through openAndRun, the same way the tests set the value, so the
			// write happens inside an open session.
			session().openAndRun(() -> ArgoTestUtil.setTRKSSQEcParameter("0"));
		}
	}

	/**
	 * Baseline for TRANSFER_POINT. It uses the same inbound twin layout as testInboundAtTzSameRow,
	 * but where that test expects both requests to dispatch, this one expects every request to
	 * fail.
	 */
	@Test
	public void testControlInbound() {
		// This config value is the only input that differs from testInboundAtTzSameRow;
		// coordinates, carriage slots and truck placement are identical.
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");

		// Each test starts from a fresh lane A builder, so no model state is shared between tests.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		// A discharge move into A1 (1,1,1) on carriage slot "1" whose truck is already placed in
		// block T1; the twin created next is attached to this move.
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		// The twin goes on slot "3", and its target (1,2,1) differs from the first move's (1,1,1)
		// only in the third argument.
		builder.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.to(builder.coordinate("A1", 1, 2, 1));

		// Config and model must be written before any run, since the sequencer and dispatcher read
		// what this stores.
		harness().writeModels(configModel, builder);

		// Each container of the twin is sequenced as its own move: 2 moves built, 2 TRANSFER_IN
		// counted.
		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		// Under TRANSFER_POINT the dispatcher rejects every request, even though sequencing
		// produced both moves.
		runRtgDispatcher()
				.assertAllFailed();
	}

	/**
	 * Outbound counterpart of testControlInbound: load moves picked from A1 (1,1,1) and (1,2,1),
	 * no carriage slots, and the same all-failed expectation.
	 */
	@Test
	public void testControlOutbound() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_POINT");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 2, 1));

		harness().writeModels(configModel, builder);

		// Two TRANSFER_OUT moves, one per container of the twin.
		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		runRtgDispatcher()
				.assertAllFailed();
	}

	/**
	 * Every TRANSFER_ZONE pair test follows this cycle: both requests dispatch, completing the
	 * first leaves one move for the next sequencer run, and that move then dispatches on its own.
	 */
	@Test
	public void testInboundAtTzSameStack() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		// The twin target (1,1,2) differs from the first move's (1,1,1) only in the last argument.
		builder.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.to(builder.coordinate("A1", 1, 1, 2));

		harness().writeModels(configModel, builder);

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		// Under TRANSFER_ZONE both requests from the first sequencer run succeed.
		RtgDispatcherResults results1 = runRtgDispatcher();
		results1.assertAllSuccess();

		// Only the first request is completed, which is why the rerun below counts 1 move where
		// the first run counted 2.
		completeDispatchedMove(results1.getFirstDispatchRequest());

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		// The variable is reused for the second run, which should yield a single successful
		// request for the remaining twin.
		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		// getOnlyDispatchRequest fits here because this run produces just one request.
		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/**
	 * Outbound same-stack case. The first move picks from (1,1,2) and its twin from (1,1,1), the
	 * reverse of the coordinates used by the inbound test.
	 */
	@Test
	public void testOutboundAtTzSameStack() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 2))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 1, 1));

		harness().writeModels(configModel, builder);

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults results1 = runRtgDispatcher();
		results1.assertAllSuccess();

		completeDispatchedMove(results1.getFirstDispatchRequest());

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/**
	 * Same coordinates as testControlInbound; here the TRANSFER_ZONE config turns the all-failed
	 * outcome into two successes.
	 */
	@Test
	public void testInboundAtTzSameRow() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.to(builder.coordinate("A1", 1, 2, 1));

		harness().writeModels(configModel, builder);

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults results1 = runRtgDispatcher();
		results1.assertAllSuccess();

		completeDispatchedMove(results1.getFirstDispatchRequest());

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/**
	 * Outbound mirror of testInboundAtTzSameRow, with the twin picked from (1,2,1).
	 */
	@Test
	public void testOutboundAtTzSameRow() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 2, 1));

		harness().writeModels(configModel, builder);

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults results1 = runRtgDispatcher();
		results1.assertAllSuccess();

		completeDispatchedMove(results1.getFirstDispatchRequest());

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/**
	 * The twin target (2,1,1) differs from the first move's (1,1,1) only in the second argument.
	 */
	@Test
	public void testInboundAtTzSameBlock() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.to(builder.coordinate("A1", 2, 1, 1));

		harness().writeModels(configModel, builder);

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults results1 = runRtgDispatcher();
		results1.assertAllSuccess();

		completeDispatchedMove(results1.getFirstDispatchRequest());

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/**
	 * Outbound mirror of the previous test, picking from (1,1,1) and (2,1,1).
	 */
	@Test
	public void testOutboundAtTzSameBlock() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 2, 1, 1));

		harness().writeModels(configModel, builder);

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults results1 = runRtgDispatcher();
		results1.assertAllSuccess();

		completeDispatchedMove(results1.getFirstDispatchRequest());

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/**
	 * The twin target is in block A2 while the first move stays in A1. The TRKSSQEc parameter is
	 * raised to "2", and the truck is moved between the two dispatch cycles.
	 */
	@Test
	public void testInboundAtTzSameBlockGroup() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.withSlotOnCarriage("3")
				.to(builder.coordinate("A2", 1, 1, 1));

		harness().writeModels(configModel, builder);
		// This is set after writeModels and in its own session; tearDown restores "0" afterwards.
		session().openAndRun(() -> ArgoTestUtil.setTRKSSQEcParameter("2"));

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_IN);

		RtgDispatcherResults results1 = runRtgDispatcher();
		// This inbound case expects one successful request in the first run, while the outbound
		// block-group test expects every request to succeed at this point.
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());

		//Since the truck is considered available now at a different block, the other move should be selected, and not as a neighbor when partial chase is set to 2.
		ITruck truck = builder.move(1).getTruck();
		// Moves the truck of move(1), the twin, to (2,1,1) in block T2, but only in the builder's
		// model.
		truck.setTruckPosition(builder.coordinate("T2", 2, 1, 1));

		// The stored Che record is updated as well, inside an open session, so it matches the
		// model's T2 placement before the sequencer runs again.
		session().openAndRun(() -> {
			// The Che is found through the gkey resource kept on the truck under
			// RtgModelBuilder.TT_GKEY.
			Che che = getEntity(Che.class, truck.findResource(RtgModelBuilder.TT_GKEY));
			// A BASIC20 yard position in block T2 of the thread's yard, matching the block used
			// for the model coordinate above.
			LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T2", null, EquipBasicLengthEnum.BASIC20, true);
			che.setCheLastKnownLocPos(yardPosition);
		});

		// One TRANSFER_IN move remains after the first was completed.
		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	@Test
	public void testOutboundAtTzSameBlockGroup() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A2", 1, 1, 1));

		harness().writeModels(configModel, builder);
		session().openAndRun(() -> ArgoTestUtil.setTRKSSQEcParameter("2"));

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

		RtgDispatcherResults results1 = runRtgDispatcher();
		// Both requests succeed here, unlike the single success asserted in the inbound
		// block-group test.
		results1.assertAllSuccess();

		completeDispatchedMove(results1.getFirstDispatchRequest());

		//Since the truck is considered available now at a different block, the other move should be selected, and not as a neighbor when partial chase is set to 2.
		ITruck truck = builder.move(1).getTruck();
		// Same relocation as the inbound version: the builder's model first, then the stored Che
		// record in the session below.
		truck.setTruckPosition(builder.coordinate("T2", 2, 1, 1));

		session().openAndRun(() -> {
			Che che = getEntity(Che.class, truck.findResource(RtgModelBuilder.TT_GKEY));
			LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "T2", null, EquipBasicLengthEnum.BASIC20, true);
			che.setCheLastKnownLocPos(yardPosition);
		});

		runRtgSequencer(builder.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		results1 = runRtgDispatcher();
		results1.assertOneDispatchSuccess();

		completeDispatchedMove(results1.getOnlyDispatchRequest());
	}

	/** One of the two imminent moves sharing a truck should fail to dispatch; the second move should dispatch successfully
	 *  once the first has been completed.
	 * */
	@Test
	public void testInboundAtTzDifferentBlockGroup() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		// Lane A keeps a move with a truck in T1; lane B gets its own builder and crane, and both
		// are written together later.
		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane()
				.coveringEntireLane();

		// A second lane builder, so the two moves sit in separate lanes with separate cranes.
		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane()
				.coveringEntireLane();


		// The built move is kept so that its truck can be handed to lane B's move.
		IRtgMove move1 = builderA.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("1")
				.to(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		// Lane B's move reuses move1's truck instead of getting its own, so the two lanes' moves
		// depend on one truck.
		builderB.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.withSlotOnCarriage("3")
				.to(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		// Both builders go into a single write, so one dispatcher run later sees both lanes.
		harness().writeModels(configModel, builderA, builderB);
		session().openAndRun(() -> ArgoTestUtil.setTRKSSQEcParameter("2"));

		// Sequencing runs per lane, and each lane counts its single move.
		runRtgSequencer(builderA.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		runRtgSequencer(builderB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		// A single dispatcher run covers both lanes. The assertions fix the split at one success
		// and one failure but do not say which lane's request wins.
		RtgDispatcherResults results2 = runRtgDispatcher();
		results2.assertDispatchRequestSuccessCount(1);
		results2.assertDispatchRequestFailedCount(1);


		//This move should have got dispatched successfully.
		completeDispatchedMove(results2.getOnlySuccessfulDispatchRequest());

		//Since the truck is considered available now at a different block, the other move should be selected, and not as a neighbor when partial chase is set to 2.
		ITruck truck = builderB.move(0).getTruck();
		// The truck read from lane B's move(0) is the same shared truck; it is placed at (2,1,1)
		// in block BT, and its Che record below gets the matching yard position.
		truck.setTruckPosition(builderB.coordinate("BT", 2, 1, 1));

		// Like the same-block-group tests, the stored Che position is changed in an open session
		// so it agrees with the model.
		session().openAndRun(() -> {
			Che che = getEntity(Che.class, truck.findResource(RtgModelBuilder.TT_GKEY));
			LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "BT", null, EquipBasicLengthEnum.BASIC20, true);
			che.setCheLastKnownLocPos(yardPosition);
		});

		// Only lane B is sequenced again, because its move is the one still waiting.
		runRtgSequencer(builderB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

		// This run checks only that one request succeeds; failures are not counted.
		results2 = runRtgDispatcher();
		results2.assertDispatchRequestSuccessCount(1);

		//Second move should also have got dispatched successfully

		IDispatchRequest secondMove = results2.getFirstSuccessfulDispatchRequest();
		// The second completion finishes the shared truck's work in both lanes.
		completeDispatchedMove(secondMove);
	}
	/** One of the two imminent moves sharing a truck should fail to dispatch; the second move should dispatch successfully
	 *  once the first has been completed.
	 * */
	@Test
	public void testOutboundAtTzDifferentBlockGroup() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builderA = RtgModelFactory.newBuilderForLaneA();
		builderA.createCrane()
				.coveringEntireLane();

		RtgModelBuilder builderB = RtgModelFactory.newBuilderForLaneB();
		builderB.createCrane()
				.coveringEntireLane();


		// Same shared-truck setup as the inbound test, with load moves picked from A1 and BB.
		IRtgMove move1 = builderA.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builderA.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builderA.findBlockByName("T1"));

		// Lane B's load move is again given move1's truck.
		builderB.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builderB.coordinate("BB", 1, 1, 1))
				.withTruck(move1.getTruck());

		harness().writeModels(configModel, builderA, builderB);
		session().openAndRun(() -> ArgoTestUtil.setTRKSSQEcParameter("2"));

		runRtgSequencer(builderA.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		runRtgSequencer(builderB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// As in the inbound version, the shared truck allows one success and one failure in this
		// run.
		RtgDispatcherResults results2 = runRtgDispatcher();
		results2.assertDispatchRequestSuccessCount(1);
		results2.assertDispatchRequestFailedCount(1);


		//This move should have got dispatched successfully.
		completeDispatchedMove(results2.getOnlySuccessfulDispatchRequest());

		//Since the truck is considered available now at a different block, the other move should be selected, and not as a neighbor when partial chase is set to 2.
		ITruck truck = builderB.move(0).getTruck();
		// The shared truck is placed in block BT at (2,1,1) before lane B is sequenced again.
		truck.setTruckPosition(builderB.coordinate("BT", 2, 1, 1));

		session().openAndRun(() -> {
			Che che = getEntity(Che.class, truck.findResource(RtgModelBuilder.TT_GKEY));
			LocPosition yardPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "BT", null, EquipBasicLengthEnum.BASIC20, true);
			che.setCheLastKnownLocPos(yardPosition);
		});

		runRtgSequencer(builderB.getLaneName())
				.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

		// Again, only a success count of 1 is asserted for the remaining lane B move.
		results2 = runRtgDispatcher();
		results2.assertDispatchRequestSuccessCount(1);

		//Second move should also have got dispatched successfully

		IDispatchRequest secondMove = results2.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(secondMove);



	}

	/**
	 * Two twin pairs in A1. The first pair, with its truck in T1, picks from (1,1,1) and (2,1,1).
	 * The second pair, with its truck in transit, picks from (2,1,2) and (1,1,2), each sharing its
	 * first three arguments with one of the first pair's coordinates.
	 */
	@Test
	public void testOutboundAtTzSameStackWithSwap() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane()
				.coveringEntireLane();

		IRtgCandidateMove moveA = EasyMock.createMock("moveA", IRtgCandidateMove.class);

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"));

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 2, 1, 1));

		// The second pair starts with its truck in transit rather than placed in a transfer-zone
		// block.
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 2, 1, 2))
				.withTruckInTransit();

		builder.createTwinCarryWithPrevious()
				.from(builder.coordinate("A1", 1, 1, 2));

		// Unlike the block-group tests, the TRKSSQEc parameter is left as it is here.
		harness().writeModels(configModel, builder);

		// The four moves are sequenced as 2 TRANSFER_OUT and 2 REHANDLE.
		RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
		RtgDispatcherResults dispatcherResults = runRtgDispatcher();
		// In the first run exactly one request succeeds and none fail, so the remaining moves
		// produce no failed request.
		dispatcherResults.assertDispatchRequestSuccessCount(1);
		dispatcherResults.assertDispatchRequestFailedCount(0);
		// Completing this request is what lets the next cycle go ahead.
		completeDispatchedMove(dispatcherResults.getFirstDispatchRequest());

		// After one completion the sequencer still reports 2 TRANSFER_OUT and 2 REHANDLE.
		sequencerResults = runRtgSequencer(builder.getLaneName());
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
		dispatcherResults = runRtgDispatcher();
		// Again a single request dispatches successfully.
		dispatcherResults.assertOneDispatchSuccess();

		// The second completion is followed by a third sequencer run with the same counts.
		completeDispatchedMove(dispatcherResults.getOnlyDispatchRequest());
		sequencerResults = runRtgSequencer(builder.getLaneName());
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
		sequencerResults.assertMoveCount(2, WaMovePurposeEnum.REHANDLE);
		// The counts stay at 2 and 2, but this third dispatcher run is expected to produce no
		// successful request.
		dispatcherResults = runRtgDispatcher();
		dispatcherResults.assertDispatchRequestSuccessCount(0);
	}

}
