/*
 * Tests for the RTG model writer's road moves. Each test builds an in-memory model with
 * RtgModelBuilder: cranes, receival or delivery moves, and truck states such as in transit,
 * arrived at a transfer point, or in a transfer zone. It persists that model through
 * harness().writeModel and then opens a session to load the written TruckVisitDetails,
 * TruckTransaction, WorkInstruction and ExchangeLane entities. The writer leaves the gkeys of
 * those entities on the moves and trucks, read via getCarryWiGkey, getLiftWiGkey and findResource
 * with the RtgModelWriter keys, so writeModel must run before any session check. The helper
 * methods at the end hold the checks that several tests share.
 */
package com.talbero.control.business.rtg.builder;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.Set;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * The harness(), session() and getEntity calls used throughout are not declared in this class;
 * they come from BaseN4Test or from the RtgMixin interface.
 */
public class RtgModelWriterRoadMoveSaTestSuite extends BaseN4Test implements RtgMixin {

	/**
	 * Starts as ExpectedException.none(), so under JUnit a test passes only if it throws nothing,
	 * unless the test itself registers an expected exception on this rule.
	 */
	@Rule
	public ExpectedException _exception = ExpectedException.none();

	@Test
	public void testReceivalMove() {
		// Every test starts from a builder for lane A or lane B. The block names used in
		// coordinates ("A1", "T1", "BB") must exist in the yard that builder sets up.
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// One crane covering the whole lane, so the move can be assigned to a crane when the model
		// is written.
		rtgModelBuilder.createCrane().coveringEntireLane();
		// No truck state is set on this move. The baseline expectation is therefore a truck still
		// before the gate: next stage "ingate" and no exchange lane on the visit details.
		final IRtgMove move = rtgModelBuilder.createInboundMove().to(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Receival);
		// Writing persists the entities and stores their gkeys on the move and its truck. The
		// lambda below depends on those gkeys.
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move.getTruck();
			// One move gives exactly one truck transaction, and assertTruckTransactions also
			// checks that the carry work instruction points back to that transaction and to the
			// carrier visit.
			assertTruckTransactions(truck, 1);
			assertTruckNotInLane(truck, move);
			assertTvdIngateStage(truck);
			assertTvdNullExchangeLane(truck);
		});
	}

	@Test
	public void testReceivalMoveTruckInTransit() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// Marking the truck in transit moves the expected next stage from "ingate" to "yard". The
		// truck is still in no exchange lane.
		final IRtgMove move = rtgModelBuilder.createInboundMove().to(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckInTransit().withMoveKind(WiMoveKindEnum.Receival);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckNotInLane(truck, move);
			assertTvdYardStage(truck);
			assertTvdNullExchangeLane(truck);
		});
	}

	@Test
	public void testReceivalMoveTruckArrivedInLane() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The truck has arrived at transfer stack T1 (1,1,1), so the visit details must hold an
		// exchange lane with an in-lane time. For that reason this test does not check for a null
		// exchange lane.
		final IRtgMove move = rtgModelBuilder.createInboundMove().to(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Receival);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckInLane(truck, move);
			assertTvdYardStage(truck);
		});
	}

	@Test
	public void testReceivalMoveTruckInTransitSplitWi() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The explicit T1 origin combined with a truck in transit is the case that yields separate
		// lift and carry work instructions, as checked below.
		final IRtgMove move = rtgModelBuilder.createInboundMove().from(rtgModelBuilder.coordinate("T1", 1, 1, 1)).to(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckInTransit().withMoveKind(WiMoveKindEnum.Receival);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			// Both gkeys must be set before they can be compared, and getEntity needs them to load
			// the two work instructions.
			Assert.assertNotNull("move should have a carry wi gkey", move.getCarryWiGkey());
			Assert.assertNotNull("move should have a lift wi gkey", move.getLiftWiGkey());
			WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
			// Splitting must not change the move kind: both halves of the split must report the
			// same kind, here Receival.
			Assert.assertEquals(liftWi.getWiMoveKind(), carryWi.getWiMoveKind());
			// For this receival, lift and carry must carry different gkeys, so each is served by
			// its own work instruction.
			Assert.assertFalse(move.getCarryWiGkey().equals(move.getLiftWiGkey()));
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckNotInLane(truck, move);
			assertTvdYardStage(truck);
			assertTvdNullExchangeLane(truck);
		});
	}

	@Test
	public void testReceivalTwinsSameBlockSameRow() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// No crane is created in this test, so transaction numbering is checked without any crane
		// assignment.
		final IRtgMove move1 = rtgModelBuilder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilder.coordinate("A1", 1, 1, 1));
		// createTwinCarryWithPrevious adds a second move that rides on the first move's truck.
		// That is why a single truck later reports two transactions.
		final IRtgMove move2 = rtgModelBuilder.createTwinCarryWithPrevious().to(rtgModelBuilder.coordinate("A1", 1, 2, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			assertTruckTransactions(move1.getTruck(), 2);
			TruckTransaction t1 = getEntity(TruckTransaction.class, move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction t2 = getEntity(TruckTransaction.class, move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// Both twin transactions are expected to have no transaction sequence number after
			// writing.
			Assert.assertEquals("unexpected sequence number", null, t1.getTranSeqNbr());
			Assert.assertEquals("unexpected sequence number", null, t2.getTranSeqNbr());
		});
	}

	@Test
	public void testReceivalTwinsTruckArrived() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// The first move has its truck arrived at T1 (1,1,1). The twin added next shares that
		// truck even though its target is a different row (9).
		rtgModelBuilder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 1, 1, 1));
		rtgModelBuilder.createTwinCarryWithPrevious().to(rtgModelBuilder.coordinate("A1", 9, 2, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			ITruck truck = rtgModelBuilder.move(0).getTruck();
			assertTruckTransactions(truck, 2);
			// assertTruckInLane reads only the truck's visit details, so these two calls check the
			// same lane. Both pass once the shared truck is in a lane.
			assertTruckInLane(truck, rtgModelBuilder.move(0));
			assertTruckInLane(truck, rtgModelBuilder.move(1));
		});
	}

	@Test
	public void testReceivalTwinsDifferentRows() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// The origins are given explicitly in T1 and the truck is not marked in transit. Unlike
		// the split case above, each twin must keep one work instruction that serves as both lift
		// and carry.
		final IRtgMove move1 = rtgModelBuilder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).from(rtgModelBuilder.coordinate("T1", 1, 1, 1)).to(rtgModelBuilder.coordinate("A1", 1, 1, 1));
		final IRtgMove move2 = rtgModelBuilder.createTwinCarryWithPrevious().from(rtgModelBuilder.coordinate("T1", 3, 1, 1)).to(rtgModelBuilder.coordinate("A1", 3, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			assertWorkInstructionNotSplit(move1);
			assertWorkInstructionNotSplit(move2);
			assertTruckTransactions(move1.getTruck(), 2);
			TruckTransaction t1 = getEntity(TruckTransaction.class, move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction t2 = getEntity(TruckTransaction.class, move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// Each twin gets its own appointed exchange lane, chosen from its transfer row: the
			// row 1 move expects "T10011" and the row 3 move expects "T10051".
			Assert.assertEquals("incorrect exchange lane", "T10011", t1.getTranAppointedExchangeLane().getLaneId());
			Assert.assertEquals("incorrect exchange lane", "T10051", t2.getTranAppointedExchangeLane().getLaneId());
		});
	}

	@Test
	public void testReceivalTwinsDifferentLanes() {
		RtgModelBuilder rtgModelBuilderA = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilderA.createCrane().coveringEntireLane();
		// The truck has arrived in lane A's transfer zone. The lane B move below is placed on the
		// same truck through withTruck, so one visit spans both models.
		final IRtgMove move1 = rtgModelBuilderA.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilderA.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilderA.coordinate("T1", 1, 1, 1));
		RtgModelBuilder rtgModelBuilderB = RtgModelFactory.newBuilderForLaneB();
		rtgModelBuilderB.createCrane().coveringEntireLane();
		final IRtgMove move2 = rtgModelBuilderB.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilderB.coordinate("BB", 1, 1, 1)).withTruck(move1.getTruck());
		// Lane A is written first, then lane B. The next test for deliveries swaps this order.
		harness().writeModel(rtgModelBuilderA);
		harness().writeModel(rtgModelBuilderB);
		session().openAndRun(() -> {
			final ITruck truck = move1.getTruck();
			assertTruckTransactions(truck, 2);
			assertTruckInLane(truck, move1);
			// The truck is in lane A's exchange lane, but the appointed lane of the lane B
			// transaction must not hold the truck's carrier visit.
			assertTruckNotInLane(truck, move2);
		});
	}

	@Test
	public void testReceivalToHigherRowIndex() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// Two independent inbound moves of different lengths, 20 to row 5 and 40 to row 9. Each
		// gets its own truck and one transaction, checked separately below.
		rtgModelBuilder.createInboundMove().withLength20().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilder.coordinate("A1", 5, 1, 1));
		rtgModelBuilder.createInboundMove().withLength40().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilder.coordinate("A1", 9, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			assertTruckTransactions(rtgModelBuilder.move(0).getTruck(), 1);
			TruckTransaction t1 = getEntity(TruckTransaction.class, rtgModelBuilder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// The expected appointed lane for the row 5, 20-length move is "T10091", and for the
			// row 9, 40-length move it is "T10171".
			Assert.assertEquals("incorrect exchange lane", "T10091", t1.getTranAppointedExchangeLane().getLaneId());
			assertTruckTransactions(rtgModelBuilder.move(1).getTruck(), 1);
			TruckTransaction t2 = getEntity(TruckTransaction.class, rtgModelBuilder.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			Assert.assertEquals("incorrect exchange lane", "T10171", t2.getTranAppointedExchangeLane().getLaneId());
		});
	}

	@Test
	public void testDeliveryMove() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// Mirrors testReceivalMove for an outbound move taken from A1. The same baseline applies:
		// "ingate" stage and no exchange lane.
		final IRtgMove move = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckNotInLane(truck, move);
			assertTvdIngateStage(truck);
			assertTvdNullExchangeLane(truck);
		});
	}

	@Test
	public void testDeliveryMoveTruckAtTp() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The truck has arrived at transfer point T1 (2,1,1), so the delivery's carry instruction
		// must end at that exact stack.
		final IRtgMove moveOne = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 2, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 2, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truckOne = moveOne.getTruck();
			// Each carry work instruction of the truck must have its to-position bin equal to the
			// bin gkey of the T1 stack at (2,1) in the builder's yard model.
			for (final IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				Assert.assertEquals(rtgModelBuilder._yardModel.stack("T1", 2, 1).getBinGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
			}

		});
	}

	@Test
	public void testDeliveryMoveTruckInTz() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The truck is only in the transfer zone of block T1, with no specific stack. The carry
		// target must be the block itself rather than a stack bin.
		final IRtgMove moveOne = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery).withTruckInTz(rtgModelBuilder.findBlockByName("T1"));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truckOne = moveOne.getTruck();
			for (final IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				// A transfer-zone truck yields a to-position whose bin gkey is the block gkey. A
				// truck at a transfer point yields the stack bin gkey instead.
				Assert.assertEquals(rtgModelBuilder.findBlockByName("T1").getBlockGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
			}

		});
	}

	@Test
	public void testDeliveryMoveTruckMovedToTp() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		final IRtgMove moveOne = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery).withTruckInTransit();
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			// Runs after writing, inside the session. It moves the in-transit truck to a transfer
			// point, so the carry target is re-read after that move.
			moveOtrToTPPosition(moveOne);
			final ITruck truckOne = moveOne.getTruck();
			for (final IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				// After the move to the transfer point, the carry target must be the T1 stack at
				// (1,1).
				Assert.assertEquals(rtgModelBuilder._yardModel.stack("T1", 1, 1).getBinGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
			}
		});
	}

	@Test
	public void testDeliveryMoveTruckMovedToTz() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		final IRtgMove moveOne = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			// In this variant the truck starts with no in-transit flag and is moved into the T1
			// transfer zone. The carry target must become the block gkey.
			moveOtrToTZPosition(moveOne);
			final ITruck truckOne = moveOne.getTruck();
			for (final IRtgMove truckMove : truckOne.getTruckMoves()) {
				Long wiGkey = truckMove.getCarryWiGkey();
				WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
				Assert.assertEquals(rtgModelBuilder.findBlockByName("T1").getBlockGkey(), wi.getWiToPosition().getPosBin().getAbnGkey());
			}
		});
	}

	@Test
	public void testDeliveryMoveTruckInTransit() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// Delivery counterpart of the in-transit receival: the stage is expected to be "yard" and
		// the truck is in no exchange lane.
		final IRtgMove move = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckInTransit().withMoveKind(WiMoveKindEnum.Delivery);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckNotInLane(truck, move);
			assertTvdYardStage(truck);
			assertTvdNullExchangeLane(truck);
		});
	}

	@Test
	public void testDeliveryMoveTruckArrivedInLane() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The truck has arrived at T1 (1,1,1), so the visit details carry a lane with an in-lane
		// time and the next stage is "yard".
		final IRtgMove move = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckInLane(truck, move);
			assertTvdYardStage(truck);
		});
	}

	@Test
	public void testDeliveryMoveTruckInTransitSplitWi() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// Here the destination is set before the origin. The builder accepts either call order,
		// and the move ends up from A1 to T1 with a truck in transit.
		final IRtgMove move = rtgModelBuilder.createOutboundMove().to(rtgModelBuilder.coordinate("T1", 1, 1, 1)).from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckInTransit().withMoveKind(WiMoveKindEnum.Delivery);
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			Assert.assertNotNull("move should have a carry wi gkey", move.getCarryWiGkey());
			Assert.assertNotNull("move should have a lift wi gkey", move.getLiftWiGkey());
			WorkInstruction liftWi = getEntity(WorkInstruction.class, move.getLiftWiGkey());
			WorkInstruction carryWi = getEntity(WorkInstruction.class, move.getCarryWiGkey());
			// Only equality of move kind is asserted for the delivery split. The receival test
			// additionally asserts that the two gkeys differ.
			Assert.assertEquals(liftWi.getWiMoveKind(), carryWi.getWiMoveKind());
			final ITruck truck = move.getTruck();
			assertTruckTransactions(truck, 1);
			assertTruckNotInLane(truck, move);
			assertTvdYardStage(truck);
			assertTvdNullExchangeLane(truck);
		});
	}

	@Test
	public void testDeliveryTwinsSameBlockSameRow() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// Delivery twins from the same block and row, with no crane. One truck is expected to
		// carry both transactions.
		final IRtgMove move1 = rtgModelBuilder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilder.coordinate("A1", 1, 1, 1));
		final IRtgMove move2 = rtgModelBuilder.createTwinCarryWithPrevious().from(rtgModelBuilder.coordinate("A1", 1, 2, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			assertTruckTransactions(move1.getTruck(), 2);
			TruckTransaction t1 = getEntity(TruckTransaction.class, move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction t2 = getEntity(TruckTransaction.class, move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// As with receival twins, neither delivery transaction may keep a sequence number.
			Assert.assertNull("seq number should be cleared", t1.getTranSeqNbr());
			Assert.assertNull("seq number should be cleared", t2.getTranSeqNbr());
		});
	}

	@Test
	public void testDeliveryTwinsTruckArrived() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 1, 1, 1));
		// The twin from row 9 joins the truck that has arrived at T1 (1,1,1). The lane checks
		// below both read that one truck's visit details.
		rtgModelBuilder.createTwinCarryWithPrevious().from(rtgModelBuilder.coordinate("A1", 9, 2, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			ITruck truck = rtgModelBuilder.move(0).getTruck();
			assertTruckTransactions(truck, 2);
			assertTruckInLane(truck, rtgModelBuilder.move(0));
			assertTruckInLane(truck, rtgModelBuilder.move(1));
		});
	}

	@Test
	public void testDeliveryTwinsDifferentRows() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// Twin deliveries from A1 rows 1 and 3 into T1 rows 1 and 3. Each must keep a single
		// unsplit work instruction.
		final IRtgMove move1 = rtgModelBuilder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).to(rtgModelBuilder.coordinate("T1", 1, 1, 1)).from(rtgModelBuilder.coordinate("A1", 1, 1, 1));
		final IRtgMove move2 = rtgModelBuilder.createTwinCarryWithPrevious().to(rtgModelBuilder.coordinate("T1", 3, 1, 1)).from(rtgModelBuilder.coordinate("A1", 3, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			assertWorkInstructionNotSplit(move1);
			assertWorkInstructionNotSplit(move2);
			assertTruckTransactions(move1.getTruck(), 2);
			TruckTransaction t1 = getEntity(TruckTransaction.class, move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction t2 = getEntity(TruckTransaction.class, move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// These are the same lane ids as the receival twins for rows 1 and 3, so lane choice
			// follows the transfer row in both directions.
			Assert.assertEquals("incorrect exchange lane", "T10011", t1.getTranAppointedExchangeLane().getLaneId());
			Assert.assertEquals("incorrect exchange lane", "T10051", t2.getTranAppointedExchangeLane().getLaneId());
		});
	}

	@Test
	public void testDeliveryTwinsDifferentLanes() {
		RtgModelBuilder rtgModelBuilderA = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilderA.createCrane().coveringEntireLane();
		final IRtgMove move1 = rtgModelBuilderA.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilderA.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilderA.coordinate("T1", 1, 1, 1));
		RtgModelBuilder rtgModelBuilderB = RtgModelFactory.newBuilderForLaneB();
		rtgModelBuilderB.createCrane().coveringEntireLane();
		// The lane B delivery shares the truck of the lane A delivery that has arrived. After
		// writing, the truck holds both moves.
		final IRtgMove move2 = rtgModelBuilderB.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilderB.coordinate("BB", 1, 1, 1)).withTruck(move1.getTruck());
		harness().writeModel(rtgModelBuilderA);
		harness().writeModel(rtgModelBuilderB);
		// The first session checks that both transactions on the shared truck lost their sequence
		// number. The second session repeats the lane checks.
		session().openAndRun(() -> {
			ITruck truck = move2.getTruck();
			Assert.assertEquals(2, truck.getTruckMoves().size());
			// Iterates over the truck's own move list rather than move1 and move2, so any extra
			// move attached to the truck would also be checked.
			for (IRtgMove m : truck.getTruckMoves()) {
				TruckTransaction transaction = getEntity(TruckTransaction.class, m.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
				Assert.assertNull("seq nbr should be cleared", transaction.getTranSeqNbr());
			}
		});
		session().openAndRun(() -> {
			final ITruck truck = move1.getTruck();
			assertTruckTransactions(truck, 2);
			assertTruckInLane(truck, move1);
			assertTruckNotInLane(truck, move2);
		});
	}

	@Test
	public void testDeliveryTwinsDifferentLanes2() {
		RtgModelBuilder rtgModelBuilderA = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilderA.createCrane().coveringEntireLane();
		final IRtgMove move1 = rtgModelBuilderA.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilderA.coordinate("A1", 1, 1, 1)).withTruckArrivedAt(rtgModelBuilderA.coordinate("T1", 1, 1, 1));
		RtgModelBuilder rtgModelBuilderB = RtgModelFactory.newBuilderForLaneB();
		rtgModelBuilderB.createCrane().coveringEntireLane();
		final IRtgMove move2 = rtgModelBuilderB.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilderB.coordinate("BB", 1, 1, 1)).withTruck(move1.getTruck());
		// Same setup as testDeliveryTwinsDifferentLanes, but lane B is written before lane A. The
		// same assertions must hold regardless of write order.
		harness().writeModel(rtgModelBuilderB);
		harness().writeModel(rtgModelBuilderA);
		session().openAndRun(() -> {
			final ITruck truck = move1.getTruck();
			assertTruckTransactions(truck, 2);
			assertTruckInLane(truck, move1);
			assertTruckNotInLane(truck, move2);
		});
	}

	@Test
	public void testDeliveryToHigherRowIndex() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// Delivery counterpart of testReceivalToHigherRowIndex: a 20-length move from row 5 and a
		// 40-length move from row 9, each on its own truck.
		rtgModelBuilder.createOutboundMove().withLength20().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilder.coordinate("A1", 5, 1, 1));
		rtgModelBuilder.createOutboundMove().withLength40().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilder.coordinate("A1", 9, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			assertTruckTransactions(rtgModelBuilder.move(0).getTruck(), 1);
			TruckTransaction t1 = getEntity(TruckTransaction.class, rtgModelBuilder.move(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			Assert.assertEquals("incorrect exchange lane", "T10091", t1.getTranAppointedExchangeLane().getLaneId());
			assertTruckTransactions(rtgModelBuilder.move(1).getTruck(), 1);
			TruckTransaction t2 = getEntity(TruckTransaction.class, rtgModelBuilder.move(1).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			Assert.assertEquals("incorrect exchange lane", "T10171", t2.getTranAppointedExchangeLane().getLaneId());
		});
	}

	@Test
	public void testDeliveryMoveNoCranes() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		// No crane is created, so the writer must still produce a carry work instruction without
		// any crane assignment.
		final IRtgMove move = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery);
		harness().writeModel(rtgModelBuilder);
		// Checked directly after writeModel and without opening a session, because the gkey is
		// read from the move object that the writer updated.
		Assert.assertNotNull(move.getCarryWiGkey());
	}

	@Test
	public void testReceivalTzAppointedExchangeLaneUpdated() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The receival starts at T1 (8,1,1), where the truck has arrived. The appointed exchange
		// lane must be the one whose yard stack is that start bin.
		final IRtgMove move = rtgModelBuilder.createInboundMove().to(rtgModelBuilder.coordinate("A1", 5, 1, 1)).from(rtgModelBuilder.coordinate("T1", 8, 1, 1)).withMoveKind(WiMoveKindEnum.Receival).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 8, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			// getMoves().get(0) is the single move built above, so this transaction belongs to the
			// same move.
			final TruckTransaction transaction = getEntity(TruckTransaction.class, rtgModelBuilder.getMoves().get(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			final ExchangeLane lane = transaction.getTranAppointedExchangeLane();
			Assert.assertEquals(lane.getYardStack().getAbnGkey(), move.getStartCoordinate().getBinGkey());
		});
	}

	@Test
	public void testDeliveryTzAppointedExchangeLaneUpdated() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// The delivery ends at T1 (8,1,1). Here the appointed lane's yard stack must match the end
		// coordinate, not the start.
		final IRtgMove move = rtgModelBuilder.createOutboundMove().from(rtgModelBuilder.coordinate("A1", 5, 1, 1)).to(rtgModelBuilder.coordinate("T1", 8, 1, 1)).withMoveKind(WiMoveKindEnum.Delivery).withTruckArrivedAt(rtgModelBuilder.coordinate("T1", 8, 1, 1));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final TruckTransaction transaction = getEntity(TruckTransaction.class, rtgModelBuilder.getMoves().get(0).findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			final ExchangeLane lane = transaction.getTranAppointedExchangeLane();
			Assert.assertEquals(lane.getYardStack().getAbnGkey(), move.getEndCoordinate().getBinGkey());
		});
	}

	@Test
	public void testTruckArrivedInTransferZone() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// A delivery and a receival, each with its truck placed in the T1 transfer zone. The loop
		// below applies the same checks to both.
		rtgModelBuilder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilder.coordinate("A1", 5, 1, 1)).to(rtgModelBuilder.coordinate("T1", 8, 1, 1)).withTruckInTz(rtgModelBuilder.findBlockByName("T1"));
		rtgModelBuilder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilder.coordinate("A1", 1, 1, 1)).withTruckInTz(rtgModelBuilder.findBlockByName("T1"));
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final Long blockGkey = rtgModelBuilder.findBlockByName("T1").getBlockGkey();
			for (IRtgMove move : rtgModelBuilder.getMoves()) {
				// After writing, the model truck's position must hold the T1 block gkey.
				Assert.assertEquals("writer should populate position gkey", blockGkey, move.getTruck().getTruckPosition().getBinGkey());
				final TruckVisitDetails tvd = getEntity(TruckVisitDetails.class, move.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
				// The visit details' changed time must equal the truck's transfer-zone arrival
				// time, and its position bin must be the T1 block as well.
				Assert.assertEquals(move.getTruck().getTruckTzArrivalTime(), tvd.getTvdtlsChanged());
				Assert.assertEquals("unexpected TruckVisitDetails bin gkey", blockGkey, tvd.getTvdtlsPosition().getPosBin().getAbnGkey());
			}
		});
	}

	@Test
	public void testRoadTransactionExchangeLanes() {
		RtgModelBuilder rtgModelBuilderA = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilderA.createCrane().coveringEntireLane();
		// Twin receivals in lane A plus a lane B delivery on the same truck, giving one visit with
		// three transactions across two lanes.
		final IRtgMove move1 = rtgModelBuilderA.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilderA.coordinate("A1", 1, 1, 1));
		final IRtgMove move2 = rtgModelBuilderA.createTwinCarryWithPrevious().to(rtgModelBuilderA.coordinate("A1", 1, 2, 1));
		RtgModelBuilder rtgModelBuilderB = RtgModelFactory.newBuilderForLaneB();
		rtgModelBuilderB.createCrane().coveringEntireLane();
		final IRtgMove move3 = rtgModelBuilderB.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilderB.coordinate("BB", 1, 1, 1)).withTruck(move1.getTruck());
		harness().writeModel(rtgModelBuilderA);
		harness().writeModel(rtgModelBuilderB);
		session().openAndRun(() -> {
			assertTruckTransactions(move1.getTruck(), 3);
			TruckTransaction t1 = getEntity(TruckTransaction.class, move1.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction t2 = getEntity(TruckTransaction.class, move2.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			TruckTransaction t3 = getEntity(TruckTransaction.class, move3.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			// assertSame requires the two twin transactions to hold the same loaded ExchangeLane
			// instance within this session, not merely equal ones.
			Assert.assertSame(t1.getTranAppointedExchangeLane(), t2.getTranAppointedExchangeLane());
			Assert.assertEquals("T10011", t1.getTranAppointedExchangeLane().getLaneId());
			// The lane B delivery gets its own appointed lane, "BT0011", while both twins share
			// "T10011".
			Assert.assertEquals("BT0011", t3.getTranAppointedExchangeLane().getLaneId());
		});
	}

	@Test
	public void testSingleReceivalSingleDeliveryGateTransaction() {
		RtgModelBuilder rtgModelBuilder = RtgModelFactory.newBuilderForLaneA();
		rtgModelBuilder.createCrane().coveringEntireLane();
		// A delivery and then a receival in the same lane on one truck. Neither has an arrival
		// state, so the truck must be in neither appointed lane.
		final IRtgMove move1 = rtgModelBuilder.createOutboundMove().withMoveKind(WiMoveKindEnum.Delivery).from(rtgModelBuilder.coordinate("A1", 1, 1, 1));
		final IRtgMove move2 = rtgModelBuilder.createInboundMove().withMoveKind(WiMoveKindEnum.Receival).to(rtgModelBuilder.coordinate("A1", 1, 2, 1)).withTruck(move1.getTruck());
		harness().writeModel(rtgModelBuilder);
		session().openAndRun(() -> {
			final ITruck truck = move1.getTruck();
			assertTruckTransactions(truck, 2);
			assertTruckNotInLane(truck, move1);
			assertTruckNotInLane(truck, move2);
			WorkInstruction wi1 = getEntity(WorkInstruction.class, move1.getCarryWiGkey());
			WorkInstruction wi2 = getEntity(WorkInstruction.class, move2.getCarryWiGkey());
			// Each move's carry work instruction keeps its own move kind, so combining both
			// directions on one truck does not merge them.
			Assert.assertEquals(WiMoveKindEnum.Delivery, wi1.getWiMoveKind());
			Assert.assertEquals(WiMoveKindEnum.Receival, wi2.getWiMoveKind());
		});
	}

	/**
	 * Checks that the model side and the persisted side agree on the transaction count. Both the
	 * truck's move list and the visit details' transaction set must have inExpectedTransactions
	 * entries. It then checks that the visit's carrier visit is of type TRUCK and that the moves
	 * and transactions point at each other. It must run inside an open session, since it loads
	 * entities through getEntity.
	 */
	void assertTruckTransactions(final ITruck inTruck, final int inExpectedTransactions) {
		Assert.assertEquals("unexpected number of IRtgMoves on ITruck", inExpectedTransactions, inTruck.getTruckMoves().size());
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
		CarrierVisit carrierVisit = truckVisitDetails.getCvdCv();
		Assert.assertEquals("unexpected LocType on CarrierVisit", LocTypeEnum.TRUCK, carrierVisit.getLocType());
		Set<TruckTransaction> transactions = truckVisitDetails.getTvdtlsTruckTrans();
		Assert.assertNotNull("TruckVisitDetails has null transactions", transactions);
		Assert.assertEquals("unexpected number of TruckTransactions", inExpectedTransactions, transactions.size());
		// Every persisted transaction needs an appointed exchange lane and must refer back to the
		// very same TruckVisitDetails instance loaded above.
		for (final TruckTransaction truckTransaction : transactions) {
			Assert.assertNotNull("truck transaction has null exchange lane: " + truckTransaction, truckTransaction.getTranAppointedExchangeLane());
			Assert.assertSame(truckVisitDetails, truckTransaction.getTranTruckVisit());
		}
		// For each move, its transaction must belong to the visit's set. Its carry work
		// instruction must carry both the carrier visit gkey and that transaction's gkey.
		for (final IRtgMove move : inTruck.getTruckMoves()) {
			TruckTransaction truckTransaction = getEntity(TruckTransaction.class, move.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
			Assert.assertTrue("unknown transaction", transactions.contains(truckTransaction));
			Long wiGkey = move.getCarryWiGkey();
			Assert.assertNotNull("IRtgMove is missing carry wi gkey", wiGkey);
			WorkInstruction wi = getEntity(WorkInstruction.class, wiGkey);
			Assert.assertNotNull("cannot find wi", wi);
			Assert.assertEquals("work instruction is not pointing to CarrierVisit", carrierVisit.getCvGkey(), wi.getWiTvGkey());
			Assert.assertEquals("work instruction is not pointing to TruckTransaction", truckTransaction.getTranGkey(), wi.getWiTranGkey());
		}
	}

	/**
	 * Passes when the truck's visit details hold an exchange lane whose in-lane time is set. The
	 * result depends only on the truck, so every move passed for the same truck gets the same
	 * outcome.
	 */
	void assertTruckInLane(final ITruck inTruck, IRtgMove inMove) {
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
		ExchangeLane lane = truckVisitDetails.getTvdtlsExchangeLane();
		Assert.assertNotNull(lane);
		Assert.assertNotNull(lane.getLaneInLaneTime());
	}

	/**
	 * Checks the lane appointed to this move's transaction rather than the visit's lane. The
	 * truck's carrier visit must not be in that lane, and the transaction must have an appointed
	 * lane for the call to reach the check.
	 */
	void assertTruckNotInLane(final ITruck inTruck, IRtgMove inMove) {
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
		TruckTransaction truckTransaction = getEntity(TruckTransaction.class, inMove.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
		CarrierVisit carrierVisit = truckVisitDetails.getCvdCv();
		ExchangeLane exchangeLane = truckTransaction.getTranAppointedExchangeLane();
		Assert.assertFalse("truck should be parked in lane", exchangeLane.isCarrierInLane(carrierVisit));
	}

	/**
	 * Used for trucks that have not arrived anywhere: their visit details must have no exchange
	 * lane.
	 */
	void assertTvdNullExchangeLane(final ITruck inTruck) {
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
		Assert.assertNull("truck details should not have an exchange lane", truckVisitDetails.getTvdtlsExchangeLane());
	}

	/**
	 * Compares the next stage id with the literal "ingate", which is the value expected for trucks
	 * with no truck state set.
	 */
	void assertTvdIngateStage(final ITruck inTruck) {
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
		Assert.assertEquals("invalid stage on truck visit details", "ingate", truckVisitDetails.getTvdtlsNextStageId());
	}

	/**
	 * Compares the next stage id with "yard", which is the value expected once a truck is in
	 * transit or has arrived.
	 */
	void assertTvdYardStage(final ITruck inTruck) {
		TruckVisitDetails truckVisitDetails = getEntity(TruckVisitDetails.class, inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
		Assert.assertEquals("invalid stage on truck visit details", "yard", truckVisitDetails.getTvdtlsNextStageId());
	}

	/**
	 * A move counts as not split when its carry and lift gkeys are both present and equal, and its
	 * unit facility visit has exactly one current work instruction. It loads that visit in its own
	 * openAndRun call.
	 */
	void assertWorkInstructionNotSplit(final IRtgMove inMove) {
		Assert.assertNotNull("move is missing carry wi gkey", inMove.getCarryWiGkey());
		Assert.assertNotNull("move is missing lift wi gkey", inMove.getLiftWiGkey());
		Assert.assertEquals(inMove.getCarryWiGkey(), inMove.getLiftWiGkey());
		session().openAndRun(() -> {
			UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, inMove.getUfvGkey());
			Assert.assertEquals("There should be single WI for a UFV if no split happened", 1L, ufv.getCurrentWiList().size());
		});
	}
}
