/*
 * Tests YardCraneAssignAndSwapNbhdStrategy by initialising it on a RiseTestShell root context and
 * reading its package-visible fields. The nextNbhd tests build a crane-assignment decision
 * variable with zero or two assigned jobs, and may preset _swapCounter, to steer the choice among
 * the assign, swap and clear neighbourhoods. The afterIteration tests feed EasyMock iteration
 * records and check how the stop condition or the swap counter reacts. chooseAssignNbhd is called
 * directly with two close-crane counts.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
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

public class YardCraneAssignAndSwapNbhdStrategySaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {

    @Test
    public void testNextAssignNbhd() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        RiseTestShell shell = createTestShell(builder);
        YardCraneAssignAndSwapNbhdStrategy strategy = new YardCraneAssignAndSwapNbhdStrategy();
        strategy.init(shell.getRootContext());
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        Solution solution = shell.buildSolution(dv);
        // No job is assigned, so the assigned count stays below the job count and the assign
        // neighbourhood must come back.
        Nbhd nbhd = strategy.nextNbhd(solution);
        Assert.assertSame(nbhd, strategy._assignNbhd);
    }

    @Test
    public void testNextClearNbhd() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        RiseTestShell shell = createTestShell(builder);
        YardCraneAssignAndSwapNbhdStrategy strategy = new YardCraneAssignAndSwapNbhdStrategy();
        strategy.init(shell.getRootContext());
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        dv.assign(0,0,0);
        dv.assign(1,0,1);
        Solution solution = shell.buildSolution(dv);
        // Using up the budget by hand forces the clear branch, which must also reset the counter
        // to 0.
        strategy._swapCounter = strategy._swapLimit;
        Nbhd nbhd = strategy.nextNbhd(solution);
        Assert.assertSame(nbhd, strategy._clearNbhd);
        Assert.assertEquals(0, strategy._swapCounter);
    }

    @Test
    public void testNextSwapNbhd() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        RiseTestShell shell = createTestShell(builder);
        YardCraneAssignAndSwapNbhdStrategy strategy = new YardCraneAssignAndSwapNbhdStrategy();
        strategy.init(shell.getRootContext());
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.createDecisionVariable();
        dv.assign(0,0,0);
        dv.assign(1,0,1);
        Solution solution = shell.buildSolution(dv);
        // Both jobs are assigned and the counter is 0, so the swap neighbourhood comes back only
        // if it finds a productive swap for the two jobs in slots 0 and 1 on crane 0.
        Nbhd nbhd = strategy.nextNbhd(solution);
        Assert.assertSame(nbhd, strategy._swapNbhd);
    }

    @Test
    public void testAfterAssignmentIterationTerminatesSearch() {
        StopCondition stopCondition = EasyMock.createMock(StopCondition.class);
        // In EasyMock's record phase this call states the expectation; verify later fails unless
        // it happened with this exact message.
        stopCondition.setStopFlag("all moves are tabu, search space has been exhausted");
        EasyMock.expectLastCall();

        SwapNbhd mockSwapNbhd = EasyMock.createMock(SwapNbhd.class);

        IterationRecord iterationRecord = EasyMock.createMock(IterationRecord.class);
        // getNbhd may be called any number of times, while the tabu and candidate counts are
        // expected once each by default; 3 of 3 candidates are tabu.
        EasyMock.expect(iterationRecord.getNbhd()).andReturn(mockSwapNbhd).anyTimes();
        EasyMock.expect(iterationRecord.getTabuCount()).andReturn(3);
        EasyMock.expect(iterationRecord.getCandidateCount()).andReturn(3);
        EasyMock.replay(stopCondition, mockSwapNbhd, iterationRecord);

        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        RiseTestShell shell = createTestShell(builder);
        // The mock stop condition is registered before init so the strategy can find it as a
        // resource.
        shell.getRootContext().addResource(SearchResources.STOP_CONDITION, stopCondition);

        YardCraneAssignNbhdStrategy strategy = new YardCraneAssignNbhdStrategy();
        strategy.init(shell.getRootContext());
        strategy.afterIteration(iterationRecord);
        EasyMock.verify(stopCondition, mockSwapNbhd, iterationRecord);
    }

    @Test
    public void testAfterSwapIterationEndSwapping() {
        SwapNbhd mockSwapNbhd = EasyMock.createMock(SwapNbhd.class);

        IterationRecord iterationRecord = EasyMock.createMock(IterationRecord.class);
        EasyMock.expect(iterationRecord.getNbhd()).andReturn(mockSwapNbhd).anyTimes();
        EasyMock.expect(iterationRecord.getTabuCount()).andReturn(3);
        EasyMock.expect(iterationRecord.getCandidateCount()).andReturn(3);
        EasyMock.replay(mockSwapNbhd, iterationRecord);

        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        RiseTestShell shell = createTestShell(builder);

        YardCraneAssignAndSwapNbhdStrategy strategy = new YardCraneAssignAndSwapNbhdStrategy();
        strategy.init(shell.getRootContext());
        // With the mock in place, the record's neighbourhood matches _swapNbhd but not
        // _assignNbhd, so the counts are read only once, as the single expectations require.
        strategy._swapNbhd = mockSwapNbhd;
        Assert.assertEquals(0, strategy._swapCounter);
        strategy.afterIteration(iterationRecord);
        // A non-zero limit keeps the equality check below from passing trivially at 0.
        Assert.assertNotEquals(0, strategy._swapLimit);
        Assert.assertEquals(strategy._swapLimit, strategy._swapCounter);
        EasyMock.verify(mockSwapNbhd, iterationRecord);
    }

    @Test
    public void testSelectCloseCraneAssignmentNbhd() {
        RtgModelBuilder builder = RtgModelFactory.createIntrastackMoves(2);
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 2, 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 3, 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 4, 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 5, 1, 1));
        builder.createCrane().coveringEntireLane().withLastKnownPosition(builder.coordinate("A1", 6, 1, 1));
        YardCraneAssignAndSwapNbhdStrategy strategy = new YardCraneAssignAndSwapNbhdStrategy();
        RiseTestShell shell = createTestShell(builder);
        strategy.init(shell.getRootContext());
        // The value is set after init and the builder itself is passed as the model; a count of 2
        // needs more than 4 cranes, which the five cranes added above supply.
        builder.putValue(IRtgModel.CLOSE_CRANE_COUNT, 2);
        Assert.assertTrue(strategy.chooseAssignNbhd(builder) instanceof CloseCranesAssignToEmptyNbhd);

        // A count of 10 would need more than 20 cranes, so the plain AssignToEmptyNbhd is chosen.
        builder.putValue(IRtgModel.CLOSE_CRANE_COUNT, 10);
        Assert.assertTrue(strategy.chooseAssignNbhd(builder) instanceof AssignToEmptyNbhd);
    }

}
