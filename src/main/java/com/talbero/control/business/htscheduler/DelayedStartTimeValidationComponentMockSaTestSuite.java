/*
 * Checks DelayedStartTimeValidationComponent by building it as an EasyMock partial mock, stubbing
 * the getters and helper steps around one method, and running that method's real body. Assignments
 * are real WorkerJobAssignment objects made by createAssignment, which marks them assigned and
 * replays their move and worker mocks, so move and worker expectations must be recorded before
 * that call. The tests cover several areas: start-time computation, the imminence check, and
 * revocation for a skipped pow, a non-imminent start, a missing start time or a busy worker. They
 * also cover che positions that force immediate dispatch, ASC work-assignment and travel-time
 * lookups, and how load-move travel segments are filled and summed.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.talbero.control.business.htscheduler.access.HtSchedulerDbDataAccessor;
import com.talbero.control.business.htscheduler.access.IHtSchedulerDataAccessor;
import com.talbero.control.portal.dtm.models.IDriveModel;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.AhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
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

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.Test;

/**
 * Every createMockBuilder component stubs only the methods passed to addMockedMethod. All other
 * methods, including the one under test, run their real bodies against those stubs, and
 * EasyMock.verify then checks the recorded call counts.
 */
public class DelayedStartTimeValidationComponentMockSaTestSuite {
    /**
     * computeStartTimes must take the date that computeJobStartTime returns for an assignment from
     * getAssignments and store it on that assignment, because the assertions read it back from the
     * real assignment object.
     */
    @Test
    public void testComputeStartTime() {
        // Captured once, so the stub's return value and the later equality check compare the very
        // same Date.
        Date startTime = Date.from(Instant.now());

        // ARRANGE
        IWorkerJobAssignment assignment = createAssignment(EasyMock.createMock(AhtMove.class),
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("computeJobStartTime")
                .createMock();

        // A one-element list, so computeJobStartTime is expected for exactly this assignment, and
        // an expectation without a count allows one call.
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));

        EasyMock.expect(component.computeJobStartTime(assignment)).andReturn(startTime);

        // Only the component is replayed here, because the move and worker were already replayed
        // inside createAssignment and the assignment itself is a real object.
        EasyMock.replay(component);

        // ACT
        component.computeStartTimes();

        // ASSERT
        Assert.assertNotNull(assignment.getStartTime());
        // Equality with the stubbed date shows the value is stored as returned, not recomputed.
        Assert.assertEquals(startTime, assignment.getStartTime());

