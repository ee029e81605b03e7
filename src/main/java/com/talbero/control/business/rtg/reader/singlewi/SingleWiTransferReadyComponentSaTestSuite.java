/*
 * Tests the truck-ready rule in two ways. Three mocked cases call isTruckReadyForThisMove directly
 * with a stowage coordinate in A1 row 1 and a truck row that matches, lies in another block, or
 * lies in another row. Four model-based cases run the data provider or the full sequencer on lane
 * A. They check the ready flag on single inbound and outbound moves, and that only the first move
 * of a twin carry is flagged.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.google.common.collect.Iterables;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.yard.business.layout.ICoordinate;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class SingleWiTransferReadyComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    @Test
    public void testIsTruckReadyForThisMove() {

        RtgModelBuilder builder = newBuilderForLaneA();

        // Block A1 and row 1 on both sides: the blocks match and the row is among the stowage
        // rows, so the method returns true.
        ICoordinate stowageCoordinate = builder.coordinate("A1", 1, 1, 1);
        ICoordinate truckCoordinate = builder.row("A1", 1);

        // All three getters must be called once each, so verify also proves the method reads the
        // stowage coordinate, the truck and its position.
        IRtgCandidateMove candidateMove = EasyMock.createMock(IRtgCandidateMove.class);
        ITruck truck = EasyMock.createMock(ITruck.class);

        EasyMock.expect(candidateMove.getStowageBlockCoordinate()).andReturn(stowageCoordinate);
        EasyMock.expect(candidateMove.getTruck()).andReturn(truck);
        EasyMock.expect(truck.getTruckPosition()).andReturn(truckCoordinate);

        EasyMock.replay(candidateMove, truck);

        SingleWiTransferReadyComponent component = new SingleWiTransferReadyComponent();

        Assert.assertTrue(component.isTruckReadyForThisMove(candidateMove));

        EasyMock.verify(candidateMove, truck);
    }

    @Test
    public void testIsTruckReadyForThisMoveDifferentBlock() {

        RtgModelBuilder builder = newBuilderForLaneA();

        ICoordinate stowageCoordinate = builder.coordinate("A1", 1, 1, 1);
        // Row index 1 again, but in block A2: isSameBlock fails and the && short-circuit skips
        // containsRow.
        ICoordinate truckCoordinate = builder.row("A2", 1);

        IRtgCandidateMove candidateMove = EasyMock.createMock(IRtgCandidateMove.class);
        ITruck truck = EasyMock.createMock(ITruck.class);

        EasyMock.expect(candidateMove.getStowageBlockCoordinate()).andReturn(stowageCoordinate);
        EasyMock.expect(candidateMove.getTruck()).andReturn(truck);
        // These expectations are still all met, because both coordinates are fetched before the
        // return expression, whatever the block check gives.
        EasyMock.expect(truck.getTruckPosition()).andReturn(truckCoordinate);

        EasyMock.replay(candidateMove, truck);

        SingleWiTransferReadyComponent component = new SingleWiTransferReadyComponent();

        Assert.assertFalse(component.isTruckReadyForThisMove(candidateMove));

        EasyMock.verify(candidateMove, truck);
    }

    @Test
    public void testIsTruckReadyForThisMoveDifferentRow() {

        RtgModelBuilder builder = newBuilderForLaneA();

        ICoordinate stowageCoordinate = builder.coordinate("A1", 1, 1, 1);
        // Same block A1 but row 2 against a stowage row of 1, so isSameBlock passes and
        // containsRow rejects.
        ICoordinate truckCoordinate = builder.row("A1", 2);

        IRtgCandidateMove candidateMove = EasyMock.createMock(IRtgCandidateMove.class);
        ITruck truck = EasyMock.createMock(ITruck.class);

        EasyMock.expect(candidateMove.getStowageBlockCoordinate()).andReturn(stowageCoordinate);
        EasyMock.expect(candidateMove.getTruck()).andReturn(truck);
        EasyMock.expect(truck.getTruckPosition()).andReturn(truckCoordinate);

        EasyMock.replay(candidateMove, truck);

        SingleWiTransferReadyComponent component = new SingleWiTransferReadyComponent();

        Assert.assertFalse(component.isTruckReadyForThisMove(candidateMove));

        EasyMock.verify(candidateMove, truck);
    }

    @Test
    public void testSetTruckReadyForTransferInbound() {

        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        // The truck is confirmed at the row, and the test expects this to carry the move through
        // the arrival and position filters.
        builder.createInboundMove()
                .withTruckConfirmedAtRow()
                .to(builder.coordinate("A1", 1, 1, 1));

        harness().writeModel(builder);
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

        // getOnlyElement fails unless the provider produced exactly one move.
        IRtgMove move = Iterables.getOnlyElement(model.getMoves());
        Assert.assertTrue("move should be marked ready for transfer", move.isTruckReadyForTransfer());
    }

    @Test
    public void testSetTruckReadyForTransferInboundTwin() {

        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        builder.createInboundMove()
                .withTruckConfirmedAtRow()
                .withSlotOnCarriage("1")
                .to(builder.coordinate("A1", 1, 1, 1));

        // The twin goes to block A2 on carriage slot 3, while the first move goes to A1 on slot 1.
        // The test expects only the first to be flagged.
        builder.createTwinCarryWithPrevious()
                .withSlotOnCarriage("3")
                .to(builder.coordinate("A2", 1, 1, 1));

        harness().writeModel(builder);
        // The full sequencer runs here, and the move count is asserted first, so a lost twin fails
        // before any flag is read.
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

        // Moves are looked up by container id, so the checks do not depend on the order of the
        // results.
        IRtgMove move = results.getMoveForContainer(builder.move(0).getContainerId());
        Assert.assertTrue("move should be marked readyForTransfer", move.isTruckReadyForTransfer());

        IRtgMove move2 = results.getMoveForContainer(builder.move(1).getContainerId());
        Assert.assertFalse("move should not be marked readyForTransfer", move2.isTruckReadyForTransfer());
    }

    @Test
    public void testSetTruckReadyForTransferOutbound() {

        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        builder.createOutboundMove().withTruckConfirmedAtRow()
                .from(builder.coordinate("A1", 1, 1, 1));

        harness().writeModel(builder);
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

        IRtgMove move = Iterables.getOnlyElement(model.getMoves());
        Assert.assertTrue("move should be marked ready for transfer", move.isTruckReadyForTransfer());
    }

    @Test
    public void testSetTruckReadyForTransferOutboundTwin() {

        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();

        builder.createOutboundMove().withTruckConfirmedAtRow()
                .from(builder.coordinate("A1", 1, 1, 1));

        // This mirrors the inbound twin test with the moves reversed: the first comes from A1 and
        // the twin from A2, and again only the first should be ready.
        builder.createTwinCarryWithPrevious().from(builder.coordinate("A2", 1, 1, 1));

        harness().writeModel(builder);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName()).assertMoveCount(2);

        IRtgMove move = results.getMoveForContainer(builder.move(0).getContainerId());
        Assert.assertTrue("move should be marked readyForTransfer", move.isTruckReadyForTransfer());

        IRtgMove move2 = results.getMoveForContainer(builder.move(1).getContainerId());
        Assert.assertFalse("move should not be marked readyForTransfer", move2.isTruckReadyForTransfer());
    }
}
