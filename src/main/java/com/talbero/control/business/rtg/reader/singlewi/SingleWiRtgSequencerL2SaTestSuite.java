/*
 * Integration tests drive the single work instruction RTG sequencer through yard scenarios. Each
 * test builds a lane model with RtgModelBuilder and persists it with harness().writeModel or
 * writeModels. It then alternates sequencer runs with mixin calls that confirm trucks and accept
 * or complete crane moves, asserting how many candidate moves remain, with which purpose and in
 * what order. Some tests edit persisted entities inside session().openAndRun before sequencing,
 * such as a bypass state or a new work instruction position. In every test the model is written
 * before any sequencer run or entity edit.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test suite for the single work instruction RTG sequencer.
 */
public class SingleWiRtgSequencerL2SaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    /**
     * Twin outbound moves from the same row.
     */
    @Test
    public void testTwinsOutboundSameRow() {
        // Lane A builder with one crane covering the whole lane, so a single crane is responsible
        // for every move created below.
        RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane();

        // First twin: a vessel load lifted from block A1 row 1, with the EMT set to the current
        // time.
        IRtgMove twinA = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 1, 1));

        // Paired with twinA by createTwinCarryWithPrevious; the coordinates differ only in the
        // third value, so both halves sit in row 1 as the test title says.
        IRtgMove twinB = builder.createTwinCarryWithPrevious()
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 2, 1));

        harness().writeModel(builder);
        // Both twin halves are candidates before any work is done; each later round confirms a
        // truck, completes a crane move and expects the count to drop by one, ending at zero.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

        truckConfirmsAtRow(twinA);
        craneCompletesMove(crane, twinA);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

        // truck is expected to confirm at row for second twin move
        truckConfirmsAtRow(twinB);
        craneCompletesMove(crane, twinB);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
    }

    /**
     * Two standalone outbound (non twin) moves in the same stack; candidate with top UFV is first.
     */
    @Test
    public void testTwoMovesOutboundSameStack() {
        RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane();

        // Both moves share block A1, row 1 and the third value; only the last value differs, 1
        // here and 2 for moveB, which places moveB on top of moveA.
        IRtgMove moveA = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 1, 1));

        IRtgMove moveB = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 1, 2));

        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        // The only crane's first assignment must be moveB, the upper unit, matching the rule that
        // the top unit of a stack is taken first.
        Assert.assertEquals("unexpected first move", moveB.getContainerId(),
                            results.getOnlyCrane().getAssignments().get(0).getMove().getContainerId());

        // Work is carried out in the asserted order, top unit first; no sequencer run follows the
        // second completion, so the test ends without a final count.
        truckConfirmsAtRow(moveB);
        craneCompletesMove(crane, moveB);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        truckConfirmsAtRow(moveA);
        craneCompletesMove(crane, moveA);
    }

    /**
     * Twin outbound moves from different rows.
     */
    @Test
    public void testTwinsOutboundDifferentRows() {
        RtgModelBuilder builder = newBuilderForLaneA();
        // The crane's last known position is set to block A1 row 1, the row of twinA.
        IRtgCrane crane = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        IRtgMove twinA = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 1, 1));

        // The twin partner lies in row 5, so the two halves of the carry are picked from rows four
        // apart.
        IRtgMove twinB = builder.createTwinCarryWithPrevious()
                .withEmt(new Date())
                .from(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        // twinA, in the row where the crane was last placed, is expected as the first assignment.
        Assert.assertEquals("unexpected first move", twinA.getContainerId(),
                            results.getOnlyCrane().getAssignments().get(0).getMove().getContainerId());

        truckConfirmsAtRow(twinA);
        craneCompletesMove(crane, twinA);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        truckConfirmsAtRow(twinB);
        craneCompletesMove(crane, twinB);
    }

    /**
     * Twin inbound moves into the same stack.
     */
    @Test
    public void testTwinsInboundSameStack() {
        RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        // Inbound twins set no move kind and no EMT, unlike the outbound twin tests.
        IRtgMove twinA = builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1));

        // Second half lands in the same stack as twinA but with last value 2, on top of it.
        IRtgMove twinB = builder.createTwinCarryWithPrevious()
                .to(builder.coordinate("A1", 1, 1, 2));

        harness().writeModel(builder);
        // The result of this first run is not checked; the count of 2 is asserted only on the run
        // that follows.
        runRtgSequencer(builder.getLaneName());
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        truckConfirmsAtRow(twinA);
        craneCompletesMove(crane, twinA);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

        // truck is expected to confirm at row for second twin move
        truckConfirmsAtRow(twinB);
        // After twinB's truck is confirmed and before its crane move completes, it still counts as
        // one candidate.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        craneCompletesMove(crane, twinB);

    }

    /**
     * Twin inbound moves into the same row.
     */
    @Test
    public void testTwinsInboundSameRow() {
        RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        IRtgMove twinA = builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1));

        // The twin partner is not kept in a variable because only move counts are checked for it.
        builder.createTwinCarryWithPrevious()
                .to(builder.coordinate("A1", 1, 2, 1));

        harness().writeModel(builder);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        // Here the first half's truck is given with assignTruck instead of being confirmed at the
        // row before the crane completes it.
        assignTruck(twinA.getTruck());
        craneCompletesMove(crane, twinA);

        // the second twin move is still a candidate
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

    }

    /**
     * Two standalone inbound moves.
     */
    @Test
    public void testMovesInboundDifferentRows() {
        RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        IRtgMove moveA = builder.createInboundMove()
                .to(builder.coordinate("A1", 1, 1, 1));

        // Standalone inbound move to row 5, not a twin of moveA.
        IRtgMove moveB = builder.createInboundMove()
                .to(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        // moveA, in row 1 where the crane was last placed, must be the first assignment.
        Assert.assertEquals("unexpected first move", moveA.getContainerId(),
                            results.getOnlyCrane().getAssignments().get(0).getMove().getContainerId());

        truckConfirmsAtRow(moveA);
        // Confirming the truck alone leaves the count at 2; moveA disappears only after the crane
        // completes it.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        craneCompletesMove(crane, moveA);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);

        // truck is expected to confirm at row for second move
        truckConfirmsAtRow(moveB);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        craneCompletesMove(crane, moveB);
    }

    /**
     * A bypassed move that is part of a twin carry is blocked while its truck is not dispatched.
     */
    @Test
    public void testBlockedMoveWithTwinBehavior_TruckNotDispatched() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        IRtgMove twinA = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 1, 1));

        builder.createTwinCarryWithPrevious()
                .withEmt(new Date())
                .from(builder.coordinate("A1", 1, 2, 1));

        harness().writeModel(builder);
        // Mark twinA's carry work instruction as bypassed in the persisted model, after the write
        // and before the sequencer reads it.
        session().openAndRun(() -> {
            WorkInstruction bypassedWi = getEntity(WorkInstruction.class, twinA.getCarryWiGkey());
            bypassedWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        });

        // Both bypass tests set this same pair of values through updateTrkEcParameters before
        // running the sequencer.
        updateTrkEcParameters("0", "3");

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        // Only one outbound move remains assignable; the bypassed half is reported separately as
        // blocked.
        results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

        // getOnlyElement fails the test unless exactly one candidate is blocked.
        IRtgCandidateMove blockedMove = Iterables.getOnlyElement(results.getBlockedCandidateMoves());
        Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_MOVE_IS_BYPASSED, blockedMove.getBlockedReason().getMessageKey());
        // The blocked candidate must carry the bypass message key and still report that it belongs
        // to a twin carry.
        Assert.assertTrue("expecting that the blocked move is part of a twin carry", blockedMove.isTruckTwinCarry());
    }

    /**
     * A bypassed move that is part of a twin carry is blocked while its truck is in transit.
     */
    @Test
    public void testBlockedMoveWithTwinBehavior_TruckDispatched() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // Unlike the previous test the truck is in transit and no EMT is set; the expected blocked
        // outcome is the same.
        IRtgMove twinA = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckInTransit();

        builder.createTwinCarryWithPrevious().from(builder.coordinate("A1", 1, 2, 1));

        harness().writeModel(builder);
        session().openAndRun(() -> {
            WorkInstruction bypassedWi = getEntity(WorkInstruction.class, twinA.getCarryWiGkey());
            bypassedWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
        });

        updateTrkEcParameters("0", "3");

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

        IRtgCandidateMove blockedMove = Iterables.getOnlyElement(results.getBlockedCandidateMoves());
        Assert.assertEquals(ControlPropertyKeys.RTG_SEQUENCER_MOVE_IS_BYPASSED, blockedMove.getBlockedReason().getMessageKey());
        Assert.assertTrue("expecting that the blocked move is part of a twin carry", blockedMove.isTruckTwinCarry());
    }

    /**
     * Receival and delivery transaction on the same truck visit.
     */
    @Test
    public void testRoadMultiTransaction() {
        RtgModelBuilder builder = newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane();

        //IMPORT
        IRtgMove receivalA = builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .withTruckInTransit()
                .to(builder.coordinate("A1", 1, 1, 1));

        //EXPORT
        IRtgMove deliveryB = builder.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builder.coordinate("A1", 5, 2, 1))
                .withTruck(receivalA.getTruck());

        // deliveryC is the twin of deliveryB on the same truck, both in row 5 and differing only
        // in the third value.
        IRtgMove deliveryC = builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 5, 1, 1));

        harness().writeModel(builder);
        // One receival and two deliveries share the truck visit; the receival must be the first
        // assignment.
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).
                assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN).
                assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);
        Assert.assertEquals("unexpected first move", receivalA.getContainerId(),
                results.getOnlyCrane().getAssignments().get(0).getMove().getContainerId());

        // With one inbound and two outbound moves, exactly two precedence relations are expected
        // and every one must include INBOUND_BEFORE_OUTBOUND.
        final PrecedenceModel<IRtgCandidateMove> precedence = results.getCandidateMovePrecedenceModel();
        Assert.assertEquals("unexpected number of precedence relations", 2L, precedence.getAllRelations().size());
        precedence.getAllRelations().forEach(r -> Assert.assertTrue(r.getRelationTypes().contains("INBOUND_BEFORE_OUTBOUND")));

        // No truck confirmation precedes these completions; the outbound count goes from 2 to 1
        // and then to no moves at all.
        craneCompletesMove(crane, receivalA);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2, WaMovePurposeEnum.TRANSFER_OUT);

        craneCompletesMove(crane, deliveryB);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);

        craneCompletesMove(crane, deliveryC);
        runRtgSequencer(builder.getLaneName()).assertMoveCount(0);
    }

    /**
     * Receival on lane A and delivery on lane B using the same truck visit.
     */
    @Test
    public void testRoadTruckMultiTransactionTwoLanes() {
        // Two builders, one per lane; the lane B delivery reuses the truck of builderA.move(0),
        // the first move created on lane A, which is receivalA.
        RtgModelBuilder builderA = newBuilderForLaneA();
        IRtgCrane craneA = builderA.createCrane().coveringEntireLane();

        //IMPORT
        IRtgMove receivalA = builderA.createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .withTruckInTransit()
                .to(builderA.coordinate("A1", 1, 1, 1));

        RtgModelBuilder builderB = newBuilderForLaneB();
        IRtgCrane craneB = builderB.createCrane().coveringEntireLane();

        //EXPORT
        IRtgMove deliveryB = builderB.createOutboundMove()
                .withMoveKind(WiMoveKindEnum.Delivery)
                .from(builderB.coordinate("B", 3, 1, 1))
                .withTruck(builderA.move(0).getTruck());

        // Both models are written together, with builderB passed in the extra-model array.
        harness().writeModels(builderA, new N4SetupModel[]{builderB});
        // The truck visit gkey is read as a resource on receivalA's truck; the visit must hold two
        // active transactions, one per lane.
        session().openAndRun(() -> {
            TruckVisitDetails details = getEntity(
                    TruckVisitDetails.class,
                    (Serializable) receivalA.getTruck().findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
            Assert.assertEquals("unexpected number of transactions", 2L, details.getActiveTransactionCount());
        });

        runRtgSequencer(builderA.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);
        runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
        // Completing the receival empties lane A, while lane B's delivery stays a candidate until
        // its own crane completes it.
        craneCompletesMove(craneA, receivalA);

        runRtgSequencer(builderA.getLaneName()).assertMoveCount(0);
        runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
        craneCompletesMove(craneB, deliveryB);

        runRtgSequencer(builderA.getLaneName()).assertMoveCount(0);
        runRtgSequencer(builderB.getLaneName()).assertMoveCount(0);
    }

    /**
     * Yard move with a truck between rows of the same block.
     */
    @Test
    public void testYardMoveBetweenRowsWithTruck() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Intrastack move with a truck from row 1 to row 5 of block A1, created with its truck
        // already confirmed at the row.
        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 1, 1, 1))
               .to(builder.coordinate("A1", 5, 1, 1))
               .withTruckConfirmedAtRow();

        harness().writeModel(builder);
        // Sets the value through ArgoTestUtil.setPTTDTREcParameter inside a session; only this
        // yard move test does so.
        session().openAndRun(() -> ArgoTestUtil.setPTTDTREcParameter("1"));

        // Before pickup the yard move shows as one outbound candidate whose start coordinate
        // equals the built move's start.
        IRtgMove move = runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT).getOnlyMove();
        Assert.assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());

        // Once the crane accepts the move it leaves the candidate list and becomes the single
        // current move, still with outbound purpose.
        craneAcceptsMove(builder.crane(0), builder.move(0));
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertMoveCount(0);

        IRtgMove currentMove = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
        Assert.assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, currentMove.getWaMovePurpose());

        // After completion the same work returns as one inbound candidate with no current move;
        // accepting it makes it current, tracing the move as an outbound half followed by an
        // inbound half.
        craneCompletesMove(builder.crane(0), builder.move(0));
        IRtgMove move1 = runRtgSequencer(builder.getLaneName()).assertCurrentMoveCount(0).
                assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN).
                getOnlyMove();
        craneAcceptsMove(builder.crane(0), move1);

        RtgSequencerResults results2 = runRtgSequencer(builder.getLaneName()).
                assertCurrentMoveCount(1).
                assertMoveCount(0);

        IRtgMove currentMove1 = Iterables.getOnlyElement(results2.getModel().getCurrentMoves());
        Assert.assertEquals(WaMovePurposeEnum.TRANSFER_IN, move1.getWaMovePurpose());
    }

    /**
     * Yard move with a truck between blocks on the same lane.
     */
    @Test
    public void testYardMoveBetweenBlocksSameLane() {
        // Same flow as the previous test, but the destination is block A2 of the same lane, no
        // parameter is set, and the test ends once the inbound half appears.
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMoveWithTruck()
               .from(builder.coordinate("A1", 1, 1, 1))
               .to(builder.coordinate("A2", 5, 1, 1))
               .withTruckConfirmedAtRow();

        harness().writeModel(builder);

        IRtgMove move = runRtgSequencer(builder.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT).getOnlyMove();
        Assert.assertEquals(move.getStartCoordinate(), builder.move(0).getStartCoordinate());

        craneAcceptsMove(builder.crane(0), builder.move(0));
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertMoveCount(0);

        IRtgMove currentMove = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
        Assert.assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, currentMove.getWaMovePurpose());

        craneCompletesMove(builder.crane(0), builder.move(0));
        runRtgSequencer(builder.getLaneName()).
                assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN).
                assertCurrentMoveCount(0);
    }

    /**
     * Outbound move on lane A whose destination is moved to lane B.
     */
    @Test
    public void testYardMoveBetweenBlocksDifferentLanes() {
        RtgModelBuilder builderA = newBuilderForLaneA();
        builderA.createCrane().coveringEntireLane();
        // Outbound move with no move kind, truck state or EMT set.
        builderA.createOutboundMove().from(builderA.coordinate("A1", 1, 1, 1));

        RtgModelBuilder builderB = newBuilderForLaneB();
        builderB.createCrane().coveringEntireLane();

        harness().writeModels(builderA, new N4SetupModel[]{builderB});

        // set the work instruction's destination to lane B at row 1
        session().openAndRun(() -> {
            WorkInstruction wi = getEntity(WorkInstruction.class, builderA.move(0).getLiftWiGkey());
            // The new position comes from lane B's row 1 coordinate, built with
            // EquipBasicLengthEnum.BASIC20.
            LocPosition position = RtgTestUtils.getYardPositionForCoordinate(builderB.coordinate("B", 1, 1, 1), EquipBasicLengthEnum.BASIC20);
            wi.updateWiPosition(position);
        });

        // After the position change, lane A lists the move as outbound while lane B already lists
        // it as inbound.
        runRtgSequencer(builderA.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
        runRtgSequencer(builderB.getLaneName()).assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN);

        // Once the truck and lane A's crane accept the move, lane A holds one current move and
        // lane B has neither an inbound candidate nor a current move.
        truckAcceptsMove(builderA.move(0));
        craneAcceptsMove(builderA.crane(0), builderA.move(0));

        runRtgSequencer(builderA.getLaneName()).assertCurrentMoveCount(1);
        runRtgSequencer(builderB.getLaneName()).assertMoveCount(0, WaMovePurposeEnum.TRANSFER_IN).assertCurrentMoveCount(0);

        // Completing on lane A clears that lane and brings the inbound move back on lane B, where
        // lane B's crane accepts and then completes it.
        craneCompletesMove(builderA.crane(0), builderA.move(0));
        runRtgSequencer(builderA.getLaneName()).assertMoveCount(0).assertCurrentMoveCount(0);

        IRtgMove inboundMove = runRtgSequencer(builderB.getLaneName()).
                assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN).
                getOnlyMove();

        craneAcceptsMove(builderB.crane(0), inboundMove);
        runRtgSequencer(builderB.getLaneName()).
                assertCurrentMoveCount(1).
                assertMoveCount(0);

        craneCompletesMove(builderB.crane(0), inboundMove);
        runRtgSequencer(builderB.getLaneName()).
                assertCurrentMoveCount(0).
                assertMoveCount(0);
    }

    /**
     * Twin moves whose last known position has no slot on carriage are all still candidates.
     */
    @Test
    public void testMissingPositionOnCarriage() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // twin A and B on row 1; twin C and D on row 5
        builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .withEmt(new Date())
                .to(builder.coordinate("A1", 1, 1, 1));
        // Rows 1 and 5 each hold one inbound twin pair; only the first move sets a move kind.
        builder.createTwinCarryWithPrevious()
                .withEmt(new Date())
                .to(builder.coordinate("A1", 1, 2, 1));
        builder.createInboundMove()
                .withEmt(new Date())
                .to(builder.coordinate("A1", 5, 1, 1));
        builder.createTwinCarryWithPrevious()
                .withEmt(new Date())
                .to(builder.coordinate("A1", 5, 2, 1));

        harness().writeModel(builder);
        // Clear the slot on carriage in the last known position of every move's persisted unit
        // visit.
        session().openAndRun(() -> {
            for (IRtgMove move : builder.getMoves()) {
                UnitFacilityVisit ufv = getEntity(UnitFacilityVisit.class, move.getUfvGkey());
                ufv.getUfvLastKnownPosition().setPosSlotOnCarriage(null);
            }
        });

        // All four twin moves must stay candidates even without that slot value.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(4);
    }

    /**
     * Mixed move purposes on the same crane
     */
    @Test
    public void testRehandleAndTransferIn() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // rehandle with truck
        builder.createIntrastackMoveWithTruck()
                .from(builder.coordinate("A1", 1, 1, 2))
                .to(builder.coordinate("A2", 1, 1, 1))
                .withTruckConfirmedAtRow();

        // outbound transfer move
        builder.createOutboundMove()
               .from(builder.coordinate("A1", 1, 1, 1))
               .withTruckInTransit();

        harness().writeModel(builder);
        // Both the rehandle and the outbound transfer are candidates at first.
        runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        // builder.move(0) is the rehandle, created first; after it completes the sequencer must
        // still report two candidates, one TRANSFER_IN and one TRANSFER_OUT.
        craneCompletesMove(builder.crane(0), builder.move(0));

        runRtgSequencer(builder.getLaneName()).
                assertMoveCount(2).
                assertMoveCount(1, WaMovePurposeEnum.TRANSFER_IN).
                assertMoveCount(1, WaMovePurposeEnum.TRANSFER_OUT);
    }
}
