/*
 * Checks how road receivals into an RTG lane end up with a compass door direction on the truck's
 * unit. Each test builds one or two inbound receival moves through the shared _modelBuilder and
 * writes the model. It then sets the block traffic direction and each truck's relative door
 * direction (FWD, AFT or UNKNOWN). Finally it runs the sequencer and dispatcher and checks the
 * door direction after each dispatched move is completed. setup must run first, then
 * createRoadTestData, then assertDoorDirectionAfterProcessing. With the block facing SOUTH,
 * ascending traffic turns FWD into SOUTH and AFT into NORTH, descending swaps them, and an UNKNOWN
 * door or UNKNOWN traffic gives UNKNOWN.
 */
package com.talbero.control.business.autotruck.doordir;

import com.google.common.base.Preconditions;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Before;
import org.junit.Test;

/**
 * None of the unqualified harness calls below is declared here: harness, runRtgSequencer,
 * runRtgDispatcher, completeDispatchedMove, setTrafficDirection and the ufv door-direction
 * helpers. They come from BaseN4Test or RtgMixin.
 */
public class RoadMoveUfvDoorDirectionSaTestSuite extends BaseN4Test implements RtgMixin {

    //region Fields

    protected static final String BLOCK_NAME_1 = "A1";
    /**
     * Every truck arrives at coordinate (1, 1, 1) of this block, while the destinations are
     * separate slots in BLOCK_NAME_1.
     */
    protected static final String TZ_BLOCK_NAME_1 = "T1";

    /**
     * Built in setup and used by both helpers; the lane name given to the sequencer is read from
     * it.
     */
    protected RtgModelBuilder _modelBuilder;

    //endregion Fields

    //region Setup Methods

    @Before
    public void setup() {
        // Keeps an existing builder, so a second setup call on the same instance does not rebuild
        // the lane.
        if (_modelBuilder != null) {
            return;
        }

        _modelBuilder = RtgModelFactory.newBuilderForLaneA();

        // A single crane covering the whole lane is the only crane this model creates.
        _modelBuilder.createCrane().coveringEntireLane();

        // SOUTH is the reference for every expected result: each FWD or AFT door is checked as
        // SOUTH or NORTH against it.
        _modelBuilder.yard()
                .useUniqueBinCodeForThisTest()
                .withBlockDirection(CompassDirectionEnum.SOUTH);
    }

    //endregion Setup Methods

    //region Tests

    @Test
    public void testReceivalForwardOnTruckTrafficAsc() {
        // Ascending traffic with FWD expects SOUTH, the block direction itself; a null second
        // direction and a count of 1 build just one move.
        createRoadTestData(DoorDirectionEnum.FWD, null, TrafficDirectionEnum.ASCENDING, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, null, 1);
    }

    @Test
    public void testGateReceivalAftOnTruckTrafficAsc() {
        // AFT is the reverse of FWD, so under the same ascending traffic NORTH is expected.
        createRoadTestData(DoorDirectionEnum.AFT, null, TrafficDirectionEnum.ASCENDING, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, null, 1);
    }

    @Test
    public void testReceivalForwardOnTruckTrafficDesc() {
        // Descending traffic flips the result: FWD now expects NORTH instead of SOUTH.
        createRoadTestData(DoorDirectionEnum.FWD, null, TrafficDirectionEnum.DESCENDING, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, null, 1);
    }

