/*
 * Runs the RTG sequencer and dispatcher on twin carry scenarios, where two moves share one truck,
 * once for each of four move-kind rows. Each test builds a lane model with one crane covering the
 * whole lane and a first move plus a twin attached with createTwinCarryWithPrevious. It then
 * writes the model, runs the sequencer for that lane, and checks the sequenced moves and the
 * dispatch outcome. Some tests complete the first dispatched move and dispatch again to reach the
 * twin. Assumptions on the row name or move kind skip tests that do not fit a row.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * This tests the sequencing of Twin Carry Moves for RTGs with yard, vessel, rail and road
 * move kinds, inbound and outbound.
 *
 */
@RunWith(Parameterized.class)
public class RtgTwinCarryParameterizedSaTestSuite extends BaseN4Test implements RtgMixin {

    /**
     * Row label. It is used both as the display name of each run and in the Assume checks that
     * skip tests for the "road" row.
     */
    @Parameterized.Parameter(0)
    public String _name;

    /**
     * Move kind given to createInboundMove in the inbound tests. The twin created after it is not
     * given a move kind explicitly.
     */
    @Parameterized.Parameter(1)
    public WiMoveKindEnum _inboundMoveKind;

    /**
     * Move kind given to createOutboundMove in the outbound tests.
     */
    @Parameterized.Parameter(2)
    public WiMoveKindEnum _outboundMoveKind;


    /**
     * Every test method runs once per row, so four times, with the name pattern taking column 0 as
     * the run label, e.g. "testInboundTwinToSameRow[vessel]". A failed Assume marks that run as
     * skipped rather than failed.
     */
    @Parameterized.Parameters(name="{0}")
    public static Collection<Object[]> data() {
        // Each row is {name, inbound kind, outbound kind}. Yard uses YardMove in both directions,
        // while the other rows pair a discharge or receival with a load or delivery.
        return Arrays.asList(new Object[][]{
                {"yard", WiMoveKindEnum.YardMove, WiMoveKindEnum.YardMove},
                {"vessel", WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad},
                {"rail", WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad},
                {"road",WiMoveKindEnum.Receival,WiMoveKindEnum.Delivery}
        });
    }

