/*
 * Tests the target time measure: which moves its constructor selects, the bounds it sets, the
 * scores it gives to unassigned, in-window and off-window moves, and its static distance helper.
 * The expected scores follow the measure's rule. An unassigned move with a target window adds
 * 0.75, a move inside its window adds 1, and a move outside it adds 0.5 × max(7 − distance, 0) /
 * 7.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.google.common.collect.Range;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class TargetTimeMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testConstructor() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);
        // Only moves 0 and 2 get target windows, so the constructor should keep exactly those two,
        // in job order.
        builder.move(0).setTargetTimeRange(Range.closed(1, 3));
        builder.move(2).setTargetTimeRange(Range.closed(3, 4));

        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        TargetTimeMeasure measure = new TargetTimeMeasure(TypedKey.doubleKey("TargetTimeMeasure"), move -> true, problemData);

        Assert.assertEquals(2, measure._movesWithTargetTime.length);
        Assert.assertSame(problemData.getJobs()[0], measure._movesWithTargetTime[0]);
        Assert.assertSame(problemData.getJobs()[2], measure._movesWithTargetTime[1]);

        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        // The upper bound is the number of selected moves, here 2.
        Assert.assertEquals(2.0, measure.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testConstructorWithNoTimeRanges() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(1);

        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        TargetTimeMeasure measure = new TargetTimeMeasure(TypedKey.doubleKey("TargetTimeMeasure"), move -> true, problemData);

        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        // No move has a window, yet the upper bound is 1 rather than 0 because the constructor
        // takes the maximum with 1.
        Assert.assertEquals(1.0, measure.getSuggestedUpperBound(), 0.0);

    }

    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(5);
        builder.move(0).setTargetTimeRange(Range.closed(1, 3));
        builder.move(2).setTargetTimeRange(Range.closed(3, 4));

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        TargetTimeMeasure measure = new TargetTimeMeasure(TypedKey.doubleKey("TargetTimeMeasure"), move -> true, problemData);

        // evaluate initial solution
        Solution solution = shell.createDefaultSolution();
        // Both moves with windows are unassigned in the default solution: 0.75 + 0.75 = 1.5.
        Assert.assertEquals(1.5, measure.evaluate(solution), 0.0);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 1 has no target window, so placing it changes nothing.
        dv.assign(1, 0, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.5, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 0 at timeslot 1 lies inside [1, 3] and scores 1, while job 2 stays unassigned at
        // 0.75, for a total of 1.75.
        dv.assign(0, 0, 1);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.75, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.createDecisionVariable();
        dv.assign(0, 0, 1);
        // Job 2 at timeslot 3 lies inside [3, 4], so both jobs score 1, for a total of 2.0.
        dv.assign(2, 0, 3);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(2.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 0 at timeslot 0 is one short of [1, 3]: 0.5 × 6 / 7 ≈ 0.4286. Adding 0.75 for the
        // unassigned job 2 gives 1.1785714285714286.
        dv.assign(0, 0, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.1785714285714286, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 2 at timeslot 0 is three short of [3, 4]: 0.5 × 4 / 7 ≈ 0.2857. Adding 0.75 for the
        // unassigned job 0 gives 1.0357142857142856.
        dv.assign(2, 0, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.0357142857142856, measure.evaluate(solution), 0.0);
    }

    @Test
    public void testEvaluateFarFromTimeWindow() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        for (int i = 0; i < 10; i++) {
            builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));
        }
        // Only move 0 of the ten gets a window, [9, 9], so it is the only move measured.
        builder.move(0).setTargetTimeRange(Range.closed(9, 9));
        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        TargetTimeMeasure measure = new TargetTimeMeasure(TypedKey.doubleKey("TargetTimeMeasure"), move -> true, problemData);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Timeslot 0 is 9 away from the window, so max(7 − 9, 0) is 0 and the move adds nothing.
        // Any distance of 7 or more scores 0 in the same way.
        dv.assign(0, 0, 0);
        Solution solution = shell.buildSolution(dv);

        Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);

    }

    @Test
    public void testGetDistanceFrom() {
        Range<Integer> range = Range.closed(2, 4);

        // A value below the closed range [2, 4] is measured to its lower end and a value above it
        // to its upper end, and both endpoints count as inside. The expected values are long
        // literals, and the int result widens to long for the comparison.
        Assert.assertEquals(2L, TargetTimeMeasure.getDistanceFrom(0, range));
        Assert.assertEquals(1L, TargetTimeMeasure.getDistanceFrom(1, range));
        Assert.assertEquals(0L, TargetTimeMeasure.getDistanceFrom(2, range));
        Assert.assertEquals(0L, TargetTimeMeasure.getDistanceFrom(3, range));
        Assert.assertEquals(0L, TargetTimeMeasure.getDistanceFrom(4, range));
        Assert.assertEquals(1L, TargetTimeMeasure.getDistanceFrom(5, range));
        Assert.assertEquals(2L, TargetTimeMeasure.getDistanceFrom(6, range));
    }
}