    @Test
    public void testGateReceivalAftOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.AFT, null, TrafficDirectionEnum.DESCENDING, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, null, 1);
    }

    @Test
    public void testReceivalForwardForwardOnTruckTrafficAsc() {
        // In the two-move cases each truck's door is mapped on its own and checked in dispatch
        // order.
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH, 2);
    }

    @Test
    public void testReceivalAftAftOnTruckTrafficAsc() {
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH, 2);
    }

    @Test
    public void testReceivalAftForwardOnTruckTrafficAsc() {
        // Mixed doors: AFT on the first truck gives NORTH and FWD on the second gives SOUTH, so
        // the order of dispatched requests matters here.
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH, 2);
    }

    @Test
    public void testReceivalForwardAftOnTruckTrafficAsc() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH, 2);
    }

    @Test
    public void testReceivalForwardForwardOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, DoorDirectionEnum.NORTH, 2);
    }

    @Test
    public void testReceivalAftAftOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, DoorDirectionEnum.SOUTH, 2);
    }

    @Test
    public void testReceivalAftForwardOnTruckTrafficDesc() {
        // Descending reverses both: AFT on the first truck gives SOUTH, FWD on the second gives
        // NORTH.
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, DoorDirectionEnum.NORTH, 2);
    }

    @Test
    public void testReceivalForwardAftOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, DoorDirectionEnum.SOUTH, 2);
    }

    @Test
    public void testReceivalNoDoorDirectionOnTruckTrafficAsc() {
        // An UNKNOWN door stays UNKNOWN whatever the traffic direction.
        createRoadTestData(DoorDirectionEnum.UNKNOWN, null, TrafficDirectionEnum.ASCENDING, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, null, 1);
    }

    @Test
    public void testReceivalNoDoorDirectionOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, null, TrafficDirectionEnum.DESCENDING, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, null, 1);
    }

    @Test
    public void testReceivalBothHasNoDoorDirectionOnTruckTrafficAsc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalAftUnknownOnTruckTrafficAsc() {
        // With one known and one unknown door, only the known one is mapped and the other stays
        // UNKNOWN.
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.UNKNOWN, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalFwdUnknownOnTruckTrafficAsc() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.UNKNOWN, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalUnknownAftOnTruckTrafficAsc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.NORTH, 2);
    }

    @Test
    public void testReceivalUnknownFwdOnTruckTrafficAsc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD, TrafficDirectionEnum.ASCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.SOUTH, 2);
    }

    @Test
    public void testReceivalBothHasNoDoorDirectionOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalAftUnknownOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.UNKNOWN, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.SOUTH, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalUnknownAftOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.AFT, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.SOUTH, 2);
    }

    @Test
    public void testReceivalFwdUnknownOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.UNKNOWN, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.NORTH, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalUnknownFwdOnTruckTrafficDesc() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.FWD, TrafficDirectionEnum.DESCENDING, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.NORTH, 2);
    }

    @Test
    public void testReceivalForwardOnTruckButNoTrafficDirection() {
        // Without a traffic direction even a known FWD door cannot be mapped, so UNKNOWN is
        // expected.
        createRoadTestData(DoorDirectionEnum.FWD, null, TrafficDirectionEnum.UNKNOWN, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, null, 1);
    }

    @Test
    public void testReceivalAftOnTruckButNoTrafficDirection() {
        createRoadTestData(DoorDirectionEnum.AFT, null, TrafficDirectionEnum.UNKNOWN, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, null, 1);
    }

    @Test
    public void testReceivalUnknownOnTruckButNoTrafficDirection() {
        createRoadTestData(DoorDirectionEnum.UNKNOWN, null, TrafficDirectionEnum.UNKNOWN, 1);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, null, 1);
    }

    @Test
    public void testReceivalAftForwardOnTruckAndNoTrafficDirection() {
        // With UNKNOWN traffic both trucks stay UNKNOWN although each has a known door.
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.FWD, TrafficDirectionEnum.UNKNOWN, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalForwardAftOnTruckAndNoTrafficDirection() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.AFT, TrafficDirectionEnum.UNKNOWN, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalFwdFwdOnTruckAndNoTrafficDirection() {
        createRoadTestData(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, TrafficDirectionEnum.UNKNOWN, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, 2);
    }

    @Test
    public void testReceivalAftAftOnTruckAndNoTrafficDirection() {
        createRoadTestData(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT, TrafficDirectionEnum.UNKNOWN, 2);
        assertDoorDirectionAfterProcessing(DoorDirectionEnum.UNKNOWN, DoorDirectionEnum.UNKNOWN, 2);
    }

    //endregion Tests

    //region Helpers

    private void createRoadTestData(@Nullable DoorDirectionEnum inOnCheUfvDoorDirection1,
                                    @Nullable DoorDirectionEnum inOnCheUfvDoorDirection2,
                                    @Nullable TrafficDirectionEnum inBlockTrafficDirection,
                                    int inNumberOfMoves) {

        // The first move is created whatever inNumberOfMoves is; it goes to slot (1, 1, 1) of
        // BLOCK_NAME_1 with the first door direction.
        IRtgMove move1 = _modelBuilder
                .createInboundMove()
                .withMoveKind(WiMoveKindEnum.Receival)
                .withCurrentDoorDirection(inOnCheUfvDoorDirection1)
                .to(_modelBuilder.coordinate(BLOCK_NAME_1, 1, 1, 1))
                .withTruckArrivedAt(_modelBuilder.coordinate(TZ_BLOCK_NAME_1, 1, 1, 1));

        IRtgMove move2 = null;
        // Only a count of exactly 2 adds a second move; any other value, such as 0 or 3, leaves
        // one.
        if (inNumberOfMoves == 2) {
            // A second move needs its own door direction; null here throws NullPointerException
            // with this message before anything is written.
            Preconditions.checkNotNull(inOnCheUfvDoorDirection2, "2nd ufv door direction should not be null");
            // The destination differs from the first move only in its second coordinate, (1, 2,
            // 1), while the truck arrives at the same spot.
            move2 = _modelBuilder
                    .createInboundMove()
                    .withMoveKind(WiMoveKindEnum.Receival)
                    .withCurrentDoorDirection(inOnCheUfvDoorDirection2)
                    .to(_modelBuilder.coordinate(BLOCK_NAME_1, 1, 2, 1))
                    .withTruckArrivedAt(_modelBuilder.coordinate(TZ_BLOCK_NAME_1, 1, 1, 1));
        }

        // Writing comes before the traffic and door-direction updates, which are applied to the
        // written model rather than through the builder.
        harness().writeModel(_modelBuilder);

        // A null traffic direction skips the update; every test here passes a value, UNKNOWN
        // included.
        if (inBlockTrafficDirection != null) {
            setTrafficDirection(_modelBuilder, inBlockTrafficDirection);
        }

        // The door direction given to the builder is set again on the ufv by its gkey; the second
        // move gets this only when it exists.
        updateUfvDoorDirection(move1.getUfvGkey(), inOnCheUfvDoorDirection1);

        if (move2 != null) {
            updateUfvDoorDirection(move2.getUfvGkey(), inOnCheUfvDoorDirection2);
        }
    }

    /**
     * The first expectation is checked against the first dispatched request and the second against
     * the next one, so the expectations follow dispatch order, not move1 or move2.
     */
    private void assertDoorDirectionAfterProcessing(@NotNull DoorDirectionEnum inUfvDoorDirection1,
                                                    @Nullable DoorDirectionEnum inUfvDoorDirection2,
                                                    int inExpectedCount) {

        // The lane's sequencer result is checked to hold inExpectedCount TRANSFER_IN moves before
        // any dispatch.
        runRtgSequencer(_modelBuilder.getLaneName())
                .assertMoveCount(inExpectedCount, WaMovePurposeEnum.TRANSFER_IN);

        IDispatchRequest request1 = runRtgDispatcher().getOnlyDispatchRequest();
        // The move is completed before the check, so the direction asserted is the one left on the
        // ufv afterwards.
        completeDispatchedMove(request1);
        assertUfvDoorDirection(request1.getUfvGkey(), inUfvDoorDirection1);

        // The dispatcher runs a second time only after the first move is completed; with a count
        // of 1, the null second expectation is never read.
        if (inExpectedCount == 2) {
            IDispatchRequest request2 = runRtgDispatcher().getFirstSuccessfulDispatchRequest();
            completeDispatchedMove(request2);
            assertUfvDoorDirection(request2.getUfvGkey(), inUfvDoorDirection2);
        }
    }
    //endregion Helpers
}
