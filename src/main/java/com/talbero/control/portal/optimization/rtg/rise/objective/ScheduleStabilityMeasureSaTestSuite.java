/*
 * Tests a schedule stability measure on a lane with four cranes, each of which already has one
 * move assigned to it. The builder's model is written through the harness and reloaded by the
 * sequencer data provider, which must record each crane's assigned move as its previous initial
 * move. The measure is then evaluated on several hand-built crane assignments. In every case the
 * expected value equals the number of indices i for which job i is given to crane i in timeslot 0.
 */
package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Objects;

import org.junit.Assert;
import org.junit.Test;

public class ScheduleStabilityMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin, RtgMixin {

    @Test
    public void testEvaluate() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        // All four cranes cover the entire lane and differ only in the second argument of their
        // last known stack.
        IRtgCrane crane1 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1)).coveringEntireLane();
        IRtgCrane crane2 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1)).coveringEntireLane();
        IRtgCrane crane3 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 3, 1)).coveringEntireLane();
        IRtgCrane crane4 = builder.createCrane().withLastKnownPosition(builder.stack("A1", 4, 1)).coveringEntireLane();


        // Each move is tied to one crane with assignTo, and these ties are what the data provider
        // must turn into previous initial moves. Moves 1 and 3 have the same from and to
        // coordinates, so only their other values tell them apart.
        IRtgMove move1 = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit().assignTo(crane1).writeRtgMoveEntity();
        IRtgMove move2 = builder.createInboundMove().from(builder.coordinate("T1", 2, 1, 1)).to(builder.coordinate("A1", 2, 1, 1)).withTruckInTransit().assignTo(crane2).writeRtgMoveEntity();
        IRtgMove move3 = builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1)).to(builder.coordinate("T1", 1, 1, 1)).withTruckInTransit().assignTo(crane3).writeRtgMoveEntity();
        IRtgMove move4 = builder.createIntrastackMove().from(builder.coordinate("A1", 2, 2, 1)).to(builder.coordinate("A1", 3, 2, 1)).assignTo(crane4).writeRtgMoveEntity();


        // The builder is written first because the data provider is handed only the lane name and
        // must find the model under it.
        harness().writeModel(builder);
        IRtgModel model = runRtgSequencerDataProvider(builder.getLaneName());

        // requireNonNull stops the test at this line with a NullPointerException if a crane was
        // given no previous initial move.
        assertSameMove(move1, Objects.requireNonNull(model.findCraneByGkey(crane1.getCheGkey()).getPreviousInitialMove()));
        assertSameMove(move2, Objects.requireNonNull(model.findCraneByGkey(crane2.getCheGkey()).getPreviousInitialMove()));
        assertSameMove(move3, Objects.requireNonNull(model.findCraneByGkey(crane3.getCheGkey()).getPreviousInitialMove()));
        assertSameMove(move4, Objects.requireNonNull(model.findCraneByGkey(crane4.getCheGkey()).getPreviousInitialMove()));

        RiseTestShell shell = createTestShell(model);
        ScheduleStabilityMeasure measure = new ScheduleStabilityMeasure((YardCraneProblemData) shell.getProblemData());

        Solution solution = shell.createDefaultSolution();
        // The default solution leaves jobs unassigned, so no job matches its previous crane and
        // the measure is 0.
        Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);

        CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // assign takes job index, crane index and timeslot, in that order. Every job goes back to
        // its own crane at timeslot 0, which gives the maximum of 4.
        dv.assign(0, 0, 0);
        dv.assign(1, 1, 0);
        dv.assign(2, 2, 0);
        dv.assign(3, 3, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(4.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        dv.assign(0, 0, 0);
        // Only job 1 changes, from timeslot 0 to timeslot 1 on the same crane, and the score drops
        // by one to 3. So the timeslot counts as well as the crane.
        dv.assign(1, 1, 1);
        dv.assign(2, 2, 0);
        dv.assign(3, 3, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(3.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // Jobs 0 and 3 swap cranes while jobs 1 and 2 still match, giving 2.
        dv.assign(0, 3, 0);
        dv.assign(1, 1, 0);
        dv.assign(2, 2, 0);
        dv.assign(3, 0, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(2.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // Job 0 alone keeps its crane while jobs 1 to 3 rotate, giving 1.
        dv.assign(0, 0, 0);
        dv.assign(1, 3, 0);
        dv.assign(2, 1, 0);
        dv.assign(3, 2, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(1.0, measure.evaluate(solution), 0.0);

        dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();
        // Reversing the crane order leaves no job on its own crane, giving 0.
        dv.assign(0, 3, 0);
        dv.assign(1, 2, 0);
        dv.assign(2, 1, 0);
        dv.assign(3, 0, 0);
        solution = shell.buildSolution(dv);
        Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);
    }

    /**
     * Compares two moves by three of their values rather than by reference, so the move read back
     * from the model may be a different object from the one the builder returned.
     */
    protected void assertSameMove(IRtgMove inMoveA, IRtgMove inMoveB) {
        Assert.assertEquals(inMoveA.getLiftWiGkey(), inMoveB.getLiftWiGkey());
        Assert.assertEquals(inMoveA.getUfvGkey(), inMoveB.getUfvGkey());
        Assert.assertEquals(inMoveA.getWaMovePurpose(), inMoveB.getWaMovePurpose());

    }


}
