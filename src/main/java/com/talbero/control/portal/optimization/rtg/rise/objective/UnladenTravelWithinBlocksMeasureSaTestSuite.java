/*
 * Tests for the within-blocks measure. testEvaluate places each crane in the same block as its
 * move and checks the summed x gaps. The bound tests set a fixed maximum block length on the
 * builder after createProblemData and compare the suggested upper bound with moves * length *
 * multiplier. The last test checks that the full objective scales this measure with
 * MinimizeLinearScalingUnbounded.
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
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

public class UnladenTravelWithinBlocksMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        IRtgCrane crane0 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        // crane0 sits in A1 with move0, and crane1 sits in A2 with move1, so all unladen travel
        // stays within a block.
        IRtgCrane crane1 = builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A2", 1, 1));
        IRtgMove move0 = builder.createIntrastackMove()
                .from(builder.coordinate("A1", 2, 1, 1))
                .to(builder.coordinate("A1", 2, 1, 1));
        IRtgMove move1 = builder.createIntrastackMove()
                .from(builder.coordinate("A2", 10, 1, 1))
                .to(builder.coordinate("A2", 9, 1, 1));

        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData data = (YardCraneProblemData) shell.getProblemData();
        UnladenTravelWithinBlocksMeasure measure = new UnladenTravelWithinBlocksMeasure(data);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        // Each move is assigned to the crane in its own block, with 0 as the last argument to
        // assign.
        dv.assign(move0.getIndex(), crane0.getIndex(), 0);
        dv.assign(move1.getIndex(), crane1.getIndex(), 0);
        Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);

        // The expected value is the x gap from each crane's start to its move's start, summed over
        // both pairs, compared with a tolerance of 1.0.
        double expectedDistance = (move0.getStartCoordinate().getXCoord() - crane0.getStartCoordinate().getXCoord())
                + (move1.getStartCoordinate().getXCoord() - crane1.getStartCoordinate().getXCoord());
        Assert.assertEquals("unexpected distance", expectedDistance, measure.evaluate(solution), 1.0);
    }


    @Test
    public void testUpperBoundSideLoading() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
        YardCraneProblemData problemData = createProblemData(builder);

        long blockLength = 304934;
        builder.putValue(IRtgModel.MAX_BLOCK_LENGTH_CM, blockLength);
        // The 0.25 multiplier means the lane from createIntrastackMoves must contain a block with
        // isSideTz. For three moves, the expected bound is 304934 * 3 * 0.25 = 228700.5.
        double expectedUpperBound = blockLength * builder.getMoves().size() * 0.25;

        UnladenTravelWithinBlocksMeasure measure = new UnladenTravelWithinBlocksMeasure(problemData);
        Assert.assertEquals("lower bound", 0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals("upper bound", expectedUpperBound, measure.getSuggestedUpperBound(), 0.0);
    }


    @Test
    public void testUpperBoundEndLoading() {
        // The model comes from ascBlockWithTwoEndTz instead of the lane-A factory. The expected
        // multiplier of 1 requires that no block there reports isSideTz.
        RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.ascBlockWithTwoEndTz());
        YardCraneProblemData problemData = createProblemData(builder);
        // These moves are added after createProblemData; the expected value counts them through
        // builder.getMoves(). With two moves, that is 304934 * 2 = 609868.
        builder.createIntrastackMove()
                .from(builder.coordinate("B", 1, 1, 1))
                .to(builder.coordinate("B", 2, 1, 1));
        builder.createIntrastackMove()
                .from(builder.coordinate("B", 4, 1, 1))
                .to(builder.coordinate("B", 5, 1, 1));

        long blockLength = 304934;
        builder.putValue(IRtgModel.MAX_BLOCK_LENGTH_CM, blockLength);
        double expectedUpperBound = blockLength * builder.getMoves().size();

        UnladenTravelWithinBlocksMeasure measure = new UnladenTravelWithinBlocksMeasure(problemData);
        Assert.assertEquals("lower bound", 0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals("upper bound", expectedUpperBound, measure.getSuggestedUpperBound(), 0.0);
    }


    @Test
    public void testUpperBoundWithOngoingMove() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
        YardCraneProblemData problemData = createProblemData(builder);

        // The last move's assignment is cleared before it becomes the last crane's current move.
        builder.lastMove().setAssignment(null);
        builder.lastMove().asCurrentMoveForCrane(builder.lastCrane());

        long blockLength = 1239043;
        builder.putValue(IRtgModel.MAX_BLOCK_LENGTH_CM, blockLength);
        // Under the side-loaded multiplier of 0.25, 0.5 means two counted moves (2 * 0.25). So the
        // model must leave the ongoing move out of getMoves. That gives 1239043 * 0.5 = 619521.5.
        double expectedUpperBound = blockLength * 0.5;

        UnladenTravelWithinBlocksMeasure measure = new UnladenTravelWithinBlocksMeasure(problemData);
        Assert.assertEquals("lower bound", 0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals("upper bound", expectedUpperBound, measure.getSuggestedUpperBound(), 0.0);
    }


    @Test
    public void testNormalizedScaling(){
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(3);
        YardCraneProblemData problemData = createProblemData(builder);
        // The check goes through the full problem setup, so it covers how the measure is
        // registered, not just how it is built.
        YardCraneProblemSetup setup = new YardCraneProblemSetup(problemData);
        ObjectiveHierarchy.Node node = setup.getYardCraneObjective().getNode(UnladenTravelWithinBlocksMeasure.KEY.getName());
        Assert.assertTrue(node.getNormalizedScaling() instanceof MinimizeLinearScalingUnbounded);
    }
}
