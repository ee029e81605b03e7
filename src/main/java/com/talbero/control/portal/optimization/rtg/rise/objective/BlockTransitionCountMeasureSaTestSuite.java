/*
 * Unit tests for BlockTransitionCountMeasure, set up like the reassignment tests: evaluate is
 * checked on a hand-built solution and the upper bound on three models. The evaluate and
 * more-cranes cases use a seven-block lane from YardModelFactory instead of lane A, with jobs
 * spread over blocks 02A and 02C.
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
import com.talbero.yard.testharness.YardModelFactory;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit Tests for {@link BlockTransitionCountMeasure}.
 */
public class BlockTransitionCountMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = createModel();
        RiseTestShell shell = createTestShell(builder);
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();

        // These are the same three assignments as in the reassignment test, but on this model the
        // summed transitions come to 6.
        dv.assign(1, 0, 0);
        dv.assign(0, 0, 1);
        dv.assign(2, 1, 0);

        Solution solution = shell.buildSolution(dv, new DecisionVariable[0]);
        BlockTransitionCountMeasure measure = new BlockTransitionCountMeasure((YardCraneProblemData) shell.getProblemData());
        Assert.assertEquals("unexpected number of block transitions", 6.0, measure.evaluate(solution), 0.0);
    }


    @Test
    public void testUpperBoundMoreJobsThanCranes() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(5);
        RiseTestShell shell = createTestShell(builder);
        BlockTransitionCountMeasure measure = new BlockTransitionCountMeasure((YardCraneProblemData) shell.getProblemData());
        // Five jobs, where the bound min(5 jobs, 3 × cranes) is expected to be 3.
        Assert.assertEquals(3, measure.getSuggestedUpperBound(), 0);
    }

    @Test
    public void testUpperBoundMoreCranesThanJobs() {
        RtgModelBuilder builder = createModel();
        RiseTestShell shell = createTestShell(builder);
        BlockTransitionCountMeasure measure = new BlockTransitionCountMeasure((YardCraneProblemData) shell.getProblemData());
        // This createModel has 2 cranes and 3 jobs, giving min(3, 6) = 3.
        Assert.assertEquals(3, measure.getSuggestedUpperBound(), 0);
    }

    @Test
    public void testUpperBoundWithOngoingMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("A1", 1, 1));

        builder.createIntrastackMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("A1", 1, 2, 1));
        // As in the reassignment test, the second job is the crane's ongoing move, and the
        // expected bound of 1 counts only the other job. Bare problem data is enough here because
        // no search runs.
        builder.createIntrastackMove().from(builder.coordinate("A2", 1, 1, 1)).to(builder.coordinate("A2", 1, 2, 1)).asCurrentMoveForCrane(builder.lastCrane());

        YardCraneProblemData problemData = createProblemData(builder);
        BlockTransitionCountMeasure measure = new BlockTransitionCountMeasure(problemData);
        Assert.assertEquals("upper bound", 1, measure.getSuggestedUpperBound(), 0);
    }

    /**
     * Both cranes start in block 02A at stacks 1 and 10, while one job is in 02A and two are in
     * 02C, so at least one crane has to leave its starting block.
     */
    RtgModelBuilder createModel() {
        RtgModelBuilder builder = new RtgModelBuilder(YardModelFactory.cspvLaneSevenBlocks());

        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("02A", 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.stack("02A", 10, 1));

        builder.createIntrastackMove().from(builder.coordinate("02A", 1, 1, 1)).to(builder.coordinate("02A", 1, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("02C", 89, 1, 1)).to(builder.coordinate("02C", 89, 2, 1));
        builder.createIntrastackMove().from(builder.coordinate("02C", 90, 1, 1)).to(builder.coordinate("02C", 90, 2, 1));

        return builder;
    }
}
