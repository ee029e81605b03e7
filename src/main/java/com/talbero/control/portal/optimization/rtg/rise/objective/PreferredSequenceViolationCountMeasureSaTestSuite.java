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
 * Test cases specifically for {@link PreferredSequenceViolationCountMeasure}.
 * 
 */
public class PreferredSequenceViolationCountMeasureSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  /**
   * Test that when no moves are included in <code>preferredSequence</code> returns a lower bound and upper bounds
   * whose range contains 0. 
   */
  @Test
  public void testEmptyPreferredSequence() {
    RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
    // The alwaysFalse predicate keeps every move out, giving the zero-included case in the
    // constructor.
    PreferredSequence preferredSequence = new PreferredSequence("empty",
        0,
        Comparator.comparing(IRtgMoveCommon::getContainerId),
        Predicates.alwaysFalse(),
        builder.getMoves());
    // Registering through the provider attaches the sequence to the model that the shell builds.
    builder.putValue(RtgModelBuilder.PREFERRED_SEQUENCE_PROVIDER,
        (Consumer<IRtgModel>) inModel -> inModel.addPreferredSequence(preferredSequence));
    
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    // Confirms that the sequence is empty, so the constructor takes the zero-included branch.
    Assert.assertEquals("unexpected included count", 0, preferredSequence.getIncludedJobs().length);
    
    PreferredSequenceViolationCountMeasure measure = new PreferredSequenceViolationCountMeasure(problemData,
        preferredSequence);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
    // Exactly 1 is expected, as set by the constructor for a sequence with no included jobs.
    Assert.assertEquals(1.0, measure.getSuggestedUpperBound(), 0.0);
    
    // No prescribed sequences, so any violation is impossible
    Solution solution = shell.createDefaultSolution();
    Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);
    
    // Check that still 0 when jobs have been assigned arbitrarily
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    dv.assign(0, 0, 0);
    Solution solution2 = shell.buildSolution(dv);
    Assert.assertEquals(0.0, measure.evaluate(solution2), 0.0);
  }

  /**
   * Test that when <code>preferredSequence</code> contains more than just a single move, simple scenarios return
   * expected values. In particular, this tests that when 3 moves are present and included in the sequence. 
   */
  @Test
  public void testEvaluate() {
    RtgModelBuilder builder = RtgModelFactory.createOutboundMoves(3);
    // Increasing estimated times make the emt order move 0, then 1, then 2.
    builder.move(0).setEstimatedMoveTime(0L);
    builder.move(1).setEstimatedMoveTime(31001L);
    builder.move(2).setEstimatedMoveTime(62002L);
    // Vessel-load moves match the "order vessel loads by emt" sequence that is looked up below.
    builder.moveStream().forEach(m -> m.setWiMoveKind(WiMoveKindEnum.VeslLoad));
    
    RiseTestShell shell = createTestShell(builder);
    YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
    // The instance is taken from the problem data so that its index matches the results' metrics.
    PreferredSequence emtSequence = problemData.getPreferredSequences()
        .get("order vessel loads by emt");
    Assert.assertEquals("unexpected included count", 3, emtSequence.getIncludedJobs().length);
    PreferredSequenceViolationCountMeasure measure = new PreferredSequenceViolationCountMeasure(problemData,
        emtSequence);
    Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
    Assert.assertEquals(1.0, measure.getSuggestedUpperBound(), 3.0);
    
    // Nothing assigned yet
    Solution solution = shell.createDefaultSolution();
    Assert.assertEquals(0.0, measure.evaluate(solution), 0.0);
    
    // First move assigned to first time slot => in sequence
    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    // A single assigned move that is also first in emt order cannot be out of sequence.
    dv.assign(0, 0, 0);
    Solution solution2 = shell.buildSolution(dv);
    Assert.assertEquals(0.0, measure.evaluate(solution2), 0.0);
    
    // Middle move assigned to first time slot => 1 violation
    CraneAssignmentDv dv2 = (CraneAssignmentDv) shell.createDecisionVariable();
    // Moves 0 and 2 stay unassigned. Move 1 alone ranks after move 0 in emt order, and this is
    // expected to count as one violation.
    dv2.assign(1, 0, 0);
    Solution solution3 = shell.buildSolution(dv2);
    Assert.assertEquals(1.0, measure.evaluate(solution3), 0.0);
    
    // Moves assigned in reverse order => 3 violations
    CraneAssignmentDv dv3 = (CraneAssignmentDv) shell.createDecisionVariable();
    // A full reversal on one crane reaches the upper bound of 3, which equals the included job
    // count.
    dv3.assign(2, 0, 0);
    dv3.assign(1, 0, 1);
    dv3.assign(0, 0, 2);
    Solution solution4 = shell.buildSolution(dv3);
    Assert.assertEquals(3.0, measure.evaluate(solution4), 0.0);
  }
}
