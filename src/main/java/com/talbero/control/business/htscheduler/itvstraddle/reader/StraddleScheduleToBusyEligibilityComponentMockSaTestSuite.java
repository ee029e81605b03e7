/*
 * Tests StraddleScheduleToBusyEligibilityComponent with EasyMock mocks and JUnit assertions. Most
 * tests build a worker mock whose gkey and name calls return fixed constants and record the
 * setEligibleMoveKinds call they expect. They then switch the mocks to replay, run a component
 * method, and call verify to check that the recorded calls happened. The component reads its model
 * through a data-provider context, so addModelToComponent wraps a real or mock model in a fresh
 * context before the component runs. Expectations must be recorded before replay, and verify
 * checks only the mocks passed to it.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.business.htscheduler.reader.HtSchedulerDataProviderContext;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderContext;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import java.util.Date;
import java.util.List;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class StraddleScheduleToBusyEligibilityComponentMockSaTestSuite {
    @Test
    public void testShouldNotRun() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        addModelToComponent(component, model);
        Assert.assertFalse("Component should not run when no workers available", component.shouldRun());
    }

    @Test
    public void testShouldRun() {
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        // Registering one worker mock under WORKER_GKEY is the only change from the previous test;
        // the mock is never replayed or verified, and only the boolean is checked.
        model.addWorker(WORKER_GKEY, EasyMock.createMock(IAhtWorker.class));
        addModelToComponent(component, model);
        Assert.assertTrue("Component should not run when no workers available", component.shouldRun());
    }

    @Test
    public void testBusyAssignEligibleMoveKinds() {
        // This is a partial mock: only assignEligibleMoveKindsForBusyWorker is replaced, and other
        // methods such as assignDefaultEligibleMoveKinds run the real code.
        StraddleScheduleToBusyEligibilityComponent component = EasyMock.createMockBuilder(StraddleScheduleToBusyEligibilityComponent.class).
                addMockedMethod("assignEligibleMoveKindsForBusyWorker").createMock();
        IHtSchedulerModel model = new HtSchedulerModel(1L, new Date());
        IAhtWorker worker = createMockWorker();
        // The worker is still recording, so this line records an expected call with these three
        // kinds; the final verify fails unless the component later makes exactly this call.
        worker.setEligibleMoveKinds(ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove));
        EasyMock.replay(worker);
        // The partial mock is never replayed, so this call records an expectation instead of
        // executing.
        component.assignEligibleMoveKindsForBusyWorker(worker);
        model.addWorker(WORKER_GKEY, worker);
        // Maps WORKER_GKEY to an ongoing entry with value 1 in the real model before it is
        // attached to the component.
        model.addOngoingMoveWaMap(ImmutableMap.of(WORKER_GKEY, 1L));
        addModelToComponent(component, model);
        component.assignDefaultEligibleMoveKinds(worker);
        EasyMock.verify(worker);
    }


    @Test
    public void testDoNotAssignMoveKindsWhenPlannedDestinationNull() {
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        IAhtWorker worker = createMockWorker();
        // Records the five-kind setEligibleMoveKinds call as an expectation; with the default once
        // count, verify needs it to happen exactly one time.
        List<WiMoveKindEnum> moveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        worker.setEligibleMoveKinds(moveKinds);
        IAhtWaypoint mockPlannedDestination = null;
        // times(0, 1) lets the component read the destination once or not at all; the null return
        // drives the branch under test.
        EasyMock.expect(worker.getPlannedDestination()).andReturn(mockPlannedDestination).times(0, 1);

        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        // The model is a mock, so any model call not recorded here fails during replay; twin
        // lookup is optional and the en-route check may repeat freely.
        EasyMock.expect(model.isCarryingTwin(WORKER_GKEY)).andReturn(false).times(0, 1);
        EasyMock.expect(model.isItvEnrouteOrAtDestination(WORKER_GKEY)).andReturn(true).anyTimes();
        // Beyond getWiGkey, no calls are recorded on this move, so any other call on it fails the
        // test.
        IHtCandidateMove ongoingMove = createMockMove();

        EasyMock.replay(worker, model, ongoingMove);
        addModelToComponent(component, model);
        component.assignEligibleMoveKindsForBusyWorker(worker);
        EasyMock.verify(worker, model, ongoingMove);
    }


    @Test
    public void testAssignMoveKindsWhenWorkerJobAndDestinationAreValid() {
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, model);
        // Every method of this component is mocked, so no real component logic runs and calls made
        // before replay only record expectations.
        StraddleScheduleToBusyEligibilityComponent component = EasyMock.createMock(StraddleScheduleToBusyEligibilityComponent.class);
        component.setContext(context);

        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        EasyMock.expect(worker.getGkey()).andReturn(WORKER_GKEY).anyTimes();
        EasyMock.expect(worker.getNameKey()).andReturn(WORKER_NAME).anyTimes();
        IHtCandidateMove ongoingMove = createMockMove();
        EasyMock.expect(component.getOngoingMoveForItv(WORKER_GKEY)).andReturn(ongoingMove).anyTimes();
        component.assignEligibleMoveKindsForBusyWorker(worker);

        // Only the worker is replayed; the component mock stays in record state, so the next call
        // is recorded, not executed.
        EasyMock.replay(worker);
        component.assignEligibleMoveKindsForBusyWorker(worker);
        EasyMock.verify(worker);
    }

    @Test
    public void testAssignAllMoveKindsWhenDeliveringLoad() {
        IHtSchedulerDataProviderContext context = EasyMock.createMock(IHtSchedulerDataProviderContext.class);
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        IHtCandidateMove ongoingMove = createMockMove();
        // The ongoing move reports VeslLoad on every call, so the component sees a worker that is
        // delivering a load.
        EasyMock.expect(ongoingMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();
        IAhtWaypoint plannedDestination = EasyMock.createMock(IAhtWaypoint.class);

        IAhtWorker worker = createMockWorker();
        List<WiMoveKindEnum> moveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        // Expected call: the component must set all five kinds on the worker for verify to pass.
        worker.setEligibleMoveKinds(moveKinds);
        EasyMock.expect(worker.getPlannedDestination()).andReturn(plannedDestination).anyTimes();
        EasyMock.replay(worker);

        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        // The model hands back the same ongoing move for WORKER_GKEY on each call, and
        // mockDeliveryDetails reports the worker as en route or at its destination.
        EasyMock.expect(model.getOngoingWorkInstruction(WORKER_GKEY)).andReturn(ongoingMove).anyTimes();
        mockDeliveryDetails(component, model, true);
        // The model, move and destination must be replayed before the component runs, and the
        // worker was already replayed above.
        EasyMock.replay(model, ongoingMove, plannedDestination);
        addModelToComponent(component, model);
        component.assignEligibleMoveKindsForBusyWorker(worker);
        EasyMock.verify(worker, model, ongoingMove, plannedDestination);
    }

    @Test
    public void testBusyWorkerNotEligible() {
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        IAhtWorker worker = createMockWorker();
        IHtCandidateMove ongoingMove = createMockMove();
        // Same setup as the delivering-load case, plus a job step in state LADENATSHIP that the
        // worker reports on any number of calls.
        EasyMock.expect(ongoingMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).anyTimes();
        IAhtWaypoint plannedDestination = EasyMock.createMock(IAhtWaypoint.class);
        List<WiMoveKindEnum> moveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        EasyMock.expect(worker.getPlannedDestination()).andReturn(plannedDestination).anyTimes();

        IAhtJobStepType jobStep = EasyMock.createMock(IAhtJobStepType.class);
        EasyMock.expect(jobStep.getEnum()).andReturn(CheJobStepStateEnum.LADENATSHIP).anyTimes();
        EasyMock.expect(jobStep.getNameKey()).andReturn("LADENATSHIP").anyTimes();
        EasyMock.replay(jobStep);
        EasyMock.expect(worker.getJobStepType()).andReturn(jobStep).anyTimes();
        worker.setEligibleMoveKinds(moveKinds);
        EasyMock.replay(worker);

        IHtSchedulerModel model = EasyMock.createMock(IHtSchedulerModel.class);
        EasyMock.expect(model.getOngoingWorkInstruction(WORKER_GKEY)).andReturn(ongoingMove).anyTimes();
        mockDeliveryDetails(component, model, true);
        // The component is a real instance, so this runs the real method against the already
        // replayed worker.
        component.logWorkerNotEligible(worker, true);
        EasyMock.replay(model, ongoingMove, plannedDestination);
        addModelToComponent(component, model);
        component.assignEligibleMoveKindsForBusyWorker(worker);
        // The job step is verified too, though it recorded only anyTimes calls.
        EasyMock.verify(worker, model, jobStep, ongoingMove, plannedDestination);
    }

    @Test
    public void testAssignLoadMoveKind() {
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        worker.setEligibleMoveKinds(ImmutableList.of(WiMoveKindEnum.VeslLoad));
        // Makes the once count explicit: verify requires exactly one setEligibleMoveKinds call
        // with the single-element VeslLoad list.
        EasyMock.expectLastCall().once();
        EasyMock.replay(worker);
        component.assignLoadMoveKind(worker);
        EasyMock.verify(worker);
    }

    @Test
    public void testAssignAllMoveKinds() {
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        List<WiMoveKindEnum> moveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad);
        component.getAllMoveKinds();
        worker.setEligibleMoveKinds(moveKinds);
        EasyMock.expectLastCall().once();
        EasyMock.replay(worker);
        // assignIdleMoveKinds must pass all five kinds, in this order, for the recorded call to
        // match.
        component.assignIdleMoveKinds(worker);
        EasyMock.verify(worker);
    }

    @Test
    public void testGetDefaultEligibleMoveKinds() {
        StraddleScheduleToBusyEligibilityComponent component = new StraddleScheduleToBusyEligibilityComponent();
        List<WiMoveKindEnum> defaultMoveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);
        // ImmutableList equality depends on order, so the default kinds must come back exactly as
        // VeslLoad, VeslDisch, YardMove.
        Assert.assertEquals("Default move kinds should match expected", defaultMoveKinds, component.getDefaultEligibleMoveKinds());
    }

    /**
     * Returns the mock still in record state, so callers can add expectations before replay; gkey
     * and name answer any number of times.
     */
    private static IAhtWorker createMockWorker() {
        IAhtWorker worker = EasyMock.createMock(IAhtWorker.class);
        EasyMock.expect(worker.getGkey()).andReturn(WORKER_GKEY).anyTimes();
        EasyMock.expect(worker.getNameKey()).andReturn(WORKER_NAME).anyTimes();
        return worker;
    }

    /**
     * Like createMockWorker, the move is returned in record state with only getWiGkey answered,
     * always as WI_GKEY.
     */
    private static IHtCandidateMove createMockMove() {
        IHtCandidateMove move = EasyMock.createMock(IHtCandidateMove.class);
        EasyMock.expect(move.getWiGkey()).andReturn(WI_GKEY).anyTimes();
        return move;
    }

    private static void mockBusyWorker(StraddleScheduleToBusyEligibilityComponent inComponent, IHtSchedulerModel inMockModel, IAhtWorker inMockWorker, IHtCandidateMove inMockOngoingMove, IAhtWaypoint inMockPlannedDestination) {
        EasyMock.expect(inMockModel.isCarryingTwin(WORKER_GKEY)).andReturn(false).times(0, 1);
        inComponent.getOngoingMoveForItv(WORKER_GKEY);
        EasyMock.expectLastCall().andReturn(inMockOngoingMove).times(0, 1);
    }

    private static void mockDeliveryDetails(StraddleScheduleToBusyEligibilityComponent inComponent, IHtSchedulerModel inMockModel, boolean inIsItvEnrouteOrAtDestination) {
        // Must be called before the model is replayed; the model answers the en-route check for
        // WORKER_GKEY with the given flag on any number of calls.
        EasyMock.expect(inMockModel.isItvEnrouteOrAtDestination(WORKER_GKEY)).andReturn(inIsItvEnrouteOrAtDestination).anyTimes();

    }

    private static void addModelToComponent(StraddleScheduleToBusyEligibilityComponent inComponent, IHtSchedulerModel inModel) {
        // A new context is built on each call, so attaching a model replaces any context set
        // earlier.
        IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
        context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, inModel);
        inComponent.setContext(context);
    }

    /**
     * WORKER_GKEY is the key that all worker mocks return and that every model expectation is
     * keyed on.
     */
    private static final Long WORKER_GKEY = 1L;
    private static final Long WI_GKEY = 2L;
    private static final String WORKER_NAME = "SC";

}
