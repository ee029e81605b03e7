/*
 * Checks how the snapshot move component merges a twin lift. Two snapshot moves, M1 and M2, each
 * with its own unit and with transport sequences 1 and 2, sit in the model's move set. Two mocked
 * candidate moves name each other as twin companions; both are accepted and only the second is
 * ongoing. After processTwinLiftCandidateMoves the set must hold only the ongoing move, which
 * keeps the other one under the AYC_TWIN_LIFT_COMPANION property.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.BasicCandidateMoveCollection;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.snapshot.move.BasicAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.BasicAscUnit;
import org.easymock.EasyMock;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The ASC reader's snapshot moves: twin lifts made into one move. */
public class AscSnapshotMoveComponentTest {

    /** The ongoing half of a twin survives and carries the twin, though the other half has the lower transport sequence. */
    @Test
    public void ongoingTwinSurvivesTheCompanionWithTheLowerSequence() {
        final BasicAscMove first = snapshotMove("M1", 1);
        final BasicAscMove ongoing = snapshotMove("M2", 2);
        // The mocked model returns this same IndexSet object, so any removal the component makes
        // shows up here.
        final IndexSet<IAscMove> moves = new IndexSet<IAscMove>(1);
        moves.add(first);
        moves.add(ongoing);

        // Nice mocks answer calls without an expectation with default values, so only the calls
        // set up below shape the result.
        final IAscModelMutator model = EasyMock.createNiceMock(IAscModelMutator.class);
        EasyMock.expect(model.getMoves()).andReturn(moves).anyTimes();
        final IAscModelReaderContext context = EasyMock.createNiceMock(IAscModelReaderContext.class);
        EasyMock.expect(context.getModel()).andReturn(model).anyTimes();
        final ICandidateMove firstCandidate = EasyMock.createNiceMock(ICandidateMove.class);
        final ICandidateMove ongoingCandidate = EasyMock.createNiceMock(ICandidateMove.class);
        // Each candidate names the other as companion, so the twin is seen from both sides. The
        // ongoing flag on the second must win over the lower sequence 1 of the first.
        twin(firstCandidate, first, ongoingCandidate, false);
        twin(ongoingCandidate, ongoing, firstCandidate, true);
        // Replay must come after every expectation and before the component touches the mocks;
        // otherwise the recorded answers are not returned.
        EasyMock.replay(model, context, firstCandidate, ongoingCandidate);

        final AscSnapshotMoveComponent component = new AscSnapshotMoveComponent();
        // The candidate collection is built on the same mocked context and filled directly with
        // the two candidates.
        component._candidateMoves = new BasicCandidateMoveCollection(context);
        component._candidateMoves.addCandidateMove(firstCandidate);
        component._candidateMoves.addCandidateMove(ongoingCandidate);

        component.processTwinLiftCandidateMoves(context);

        assertEquals(1, moves.size());
        assertSame(ongoing, moves.iterator().next());
        assertSame(first, ongoing.getOptionalProperty("AYC_TWIN_LIFT_COMPANION"));
    }

    /**
     * Builds a move whose unit lists the move and which points back at that unit, passing inName
     * as both constructor arguments of each.
     */
    private static BasicAscMove snapshotMove(final String inName, final int inTransportSequence) {
        final BasicAscMove move = new BasicAscMove(inName, inName);
        move.setTransportSequence(inTransportSequence);
        final BasicAscUnit unit = new BasicAscUnit(inName, inName);
        unit.addMove(move);
        move.setUnit(unit);
        return move;
    }

    /**
     * anyTimes lets the component query each value as often as it needs.
     */
    private static void twin(final ICandidateMove inCandidate, final IAscMove inSnapshotMove, final ICandidateMove inCompanion,
                             final boolean inOngoing) {
        EasyMock.expect(inCandidate.getTwinLiftCompanion()).andReturn(inCompanion).anyTimes();
        EasyMock.expect(inCandidate.isAccepted()).andReturn(true).anyTimes();
        EasyMock.expect(inCandidate.isOngoingMove()).andReturn(inOngoing).anyTimes();
        EasyMock.expect(inCandidate.getSnapshotMove()).andReturn(inSnapshotMove).anyTimes();
    }
}
