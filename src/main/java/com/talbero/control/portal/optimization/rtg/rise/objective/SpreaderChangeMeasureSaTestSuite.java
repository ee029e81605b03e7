/*
 * Tests the spreader change measure in two ways: by evaluating it on hand-built single-crane
 * sequences, and by reading its value from the best score of a full search. The fixtures mix moves
 * of length 20 and 40. Every expected count equals the number of length switches between
 * consecutive moves on the crane.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;

import org.junit.Assert;
import org.junit.Test;

public class SpreaderChangeMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin, RtgMixin {

    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // A single crane covers the whole lane, so every job below goes to crane 0. Jobs are
        // created with lengths 20, 20, 40, 40, and the expected counts hold when job indices
        // follow that order.
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withLength20();
        builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1)).withLength20();
        builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withLength40();
        builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1)).withLength40();
        harness().writeModel(builder);
        runRtgSequencerDataProvider(builder.getLaneName());

        RiseTestShell shell = createTestShell(builder);
        SpreaderChangeMeasure measure = new SpreaderChangeMeasure((YardCraneProblemData) shell.getProblemData());

        Solution solution = shell.createDefaultSolution();
        // The default solution leaves all jobs unassigned, so no changes are counted.
        Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // assign takes job, crane and timeslot. This sequence runs 20, 20, 40, 40, which is one
        // switch.
        dv.assign(0, 0, 0);
        dv.assign(1, 0, 1);
        dv.assign(2, 0, 2);
        dv.assign(3, 0, 3);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // The reverse order, 40, 40, 20, 20, still gives one switch, so the crane's first move
        // adds no change here.
        dv.assign(3, 0, 0);
        dv.assign(2, 0, 1);
        dv.assign(1, 0, 2);
        dv.assign(0, 0, 3);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // Timeslots 0 to 3 hold jobs 1, 3, 2, 0, that is 20, 40, 40, 20, which is two switches.
        dv.assign(1, 0, 0);
        dv.assign(3, 0, 1);
        dv.assign(2, 0, 2);
        dv.assign(0, 0, 3);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(2.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // Jobs 3, 1, 0, 2 give 40, 20, 20, 40, which is again two switches.
        dv.assign(3, 0, 0);
        dv.assign(1, 0, 1);
        dv.assign(0, 0, 2);
        dv.assign(2, 0, 3);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(2.0, measure.evaluate(solution), 0.0);
    }

    @Test
    public void testWithOngoingMove() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
        builder.createOutboundMove().withLength20().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1));
        // The asserted count of 1 matches one switch from this ongoing length-40 move to the
        // pending length-20 move.
        builder.createIntrastackMove().withLength40().from(builder.coordinate("A1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1)).asCurrentMoveForCrane(builder.lastCrane());

        RiseTestShell shell = createTestShell(builder);
        SearchResult result = runSearch(shell);
        Objective objective = shell.getOnlyObjective();
        ObjectiveScore score = result.getBestScore();
        // The measure's value is read by KEY from the best score's fields and cast to Integer.
        Assert.assertEquals("unexpected number of spreader changes",
                1, ((Integer) objective.getFields().getFieldValue(SpreaderChangeMeasure.KEY, score)).intValue());
    }

}
