/*
 * Tests DtmBasedHtAssignmentProviderComponent against a real HtSchedulerModel and
 * BaseHtSchedulerConfigProvider, built fresh in each test, with EasyMock mocks for workers, moves
 * and assignments. Several tests use anonymous subclasses that override one protected step, such
 * as createAssignmentsForMove, computeDriveTime or createNewAssignment, so that only one stage of
 * the path runs. The stages covered are eligibility filtering, the per-worker loop with its
 * BizViolation handling, the busy branch of createNewAssignment, and the rules for the
 * ongoing-move offset. The offset tests build their inputs and expectations from the config
 * provider's own getters, so they keep working if its defaults change.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.framework.util.BizViolation;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class DtmBasedHtAssignmentProviderComponentMockSaTestSuite {

    @Test
    public void testNoEligibleWorker() {
        // The fresh model has no eligibility registered for this move, so the test expects the
        // stream filter to keep no worker and the move to be skipped with only a warning.
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config);
        // Neither mock is replayed or verified; the test checks only that the returned list is
        // empty.
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        IAhtMove move = EasyMock.createMock(IAhtMove.class);
        List<IWorkerJobAssignment> assignments = component
                .createDtmBasedJobAssignment(ImmutableList.of(worker), ImmutableList.of(move));
        Assert.assertTrue("No assignment should be created when no workers are eligible",
                assignments.isEmpty());
    }

    @Test
    public void testCreateDtmBasedJobAssignment() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        IWorkerJobAssignment assignment = EasyMock.createMock(IWorkerJobAssignment.class);
        List<IWorkerJobAssignment> assignmentList = ImmutableList.of(assignment);
        IAhtMove move = EasyMock.createMock(IAhtMove.class);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        // Overriding createAssignmentsForMove leaves only the eligibility filter and the addAll
        // concatenation under test, so no drive time is looked up and no control manager bean is
        // needed.
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config) {
                    @Override
                    protected List<IWorkerJobAssignment> createAssignmentsForMove(
                            @NotNull IAhtMove inMove,
                            @NotNull Collection<IAhtWorker> inWorkers) {
                        return assignmentList;
                    }
                };
        // Registering the worker as eligible for the move lets the filter keep it, so
        // createAssignmentsForMove is reached exactly once for the single move.
        model.setEligibleWorkerForMove(worker, move, "");
        // No expectations are recorded, so any call to these mocks other than equals, hashCode or
        // toString would fail the test; the set collection and the contains check only need
        // hashCode and equals.
        EasyMock.replay(assignment, move, worker);
        List<IWorkerJobAssignment> assignments = component
                .createDtmBasedJobAssignment(ImmutableList.of(worker), ImmutableList.of(move));
        // With one move, the result holds exactly the stub's single element, and list equality
        // compares the elements in order.
        Assert.assertEquals("List of assignments should match expected", assignments,
                assignmentList);
        EasyMock.verify(assignment, move, worker);
    }

    @Test
    public void testCreateAssignmentForMove() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        IAhtMove move = EasyMock.createMock(IAhtMove.class);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        IWorkerJobAssignment assignment = EasyMock.createMock(IWorkerJobAssignment.class);
        // Stubbing both the drive-time lookup and the assignment factory tests only the loop: one
        // worker in gives one assignment out.
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config) {
                    @Override
                    protected double computeDriveTime(@NotNull IAhtMove inMove,
                                                      @NotNull IAhtWorker inWorker) throws BizViolation {
                        return 0.0;
                    }

                    @Override
                    protected IWorkerJobAssignment createNewAssignment(@NotNull IAhtMove inMove,
                                                                       @NotNull IAhtWorker inWorker,
                                                                       double inDriveTimeSeconds) {
                        return assignment;
                    }
                };
        List<IWorkerJobAssignment> assignments = component.createAssignmentsForMove(
                move, ImmutableList.of(worker));
        Assert.assertEquals("One assignment should be present", 1, assignments.size());
        Assert.assertEquals("Assignment should match expected", assignment, assignments.get(0));
    }

    @Test
    public void testExceptionDuringComputeDriveTime() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        IAhtMove move = EasyMock.createMock(IAhtMove.class);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        // Throwing BizViolation from computeDriveTime takes the catch branch, where the worker is
        // logged and skipped instead of the exception leaving createAssignmentsForMove.
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config) {
                    @Override
                    protected double computeDriveTime(@NotNull IAhtMove inMove,
                                                      @NotNull IAhtWorker inWorker) throws BizViolation {
                        throw new BizViolation(ControlPropertyKeys.ERROR_NO_CHE_FOUND, null, null, null, null);
                    }
                };
        List<IWorkerJobAssignment> assignments = component.createAssignmentsForMove(
                move, ImmutableList.of(worker));
        Assert.assertTrue("No assignment should be made after BizViolation", assignments.isEmpty());
    }

    @Test
    public void testCreateNewAssignment() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config);
        IAhtMove move = EasyMock.createMock(IAhtMove.class);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        // The test relies on the two map entries below making the model report worker 2 as busy,
        // with 100 seconds left on its ongoing move.
        long workerGkey = 2;
        long ongoingMoveTime = 100;
        long driveTime = 100;
        // Busy path: 100 drive seconds plus max(100, default offset) gives 200, so this
        // expectation also requires the configured default offset to be at most 100.
        double totalDriveTime = 200.0;
        model.addCheToOngoingMoveCompletionTimeMap(ImmutableMap.of(workerGkey, ongoingMoveTime));
        model.addOngoingMoveWaMap(ImmutableMap.of(workerGkey, 3L));
        // anyTimes is needed because getGkey is read by isBusy and again by
        // getSecondsUntilWorkerCompletesOngoingMove, and getNameKey by two debug messages.
        EasyMock.expect(worker.getGkey()).andReturn(workerGkey).anyTimes();
        EasyMock.expect(worker.getNameKey()).andReturn("").anyTimes();
        EasyMock.replay(worker);
        IWorkerJobAssignment assignment = component.createNewAssignment(move, worker, driveTime);
        // Double.valueOf boxes the expected value so that it is compared as an object with the
        // value returned by getDriveTimeToOrigin.
        Assert.assertEquals("Drive time should match expected", Double.valueOf(totalDriveTime),
                assignment.getDriveTimeToOrigin());
        EasyMock.verify(worker);
    }

    @Test
    public void testOngoingMoveReturnsDefaultSeconds() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        long cheGkey = 2;
        // One second below the default offset is still positive, so Math.max lifts it to the
        // default; for an offset of 60, the value 59 becomes 60. This relies on the default being
        // above 1, or the value would fall to zero or below and take the late branch.
        long smallerThanDefaultOffset = config.getOngoingMoveCompletionTimeOffset() - 1;
        model.addOngoingMoveWaMap(ImmutableMap.of(cheGkey, 3L));
        model.addCheToOngoingMoveCompletionTimeMap(
                ImmutableMap.of(cheGkey, smallerThanDefaultOffset));
        // The positive branch reads the gkey once and logs the name once, and these exact counts
        // are what verify checks.
        EasyMock.expect(worker.getGkey()).andReturn(cheGkey).once();
        EasyMock.expect(worker.getNameKey()).andReturn("").once();
        EasyMock.replay(worker);
        long offset = component.getSecondsUntilWorkerCompletesOngoingMove(worker);
        Assert.assertEquals("Offset less than default offset, should return default offset",
                config.getOngoingMoveCompletionTimeOffset(), offset);
        EasyMock.verify(worker);
    }

    @Test
    public void testOngoingMoveReturnsActualSeconds() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        long cheGkey = 2;
        // One second above the default: Math.max keeps the model's own value, so the actual
        // remaining time wins.
        long largerThanDefaultOffset = config.getOngoingMoveCompletionTimeOffset() + 1;
        model.addOngoingMoveWaMap(ImmutableMap.of(cheGkey, 3L));
        model.addCheToOngoingMoveCompletionTimeMap(
                ImmutableMap.of(cheGkey, largerThanDefaultOffset));
        EasyMock.expect(worker.getGkey()).andReturn(cheGkey).once();
        EasyMock.expect(worker.getNameKey()).andReturn("").once();
        EasyMock.replay(worker);
        long offset = component.getSecondsUntilWorkerCompletesOngoingMove(worker);
        Assert.assertEquals("Offset larger than default offset, should return non-default offset",
                largerThanDefaultOffset, offset);
        EasyMock.verify(worker);
    }

    @Test
    public void testLateOngoingMoveWithinThreshold() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        // The late-move method builds its log text with getNameKey once before it branches; it is
        // called directly here, so getGkey is never used.
        EasyMock.expect(worker.getNameKey()).andReturn("AGV").once();
        EasyMock.replay(worker);
        // One below the threshold passes the strict less-than check, so the default completion
        // offset comes back; a delay exactly equal to the threshold would already count as stuck.
        long offset = component.getSecondsUntilMoveCompletionForLateOngoingMove(worker,
                config.getSecondsUntilOngoingMoveConsideredLate() - 1);
        Assert.assertEquals("Lateness within threshold, should be default offset",
                config.getOngoingMoveCompletionTimeOffset(), offset);
        EasyMock.verify(worker);
    }

    @Test
    public void testLateOngoingMovePastThreshold() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IHtSchedulerConfigProvider config = new BaseHtSchedulerConfigProvider();
        DtmBasedHtAssignmentProviderComponent component =
                new DtmBasedHtAssignmentProviderComponent(model, config);
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        EasyMock.expect(worker.getNameKey()).andReturn("AGV").once();
        EasyMock.replay(worker);
        // One above the threshold fails the less-than check, so the worker counts as stuck and the
        // late-worker default is returned.
        long offset = component.getSecondsUntilMoveCompletionForLateOngoingMove(worker,
                config.getSecondsUntilOngoingMoveConsideredLate() + 1);
        Assert.assertEquals("Lateness past threshold, should be stuck worker offset",
                config.getDefaultSecondsUntilLateHtFinishesMove(), offset);
        EasyMock.verify(worker);
    }
}
