/*
 * Tests the step that turns reader-side candidate data into the optimization model, covering the
 * precedence copy, the illegal-assignment copy and the move comparator. Each copy test builds an
 * IRtgDataProviderContext by hand, puts in the input structure and the target model, assigns the
 * context to the component's _context field and calls one copy method directly, so no other
 * pipeline step runs. The comparator is checked twice: once by itself against a shuffled list, and
 * once on the moves of a model produced by a full sequencer run through the harness.
 */
package com.talbero.control.business.rtg.reader;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.control.business.rtg.reader.context.BasicRtgDataProviderContext;
import com.talbero.control.business.rtg.reader.context.IRtgDataProviderContext;
import com.talbero.control.portal.optimization.rtg.model.BasicRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.IllegalAssignments;
import com.talbero.control.portal.optimization.rtg.model.PrecedenceModel;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State.ACCEPTED;
import static com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove.State.EXCLUDED;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RtgModelComponentSaTestSuite extends BaseN4Test implements RtgMixin {
    @Test
    public void testCopyPrecedenceModel() {
        // Moves 0, 2 and 3 stay ACCEPTED while move 1 is EXCLUDED, so the chain 0 to 1 to 2 passes
        // through an excluded move.
        IRtgCandidateMove candidateMove0 = createCandidateMove(ACCEPTED);
        IRtgCandidateMove candidateMove1 = createCandidateMove(EXCLUDED);
        IRtgCandidateMove candidateMove2 = createCandidateMove(ACCEPTED);
        IRtgCandidateMove candidateMove3 = createCandidateMove(ACCEPTED);

        PrecedenceModel<IRtgCandidateMove> precedenceModelIn = new PrecedenceModel<>();
        precedenceModelIn.addPrecedenceRelation(candidateMove0, candidateMove1, "reason");
        precedenceModelIn.addPrecedenceRelation(candidateMove1, candidateMove2, "reason");
        // The same pair 2 before 3 is added twice with different reasons, which the assertions
        // expect to end up as one relation carrying both reasons rather than two relations.
        precedenceModelIn.addPrecedenceRelation(candidateMove2, candidateMove3, "reason1");
        precedenceModelIn.addPrecedenceRelation(candidateMove2, candidateMove3, "reason2");

        RtgModelComponent modelComponent = new RtgModelComponent();
        IRtgModel modelOut = new BasicRtgModel();
        IRtgDataProviderContext inContext = new BasicRtgDataProviderContext();
        inContext.putValue(IRtgDataProviderContext.PRECEDENCE_MODEL, precedenceModelIn);
        inContext.putValue(IRtgDataProviderContext.RTG_MODEL, modelOut);
        modelComponent._context = inContext;
        modelComponent.copyPrecedenceModel();

        // Four additions go in, the two touching excluded move 1 are expected to be dropped, and
        // the two 2-to-3 additions merge into one edge, giving exactly 1 relation.
        assertEquals("unexpected number of edges", 1, modelOut.getPrecedenceModel().getAllRelations().size());

        PrecedenceModel.Relation relation = Iterables.get(modelOut.getPrecedenceModel().getAllRelations(), 0);

        // The copied relation refers to the underlying IRtgMove returned by getMove, not to the
        // candidate wrapper, so identity is checked against the mocks' inner moves.
        assertSame(relation.getBefore(), candidateMove2.getMove());
        assertSame(relation.getAfter(), candidateMove3.getMove());

        assertEquals(2, relation.getRelationTypes().size());
        assertTrue(relation.getRelationTypes().contains("reason1"));
        assertTrue(relation.getRelationTypes().contains("reason2"));

    }

    @Test
    public void testCopyIllegalAssignments() {
        // There are two inbound moves and two cranes that each cover the whole lane, so without
        // the copied rule either crane could serve move 0.
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.createCrane().coveringEntireLane();
        builder.createCrane().coveringEntireLane();

        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        // once() makes verify fail unless the copy reads the candidate's move exactly one time.
        expect(candidateMove.getMove()).andReturn(builder.move(0)).once();

        replay(candidateMove);

        //Forbid assignment of move0 to crane1
        IllegalAssignments<IRtgCandidateMove, IRtgCrane> inIllegalAssignments = new IllegalAssignments<>();
        inIllegalAssignments.addIllegalAssignment(candidateMove, builder.crane(1), "reason");

        //Create component using the given candidate move as input
        RtgModelComponent modelComponent = new RtgModelComponent();
        IRtgDataProviderContext inContext = new BasicRtgDataProviderContext();
        inContext.putValue(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS, inIllegalAssignments);
        // The builder itself serves as the target model, and its illegal assignments are read back
        // after the copy.
        inContext.putValue(IRtgDataProviderContext.RTG_MODEL, builder);
        modelComponent._context = inContext;

        modelComponent.copyIllegalAssignments();

        IllegalAssignments<IRtgMove, IRtgCrane> resutOutAssignments = builder.getIllegalAssignments();
        // One forbidden pair goes in and one comes out, now keyed by IRtgMove instead of by the
        // candidate.
        assertEquals(1, resutOutAssignments.size());

        // Check that move0 can be served by crane0, but not crane1
        assertTrue(resutOutAssignments.isAssignmentAllowed(builder.move(0), builder.crane(0)));
        assertFalse(resutOutAssignments.isAssignmentAllowed(builder.move(0), builder.crane(1)));

        verify(candidateMove);
    }

    @Test
    public void testCopyIllegalAssignmentsUnknownCrane() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.createCrane().coveringEntireLane();
        builder.createCrane().coveringEntireLane();

        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        expect(candidateMove.getMove()).andReturn(builder.move(0)).once();

        //Simulate a crane that is not part of the model
        IRtgCrane extraCrane = createMock(IRtgCrane.class);
        // extraCrane is replayed with no expectations, so any method call on it during the copy
        // would fail the test.
        replay(candidateMove, extraCrane);

        //Forbid assignment of move0 to the extraCrane
        IllegalAssignments<IRtgCandidateMove, IRtgCrane> inIllegalAssignments = new IllegalAssignments<>();
        inIllegalAssignments.addIllegalAssignment(candidateMove, extraCrane, "reason");

        //Create component using the given candidate move as input
        RtgModelComponent modelComponent = new RtgModelComponent();
        IRtgDataProviderContext inContext = new BasicRtgDataProviderContext();
        inContext.putValue(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS, inIllegalAssignments);
        inContext.putValue(IRtgDataProviderContext.RTG_MODEL, builder);
        modelComponent._context = inContext;

        modelComponent.copyIllegalAssignments();

        IllegalAssignments<IRtgMove, IRtgCrane> resutOutAssignments = builder.getIllegalAssignments();
        // A pair naming a crane that the model does not contain is expected to be dropped rather
        // than copied, which leaves the output empty.
        assertEquals(0, resutOutAssignments.size());

        verify(candidateMove, extraCrane);
    }

    @Test
    public void testCopyIllegalAssignmentsUnknownMove() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.createCrane().coveringEntireLane();
        builder.createCrane().coveringEntireLane();

        //Simulate a move that is not part of the model
        IRtgMove extraMove = createMock(IRtgMove.class);

        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        expect(candidateMove.getMove()).andReturn(extraMove).once();

        // extraMove is replayed without expectations, and the model has no such move.
        replay(candidateMove, extraMove);

        //Forbid assignment of extraMove to crane0
        IllegalAssignments<IRtgCandidateMove, IRtgCrane> inIllegalAssignments = new IllegalAssignments<>();
        inIllegalAssignments.addIllegalAssignment(candidateMove, builder.crane(0), "reason");

        //Create component using the given candidate move as input
        RtgModelComponent modelComponent = new RtgModelComponent();
        IRtgDataProviderContext inContext = new BasicRtgDataProviderContext();
        inContext.putValue(IRtgDataProviderContext.ILLEGAL_ASSIGNMENTS, inIllegalAssignments);
        inContext.putValue(IRtgDataProviderContext.RTG_MODEL, builder);
        modelComponent._context = inContext;

        modelComponent.copyIllegalAssignments();

        IllegalAssignments<IRtgMove, IRtgCrane> resutOutAssignments = builder.getIllegalAssignments();
        // A pair whose move is not part of the model is likewise expected to leave the output
        // empty.
        assertEquals(0, resutOutAssignments.size());

        verify(candidateMove, extraMove);
    }

    @Test
    public void testMoveComparator() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // The trailing numbers give the creation order, which the final assertion expects the
        // comparator to reproduce.
        IRtgMove move0 = builder.createInboundMove(); // 0
        move0.setCarryWiGkey(2L);

        IRtgMove move1 = builder.createInboundMove(); // 1
        move1.setCarryWiGkey(3L);

        IRtgMove move2 = builder.createOutboundMove(); // 2
        move2.setLiftWiGkey(4L);

        IRtgMove move3 = builder.createInboundMove(); // 3
        move3.setLiftWiGkey(5L);

        IRtgMove move4 = builder.createOutboundMove(); // 4
        move4.setContainerId("A");

        IRtgMove move5 = builder.createOutboundMove(); // 5
        move4.setContainerId("B");

        List<IRtgMove> sortedList = Lists.newArrayList(builder.getMoves());
        // Because the list is shuffled first, the assertion passes only if COMPARATOR alone
        // restores the builder's order for the mix of carry keys, lift keys and container ids set
        // above.
        Collections.shuffle(sortedList);
        sortedList.sort(RtgModelComponent.COMPARATOR);

        assertEquals(builder.getMoves(), sortedList);
    }

    @Test
    public void testMoveSorting() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(4);
        // The four-move model is written through the harness so that runRtgSequencer reads it back
        // for the builder's lane and runs the full pipeline.
        harness().writeModel(builder);

        IRtgModel model = runRtgSequencer(builder.getLaneName()).getModel();

        // Guava's isOrdered accepts equal neighbours, so this checks non-decreasing order under
        // COMPARATOR.
        assertTrue("moves are not sorted", Ordering.from(RtgModelComponent.COMPARATOR).isOrdered(model.getMoves()));
    }

    /**
     * Builds a candidate stub whose state and move may be read any number of times. Both mocks are
     * replayed; the inner IRtgMove has no expectations, so the code under test may pass it around
     * but must not call its methods.
     */
    protected IRtgCandidateMove createCandidateMove(IRtgCandidateMove.State inState) {
        IRtgMove rtgMove = createMock(IRtgMove.class);

        IRtgCandidateMove candidateMove = createMock(IRtgCandidateMove.class);
        expect(candidateMove.getState()).andReturn(inState).anyTimes();
        expect(candidateMove.getMove()).andReturn(rtgMove).anyTimes();
        replay(candidateMove, rtgMove);

        return candidateMove;
    }
}
