/*
 * Tests PreDispatchWorkAssignmentComponent without a database. One test calls preDispatch directly
 * on a revoked assignment and expects null. The other two wrap a single assignment and a fresh
 * HtSchedulerModel in a solve-completion event and mock only preDispatch. They then run
 * doProcessSolution and check the model's new pending WA list. The list is non-empty when
 * preDispatch returns a WA, and empty when it throws, because preDispatchAssignments logs the
 * failure and moves on.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;

import java.util.Date;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class PreDispatchWorkAssignmentComponentMockSaTestSuite {

    @Test
    public void testPreDispatchNoJobAssigned() {
        PreDispatchWorkAssignmentComponent component = new PreDispatchWorkAssignmentComponent();

        final IWorkerJobAssignment assignment = new WorkerJobAssignment(new AhtMove(1L, ""), new AhtWorker(1L, ""), 0.0D);
        // Revoking the assignment makes preDispatch take its early unassigned return, before any
        // WorkInstruction or Che is hydrated.
        assignment.revokeAssignment("Test");

        WorkAssignment wa = component.preDispatch(assignment);
        Assert.assertNull("WA should be null for unassigned moves", wa);
    }

    @Test
    public void testPreDispatchAssignments() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();

        final IWorkerJobAssignment assignment = new WorkerJobAssignment(new AhtMove(1L, ""), new AhtWorker(1L, ""), 0.0D);
        final IHtSchedulerSolveCompletionEvent completionEvent = new HtSchedulerSolveCompletionEvent(
                ImmutableList.of(assignment), model, config
        );

        // The mock WA is replayed and verified with no recorded calls, so any method call on it
        // fails the test.
        WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);

        // Mock the preDispatch method
        PreDispatchWorkAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchWorkAssignmentComponent.class)
                .addMockedMethod("preDispatch").createMock();

        // The event supplies the single assignment that preDispatchAssignments iterates, and the
        // model it writes the new pending WAs into.
        component.setSolveCompletionEvent(completionEvent);

        // Record expectations on the mock objects.
        component.preDispatch(EasyMock.anyObject());
        // Recorded once, so verify requires exactly one preDispatch call, matching the one
        // assignment; anyObject accepts whatever assignment is passed.
        EasyMock.expectLastCall().andReturn(mockWa);

        // Replay mock objects
        EasyMock.replay(mockWa, component);

        component.doProcessSolution();
        // The returned mock is non-null, so it is collected and handed to the model.
        Assert.assertFalse("Model should have wa to dispatch", model.getNewPendingWaList().isEmpty());

        // Verify that our expectations are met.
        EasyMock.verify(mockWa, component);
    }

    @Test
    public void testExceptionDuringPreDispatchAssignments() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());

        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();

        final IWorkerJobAssignment assignment = new WorkerJobAssignment(new AhtMove(1L, ""), new AhtWorker(1L, ""), 0.0D);
        final IHtSchedulerSolveCompletionEvent completionEvent = new HtSchedulerSolveCompletionEvent(
                ImmutableList.of(assignment), model, config
        );

        // This test never returns the mock WA; it is only replayed and verified.
        WorkAssignment mockWa = EasyMock.createMock(WorkAssignment.class);

        // Mock the preDispatch method
        PreDispatchWorkAssignmentComponent component = EasyMock.createMockBuilder(PreDispatchWorkAssignmentComponent.class)
                .addMockedMethod("preDispatch").createMock();

        component.setSolveCompletionEvent(completionEvent);

        // Record expectations on the mock objects.
        component.preDispatch(EasyMock.anyObject());
        // The throw reaches the catch in preDispatchAssignments, which logs it and adds nothing
        // for this assignment.
        EasyMock.expectLastCall().andThrow(new RuntimeException());

        // Replay mock objects
        EasyMock.replay(mockWa, component);

        component.doProcessSolution();
        // An empty list is still passed to addNewPendingWorkAssignments, so doProcessSolution
        // itself must complete without throwing.
        Assert.assertTrue("Model should have have no wa to dispatch after preDispatch throws exception", model.getNewPendingWaList().isEmpty());

        // Verify that our expectations are met.
        EasyMock.verify(mockWa, component);
    }

}
