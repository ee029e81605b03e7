/*
 * Tests RtgMoveValidationComponent at two levels. The coordinate and stack-status unit tests call
 * one check method on strict EasyMock mocks, set the component's package-visible fields directly,
 * and verify that exactly the expected calls happened. The remaining tests write a lane model
 * through the harness, run the whole sequencer with a test configuration, and inspect the state
 * and user message of the resulting candidate moves.
 */
package com.talbero.control.business.rtg.reader;

import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.layout.IBinCoordinateProvider;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.easymock.Capture;
import org.junit.Test;

import static com.google.common.collect.Iterables.getOnlyElement;
import static com.talbero.control.ControlPropertyKeys.RTG_SEQUENCER_NO_CRANES_AVAILABLE;
import static com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State.BLOCKED;
import static com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext.RTG_MODEL;
import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.anyString;
import static org.easymock.EasyMock.capture;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.eq;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RtgMoveValidationComponentSaTestSuite extends BaseN4Test implements RtgMixin {
    @Test
    public void testExcludeMoveForNullStartCoordinate() {
        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        // getEndCoordinate is not expected, so the strict mock fails the test unless the method
        // returns right after excluding for the missing start coordinate.
        expect(candidateMove.getStartCoordinate()).andReturn(null).once();
        candidateMove.setStateExcluded(anyObject(), anyString());
        expectLastCall().once();

        replay(candidateMove);

        RtgMoveValidationComponent component = new RtgMoveValidationComponent();
        component.blockMoveForNullCoordinates(candidateMove);

        verify(candidateMove);
    }

    @Test
    public void testExcludeMoveForNullEndCoordinate() {
        ICoordinate startCoordinate = createMock(ICoordinate.class);

        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        expect(candidateMove.getStartCoordinate()).andReturn(startCoordinate).once();
        // A non-null start forces the second check, and the exclusion must happen exactly once.
        expect(candidateMove.getEndCoordinate()).andReturn(null).once();
        candidateMove.setStateExcluded(anyObject(), anyString());
        expectLastCall().once();

        replay(candidateMove);

        RtgMoveValidationComponent component = new RtgMoveValidationComponent();
        component.blockMoveForNullCoordinates(candidateMove);

        verify(candidateMove);
    }

    @Test
    public void testBlockMoveForStackStatusStartCoord() {
        String binName = "~binName";
        // The start stack 10002 maps to a temp-blocked status, while the end stack 10003 has no
        // entry in the singleton map.
        Long stackGkey = 10002l;
        String stackStatusChars = StackStatusUtils.getEmptyStatusChars();
        String blockedStatus = StackStatusUtils.getStatusCharsForTempBlocked(stackStatusChars, true);
        Capture<UserMessage> userMessage = new Capture<>();

        AbstractBin bin = createMock(AbstractBin.class);
        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        ICoordinate startCoordinate = createMock(ICoordinate.class);
        ICoordinate endCoordinate = createMock(ICoordinate.class);
        N4Resolver n4Resolver = createMock(N4Resolver.class);
        IBinCoordinateProvider coordinateProvider = createMock(IBinCoordinateProvider.class);
        expect(bin.getAbnName()).andReturn(binName);
        expect(candidateMove.getStartCoordinate()).andReturn(startCoordinate);
        expect(candidateMove.getEndCoordinate()).andReturn(endCoordinate);
        // The bin name for the message comes from resolving the blocked stack gkey through the
        // injected resolver.
        expect(n4Resolver.getEntity(AbstractBin.class, stackGkey)).andReturn(bin);
        candidateMove.setStateBlocked(eq(Level.WARN), capture(userMessage));
        expect(coordinateProvider.findStackGkeysForRange(startCoordinate)).andReturn(Collections.singletonList(stackGkey));
        // Both ranges are looked up before any status is checked, so the end lookup is expected
        // even though the start stack already blocks the move.
        expect(coordinateProvider.findStackGkeysForRange(endCoordinate)).andReturn(Collections.singletonList(stackGkey + 1));
        expectLastCall();
        replay(n4Resolver, bin, candidateMove, startCoordinate, endCoordinate, coordinateProvider);
        RtgMoveValidationComponent component = new RtgMoveValidationComponent();
        // The fields are set directly instead of running doRun, so the component needs no context
        // here.
        component.setN4Resolver(n4Resolver);
        component._stackStatusMap = Collections.singletonMap(stackGkey, blockedStatus);
        component._coordProvider = coordinateProvider;
        component.blockMoveForStackStatus(candidateMove);
        // The capture holds the message passed with Level.WARN, which must carry the temp-blocked
        // key and contain the bin name.
        UserMessage message = userMessage.getValue();
        assertSame(ControlPropertyKeys.RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS, message.getMessageKey());
        assertTrue(message.toString().contains(binName));
        verify(n4Resolver, bin, candidateMove, startCoordinate, endCoordinate, coordinateProvider);
    }

    @Test
    public void testBlockMoveForStackStatusEndCoord() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // This intrastack move goes from A1 1,1,1 to A1 3,1,1, and only the destination stack is
        // temp-blocked, so the block has to be found through the end coordinate.
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 3, 1, 1));
        builder.yard().withTempBlocked(builder.stack("A1", 3, 1));
        harness().writeModel(builder);

        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
        configProvider.removeComponent(RtgStowageCorrectionComponent.class);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

        // getOnlyElement fails unless exactly one candidate move ended up blocked.
        IRtgCandidateMove move = getOnlyElement(results.getBlockedCandidateMoves());
        UserMessage message = move.getUserMessage();

        assertSame(ControlPropertyKeys.RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS, message.getMessageKey());
    }

    @Test
    public void testBlockMoveForStackStatusOverhangEndCoordWith40() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove()
                .withLength40()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("A1", 3, 2, 1));
        // The blocked slot A1 2,2,1 is neither the from nor the to coordinate, so the 40-foot move
        // is expected to be blocked through the stacks that the coordinate provider reports for
        // its range.
        builder.yard().withTempBlocked(builder.coordinate("A1", 2, 2, 1));
        harness().writeModel(builder);

        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
        configProvider.removeComponent(RtgStowageCorrectionComponent.class);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

        IRtgCandidateMove move = getOnlyElement(results.getBlockedCandidateMoves());
        UserMessage message = move.getUserMessage();

        assertSame(ControlPropertyKeys.RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS, message.getMessageKey());
    }

    @Test
    public void testBlockMoveForStackStatusOverhangEndCoordWith45() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove()
                .withLength45()
                .from(builder.coordinate("A1", 1, 2, 1))
                .to(builder.coordinate("A1", 3, 2, 1));
        // For the 45-foot move the temp-blocked slot is the from coordinate A1 1,2,1, and a single
        // blocked move is still expected.
        builder.yard().withTempBlocked(builder.coordinate("A1", 1, 2, 1));
        harness().writeModels(builder);

        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
        configProvider.removeComponent(RtgStowageCorrectionComponent.class);
        RtgSequencerResults results = runRtgSequencer(builder.getLaneName(), configProvider);

        IRtgCandidateMove move = getOnlyElement(results.getBlockedCandidateMoves());
        UserMessage message = move.getUserMessage();

        assertSame(ControlPropertyKeys.RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS, message.getMessageKey());
    }

    @Test
    public void testBlockMovesIfNoCranesAvailable() {
        // No crane is created, so the model's crane list is empty and the no-crane branch runs.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 2, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 2, 1, 1))
                .to(builder.coordinate("A1", 2, 2, 1));
        harness().writeModel(builder);

        // With no crane there is no crane zone, and the override below is what lets the two moves
        // reach validation at all.
        RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
        // override setting to allow forwarding of moves without crane zone
        configProvider.setIsWiQueryRestrictedByCheZone(false);

        // This registers the expected WARN line, which is logged because both moves are still
        // INCLUDED when the crane check runs.
        _loggers.expect(RtgMoveValidationComponent.class).withMessage("no cranes available, all moves will be blocked", Level.WARN);
        List<IRtgCandidateMove> moves = runRtgSequencer(builder.getLaneName(), configProvider).getCandidateMoves();

        // Both moves have coordinates, so neither is excluded earlier, and each must end BLOCKED
        // with the no-cranes message key.
        assertEquals("unexpected number of candidate moves", 2, moves.size());
        for (IRtgCandidateMove m : moves) {
            assertEquals(BLOCKED, m.getState());
            assertPropertyKey(RTG_SEQUENCER_NO_CRANES_AVAILABLE, m.getUserMessage());
        }
    }

    /**
     * Builds a component whose context holds only the given model under RTG_MODEL, so no
     * coordinate provider or status map is available unless added.
     */
    protected RtgMoveValidationComponent createComponent(IRtgModel inModel) {
        RtgMoveValidationComponent component = new RtgMoveValidationComponent();

        IRtgDataProviderContext context = new BasicRtgDataProviderContext();
        context.putValue(RTG_MODEL, inModel);
        component._context = context;

        return component;
    }
}
