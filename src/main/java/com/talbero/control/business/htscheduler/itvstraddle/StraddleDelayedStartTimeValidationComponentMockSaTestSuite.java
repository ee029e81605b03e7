/*
 * Tests, one behaviour at a time, how the straddle delayed-start validation component sets job
 * start times, decides imminence, revokes assignments, collects load-move keys, looks up ASC
 * travel times and adds up waterside travel segments. Each test builds an EasyMock partial mock of
 * the component. Only the methods it names are stubbed, so every other method runs its real code
 * against those stubs. Move and worker mocks must have all their expectations recorded before
 * createAssignment is called, because that helper switches them to replay state. A call on a mock
 * with no matching expectation fails the test, so the stubs also limit which collaborators each
 * code path may touch.
 */
package com.talbero.control.business.htscheduler.itvstraddle;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerConfigProvider;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.TotalMoveExecutionTimeComponent;
import com.talbero.control.business.htscheduler.access.HtSchedulerDbDataAccessor;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.WorkerJobAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.BasicWorkAssignment;
import com.talbero.control.portal.optimization.htscheduler.model.HtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IHtChe;
import com.talbero.control.portal.optimization.htscheduler.model.IWorkAssignment;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;

/**
 * The class holds no fields. Each test builds its own mocks, so tests share no state and can run
 * in any order.
 */
public class StraddleDelayedStartTimeValidationComponentMockSaTestSuite {

