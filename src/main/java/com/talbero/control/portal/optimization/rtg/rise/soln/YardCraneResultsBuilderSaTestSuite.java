/*
 * Checks the four yard-crane objective measures against small hand-built lane scenarios. Each test
 * builds a model with one crane and a few intrastack moves, then wraps it in a RiseTestShell
 * through the mixin's createTestShell. It evaluates the measures on the shell's default solution,
 * where every measure must be zero, and then on solutions built from decision variables with
 * chosen assignments. Expected distances come from the x-coordinates of the builder's moves and
 * crane position and are compared with a tolerance of 1.0; the counts must match exactly.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.objective.BlockReassignmentCountMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.BlockTransitionCountMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.UnladenTravelBetweenBlocksMeasure;
import com.talbero.control.portal.optimization.rtg.rise.objective.UnladenTravelWithinBlocksMeasure;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class YardCraneResultsBuilderSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testBlockChangeWithOngoingMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(builder.stack("A1", 1, 1));

        // Created first, so it is job 0 in the assignment below; the expected value at the end is
        // taken from this move's start.
        IRtgMove newMove = builder.createIntrastackMove()
                .from(builder.coordinate("A2", 4, 1, 1))
                .to(builder.coordinate("A2", 4, 2, 1));

        IRtgMove currentMove = builder.createIntrastackMove()
                .from(builder.coordinate("A2", 1, 1, 1))
                .to(builder.coordinate("A2", 2, 1, 1))
                .asCurrentMoveForCrane(builder.lastCrane());

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();

        UnladenTravelWithinBlocksMeasure distanceWithinBlockMeasure = new UnladenTravelWithinBlocksMeasure(problemData);
        UnladenTravelBetweenBlocksMeasure distanceBetweenBlocksMeasure = new UnladenTravelBetweenBlocksMeasure(problemData);
        BlockReassignmentCountMeasure blockReassignmentCountMeasure = new BlockReassignmentCountMeasure(problemData);
        BlockTransitionCountMeasure blockTransitionCountMeasure = new BlockTransitionCountMeasure(problemData);

        Solution solution = shell.createDefaultSolution();

        Assert.assertEquals("unexpected value for blockReassignmentCount", 0.0D, blockReassignmentCountMeasure.evaluate(solution), 0.0D);
        Assert.assertEquals("unexpected value for blockTransitionCount", 0.0D, blockTransitionCountMeasure.evaluate(solution), 0.0D);
        Assert.assertEquals("unexpected value for distanceBetweenBlocks", 0.0D, distanceBetweenBlocksMeasure.evaluate(solution), 0.0D);
        Assert.assertEquals("unexpected value for distanceWithinBlock", 0.0D, distanceWithinBlockMeasure.evaluate(solution), 0.0D);

        // Start x of the new move minus end x of the current move, both in A2; the final assertion
        // allows 1.0 of slack around it.
        double expectedUnladenDrive = newMove.getStartCoordinate().getXCoord() - currentMove.getEndCoordinate().getXCoord();

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Arguments are job, crane, timeslot: job 0 goes to crane 0 at timeslot 1, the first slot
        // a crane with a current assignment can take, matching _firstAssignableTimeslot in
        // YardCraneAssignTabuRestriction.
        dv.assign(0, 0, 1);
        Solution solution1 = shell.buildSolution(dv);

        Assert.assertEquals("unexpected value for blockReassignmentCount", 0.0D, blockReassignmentCountMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for blockTransitionCount", 0.0D, blockTransitionCountMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for distanceBetweenBlocks", 0.0D, distanceBetweenBlocksMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for distanceWithinBlock", expectedUnladenDrive, distanceWithinBlockMeasure.evaluate(solution1), 1.0D);
    }

    @Test
    public void testUnladenDriveDistance() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane = builder.createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(builder.stack("A1", 1, 1));

        IRtgMove move0 = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 4, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1));

        IRtgMove move1 = builder.createIntrastackMove()
                .from(builder.coordinate("A2", 1, 1, 1))
                .to(builder.coordinate("A2", 2, 1, 1));

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();

        UnladenTravelWithinBlocksMeasure distanceWithinBlockMeasure = new UnladenTravelWithinBlocksMeasure(problemData);
        UnladenTravelBetweenBlocksMeasure distanceBetweenBlocksMeasure = new UnladenTravelBetweenBlocksMeasure(problemData);
        BlockReassignmentCountMeasure blockReassignmentCountMeasure = new BlockReassignmentCountMeasure(problemData);

        Solution solution = shell.createDefaultSolution();

        Assert.assertEquals("unexpected value for blockReassignmentCount", 0.0D, blockReassignmentCountMeasure.evaluate(solution), 0.0D);
        Assert.assertEquals("unexpected value for distanceBetweenBlocks", 0.0D, distanceBetweenBlocksMeasure.evaluate(solution), 0.0D);
        Assert.assertEquals("unexpected value for distanceWithinBlock", 0.0D, distanceWithinBlockMeasure.evaluate(solution), 0.0D);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 0 (in A1) at timeslot 0 of the only crane; the crane already sits in A1, so the
        // distance is move0's start x minus the crane's last known x.
        dv.assign(0, 0, 0);
        Solution solution1 = shell.buildSolution(dv);
        double expectedDistance = move0.getStartCoordinate().getXCoord() - crane.getLastKnownPosition().getXCoord();

        Assert.assertEquals("unexpected value for blockReassignmentCount", 0.0D, blockReassignmentCountMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for distanceBetweenBlocks", 0.0D, distanceBetweenBlocksMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for distanceWithinBlock", expectedDistance, distanceWithinBlockMeasure.evaluate(solution1), 1.0D);

        dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 1 alone, in A2: one reassignment out of A1, and between-block travel runs from the
        // crane's x to move1's start.
        dv.assign(1, 0, 0);
        solution1 = shell.buildSolution(dv);
        expectedDistance = move1.getStartCoordinate().getXCoord() - crane.getLastKnownPosition().getXCoord();

        Assert.assertEquals("unexpected value for blockReassignmentCount", 1.0D, blockReassignmentCountMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for distanceBetweenBlocks", expectedDistance, distanceBetweenBlocksMeasure.evaluate(solution1), 1.0D);
        Assert.assertEquals("unexpected value for distanceWithinBlock", 0.0D, distanceWithinBlockMeasure.evaluate(solution1), 0.0D);

        dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Job 1 at slot 0, then job 0 at slot 1: going from A1 to A2 and back gives two
        // reassignments. The second leg runs from move1's end to move0's start, and the two legs
        // together form the expected between-block travel.
        dv.assign(1, 0, 0);
        dv.assign(0, 0, 1);

        solution1 = shell.buildSolution(dv);
        expectedDistance = move1.getStartCoordinate().getXCoord() - crane.getLastKnownPosition().getXCoord()
                + move1.getEndCoordinate().getXCoord() - move0.getStartCoordinate().getXCoord();

        Assert.assertEquals("unexpected value for blockReassignmentCount", 2.0D, blockReassignmentCountMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for distanceBetweenBlocks", expectedDistance, distanceBetweenBlocksMeasure.evaluate(solution1), 1.0D);
        Assert.assertEquals("unexpected value for distanceWithinBlock", 0.0D, distanceWithinBlockMeasure.evaluate(solution1), 0.0D);
    }

    @Test
    public void testBlockTransitionsAndReassignments() {
        RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());
        builder.createCrane()
                .coveringEntireLane()
                .withLastKnownPosition(builder.stack("02A", 1, 1));

        builder.createIntrastackMove()
                .from(builder.coordinate("02C", 89, 1, 1))
                .to(builder.coordinate("02C", 89, 2, 1));

        // Starts and ends at the same coordinate in 02E, so only its block affects the counts
        // asserted here.
        builder.createIntrastackMove()
                .from(builder.coordinate("02E", 165, 1, 1))
                .to(builder.coordinate("02E", 165, 1, 1));

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        BlockReassignmentCountMeasure blockReassignmentCountMeasure = new BlockReassignmentCountMeasure(problemData);
        BlockTransitionCountMeasure blockTransitionCountMeasure = new BlockTransitionCountMeasure(problemData);

        Solution solution = shell.createDefaultSolution();
        Assert.assertEquals("unexpected value for blockReassignmentCount", 0.0D, blockReassignmentCountMeasure.evaluate(solution), 0.0D);
        Assert.assertEquals("unexpected value for blockTransitionCount", 0.0D, blockTransitionCountMeasure.evaluate(solution), 0.0D);

        CraneAssignmentDv dv0 = (CraneAssignmentDv) shell.createDecisionVariable();
        dv0.assign(0, 0, 0);
        Solution solution0 = shell.buildSolution(dv0);

        Assert.assertEquals("unexpected value for blockReassignmentCount", 1.0D, blockReassignmentCountMeasure.evaluate(solution0), 0.0D);
        Assert.assertEquals("unexpected value for blockTransitionCount", 2.0D, blockTransitionCountMeasure.evaluate(solution0), 0.0D);

        CraneAssignmentDv dv1 = (CraneAssignmentDv) shell.createDecisionVariable();
        dv1.assign(0, 0, 0);
        dv1.assign(1, 0, 1);

        Solution solution1 = shell.buildSolution(dv1);

        Assert.assertEquals("unexpected value for blockReassignmentCount", 2.0D, blockReassignmentCountMeasure.evaluate(solution1), 0.0D);
        Assert.assertEquals("unexpected value for blockTransitionCount", 4.0D, blockTransitionCountMeasure.evaluate(solution1), 0.0D);

        CraneAssignmentDv dv2 = (CraneAssignmentDv) shell.createDecisionVariable();
        dv2.assign(1, 0, 0);
        dv2.assign(0, 0, 1);

        Solution solution2 = shell.buildSolution(dv2);

        Assert.assertEquals("unexpected value for blockReassignmentCount", 2.0D, blockReassignmentCountMeasure.evaluate(solution2), 0.0D);
        Assert.assertEquals("unexpected value for blockTransitionCount", 6.0D, blockTransitionCountMeasure.evaluate(solution2), 0.0D);

    }

}
