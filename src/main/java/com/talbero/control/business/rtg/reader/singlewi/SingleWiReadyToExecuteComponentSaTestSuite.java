/*
 * Tests SingleWiReadyToExecuteComponent, which decides whether moves are flagged ready to execute
 * in single work instruction sequencing. One test drives its row check directly, using EasyMock
 * doubles for the context and for a single candidate move that is re-armed between cases. The
 * others write a lane model through the harness, run either the full sequencer or only its data
 * provider, and read the readyToExecute flags. A last test checks that the component is registered
 * in the system single-WI configuration.
 */
package com.talbero.control.business.rtg.reader.singlewi;

import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.ICoordinate;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.reset;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Stand-alone tests for {@link SingleWiReadyToExecuteComponent}.
 */
public class SingleWiReadyToExecuteComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    @Test
    public void testIsAnyOutboundMoveInThisRowReadyForTransfer() {
        // The fixture has exactly one block group, and getOnlyElement fails if that changes. The
        // group serves both as the RTG_LANE context value and as the source of every row and
        // coordinate queried below.
        IBlockGroup rtgLane = Iterables.getOnlyElement(YardModelFactory.twoTranstainerBlocksWithoutTzs().getBlockGroups());
        IRtgCandidateMove move = createMock(IRtgCandidateMove.class);
        IRtgDataProviderContext context = createMock(IRtgDataProviderContext.class);
        // anyTimes lets the component read the one-move list and the lane as often as it needs in
        // every case, so the context never has to be reset.
        expect(context.getCandidateMoves()).andReturn(Collections.singletonList(move)).anyTimes();
        expect(context.getValue(IRtgDataProviderContext.RTG_LANE)).andReturn(rtgLane).anyTimes();
        // The move is replayed here only so the context can hand it out; each case below resets it
        // and records its own expectations.
        replay(context, move);
        SingleWiReadyToExecuteComponent component = new SingleWiReadyToExecuteComponent();
        component.setContext(context);

        // Each case allows only the calls it lists, so the mock pins where the check stops. An
        // excluded move must be rejected after getState alone, and verify confirms that every
        // listed call was made.
        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.EXCLUDED);
        replay(move);
        assertFalse(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 1)));
        verify(move);

        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(false);
        replay(move);
        assertFalse(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 1)));
        verify(move);

        // An outbound move that is not an ITV move is rejected before the truck state is read.
        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(true);
        expect(move.isItvMove()).andReturn(false);
        replay(move);
        assertFalse(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 1)));
        verify(move);

        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(true);
        expect(move.isItvMove()).andReturn(true);
        expect(move.isTruckReadyForTransfer()).andReturn(false);
        replay(move);
        assertFalse(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 1)));
        verify(move);

        // Every move condition holds, but the stowage coordinate is row 1 of A1 while the query is
        // row 2, so the row itself must match.
        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(true);
        expect(move.isItvMove()).andReturn(true);
        expect(move.isTruckReadyForTransfer()).andReturn(true);
        expect(move.getStowageBlockCoordinate()).andReturn(rtgLane.row("A1", 1));
        replay(move);
        assertFalse(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 2)));
        verify(move);

        // The same row number in block A2 instead of A1 still gives false, so the block is
        // compared as well as the row.
        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(true);
        expect(move.isItvMove()).andReturn(true);
        expect(move.isTruckReadyForTransfer()).andReturn(true);
        expect(move.getStowageBlockCoordinate()).andReturn(rtgLane.row("A1", 1));
        replay(move);
        assertFalse(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A2", 1)));
        verify(move);

        // A single slot inside row 1 of A1 counts as being in that row; this is the first case
        // expected to return true.
        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(true);
        expect(move.isItvMove()).andReturn(true);
        expect(move.isTruckReadyForTransfer()).andReturn(true);
        expect(move.getStowageBlockCoordinate()).andReturn(rtgLane.coordinate("A1", 1, 1, 1));
        replay(move);
        assertTrue(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 1)));
        verify(move);

        // The coordinate is built from rtgLane.rows("A1", 2, 3). Asking about row 3 still returns
        // true, so a coordinate covering several rows matches a row it includes.
        ICoordinate coordinate = new BasicCoordinate(rtgLane.rows("A1", 2, 3));
        reset(move);
        expect(move.getState()).andReturn(IRtgCandidateMove.State.INCLUDED);
        expect(move.isOutbound()).andReturn(true);
        expect(move.isItvMove()).andReturn(true);
        expect(move.isTruckReadyForTransfer()).andReturn(true);
        expect(move.getStowageBlockCoordinate()).andReturn(coordinate);
        replay(move);
        assertTrue(component.isAnyOutboundMoveInThisRowReadyForTransfer(rtgLane.row("A1", 3)));
        verify(move);
    }

    @Test
    public void testTransferOutRehandleIsReadyToExecute() {
        // The lane holds a truck-confirmed outbound at A1 row 1 with a yard shift above it, and an
        // in-transit outbound at A1 row 8 with a yard shift above it. It also has a yard shift at
        // A2 row 1 and an intrastack shift in A2 row 4.
        RtgModelBuilder builder =  newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
                .withTruckConfirmedAtRow(); // ready
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
                .from(builder.coordinate("A1", 1, 1, 2));
        builder.createOutboundMove().withTruckInTransit()
                .from(builder.coordinate("A1", 8, 1, 1));
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
                .from(builder.coordinate("A1", 8, 1, 2)); // not ready yet
        builder.createOutboundMove().withMoveKind(WiMoveKindEnum.YardShift)
                .from(builder.coordinate("A2", 1, 1, 2)); // not ready yet
        builder.createIntrastackMove().withMoveKind(WiMoveKindEnum.YardShift)
                .from(builder.coordinate("A2", 4, 1, 1))
                .to(builder.coordinate("A2", 4, 2, 1));
        harness().writeModel(builder);

        // Indices count creation order from zero, so 1 is the shift above the confirmed truck and
        // 5 is the intrastack shift. The shifts over the in-transit truck and at A2 row 1, where
        // no truck is confirmed, must stay unready.
        Set<String> expected = Sets.newHashSet(builder.move(1).getContainerId(), builder.move(5).getContainerId());
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName())
                .assertMoveCount(6);
        // Only yard shifts are compared, so the outbound moves' own flags cannot affect the
        // result.
        Set<String> readyMoves = results.getModel().getMoves().stream()
                .filter(m -> WiMoveKindEnum.YardShift.equals(m.getWiMoveKind()))
                .filter(IRtgMoveCommon::isReadyToExecute)
                .map(IRtgMoveCommon::getContainerId)
                .collect(Collectors.toSet());
        assertEquals("moves should be marked readyToExecute", expected, readyMoves);
    }

    @Test
    public void testComponentIsPresent() {
        // The component must be in the system configuration, not only in test configurations.
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerSingleWiConfigForSystem();
        assertNotNull(configProvider.getComponent(SingleWiReadyToExecuteComponent.class));
    }

    @Test
    public void testWithL2Database() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).withTruckConfirmedAtRow();
        builder.createIntrastackMove().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 2, 2, 1));
        harness().writeModel(builder);

        // Only the data provider runs, so the flags come from the reader stage rather than from a
        // full sequencing pass.
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());
        assertEquals("unexpected number of moves", 2L, model.getMoves().size());
        // Both the truck-confirmed outbound move and the intrastack move must come back flagged
        // ready.
        for (IRtgMove move : model.getMoves()) {
            assertTrue("should be readyToExecute", move.isReadyToExecute());
        }
    }
}
