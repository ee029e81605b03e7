package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.RtgTerminalTruckSeqComponent;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;

import org.junit.Assert;
import org.junit.Test;

/**
 * Twin-carry discharge tests: two containers on one truck, both sequenced and dispatched to yard
 * slots by one crane in lane A.
 */
public class RtgTwinCarryDischargeSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testTwinDischargeToSameStackCorrectOrder() {

        RtgModelBuilder builder = createSameStackTwinDischarge();
        harness().writeModel(builder);
        // The second value is the only setup difference from the incorrect-order tests. "2" gives
        // move 0 sequence 1, while "3" reverses the order.
        updateTrkEcParameters("0", "2");

        // FIXME Twin splitting here requires write-ability in measurement. This code will likely change significantly
        // at which time the test can be given a name that meaningfully describes what it is testing
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2,
                                                                                             WaMovePurposeEnum.TRANSFER_IN);
        // Both twins go to one stack, and move 0 has the lower last coordinate value, so here it
        // is expected first.
        Assert.assertEquals("unexpected sequence", 1L, results.getMoveForContainer(builder.move(0).getContainerId()).getAssignment().getSequence());
        Assert.assertEquals("unexpected sequence", 2L, results.getMoveForContainer(builder.move(1).getContainerId()).getAssignment().getSequence());

        RtgDispatcherResults dispatchResults = runRtgDispatcher();
        dispatchResults.assertOneDispatchSuccess();
        completeDispatchedMove(dispatchResults.getOnlyDispatchRequest());
        // After the first dispatched move completes, the remaining twin must dispatch on the next
        // run.
        runRtgDispatcher().assertDispatchSuccess(1);
    }

    @Test
    public void testTwinDischargeToSameStackIncorrectOrder() {

        RtgModelBuilder builder = createSameStackTwinDischarge();

        harness().writeModel(builder);
        updateTrkEcParameters("0", "3");

        // FIXME Twin splitting here requires write-ability in measurement. This code will likely change significantly
        // at which time the test can be given a name that meaningfully describes what it is testing
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2,
                                                                                             WaMovePurposeEnum.TRANSFER_IN);
        Assert.assertEquals("unexpected sequence", 2L, results.getMoveForContainer(builder.move(0).getContainerId()).getAssignment().getSequence());
        Assert.assertEquals("unexpected sequence", 1L, results.getMoveForContainer(builder.move(1).getContainerId()).getAssignment().getSequence());

        RtgDispatcherResults dispatchResults = runRtgDispatcher();
        dispatchResults.assertOneDispatchSuccess();
        completeDispatchedMove(dispatchResults.getOnlyDispatchRequest());
        runRtgDispatcher().assertDispatchRequestSuccessCount(1);
    }

    @Test
    public void testTwinDischargeToSameStackIncorrectOrder2() {

        RtgModelBuilder builder = createSameStackTwinDischarge();

        harness().writeModel(builder);
        updateTrkEcParameters("0", "3");

        // FIXME Twin splitting here requires write-ability in measurement. This code will likely change significantly
        // at which time the test can be given a name that meaningfully describes what it is testing
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2,
                                                                                             WaMovePurposeEnum.TRANSFER_IN);
        Assert.assertEquals("unexpected sequence", 2L, results.getMoveForContainer(builder.move(0).getContainerId()).getAssignment().getSequence());
        Assert.assertEquals("unexpected sequence", 1L, results.getMoveForContainer(builder.move(1).getContainerId()).getAssignment().getSequence());

        // only the second twin was dispatched
        IDispatchRequest first = runRtgDispatcher().assertOneDispatchSuccess();
        completeDispatchedMove(first);
        // Re-sequencing after the first twin completes must leave only move 0, still bound for its
        // original stack.
        RtgSequencerResults results1 = runRtgSequencer(builder.getLaneName());
        IRtgMove move = results1.getOnlyMove();
        Assert.assertEquals("unexpected container id", move.getContainerId(), builder.move(0).getContainerId());
        Assert.assertEquals("container should remain in planned stack",
                            builder.move(0).getEndCoordinate().getBinGkey(),
                            move.getEndCoordinate().getBinGkey());
        // Zero successful dispatches are expected for the remaining twin on this run.
        runRtgDispatcher().assertDispatchSuccess(0);
    }

    /**
     * Builds a twin discharge into one stack. The first container (carriage slot 1, truck already
     * at T1) and its twin (slot 3) share the first three coordinate values and differ only in the
     * last, 1 versus 2.
     */
    private RtgModelBuilder createSameStackTwinDischarge() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
                .withSlotOnCarriage("1")
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .to(builder.coordinate("A1", 1, 1, 1))
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .withSlotOnCarriage("3")
                .to(builder.coordinate("A1", 1, 1, 2));
        return builder;
    }


    @Test
    public void testDischargeOppositeEndsOfBlock() {


        // The twins go to coordinates that differ only in the second value, 1 and 10.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove()
                .withMoveKind(WiMoveKindEnum.VeslDisch)
                .withSlotOnCarriage("1")
                .to(builder.coordinate("A1", 1, 1, 1)) // true for 1 and 2 (start 1)
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));
        builder.createTwinCarryWithPrevious()
                .withSlotOnCarriage("3")
                .to(builder.coordinate("A1", 10, 1, 1)); // true for 1 (and 2 for block A1)
        harness().writeModel(builder);


        // configure the provider with parameters that make testing easier
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
        // if we enable multi-solution support, we need to make sure to remove or configure the RTG terminal truck
        // component or we will get multiple solutions and test the dispatcher too
        configProvider.removeComponent(RtgTerminalTruckSeqComponent.class);
        // A test config is used here instead of the default system provider.
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);


        Assert.assertEquals("unexpected sequence", 1L, results.getMoveForContainer(builder.move(0).getContainerId()).getAssignment().getSequence());
        // Only the first twin gets sequence 1; the truck must not count as ready for the second
        // twin's transfer.
        Assert.assertFalse("truck cannot be ready for second twin", results.getMoveForContainer(builder.move(1).getContainerId()).isTruckReadyForTransfer());
    }
}