    @Test
    public void testOutboundTwinCarryTruckArrived() {
        // Skipped for the "road" row, whose outbound Delivery case is covered by
        // testOutboundTwinCarryTruckArrivedForGateMove.
        Assume.assumeFalse("road".equals(_name));
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // A crane covering the entire lane means crane reach does not limit which moves can be
        // sequenced.
        builder.createCrane().coveringEntireLane();
        // The first move goes from stack A1 to truck slot T1 at index 1 with the truck already
        // arrived. The twin built next uses index 2 at the same two places and carries no
        // truck-arrival setting of its own.
        builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 2, 1, 1))
                .to(builder.coordinate("T1", 2, 1, 1));
        // The model must be written before runRtgSequencer, which works on the lane named by
        // builder.getLaneName().
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        // then
        assertTwinCarryMoves(results);
        // Unlike the road case, both moves must report the truck ready for transfer, although only
        // the first was given withTruckArrivedAt.
        for (IRtgMove m : results.getModel().getMoves()) {
            Assert.assertTrue("move should be ready for transfer " + m, m.isTruckReadyForTransfer());
        }
        // Exactly one dispatch request succeeds for the pair.
        runRtgDispatcher().assertOneDispatchSuccess();
        // runRtgDispatcher is called a second time here, and the returned result must report zero
        // failed requests.
        runRtgDispatcher().assertDispatchRequestFailedCount(0);
    }

    @Test
    public void testOutboundTwinCarryTruckArrivedForGateMove() {
        // Runs only for the "road" row, so the moves are Delivery (outbound) and, in the inbound
        // counterpart, Receival.
        Assume.assumeTrue("road".equals(_name));
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move1 = builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        IRtgMove move2 = builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 2, 1, 1))
                .to(builder.coordinate("T1", 2, 1, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        // then
        assertTwinCarryMoves(results);
        // Moves are looked up by container id because the sequenced model holds its own move
        // objects, not the builder's.
        Assert.assertTrue("move should be ready for transfer", results.getMoveForContainer(move1.getContainerId()).isTruckReadyForTransfer());
        // For the road row only the first move is ready for transfer; the twin is not, in contrast
        // with the non-road test above.
        Assert.assertFalse("move should not be ready for transfer", results.getMoveForContainer(move2.getContainerId()).isTruckReadyForTransfer());
    }

    @Test
    public void testOutboundTwinCarryTruckInTransit() {
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withTruckInTransit();
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 2, 1, 1))
                .to(builder.coordinate("T1", 2, 1, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        //then
        assertTwinCarryMoves(results);
        // With the truck still in transit, the dispatcher produces two requests, one per move, and
        // every one of them must fail.
        runRtgDispatcher()
                .assertDispatchRequestCount(2)
                .assertAllFailed();
    }

    @Test
    public void testOutboundTwinCarryTruckNotDispatched() {
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Neither move has a truck state set. Instead each gets an expected move time one and ten
        // minutes from now.
        IRtgMove move1 =builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .withEmt(builder.nowPlus(1L, TimeUnit.MINUTES));
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 2, 1, 1))
                .to(builder.coordinate("T1", 2, 1, 1))
                .withEmt(builder.nowPlus(10L, TimeUnit.MINUTES));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        //then
        if(move1.isGateMove()){
            // When the first move is a gate move, nothing is sequenced.
            results.assertMoveCount(0);
        }
        else{
            // Otherwise both moves are sequenced.
            results.assertMoveCount(2);
        }
    }

    @Test
    public void testOutboundTwinFromSameRow() {
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // No destination is given; the twin below comes from A1 index 1, 2, 1, differing from the
        // first move only in the second index.
        builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 1, 2, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        assertTwinCarryMoves(results);
        // then
        IDispatchRequest first = runRtgDispatcher().assertOneDispatchSuccess();
        // Completing the first dispatched move lets the next dispatcher run return exactly one
        // successful request, which is checked through getOnlySuccessfulDispatchRequest.
        completeDispatchedMove(first);
        IDispatchRequest next = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
        completeDispatchedMove(next);
    }

    @Test
    public void testSlotOnCarriagePositionForOutboundTwinFromSameRow() {
        // Skips only the row whose outbound kind is Delivery, that is the road row.
        Assume.assumeFalse("Not applicable for Road Delivery Moves", WiMoveKindEnum.Delivery.equals(_outboundMoveKind));
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().withMoveKind(_outboundMoveKind)
                .from(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("A1", 1, 2, 1));
        harness().writeModel(builder);

        // when
        runRtgSequencer(builder.getLaneName());
        // then
        IDispatchRequest first = runRtgDispatcher().assertOneDispatchSuccess();
        // Entity reads run inside session().openAndRun so the work instruction is loaded in an
        // open session.
        session().openAndRun(() -> {
            WorkInstruction wi  = (WorkInstruction)getEntity(WorkInstruction.class, first.getWiGkey());
            // The first dispatched move must be placed on carriage slot "1".
            Assert.assertEquals("Invalid carriage slot", "1", wi.getWiToPosition().getPosSlotOnCarriage());
        });
        completeDispatchedMove(first);
        IDispatchRequest next = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
        session().openAndRun(() -> {
            WorkInstruction wi  = (WorkInstruction)getEntity(WorkInstruction.class, next.getWiGkey());
            // After the first completes, the twin's move must go to carriage slot "3".
            Assert.assertEquals("Invalid carriage slot", "3", wi.getWiToPosition().getPosSlotOnCarriage());
        });
        completeDispatchedMove(next);
    }


    @Test
    public void testInboundTwinToSameRow() {
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Only the destination A1 index 1, 1, 1 is given for the inbound move; the twin targets A1
        // index 1, 2, 1.
        builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .to(builder.coordinate("A1", 1, 2, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        assertTwinCarryMoves(results);
        // then
        IDispatchRequest first = runRtgDispatcher().assertOneDispatchSuccess();
        completeDispatchedMove(first);
        IDispatchRequest next = runRtgDispatcher().getOnlySuccessfulDispatchRequest();
        completeDispatchedMove(next);
    }

    @Test
    public void testInboundTwinCarryTruckArrived() {
        // Skipped for the road row, whose Receival case is handled by
        // testInboundTwinCarryTruckArrivedForGateMove.
        Assume.assumeFalse("road".equals(_name));
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .from(builder.coordinate("T1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("T1", 2, 1, 1))
                .to(builder.coordinate("A1", 2, 1, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        // then
        assertTwinCarryMoves(results);
        for (IRtgMove m : results.getModel().getMoves()) {
            Assert.assertTrue("move should be ready for transfer " + m, m.isTruckReadyForTransfer());
        }
        runRtgDispatcher().assertOneDispatchSuccess();
    }

    @Test
    public void testInboundTwinCarryTruckArrivedForGateMove() {
        // Runs only for the road row, with the inbound kind Receival.
        Assume.assumeTrue("road".equals(_name));
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        IRtgMove move1 = builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .from(builder.coordinate("T1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        IRtgMove move2 = builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("T1", 2, 1, 1))
                .to(builder.coordinate("A1", 2, 1, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

        // then
        assertTwinCarryMoves(results);
        // As in the outbound gate test, only the first move is ready for transfer and the twin is
        // not.
        Assert.assertTrue("move should be ready for transfer", results.getMoveForContainer(move1.getContainerId()).isTruckReadyForTransfer());
        Assert.assertFalse("move should not be ready for transfer", results.getMoveForContainer(move2.getContainerId()).isTruckReadyForTransfer());
    }

    @Test
    public void testInboundTwinCarryTruckInTransit() {
        // given
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove().withMoveKind(_inboundMoveKind)
                .from(builder.coordinate("T1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckInTransit();
        builder.createTwinCarryWithPrevious()
                .from(builder.coordinate("T1", 2, 1, 1))
                .to(builder.coordinate("A1", 2, 1, 1));
        harness().writeModel(builder);

        // when
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        //then
        assertTwinCarryMoves(results);
        // Inbound moves behave like the outbound in-transit case: two requests, all failed.
        runRtgDispatcher()
                .assertDispatchRequestCount(2)
                .assertAllFailed();
    }


    /**
     * Shared check that the sequencer paired the two moves as a twin carry on one truck.
     */
    protected void assertTwinCarryMoves(RtgSequencerResults inResults) {
        // Both moves must be sequenced.
        inResults.assertMoveCount(2);
        // The model must also hold two RTG assignments, one per move.
        Assert.assertEquals("unexpected number of assignments", 2, inResults.getModel().getRtgAssignments().size());
        // assertSame requires the very same truck object, not merely an equal one.
        Assert.assertSame(inResults.move(0).getTruck(), inResults.move(1).getTruck());
        // That truck must carry both moves, so its move list has exactly two entries.
        Assert.assertEquals("truck should have two moves", 2, inResults.move(0).getTruck().getTruckMoves().size());
    }

}