        // Fails if getAssignments or computeJobStartTime was called a number of times other than
        // the single call each default expectation allows.
        EasyMock.verify(component);
    }

    /**
     * The start time and the stubbed now are the same Date, so the gap is zero and the check must
     * report the assignment as imminent under the default schedule-ahead setting.
     */
    @Test
    public void testAssignmentIsImminent() {
        // Assign start time to now
        Date startTime = Date.from(Instant.now());
        // A class mock of WorkerJobAssignment rather than a real one, so getStartTime can be
        // stubbed and its single call checked by verify.
        IWorkerJobAssignment assignment = EasyMock.createMock(WorkerJobAssignment.class);

        EasyMock.expect(assignment.getStartTime()).andReturn(startTime).once();

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getTimeNow")
                .addMockedMethod("getScheduleAheadTimeInSeconds")
                .createMock();
        // Now is already the same as start time
        EasyMock.expect(component.getTimeNow()).andReturn(startTime).once();
        // The window comes from a fresh default BaseHtSchedulerConfigProvider, so the test follows
        // whatever default that provider carries rather than a fixed number.
        EasyMock.expect(component.getScheduleAheadTimeInSeconds()).andReturn(new BaseHtSchedulerConfigProvider().getScheduleAheadTimeInSeconds()).once();

        // ACT
        EasyMock.replay(assignment, component);

        // ASSERT
        Assert.assertTrue(component.isAssignmentImminent(assignment));

        EasyMock.verify(assignment, component);
    }

    /**
     * A start two minutes ahead must fall outside the schedule-ahead window, so the assertion
     * holds only while the provider's default keeps a two-minute lead outside that window.
     */
    @Test
    public void testAssignmentIsNotImminent() {
        // Assign start time to 2 minutes from now
        Date timeTwoMinutesInFuture = Date.from(Instant.now().plus(Duration.ofMinutes(2)));
        IWorkerJobAssignment assignment = EasyMock.createMock(WorkerJobAssignment.class);

        EasyMock.expect(assignment.getStartTime()).andReturn(timeTwoMinutesInFuture).once();

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getTimeNow")
                .addMockedMethod("getScheduleAheadTimeInSeconds")
                .createMock();
        // Now is sampled after the start time was built, so the real gap is slightly under two
        // minutes, not exactly two.
        EasyMock.expect(component.getTimeNow()).andReturn(Date.from(Instant.now())).once();
        EasyMock.expect(component.getScheduleAheadTimeInSeconds()).andReturn(new BaseHtSchedulerConfigProvider().getScheduleAheadTimeInSeconds()).once();

        // ACT
        EasyMock.replay(assignment, component);

        // ASSERT
        Assert.assertFalse(component.isAssignmentImminent(assignment));

        EasyMock.verify(assignment, component);
    }

    /**
     * When assignmentBelongsToSkippedPow reports true, revokeNonImminentAssignments must revoke
     * the assignment, and isAssignmentImminent is not stubbed here.
     */
    @Test
    public void testRevokeAssignmentBelongingToSkippedPow() {
        // ARRANGE
        IWorkerJobAssignment assignment = createAssignment(EasyMock.createMock(AhtMove.class),
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("assignmentBelongsToSkippedPow")
                .createMock();

        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // The anyObject matcher with once means the skipped-pow check must run exactly one time
        // for the single assignment, whatever argument it receives.
        EasyMock.expect(component.assignmentBelongsToSkippedPow(EasyMock.anyObject())).andReturn(true).once();

        // ACT
        EasyMock.replay(component);
        // The assignment started out assigned, so isJobAssigned turning false afterwards is the
        // sign that it was revoked.
        component.revokeNonImminentAssignments();

        // ASSERT
        Assert.assertFalse(assignment.isJobAssigned());

        EasyMock.verify(component);
    }

    /**
     * This assignment never gets a start time. With its pow not skipped it must still be revoked,
     * while isAssignmentImminent keeps its real body.
     */
    @Test
    public void testRevokeAssignmentWithNullStartTime() {
        // ARRANGE
        IWorkerJobAssignment assignment = createAssignment(EasyMock.createMock(AhtMove.class),
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("assignmentBelongsToSkippedPow")
                .createMock();

        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        EasyMock.expect(component.assignmentBelongsToSkippedPow(EasyMock.anyObject())).andReturn(false).once();

        // ACT
        EasyMock.replay(component);
        component.revokeNonImminentAssignments();

        // ASSERT
        Assert.assertFalse(assignment.isJobAssigned());

        EasyMock.verify(component);
    }

    @Test
    public void testRevokeNonImminentAssignment() {
        // ARRANGE
        IAhtMove move = EasyMock.createMock(AhtMove.class);
        // Recorded before createAssignment because that helper replays the move. once caps
        // getMoveKind at one call, but this move is never verified, so zero calls also pass.
        EasyMock.expect(move.getMoveKind()).andReturn(new MoveKind("LOAD")).once();
        IWorkerJobAssignment assignment = createAssignment(move,
                EasyMock.createMock(AhtWorker.class));
        // Gives the real assignment a start time, so any revocation here comes from the stubbed
        // imminence check rather than from a missing start time.
        assignment.updateStartTime(new Date());

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("isAssignmentImminent")
                .addMockedMethod("assignmentBelongsToSkippedPow")
                .createMock();

        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        // The assignment is non-imminent and not in a skipped pow, so it must be revoked on the
        // imminence result alone.
        EasyMock.expect(component.isAssignmentImminent(assignment)).andReturn(Boolean.FALSE).once();
        EasyMock.expect(component.assignmentBelongsToSkippedPow(EasyMock.anyObject())).andReturn(false).once();

        // ACT
        EasyMock.replay(component);
        component.revokeNonImminentAssignments();

        // ASSERT
        Assert.assertFalse(assignment.isJobAssigned());

        EasyMock.verify(component);
    }

    /**
     * Two assignments resolve to the same pow through the model stub. The non-imminent discharge
     * assignment is revoked, and that pow must end up in the skipped set, which the test reads
     * back directly.
     */
    @Test
    public void testRevokeAssignmentOfSkippedPow() {
        // Starts empty, and the component writes into this very set because the stubbed
        // getSkippedDischargePowSet hands it out.
        Set<Serializable> skippedPowSet = new HashSet<>();

        // ARRANGE
        IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
        // Every work instruction resolves to pow 1, so both assignments belong to the same pow.
        EasyMock.expect(model.resolvePowForWi(EasyMock.anyObject())).andReturn(1L).anyTimes();

        IAhtMove move = EasyMock.createMock(AhtMove.class);
        // This move is a discharge. once limits getMoveKind to a single call, and the move is not
        // verified, so the count is only an upper bound.
        EasyMock.expect(move.getMoveKind()).andReturn(new MoveKind("DSCH")).once();
        // Gkeys 2 and 3 tell the two moves apart, and each is recorded before createAssignment
        // replays its move.
        EasyMock.expect(move.getMoveGkey()).andReturn(2L).anyTimes();
        // Non-Imminent assignment
        IWorkerJobAssignment nonImminentAssignment = createAssignment(move,
                EasyMock.createMock(AhtWorker.class));
        nonImminentAssignment.updateStartTime(new Date());

        // No move kind is stubbed on this move, so a getMoveKind call on it would fail as an
        // unexpected call, and the second assignment must be handled without reading its kind.
        IAhtMove move2 = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(move2.getMoveGkey()).andReturn(3L).anyTimes();

        // Assignment tied to a skipped Pow.
        // This has to be revoked even though the assignment is not a non-Imminent one.
        IWorkerJobAssignment assignmentOfSkippedPow = createAssignment(move2,
                EasyMock.createMock(AhtWorker.class));

        // Unlike the earlier revoke tests, assignmentBelongsToSkippedPow is left real here, so it
        // runs against the stubbed model, skipped-pow set and pow lookup.
        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getModel")
                .addMockedMethod("getAssignments")
                .addMockedMethod("isAssignmentImminent")
                .addMockedMethod("getSkippedDischargePowSet")
                .createMock();

        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(nonImminentAssignment, assignmentOfSkippedPow));
        // isAssignmentImminent has an expectation for the first assignment only, so calling it for
        // the second assignment would fail, and the second must be revoked without that check.
        EasyMock.expect(component.isAssignmentImminent(nonImminentAssignment)).andReturn(Boolean.FALSE).once();
        EasyMock.expect(component.getSkippedDischargePowSet()).andReturn(skippedPowSet).anyTimes();

        // ACT
        EasyMock.replay(model, component);
        component.revokeNonImminentAssignments();

        // ASSERT
        Assert.assertFalse(nonImminentAssignment.isJobAssigned());
        Assert.assertFalse(assignmentOfSkippedPow.isJobAssigned());
        // Pow 1, the value every work instruction resolves to, must have been added to the skipped
        // set.
        Assert.assertTrue(skippedPowSet.contains(1L));

        EasyMock.verify(model, component);
    }

    /**
     * An imminent assignment outside any skipped pow must still be revoked when
     * isAssignedWorkerBusy reports its worker as busy.
     */
    @Test
    public void testRevokeAssignmentOfBusyWorker() {
        // ARRANGE
        IAhtMove move = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(move.getMoveKind()).andReturn(new MoveKind("LOAD")).once();

        IAhtWorker worker = EasyMock.createMock(AhtWorker.class);

        // Built directly instead of through createAssignment, so the move stays in record state
        // until the replay below. The next two steps set a start time and mark the assignment
        // assigned.
        IWorkerJobAssignment assignment = new WorkerJobAssignment(move, worker, 10D);
        assignment.updateStartTime(new Date());
        assignment.markAssigned();
        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("isAssignedWorkerBusy")
                .addMockedMethod("getAssignments")
                .addMockedMethod("isAssignmentImminent")
                .addMockedMethod("assignmentBelongsToSkippedPow")
                .createMock();

        EasyMock.expect(component.isAssignedWorkerBusy(assignment)).andReturn(Boolean.TRUE).once();
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));
        EasyMock.expect(component.isAssignmentImminent(assignment)).andReturn(Boolean.TRUE).once();
        EasyMock.expect(component.assignmentBelongsToSkippedPow(EasyMock.anyObject())).andReturn(false).once();

        // ACT
        EasyMock.replay(move, component);
        component.revokeNonImminentAssignments();

        // ASSERT
        Assert.assertFalse(assignment.isJobAssigned());

        EasyMock.verify(move, component);
    }

    /**
     * Each of these four tests passes one last-position value that must force immediate dispatch:
     * null and the three coded strings given.
     */
    @Test
    public void testCheWithNullPositionMandatesImmediateDispatch() {
        assertCheLastPositionMandatesImmediateDispatch(null);
    }

    @Test
    public void testCheWithUnknownPositionMandatesImmediateDispatch() {
        assertCheLastPositionMandatesImmediateDispatch("U:UNDEFINED");
    }

    @Test
    public void testCheWithMaintenancePositionMandatesImmediateDispatch() {
        assertCheLastPositionMandatesImmediateDispatch("Y:MAINT");
    }

    @Test
    public void testCheWithBatteryPositionMandatesImmediateDispatch() {
        assertCheLastPositionMandatesImmediateDispatch("Y:BATT");
    }

    /**
     * The stubs link worker gkey 1 to the che through model.getChe(1L). getCheLastPosition is
     * limited to one call and the che is verified, so the method under test must look up the che
     * and read its position exactly once.
     */
    private void assertCheLastPositionMandatesImmediateDispatch(String inCheLastPosition) {
        IHtChe cheWithNullPos = EasyMock.createMock(HtChe.class);
        EasyMock.expect(cheWithNullPos.getCheLastPosition()).andReturn(inCheLastPosition).once();

        IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
        EasyMock.expect(model.getChe(1L)).andReturn(cheWithNullPos).anyTimes();

        IAhtWorker worker = EasyMock.createMock(AhtWorker.class);
        EasyMock.expect(worker.getGkey()).andReturn(1L).anyTimes();

        // A bare IAhtMove mock with no expectations, replayed by createAssignment, so the check
        // must not call anything on the move.
        IWorkerJobAssignment assignment = createAssignment(EasyMock.createMock(IAhtMove.class),
                worker);

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getModel")
                .createMock();

        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();

        // ACT
        EasyMock.replay(cheWithNullPos, model, component);

        // ASSERT
        Assert.assertTrue(component.cheLastPositionMandatesImmediateDispatch(assignment));

        // The worker is verified too, but its getGkey stub allows any count, so among the mocks
        // only the che's single-call limit is enforced.
        EasyMock.verify(cheWithNullPos, model, worker, component);
    }

    /**
     * With an invalid drive time, the start is expected one hour after the snapshot, even though
     * the crane move time here is simply now.
     */
    @Test
    public void testComputeStartTimeForVesselMoveWithInvalidDriveTime() throws BizViolation {
        Date snapshotTime = new Date();
        // For a snapshot T, the expected start is T plus 3600 seconds.
        Date oneHourFuture = Date.from(snapshotTime.toInstant().plus(Duration.ofHours(1)));

        assertComputedStartTimeForVesselMove(snapshotTime,
                new Date(),
                oneHourFuture,
                IDriveModel.INVALID_DRIVE_TIME);
    }

    @Test
    public void testComputeStartTimeForVesselMoveWithValidDriveTime() throws BizViolation {
        Date snapshotTime = new Date();
        final Double timeToQc = 240d;

        Date moveTimeTenMinutesFuture = Date.from(snapshotTime.toInstant().plus(Duration.ofMinutes(10)));
        // A crane time of T + 600 s minus 240 s to reach the QC gives an expected start of T + 360
        // s, which is still after the snapshot.
        Date expectedStartTime = Date.from(moveTimeTenMinutesFuture.toInstant().minus(Duration.ofSeconds(timeToQc.longValue())));

        assertComputedStartTimeForVesselMove(snapshotTime, moveTimeTenMinutesFuture, expectedStartTime, timeToQc);
    }

    @Test
    public void testComputedStartTimeForVesselMoveIsInPast() throws BizViolation {
        Date snapshotTime = new Date();
        final Double timeToQc = 240d;
        // A crane time of T + 120 s minus 240 s would give T - 120 s, before the snapshot, so the
        // expected start is the snapshot time itself.
        Date moveTimeTenMinutesFuture = Date.from(snapshotTime.toInstant().plus(Duration.ofMinutes(2)));

        assertComputedStartTimeForVesselMove(snapshotTime, moveTimeTenMinutesFuture, snapshotTime, timeToQc);
    }

    /**
     * Stubs the snapshot time and the time to the QC and leaves computeStartTimeForVesselMove
     * real. The crane move time comes from the move's getEstimatedCraneMoveTime stub.
     */
    private void assertComputedStartTimeForVesselMove(@NotNull Date inSnapshotTime,
                                                      @NotNull Date inMoveTime,
                                                      @NotNull Date inExpectedJobStartTime,
                                                      Double inTimeToQc) throws BizViolation {
        IAhtMove move = EasyMock.createMock(IAhtMove.class);
        // Recorded before createAssignment replays the move, and allowed any number of times.
        EasyMock.expect(move.getEstimatedCraneMoveTime()).andReturn(inMoveTime).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(move,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getSnapshotTime")
                .addMockedMethod("computeTotalTimeRequiredToGetToQc")
                .createMock();

        EasyMock.expect(component.getSnapshotTime()).andReturn(inSnapshotTime).anyTimes();

        // With once and the verify below, the time to the QC must be computed exactly one time per
        // start-time computation.
        EasyMock.expect(component.computeTotalTimeRequiredToGetToQc(assignment)).andReturn(inTimeToQc).once();

        EasyMock.replay(component);

        Date jobStartTime = component.computeStartTimeForVesselMove(assignment);

        Assert.assertEquals("Start time must be: ", inExpectedJobStartTime, jobStartTime);

        EasyMock.verify(component);
    }

    /**
     * For a discharge move, the time needed to reach the QC must equal the assignment's own drive
     * time to origin. A plain new component is used, so nothing is stubbed.
     */
    @Test
    public void testComputeTotalTimeRequiredToGetToQcForDischargeMove() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));
        Assert.assertTrue("Drive time to the Qc must be: ",
                assignment.getDriveTimeToOrigin().equals(new DelayedStartTimeValidationComponent().computeTotalTimeRequiredToGetToQc(assignment)));

        EasyMock.verify(dischargeMove);
    }

    /**
     * With only discharge assignments, the collected UFV gkeys must be empty.
     */
    @Test
    public void testCollectLoadMoveUfvGkeysWithAllDischargeMoves() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .createMock();
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(assignment));

        EasyMock.replay(component);

        Assert.assertTrue(component.collectLoadMoveUfvGkeys().isEmpty());
        EasyMock.verify(component, dischargeMove);
    }

    @Test
    public void testCollectLoadMoveUfvGkeysWithMixedMoves() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();

        IAhtMove loadMove1 = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove1.getMoveGkey()).andReturn(2L).anyTimes();
        EasyMock.expect(loadMove1.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();

        IAhtMove loadMove2 = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove2.getMoveGkey()).andReturn(3L).anyTimes();
        EasyMock.expect(loadMove2.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();

        IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
        // The model maps load move gkeys 2 and 3 to UFV gkeys 20 and 30. Nothing is stubbed for
        // the discharge move's gkey 1, so asking the model about it would fail, and discharge
        // moves must be filtered out before the lookup.
        EasyMock.expect(model.getUfvGkey(2L)).andReturn(20L).anyTimes();
        EasyMock.expect(model.getUfvGkey(3L)).andReturn(30L).anyTimes();

        IWorkerJobAssignment dischargeAssignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment1 = createAssignment(loadMove1,
                EasyMock.createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment2 = createAssignment(loadMove2,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("getModel")
                .createMock();
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(dischargeAssignment, loadAssignment1, loadAssignment2));
        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();

        EasyMock.replay(component, model);

        Collection<Long> loadUfvGkeys = component.collectLoadMoveUfvGkeys();
        Assert.assertFalse(loadUfvGkeys.isEmpty());
        // containsAll does not rule out extra entries, so only the missing model stub keeps the
        // discharge move's UFV out.
        Assert.assertTrue(loadUfvGkeys.containsAll(ImmutableList.of(20L, 30L)));
        EasyMock.verify(component, dischargeMove, loadMove1, loadMove2, model);
    }

    /**
     * A load move whose UFV the model cannot find, because getUfvGkey returns null, must give an
     * ASC travel time of 0 while both work-assignment maps are empty.
     */
    @Test
    public void testGetAscTravelTimeForUfvNotOnModel() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(dischargeMove.getNameKey()).andReturn("CTRU1234567").anyTimes();
        // getGkey is the only move gkey stubbed, so 1 from getGkey is the value the UFV lookup can
        // use. getMoveGkey has no stub and would fail if called.
        EasyMock.expect(dischargeMove.getGkey()).andReturn(1L).anyTimes();

        IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
        EasyMock.expect(model.getUfvGkey(1L)).andReturn(null).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getModel")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscPendingOutboundWaMap")
                .createMock();

        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        EasyMock.expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();

        // ACT
        EasyMock.replay(model, component);

        Double ascTravelTime = component.getAscTravelTimeInSecs(assignment);

        // ASSERT
        Assert.assertTrue(ascTravelTime.equals(0D));

        EasyMock.verify(model, dischargeMove, component);
    }

    /**
     * Trace: the dispatched map is empty, the pending map takes key 1, the move's gkey, to work
     * assignment 100, and the travel-time map gives 180 seconds for 100, so the result must be
     * 180.
     */
    @Test
    public void testGetAscTravelTimeForMoveAscNotDispatchedYet() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(dischargeMove.getNameKey()).andReturn("CTRU1234567").anyTimes();
        EasyMock.expect(dischargeMove.getGkey()).andReturn(1L).anyTimes();

        IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
        EasyMock.expect(model.getUfvGkey(1L)).andReturn(10L).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getModel")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscPendingOutboundWaMap")
                .addMockedMethod("getAscTravelTimeMap")
                .createMock();

        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        // Keyed by 1, which matches the move's gkey and not its UFV gkey 10.
        EasyMock.expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of(1L, 100L)).anyTimes();
        EasyMock.expect(component.getAscTravelTimeMap()).andReturn(ImmutableMap.of(100L, 180L)).anyTimes();

        // ACT
        EasyMock.replay(model, component);

        Double ascTravelTime = component.getAscTravelTimeInSecs(assignment);

        // ASSERT
        Assert.assertTrue(ascTravelTime.equals(180D));

        EasyMock.verify(model, dischargeMove, component);
    }

    @Test
    public void testGetAscTravelTime() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(dischargeMove.getNameKey()).andReturn("CTRU1234567").anyTimes();
        EasyMock.expect(dischargeMove.getGkey()).andReturn(1L).anyTimes();

        IHtSchedulerModel model = EasyMock.createMock(HtSchedulerModel.class);
        EasyMock.expect(model.getUfvGkey(1L)).andReturn(10L).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getModel")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscTravelTimeMap")
                .createMock();

        EasyMock.expect(component.getModel()).andReturn(model).anyTimes();
        // The dispatched map is keyed by UFV gkey 10 and already resolves to work assignment 100
        // and then to 180 seconds, and the pending map is left unstubbed.
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ImmutableMap.of(10L, 100L)).anyTimes();
        EasyMock.expect(component.getAscTravelTimeMap()).andReturn(ImmutableMap.of(100L, 180L)).anyTimes();

        // ACT
        EasyMock.replay(model, component);

        Double ascTravelTime = component.getAscTravelTimeInSecs(assignment);

        // ASSERT
        Assert.assertTrue(ascTravelTime.equals(180D));

        EasyMock.verify(model, dischargeMove, component);
    }

    /**
     * With no load UFVs collected, the init must leave both maps empty.
     */
    @Test
    public void testInitAscTravelTimesForLoadMovesWithNoLoadUfv() throws BizViolation {
        // Pre-conditions
        Map<Long, Long> ascWaMap = new HashMap<>();
        // Plain HashMaps handed out by the stubbed getters, so the test can read whatever the init
        // wrote into them.
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();

        // ARRANGE
        IHtSchedulerDataAccessor dataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);
        EasyMock.expect(dataAccessor.getActiveAscOutboundWaForUnits(EasyMock.anyObject())).andReturn(ImmutableMap.of()).anyTimes();
        // Both accessor queries are allowed any number of times, including none.
        EasyMock.expect(dataAccessor.getAscTravelTimeInSeconds(EasyMock.anyObject())).andReturn(ImmutableMap.of()).anyTimes();

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("collectLoadMoveUfvGkeys")
                .addMockedMethod("getDataAccessor")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscTravelTimeMap")
                .createMock();

        // With once and the verify below, the load UFV gkeys must be collected exactly one time
        // per init.
        EasyMock.expect(component.collectLoadMoveUfvGkeys()).andReturn(ImmutableSet.of()).once();
        EasyMock.expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        EasyMock.expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();

        // ACT
        EasyMock.replay(dataAccessor, component);

        component.initAscDispatchedOutboundWorkAssignments();

        // ASSERT
        EasyMock.verify(dataAccessor, component);

        // POST-conditions
        Assert.assertTrue(ascWaMap.isEmpty());
        Assert.assertTrue(ascTravelTimeMap.isEmpty());
    }

    @Test
    public void testInitAscTravelTimesForLoadMovesWithNoAscWa() throws BizViolation {
        // Pre-conditions
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();

        // ARRANGE
        IHtSchedulerDataAccessor dataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);
        // getActiveAscOutboundWaForUnits has no stub on this default mock, so the init must get
        // its work assignments through the mocked getOutboundAscWas, which here returns none for
        // UFV 10.
        EasyMock.expect(dataAccessor.getAscTravelTimeInSeconds(EasyMock.anyObject())).andReturn(ImmutableMap.of()).anyTimes();

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("collectLoadMoveUfvGkeys")
                .addMockedMethod("getDataAccessor")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscTravelTimeMap")
                .addMockedMethod("getOutboundAscWas")
                .createMock();

        EasyMock.expect(component.collectLoadMoveUfvGkeys()).andReturn(ImmutableSet.of(10L)).once();
        EasyMock.expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        EasyMock.expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        EasyMock.expect(component.getOutboundAscWas(EasyMock.anyObject())).andReturn(ImmutableMap.of()).anyTimes();

        // ACT
        EasyMock.replay(dataAccessor, component);

        component.initAscDispatchedOutboundWorkAssignments();

        // ASSERT
        EasyMock.verify(dataAccessor, component);

        // POST-conditions
        Assert.assertTrue(ascWaMap.isEmpty());
        Assert.assertTrue(ascTravelTimeMap.isEmpty());
    }

    /**
     * UFV 10 has outbound work assignment 100, and the accessor reports 180 seconds for any query.
     * After both init calls, the WA map must hold 10 to 100 and the travel-time map must hold 100
     * to 180.
     */
    @Test
    public void testInitAscTravelTimesForLoadMovesWithNoWa() throws BizViolation {
        // Pre-conditions

        Collection<Long> loadUfvGkeySet = ImmutableSet.of(10L);
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();

        // ARRANGE
        IHtSchedulerDataAccessor dataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);

        IWorkAssignment workAssignment = EasyMock.createMock(BasicWorkAssignment.class);

        // The anyObject matcher returns the same travel-time table whatever work-assignment keys
        // are passed in.
        EasyMock.expect(dataAccessor.getAscTravelTimeInSeconds(EasyMock.anyObject())).andReturn(ImmutableMap.of(100L, 180L)).anyTimes();

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("collectLoadMoveUfvGkeys")
                .addMockedMethod("getDataAccessor")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscPendingOutboundWaMap")
                .addMockedMethod("getAscTravelTimeMap")
                .addMockedMethod("getOutboundAscWas")
                .createMock();

        EasyMock.expect(component.collectLoadMoveUfvGkeys()).andReturn(loadUfvGkeySet).once();
        EasyMock.expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        EasyMock.expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of()).anyTimes();
        EasyMock.expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        EasyMock.expect(component.getOutboundAscWas(EasyMock.anyObject())).andReturn(ImmutableMap.of(10L, workAssignment)).anyTimes();
        // The work assignment's gkey 100 is the value stored for UFV 10. This expectation is still
        // recorded before the replay just below, so it is live when the init runs.
        EasyMock.expect(workAssignment.getWorkAssignmentGkey()).andReturn(100L).anyTimes();

        // ACT
        EasyMock.replay(dataAccessor, component, workAssignment);

        // Both init steps run before the checks, and between them they must fill both maps through
        // the getters stubbed above.
        component.initAscDispatchedOutboundWorkAssignments();
        component.initTravelTimeMap();

        // ASSERT
        EasyMock.verify(dataAccessor, component, workAssignment);

        // POST-conditions
        Assert.assertTrue(ascWaMap.get(10L).equals(100L));
        Assert.assertTrue(ascTravelTimeMap.get(100L).equals(180L));
    }

    /**
     * Same as the previous test, except that the pending map holds an entry from 1 to 50. The
     * expected maps do not change, so that entry must not alter them.
     */
    @Test
    public void testInitAscTravelTimesForLoadMovesWithWa() throws BizViolation {
        // Pre-conditions

        Collection<Long> loadUfvGkeySet = ImmutableSet.of(10L);
        Map<Long, Long> ascWaMap = new HashMap<>();
        Map<Long, Long> ascTravelTimeMap = new HashMap<>();

        // ARRANGE
        IHtSchedulerDataAccessor dataAccessor = EasyMock.createMock(HtSchedulerDbDataAccessor.class);

        IWorkAssignment workAssignment = EasyMock.createMock(BasicWorkAssignment.class);

        EasyMock.expect(dataAccessor.getAscTravelTimeInSeconds(EasyMock.anyObject())).andReturn(ImmutableMap.of(100L, 180L)).anyTimes();

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("collectLoadMoveUfvGkeys")
                .addMockedMethod("getDataAccessor")
                .addMockedMethod("getAscDispatchedOutboundWaMap")
                .addMockedMethod("getAscPendingOutboundWaMap")
                .addMockedMethod("getAscTravelTimeMap")
                .addMockedMethod("getOutboundAscWas")
                .createMock();

        EasyMock.expect(component.collectLoadMoveUfvGkeys()).andReturn(loadUfvGkeySet).once();
        EasyMock.expect(component.getDataAccessor()).andReturn(dataAccessor).anyTimes();
        EasyMock.expect(component.getAscDispatchedOutboundWaMap()).andReturn(ascWaMap).anyTimes();
        EasyMock.expect(component.getAscPendingOutboundWaMap()).andReturn(ImmutableMap.of(1L, 50L)).anyTimes();
        EasyMock.expect(component.getAscTravelTimeMap()).andReturn(ascTravelTimeMap).anyTimes();
        EasyMock.expect(component.getOutboundAscWas(EasyMock.anyObject())).andReturn(ImmutableMap.of(10L, workAssignment)).anyTimes();
        EasyMock.expect(workAssignment.getWorkAssignmentGkey()).andReturn(100L).anyTimes();

        // ACT
        EasyMock.replay(dataAccessor, component, workAssignment);

        component.initAscDispatchedOutboundWorkAssignments();
        component.initTravelTimeMap();

        // ASSERT
        EasyMock.verify(dataAccessor, component, workAssignment);

        // POST-conditions
        Assert.assertTrue(ascWaMap.get(10L).equals(100L));
        Assert.assertTrue(ascTravelTimeMap.get(100L).equals(180L));
    }

    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForSingle() throws BizViolation {
        // A real TotalMoveExecutionTimeComponent collects the segments, so each getter below reads
        // what updateLoadMoveTravelTimeSegments wrote.
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        IAhtMove loadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        // This waypoint mock is never replayed, and a mock still in record state answers with
        // default values such as null, so the start point carries no cantilever transfer type.
        EasyMock.expect(loadMove.getStartWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();
        EasyMock.expect(loadMove.getEndWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(loadMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getConfigProvider")
                .addMockedMethod("computeDriveTime")
                .addMockedMethod("getAscTravelTimeInSecs")
                .createMock();
        // Every drive leg is stubbed to 200 seconds, whatever its three arguments.
        EasyMock.expect(component.computeDriveTime(EasyMock.anyObject(), EasyMock.anyObject(), EasyMock.anyObject())).andReturn(200D).anyTimes();
        EasyMock.expect(component.getAscTravelTimeInSecs(EasyMock.anyObject())).andReturn(180D).anyTimes();
        EasyMock.expect(component.getConfigProvider()).andReturn(new BaseHtSchedulerConfigProvider()).anyTimes();

        // ACT
        EasyMock.replay(component);

        // A null twin assignment selects the single-container path, so every twin field must stay
        // 0.
        component.updateLoadMoveTravelTimeSegments(assignment, null, watersideTravelTime);

        // ASSERT
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180);
        // The ASC set time must equal the default from a fresh BaseHtSchedulerConfigProvider, the
        // same provider type the component gets through getConfigProvider.
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == new BaseHtSchedulerConfigProvider().getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 0);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == 0);
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == 0);
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200);
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 0);

        EasyMock.verify(loadMove, component);
    }

    /**
     * A start waypoint of type CANTILEVER must add the provider's default cantilever collect time,
     * and every other field matches the plain single case.
     */
    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForSingleViaCantilever() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        AhtWaypoint startWaypoint = EasyMock.createMock(AhtWaypoint.class);
        EasyMock.expect(startWaypoint.getTransferPositionType()).andReturn(ZoneLocationGroupType.CANTILEVER).anyTimes();

        IAhtMove loadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(loadMove.getStartWaypoint()).andReturn(startWaypoint).anyTimes();
        EasyMock.expect(loadMove.getEndWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(loadMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getConfigProvider")
                .addMockedMethod("computeDriveTime")
                .addMockedMethod("getAscTravelTimeInSecs")
                .createMock();
        EasyMock.expect(component.computeDriveTime(EasyMock.anyObject(), EasyMock.anyObject(), EasyMock.anyObject())).andReturn(200D).anyTimes();
        EasyMock.expect(component.getAscTravelTimeInSecs(EasyMock.anyObject())).andReturn(180D).anyTimes();
        EasyMock.expect(component.getConfigProvider()).andReturn(new BaseHtSchedulerConfigProvider()).anyTimes();

        // ACT
        EasyMock.replay(component, startWaypoint);

        component.updateLoadMoveTravelTimeSegments(assignment, null, watersideTravelTime);

        // ASSERT
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180);
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == new BaseHtSchedulerConfigProvider().getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 0);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == 0);
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == new BaseHtSchedulerConfigProvider().getCantileverCollectTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200);
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 0);

        EasyMock.verify(loadMove, component, startWaypoint);
    }

    /**
     * For twins collected together, the twin's ASC move and set time are added (180 seconds and
     * the default set time), but the second ITV drive stays 0.
     */
    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForTwinCollectTogether() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        IAhtMove loadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(loadMove.getStartWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();
        EasyMock.expect(loadMove.getEndWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();
        EasyMock.expect(loadMove.getMoveGkey()).andReturn(1L).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(loadMove,
                EasyMock.createMock(AhtWorker.class));

        // The twin's move is a bare replayed mock with no expectations, so on this path the
        // component must not call anything on it.
        IWorkerJobAssignment twinAssignment = createAssignment(EasyMock.createMock(IAhtMove.class),
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getConfigProvider")
                .addMockedMethod("computeDriveTime")
                .addMockedMethod("getAscTravelTimeInSecs")
                .addMockedMethod("shouldCollectTwinsOneByOne")
                .createMock();

        EasyMock.expect(component.computeDriveTime(EasyMock.anyObject(), EasyMock.anyObject(), EasyMock.anyObject())).andReturn(200D).anyTimes();
        EasyMock.expect(component.getAscTravelTimeInSecs(EasyMock.anyObject())).andReturn(180D).anyTimes();
        // Returning false for any argument selects the collect-together branch.
        EasyMock.expect(component.shouldCollectTwinsOneByOne(EasyMock.anyObject())).andReturn(Boolean.FALSE).anyTimes();
        EasyMock.expect(component.getConfigProvider()).andReturn(new BaseHtSchedulerConfigProvider()).anyTimes();

        // ACT
        EasyMock.replay(component);

        component.updateLoadMoveTravelTimeSegments(assignment, twinAssignment, watersideTravelTime);

        // ASSERT
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180);
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == new BaseHtSchedulerConfigProvider().getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 180);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == new BaseHtSchedulerConfigProvider().getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == 0);
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200);
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 0);

        EasyMock.verify(loadMove, component);
    }

    /**
     * For twins collected one by one, a second ITV drive of 200 seconds is added on top of the
     * collect-together fields.
     */
    @Test
    public void testUpdateLoadMoveTravelTimeSegmentsForTwinCollectOneByOne() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        IAhtMove loadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        EasyMock.expect(loadMove.getStartWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();
        EasyMock.expect(loadMove.getEndWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();
        EasyMock.expect(loadMove.getMoveGkey()).andReturn(1L).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(loadMove,
                EasyMock.createMock(AhtWorker.class));

        IAhtMove twinLoadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(twinLoadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();
        // The twin move offers a kind and a start waypoint but no end waypoint, so a
        // getEndWaypoint call on it would fail as an unexpected call.
        EasyMock.expect(twinLoadMove.getStartWaypoint()).andReturn(EasyMock.createMock(IAhtWaypoint.class)).anyTimes();

        IWorkerJobAssignment twinAssignment = createAssignment(twinLoadMove,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getConfigProvider")
                .addMockedMethod("computeDriveTime")
                .addMockedMethod("getAscTravelTimeInSecs")
                .addMockedMethod("shouldCollectTwinsOneByOne")
                .createMock();

        EasyMock.expect(component.computeDriveTime(EasyMock.anyObject(), EasyMock.anyObject(), EasyMock.anyObject())).andReturn(200D).anyTimes();
        EasyMock.expect(component.getAscTravelTimeInSecs(EasyMock.anyObject())).andReturn(180D).anyTimes();
        EasyMock.expect(component.shouldCollectTwinsOneByOne(EasyMock.anyObject())).andReturn(Boolean.TRUE).anyTimes();
        EasyMock.expect(component.getConfigProvider()).andReturn(new BaseHtSchedulerConfigProvider()).anyTimes();

        // ACT
        EasyMock.replay(component);

        component.updateLoadMoveTravelTimeSegments(assignment, twinAssignment, watersideTravelTime);

        // ASSERT
        Assert.assertTrue(watersideTravelTime.getUnladenDriveTimeInSeconds() == 180);
        Assert.assertTrue(watersideTravelTime.getAscTravelTimeInSecs() == 180);
        Assert.assertTrue(watersideTravelTime.getAscSetTimeInSecs() == new BaseHtSchedulerConfigProvider().getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getAscTwinMoveTravelTimeInSecs() == 180);
        Assert.assertTrue(watersideTravelTime.getAscTwinSetTimeInSecs() == new BaseHtSchedulerConfigProvider().getAscSetTimeInSeconds());
        Assert.assertTrue(watersideTravelTime.getCantileverCollectTime() == 0);
        Assert.assertTrue(watersideTravelTime.getLadenDriveTimeInSeconds() == 200);
        // The 200 here is the computeDriveTime stub reused for the second ITV leg.
        Assert.assertTrue(watersideTravelTime.getSecondTwinItvDriveTimeInSecs() == 200);

        EasyMock.verify(loadMove, component, twinLoadMove);
    }

    @Test
    public void testComputeTotalTimeRequiredForItvToBringLoadToQcWithInvalidLadenDriveTime() throws BizViolation {
        IAhtMove loadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(loadMove,
                EasyMock.createMock(AhtWorker.class));

        // An anonymous subclass with no twin and a segment filler that only marks the laden drive
        // as invalid, so the total must come back as the invalid marker instead of a sum.
        DelayedStartTimeValidationComponent component = new DelayedStartTimeValidationComponent() {
            @Override
            protected IWorkerJobAssignment createTwinAssignment(@NotNull IWorkerJobAssignment inPrimaryAssignment) {
                return null;
            }

            @Override
            public void updateLoadMoveTravelTimeSegments(@NotNull IWorkerJobAssignment inJobAssignment,
                                                         @Nullable IWorkerJobAssignment inTwinJobAssignment,
                                                         @NotNull TotalMoveExecutionTimeComponent inWatersideTravelTime) throws BizViolation {
                inWatersideTravelTime.setLadenDriveTimeInSeconds(IDriveModel.INVALID_DRIVE_TIME);
            }
        };

        double totalTimeToQc = component.computeTotalTimeRequiredForItvToBringLoadToQc(assignment);

        // The primitive result is boxed for Double.equals, so it must match INVALID_DRIVE_TIME
        // exactly.
        Assert.assertTrue(IDriveModel.INVALID_DRIVE_TIME.equals(totalTimeToQc));

        EasyMock.verify(loadMove);
    }

    @Test
    public void testComputeTotalTimeRequiredForItvToBringLoadToQcWithInvalidUnladenDriveTime() throws BizViolation {
        IAhtMove loadMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();

        IWorkerJobAssignment assignment = createAssignment(loadMove,
                EasyMock.createMock(AhtWorker.class));

        // Same as the laden case, with the unladen drive marked invalid instead, so either invalid
        // leg must turn the total into the marker.
        DelayedStartTimeValidationComponent component = new DelayedStartTimeValidationComponent() {
            @Override
            protected IWorkerJobAssignment createTwinAssignment(@NotNull IWorkerJobAssignment inPrimaryAssignment) {
                return null;
            }

            @Override
            public void updateLoadMoveTravelTimeSegments(@NotNull IWorkerJobAssignment inJobAssignment,
                                                         @Nullable IWorkerJobAssignment inTwinJobAssignment,
                                                         @NotNull TotalMoveExecutionTimeComponent inWatersideTravelTime) throws BizViolation {
                inWatersideTravelTime.setUnladenDriveTimeInSeconds(IDriveModel.INVALID_DRIVE_TIME);
            }
        };

        double totalTimeToQc = component.computeTotalTimeRequiredForItvToBringLoadToQc(assignment);

        Assert.assertTrue(IDriveModel.INVALID_DRIVE_TIME.equals(totalTimeToQc));

        EasyMock.verify(loadMove);
    }

    /**
     * Nine segments set to 1 must total 6, so the result is not a plain sum of every field, and
     * changing which segments count changes this figure.
     */
    @Test
    public void computeTotalWatersideTravelTime() throws BizViolation {
        TotalMoveExecutionTimeComponent watersideTravelTime = new TotalMoveExecutionTimeComponent();
        // The setters chain, each returning the same component, so one statement fills all nine
        // segments.
        watersideTravelTime.setUnladenDriveTimeInSeconds(1D)
                .setLadenDriveTimeInSeconds(1D)
                .setAscTwinSetTimeInSecs(1D)
                .setAscSetTimeInSecs(1D)
                .setAscTravelTimeInSecs(1D)
                .setAscTwinMoveTravelTimeInSecs(1D)
                .setCantileverCollectTime(1L)
                .setSecondTwinItvDriveTimeInSecs(1D)
                .setSecondTwinCollectDriveTimeInSecs(1D);

        double totalTimeToQc = new DelayedStartTimeValidationComponent().computeTotalWatersideTravelTime(watersideTravelTime);

        Assert.assertTrue(totalTimeToQc == 6D);
    }

    /**
     * collectLoadMoveGkeys must return the move gkeys 2 and 3 of the load assignments themselves
     * and leave out the discharge move's 1. isTwin is stubbed false for every assignment.
     */
    @Test
    public void testCollectLoadMoveGkeysWithMixedMoves() throws BizViolation {
        IAhtMove dischargeMove = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(dischargeMove.getMoveGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(dischargeMove.getMoveKind()).andReturn(new MoveKind("DSCH")).anyTimes();

        IAhtMove loadMove1 = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove1.getMoveGkey()).andReturn(2L).anyTimes();
        EasyMock.expect(loadMove1.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();

        IAhtMove loadMove2 = EasyMock.createMock(AhtMove.class);
        EasyMock.expect(loadMove2.getMoveGkey()).andReturn(3L).anyTimes();
        EasyMock.expect(loadMove2.getMoveKind()).andReturn(new MoveKind("LOAD")).anyTimes();

        IWorkerJobAssignment dischargeAssignment = createAssignment(dischargeMove,
                EasyMock.createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment1 = createAssignment(loadMove1,
                EasyMock.createMock(AhtWorker.class));
        IWorkerJobAssignment loadAssignment2 = createAssignment(loadMove2,
                EasyMock.createMock(AhtWorker.class));

        DelayedStartTimeValidationComponent component = EasyMock.createMockBuilder(DelayedStartTimeValidationComponent.class)
                .addMockedMethod("getAssignments")
                .addMockedMethod("isTwin")
                .createMock();
        EasyMock.expect(component.getAssignments()).andReturn(ImmutableList.of(dischargeAssignment, loadAssignment1, loadAssignment2));
        // Allowed any number of times, so the number of twin checks per assignment is not
        // constrained.
        EasyMock.expect(component.isTwin(EasyMock.anyObject())).andReturn(false).anyTimes();

        EasyMock.replay(component);

        Collection<Long> loadGkeys = component.collectLoadMoveGkeys();
        Assert.assertFalse(loadGkeys.isEmpty());
        Assert.assertTrue(loadGkeys.containsAll(ImmutableList.of(2L, 3L)));
        Assert.assertFalse(loadGkeys.contains(1L));
        EasyMock.verify(component, dischargeMove, loadMove1, loadMove2);
    }

    /**
     * Builds a real assignment with 10 as its third constructor argument, marks it assigned and
     * replays the move and worker mocks, so any expectation on them must be recorded before this
     * call.
     */
    private static WorkerJobAssignment createAssignment(@NotNull IAhtMove inMove,
                                                        @NotNull IAhtWorker inWorker) {
        WorkerJobAssignment assignment = new WorkerJobAssignment(inMove, inWorker, 10D);
        // Starting assigned lets the revoke tests detect a revocation by isJobAssigned turning
        // false.
        assignment.markAssigned();

        // After this, any call on either mock that was not recorded fails the test. Several tests
        // rely on this to show that a method leaves the move alone.
        EasyMock.replay(inMove, inWorker);
        return assignment;
    }
}
