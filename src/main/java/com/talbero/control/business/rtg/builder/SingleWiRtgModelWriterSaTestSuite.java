/*
 * Tests that writing an RTG model built with RtgModelBuilder produces the expected work
 * instructions, trucks (Che), truck transactions and truck visit details. Every test follows the
 * same order: build a lane-A model, add a crane covering the whole lane, add one or more moves,
 * call harness().writeModel(builder), then load entities inside session().openAndRun and assert on
 * them. The builder and its move and truck objects link setup to verification, because the
 * assertions read entity gkeys recorded on them (lift and carry WI gkeys, TT_GKEY, transaction and
 * visit-details gkeys). The cases cover intrastack, outbound, inbound, delivery and receival
 * moves, with the truck not dispatched, in transit, or confirmed at the row.
 */
package com.talbero.control.business.rtg.builder;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;

import org.junit.Assert;
import org.junit.Test;

/**
 * newBuilderForLaneA, harness, session and getEntity are not declared here, so they come from
 * BaseN4Test or the SingleWiRtgMixin interface.
 */
public class SingleWiRtgModelWriterSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    /**
     * An intrastack move created without a truck: the crane only lifts and places within the
     * stack, so no carry WI and no truck entity are expected.
     */
    @Test
    public void testIntrastackMove() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        IRtgMove move = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 2, 1));

        // Writes the whole built model; all entity checks below read back what this call produced.
        harness().writeModel(builder);

        session().openAndRun(() -> {
            // Only a lift WI exists here; the truck tests instead assert that the carry gkey
            // equals the lift gkey.
            Assert.assertNull(move.getCarryWiGkey());
            // The truck of this move has no TT_GKEY resource, so no truck gkey was recorded for
            // it.
            Assert.assertFalse(move.getTruck().containsKey(RtgModelBuilder.TT_GKEY));

            WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            // The WI from-position bin must be the start coordinate's bin, and the next line
            // checks the to-position against the end coordinate.
            Assert.assertEquals(move.getStartCoordinate().getBinGkey(), liftWi.getWiFromPosition().getPosBin().getAbnGkey());
            Assert.assertEquals(move.getEndCoordinate().getBinGkey(), liftWi.getWiPosition().getPosBin().getAbnGkey());
        });
    }

    /**
     * Two outbound moves in rows 1 and 2 of A1, one with the default move kind and one VeslLoad,
     * so the loop checks the same expectations for both kinds.
     */
    @Test
    public void testOutboundMovesTruckInTransit() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckInTransit();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 2, 1, 1))
                .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            for (IRtgMove move : builder.getMoves()) {
                // For truck moves a single WI serves as both lift and carry WI, so the two gkeys
                // must be equal.
                Assert.assertEquals("carryWi == liftWi", move.getLiftWiGkey(), move.getCarryWiGkey());

                WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
                Assert.assertEquals("unexpected wi.fromPosition", move.getStartCoordinate().getBinGkey(),
                        liftWi.getWiFromPosition().getPosBin().getAbnGkey());

                // The truck's entity gkey is stored under the TT_GKEY resource; findResource
                // returns an untyped value, hence the Serializable cast for getEntity.
                Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
                // assertSame requires the WI's itv reference and the loaded Che to be the same
                // object instance in this session, not just equal values.
                Assert.assertSame("unexpected truck in wi.itv", truck, liftWi.getWiItv());
                // An outbound truck still travelling must be on its way to the row to collect the
                // container.
                Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
                        truck.getCheJobStepStateEnum());
            }
        });
    }

    /**
     * No withTruck... call is made, so each move keeps the default truck state: one outbound from
     * row 1 and one inbound to row 5.
     */
    @Test
    public void testTruckNotDispatched() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1));
        builder.createInboundMove().to(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            for (IRtgMove move : builder.getMoves()) {
                WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());

                // An undispatched truck must not be linked to the WI, either directly or through
                // an itv work assignment.
                Assert.assertNull("wi.itv should be null", liftWi.getWiItv());
                Assert.assertNull("wi.itvWorkAssignment should be null", liftWi.getWiItvWorkAssignment());

                // The truck entity is still written and found by its TT_GKEY even though it is not
                // linked to the WI.
                Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
                Assert.assertEquals("unexpected job step state", CheJobStepStateEnum.IDLE, truck.getCheJobStepStateEnum());
                Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.IDLE, truck.getCheJobStepStateEnum());
            }
        });
    }

    /**
     * Inbound counterpart of the outbound in-transit test; withMoveKind is chained after to()
     * here, while the outbound tests call it before from().
     */
    @Test
    public void testInboundMovesTruckInTransit() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckInTransit();
        builder.createInboundMove()
                .to(builder.coordinate("A1", 2, 1, 1))
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            for (IRtgMove move : builder.getMoves()) {
                Assert.assertEquals("carryWi == liftWi", move.getLiftWiGkey(), move.getCarryWiGkey());

                WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
                // Inbound moves are checked on the WI to-position (getWiPosition) against the end
                // coordinate, since the start is on the truck.
                Assert.assertEquals("unexpected wi.toPosition", move.getEndCoordinate().getBinGkey(),
                        liftWi.getWiPosition().getPosBin().getAbnGkey());

                Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
                Assert.assertSame("unexpectd truck in wi.itv", truck, liftWi.getWiItv());
                // An inbound truck in transit is heading to the row to drop its container.
                Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.TOROWTODROPCNTR,
                        truck.getCheJobStepStateEnum());
            }
        });
    }

    /**
     * An intrastack move that uses a truck, from row 1 to row 5 of A1, so both WI positions and
     * the truck link are checked.
     */
    @Test
    public void testIntrastackMovesWithTruckInTransit() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createIntrastackMoveWithTruck()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Assert.assertEquals("carryWi == liftWi", move.getLiftWiGkey(), move.getCarryWiGkey());

            WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            Assert.assertEquals("unexpected wi.fromPosition", move.getStartCoordinate().getBinGkey(),
                    liftWi.getWiFromPosition().getPosBin().getAbnGkey());
            Assert.assertEquals("unexpected wi.toPosition", move.getEndCoordinate().getBinGkey(),
                    liftWi.getWiPosition().getPosBin().getAbnGkey());

            Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            Assert.assertSame("unexpectd truck in wi.itv", truck, liftWi.getWiItv());
            // The truck first has to collect the container at the source row, so its state matches
            // the outbound case, not the inbound one.
            Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.TOROWTOCOLLECTCNTR,
                    truck.getCheJobStepStateEnum());
        });
    }

    /**
     * Confirming the truck at the row also sets its last known position to the section of the
     * move's row.
     */
    @Test
    public void testOutboundMovesTruckArrivedAtRow() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckConfirmedAtRow();
        builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 2, 1, 1))
                .withTruckConfirmedAtRow();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            // move(i) follows creation order: index 0 is the row-1 move, so its expected section
            // is getSectionGkey("A1", 1).
            IRtgMove move = builder.move(0);
            Assert.assertEquals("carryWi == liftWi", move.getLiftWiGkey(), move.getCarryWiGkey());

            WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
                    truck.getCheJobStepStateEnum());
            // The last known position is compared at bin level: the truck position's bin abn gkey
            // must equal the section gkey for A1 row 1.
            Assert.assertEquals("unexpected truck.lastKnownPos", builder.yard().getSectionGkey("A1",1),
                    truck.getCheLastKnownLocPos().getPosBin().getAbnGkey());

            // The second move, the VeslLoad one from row 2, must give the same state with section
            // ("A1", 2).
            IRtgMove move1 = builder.move(1);
            Assert.assertEquals("carryWi == liftWi", move1.getLiftWiGkey(), move1.getCarryWiGkey());

            WorkInstruction liftWi1 = (WorkInstruction) getEntity(WorkInstruction.class, move1.getLiftWiGkey());
            Che truck1 = (Che) getEntity(Che.class, (Serializable) move1.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
                    truck1.getCheJobStepStateEnum());
            Assert.assertEquals("unexpected truck.lastKnownPos", builder.yard().getSectionGkey("A1",2),
                    truck1.getCheLastKnownLocPos().getPosBin().getAbnGkey());

        });
    }

    /**
     * Inbound version of the arrived-at-row test: the truck waits at the row to drop, and its
     * position is the section of the destination coordinate.
     */
    @Test
    public void testInboundMovesTruckArrivedAtRow() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckConfirmedAtRow();
        builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .to(builder.coordinate("A1", 2, 1, 1))
                .withTruckConfirmedAtRow();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            IRtgMove move = builder.move(0);
            Assert.assertEquals("carryWi == liftWi", move.getLiftWiGkey(), move.getCarryWiGkey());

            WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.ATROWTODROPCNTR,
                    truck.getCheJobStepStateEnum());
            // Move 0 goes to ("A1", 1, 1, 1), so the expected section is ("A1", 1); move 1 below
            // targets row 2.
            Assert.assertEquals("truck.lastKnownPos", builder.yard().getSectionGkey("A1",1),
                    truck.getCheLastKnownLocPos().getPosBin().getAbnGkey());

            IRtgMove move1 = builder.move(1);
            Assert.assertEquals("carryWi == liftWi", move1.getLiftWiGkey(), move1.getCarryWiGkey());

            WorkInstruction liftWi1 = (WorkInstruction) getEntity(WorkInstruction.class, move1.getLiftWiGkey());
            Che truck1 = (Che) getEntity(Che.class, (Serializable) move1.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.ATROWTODROPCNTR,
                    truck1.getCheJobStepStateEnum());
            Assert.assertEquals("truck.lastKnownPos", builder.yard().getSectionGkey("A1",2),
                    truck1.getCheLastKnownLocPos().getPosBin().getAbnGkey());
        });
    }

    /**
     * The move runs from A1 row 5 to A2 row 8, so the checks show which end sets the truck's
     * position.
     */
    @Test
    public void testIntrastackMoveTruckArrivedAtRow() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createIntrastackMoveWithTruck()
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(builder.coordinate("A2", 8, 1, 1))
                .withTruckConfirmedAtRow();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Assert.assertEquals("carryWi == liftWi", move.getLiftWiGkey(), move.getCarryWiGkey());

            WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());

            Che truck = (Che) getEntity(Che.class, (Serializable) move.getTruck().findResource(RtgModelBuilder.TT_GKEY));
            Assert.assertEquals("unexpected truck job step state", CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
                    truck.getCheJobStepStateEnum());
            // The truck is placed at the source section ("A1", 5), not the destination ("A2", 8),
            // because it collects the container there first.
            Assert.assertEquals("unexpected truck.lastKnownPos", builder.yard().getSectionGkey("A1", 5),
                    truck.getCheLastKnownLocPos().getPosBin().getAbnGkey());
        });
    }

    /**
     * A Delivery move with no truck-state call: the writer also creates a truck transaction, whose
     * gkey is stored on the move itself under TRUCK_TRANSACTION_GKEY.
     */
    @Test
    public void testDelivery() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A2", 8, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Assert.assertEquals("carryWi == liftWi", move.getCarryWiGkey(), move.getLiftWiGkey());

            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class,
                    (Serializable) move.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
            // The WI is linked to the transaction through its tran gkey, and no appointed exchange
            // lane is set on the transaction.
            Assert.assertEquals(wi.getWiTranGkey(), transaction.getTranGkey());
            Assert.assertNull(transaction.getTranAppointedExchangeLane());

            Assert.assertEquals("wi.fromPosition", move.getStartCoordinate().getBinGkey(),
                    wi.getWiFromPosition().getPosBin().getAbnGkey());

            // With the default truck state the visit's next stage is "ingate".
            assertTvdIngateStage(move.getTruck());
        });
    }

    /**
     * Same as testDelivery but with the truck in transit, which moves the visit's next stage from
     * "ingate" to "yard".
     */
    @Test
    public void testDeliveryTruckInTransit() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A2", 8, 1, 1))
                .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Assert.assertEquals("carryWi == liftWi", move.getCarryWiGkey(), move.getLiftWiGkey());

            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class,
                    (Serializable) move.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
            Assert.assertEquals(wi.getWiTranGkey(), transaction.getTranGkey());
            Assert.assertNull(transaction.getTranAppointedExchangeLane());

            Assert.assertEquals("wi.fromPosition", move.getStartCoordinate().getBinGkey(),
                    wi.getWiFromPosition().getPosBin().getAbnGkey());

            assertTvdYardStage(move.getTruck());
        });
    }

    /**
     * Receival mirrors Delivery: the inbound WI is checked on its to-position instead of its
     * from-position.
     */
    @Test
    public void testReceival() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builder.coordinate("A2", 8, 1, 1));

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Assert.assertEquals("carryWi == liftWi", move.getCarryWiGkey(), move.getLiftWiGkey());

            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class,
                    (Serializable) move.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
            Assert.assertEquals(wi.getWiTranGkey(), transaction.getTranGkey());
            Assert.assertNull(transaction.getTranAppointedExchangeLane());

            Assert.assertEquals("wi.toPosition", move.getEndCoordinate().getBinGkey(),
                    wi.getWiPosition().getPosBin().getAbnGkey());

            assertTvdIngateStage(move.getTruck());
        });
    }

    /**
     * Receival with the truck in transit, so the visit details must report the "yard" stage.
     */
    @Test
    public void testReceivalTruckInTransit() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move = builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builder.coordinate("A2", 8, 1, 1))
                .withTruckInTransit();

        harness().writeModel(builder);

        session().openAndRun(() -> {
            Assert.assertEquals("carryWi == liftWi", move.getCarryWiGkey(), move.getLiftWiGkey());

            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, move.getLiftWiGkey());
            TruckTransaction transaction = (TruckTransaction) getEntity(TruckTransaction.class,
                    (Serializable) move.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
            Assert.assertEquals(wi.getWiTranGkey(), transaction.getTranGkey());
            Assert.assertNull(transaction.getTranAppointedExchangeLane());

            Assert.assertEquals("wi.toPosition", move.getEndCoordinate().getBinGkey(),
                    wi.getWiPosition().getPosBin().getAbnGkey());

            assertTvdYardStage(move.getTruck());
        });
    }

    /**
     * One truck serves both a receival and a delivery: the visit must be shared while each move
     * gets its own transaction.
     */
    @Test
    public void testDeliveryAndReceivalSameTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        IRtgMove inbound = builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .to(builder.coordinate("A2", 8, 1, 1))
                .withTruckInTransit();

        IRtgMove outbound = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruck(builder.move(0).getTruck());

        harness().writeModel(builder);

        // These checks compare only the recorded gkeys and load no entities, so they run outside
        // openAndRun.
        Assert.assertEquals(
                inbound.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY),
                outbound.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
        // Each move's transaction gkey is distinct even though both moves point to the same visit
        // details.
        Assert.assertNotEquals(
                inbound.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY),
                outbound.findResource(RtgModelWriter.TRUCK_TRANSACTION_GKEY));
    }

    /**
     * Loads the visit details through the gkey recorded on the truck and requires next stage
     * "ingate"; used by the delivery and receival tests where the truck is not in transit.
     */
    void assertTvdIngateStage(final ITruck inTruck) {
        TruckVisitDetails truckVisitDetails = (TruckVisitDetails) getEntity(TruckVisitDetails.class,
                (Serializable) inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
        Assert.assertEquals("invalid stage on truck visit details", "ingate", truckVisitDetails.getTvdtlsNextStageId());
    }

    /**
     * Same lookup as assertTvdIngateStage, but requires next stage "yard", as expected for trucks
     * in transit.
     */
    void assertTvdYardStage(final ITruck inTruck) {
        TruckVisitDetails truckVisitDetails = (TruckVisitDetails) getEntity(TruckVisitDetails.class,
                (Serializable) inTruck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
        Assert.assertEquals("invalid stage on truck visit details", "yard", truckVisitDetails.getTvdtlsNextStageId());
    }
}
