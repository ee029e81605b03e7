package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelBuilder.RtgMoveBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static com.talbero.argo.business.atoms.WiMoveKindEnum.VeslDisch;
import static com.talbero.argo.business.atoms.WiMoveKindEnum.VeslLoad;
import static com.talbero.yard.business.atoms.TrafficDirectionEnum.ASCENDING;
import static com.talbero.yard.business.atoms.TrafficDirectionEnum.DESCENDING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Mega test case covering all scenarios for inbound and outbound twin auto truck moves that are very specific.
 * <p>
 * These scenarios use the Traffic Direction and vertical slot on carriage of one of the moves to indicate the preferred order of execution.
 */
@RunWith(Parameterized.class)
public class RtgDispatchOrderWithAutoTruckMovesSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * Each test runs twice: VeslLoad builds outbound moves from the yard to the transfer zone, and
     * VeslDisch builds inbound moves from the transfer zone to the yard. The expected order must
     * hold for both directions.
     */
    @Parameterized.Parameters(name = "moveKind = {0}")
    public static Collection<Object[]> parameters() {
        return Arrays.asList(
                new Object[][]{{VeslLoad}, {VeslDisch}});
    }

    @Parameterized.Parameter(0)
    public WiMoveKindEnum _moveKind;

    /**
     * Each test assigns these right after writeModel and before updateTrafficDirAndSlotOnCarriage,
     * because that helper reads both fields. Moving the assignment later would pass null gkeys to
     * the slot-on-carriage lookup.
     */
    private Long _liftWiGkey1; // The first lift WI that is paired in each twin move.
    private Long _liftWiGkey2; // The second lift WI that is paired in each twin move.
    
    @Test
    public void testTwinsToOrFromSameRowWithSlotOnCarriage13() {
        RtgModelBuilder builder = setupTwinMovesSameRow();
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // Test scenario where traffic direction points to Slot on Carriage index 1 from index 3, which means that the dispatch order be 1 followed by 3.
        updateTrafficDirAndSlotOnCarriage(builder, ASCENDING, "1", "3");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        // The single crane covers the whole lane, so both moves land on it and assignment index
        // gives the scheduled order.
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey1, move1.getLiftWiGkey());
        // Same-row twins are ordered by slot on carriage, so the precedence reason must be
        // TRUCK_SEQ. The different-row tests expect TRAFFIC_DIRECTION instead.
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRUCK_SEQ"));

        // Run dispatcher. First move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        // Completing the first move removes it from the work, which is why the next sequencer run
        // expects exactly one move.
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey2, move3.getLiftWiGkey());

        // Run dispatcher. Second move of pair should be dispatched
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromSameRowWithSlotOnCarriage31() {
        RtgModelBuilder builder = setupTwinMovesSameRow();
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // Test scenario where traffic direction points to Slot on Carriage index 3 from index 1, which means that the dispatch order be 3 followed by 1.
        updateTrafficDirAndSlotOnCarriage(builder, ASCENDING, "3", "1");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        // Slot 3 went to the first lift WI and slot 1 to the second. Ascending order from slot 1
        // to slot 3 therefore puts the second WI first.
        assertEquals("Incorrect move scheduled first", _liftWiGkey2, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRUCK_SEQ"));

        // Run dispatcher. Second move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);

        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey1, move3.getLiftWiGkey());

        // Run dispatcher. 1st move of pair should be dispatched.
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromRows1And4WithAscendingTrafficDir() {

        // First move is to or from Row 1. Second move is to or from Row 4,
        RtgModelBuilder builder = setupTwinMovesDifferentRows(1, 4, true);
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();
 
        // With an ascending traffic direction, expect the move at Row 1 to be scheduled before the move at Row 4.
        updateTrafficDirAndSlotOnCarriage(builder, ASCENDING, "1", "3");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey1, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRAFFIC_DIRECTION"));

        // Run dispatcher. First move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey2, move3.getLiftWiGkey());

        // The truck was only arrived at the first move's transfer point. It must be moved to the
        // remaining move's transfer zone before the second dispatch. The same-row tests skip this
        // step because both moves share one transfer point.
        arriveAutoTruckAtTz(move3.getCarryWiGkey());

        // Run dispatcher. Second move of pair should be dispatched
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromRows4And1WithAscendingTrafficDir() {

        // First move is to or from Row 4. Second move is to or from Row 1.
        RtgModelBuilder builder = setupTwinMovesDifferentRows(4, 1, false);
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // With an ascending traffic direction, expect the move at Row 1 to be scheduled before the move at Row 4.
        updateTrafficDirAndSlotOnCarriage(builder, ASCENDING, "1", "3");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey2, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRAFFIC_DIRECTION"));

        // Run dispatcher. Second move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey1, move3.getLiftWiGkey());

        arriveAutoTruckAtTz(move3.getCarryWiGkey());

        // Run dispatcher. First move of pair should be dispatched
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromRows1And4WithDescendingTrafficDir() {

        // First move is to or from Row 1. Second move is to or from Row 4.
        RtgModelBuilder builder = setupTwinMovesDifferentRows(1, 4, false);
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // With a descending traffic direction, expect the move at Row 4 to be scheduled before the move at Row 1.
        updateTrafficDirAndSlotOnCarriage(builder, DESCENDING, "1", "3");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey2, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRAFFIC_DIRECTION"));

        // Run dispatcher. Second move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey1, move3.getLiftWiGkey());

        arriveAutoTruckAtTz(move3.getCarryWiGkey());

        // Run dispatcher. First move of pair should be dispatched
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromRows4And1WithDescendingTrafficDir() {

        // First move is to or from Row 4. Second move is to or from Row 1.
        RtgModelBuilder builder = setupTwinMovesDifferentRows(4, 1, true);
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // With a descending traffic direction, expect the move at Row 4 to be scheduled before the move at Row 1.
        updateTrafficDirAndSlotOnCarriage(builder, DESCENDING, "1", "3");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey1, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRAFFIC_DIRECTION"));

        // Run dispatcher. First move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey2, move3.getLiftWiGkey());

        arriveAutoTruckAtTz(move3.getCarryWiGkey());

        // Run dispatcher. Second move of pair should be dispatched
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromDiffBlocksWithSlotOnCarriage13() {
        // true matches slot 1 on the A1 move, which is expected first. The 31 variant passes false
        // so the truck waits at the A2 transfer point instead.
        RtgModelBuilder builder = setupTwinMovesDifferentBlock(true);
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // Test scenario where one move is to or from block A1 and the other is to or from block A2
        // Both moves are either to or from locations on the same Row (1).
        // The Slot on Carriage is used to indicate that the move to or from A1 be scheduled before the move to or from A2.
        updateTrafficDirAndSlotOnCarriage(builder, ASCENDING, "1", "3");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey1, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRUCK_SEQ"));

        // Run dispatcher. First move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey2, move3.getLiftWiGkey());

        arriveAutoTruckAtTz(move3.getCarryWiGkey());

        // Run dispatcher. Second move of pair should be dispatched
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
    }

    @Test
    public void testTwinsToOrFromDiffBlocksWithSlotOnCarriage31() {
        RtgModelBuilder builder = setupTwinMovesDifferentBlock(false);
        harness().writeModel(builder);
        _liftWiGkey1 = builder.move(0).getLiftWiGkey();
        _liftWiGkey2 = builder.move(1).getLiftWiGkey();

        // Test scenario where one move is to or from block A1 and the other is to or from block A2
        // Both moves are either to or from locations on the same Row (1).
        // The Slot on Carriage is used to indicate that the move to or from A2 be scheduled before the move to or from A1.
        updateTrafficDirAndSlotOnCarriage(builder, ASCENDING, "3", "1");
        // run sequencer to first sequence moves
        final RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);
        final IRtgMove move1 = sequencerResults.getOnlyCrane().getAssignments().get(0).getMove();
        final IRtgMove move2 = sequencerResults.getOnlyCrane().getAssignments().get(1).getMove();
        assertEquals("Incorrect move scheduled first", _liftWiGkey2, move1.getLiftWiGkey());
        assertTrue(sequencerResults.getModel().getPrecedenceModel().hasDirectRelation(move1, move2, "TRUCK_SEQ"));

        // Run dispatcher. Second move of pair should be dispatched.
        IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey2);
        completeDispatchedMove(dispatchRequest);
        // run sequencer 2nd time to reschedule move
        RtgSequencerResults sequencerResults2 = runRtgSequencer(builder.getLaneName()).assertMoveCount(1);
        final IRtgMove move3 = sequencerResults2.getOnlyCrane().getAssignments().get(0).getMove();
        assertEquals("Incorrect move scheduled second", _liftWiGkey1, move3.getLiftWiGkey());

        arriveAutoTruckAtTz(move3.getCarryWiGkey());

        // Run dispatcher. 1st move of pair should be dispatched.
        dispatchRequest = runRtgDispatcher().assertOneSuccessfulDispatchWithWi(_liftWiGkey1);
        completeDispatchedMove(dispatchRequest);
    }

    /**
     * Set up two twin auto-truck moves on Row 1 and Bay 1. One is to or from Slot 1 and the other is to or from Slot 2.
     */
    private RtgModelBuilder setupTwinMovesSameRow() {

        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.yard().useUniqueBinCodeForThisTestSuite();

        builder.createCrane().coveringEntireLane();
        // Both moves share this one transfer point. Only the yard locations differ, in the third
        // coordinate argument, so row and traffic direction cannot separate them.
        final ICoordinate TZ_POINT = builder.coordinate("T1", 1, 1, 1);

        final ICoordinate YARD_BLOCK_LOCATION1 = builder.coordinate("A1", 1, 1, 1);
        final ICoordinate YARD_BLOCK_LOCATION2 = builder.coordinate("A1", 1, 2, 1);


        setUpTwinAutoTruckMoves(builder, YARD_BLOCK_LOCATION1, YARD_BLOCK_LOCATION2, TZ_POINT, TZ_POINT, true);
        return builder;
    }

    /**
     * Set up two twin moves where one is to or from the first given row and the other is to or from the second given row.
     */
    private RtgModelBuilder setupTwinMovesDifferentRows(final int inFirstMoveRow, final int inSecondMoveRow, boolean inArriveTruckAtTp1) {

        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.yard().useUniqueBinCodeForThisTestSuite();

        builder.createCrane().coveringEntireLane();
        // Transfer points and yard locations use the same row for each move. Swapping the row
        // arguments swaps which move sits on the lower row.
        final ICoordinate TZ_POINT1 = builder.coordinate("T1", inFirstMoveRow, 1, 1);
        final ICoordinate TZ_POINT2 = builder.coordinate("T1", inSecondMoveRow, 1, 1);

        final ICoordinate YARD_BLOCK_LOCATION1 = builder.coordinate("A1", inFirstMoveRow, 1, 1);
        final ICoordinate YARD_BLOCK_LOCATION2 = builder.coordinate("A1", inSecondMoveRow, 1, 1);


        setUpTwinAutoTruckMoves(builder, YARD_BLOCK_LOCATION1, YARD_BLOCK_LOCATION2, TZ_POINT1, TZ_POINT2, inArriveTruckAtTp1);
        return builder;
    }

    /**
     * Set up two twin moves on Row 1 where one is to or from Block A1 and other is to or from Block A2.
     */
    private RtgModelBuilder setupTwinMovesDifferentBlock(boolean inArriveTruckAtTp1) {

        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.yard().useUniqueBinCodeForThisTestSuite();

        builder.createCrane().coveringEntireLane();
        final ICoordinate TZ_POINT1 = builder.coordinate("T1", 1, 1, 1);
        // Separate transfer blocks for the two moves. Both yard locations still use row 1, so
        // traffic direction across rows does not decide the order.
        final ICoordinate TZ_POINT2 = builder.coordinate("T2", 1, 1, 1);

        final ICoordinate YARD_BLOCK_LOCATION1 = builder.coordinate("A1", 1, 1, 1);
        final ICoordinate YARD_BLOCK_LOCATION2 = builder.coordinate("A2", 1, 2, 1);


        setUpTwinAutoTruckMoves(builder, YARD_BLOCK_LOCATION1, YARD_BLOCK_LOCATION2, TZ_POINT1, TZ_POINT2, inArriveTruckAtTp1);
        return builder;
    }

    /**
     * Given coordinates, create two twin auto-truck moves: outbound for a vessel load, inbound otherwise.
     */
    private void setUpTwinAutoTruckMoves(@NotNull RtgModelBuilder inBuilder,
                                         @NotNull ICoordinate inYardPos1,
                                         @NotNull ICoordinate inYardPos2,
                                         @NotNull ICoordinate inTpPos1,
                                         @NotNull ICoordinate inTpPos2,
                                         boolean inArriveTruckAtTp1) {
        // Load means yard to transfer zone and anything else means transfer zone to yard.
        // arriveAutoTruckAtTz and updateSlotOnCarriageForWi use the same test, so all three must
        // change together.
        boolean isOutboundMove = VeslLoad.equals(_moveKind);
        ICoordinate fromCoord1 = isOutboundMove ? inYardPos1 : inTpPos1;
        ICoordinate fromCoord2 = isOutboundMove ? inYardPos2 : inTpPos2;
        ICoordinate toCoord1 = isOutboundMove ? inTpPos1 : inYardPos1;
        ICoordinate toCoord2 = isOutboundMove ? inTpPos2 : inYardPos2;
        RtgMoveBuilder move1 = isOutboundMove ?
                inBuilder.createOutboundMove() :
                inBuilder.createInboundMove();
        move1
                .from(fromCoord1)
                .to(toCoord1)
                .withMoveKind(_moveKind)
                .useAutoTruck(true);

        // createTwinCarryWithPrevious pairs with the move created just before it, so move1 must be
        // fully created first.
        RtgMoveBuilder move2 = inBuilder
                .createTwinCarryWithPrevious()
                .from(fromCoord2)
                .to(toCoord2)
                .useAutoTruck(true);

        // Only one truck arrival is recorded. The other transfer point is reached later through
        // arriveAutoTruckAtTz.
        if (inArriveTruckAtTp1) {
            move1.withTruckArrivedAt(inTpPos1);
        } else {
            move2.withTruckArrivedAt(inTpPos2);
        }

    }

    /**
     * Update traffic direction and slot on carriage for the lift WIs of the twin moves.
     */
    private void updateTrafficDirAndSlotOnCarriage(@NotNull RtgModelBuilder inModelBuilder,
                                                   @NotNull TrafficDirectionEnum inTrafficDirection,
                                                   @NotNull String inSlotOnCarriage1,
                                                   @NotNull String inSlotOnCarriage2) {
        // set traffic direction for TZ points
        setTrafficDirection(inModelBuilder, inTrafficDirection);
        updateTrkEcParameters("1", "2");

        // set the slot on carriage for lift WIs
        updateSlotOnCarriageForWi(_liftWiGkey1, inSlotOnCarriage1);
        updateSlotOnCarriageForWi(_liftWiGkey2, inSlotOnCarriage2);

    }

    /**
     * Update the Slot on Carriage of position associated with the lift WI with the new slot on carriage.
     */
    private void updateSlotOnCarriageForWi(Long inWiGKey, @NotNull String inSlotOnCarriage) {
        session().openAndRun(() -> {
            WorkInstruction liftWi = (WorkInstruction) getEntity(WorkInstruction.class, inWiGKey);
            // For a load the carriage slot lives on the WI's destination position. For a discharge
            // it lives on the unit's current position, which is where an inbound move starts.
            LocPosition position = VeslLoad.equals(_moveKind) ? liftWi.getWiToPosition() : liftWi.getWiUfv().getUfvLastKnownPosition();
            // Fails fast if the move kind and position source disagree, rather than silently
            // skipping the slot update.
            Assert.assertNotNull(position);
            position.updatePosSlotOnCarriage(inSlotOnCarriage);
        });
    }

    /**
     * Move the auto truck of the carry WI to the WI's transfer zone position.
     */
    private void arriveAutoTruckAtTz(Long inCarryWiGkey) {
        session().openAndRun(() -> {

            WorkInstruction wi = WorkInstruction.hydrate(inCarryWiGkey);
            Assert.assertNotNull(wi);
            // This is the mirror of the from/to choice in setUpTwinAutoTruckMoves. The
            // transfer-zone end is the origin for a load and the destination for a discharge.
            LocPosition tpPos = VeslLoad.equals(_moveKind) ? wi.getWiFromPosition() : wi.getWiToPosition();
            Che autoTruck = wi.getWiItv();
            Assert.assertNotNull(autoTruck);

            Assert.assertNotNull(tpPos);
            // Guards against pointing the truck at a yard position if the from/to mapping is
            // changed.
            Assert.assertTrue(tpPos + " not a transfer zone", tpPos.isTransferZone());

            // Sets the truck's last known position to the transfer point, so the following
            // dispatcher run sees the truck at that point.
            autoTruck.setCheLastKnownLocPos(tpPos);
        });
    }

}
