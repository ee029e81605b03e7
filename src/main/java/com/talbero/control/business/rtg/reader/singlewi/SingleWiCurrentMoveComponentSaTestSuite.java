package com.talbero.control.business.rtg.reader.singlewi;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.rtg.harness.SingleWiRtgMixin;
import com.talbero.control.business.rtg.reader.candidates.IRtgCandidateMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link SingleWiCurrentMoveComponent}.
 */
public class SingleWiCurrentMoveComponentSaTestSuite extends BaseN4Test implements SingleWiRtgMixin {

    /**
     * Verifies that if there is a only current move in the input and there are no other moves present,
     * only the current move is added to the schedule
     */
    @Test
    public void testOnlyCurrentMoveInScheduleIntrastack() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 2)).to(builder.coordinate("A1", 2, 1, 1));
        harness().writeModel(builder);
        // Crane acceptance is what makes the move current. Without it, the move would stay in the
        // candidate list.
        craneAcceptsMove(builder.crane(0), builder.move(0));

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertCurrentMoveCount(1);
        // setCurrentMoves removes current moves from the candidates, so a lone current move leaves
        // the candidate list empty.
        Assert.assertTrue("there should be no candidate moves", results.getCandidateMoves().isEmpty());
    }

    /**
     * Verifies the same behavior as {@link #testOnlyCurrentMoveInScheduleIntrastack} except with an
     * inbound move.
     */
    @Test
    public void testOnlyCurrentMoveInScheduleInbound() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createInboundMove().to(builder.coordinate("A1", 1, 1, 2));
        harness().writeModel(builder);
        // Same setup as the intrastack case, so only the move type differs.
        craneAcceptsMove(builder.crane(0), builder.move(0));

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertCurrentMoveCount(1);
        Assert.assertTrue("there should be no candidate moves", results.getCandidateMoves().isEmpty());
    }

    /**
     * Verifies the same behavior as {@link #testOnlyCurrentMoveInScheduleIntrastack} except with an
     * outbound move.
     */
    @Test
    public void testOnlyCurrentMoveInScheduleOutbound() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2));
        harness().writeModel(builder);
        // Same setup as the intrastack case, so only the move type differs.
        craneAcceptsMove(builder.crane(0), builder.move(0));

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertCurrentMoveCount(1);
        Assert.assertTrue("there should be no candidate moves", results.getCandidateMoves().isEmpty());
    }

    /**
     * Verifies that a move whose WA is pending completion and whose WI has reached put complete
     * is no longer treated as a current move.
     */
    @Test
    public void testFindCraneHandlingMoveWaStatus() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 2)).to(builder.coordinate("A1", 2, 1, 1));
        harness().writeModel(builder);
        craneAcceptsMove(builder.crane(0), builder.move(0));

        // Changes are made in a separate session so they are persisted before the sequencer reads
        // them.
        session().openAndRun(() -> {
            WorkInstruction wi = (WorkInstruction) getEntity(WorkInstruction.class, builder.move(0).getLiftWiGkey());
            WorkAssignment wa = wi.findCheWaFromGkeyOrPkey();
            // Both the WA status and the WI stage are changed. Together they mark the crane's move
            // as finished.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_COMPLETION);
            wi.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
        });

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        // The finished move is neither current nor a candidate.
        results.assertCurrentMoveCount(0);
        Assert.assertTrue("there should be no candidate moves", results.getCandidateMoves().isEmpty());
    }

    /**
     * Verifies that with one move accepted by the crane and other moves accepted by trucks, the crane's move is the
     * only current move and the other moves remain as {@link IRtgCandidateMove.State#ACCEPTED} candidate moves.
     */
    @Test
    public void testCurrentMoveWithOtherMoves() {
        RtgModelBuilder builder = newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        // Three separate positions so each move is distinct, with no shared source.
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 2));
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 2, 2));
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 3, 2));
        harness().writeModel(builder);

        // the crane accepts the first move; trucks accept the other two
        craneAcceptsMove(builder.crane(0), builder.move(0));
        // Truck acceptance alone does not make a move current. It stays a candidate in the
        // ACCEPTED state.
        truckAcceptsMove(builder.move(1));
        truckAcceptsMove(builder.move(2));

        RtgSequencerResults results = runRtgSequencer(builder.getLaneName());
        results.assertCurrentMoveCount(1);
        // The crane's move is counted only as current, so just the two truck-accepted moves remain
        // as candidates.
        results.assertCandidateMoveCount(2, IRtgCandidateMove.State.ACCEPTED);
    }
}
