/*
 * Unit tests for BlockReassignmentCountMeasure. One test checks that evaluate sums the per-crane
 * block reassignments of a hand-built solution, and the others check the upper bound derived from
 * the job and crane counts. Each test builds a model with RtgModelBuilder, wraps it in a
 * RiseTestShell or in bare problem data, and constructs the measure directly from that problem
 * data.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit Tests for {@link BlockReassignmentCountMeasure}.
 */
public class BlockReassignmentCountMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    /**
     * Three assignments are set directly on the decision variable, and buildSolution derives the
     * results from it. The measure must then report 3.0 reassignments summed across both cranes.
     */
    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = createModel();
        RiseTestShell shell = createTestShell(builder);
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();

        dv.assign(1, 0, 0);
        dv.assign(0, 0, 1);
        dv.assign(2, 1, 0);
        Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);

        BlockReassignmentCountMeasure measure = new BlockReassignmentCountMeasure((YardCraneProblemData) shell.getProblemData());
        Assert.assertEquals("unexpected number of block reassignments", 3.0, measure.evaluate(solution), 0.0);
    }

    @Test
    public void testUpperBoundMoreJobsThanCranes() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(5);
        RiseTestShell shell = createTestShell(builder);
        BlockReassignmentCountMeasure measure = new BlockReassignmentCountMeasure((YardCraneProblemData) shell.getProblemData());
        // getUpperBound takes min(job count, 3 × cranes); with five jobs the expected bound is 3.
        Assert.assertEquals(3, measure.getSuggestedUpperBound(), 0);
    }

    @Test
    public void testUpperBoundMoreCranesThanJobs() {
        RtgModelBuilder builder = createModel();
        RiseTestShell shell = createTestShell(builder);
        BlockReassignmentCountMeasure measure = new BlockReassignmentCountMeasure((YardCraneProblemData) shell.getProblemData());
        // createModel gives 2 cranes and 3 jobs, so min(3, 2 × 3) = 3 and the job count is the
        // limit.
        Assert.assertEquals(3, measure.getSuggestedUpperBound(), 0);
    }

    @Test
    public void testUpperBoundWithOngoingMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
        // The second job is marked as the crane's current move. With two jobs and one crane,
        // min(2, 3) would be 2, so the expected 1 requires the ongoing move to be left out of the
        // counted jobs.
        builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 1, 2, 1)).asCurrentMoveForCrane(builder.lastCrane());

        YardCraneProblemData problemData = createProblemData(builder);
        BlockReassignmentCountMeasure measure = new BlockReassignmentCountMeasure(problemData);
        Assert.assertEquals("upper bound", 1, measure.getSuggestedUpperBound(), 0);
    }

    /**
     * Shared model with two whole-lane cranes placed at A1 stacks 1 and 2, and three jobs, one in
     * block A1 and two in A2.
     */
    RtgModelBuilder createModel() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 2, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 1, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("A2", 4, 1, 1)).to(builder.coordinate("A2", 4, 2, 1));

        return builder;
    }
}
