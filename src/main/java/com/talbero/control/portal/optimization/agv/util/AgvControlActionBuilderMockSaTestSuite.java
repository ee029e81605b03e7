/*
 * Checks when the AGV control action builders do or do not return a control action, using EasyMock
 * models, workers and moves. Each test makes anonymous builder subclasses whose getControlAction
 * returns a fresh nice mock, so a non-null result means the builder's own checks allowed the
 * action and null means they refused it. The test methods pass every builder to private helpers,
 * which stub a worker and its moves, switch the mocks to replay mode and then call
 * buildControlAction with cancel, keep or dispatch action types. Dispatch types come from the
 * shared _controlActionTypes set and are selected by name fragments.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderArgo85322;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderD2B;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.apache.commons.lang.time.DateUtils;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for agv control action builders.
 */
public class AgvControlActionBuilderMockSaTestSuite extends TestCase {

    /**
     * Dispatch action types shared by the helpers, which loop over them and keep only those
     * matched against fragments such as Dispatch, Busy or SecondCycle.
     */
    IndexSet<IAhtControlActionType> _controlActionTypes = new IndexSet<IAhtControlActionType>();

    /**
     * Adds twenty-one types: idle and busy dispatch for single, first twin and second twin moves,
     * plus busy second cycle; the helpers depend on the Busy and SecondCycle fragments in these
     * names to pick their subsets.
     */
    public AgvControlActionBuilderMockSaTestSuite() {
        // TODO what is the first prerequisite in ahtmoverefdata? Then put these control actions in order
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleSingleWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySingleWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleSingleWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySingleWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleSingleCantileverDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySingleCantileverDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleFirstTwinWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusyFirstTwinWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleFirstTwinWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusyFirstTwinWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleFirstTwinCantileverDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusyFirstTwinCantileverDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleSecondTwinWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySecondTwinWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleSecondTwinWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySecondTwinWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchIdleSecondTwinCantileverDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySecondTwinCantileverDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleWatersideDirect"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleWatersideAsynchronous"));
        _controlActionTypes.add(new AhtControlActionType("DispatchBusySecondCycleCantileverDirect"));
    }

    public void testStuckAgvD2BControlActions() {

        // Nice mock replayed with no expectations, so every call the builders make on this model
        // returns false, zero or null.
        IAhtModel model = (IAhtModel) EasyMock.createNiceMock(IAhtModel.class);
        EasyMock.replay(model);

        List<IAgvControlActionBuilder> builders = new ArrayList();
        // Overriding getControlAction stops the builder from creating real actions; a non-null
        // result then shows only that the builder's checks passed.
        builders.add(new AgvControlActionBuilder(model) {
            @Override
            protected IAhtControlAction getControlAction(@NotNull IAhtMove inMove, @NotNull IAhtWorker inWorker, @NotNull IAhtControlActionType inActionType, boolean inMarkAssigned) {
                return (IAhtControlAction) EasyMock.createNiceMock(IAhtControlAction.class);
            }
        });
        // This builder and the D2B one below also report every move as cancelable for the worker,
        // so their cancel decisions do not hinge on that check.
        builders.add(new AgvControlActionBuilderArgo85322(model) {
            @Override
            protected IAhtControlAction getControlAction(@NotNull IAhtMove inMove, @NotNull IAhtWorker inWorker, @NotNull IAhtControlActionType inActionType, boolean inMarkAssigned) {
                return (IAhtControlAction) EasyMock.createNiceMock(IAhtControlAction.class);
            }

            @Override
            protected boolean isAhtMoveCancelableForAhtWorker(IAhtMove inAhtMove, IAhtWorker inAhtWorker) {
                return true;
            }
        });
        // Dispatch to busy is forced on for this builder, independent of the model, which answers
        // every call with defaults.
        builders.add(new AgvControlActionBuilderD2B(model) {
            @Override
            protected boolean isDispatchToBusyEnabled() {
                return true;
            }

            @Override
            protected IAhtControlAction getControlAction(@NotNull IAhtMove inMove, @NotNull IAhtWorker inWorker, @NotNull IAhtControlActionType inActionType, boolean inMarkAssigned) {
                return (IAhtControlAction) EasyMock.createNiceMock(IAhtControlAction.class);
            }

            @Override
            protected boolean isAhtMoveCancelableForAhtWorker(IAhtMove inAhtMove, IAhtWorker inAhtWorker) {
                return true;
            }
        });

        // Each helper creates its own mocks, so the two runs for a builder share no recorded
        // state.
        for (IAgvControlActionBuilder builder : builders) {
            toTestStuckAgvD2BCancelControlActions(builder);
            toTestStuckAgvD2BControlActions(builder);
        }
    }

    /**
     * Tests cancel control actions for given work in different states.
     */
    public void testAgvCancelControlActions() {
        // A real snapshot carries the mocked configuration provider, whose dispatched-cancel
        // prohibited period answers 30 seconds for any number of calls.
        AhtProblemSnapshot model = new AhtProblemSnapshot();
        IAhtSchedulerConfigurationProvider configProvider = (IAhtSchedulerConfigurationProvider) EasyMock.createNiceMock(IAhtSchedulerConfigurationProvider.class);
        model.setConfigurationProvider(configProvider);
        // Recording still works after setConfigurationProvider because the mock stays in record
        // state until the replay below.
        EasyMock.expect(configProvider.getDispatchedCancelProhibitedPeriodInSeconds()).andReturn(30).anyTimes();
        EasyMock.replay(configProvider);

        List<IAgvControlActionBuilder> builders = new ArrayList();
        builders.add(new AgvControlActionBuilderD2B(model) {
            @Override
            protected boolean isDispatchToBusyEnabled() {
                return true;
            }

            @Override
            protected IAhtControlAction getControlAction(@NotNull IAhtMove inMove, @NotNull IAhtWorker inWorker, @NotNull IAhtControlActionType inActionType, boolean inMarkAssigned) {
                return (IAhtControlAction) EasyMock.createNiceMock(IAhtControlAction.class);
            }

            // Forced false for this builder, whatever job step type the helper stubs on the
            // worker.
            @Override
            protected boolean isAhtWorkerJobStepAtToCollect(IAhtWorker inAhtWorker) {
                return false;
            }
        });

        for (IAgvControlActionBuilder builder : builders) {

            // Test that we cancel only if conditions for cancellation are met.
            toTestAgvCancellationControlActions(builder, false);

            // The same builder runs twice with fresh mocks: first a move dispatched just now,
            // which must not be cancelled, then a move with a distant crane time, which must be.
            toTestAgvCancellationControlActions(builder, true);
        }
    }

    /**
     * Sets up a stuck worker that holds currentMove and d2BMove and is eligible for cancel, plus
     * an unassigned anotherMove that is dispatchable and not carried, blocked or abandoned, with
     * no related moves.
     */
    private void toTestStuckAgvD2BCancelControlActions(IAgvControlActionBuilder inBuilder) {


        // Nice mocks answer any unstubbed call with false, zero or null, so only the stubs below
        // shape the builder's decision.
        IAhtMove currentMove = (IAhtMove) EasyMock.createNiceMock(IAhtMove.class);
        IAhtMove d2BMove = (IAhtMove) EasyMock.createNiceMock(IAhtMove.class);
        IAhtMove anotherMove = (IAhtMove) EasyMock.createNiceMock(IAhtMove.class);

        IAhtWorker worker = (IAhtWorker) EasyMock.createNiceMock(IAhtWorker.class);


        List<IAhtMove> assignedMoves = Arrays.asList(currentMove, d2BMove);
        List<IAhtMove> allMoves = Arrays.asList(currentMove, d2BMove, anotherMove);

        EasyMock.expect(worker.getAssignedMoves()).andReturn(assignedMoves).anyTimes();
        EasyMock.expect(worker.isEligibleForCancel()).andReturn(true).anyTimes();

        EasyMock.expect(currentMove.isBlocked()).andReturn(false).anyTimes();
        // Only d2BMove gets a job key (1); getJobGKey on the other moves is left unstubbed.
        EasyMock.expect(d2BMove.getJobGKey()).andReturn(1l).anyTimes();

        EasyMock.expect(anotherMove.isDispatchable()).andReturn(true).anyTimes();
        EasyMock.expect(anotherMove.getRelatedMoveKeys()).andReturn(Arrays.asList(new Serializable[0])).anyTimes();
        EasyMock.expect(anotherMove.isCarried()).andReturn(false).anyTimes();
        EasyMock.expect(anotherMove.isBlocked()).andReturn(false).anyTimes();
        EasyMock.expect(anotherMove.isAbandoned()).andReturn(false).anyTimes();

        // Worker is stuck
        EasyMock.expect(worker.isStuckWithCurrentMove()).andReturn(true).anyTimes();

        // Replay is required before the builder runs; in record state the calls would be recorded
        // as expectations instead of returning the stubbed values.
        EasyMock.replay(currentMove, d2BMove, anotherMove, worker);

        // Cancel current move
        IAhtControlAction cancelAction = inBuilder.buildControlAction(d2BMove, worker, allMoves, Arrays.asList(worker), new AhtControlActionType("CancelFirstCycle"));
        // With the worker stuck and eligible for cancel, cancelling the first cycle of d2BMove
        // must yield an action.
        assertTrue("Cancel action is not created", cancelAction != null);

        // Keep still stuck with current move
        IAhtControlAction keepAction = inBuilder.buildControlAction(d2BMove, worker, allMoves, Arrays.asList(worker), new AhtControlActionType("Keep"));
        // Keep on the same move must return null for this stuck worker.
        assertTrue("Keep action should not be created", keepAction == null);

        // Stuck D2B workers cannot be dispatched with second cycle
        for (IAhtControlActionType controlActionType : _controlActionTypes) {
            // Only types that isMatchingAll accepts for Dispatch, Busy and SecondCycle are tried,
            // each against the unassigned anotherMove, and every one must return null.
            if (!controlActionType.isMatchingAll(Arrays.asList("Dispatch", "Busy", "SecondCycle"))) {
                continue;
            }
            IAhtControlAction secondCycleAction = inBuilder.buildControlAction(anotherMove, worker, allMoves, Arrays.asList(worker), controlActionType);
            assertTrue("D2B second cycle action should not be created", secondCycleAction == null);
        }
    }

    /**
     * Sets up a stuck worker that is busy, auto-dispatched and laden and holds only currentMove,
     * with d2BMove as an unassigned dispatchable candidate; every busy dispatch type outside the
     * second cycle offered for d2BMove must be refused.
     */
    private void toTestStuckAgvD2BControlActions(IAgvControlActionBuilder inBuilder) {

        // This model mock is replayed with the others but the builder keeps the model it was
        // constructed with.
        IAhtModel model = (IAhtModel) EasyMock.createNiceMock(IAhtModel.class);
        IAhtMove currentMove = (IAhtMove) EasyMock.createNiceMock(IAhtMove.class);
        IAhtMove d2BMove = (IAhtMove) EasyMock.createNiceMock(IAhtMove.class);

        IAhtWorker worker = (IAhtWorker) EasyMock.createNiceMock(IAhtWorker.class);

        List<IAhtMove> assignedMoves = Arrays.asList(currentMove);
        List<IAhtMove> allMoves = Arrays.asList(currentMove, d2BMove);

        EasyMock.expect(worker.getAssignedMoves()).andReturn(assignedMoves).anyTimes();
        EasyMock.expect(worker.isBusy()).andReturn(true).anyTimes();
        EasyMock.expect(worker.isAutoDispacthed()).andReturn(true).anyTimes();
        EasyMock.expect(worker.isLaden()).andReturn(true).anyTimes();

        EasyMock.expect(currentMove.isBlocked()).andReturn(false).anyTimes();
        EasyMock.expect(d2BMove.getJobGKey()).andReturn(1l).anyTimes();
        EasyMock.expect(d2BMove.isDispatchable()).andReturn(true).anyTimes();
        EasyMock.expect(d2BMove.getRelatedMoveKeys()).andReturn(Arrays.asList(new Serializable[0])).anyTimes();
        EasyMock.expect(d2BMove.isCarried()).andReturn(false).anyTimes();
        EasyMock.expect(d2BMove.isBlocked()).andReturn(false).anyTimes();
        EasyMock.expect(d2BMove.isAbandoned()).andReturn(false).anyTimes();

        // Worker is stuck
        EasyMock.expect(worker.isStuckWithCurrentMove()).andReturn(true).anyTimes();

        EasyMock.replay(model, currentMove, d2BMove, worker);

        // D2B workers cannot be dispatched to busy if stuck
        for (IAhtControlActionType controlActionType : _controlActionTypes) {

            // Keeps types matching both Dispatch and Busy and drops any matching SecondCycle,
            // since the previous helper covers those.
            if (!controlActionType.isMatchingAll(Arrays.asList("Dispatch", "Busy")) || controlActionType.isMatchingAny(Arrays.asList("SecondCycle"))) {
                continue;
            }

            IAhtControlAction d2BAction = inBuilder.buildControlAction(d2BMove, worker, allMoves, Arrays.asList(worker), controlActionType);
            assertTrue("D2B action should not be created", d2BAction == null);
        }
    }

    /**
     * Sets up a busy, auto-dispatched worker that is not laden and is eligible for cancel, at a
     * YARD_TP waypoint with job step name key ATROWTOCOLLECTCNTR and a single Dispatched LOAD
     * move; inAllowCancellation picks which time stub is recorded and whether a cancel action is
     * expected.
     */
    private void toTestAgvCancellationControlActions(IAgvControlActionBuilder inBuilder, boolean inAllowCancellation) {

        IAhtMove currentMove = (IAhtMove) EasyMock.createNiceMock(IAhtMove.class);

        IAhtWorker worker = (IAhtWorker) EasyMock.createNiceMock(IAhtWorker.class);

        List<IAhtMove> assignedMoves = Arrays.asList(currentMove);
        List<IAhtMove> allMoves = Arrays.asList(currentMove);

        EasyMock.expect(worker.getAssignedMoves()).andReturn(assignedMoves).anyTimes();
        EasyMock.expect(worker.isBusy()).andReturn(true).anyTimes();
        EasyMock.expect(worker.isAutoDispacthed()).andReturn(true).anyTimes();
        EasyMock.expect(worker.isLaden()).andReturn(false).anyTimes();
        EasyMock.expect(worker.isEligibleForCancel()).andReturn(true).anyTimes();

        IAhtJobStepType jspType = (IAhtJobStepType) EasyMock.createNiceMock(IAhtJobStepType.class);
        EasyMock.expect(jspType.getNameKey()).andReturn("ATROWTOCOLLECTCNTR").anyTimes();
        EasyMock.expect(worker.getJobStepType()).andReturn(jspType).anyTimes();

        // Unlike the nice mocks, this default mock fails on any call other than
        // getAgvWaypointType.
        IAhtWaypoint mockStartWaypoint = EasyMock.createMock(AhtWaypoint.class);
        EasyMock.expect(mockStartWaypoint.getAgvWaypointType()).andReturn(AhtWaypointTypeEnum.YARD_TP).anyTimes();

        EasyMock.expect(worker.getLastKnownWaypoint()).andReturn(mockStartWaypoint).anyTimes();

        EasyMock.expect(currentMove.isBlocked()).andReturn(false).anyTimes();
        EasyMock.expect(currentMove.getJobGKey()).andReturn(1l).anyTimes();
        EasyMock.expect(currentMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(currentMove.getStatus()).andReturn(new AhtMoveStatus("Dispatched")).anyTimes();

        // Allowing case: the estimated crane move time lies 800 seconds ahead and
        // getItvDispatchedTime stays null. Refusing case: the dispatched time is now, zero seconds
        // into the 30-second prohibited period, and the crane time stays null.
        if (inAllowCancellation) {
            // anyObject matches every drive stage argument, and timeNow is read once while
            // recording, so the 800 seconds count from setup.
            EasyMock.expect(currentMove.getEstimatedCraneMoveTime(EasyMock.anyObject(IAhtDriveStage.class))).andReturn(DateUtils.addSeconds(ArgoUtils.timeNow(), 800)).anyTimes();
        } else {
            EasyMock.expect(currentMove.getItvDispatchedTime()).andReturn(ArgoUtils.timeNow()).anyTimes();
        }

        // Worker is not stuck
        EasyMock.expect(worker.isStuckWithCurrentMove()).andReturn(false).anyTimes();

        // mockStartWaypoint must be replayed too, or its getAgvWaypointType stub would not be
        // returned.
        EasyMock.replay(currentMove, worker, mockStartWaypoint);

        // The cancel request targets the worker's only assigned move, which is also the only
        // candidate move.
        IAhtControlAction cancelAction = inBuilder.buildControlAction(currentMove, worker, allMoves, Arrays.asList(worker), new AhtControlActionType("CancelFirstCycle"));

        if (inAllowCancellation) {
            assertNotNull("CancelAction action be created", cancelAction);
        } else {
            assertNull("CancelAction action should not be created", cancelAction);
        }
    }
}