    /**
     * computeStartTimes runs its real code while getAssignments and computeJobStartTime are
     * stubbed, so this test checks only that the value computed for an assignment is stored on
     * that assignment.
     */
    @Test
    public void testComputeStartTime() {
        Date startTime = Date.from(Instant.now());
        // No start time is set on this assignment. Its move and worker mocks have no expectations,
        // so any call on them during computeStartTimes would fail the test.
        IWorkerJobAssignment assignment = createAssignment(createMock(AhtMove.class), createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments").addMockedMethod("computeJobStartTime").createMock();

        // An expectation without a call count means exactly one call, so computeStartTimes must
        // read the assignment list once.
        expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // The stub matches this exact assignment by equals and returns the fixed instant that the
        // assertions below compare against.
        expect(component.computeJobStartTime(assignment)).andReturn(startTime);
        replay(component);

        component.computeStartTimes();
        // assertNotNull alone would pass for any stored time. The equality check that follows
        // proves that the stubbed value, not one computed elsewhere, was written to the
        // assignment.
        Assert.assertNotNull(assignment.getStartTime());
        Assert.assertEquals(startTime, assignment.getStartTime());
        // verify confirms that both stubbed methods were called the number of times recorded.
        verify(component);
    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#isAssignmentImminent(IWorkerJobAssignment)}
     */
    @Test
    public void testAssignmentIsImminent() {
        Date startTime = Date.from(Instant.now());
        IWorkerJobAssignment assignment = createMock(WorkerJobAssignment.class);
        // once() means isAssignmentImminent must read the start time exactly one time.
        expect(assignment.getStartTime()).andReturn(startTime).once();

        IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
        // The config mock supplies a 30-second window. anyTimes lets it be called while the
        // component's expectation is recorded below, and again later if needed.
        expect(configProvider.getScheduleAheadTimeInSeconds()).andReturn(30).anyTimes();
        replay(configProvider);

        // getTimeNow and getScheduleAheadTimeInSeconds are stubbed so the check runs on a fixed
        // clock and window. isAssignmentImminent itself runs its real code.
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getTimeNow").addMockedMethod("getScheduleAheadTimeInSeconds").createMock();
        expect(component.getTimeNow()).andReturn(startTime).once();
        // configProvider is already in replay state, so this call returns 30 at record time, and
        // that number becomes the component's stubbed window.
        expect(component.getScheduleAheadTimeInSeconds()).andReturn(configProvider.getScheduleAheadTimeInSeconds()).once();
        replay(assignment, component);

        // Now equals the start time, so the gap is 0 seconds. That lies inside the 30-second
        // window, and the assignment is expected to count as imminent.
        Assert.assertTrue(component.isAssignmentImminent(assignment));

        // verify on configProvider passes with its anyTimes stub, which allows any number of
        // calls.
        verify(assignment, component, configProvider);
    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#isAssignmentImminent(IWorkerJobAssignment)}
     */
    @Test
    public void testAssignmentIsNotImminent() {
        IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
        expect(configProvider.getScheduleAheadTimeInSeconds()).andReturn(30).anyTimes();
        replay(configProvider);

        // The start time lies 120 seconds after the moment it is built here.
        Date timeTwoMinutesInFuture = Date.from(Instant.now().plus(Duration.ofMinutes(2)));
        IWorkerJobAssignment assignment = createMock(WorkerJobAssignment.class);
        expect(assignment.getStartTime()).andReturn(timeTwoMinutesInFuture).once();

        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getTimeNow").addMockedMethod("getScheduleAheadTimeInSeconds").createMock();
        // The stubbed now is taken a moment after the start time above was built, so the gap stays
        // just under 120 seconds.
        expect(component.getTimeNow()).andReturn(Date.from(Instant.now())).once();
        expect(component.getScheduleAheadTimeInSeconds()).andReturn(configProvider.getScheduleAheadTimeInSeconds()).once();
        replay(assignment, component);

        // A gap of about 120 seconds is larger than the 30-second window, so the assignment is
        // expected not to be imminent.
        Assert.assertFalse(component.isAssignmentImminent(assignment));

        verify(assignment, component, configProvider);
    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#revokeNonImminentAssignments()}.
     *
     * Create the following data:
     * - WorkerJobAssignment: Job assignment associated with a move that should be revoked.
     *
     * Execute the component with the data above. Grade based on the following:
     * - The assignment under test should be revoked.
     */
    @Test
    public void testRevokeAssignmentBelongingToSkippedPow() {
        IWorkerJobAssignment assignment = createAssignment(createMock(AhtMove.class), createMock(AhtWorker.class));
        // isAssignmentImminent keeps its real code here and no start time is set, so the test
        // expects revocation to follow from the skipped-POW answer alone.
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getAssignments").addMockedMethod("assignmentBelongsToSkippedPow").createMock();

        expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // anyObject matches whatever argument the component passes. The test fixes only that the
        // skipped-POW check is asked once, not what it receives.
        expect(component.assignmentBelongsToSkippedPow(anyObject())).andReturn(true).once();
        replay(component);

        component.revokeNonImminentAssignments();

        // createAssignment marked the assignment as assigned, so false here means
        // revokeNonImminentAssignments cleared it.
        Assert.assertFalse(assignment.isJobAssigned());
        verify(component);
    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#revokeNonImminentAssignments()}.
     *
     * Create the following data:
     * - WorkerJobAssignment: Job assignment associated with a move that should be revoked.
     *
     * Execute the component with the data above. Grade based on the following:
     * - The assignment under test should be revoked.
     */
    @Test
    public void testRevokeAssignmentWithNullStartTime() {
        // No start time is ever set on this assignment; that is the case under test.
        IWorkerJobAssignment assignment = createAssignment(createMock(AhtMove.class), createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getAssignments").addMockedMethod("assignmentBelongsToSkippedPow").createMock();

        expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // The skipped-POW check answers false, so the revocation the test expects must come from
        // the missing start time rather than from a skipped POW.
        expect(component.assignmentBelongsToSkippedPow(anyObject())).andReturn(false).once();
        replay(component);

        component.revokeNonImminentAssignments();

        Assert.assertFalse(assignment.isJobAssigned());
        verify(component);
    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#revokeNonImminentAssignments()}.
     *
     * Create the following data:
     * - WorkerJobAssignment: Job assignment associated with a move that should be revoked.
     *
     * Execute the component with the data above. Grade based on the following:
     * - The assignment under test should be revoked.
     */
    @Test
    public void testRevokeNonImminentAssignment() {
        IAhtMove move = createMock(AhtMove.class);
        // The move kind must be read exactly once during the revocation pass; a LOAD move is used
        // here.
        expect(move.getMoveKind()).andReturn(new MoveKind("LOAD")).once();

        IWorkerJobAssignment assignment = createAssignment(move, createMock(AhtWorker.class));
        // A start time is set so the assignment avoids the missing-start-time case. Imminence is
        // then decided by the stub below.
        assignment.updateStartTime(new Date());

        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getAssignments").addMockedMethod("isAssignmentImminent").addMockedMethod("assignmentBelongsToSkippedPow").createMock();
        expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // The stub reports the assignment as not imminent, and the skipped-POW check reports
        // false. That leaves non-imminence as the only reason for the revocation asserted below.
        expect(component.isAssignmentImminent(assignment)).andReturn(Boolean.FALSE).once();
        expect(component.assignmentBelongsToSkippedPow(anyObject())).andReturn(false).once();
        replay(component);

        component.revokeNonImminentAssignments();

        Assert.assertFalse(assignment.isJobAssigned());
        verify(component);
    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#revokeNonImminentAssignments()}.
     *
     * Create the following data:
     * - WorkerJobAssignment: Job assignment associated with a move that should be revoked.
     * - WorkerJobAssignment: Job assignment for the POW that had a non-imminent assignment.
     *
     * Execute the component with the data above. Grade based on the following:
     * - The assignment under test should be revoked.
     * - The "sibling" assignment should also be revoked.
     * - The corresponding POW should be added to skipPowSet.
     */
    @Test
    public void testRevokeAssignmentOfSkippedPow() {
        // The component's skipped-discharge POW set is replaced by this local set, so the test can
        // see what the revocation pass adds to it.
        Set<Serializable> skippedPowSet = new HashSet<>();

        IHtSchedulerModel model = createMock(HtSchedulerModel.class);
        // Every work instruction resolves to POW 1, which puts both assignments below in the same
        // POW.
        expect(model.resolvePowForWi(anyObject())).andReturn(1L).anyTimes();

        IAhtMove move = createMock(AhtMove.class);
        // The first move is a discharge, and its kind must be read once. Its gkey 2 may be read
        // any number of times.
        expect(move.getMoveKind()).andReturn(new MoveKind("DSCH")).once();
        expect(move.getMoveGkey()).andReturn(2L).anyTimes();
        IWorkerJobAssignment nonImminentAssignment = createAssignment(move, createMock(AhtWorker.class));
        nonImminentAssignment.updateStartTime(new Date());

        // The second move stubs only its gkey 3, so the pass must revoke it without asking for its
        // move kind.
        move = createMock(AhtMove.class);
        expect(move.getMoveGkey()).andReturn(3L).anyTimes();
        IWorkerJobAssignment assignmentOfSkippedPow = createAssignment(move, createMock(AhtWorker.class));

        // assignmentBelongsToSkippedPow is not stubbed here, so its real code runs against the
        // stubbed model and the local set.
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getModel").addMockedMethod("getAssignments").addMockedMethod("isAssignmentImminent").addMockedMethod("getSkippedDischargePowSet").createMock();
        expect(component.getModel()).andReturn(model).anyTimes();
        expect(component.getAssignments()).andReturn(ImmutableList.of(nonImminentAssignment, assignmentOfSkippedPow));
        // Only the discharge assignment gets an imminence answer. A call for the second assignment
        // would have no matching expectation and would fail the test.
        expect(component.isAssignmentImminent(nonImminentAssignment)).andReturn(Boolean.FALSE).once();
        expect(component.getSkippedDischargePowSet()).andReturn(skippedPowSet).anyTimes();
        replay(model, component);

        component.revokeNonImminentAssignments();

        // The pass is expected to revoke the non-imminent discharge assignment and record its POW
        // 1 in the set. It must then also revoke the second assignment, because that assignment
        // shares the POW.
        Assert.assertFalse(nonImminentAssignment.isJobAssigned());
        Assert.assertFalse(assignmentOfSkippedPow.isJobAssigned());
        Assert.assertTrue(skippedPowSet.contains(1L));
        verify(model, component);

    }

    /**
     * Verifies {@link StraddleDelayedStartTimeValidationComponent#revokeNonImminentAssignments()}.
     *
     * Create the following data:
     * - WorkerJobAssignment: Imminent job assignment whose assigned worker is busy.
     *
     * Execute the component with the data above. Grade based on the following:
     * - The assignment under test should stay assigned.
     */
    @Test
    public void testRevokeAssignmentOfBusyWorker() {
        // A mocked move kind with the name key LOAD is used here instead of a real MoveKind.
        IMoveKind moveKind = createMock(IMoveKind.class);
        expect(moveKind.getNameKey()).andReturn("LOAD").anyTimes();

        IAhtMove move = createMock(IAhtMove.class);
        expect(move.getMoveKind()).andReturn(moveKind).anyTimes();

        IAhtWorker worker = createMock(AhtWorker.class);
        expect(worker.getGkey()).andReturn(1L).anyTimes();

        // The assignment is built directly rather than through createAssignment. The move and
        // worker are therefore replayed further down, after all their expectations are recorded.
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 10D);
        assignment.updateStartTime(new Date());
        assignment.markAssigned();

        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("isAssignedWorkerBusy").addMockedMethod("getAssignments").addMockedMethod("isAssignmentImminent").addMockedMethod("assignmentBelongsToSkippedPow").createMock();
        // The worker is reported busy. anyTimes lets the busy check be skipped or repeated without
        // failing verification.
        expect(component.isAssignedWorkerBusy(assignment)).andReturn(Boolean.TRUE).anyTimes();
        expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // The assignment is reported imminent and outside any skipped POW, so only busy-worker
        // handling could revoke it.
        expect(component.isAssignmentImminent(assignment)).andReturn(Boolean.TRUE).once();
        expect(component.assignmentBelongsToSkippedPow(anyObject())).andReturn(false).once();

        // The move kind mock is never replayed. Its recorded expectation only matters if the
        // component reaches it through the move.
        replay(move, worker, component);

        component.revokeNonImminentAssignments();

        // The test expects an imminent assignment to stay assigned even though its worker is busy.
        Assert.assertTrue(assignment.isJobAssigned());

        // The worker is not verified; its only expectation is anyTimes.
        verify(move, component);
    }

    @Test
    public void testCheWithNullPositionMandatesImmediateDispatch() {
        // A null last position is expected to force immediate dispatch.
        assertCheLastPositionMandatesImmediateDispatch(null);
    }

    @Test
    public void testCheWithUnknownPositionMandatesImmediateDispatch() {
        // This undefined position value is expected to force immediate dispatch as well.
        assertCheLastPositionMandatesImmediateDispatch("U:UNDEFINED");
    }

    /**
     * Shared check: a CHE whose last position is the given value must make
     * cheLastPositionMandatesImmediateDispatch return true.
     */
    private void assertCheLastPositionMandatesImmediateDispatch(String inCheLastPosition) {
        IHtChe cheWithNullPos = createMock(HtChe.class);
        // The last position must be read exactly once.
        expect(cheWithNullPos.getCheLastPosition()).andReturn(inCheLastPosition).once();

        IHtSchedulerModel model = createMock(HtSchedulerModel.class);
        // Only the CHE with gkey 1 is stubbed, and the worker below reports gkey 1. The method
        // must therefore look up the CHE by the assigned worker's gkey.
        expect(model.getChe(1L)).andReturn(cheWithNullPos).anyTimes();

        IAhtWorker worker = createMock(AhtWorker.class);
        expect(worker.getGkey()).andReturn(1L).anyTimes();

        // The move mock has no expectations, so the dispatch check must not call anything on the
        // move.
        IWorkerJobAssignment assignment = createAssignment(createMock(IAhtMove.class), worker);
        // Only getModel is stubbed; cheLastPositionMandatesImmediateDispatch runs its real code.
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getModel").createMock();
        expect(component.getModel()).andReturn(model).anyTimes();
        replay(cheWithNullPos, model, component);

        Assert.assertTrue(component.cheLastPositionMandatesImmediateDispatch(assignment));
        // Verifying the worker adds no count check, since its only expectation is anyTimes.
        verify(cheWithNullPos, model, worker, component);
    }

    @Test
    public void testComputeStartTimeForVesselMoveWithInvalidDriveTime() throws BizViolation {
        Date snapshotTime = new Date();
        Date oneHourFuture = Date.from(snapshotTime.toInstant().plus(Duration.ofHours(1L)));
        // With an invalid time to the QC, the move time here is the current moment, yet the test
        // expects a start time one hour after the snapshot.
        assertComputedStartTimeForVesselMove(snapshotTime,
                new Date(),
                oneHourFuture,
                IDriveModel.INVALID_DRIVE_TIME);
    }

    @Test
    public void testComputeStartTimeForVesselMoveWithValidDriveTime() throws BizViolation {
        Date snapshotTime = new Date();
        Double timeToQc = 240D;
        Date moveTimeTenMinutesFuture = Date.from(snapshotTime.toInstant().plus(Duration.ofMinutes(10L)));
        // Worked case: the move time is the snapshot plus 600 seconds. Taking away 240 seconds to
        // reach the QC gives a start time 360 seconds after the snapshot.
        Date expectedStartTime = Date.from(moveTimeTenMinutesFuture.toInstant().minus(Duration.ofSeconds(timeToQc.longValue())));
        assertComputedStartTimeForVesselMove(snapshotTime,
                moveTimeTenMinutesFuture,
                expectedStartTime,
                timeToQc);
    }

    @Test
    public void testComputedStartTimeForVesselMoveIsInPast() throws BizViolation {
        Date snapshotTime = new Date();
        Double timeToQc = 240D;
        // The move time is the snapshot plus 120 seconds. Taking away 240 seconds would land 120
        // seconds before the snapshot, and the test expects the snapshot time instead.
        Date moveTimeTenMinutesFuture = Date.from(snapshotTime.toInstant().plus(Duration.ofMinutes(2L)));
        assertComputedStartTimeForVesselMove(snapshotTime,
                moveTimeTenMinutesFuture,
                snapshotTime,
                timeToQc);
    }

    /**
     * Stubs the snapshot time and the QC travel time, runs the real computeStartTimeForVesselMove,
     * and compares the result with the expected Date by equals, which compares millisecond values.
     */
    private void assertComputedStartTimeForVesselMove(@NotNull Date inSnapshotTime,
                                                      @NotNull Date inMoveTime,
                                                      @NotNull Date inExpectedJobStartTime,
                                                      Double inTimeToQc) throws BizViolation {
        IAhtMove move = createMock(IAhtMove.class);
        // The crane move time may be read any number of times.
        expect(move.getEstimatedCraneMoveTime()).andReturn(inMoveTime).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(move, createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getSnapshotTime")
                .addMockedMethod("computeTotalTimeRequiredToGetToQc").createMock();

        expect(component.getSnapshotTime()).andReturn(inSnapshotTime).anyTimes();
        // The QC travel time must be computed exactly once for the assignment.
        expect(component.computeTotalTimeRequiredToGetToQc(assignment)).andReturn(inTimeToQc).once();

        replay(component);

        Date jobStartTime = component.computeStartTimeForVesselMove(assignment);

        Assert.assertEquals("Start time must be: ", inExpectedJobStartTime, jobStartTime);

        verify(component);
    }

    @Test
    public void testComputeTotalTimeRequiredToGetToQcForDischargeMove() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();
        IWorkerJobAssignment assignment = createAssignment(dischargeMove, createMock(AhtWorker.class));
        // A real component is used. For a discharge move, the total time to the QC is expected to
        // equal the assignment's drive time to origin, compared with Double.equals on exact
        // values.
        Assert.assertTrue("Drive time to the Qc must be: ", assignment.getDriveTimeToOrigin().equals(
                new StraddleDelayedStartTimeValidationComponent().computeTotalTimeRequiredToGetToQc(assignment)));

        // The move has only an anyTimes stub, so verifying it adds no count check.
        verify(dischargeMove);
    }
    
    @Test
    public void testCollectLoadMoveUfvGkeysWithAllDischargeMoves() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();
        IWorkerJobAssignment assignment = createAssignment(dischargeMove, createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getAssignments").createMock();
        
        expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        
        replay(component);
        // With only discharge moves, no UFV keys are expected to be collected.
        Assert.assertTrue(component.collectLoadMoveUfvGkeys().isEmpty());
        
        verify(component, dischargeMove);
    }
    
    @Test
    public void testCollectLoadMoveUfvGkeysWithMixedMoves() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveGkey()).andReturn(1L).anyTimes();
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();
        
        IAhtMove loadMove1 = createMock(AhtMove.class);
        expect(loadMove1.getMoveGkey()).andReturn(2L).anyTimes();
        expect(loadMove1.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        
        IAhtMove loadMove2 = createMock(AhtMove.class);
        expect(loadMove2.getMoveGkey()).andReturn(3L).anyTimes();
        expect(loadMove2.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        
        IHtSchedulerModel model = createMock(HtSchedulerModel.class);
        // Only move gkeys 2 and 3 are mapped, to UFV gkeys 20 and 30. The discharge move's gkey 1
        // has no mapping, so looking it up would fail the test.
        expect(model.getUfvGkey(2L)).andReturn(20L).anyTimes();
        expect(model.getUfvGkey(3L)).andReturn(30L).anyTimes();
        
        IWorkerJobAssignment dischargeAssignment = createAssignment(dischargeMove, createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment1 = createAssignment(loadMove1, createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment2 = createAssignment(loadMove2, createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getAssignments").
                addMockedMethod("getModel").createMock();
        
        expect(component.getAssignments()).andReturn(ImmutableList.of(dischargeAssignment, loadAssignment1, loadAssignment2));
        expect(component.getModel()).andReturn(model).anyTimes();
        
        replay(component, model);
        Collection<Long> loadUfvGkeys = component.collectLoadMoveUfvGkeys();
        
        Assert.assertFalse(loadUfvGkeys.isEmpty());
        // containsAll does not rule out extra entries. Leaving out the discharge move is enforced
        // instead by the missing model stub for gkey 1.
        Assert.assertTrue(loadUfvGkeys.containsAll(ImmutableList.of(20L, 30L)));
        
        verify(component, dischargeMove, loadMove1, loadMove2, model);
    }
    
    @Test
    public void testGetAscTravelTimeForUfvNotOnModel() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(dischargeMove.getNameKey()).andReturn("CTRU1234567").anyTimes();
        // Here the UFV lookup uses the move's getGkey value of 1. getMoveGkey is not stubbed on
        // this move.
        expect(dischargeMove.getGkey()).andReturn(1L).anyTimes();
        
        IHtSchedulerModel model = createMock(HtSchedulerModel.class);
        // The model has no UFV for gkey 1, and both work-assignment maps are empty, so the travel
        // time is expected to fall back to 0.0 seconds.
        expect(model.getUfvGkey(1L)).andReturn(null).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(dischargeMove, createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getModel").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscPendingOutboundWaMap").createMock();
        
        expect(component.getModel()).andReturn(model).anyTimes();
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        
        replay(model, component);
        Double ascTravelTime = component.getAscTravelTimeInSecs(assignment);
        
        Assert.assertTrue(ascTravelTime.equals(0.0d));
        
        verify(model, dischargeMove, component);
    }
    
    @Test
    public void testGetAscTravelTimeForMoveAscNotDispatchedYet() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(dischargeMove.getNameKey()).andReturn("CTRU1234567").anyTimes();
        expect(dischargeMove.getGkey()).andReturn(1L).anyTimes();
        
        IHtSchedulerModel model = createMock(HtSchedulerModel.class);
        expect(model.getUfvGkey(1L)).andReturn(10L).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(dischargeMove, createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getModel").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscPendingOutboundWaMap").addMockedMethod(
                "getAscTravelTimeMap").createMock();
        
        expect(component.getModel()).andReturn(model).anyTimes();
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        // There is no dispatched work assignment, but the pending map links key 1, the move's
        // gkey, to work assignment 100.
        expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of(1L, 100L)).anyTimes();
        // Work assignment 100 maps to 180 seconds, which the test expects back as the Double
        // 180.0.
        expect(component.getAscTravelTimeMap()).andReturn(ImmutableMap.of(100L, 180L)).anyTimes();
        
        replay(model, component);
        Double ascTravelTime = component.getAscTravelTimeInSecs(assignment);
        
        Assert.assertTrue(ascTravelTime.equals(180.0d));
        
        verify(model, dischargeMove, component);
    }
    
    @Test
    public void testGetAscTravelTime() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(dischargeMove.getNameKey()).andReturn("CTRU1234567").anyTimes();
        expect(dischargeMove.getGkey()).andReturn(1L).anyTimes();
        
        IHtSchedulerModel model = createMock(HtSchedulerModel.class);
        expect(model.getUfvGkey(1L)).andReturn(10L).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(dischargeMove, createMock(AhtWorker.class));
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getModel").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscTravelTimeMap").createMock();
        
        expect(component.getModel()).andReturn(model).anyTimes();
        // The dispatched map is keyed by UFV gkey 10 and gives work assignment 100, whose travel
        // time is 180 seconds. The pending-map getter is not stubbed and keeps its real code.
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ImmutableMap.of(10L, 100L)).anyTimes();
        expect(component.getAscTravelTimeMap()).andReturn(ImmutableMap.of(100L, 180L)).anyTimes();
        
        replay(model, component);
        Double ascTravelTime = component.getAscTravelTimeInSecs(assignment);
        
        Assert.assertTrue(ascTravelTime.equals(180.0d));
        
        verify(model, dischargeMove, component);
    }
    
    @Test
    public void testInitAscTravelTimesForLoadMovesWithNoLoadUfv() throws BizViolation {
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();
        IHtSchedulerDataAccessor dataAccessor = createMock(HtSchedulerDbDataAccessor.class);
        // The data accessor returns empty maps for any input, so nothing can be added even if it
        // is queried.
        expect(dataAccessor.getActiveAscOutboundWaForUnits(anyObject())).andReturn(ImmutableMap.of()).anyTimes();
        expect(dataAccessor.getAscTravelTimeInSeconds(anyObject())).andReturn(ImmutableMap.of()).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod(
                "collectLoadMoveUfvGkeys").addMockedMethod("getDataAccessor").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscTravelTimeMap").createMock();
        
        // No load UFVs are collected; that is the case under test.
        expect(component.collectLoadMoveUfvGkeys()).andReturn(ImmutableSet.of()).once();
        expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        
        replay(dataAccessor, component);
        // Only the work-assignment step runs here, and both maps must still be empty afterwards.
        component.initAscDispatchedOutboundWorkAssignments();
        
        verify(dataAccessor, component);
        Assert.assertTrue(ascWaMap.isEmpty());
        Assert.assertTrue(ascTravelTimeMap.isEmpty());
    }
    
    @Test
    public void testInitAscTravelTimesForLoadMovesWithNoAscWa() throws BizViolation {
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();
        IHtSchedulerDataAccessor dataAccessor = createMock(HtSchedulerDbDataAccessor.class);
        // No expectation exists for getActiveAscOutboundWaForUnits, because getOutboundAscWas is
        // stubbed instead and returns nothing for UFV 10.
        expect(dataAccessor.getAscTravelTimeInSeconds(anyObject())).andReturn(ImmutableMap.of()).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod(
                "collectLoadMoveUfvGkeys").addMockedMethod("getDataAccessor").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscTravelTimeMap").addMockedMethod(
                "getOutboundAscWas").createMock();
        
        expect(component.collectLoadMoveUfvGkeys()).andReturn(ImmutableSet.of(10L)).once();
        expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        expect(component.getOutboundAscWas(anyObject())).andReturn(ImmutableMap.of()).anyTimes();
        
        replay(dataAccessor, component);
        component.initAscDispatchedOutboundWorkAssignments();
        
        verify(dataAccessor, component);
        // A load UFV with no outbound work assignment leaves both maps empty.
        Assert.assertTrue(ascWaMap.isEmpty());
        Assert.assertTrue(ascTravelTimeMap.isEmpty());
    }
    
    @Test
    public void testInitAscTravelTimesForLoadMovesWithNoWa() throws BizViolation {
        // A single load UFV, gkey 10.
        Collection<Long> loadUfvGkeySet = ImmutableSet.of(10L);
    
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();
        IHtSchedulerDataAccessor dataAccessor = createMock(HtSchedulerDbDataAccessor.class);
        IWorkAssignment workAssignment = createMock(BasicWorkAssignment.class);
        
        // Travel times come from the accessor keyed by work assignment gkey: 100 maps to 180
        // seconds.
        expect(dataAccessor.getAscTravelTimeInSeconds(anyObject())).andReturn(
                ImmutableMap.of(100L, 180L)).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod(
                "collectLoadMoveUfvGkeys").addMockedMethod("getDataAccessor").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscPendingOutboundWaMap").addMockedMethod(
                "getAscTravelTimeMap").addMockedMethod("getOutboundAscWas").createMock();
        
        expect(component.collectLoadMoveUfvGkeys()).andReturn(loadUfvGkeySet).once();
        expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        // UFV 10 has an outbound work assignment. Its gkey, 100, is stubbed just below.
        expect(component.getOutboundAscWas(anyObject())).andReturn(
                ImmutableMap.of(10L, workAssignment)).anyTimes();
        // Expectations can still be recorded on workAssignment here because it is replayed only
        // afterwards, together with the other mocks.
        expect(workAssignment.getWorkAssignmentGkey()).andReturn(100L).anyTimes();
        
        replay(dataAccessor, component, workAssignment);
        // The two steps run in this order: the work-assignment step records 10 to 100, and the
        // travel-time step then records 100 to 180.
        component.initAscDispatchedOutboundWorkAssignments();
        component.initTravelTimeMap();
        
        verify(dataAccessor, component, workAssignment);
        Assert.assertTrue(ascWaMap.get(10L).equals(100L));
        Assert.assertTrue(ascTravelTimeMap.get(100L).equals(180L));
    }
    
    @Test
    public void testInitAscTravelTimesForLoadMovesWithWa() throws BizViolation {
        Collection<Long> loadUfvGkeySet = ImmutableSet.of(10L);
        
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();
        IHtSchedulerDataAccessor dataAccessor = createMock(HtSchedulerDbDataAccessor.class);
        IWorkAssignment workAssignment = createMock(BasicWorkAssignment.class);
        
        expect(dataAccessor.getAscTravelTimeInSeconds(anyObject())).andReturn(
                ImmutableMap.of(100L, 180L)).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod(
                "collectLoadMoveUfvGkeys").addMockedMethod("getDataAccessor").addMockedMethod(
                "getAscDispatchedOutboundWaMap").addMockedMethod("getAscPendingOutboundWaMap").addMockedMethod(
                "getAscTravelTimeMap").addMockedMethod("getOutboundAscWas").createMock();
        
        expect(component.collectLoadMoveUfvGkeys()).andReturn(loadUfvGkeySet).once();
        expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        // Unlike the previous test, the pending map holds an entry from 1 to 50. The asserted
        // results are the same, so that entry reaches neither map.
        expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of(1L, 50L)).anyTimes();
        expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        expect(component.getOutboundAscWas(anyObject())).andReturn(
                ImmutableMap.of(10L, workAssignment)).anyTimes();
        expect(workAssignment.getWorkAssignmentGkey()).andReturn(100L).anyTimes();
        
        replay(dataAccessor, component, workAssignment);
        component.initAscDispatchedOutboundWorkAssignments();
        component.initTravelTimeMap();
        
        verify(dataAccessor, component, workAssignment);
        Assert.assertTrue(ascWaMap.get(10L).equals(100L));
        Assert.assertTrue(ascTravelTimeMap.get(100L).equals(180L));
    }
    
    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForSingle() throws BizViolation {
        // A fresh, real segment holder collects the values the method writes.
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        
        IAhtMove loadMove = createMock(AhtMove.class);
        expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(loadMove.getStartWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
        expect(loadMove.getEndWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(loadMove, createMock(AhtWorker.class));
        
        IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
        expect(configProvider.getAscSetTimeInSeconds()).andReturn(20).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getConfigProvider"
        ).addMockedMethod("computeDriveTime").addMockedMethod("getAscTravelTimeInSecs").createMock();
        
        // Every drive time computation returns 200 seconds and every ASC travel time returns 180
        // seconds, whatever the arguments.
        expect(
                component.computeDriveTime(anyObject(), anyObject(), anyObject())).andReturn(
                200.0d).anyTimes();
        expect(
                component.getAscTravelTimeInSecs(anyObject())).andReturn(180.0d).anyTimes();
        expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        
        replay(component, configProvider);
        // No twin assignment is passed; this is the single-container case.
        component.updateLoadMoveTravelTimeSegments(assignment, null, watersideTravelTime);
        
        // Expected segments are unladen 180, ASC travel 180, ASC set 20 from config, and laden
        // 200. Every twin segment and the cantilever collect time stay at zero.
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == configProvider.getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 0.0d);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == 0.0d);
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == 0.0d);
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200.0d);
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 0.0d);
        
        verify(loadMove, component, configProvider);
    }
    
    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForTwinCollectTogether() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        
        IAhtMove loadMove = createMock(AhtMove.class);
        expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(loadMove.getStartWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
        expect(loadMove.getEndWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
        expect(loadMove.getMoveGkey()).andReturn(1L).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(loadMove, createMock(AhtWorker.class));
        // The twin's move has no expectations, so this path must not call anything on it directly.
        IWorkerJobAssignment twinAssignment = createAssignment(
                createMock(IAhtMove.class), createMock(AhtWorker.class));
        
        IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
        expect(configProvider.getAscSetTimeInSeconds()).andReturn(20).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getConfigProvider"
        ).addMockedMethod("computeDriveTime").addMockedMethod("getAscTravelTimeInSecs").addMockedMethod(
                "shouldCollectTwinsOneByOne").createMock();
        
        expect(
                component.computeDriveTime(anyObject(), anyObject(), anyObject())).andReturn(
                200.0d).anyTimes();
        expect(
                component.getAscTravelTimeInSecs(anyObject())).andReturn(180.0d).anyTimes();
        // Twins are collected together, not one by one.
        expect(component.shouldCollectTwinsOneByOne(anyObject())).andReturn(Boolean.FALSE).anyTimes();
        expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        
        replay(configProvider, component);
        component.updateLoadMoveTravelTimeSegments(assignment, twinAssignment, watersideTravelTime);
        
        // The twin adds a second ASC travel of 180 and a second set time of 20, while the second
        // twin ITV drive stays at zero.
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == configProvider.getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == configProvider.getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == 0.0d);
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200.0d);
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 0.0d);
        
        verify(loadMove, component, configProvider);
    }
    
    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForTwinCollectOneByOne() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        
        IAhtMove loadMove = createMock(AhtMove.class);
        expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(loadMove.getStartWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
        expect(loadMove.getEndWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
        expect(loadMove.getMoveGkey()).andReturn(1L).anyTimes();
    
        IWorkerJobAssignment assignment = createAssignment(loadMove, createMock(AhtWorker.class));
        
        IAhtMove twinLoadMove = createMock(AhtMove.class);
        // The twin move stubs its kind and start waypoint, which this path may read.
        expect(twinLoadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        expect(twinLoadMove.getStartWaypoint()).andReturn(createMock(IAhtWaypoint.class)).anyTimes();
    
        IWorkerJobAssignment twinAssignment = createAssignment(twinLoadMove, createMock(AhtWorker.class));
        
        IHtSchedulerConfigProvider configProvider = createMock(IHtSchedulerConfigProvider.class);
        expect(configProvider.getAscSetTimeInSeconds()).andReturn(20).anyTimes();
        // A minimum drive time of 20 seconds is configured for this path; anyTimes lets it go
        // unused.
        expect(configProvider.getMinDriveTimeInSeconds()).andReturn(20).anyTimes();
        
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getConfigProvider"
        ).addMockedMethod("computeDriveTime").addMockedMethod("getAscTravelTimeInSecs").addMockedMethod(
                "shouldCollectTwinsOneByOne").createMock();
        
        expect(
                component.computeDriveTime(anyObject(), anyObject(), anyObject())).andReturn(
                200.0d).anyTimes();
        expect(
                component.getAscTravelTimeInSecs(anyObject())).andReturn(180.0d).anyTimes();
        // Twins are collected one by one.
        expect(component.shouldCollectTwinsOneByOne(anyObject())).andReturn(Boolean.TRUE).anyTimes();
        expect(component.getConfigProvider()).andReturn(configProvider).anyTimes();
        
        replay(component, configProvider);
        component.updateLoadMoveTravelTimeSegments(assignment, twinAssignment, watersideTravelTime);
        
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == configProvider.getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 180.0d);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == configProvider.getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == 0.0d);
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200.0d);
        // Collecting one by one adds a second ITV drive of 200 seconds, the stubbed drive time.
        // The other segments match the together case.
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 200.0d);
        
        verify(loadMove, component, configProvider, twinLoadMove);
    }
    
    @Test
    public void testComputeTotalTimeRequiredForItvToBringLoadToQcWithInvalidLadenDriveTime() throws BizViolation {
        IAhtMove loadMove = createMock(AhtMove.class);
        expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(loadMove, createMock(AhtWorker.class));
        
        // An anonymous subclass replaces two methods instead of using a partial mock, so
        // computeTotalTimeRequiredForItvToBringLoadToQc runs its real code around them.
        StraddleDelayedStartTimeValidationComponent component = new StraddleDelayedStartTimeValidationComponent() {
    
            @Override
            protected IWorkerJobAssignment createTwinAssignment(
                    @NotNull IWorkerJobAssignment inPrimaryAssignment) {
                // Returning null here to verify that an invalid drive time assigned to laden move in
                // updateLoadMoveTravelTimeSegments will automatically make the total drive time
                // required to bring the load invalid.
                return null;
            }
        
            @Override
            public void updateLoadMoveTravelTimeSegments(
                    @NotNull IWorkerJobAssignment inJobAssignment,
                    @Nullable IWorkerJobAssignment inTwinJobAssignment,
                    @NotNull TotalMoveExecutionTimeComponent inWatersideTravelTime) throws BizViolation {
                inWatersideTravelTime.setLadenDriveTimeInSeconds(IDriveModel.INVALID_DRIVE_TIME);
            }
        };
        
        // The total is expected to be the invalid marker itself, not a sum that includes it.
        double totalTimeToQc = component.computeTotalTimeRequiredForItvToBringLoadToQc(assignment);
        
        // The primitive result is autoboxed to a Double and compared with equals.
        Assert.assertTrue(IDriveModel.INVALID_DRIVE_TIME.equals(totalTimeToQc));
        verify(loadMove);
    }
    
    @Test
    public void testComputeTotalTimeRequiredForItvToBringLoadToQcWithInvalidUnladenDriveTime() throws BizViolation {
        IAhtMove loadMove = createMock(AhtMove.class);
        expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        
        IWorkerJobAssignment assignment = createAssignment(loadMove, createMock(AhtWorker.class));
        
        // Same setup as the previous test, but the unladen segment is made invalid instead of the
        // laden one.
        StraddleDelayedStartTimeValidationComponent component = new StraddleDelayedStartTimeValidationComponent() {
            
            @Override
            protected IWorkerJobAssignment createTwinAssignment(
                    @NotNull IWorkerJobAssignment inPrimaryAssignment) {
                // Returning null here to verify that an invalid drive time assigned to unladen move in
                // updateLoadMoveTravelTimeSegments will automatically make the total drive time
                // required to bring the load invalid.
                return null;
            }
            
            @Override
            public void updateLoadMoveTravelTimeSegments(
                    @NotNull IWorkerJobAssignment inJobAssignment,
                    @Nullable IWorkerJobAssignment inTwinJobAssignment,
                    @NotNull TotalMoveExecutionTimeComponent inWatersideTravelTime) throws BizViolation {
                inWatersideTravelTime.setUnladenDriveTimeInSeconds(IDriveModel.INVALID_DRIVE_TIME);
            }
        };
        
        double totalTimeToQc = component.computeTotalTimeRequiredForItvToBringLoadToQc(assignment);
        
        // An invalid unladen segment is expected to make the whole total invalid too.
        Assert.assertTrue(IDriveModel.INVALID_DRIVE_TIME.equals(totalTimeToQc));
        verify(loadMove);
    }
    
    @Test
    public void computeTotalWatersideTravelTime() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        
        // All nine segments are set to 1; the cantilever collect time takes a long.
        watersideTravelTime.setUnladenDriveTimeInSeconds(1D)
                .setLadenDriveTimeInSeconds(1D)
                .setAscTwinSetTimeInSecs(1D)
                .setAscSetTimeInSecs(1D)
                .setAscTravelTimeInSecs(1D)
                .setAscTwinMoveTravelTimeInSecs(1D)
                .setCantileverCollectTime(1L)
                .setSecondTwinItvDriveTimeInSecs(1D)
                .setSecondTwinCollectDriveTimeInSecs(1D);
        
        // A real component sums the segments.
        double totalTimeToQc = new StraddleDelayedStartTimeValidationComponent()
                .computeTotalWatersideTravelTime(watersideTravelTime);
        
        // The expected total is 6, not 9, so three of the nine segments set here are not part of
        // the waterside total.
        Assert.assertTrue(totalTimeToQc == 6);
    }
    
    @Test
    public void testCollectLoadMoveGkeysWithMixedMoves() throws BizViolation {
        IAhtMove dischargeMove = createMock(AhtMove.class);
        expect(dischargeMove.getMoveGkey()).andReturn(1L).anyTimes();
        expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();
        
        IAhtMove loadMove1 = createMock(AhtMove.class);
        expect(loadMove1.getMoveGkey()).andReturn(2L).anyTimes();
        expect(loadMove1.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        
        IAhtMove loadMove2 = createMock(AhtMove.class);
        expect(loadMove2.getMoveGkey()).andReturn(3L).anyTimes();
        expect(loadMove2.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        
        IWorkerJobAssignment dischargeAssignment = createAssignment(dischargeMove, createMock(
                AhtWorker.class));
        IWorkerJobAssignment loadAssignment1 = createAssignment(loadMove1, createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment2 = createAssignment(loadMove2, createMock(AhtWorker.class));
        // isTwin is stubbed to false for every assignment, so no load move is treated as a twin
        // here.
        StraddleDelayedStartTimeValidationComponent component = createMockBuilder(
                StraddleDelayedStartTimeValidationComponent.class).addMockedMethod("getAssignments").addMockedMethod("isTwin").createMock();
        
        expect(component.getAssignments()).andReturn(ImmutableList.of(dischargeAssignment, loadAssignment1, loadAssignment2));
        expect(component.isTwin(anyObject())).andReturn(false).anyTimes();
        
        replay(component);
        // Expected result: the gkeys of the two load moves, 2 and 3, but not the discharge gkey 1.
        Collection<Long> loadGkeys = component.collectLoadMoveGkeys();
        
        Assert.assertFalse(loadGkeys.isEmpty());
        Assert.assertTrue(loadGkeys.containsAll(ImmutableList.of(2L, 3L)));
        Assert.assertFalse(loadGkeys.contains(1L));
        
        verify(component, dischargeMove, loadMove1, loadMove2);
    }
    
    /**
     * Returns a new {@link WorkerJobAssignment} for the given move and worker, marked as assigned.
     * Both mocks are switched to replay state.
     *
     * @param inMove   {@link IAhtMove} mock object
     * @param inWorker {@link IAhtWorker} mock object
     */
    private static WorkerJobAssignment createAssignment(@NotNull IAhtMove inMove, @NotNull IAhtWorker inWorker) {
        // The third constructor argument is fixed at 10 for every assignment built by this helper.
        WorkerJobAssignment assignment = new WorkerJobAssignment(inMove, inWorker, 10D);
        // The assignment is marked assigned so the revocation tests can see a change through
        // isJobAssigned.
        assignment.markAssigned();
        // After replay no more expectations can be recorded on these mocks, so callers must set
        // them up before calling this helper.
        replay(inMove, inWorker);
        return assignment;
    }

}
