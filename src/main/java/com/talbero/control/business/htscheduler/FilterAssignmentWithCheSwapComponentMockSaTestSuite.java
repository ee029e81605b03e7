/*
 * Checks that FilterAssignmentWithCheSwapComponent revokes an assignment whose move belongs to an
 * active CheSwap. The component is a partial mock whose getAssignments, getCheSwapHandler and
 * resolveCandidateMove are stubbed, so the real filterAssignmentsWithActiveCheSwap runs over one
 * real WorkerJobAssignment. The handler is also a partial mock whose only mocked method reports
 * the candidate move as part of an active swap.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.talbero.control.business.htscheduler.reader.HtCheSwapHandler;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.HtCandidateMove;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class FilterAssignmentWithCheSwapComponentMockSaTestSuite {

    @Test
    public void testFilterAssignmentsWithActiveCheSwap() {
        IAhtMove move = EasyMock.createMock(AhtMove.class);
        IAhtWorker worker = EasyMock.createMock(AhtWorker.class);
        IWorkerJobAssignment assignment = createAssignment(move, worker);
        IHtCandidateMove candidateMove = EasyMock.createMock(HtCandidateMove.class);
        // Only checkIfMoveIsPartOfActiveCheSwap is mocked, so the handler needs no data accessor
        // for the call under test.
        HtCheSwapHandler cheSwapHandler = EasyMock.createMockBuilder(HtCheSwapHandler.class)
                .addMockedMethod("checkIfMoveIsPartOfActiveCheSwap").createMock();
        EasyMock.expect(cheSwapHandler.checkIfMoveIsPartOfActiveCheSwap(candidateMove)).andReturn(true)
                .times(1);
        FilterAssignmentWithCheSwapComponent component = EasyMock.createMockBuilder(
                FilterAssignmentWithCheSwapComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("getCheSwapHandler")
                .addMockedMethod("resolveCandidateMove")
                .createMock();
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        EasyMock.expect(component.getCheSwapHandler()).andReturn(cheSwapHandler).times(1);
        // anyObject matches whatever the assignment's getMove returns, so the non-null candidate
        // move sends the loop on to the CheSwap check.
        EasyMock.expect(component.resolveCandidateMove(EasyMock.anyObject())).andReturn(candidateMove);
        EasyMock.replay(candidateMove, cheSwapHandler, component);
        component.filterAssignmentsWithActiveCheSwap();
        // The assignment was marked assigned in createAssignment, so this checks that
        // revokeAssignment cleared the flag, not that it was never set.
        Assert.assertFalse(assignment.isJobAssigned());
        EasyMock.verify(candidateMove, cheSwapHandler, component);
    }

    private static WorkerJobAssignment createAssignment(@NotNull IAhtMove inMove,
                                                        @NotNull IAhtWorker inWorker) {
        WorkerJobAssignment assignment = new WorkerJobAssignment(inMove, inWorker, 10.0);
        assignment.markAssigned();
        // The move and worker are replayed with no expectations, so any call on them during
        // filtering would fail the test.
        EasyMock.replay(inMove, inWorker);
        return assignment;
    }

    private static final Long CHE_POOL_GKEY = 100L;
}
