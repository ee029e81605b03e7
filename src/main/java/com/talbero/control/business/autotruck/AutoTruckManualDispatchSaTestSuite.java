package com.talbero.control.business.autotruck;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilder.QcMoveBuilder;
import com.talbero.control.business.craneinventory.builder.QuayCraneInventoryModelBuilderFactory;
import com.talbero.control.testharness.model.WiModel;
import com.talbero.control.testharness.model.WiModel.WiBuilder;
import com.talbero.control.testharness.model.WiModelFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.testharness.YardModel;
import com.talbero.yard.testharness.che.CheBuilder;
import com.talbero.yard.testharness.che.CheModel;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Test;

/**
 * Each test sets up two twin moves, drives the manual ITV dispatch for them and checks three
 * things: the dispatch order, which work instructions share an ITV work assignment, and the
 * carriage slot each one takes. Carriage slot "1" always goes to the move that is dispatched first
 * and "3" to the second, except where the TRK EC parameters below reverse it.
 */
public class AutoTruckManualDispatchSaTestSuite extends BaseAutoTruckTwinTestCase {

	/**
	 * Twin load moves planned from different RTG rows, ascending traffic direction, vessel berthed portside.
	 * The twins are received one at a time (move 1 first, then move 2) and are then delivered
	 * together in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleLoadMoveFromDiffRowsAscending() {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 5);

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		setupTwinTestDataModel(tmdb);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		// Set before the receive dispatch so the dispatcher sees the portside berth when it orders
		// and places the twins.
		updateVesselBerthSide(wi1Gkey, BerthSideTypeEnum.PORTSIDE);

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		// No traffic direction is set in this test. Move 1 is still expected first, which is the
		// same outcome as the explicit ASCENDING case in
		// testTwinFeasibleLoadMovesFromDiffRtgBlocksAscending.
		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi1Gkey);
		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");

		// The previous transfer-out for the first move is completed before its ITV job, which
		// allows the next laden dispatch to go ahead.
		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi1Gkey);

		//complete the first ITV receive job
		completeItvJob(itvReceiveWaGkey1);

		//manually dispatch the ITV for the second move
		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi2Gkey);
		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi2Gkey);

		completeItvJob(itvReceiveWaGkey2);

		// The two separate receives still end in a single laden work assignment carrying both
		// moves, listed in dispatch order.
		performManualLadenItvDispatchInSingleWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin load moves planned from different RTG rows, descending traffic direction, vessel berthed portside.
	 * The twins are received one at a time (move 2 first, then move 1) and are then delivered
	 * together in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleLoadMoveFromDiffRowDescending() {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 5);

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		setupTwinTestDataModel(tmdb);

		// Set after the model is built and before any dispatch, so the first dispatch already sees
		// the descending direction.
		setTrafficDirection(tmdb.getYardModel(), tmdb.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		updateVesselBerthSide(wi1Gkey, BerthSideTypeEnum.PORTSIDE);

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		// With descending traffic the dispatcher reverses the order: move 2 goes first, even
		// though both receive calls pass move 1 before move 2.
		assertWiDispatchOrder(wi1Gkey, 2L);
		assertWiDispatchOrder(wi2Gkey, 1L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi2Gkey);
		assertSlotOnCarriageForPrevWi(wi2Gkey, "1");

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi2Gkey);

		//complete the first ITV receive job
		completeItvJob(itvReceiveWaGkey1);

		//manually dispatch the ITV for the second move
		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertSlotOnCarriageForPrevWi(wi1Gkey, "3");

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi1Gkey);

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi1Gkey);

		completeItvJob(itvReceiveWaGkey2);

		// The arguments are given in dispatch order, so move 2 comes first here.
		performManualLadenItvDispatchInSingleWa(wi2Gkey, wi1Gkey);
	}

	/**
	 * Twin load moves planned from the same RTG row, descending traffic direction, vessel berthed portside.
	 * Both moves are received with one ITV work assignment (move 2 first on the carriage) and
	 * are then delivered together in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleLoadMovesFromSameRowDescending() {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		setupTwinTestDataModel(tmdb);

		setTrafficDirection(tmdb.getYardModel(), tmdb.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		updateVesselBerthSide(wi1Gkey, BerthSideTypeEnum.PORTSIDE);

		// Move 2 and move 1 come from the same row, so one receive work assignment carries both.
		// Under descending traffic move 2 still takes slot 1.
		Long itvReceiveWaGkey = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 2L);
		assertWiDispatchOrder(wi2Gkey, 1L);

		assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi1Gkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi2Gkey, "1");
		assertSlotOnCarriageForPrevWi(wi1Gkey, "3");

		// Both previous transfer-out moves have to be completed before the shared ITV job is
		// completed.
		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi1Gkey);

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi2Gkey);

		completeItvJob(itvReceiveWaGkey);

		performManualLadenItvDispatchInSingleWa(wi2Gkey, wi1Gkey);
	}

	/**
	 * Twin load moves planned from the same RTG row, ascending traffic direction, vessel berthed portside.
	 * Both moves are received with one ITV work assignment (move 1 first on the carriage) and
	 * are then delivered together in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleLoadMovesFromSameRowAscending() {

		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromSameRtgRow();

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		setupTwinTestDataModel(tmdb);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		updateVesselBerthSide(wi1Gkey, BerthSideTypeEnum.PORTSIDE);

		Long itvReceiveWaGkey = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi1Gkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");
		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi1Gkey);

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi2Gkey);

		completeItvJob(itvReceiveWaGkey);

		performManualLadenItvDispatchInSingleWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin load moves planned from different RTG blocks, descending traffic direction, vessel berthed portside.
	 * The twins are received one at a time (move 2 first, then move 1) and are then delivered
	 * together in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleLoadMovesFromDiffRtgBlocksDescending() {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		setupTwinTestDataModel(tmdb);

		setTrafficDirection(tmdb.getYardModel(), tmdb.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		updateVesselBerthSide(wi1Gkey, BerthSideTypeEnum.PORTSIDE);

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 2L);
		assertWiDispatchOrder(wi2Gkey, 1L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi2Gkey);
		assertSlotOnCarriageForPrevWi(wi2Gkey, "1");

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi2Gkey);

		completeItvJob(itvReceiveWaGkey1);

		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi1Gkey);
		assertSlotOnCarriageForPrevWi(wi1Gkey, "3");

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi1Gkey);

		completeItvJob(itvReceiveWaGkey2);

		performManualLadenItvDispatchInSingleWa(wi2Gkey, wi1Gkey);
	}

	/**
	 * Twin load moves planned from different RTG blocks, ascending traffic direction, vessel berthed portside.
	 * The twins are received one at a time; the laden ITV can only be dispatched once both
	 * previous transfer-out moves are complete.
	 */
	@Test
	public void testTwinFeasibleLoadMovesFromDiffRtgBlocksAscending() {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromDiffRtgBlocks();

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		setupTwinTestDataModel(tmdb);

		// The direction is set explicitly here, although the from-rows ascending load test expects
		// the same order without setting it.
		setTrafficDirection(tmdb.getYardModel(), tmdb.getAllBlocks(), TrafficDirectionEnum.ASCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		updateVesselBerthSide(wi1Gkey, BerthSideTypeEnum.PORTSIDE);

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi1Gkey);
		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");

		completeItvJob(itvReceiveWaGkey1);

		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi2Gkey);
		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		completeItvJob(itvReceiveWaGkey2);

