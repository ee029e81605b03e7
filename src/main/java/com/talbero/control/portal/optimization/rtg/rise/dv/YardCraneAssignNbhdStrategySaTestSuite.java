/*
 * Tests YardCraneAssignNbhdStrategy in two ways: nextNbhd must pick the assign neighborhood while
 * jobs remain unassigned and the clear neighborhood once all are assigned, and afterIteration must
 * raise the stop flag when every candidate in an iteration is tabu. Both tests build a two-move
 * intrastack model, wrap it in a RiseTestShell from the mixin, and call init before using the
 * strategy, because initSub is where the problem data and both neighborhoods are created.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.nbhd.Nbhd;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class YardCraneAssignNbhdStrategySaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

  @Test
  public void testNextNbhd() {
    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    RiseTestShell shell = createTestShell(builder);

    YardCraneAssignNbhdStrategy strategy = new YardCraneAssignNbhdStrategy();
    strategy.init(shell.getRootContext());

    CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
    Solution solution = shell.buildSolution(dv);

    Nbhd nbhd = strategy.nextNbhd(solution);
    // assertSame checks identity, which holds because nextNbhd hands back the same neighborhood
    // fields on every call instead of building new ones.
    Assert.assertSame(nbhd, strategy._assignNbhd);

    dv = (CraneAssignmentDv) shell.createDecisionVariable();
    // With both moves of the two-move model assigned, the assigned count equals getJobCount, so
    // nextNbhd switches to the clear neighborhood.
    dv.assign(0, 0, 0);
    dv.assign(1, 0, 1);
    solution = shell.buildSolution(dv);
    nbhd = strategy.nextNbhd(solution);
    Assert.assertSame(nbhd, strategy._clearNbhd);
  }

  @Test
  public void testAfterIterationTerminatesSearch() {
    StopCondition stopCondition = EasyMock.createMock(StopCondition.class);
    // Recording the exact message means verify fails if the strategy's stop text changes.
    stopCondition.setStopFlag("all moves are tabu, search space has been exhausted");
    EasyMock.expectLastCall();

    IterationRecord iterationRecord = EasyMock.createMock(IterationRecord.class);
    // Equal tabu and candidate counts (3 and 3) are the condition under which afterIteration sets
    // the stop flag.
    EasyMock.expect(iterationRecord.getTabuCount()).andReturn(3);
    EasyMock.expect(iterationRecord.getCandidateCount()).andReturn(3);
    EasyMock.replay(stopCondition, iterationRecord);

    RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
    RiseTestShell shell = createTestShell(builder);
    // The mock is registered before init so that findResource inside afterIteration resolves to
    // it.
    shell.getRootContext().addResource(SearchResources.STOP_CONDITION, stopCondition);

    YardCraneAssignNbhdStrategy strategy = new YardCraneAssignNbhdStrategy();
    strategy.init(shell.getRootContext());

    strategy.afterIteration(iterationRecord);

    EasyMock.verify(stopCondition, iterationRecord);
  }
}
