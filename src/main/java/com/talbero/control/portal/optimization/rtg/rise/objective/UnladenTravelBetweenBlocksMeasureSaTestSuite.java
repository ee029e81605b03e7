/*
 * Tests for the between-blocks measure, each building a lane-A model through the builder and the
 * mixin's factory methods. testEvaluate assigns one move to each crane and compares the result
 * with the start x-coordinate gaps. The scaling tests check that the upper bound follows
 * min(cranes, moves) * lane length / 2. The bound tests put the lane length into the builder after
 * createProblemData, so they only pass if the model behind the problem data sees values put in
 * later.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.objective.measure.MinimizeLinearScalingUnbounded;
import com.talbero.optimization.rise.objective.multi.ObjectiveHierarchy;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class UnladenTravelBetweenBlocksMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        IRtgCrane crane1 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        IRtgMove move0 = builder.createIntrastackMove()
                .from(builder.coordinate("A2", 2, 1, 1))
                .to(builder.coordinate("A2", 2, 1, 1));
        IRtgMove move1 = builder.createIntrastackMove()
                .from(builder.coordinate("A2", 10, 1, 1))
                .to(builder.coordinate("A2", 9, 1, 1));

        // The problem data comes from the same shell that builds the solution, so the measure and
        // the solution share one model.
        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData data = (YardCraneProblemData) shell.getProblemData();
        UnladenTravelBetweenBlocksMeasure measure = new UnladenTravelBetweenBlocksMeasure(data);

        // Each move goes to its own crane, with 0 as the last argument to assign.
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        dv.assign(move0.getIndex(), crane0.getIndex(), 0);
        dv.assign(move1.getIndex(), crane1.getIndex(), 0);
        // No extra decision variables are passed, only the crane assignment.
        Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);

        // Each crane starts in block A1 and its move starts in A2, so the expected value is the x
        // gap from each crane's start to its move's start, summed over both pairs.
        double expectedDistance = (move0.getStartCoordinate().getXCoord() - crane0.getStartCoordinate().getXCoord())
                + (move1.getStartCoordinate().getXCoord() - crane1.getStartCoordinate().getXCoord());
        // A tolerance of 1.0 allows for the measure summing whole-number distances.
        Assert.assertEquals("unexpected distance", expectedDistance, measure.evaluate(solution), 1.0);
    }


    @Test
    public void testScalingMoreJobsThanCranes() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 2, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A2", 2, 1, 1))
                .to(builder.coordinate("A2", 2, 1, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A2", 10, 1, 1))
                .to(builder.coordinate("A2", 9, 1, 1));

        YardCraneProblemData problemData = createProblemData(builder);
        // A random lane length in [0, 1E6) truncated to long, so each run checks a different
        // value; a value of 0 gives an expected bound of 0.
        long laneLength = (long) (Math.random() * 1E6);
        builder.putValue(IRtgModel.LANE_LENGTH_CM, laneLength);
        // Two cranes and three moves: min(2, 3) = 2 is the crane count. For example, a lane length
        // of 1000 gives 1000 * 2 * 0.5 = 1000.
        double expectedUpperBound = laneLength * builder.getCranes().size() * 0.5;

        UnladenTravelBetweenBlocksMeasure measure = new UnladenTravelBetweenBlocksMeasure(problemData);
        // Delta 0.0 demands an exact match, so the bound must use the same arithmetic as this
        // expectation.
        Assert.assertEquals("lower bound", 0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals("upper bound", expectedUpperBound, measure.getSuggestedUpperBound(), 0.0);
    }


    @Test
    public void testScalingMoreCranesThanJobs() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 2, 1));

        YardCraneProblemData problemData = createProblemData(builder);
        long laneLength = (long) (Math.random() * 1E6);
        builder.putValue(IRtgModel.LANE_LENGTH_CM, laneLength);
        // Two cranes and one move: min(2, 1) = 1 is the move count, giving half the lane length.
        double expectedUpperBound = laneLength * builder.getMoves().size() * 0.5;

        UnladenTravelBetweenBlocksMeasure measure = new UnladenTravelBetweenBlocksMeasure(problemData);
        Assert.assertEquals("lower bound", 0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals("upper bound", expectedUpperBound, measure.getSuggestedUpperBound(), 0.0);
    }


    @Test
    public void testScalingWithOngoingJob() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 10, 1));

        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 1, 2, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("A2", 10, 1, 1))
                .to(builder.coordinate("A2", 9, 1, 1))
                .asCurrentMoveForCrane(builder.lastCrane());

        YardCraneProblemData problemData = createProblemData(builder);
        long laneLength = (long) (Math.random() * 1E6);
        builder.putValue(IRtgModel.LANE_LENGTH_CM, laneLength);
        // The expected multiplier is 1, not min(3, 2) = 2, so the model must leave the ongoing
        // move, or its crane, out of the counts the measure takes.
        double expectedUpperBound = laneLength * 0.5;

        UnladenTravelBetweenBlocksMeasure measure = new UnladenTravelBetweenBlocksMeasure(problemData);
        Assert.assertEquals("lower bound", 0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals("upper bound", expectedUpperBound, measure.getSuggestedUpperBound(), 0.0);
    }


    @Test
    public void testNormalizedScaling(){
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
        YardCraneProblemData problemData = createProblemData(builder);
        YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData);
        // The node is found by the text of KEY's name, so changing that text changes which node
        // this lookup finds.
        ObjectiveHierarchy.Node node = setup.getYardCraneObjective().getNode(UnladenTravelBetweenBlocksMeasure.KEY.getName());
        Assert.assertTrue(node.getNormalizedScaling() instanceof MinimizeLinearScalingUnbounded);
    }
}
