package com.talbero.control.portal.optimization.rtg.rise.objective;

import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.control.portal.optimization.rtg.model.IRtgMoveCommon;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.PreferredSequence;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.soln.Solution;

import java.util.Comparator;
import java.util.function.Consumer;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases specifically for {@link PreferredSequenceMaxViolationMeasure}.
 *
 */
public class PreferredSequenceMaxViolationMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  /**
   * Test that when no moves are included in <code>preferredSequence</code> returns a lower bound and upper bounds
   * whose range contains 0. 
   */
  @Test
  public void testEmptySequence() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
    // The alwaysFalse predicate leaves the sequence with no included moves, even though both moves
    // are passed in.
    PreferredSequence preferredSequence = new PreferredSequence("empty",
        0,
        Comparator.comparing(IRtgMoveCommon::getContainerId),
        Predicates.alwaysFalse(),
        builder.getMoves());
    // Registering through the provider puts the sequence into the model that the shell builds from
    // this builder.
    builder.putValue(RtgModelBuilder.PREFERRED_SEQUENCE_PROVIDER,
        (Consumer<IRtgModel>) inModel -> inModel.addPreferredSequence(preferredSequence));
    
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    // Confirms that the predicate really excluded every move before the bounds are checked.
    Assert.assertEquals("unexpected included count", 0, preferredSequence.getIncludedJobs().length);
    
    PreferredSequenceMaxViolationMeasure measure = new PreferredSequenceMaxViolationMeasure(problemData,
        preferredSequence);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
    // Only the upper bound's room above 0 is checked, because this measure's upper bound is fixed
    // rather than derived from the sequence.
    Assert.assertTrue(measure.getSuggestedUpperBound() >= 1.0);
    
    // No prescribed sequences, so any violation is impossible
    Solution solution = shell.createDefaultSolution();
    Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);
    
    // Check that still 0 when jobs have been assigned arbitrarily
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    // A lone assignment cannot break an empty sequence, so the value stays 0.
    dv.assign(0, 0, 0);
    Solution solution2 = shell.buildSolution(dv);
    Assert.assertEquals(0.0, measure.evaluate(solution2), 0.0);
  }

  /**
   * Test that when <code>preferredSequence</code> contains more than just a single move, simple scenarios
   * return expected values. In particular, this tests that when 2 moves are present and included in the
   * sequence.
   */
  @Test
  public void testOutOfSequenceMoves() {
    RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(2);
    builder.move(0).setEstimatedMoveTime(1000L);
    // Move 0 is due earlier, so the emt ordering puts it first.
    builder.move(1).setEstimatedMoveTime(31001L); // Second move is at least time slot 1
    // Marking both moves as vessel loads makes them match the "order vessel loads by emt"
    // sequence, which the assertion below expects to include both.
    builder.moveStream().forEach(m -> m.setWiMoveKind(WiMoveKindEnum.VeslLoad));
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    // The sequence instance comes from the problem data, so its index matches the metrics stored
    // in the results.
    PreferredSequence emtSequence = problemData.getPreferredSequences()
        .get("order vessel loads by emt");
    Assert.assertEquals("unexpected included count", 2, emtSequence.getIncludedJobs().length);
    PreferredSequenceMaxViolationMeasure measure = new PreferredSequenceMaxViolationMeasure(problemData,
        emtSequence);
    
    // With nothing assigned, no move can be out of order.
    Solution solution = shell.createDefaultSolution();
    Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);
    
    // Have assigned second move to first time slot => 1 loading job is out of sequence
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    // Both moves go to crane 0, so the maximum over cranes equals that crane's single violation.
    dv.assign(0, 0, 1);
    dv.assign(1, 0, 0);
    Solution solution2 = shell.buildSolution(dv);
    Assert.assertEquals(1.0, measure.evaluate(solution2), 0.0);
    
    // Assign back to intended sequence
    CraneAssignmentDv dv2 = (CraneAssignmentDv) shell.createDecisionVariable();
    // A fresh decision variable in emt order scores 0 again. This shows the value comes only from
    // the solution passed in.
    dv2.assign(0, 0, 0);
    dv2.assign(1, 0, 1);
    Solution solution3 = shell.buildSolution(dv2);
    Assert.assertEquals(0.0, measure.evaluate(solution3), 0.0);
  }

}
