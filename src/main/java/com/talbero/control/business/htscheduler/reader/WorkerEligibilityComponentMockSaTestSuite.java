/*
 * Unit tests for WorkerEligibilityComponent built on EasyMock partial mocks. Each test mocks only
 * the component methods it names, so the rest of the real code runs against a mocked
 * IHtSchedulerModel. Expectations are recorded first, replay switches the mocks to playback, the
 * real method under test runs, and verify checks that each expected call happened its stated
 * number of times. The tests cover the shouldRun guard, the worker-by-move loop and the move-kind
 * check.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import java.util.Collections;

import junit.framework.AssertionFailedError;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WorkerEligibilityComponentMockSaTestSuite {
    @Test
    public void testShouldNotRunWithoutWorkers(){
        // Only getModel is stubbed, so the real shouldRun runs and reaches the model through it.
        WorkerEligibilityComponent component = createMockBuilder(WorkerEligibilityComponent.class)
                .addMockedMethod("getModel")
                .createMock();

        IHtSchedulerModel model = createMock(IHtSchedulerModel.class);
        // Exactly one getModel call is expected: with no workers the && in shouldRun
        // short-circuits, so the moves list is never requested.
        expect(component.getModel()).andReturn(model).once();
        expect(model.getAhtWorkersForScheduling()).andReturn(Collections.emptyList()).once();

        replay(model, component);
        assertFalse("Without any workers, component should not run", component.shouldRun());
        verify(model, component);
    }

    @Test
    public void testShouldNotRunWithoutMoves(){
        WorkerEligibilityComponent component = createMockBuilder(WorkerEligibilityComponent.class)
                .addMockedMethod("getModel")
                .createMock();

        IHtSchedulerModel model = createMock(IHtSchedulerModel.class);
        // Two getModel calls are expected here, one for the workers check and one for the moves
        // check, because a non-empty worker list lets the && go on to the second operand.
        expect(component.getModel()).andReturn(model).times(2);
        expect(model.getAhtWorkersForScheduling()).andReturn(ImmutableList.of(createMock(IAhtWorker.class))).once();
        // An empty multimap for the moves makes the second operand false, so shouldRun returns
        // false even though a worker exists.
        expect(model.getAhtMovesForScheduling()).andReturn(ImmutableMultimap.of()).once();

        replay(model, component);
        assertFalse("Without any moves, component should not run", component.shouldRun());
        verify(model, component);
    }

    @Test
    public void testShouldRun(){
        WorkerEligibilityComponent component = createMockBuilder(WorkerEligibilityComponent.class)
                .addMockedMethod("getModel")
                .createMock();

        IHtSchedulerModel model = createMock(IHtSchedulerModel.class);
        expect(component.getModel()).andReturn(model).times(2);
        expect(model.getAhtWorkersForScheduling()).andReturn(ImmutableList.of(createMock(IAhtWorker.class))).once();
        // One worker and one move keyed by 1L satisfy both non-empty checks, so shouldRun returns
        // true.
        expect(model.getAhtMovesForScheduling()).andReturn(ImmutableMultimap.of(1L, createMock(IAhtMove.class))).once();

        replay(model, component);
        assertTrue("Component should run when at least one move and worker exist", component.shouldRun());
        verify(model,component);
    }

    @Test
    public void testFindEligibleWorkers(){
        IHtSchedulerModel model = createMock(IHtSchedulerModel.class);
        // isWorkerEligible and setEligibleWorkerForMove are stubbed so the test checks only the
        // loop in findEligibleWorkers: which pairs it tests and which pairs it records.
        WorkerEligibilityComponent component = createMockBuilder(WorkerEligibilityComponent.class)
                .addMockedMethod("getModel")
                .addMockedMethod("isWorkerEligible")
                .addMockedMethod("setEligibleWorkerForMove")
                .createMock();

        IAhtWorker eligibleWorker = createMock(IAhtWorker.class);
        IAhtWorker ineligibleWorker = createMock(IAhtWorker.class);
        IAhtMove move = createMock(IAhtMove.class);

        // getModel is called twice: once inside getWorkersForScheduling and once to read the moves
        // map before the loop.
        expect(component.getModel()).andReturn(model).times(2);
        expect(model.getAhtWorkersForScheduling()).andReturn(ImmutableList.of(eligibleWorker, ineligibleWorker)).once();
        expect(model.getAhtMovesForScheduling()).andReturn(ImmutableMultimap.of(1L, move)).once();
        expect(component.isWorkerEligible(eligibleWorker, move)).andReturn(true).once();
        expect(component.isWorkerEligible(ineligibleWorker, move)).andReturn(false).once();
        // With one move and two workers the loop makes two eligibility checks, and only the pair
        // that returns true may be passed to setEligibleWorkerForMove.
        component.setEligibleWorkerForMove(eligibleWorker, move);
        expectLastCall().once();

        component.setEligibleWorkerForMove(ineligibleWorker, move);
        // Any call with the ineligible worker throws, so the test fails if findEligibleWorkers
        // records a worker whose check returned false.
        expectLastCall().andThrow(new AssertionFailedError("setEligibleWorkerForMove should not be called with ineligible worker")).anyTimes();

        replay(model, component, eligibleWorker, move);
        component.findEligibleWorkers();
        verify(model, component, eligibleWorker, move);
    }

    @Test
    public void testIsWorkerEligible(){
        // Only the move-kind check is stubbed, so the real isWorkerEligible runs and must pass its
        // result through unchanged.
        WorkerEligibilityComponent component = createMockBuilder(WorkerEligibilityComponent.class)
                .addMockedMethod("isWorkerEligibleToExecuteMoveKind")
                .createMock();

        IAhtWorker eligibleWorker = createMock(IAhtWorker.class);
        IAhtWorker ineligibleWorker = createMock(IAhtWorker.class);
        IAhtMove move = createMock(IAhtMove.class);

        expect(component.isWorkerEligibleToExecuteMoveKind(eligibleWorker, move)).andReturn(true).once();
        expect(component.isWorkerEligibleToExecuteMoveKind(ineligibleWorker, move)).andReturn(false).once();

        replay(component, eligibleWorker, ineligibleWorker, move);
        assertTrue("isWorkerEligible should match result of isWorkerEligibleToExecuteMoveKind", component.isWorkerEligible(eligibleWorker, move));
        assertFalse("isWorkerEligible should match result of isWorkerEligibleToExecuteMoveKind", component.isWorkerEligible(ineligibleWorker, move));
        verify(component, eligibleWorker, ineligibleWorker, move);
    }

    @Test
    public void isWorkerEligibleToExecuteMoveKind(){
        // getMove is stubbed, so the real isWorkerEligibleToExecuteMoveKind looks up the candidate
        // move through it instead of through the model.
        WorkerEligibilityComponent component = createMockBuilder(WorkerEligibilityComponent.class)
                .addMockedMethod("getMove")
                .createMock();

        IAhtWorker eligibleWorker = createMock(IAhtWorker.class);
        IAhtWorker ineligibleWorker = createMock(IAhtWorker.class);
        IAhtMove ahtMove = createMock(IAhtMove.class);
        IHtCandidateMove candidateMove = createMock(IHtCandidateMove.class);

        Long wiGkey = 1L;

        // Each of the two calls below reads the move gkey and looks up the candidate move once,
        // hence times(2) for both expectations.
        expect(ahtMove.getMoveGkey()).andReturn(wiGkey).times(2);
        expect(component.getMove(wiGkey)).andReturn(candidateMove).times(2);
        expect(candidateMove.getWiEffectiveMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).times(2);

        // The eligible worker lists VeslLoad, the candidate move's effective kind, so contains
        // returns true. The other worker's empty list makes contains return false.
        expect(eligibleWorker.getEligibleMoveKinds()).andReturn(ImmutableList.of(WiMoveKindEnum.VeslLoad)).once();
        expect(ineligibleWorker.getEligibleMoveKinds()).andReturn(ImmutableList.of()).once();

        replay(component, eligibleWorker, ineligibleWorker, ahtMove, candidateMove);
        assertTrue("Worker should be eligible to execute movekind", component.isWorkerEligibleToExecuteMoveKind(eligibleWorker, ahtMove));
        assertFalse("Worker should not be eligible to execute movekind", component.isWorkerEligibleToExecuteMoveKind(ineligibleWorker, ahtMove));
        verify(component, eligibleWorker, ineligibleWorker, ahtMove, candidateMove);
    }
}
