/*
 * Tests how the RTG dispatcher handles truck arrival when CONTROL_RTG_SEQUENCER_TZ_ARRIVAL is set
 * to "TRANSFER_ZONE". Each test builds a lane-A model with one crane covering the whole lane and
 * one move between yard block A1 and transfer block T1. The truck's position is recorded either as
 * a whole block (withTruckInTz) or as an exact coordinate (withTruckArrivedAt). The config and
 * model are written through the harness before the dispatcher runs, and its outcome is checked as
 * one success or as a specific failure key. In every bay-position test, traffic direction is set
 * only after writeModels and before the dispatcher runs.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruckProperties;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

/**
 * Harness, session, entity lookup, dispatcher and sequencer helpers are not declared here; they
 * come through BaseN4Test and RtgMixin.
 */
public class RtgUtrArrivalInTzHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * inInbound chooses the direction: inbound moves from the T1 slot into A1, outbound moves from
	 * A1 onto the T1 slot. inIsTTatTz puts the truck in block T1, which holds the transfer slot,
	 * or in block T2, which does not. Only a truck in T1 lets the dispatch succeed; with T2 every
	 * dispatch request must fail.
	 */
	private void testTZNotArrived(boolean inInbound, boolean inIsTTatTz) {
		int exchangeBay = 5;

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		// Both slots use bay 5, row 1, tier 1, so the transfer slot and the stack slot line up in
		// the same bay.
		ICoordinate tpSlot = builder.coordinate("T1", 5, 1, 1);
		ICoordinate rtgSlot = builder.coordinate("A1", 5, 1, 1);

		ICoordinate fromSlot = inInbound ? tpSlot : rtgSlot;
		ICoordinate toSlot = inInbound ? rtgSlot : tpSlot;

		// Only the block name differs between the two cases, so any change in outcome comes from
		// the truck's block alone.
		IBlock truckLastKnownPosition = builder.findBlockByName(inIsTTatTz ? "T1" : "T2");

		RtgModelBuilder.RtgMoveBuilder moveBuilder = inInbound ? builder.createInboundMove() : builder.createOutboundMove();

		IRtgMove move = moveBuilder.from(fromSlot).to(toSlot).assignTo(builder.lastCrane())
				.withTruckInTz(truckLastKnownPosition).writeRtgMoveEntity();

		// This setting switches the arrival check to the transfer-zone mode that every test in
		// this class exercises.
		ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		// The config and the builder's entities must be persisted before the dispatcher runs,
		// because the dispatcher reads them from the session.
		harness().writeModels(configModel, builder);

		if (inIsTTatTz) {
			runRtgDispatcher().assertOneDispatchSuccess();
			// Entity reads go through an open session, so the check runs inside openAndRun.
			session().openAndRun(() -> {
				// For outbound moves the lift work instruction ends on the truck, so its
				// to-position is expected to carry carriage slot "1". Inbound lifts end in A1 and
				// are not checked here.
				if (!inInbound) {
					WorkInstruction moveWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
					Assert.assertEquals("1", moveWi.getWiToPosition().getPosSlotOnCarriage());
				}
			});
		} else {
			runRtgDispatcher().assertAllFailed();
		}
	}

	/**
	 * Outbound move with the truck in T1: expects one successful dispatch plus the carriage-slot
	 * check.
	 */
	@Test
	public void testOutboundTTInTZNotArrived() {
		testTZNotArrived(false, true);
	}

	/**
	 * Inbound move with the truck in T1: expects one successful dispatch.
	 */
	@Test
	public void testInboundTTInTZNotArrived() {
		testTZNotArrived(true, true);
	}

	/**
	 * Outbound move with the truck in T2: every dispatch request is expected to fail.
	 */
	@Test
	public void testOutboundTTNotInTZ() {
		testTZNotArrived(false, false);
	}

	/**
	 * Inbound move with the truck in T2: every dispatch request is expected to fail.
	 */
	@Test
	public void testInboundTTNotInTZ() {
		testTZNotArrived(true, false);
	}

	/**
	 * First confirms the baseline, where the truck sits in T1 and the sequencer sees it as IN_TZ
	 * and ready. Then the truck's last position is replaced, and the dispatcher must refuse with
	 * TRUCK_NOT_ARRIVED. This shows the failure comes only from the changed position.
	 */
	@Test
	public void testTruckWithoutLastKnownBin() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

		ICoordinate tzPoint = builder.coordinate("T1", 1, 1, 1);

		builder.createCrane().coveringEntireLane();
		IRtgMove move = builder.createInboundMove()
				.from(tzPoint)
				.to(builder.coordinate("A1", 1, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);

		// Runs only the sequencer data provider for the lane, which yields the model the
		// dispatcher would work from, without dispatching anything.
		IRtgModel sequencerResults = runRtgSequencerDataProvider(builder.getLaneName());

		Assert.assertTrue("Truck should be ready for transfer", sequencerResults.getMoves().get(0).isTruckReadyForTransfer());
		// getOnlyElement throws unless there is exactly one truck, so this also asserts the model
		// holds a single truck.
		ITruck modelTruck = Iterables.getOnlyElement(sequencerResults.getTrucks());
		Assert.assertEquals("Truck should be in TZ", ITruckProperties.ArrivalStage.IN_TZ, modelTruck.getTruckArrivalStage());

		// Now set up the edge case where the truck's last position has no known bin
		session().openAndRun(() -> {
			// The truck's gkey is stored on the move's truck under RtgModelBuilder.TT_GKEY and is
			// cast to the key type that getEntity expects.
			Che che = getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
			che.updateCheLastPosition("X:xxxx");
		});

		// The dispatcher runs after the session above has closed, so it sees the updated last
		// position.
		RtgDispatcherResults dispatcherResults = runRtgDispatcher();
		dispatcherResults.assertAllFailed();
		Assert.assertEquals(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED, dispatcherResults.getFirstDispatchRequest().getFailureKey());
	}

	/**
	 * Outbound load to T1 bay 5, with the truck at bay 6 under ascending traffic, so it is one bay
	 * beyond the transfer point in its travel direction. Outbound past-point cases fail with
	 * NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND.
	 */
	@Test
	public void testOutboundUtrPastTpAscending() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		// Every coordinate-based test builds its model through getNewBuilderUniqueBinCode rather
		// than the plain lane-A factory.
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 6, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		// Traffic direction decides which side of bay 5 counts as past. Under ascending traffic
		// bay 6 is past, while under descending traffic bay 4 is.
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Mirrors the ascending case: under descending traffic, bay 4 lies beyond bay 5, so the same
	 * failure key is expected.
	 */
	@Test
	public void testOutboundUtrPastTpDescending() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 4, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.DESCENDING);
		runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Truck exactly at bay 5, the transfer bay, so the dispatch succeeds.
	 */
	@Test
	public void testOutboundUtrAtTp() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Truck at bay 2 under ascending traffic has not yet reached bay 5. Being short of the point
	 * still counts as close enough, and the dispatch succeeds.
	 */
	@Test
	public void testOutboundUtrBeforeTp() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Truck located by block only, in T1, which holds the destination slot, so the dispatch
	 * succeeds without any bay comparison.
	 */
	@Test
	public void testOutboundUtrInCorrectTz() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Truck in block T2 while the destination is in T1. For an outbound move this gives the same
	 * key as the past-point cases.
	 */
	@Test
	public void testOutboundUtrInWrongTz() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T2"))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
	}

	/**
	 * Inbound discharge picked up from T1 bay 5, with the truck at bay 6 under ascending traffic.
	 * Inbound past-point cases report TRUCK_PAST_MOVE, unlike the outbound key for the same
	 * geometry.
	 */
	@Test
	public void testInboundUtrPastTpAscending() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 6, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_PAST_MOVE);
	}

	/**
	 * Descending counterpart: bay 4 is past bay 5, so TRUCK_PAST_MOVE is expected.
	 */
	@Test
	public void testInboundUtrPastTpDescending() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 4, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.DESCENDING);
		runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_PAST_MOVE);
	}

	/**
	 * Truck at the transfer bay itself, so the inbound dispatch succeeds.
	 */
	@Test
	public void testInboundUtrAtTp() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Truck at bay 2, still short of bay 5 under ascending traffic, so the inbound dispatch
	 * succeeds.
	 */
	@Test
	public void testInboundUtrBeforeTp() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Truck in the correct transfer block T1, so the inbound dispatch succeeds.
	 */
	@Test
	public void testInboundUtrInCorrectTz() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T1"))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertOneDispatchSuccess();
	}

	/**
	 * Inbound with the truck in the wrong block T2 fails with TRUCK_NOT_ARRIVED, whereas outbound
	 * in T2 gives NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND.
	 */
	@Test
	public void testInboundUtrInWrongTz() {
		ConfigModel configModel = new ConfigModel()
				.withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		RtgModelBuilder builder = getNewBuilderUniqueBinCode();

		builder.createCrane().coveringEntireLane();
		builder.createInboundMove()
				.withMoveKind(WiMoveKindEnum.VeslDisch)
				.to(builder.coordinate("A1", 5, 1, 1))
				.from(builder.coordinate("T1", 5, 1, 1))
				.withTruckInTz(builder.findBlockByName("T2"))
				.assignTo(builder.lastCrane())
				.writeRtgMoveEntity();

		harness().writeModels(configModel, builder);
		setTrafficDirection(builder, TrafficDirectionEnum.ASCENDING);
		runRtgDispatcher().assertFailureReason(0, ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
	}

	/**
	 * Same lane-A builder as RtgModelFactory.newBuilderForLaneA, with the yard's
	 * useUniqueBinCodeForThisTestSuite option turned on before any coordinates are created.
	 */
	private RtgModelBuilder getNewBuilderUniqueBinCode() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.yard().useUniqueBinCodeForThisTestSuite();
		return builder;
	}
}
