/*
 * Checks how a PrioritySet picks its jobs from a YardCraneProblemData. The predicate given to the
 * constructor marks jobs in _qualified by job index. findAndSetIncludedMoves then fills _included
 * with the qualified jobs plus the jobs that precede them, each job once. Each test builds a small
 * model with RtgModelFactory, so jobs are indexed in builder order. The tests then read the arrays
 * directly or through getIncludedJobCount and countAssignedJobsIncluded.
 */
package com.talbero.control.portal.optimization.rtg.rise.problem;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.framework.util.Predicates;
import com.talbero.optimization.rise.RiseTestShell;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

public class PrioritySetSaTestSuite extends BaseN4Test implements YardCraneOptimizationMixin {
    @Test
    public void testEmptyPrioritySet() {
        // With a predicate that never matches, no job qualifies, nothing is included and isEmpty
        // holds. The name comes back as the very same String instance.
        String name = "name";
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        PrioritySet prioritySet = new PrioritySet(name, Predicates.alwaysFalse(), problemData);
        prioritySet.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);

        // Asserts
        Assert.assertFalse(prioritySet._qualified[0]);
        Assert.assertFalse(prioritySet._qualified[1]);
        Assert.assertEquals(0, prioritySet.getIncludedJobCount());
        Assert.assertSame(name, prioritySet.getName());
        Assert.assertTrue(prioritySet.isEmpty());
    }

    @Test
    public void testGetIncludedJobCount() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        // Only move 1 is marked, so the set holds exactly job index 1, stored at _included[0].
        builder.move(1).setMarkedForPriority();
        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        PrioritySet prioritySet = new PrioritySet("name", IRtgMove::isMarkedForPriority, problemData);
        prioritySet.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);

        // Asserts
        Assert.assertFalse(prioritySet._qualified[0]);
        assert (prioritySet._qualified[1]);

        Assert.assertEquals(1, prioritySet.getIncludedJobCount());
        Assert.assertEquals("incorrect job index", 1, prioritySet._included[0]);
    }

    @Test
    public void testPrecedingMovesIncluded() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        builder.move(1).setMarkedForPriority();
        // Move 0 precedes move 1, so marking only move 1 pulls move 0 into the set without
        // qualifying it. The asserts expect the included indices as 0 then 1.
        builder.addPrecedence(builder.move(0), builder.move(1));
        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        PrioritySet prioritySet = new PrioritySet("name", IRtgMove::isMarkedForPriority, problemData);
        prioritySet.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);


        // Asserts
        Assert.assertFalse(prioritySet._qualified[0]);
        assert (prioritySet._qualified[1]);

        Assert.assertEquals(2, prioritySet.getIncludedJobCount());
        Assert.assertEquals("incorrect job index", 0, prioritySet._included[0]);
        Assert.assertEquals("incorrect job index", 1, prioritySet._included[1]);
    }

    @Test
    public void testCountAssignedJobsIncluded() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        // The shell supplies both the problem data and the decision variable factory, so the DV
        // and the priority set index the same jobs.
        RiseTestShell shell = createTestShell(builder);
        YardCraneProblemData problemData = (YardCraneProblemData) shell.getProblemData();
        // Every job qualifies here, so the count depends only on how many included jobs the DV has
        // assigned.
        PrioritySet prioritySet = new PrioritySet("name", Predicates.alwaysTrue(), problemData);
        prioritySet.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);
        CraneAssignmentDv dv = (CraneAssignmentDv) shell.getDecisionVariableFactory(0).createDv();

        // Checks
        assert (prioritySet._qualified[0]);
        assert (prioritySet._qualified[1]);

        // Test with empty DV first
        Assert.assertEquals(0, prioritySet.countAssignedJobsIncluded(dv));

        // Test with one assigned
        dv.assign(0, 0, 0);
        // Each assign call adds one assigned included job, taking the count from 0 to 1 and then
        // to 2.
        Assert.assertEquals(1, prioritySet.countAssignedJobsIncluded(dv));

        // Test with two assigned
        dv.assign(1, 0, 1);
        Assert.assertEquals(2, prioritySet.countAssignedJobsIncluded(dv));
    }

    @Test
    public void testPrecedingJobsRemovesDuplicates() {
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(3);

        builder.move(0).setMarkedForPriority();
        builder.move(1).setMarkedForPriority();
        // Move 2 precedes both marked moves, so it is reached twice while predecessors are
        // collected. A count of 3 rather than 4 shows it is added only once.
        builder.addPrecedence(builder.move(2), builder.move(0));
        builder.addPrecedence(builder.move(2), builder.move(1));
        YardCraneProblemData problemData = new YardCraneProblemData(builder);
        PrioritySet prioritySet = new PrioritySet("name", IRtgMove::isMarkedForPriority, problemData);

        prioritySet.findAndSetIncludedMoves(Arrays.asList(problemData.getJobs()), problemData);

        // Asserts
        assert (prioritySet._qualified[0]);
        assert (prioritySet._qualified[1]);
        Assert.assertFalse(prioritySet._qualified[2]);

        Assert.assertEquals(3, prioritySet.getIncludedJobCount());
    }
}