		//no laden dispatch while a previous transfer-out move is still open
		assertManualLadenItvDispatchFails();

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi2Gkey);

		// One completed transfer-out is not enough; the dispatch only succeeds once both are done,
		// and the remaining one is completed next.
		assertManualLadenItvDispatchFails();

		completePrevTransferOutMove(tmdb.getCheModel().findOneRtg(), wi1Gkey);

		performManualLadenItvDispatchInSingleWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin load moves with different planned door directions: the twins are detwinned on the manual
	 * receive dispatch, only move 1 is linked to the ITV work assignment and an info message is reported.
	 */
	@Test
	public void testTwinMovesInfeasibleDoorDirection() {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinLoadPlannedFromRtgRows(1, 5);

		QcMoveBuilder mb1 = tmdb.getMoves().get(0)
				.withSlotOnVessel("010201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);

		// Only the planned door direction (FWD against AFT for move 1) differs from the feasible
		// load setups, and that alone makes the twin infeasible here.
		QcMoveBuilder mb2 = tmdb.getMoves().get(1)
				.withSlotOnVessel("030201")
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		setupTwinTestDataModel(tmdb);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		// Checks the twin fields before dispatch, so the not-set assertions further down show that
		// the manual receive did the detwinning.
		assertWiTwinFieldsSet(wi1Gkey, wi2Gkey);

		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		Long itvReceiveWaGkey = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey(), mc);

		// The dispatch keeps the lower-gkey move (move 1) on the work assignment. This check makes
		// sure move 1 really has the lower gkey before the assertions below rely on it.
		TestCase.assertTrue(wi1Gkey < wi2Gkey);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi1Gkey);
		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");

		assertWiTwinFieldsNotSet(wi1Gkey);
		assertWiTwinFieldsNotSet(wi2Gkey);

		// Exactly one message is expected, and it is at INFO level: detwinning does not stop the
		// dispatch, which still returns a work assignment for move 1.
		Assert.assertEquals(1, mc.getMessageCount());

		TestCase.assertTrue(mc.containsMessage(ControlPropertyKeys.DETWINNING_WI_FOR_AUTOTRUCK_MANUAL_DISPATCH));
		TestCase.assertTrue(mc.containsMessageLevel(MessageLevel.INFO));
	}

	/**
	 * Twin inter-block yard moves from the same origin row to the same destination row, with the
	 * TRK EC parameters set to "1", "2": move 1 is placed on carriage slot 1 and move 2 on slot 3.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromSameOrigRowToSameDestRowSetFront() {
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMove();

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		// The yard tests build their own auto truck and replace _agv, which the dispatch helpers
		// use for the ITV gkey.
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		// This ASC is given the "RTG" pool and covers every block, and it is the machine passed to
		// completePrevTransferOutMove later in the test.
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		// Called before the model is written, so the yard bins it creates get codes unique to this
		// test.
		tmdb.getYard().useUniqueBinCodeForThisTest();
		// With these values move 1 lands on carriage slot 1. The next test uses "1", "3" and
		// expects the slots swapped, while the dispatch order stays 1 then 2.
		updateTrkEcParameters("1", "2");
		harness().writeModel(tmdb);

		// The yard is laid out only after the model has been written, and the dispatches depend on
		// that layout.
		layoutYard();

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi1Gkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");
		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		completePrevTransferOutMove(asc, wi1Gkey);

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey);

		performManualLadenItvDispatchInSingleWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin inter-block yard moves from the same origin row to the same destination row, with the
	 * TRK EC parameters set to "1", "3": move 1 is placed on carriage slot 3 and move 2 on slot 1.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromSameOrigRowToSameDestRowSetRear() {
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMove();

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		tmdb.getYard().useUniqueBinCodeForThisTest();
		// Only this second value differs from the previous test, and the carriage slots swap: move
		// 1 goes on slot 3, move 2 on slot 1.
		updateTrkEcParameters("1", "3");
		harness().writeModel(tmdb);

		layoutYard();

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi1Gkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi2Gkey);

		// The dispatch order is still move 1 first, so here the first-dispatched move sits on slot
		// 3, unlike the other tests.
		assertSlotOnCarriageForPrevWi(wi1Gkey, "3");
		assertSlotOnCarriageForPrevWi(wi2Gkey, "1");

		completePrevTransferOutMove(asc, wi1Gkey);

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey);

		performManualLadenItvDispatchInSingleWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin inter-block yard moves from different origin rows to the same destination row, descending
	 * traffic direction: received one at a time (move 2 first), then delivered in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromDiffRowInOriginToSameRowInDestDescending() {
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMoveFromOrToDiffRows(1, 4, 1, 1);

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		YardModel yard = tmdb.getYard().useUniqueBinCodeForThisTest();
		harness().writeModel(tmdb);

		layoutYard();

		// Traffic direction is set after layoutYard, so it applies to the blocks that were just
		// laid out.
		setTrafficDirection(yard, yard.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 2L);
		// Descending traffic puts move 2 first again for these inter-block yard moves, matching
		// the load-move behaviour.
		assertWiDispatchOrder(wi2Gkey, 1L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi2Gkey, "1");

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey1);

		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi1Gkey);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "3");

		completePrevTransferOutMove(asc, wi1Gkey);

		completeItvJob(itvReceiveWaGkey2);

		performManualLadenItvDispatchInSingleWa(wi2Gkey, wi1Gkey);
	}

	/**
	 * Twin inter-block yard moves from different origin rows to the same destination row, ascending
	 * traffic direction: received one at a time (move 1 first), then delivered in a single laden ITV work assignment.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromDiffRowsInOriginToSameRowInDestAscending() {
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMoveFromOrToDiffRows(1, 4, 1, 1);

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		YardModel yard = tmdb.getYard().useUniqueBinCodeForThisTest();
		harness().writeModel(tmdb);

		layoutYard();

		setTrafficDirection(yard, yard.getAllBlocks(), TrafficDirectionEnum.ASCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi1Gkey);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");

		completePrevTransferOutMove(asc, wi1Gkey);

		completeItvJob(itvReceiveWaGkey1);

		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey2);

		performManualLadenItvDispatchInSingleWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin inter-block yard moves from different origin rows to different destination rows, ascending
	 * traffic direction: received one at a time (move 1 first), then delivered in separate laden ITV work assignments.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromDiffRowsInOriginToDiffRowsInDestAscending() {
		// Compared with the previous two tests, only the last two setup arguments differ. The
		// effect is that the laden delivery below uses separate work assignments instead of one.
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMoveFromOrToDiffRows(1, 4, 2, 3);

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		YardModel yard = tmdb.getYard().useUniqueBinCodeForThisTest();
		harness().writeModel(tmdb);

		layoutYard();

		setTrafficDirection(yard, yard.getAllBlocks(), TrafficDirectionEnum.ASCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi1Gkey);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");

		completePrevTransferOutMove(asc, wi1Gkey);

		completeItvJob(itvReceiveWaGkey1);

		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey2);

		// The receives are separate as before, but the moves are now delivered in separate laden
		// work assignments, in dispatch order.
		performManualLadenItvDispatchInSeparateWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin inter-block yard moves from different origin rows to different destination rows, descending
	 * traffic direction: received one at a time (move 2 first), then delivered in separate laden ITV work assignments.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromDiffRowsInOriginToDiffRowsInDestDescending() {
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMoveFromOrToDiffRows(1, 4, 2, 3);

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		YardModel yard = tmdb.getYard().useUniqueBinCodeForThisTest();
		harness().writeModel(tmdb);

		layoutYard();

		setTrafficDirection(yard, yard.getAllBlocks(), TrafficDirectionEnum.DESCENDING);

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey1 = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 2L);
		assertWiDispatchOrder(wi2Gkey, 1L);

		assertTwinsDispatchedSeparately(itvReceiveWaGkey1);
		assertWiLinkedToWa(itvReceiveWaGkey1, wi2Gkey);

		assertSlotOnCarriageForPrevWi(wi2Gkey, "1");

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey1);

		Long itvReceiveWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertTwinsDispatchedSeparately(itvReceiveWaGkey2);
		assertWiLinkedToWa(itvReceiveWaGkey2, wi1Gkey);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "3");

		completePrevTransferOutMove(asc, wi1Gkey);

		completeItvJob(itvReceiveWaGkey2);

		performManualLadenItvDispatchInSeparateWa(wi2Gkey, wi1Gkey);
	}

	/**
	 * Twin inter-block yard moves from the same origin row to different destination rows, ascending
	 * traffic direction: received with one ITV work assignment, then delivered in separate laden ITV work assignments.
	 */
	@Test
	public void testTwinFeasibleYardMovesFromSameRowsInOriginToDiffRowsInDest() {
		// Compared with the different-rows tests, the second setup argument matches the first.
		// That lets the twins share one receive work assignment, although they are still delivered
		// separately.
		WiModel tmdb = WiModelFactory.setupOneTwinInterBlockMoveFromOrToDiffRows(1, 1, 2, 3);

		WiBuilder mb1 = tmdb.getMoves().get(0)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.AFT);
		WiBuilder mb2 = tmdb.getMoves().get(1)
				.withCurrentDoorDirection(DoorDirectionEnum.NORTH)
				.withPlannedDoorDirection(DoorDirectionEnum.FWD);

		CheModel cheModel = tmdb.getCheModel();
		_agv = cheModel.createAutoTruck().withPool("AUTO_TRUCK");
		CheBuilder asc = cheModel.createAsc().coveringEveryBlock().withPool("RTG");
		YardModel yard = tmdb.getYard().useUniqueBinCodeForThisTest();
		harness().writeModel(tmdb);

		layoutYard();

		setTrafficDirection(yard, yard.getAllBlocks(), TrafficDirectionEnum.ASCENDING);

		// Set after layout and traffic direction here, but still before the first dispatch that
		// depends on it.
		updateTrkEcParameters("1", "2");

		Long wi1Gkey = mb1.getWiGkey();
		Long wi2Gkey = mb2.getWiGkey();

		Long itvReceiveWaGkey = performManualTwinItvReceive(wi1Gkey, wi2Gkey, _agv.getCheGkey());

		assertWiDispatchOrder(wi1Gkey, 1L);
		assertWiDispatchOrder(wi2Gkey, 2L);

		assertSlotOnCarriageForPrevWi(wi1Gkey, "1");
		assertSlotOnCarriageForPrevWi(wi2Gkey, "3");

		assertTwinsDispatchedWithOneItvWa(itvReceiveWaGkey);
		assertWiLinkedToWa(itvReceiveWaGkey, wi1Gkey);

		completePrevTransferOutMove(asc, wi1Gkey);

		completePrevTransferOutMove(asc, wi2Gkey);

		completeItvJob(itvReceiveWaGkey);

		// One receive work assignment is followed by separate laden deliveries, so sharing at
		// receive time does not force sharing at delivery.
		performManualLadenItvDispatchInSeparateWa(wi1Gkey, wi2Gkey);
	}

	/**
	 * Twin discharge moves planned to the same RTG row with the same door direction:
	 * after the unladen twins are completed, both moves are delivered with one laden ITV work assignment.
	 */
	@Test
	public void testTwinVslDschPlannedToSameRowSameDoorDirection() throws BizViolation {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToSameRtgRow();

		setupTwinTestDataModel(tmdb);

		// The door directions are set after setupTwinTestDataModel. The DiffDoorDirection test
		// changes only move 2 to FWD and expects the same single delivery work assignment.
		QcMoveBuilder move1 = tmdb.move(0).withCurrentDoorDirection(DoorDirectionEnum.AFT);
		QcMoveBuilder move2 = tmdb.move(1).withCurrentDoorDirection(DoorDirectionEnum.AFT);

		dispatchAndCompleteUnLadenTwins(move1, move2, tmdb.getPowGkey(), tmdb.getQcGKey());

		// After the unladen twins finish, move 1 is on truck position "1" and move 2 on "3". This
		// holds in every discharge test, whatever the traffic direction or parameters.
		assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
		assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

		// The unladen twin dispatch has already given these work instructions an order. Clearing
		// it makes the order asserted below come from the laden dispatch alone.
		resetWiDispatchOrder(move1.getWiGkey());
		resetWiDispatchOrder(move2.getWiGkey());

		Long itvDeliverWaGkey = performManualLadenItvDispatch(_agv.getCheGkey());

		assertWiDispatchOrder(move1.getWiGkey(), 1L);
		assertWiDispatchOrder(move2.getWiGkey(), 2L);

		// The laden delivery takes its from-positions from where the units sit on the truck.
		assertWiFromTpPosition(move1.getWiGkey(), move2.getWiGkey());

		assertTwinsDispatchedWithOneItvWa(itvDeliverWaGkey);
		assertLadenItvDispatchedToWi(itvDeliverWaGkey, move1.getWiGkey());
		assertLadenItvDispatchedToWi(itvDeliverWaGkey, move2.getWiGkey());

	}

	/**
	 * Twin discharge moves planned to the same RTG row with different door directions:
	 * after the unladen twins are completed, both moves are delivered with one laden ITV work assignment.
	 */
	@Test
	public void testTwinVslDschPlannedToSameRowDiffDoorDirection() throws BizViolation {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToSameRtgRow();

		setupTwinTestDataModel(tmdb);

		QcMoveBuilder move1 = tmdb.move(0).withCurrentDoorDirection(DoorDirectionEnum.AFT);
		// Unlike the load tests, a different door direction does not split this discharge twin:
		// both moves are still delivered together below.
		QcMoveBuilder move2 = tmdb.move(1).withCurrentDoorDirection(DoorDirectionEnum.FWD);

		dispatchAndCompleteUnLadenTwins(move1, move2, tmdb.getPowGkey(), tmdb.getQcGKey());

		assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
		assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

		resetWiDispatchOrder(move1.getWiGkey());
		resetWiDispatchOrder(move2.getWiGkey());

		Long itvDeliverWaGkey = performManualLadenItvDispatch(_agv.getCheGkey());

		assertWiDispatchOrder(move1.getWiGkey(), 1L);
		assertWiDispatchOrder(move2.getWiGkey(), 2L);

		assertTwinsDispatchedWithOneItvWa(itvDeliverWaGkey);
		assertLadenItvDispatchedToWi(itvDeliverWaGkey, move1.getWiGkey());
		assertLadenItvDispatchedToWi(itvDeliverWaGkey, move2.getWiGkey());

		assertWiFromTpPosition(move1.getWiGkey(), move2.getWiGkey());

	}

	/**
	 * Twin discharge moves planned to different RTG rows, ascending traffic direction:
	 * the moves are delivered with one laden ITV work assignment each, move 1 first.
	 */
	@Test
	public void testTwinVslDschPlannedToDifferentRtgRowsAscending() throws BizViolation {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);

		setupTwinTestDataModel(tmdb);

		QcMoveBuilder move1 = tmdb.move(0);
		QcMoveBuilder move2 = tmdb.move(1);

		dispatchAndCompleteUnLadenTwins(move1, move2, tmdb.getPowGkey(), tmdb.getQcGKey());

		assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
		assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

		resetWiDispatchOrder(move1.getWiGkey());
		resetWiDispatchOrder(move2.getWiGkey());

		// The first laden dispatch takes only one move because the rows differ. The second move is
		// dispatched only after this job completes.
		Long itvDeliverWaGkey1 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertWiDispatchOrder(move1.getWiGkey(), 1L);
		assertWiDispatchOrder(move2.getWiGkey(), 2L);

		assertLadenItvDispatchedToWi(itvDeliverWaGkey1, move1.getWiGkey());
		assertWiToTpPosSlot(move1.getWiGkey());

		assertTwinsDispatchedSeparately(itvDeliverWaGkey1);

		completeItvJob(itvDeliverWaGkey1);

		Long itvDeliverWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertLadenItvDispatchedToWi(itvDeliverWaGkey2, move2.getWiGkey());
		assertWiToTpPosSlot(move2.getWiGkey());

		// Once each move has been delivered on its own, neither work instruction keeps a carriage
		// slot for a next move.
		assertSlotOnCarriageForNextWi(move1.getWiGkey(), null);

		assertSlotOnCarriageForNextWi(move2.getWiGkey(), null);

	}

	/**
	 * Twin discharge moves planned to different RTG rows, descending traffic direction:
	 * the moves are delivered with one laden ITV work assignment each, move 2 first.
	 */
	@Test
	public void testTwinVslDschPlannedToDifferentRtgRowsDescending() throws BizViolation {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToRtgRows(1, 4);

		setupTwinTestDataModel(tmdb);

		// Descending traffic reverses the delivery order: move 2 is delivered first, even though
		// it sits on truck position "3".
		setTrafficDirection(tmdb.getYardModel(), tmdb.getAllBlocks(), TrafficDirectionEnum.DESCENDING);


		QcMoveBuilder move1 = tmdb.move(0);
		QcMoveBuilder move2 = tmdb.move(1);

		dispatchAndCompleteUnLadenTwins(move1, move2, tmdb.getPowGkey(), tmdb.getQcGKey());

		assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
		assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

		resetWiDispatchOrder(move1.getWiGkey());
		resetWiDispatchOrder(move2.getWiGkey());

		Long itvDeliverWaGkey1 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertWiDispatchOrder(move1.getWiGkey(), 2L);
		assertWiDispatchOrder(move2.getWiGkey(), 1L);

		assertLadenItvDispatchedToWi(itvDeliverWaGkey1, move2.getWiGkey());
		assertWiToTpPosSlot(move2.getWiGkey());

		assertTwinsDispatchedSeparately(itvDeliverWaGkey1);

		completeItvJob(itvDeliverWaGkey1);

		Long itvDeliverWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertLadenItvDispatchedToWi(itvDeliverWaGkey2, move1.getWiGkey());
		assertWiToTpPosSlot(move1.getWiGkey());

		assertSlotOnCarriageForNextWi(move1.getWiGkey(), null);

		assertSlotOnCarriageForNextWi(move2.getWiGkey(), null);

	}

	/**
	 * Twin discharge moves planned to different RTG blocks, vessel berthed portside, TRK EC parameters "1", "0":
	 * the moves are delivered with one laden ITV work assignment each, move 2 first.
	 */
	@Test
	public void testTwinVslDschPlannedToDifferentRtgBlocksRearFirst() throws BizViolation {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();

		setupTwinTestDataModel(tmdb);

		// The berth side is set through move 1's work instruction, before any dispatch.
		updateVesselBerthSide(tmdb.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		// With these values move 2 is delivered first. The FrontFirst test runs the same setup
		// with "1", "2" and expects move 1 first.
		updateTrkEcParameters("1", "0");

		QcMoveBuilder move1 = tmdb.move(0);
		QcMoveBuilder move2 = tmdb.move(1);

		dispatchAndCompleteUnLadenTwins(move1, move2, tmdb.getPowGkey(), tmdb.getQcGKey());

		assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
		assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

		resetWiDispatchOrder(move1.getWiGkey());
		resetWiDispatchOrder(move2.getWiGkey());

		Long itvDeliverWaGkey1 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertWiDispatchOrder(move1.getWiGkey(), 2L);
		assertWiDispatchOrder(move2.getWiGkey(), 1L);

		assertLadenItvDispatchedToWi(itvDeliverWaGkey1, move2.getWiGkey());
		assertWiToTpPosSlot(move2.getWiGkey());

		assertTwinsDispatchedSeparately(itvDeliverWaGkey1);

		completeItvJob(itvDeliverWaGkey1);

		Long itvDeliverWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertLadenItvDispatchedToWi(itvDeliverWaGkey2, move1.getWiGkey());
		assertWiToTpPosSlot(move1.getWiGkey());

		assertSlotOnCarriageForNextWi(move1.getWiGkey(), null);

		assertSlotOnCarriageForNextWi(move2.getWiGkey(), null);

	}

	/**
	 * Twin discharge moves planned to different RTG blocks, vessel berthed portside, TRK EC parameters "1", "2":
	 * the moves are delivered with one laden ITV work assignment each, move 1 first.
	 */
	@Test
	public void testTwinVslDschPlannedToDifferentRtgBlocksFrontFirst() throws BizViolation {
		QuayCraneInventoryModelBuilder tmdb = QuayCraneInventoryModelBuilderFactory.setupTwinDischPlannedToDiffRtgBlocks();

		setupTwinTestDataModel(tmdb);

		updateVesselBerthSide(tmdb.move(0).getWiGkey(), BerthSideTypeEnum.PORTSIDE);

		// Same setup as the RearFirst test except for this value, which flips the laden delivery
		// to move 1 first.
		updateTrkEcParameters("1","2");

		QcMoveBuilder move1 = tmdb.move(0);
		QcMoveBuilder move2 = tmdb.move(1);

		dispatchAndCompleteUnLadenTwins(move1, move2, tmdb.getPowGkey(), tmdb.getQcGKey());

		assertUfvLastKnownPosOnTruck(move1.getWiGkey(), "1");
		assertUfvLastKnownPosOnTruck(move2.getWiGkey(), "3");

		resetWiDispatchOrder(move1.getWiGkey());
		resetWiDispatchOrder(move2.getWiGkey());

		Long itvDeliverWaGkey1 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertWiDispatchOrder(move1.getWiGkey(), 1L);
		assertWiDispatchOrder(move2.getWiGkey(), 2L);

		assertLadenItvDispatchedToWi(itvDeliverWaGkey1, move1.getWiGkey());
		assertWiToTpPosSlot(move1.getWiGkey());

		assertTwinsDispatchedSeparately(itvDeliverWaGkey1);

		completeItvJob(itvDeliverWaGkey1);

		Long itvDeliverWaGkey2 = performManualLadenItvDispatch(_agv.getCheGkey());

		assertLadenItvDispatchedToWi(itvDeliverWaGkey2, move2.getWiGkey());
		assertWiToTpPosSlot(move2.getWiGkey());

		assertSlotOnCarriageForNextWi(move1.getWiGkey(), null);

		assertSlotOnCarriageForNextWi(move2.getWiGkey(), null);

	}

	/**
	 * Expects the dispatcher to return null rather than throw when no laden work assignment can be
	 * made. The ITV is loaded by gkey inside the session so the dispatcher sees the state
	 * committed by the steps before it.
	 */
	private void assertManualLadenItvDispatchFails() {
		session().openAndRun(() -> {
			IControlDispatcher controlDispatcher =
					(IControlDispatcher)getRoasteryBean("controlDispatcher");
			Che itv = (Che) getEntity(Che.class, _agv.getCheGkey());

			WorkAssignment wa = controlDispatcher.manuallyDispatchLadenItv(itv);

			Assert.assertNull(wa);
		});
	}

}
