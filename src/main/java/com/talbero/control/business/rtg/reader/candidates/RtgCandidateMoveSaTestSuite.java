/*
 * Covers two areas. The first is IRtgMove.isMoveAccessibleToCrane, which should reject a move
 * whose start or end coordinate lies outside the crane's ranges and accept one that lies inside;
 * these models come from RtgModelFactory's lane-A builder. The second is how RtgCandidateMove is
 * constructed and how it changes state, tested against EasyMock mocks of IRtgMove. The mocks are
 * replayed with no recorded calls, so any call the candidate makes on its move fails the test, and
 * verify confirms that none was made.
 */
package com.talbero.control.business.rtg.reader.candidates;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.yard.business.layout.ICoordinate;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class RtgCandidateMoveSaTestSuite extends BaseN4Test implements RtgMixin {
    @Test
    public void testIsMoveAccessibleToCraneStartCoordinateOutOfBounds() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane()
                .getCheRanges().add(builder.range("A1", 1, 1, 4, 4)); // crane can move only across A1-A4

        // The start coordinate lies outside the only range given to the crane, so the start alone
        // is expected to make the check fail.
        IRtgMove move = builder.createOutboundMove()
                .from(builder.coordinate("A1", 5, 1, 1)); // invalid coordinate
        // makes no sense to check destination coordinate

        Assert.assertFalse(move.isMoveAccessibleToCrane(builder.lastCrane()));
    }

    @Test
    public void testIsMoveAccessibleToCraneEndCoordinateOutOfBounds() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane()
                .getCheRanges().add(builder.range("A1", 1, 1, 4, 4)); // crane can move only across A1-A4

        // The end coordinate is in block T1, while the crane's only range is on A1, so the move is
        // expected to be inaccessible even though its start is valid.
        ICoordinate outOfBounds = builder.coordinate("T1", 5, 1, 1);
        IRtgMove move = builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1)) // valid coordinate
                .to(outOfBounds);

        Assert.assertFalse(move.isMoveAccessibleToCrane(builder.lastCrane()));
    }

    @Test
    public void testIsMoveAccessibleToCraneReturnsTrue() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // coveringEntireBlock is used instead of an explicit range, and the test expects the move
        // to be accessible even though it ends in T1.
        builder.createCrane()
                .coveringEntireBlock("A1"); // crane covers the whole A1 block

        IRtgMove move = builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1)) // valid start coordinate
                .to(builder.coordinate("T1", 1, 1, 1));  // and valid end coordinate

        TestCase.assertTrue(move.isMoveAccessibleToCrane(builder.lastCrane()));
    }

    @Test
    public void testConstructor() {
        // No calls are recorded before replay, so the constructor and getters must not touch the
        // move.
        IRtgMove move = EasyMock.createMock(IRtgMove.class);
        EasyMock.replay(move);
        RtgCandidateMove candidateMove = new RtgCandidateMove(move);
        Assert.assertEquals(RtgCandidateMove.State.INCLUDED, candidateMove.getState());
        Assert.assertSame(move, candidateMove.getMove());
        EasyMock.verify(move);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testSetStateIllegalTransition() {
        IRtgMove move = EasyMock.createMock(IRtgMove.class);
        EasyMock.replay(move);
        RtgCandidateMove candidateMove = new RtgCandidateMove(move);
        // The field is set directly, which is possible from the same package, so setState is
        // bypassed. BLOCKED has no table entry for ACCEPTED, so setStateAccepted must throw
        // IllegalArgumentException.
        candidateMove._state = RtgCandidateMove.State.BLOCKED;
        candidateMove.setStateAccepted(Level.DEBUG, "some message");
        EasyMock.verify(move);
    }

    @Test
    public void testSetStateIssuesWarningWhenNoChange() {
        IRtgMove move = EasyMock.createMock(IRtgMove.class);
        EasyMock.replay(move);
        RtgCandidateMove candidateMove = new RtgCandidateMove(move);
        candidateMove._state = RtgCandidateMove.State.EXCLUDED;
        String message = "excludedMessage";
        // Both expectations match the single warning written by setState, which holds both the
        // fixed prefix and the message text. Because the state is already EXCLUDED, no audit entry
        // is written and toString never reaches the mock.
        _loggers.expect(RtgCandidateMove.class).withMessage("setState() does not change the current state", Level.WARN);
        _loggers.expect(RtgCandidateMove.class).withMessage(message, Level.WARN);
        candidateMove.setStateExcluded(Level.DEBUG, message);
        EasyMock.verify(move);
    }
}
