/*
 * Tests two things the yard crane problem relies on: the truck arrival ordering from
 * RtgUtils.sortByTruckArrival, and the assignable matrix built by YardCraneProblemData. The sort
 * tests check the full order on a built model, then check each tie-break level with EasyMock
 * mocks. The recorded expectations on those mocks fix which getters the comparator may call. The
 * matrix tests add illegal assignments to a small lane model and check either the resulting
 * entries or the exception raised when a job is left with no crane.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class YardCraneProblemDataSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    /**
     * JUnit only applies the rule if it stays public. Expectations are set inside a test, just
     * before the call that should throw.
     */
    @Rule
    public final ExpectedException _exceptionRule = ExpectedException.none();

    @Test
    public void testSortMovesByTruckArrival() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        IRtgMove move0 = builder.createOutboundMove().withTruckInTransit();
        IRtgMove move1 = builder.createOutboundMove().withTruckArrivedAt(builder.stack("T1", 1, 1), builder.now());
        IRtgMove move2 = builder.createOutboundMove().withTruckArrivedAt(builder.stack("T1", 1, 1), builder.nowMinus(1, TimeUnit.SECONDS));
        IRtgMove move3 = builder.createOutboundMove().withTruckInTz(builder.block("T1"), builder.now());
        IRtgMove move4 = builder.createOutboundMove().withTruckInTz(builder.block("T1"), builder.nowMinus(1, TimeUnit.SECONDS));

        // The expected order puts trucks arrived at a stack first, earlier arrival first. Next
        // come trucks placed with withTruckInTz, earlier first. The truck still in transit comes
        // last.
        List<IRtgMove> expected = ImmutableList.of(move2, move1, move4, move3, move0);
        List<IRtgMove> shuffled = Lists.newArrayList(builder.getMoves());
        // Shuffling the input makes the result depend only on the comparator, not on creation
        // order.
        Collections.shuffle(shuffled);

        Comparator<IRtgMove> comparator = RtgUtils.sortByTruckArrival();
        shuffled.sort(comparator);

        Assert.assertEquals(expected, shuffled);
    }

    @Test
    public void testSortMovesByTruckArrivalLevelOne() {
        IRtgMove move0 = EasyMock.createMock("move0", IRtgMove.class);
        // Only isTruckDispatched is recorded, so the comparator must decide on that check alone
        // when the values differ. A call to any other getter on these mocks fails as unexpected.
        EasyMock.expect(move0.isTruckDispatched()).andReturn(true);

        IRtgMove move1 = EasyMock.createMock("move1", IRtgMove.class);
        EasyMock.expect(move1.isTruckDispatched()).andReturn(false);

        EasyMock.replay(move0, move1);

        Comparator<IRtgMove> comparator = RtgUtils.sortByTruckArrival();
        // A dispatched truck sorts before one that is not dispatched.
        Assert.assertTrue(comparator.compare(move0, move1) < 0);

        // verify also fails if a recorded expectation was never called.
        EasyMock.verify(move0, move1);
    }

    @Test
    public void testSortMovesByTruckArrivalLevelTwo() {
        IRtgMove move0 = EasyMock.createMock("move0", IRtgMove.class);
        EasyMock.expect(move0.isTruckDispatched()).andReturn(true);
        // Both trucks are dispatched, so the tie passes to isTruckReadyForTransfer and the ready
        // truck sorts first.
        EasyMock.expect(move0.isTruckReadyForTransfer()).andReturn(true);

        IRtgMove move1 = EasyMock.createMock("move1", IRtgMove.class);
        EasyMock.expect(move1.isTruckDispatched()).andReturn(true);
        EasyMock.expect(move1.isTruckReadyForTransfer()).andReturn(false);

        EasyMock.replay(move0, move1);

        Comparator<IRtgMove> comparator = RtgUtils.sortByTruckArrival();
        Assert.assertTrue(comparator.compare(move0, move1) < 0);

        EasyMock.verify(move0, move1);
    }

    @Test
    public void testInitAssignable() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));
        builder.createIntrastackMove().from(builder.coordinate("A1", 10, 1, 1)).to(builder.coordinate("A1", 10, 2, 1));
        builder.updateWithFakeXYCoordinates();
        // Crane 1 is barred from move 0 only. The test therefore expects a 2 by 3 matrix with a
        // single false entry, at row 0, column 1.
        builder.addIllegalAssignment(builder.move(0), builder.crane(1), "illegal");

        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        boolean[][] assignable = problemData._assignable;

        Assert.assertEquals(2, assignable.length);
        Assert.assertEquals(3, assignable[0].length);

        Assert.assertTrue(assignable[0][0]);
        Assert.assertFalse(assignable[0][1]);
        Assert.assertTrue(assignable[0][2]);

        Assert.assertTrue(assignable[1][0]);
        Assert.assertTrue(assignable[1][1]);
        Assert.assertTrue(assignable[1][2]);
    }

    @Test
    public void testInitAssignableThrows() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        IRtgMove move = builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 2, 1, 1));
        builder.updateWithFakeXYCoordinates();
        // The only crane is barred from the only move, which leaves that job's row all false.
        builder.addIllegalAssignment(move, crane, "reason");

        // The rule is armed before the constructor call. The message check matches only the fixed
        // prefix because the job's text follows it.
        _exceptionRule.expect(IllegalArgumentException.class);
        _exceptionRule.expectMessage("no cranes available for");

        new YardCraneProblemData(builder);
    }
}
