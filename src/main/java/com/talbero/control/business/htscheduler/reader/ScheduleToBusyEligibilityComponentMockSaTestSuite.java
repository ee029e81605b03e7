/*
 * Tests the component that decides which move kinds each scheduler worker may be offered,
 * splitting workers into idle ones and busy ones that are still on an ongoing move. Control runs
 * from doRun to assignEligibleMoveKinds, then per worker into the idle or busy branch; the busy
 * branch checks twins, the ongoing move and the planned destination before choosing waterside,
 * load-only or default kinds. Most tests build an EasyMock partial mock that replaces the next
 * method down, so each test checks one decision step. Expectations must be recorded before replay,
 * and the model must be placed in the component's context before the method under test runs.
 */
package com.talbero.control.business.htscheduler.reader;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.htscheduler.HtSchedulerModel;
import com.talbero.control.business.htscheduler.IHtSchedulerModel;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;
import com.talbero.control.portal.optimization.qc.IQcPowOccupancyStatus;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.spatial.business.model.AbstractBin;

import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.createMockBuilder;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Test suite for {@link ScheduleToBusyEligibilityComponent}
 */
public class ScheduleToBusyEligibilityComponentMockSaTestSuite {

	/**
	 * doRun is expected to do its work through assignEligibleMoveKinds, called exactly once;
	 * verify fails if it is skipped or repeated.
	 */
	@Test
	public void testDoRun()
	{
		// Only assignEligibleMoveKinds is replaced, so doRun itself runs its real code, and
		// calling the mocked method in record state only records an expectation.
		ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("assignEligibleMoveKinds")
						.createMock();

		inComponent.assignEligibleMoveKinds();
		expectLastCall().once();

		replay(inComponent);

		inComponent.doRun();

		verify(inComponent);
	}

	/**
	 * A freshly built model has no workers, so shouldRun must report false.
	 */
	@Test
	public void testShouldNotRun()
	{
		final IHtSchedulerModel inModel = new HtSchedulerModel(1L, new Date());
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();

		addModelToComponent(inComponent, inModel);

		assertFalse("Component should not run when no workers available", inComponent.shouldRun());
	}

	/**
	 * Adding a single worker is enough to make shouldRun true; the worker mock is never replayed
	 * because shouldRun is not expected to call it.
	 */
	@Test
	public void testShouldRun()
	{
		final IHtSchedulerModel inModel = new HtSchedulerModel(1L, new Date());
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();

		final IAhtWorker inMockWorker = createMock(IAhtWorker.class);

		inModel.addWorker(WORKER_GKEY, inMockWorker);

		addModelToComponent(inComponent, inModel);

		assertTrue("Component should not run when no workers available", inComponent.shouldRun());
	}

	/**
	 * The worker is added without any ongoing-move entry, so assignEligibleMoveKinds must take the
	 * idle branch and call the idle handler once with that worker.
	 */
	@Test
	public void testIdleAssignEligibleMoveKinds()
	{
		final IHtSchedulerModel inModel = new HtSchedulerModel(1L, new Date());
		final IAhtWorker inMockWorker = createMockWorker();

		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("assignEligibleMoveKindsForIdleWorker")
						.createMock();

		inComponent.assignEligibleMoveKindsForIdleWorker(inMockWorker);
		expectLastCall().once();

		replay(inMockWorker, inComponent);

		// The worker is added after replay; this works because the model is a real
		// HtSchedulerModel, not a mock, so replay state does not apply to it.
		inModel.addWorker(WORKER_GKEY, inMockWorker);

		addModelToComponent(inComponent, inModel);

		inComponent.assignEligibleMoveKinds();

		verify(inMockWorker, inComponent);
	}

	/**
	 * An ongoing-move entry keyed by the worker's gkey turns the same worker into a busy one, so
	 * the busy handler is expected instead of the idle one.
	 */
	@Test
	public void testBusyAssignEligibleMoveKinds()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("assignEligibleMoveKindsForBusyWorker")
						.createMock();

		final IHtSchedulerModel inModel = new HtSchedulerModel(1L, new Date());
		final IAhtWorker inMockWorker = createMockWorker();

		inComponent.assignEligibleMoveKindsForBusyWorker(inMockWorker);
		expectLastCall().once();

		// Only the worker is replayed and verified here, so the check is that no unexpected worker
		// call occurs while the busy branch is chosen.
		replay(inMockWorker);

		inModel.addWorker(WORKER_GKEY, inMockWorker);
		inModel.addOngoingMoveWaMap(ImmutableMap.of(WORKER_GKEY, 1L));

		addModelToComponent(inComponent, inModel);

		inComponent.assignEligibleMoveKinds();

		verify(inMockWorker);
	}

	/**
	 * The idle handler is expected to hand the worker straight to assignIdleMoveKinds.
	 */
	@Test
	public void testAssignEligibleMoveKindsForIdleWorker()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("assignIdleMoveKinds")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();

		inComponent.assignIdleMoveKinds(inMockWorker);
		expectLastCall().once();

		replay(inComponent);

		inComponent.assignEligibleMoveKindsForIdleWorker(inMockWorker);

		verify(inComponent);
	}

	/**
	 * The model reports a twin load and the twin check returns false. The worker mock only allows
	 * gkey and name lookups, so any attempt to set move kinds on it would fail the test; this
	 * proves no kinds are assigned.
	 */
	@Test
	public void testDoNotAssignWorkerCarryingTwins()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("isTwinDeliveryEligibleForScheduleToBusy")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);

		// once() also requires the carrying-twin query to be made exactly one time before the twin
		// eligibility check.
		expect(inMockModel.isCarryingTwin(WORKER_GKEY)).andReturn(true).once();

		inComponent.isTwinDeliveryEligibleForScheduleToBusy(WORKER_GKEY, WORKER_NAME);
		expectLastCall().andReturn(false).once();

		replay(inMockWorker, inMockModel, inComponent);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignEligibleMoveKindsForBusyWorker(inMockWorker);

		verify(inMockWorker, inMockModel, inComponent);
	}

	/**
	 * Not carrying a twin leads to the ongoing-move lookup; a null result must end processing with
	 * no further calls on the worker or the model.
	 */
	@Test
	public void testDoNotAssignWhenNoOngoingWiFound()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("getOngoingMoveForItv")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);

		expect(inMockModel.isCarryingTwin(WORKER_GKEY)).andReturn(false).once();

		inComponent.getOngoingMoveForItv(WORKER_GKEY);
		expectLastCall().andReturn(null).once();

		replay(inMockWorker, inMockModel, inComponent);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignEligibleMoveKindsForBusyWorker(inMockWorker);

		verify(inMockWorker, inMockModel, inComponent);
	}

	/**
	 * With an ongoing move found but a null planned destination, processing must stop. The
	 * destination-based step is left real here, so reaching it would hit the model mock with no
	 * recorded calls and fail.
	 */
	@Test
	public void testDoNotAssignMoveKindsWhenPlannedDestinationNull()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("getOngoingMoveForItv")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockOngoingMove = createMockMove();

		expect(inMockWorker.getPlannedDestination()).andReturn(null).once();

		mockBusyWorker(inComponent, inMockModel, inMockWorker, inMockOngoingMove, null);

		replay(inMockWorker, inMockModel, inComponent, inMockOngoingMove);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignEligibleMoveKindsForBusyWorker(inMockWorker);

		verify(inMockWorker, inMockModel, inComponent, inMockOngoingMove);
	}

	/**
	 * When both the ongoing move and the planned destination exist, the busy handler must pass the
	 * worker and its ongoing move to the destination-based step.
	 */
	@Test
	public void testAssignMoveKindsWhenWorkerJobAndDestinationAreValid()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("getOngoingMoveForItv")
						.addMockedMethod("assignMoveKindsForBusyWorkerBasedOnDestination")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockOngoingMove = createMockMove();
		final IAhtWaypoint inMockPlannedDestination = createMock(IAhtWaypoint.class);

		mockBusyWorker(inComponent, inMockModel, inMockWorker, inMockOngoingMove, inMockPlannedDestination);

		// Calling a mocked void method in record state with no expectLastCall still records one
		// expected call by EasyMock's default.
		inComponent.assignMoveKindsForBusyWorkerBasedOnDestination(inMockWorker, inMockOngoingMove);

		replay(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignEligibleMoveKindsForBusyWorker(inMockWorker);

		verify(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);
	}

	/**
	 * All four destination flags are true, so the test expects the waterside handler to receive
	 * (worker, true, true), the asynchronous-TP flag followed by the ASC-dispatched flag, in the
	 * order the other waterside tests use them.
	 */
	@Test
	public void testAssignMoveKindsWhenDeliveringToWaterside()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("isWatersideOrCantilever")
						.addMockedMethod("isAsynchronousTp")
						.addMockedMethod("isAscDispatchedToCollectFromItv")
						.addMockedMethod("assignEligibleMoveKindsForWorkerDeliveringToWaterside")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockOngoingMove = createMockMove();
		final IAhtWaypoint inMockPlannedDestination = createMock(IAhtWaypoint.class);

		// anyTimes lets the component read the planned destination as often as it needs without
		// that count being part of the check.
		expect(inMockWorker.getPlannedDestination()).andReturn(inMockPlannedDestination).anyTimes();

		mockDeliveryDetails(inComponent, inMockModel, inMockOngoingMove, inMockPlannedDestination,
				true, true, true, true);

		inComponent.assignEligibleMoveKindsForWorkerDeliveringToWaterside(inMockWorker, true, true);
		expectLastCall().once();

		replay(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignMoveKindsForBusyWorkerBasedOnDestination(inMockWorker, inMockOngoingMove);

		verify(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);
	}

	/**
	 * Destination is neither waterside nor asynchronous, the vehicle is en route and no ASC is
	 * dispatched. Because the ongoing move is a vessel load and the QC is expected to pick it, the
	 * worker must get the default move kinds.
	 */
	@Test
	public void testAssignAllMoveKindsWhenDeliveringLoad()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("isWatersideOrCantilever")
						.addMockedMethod("isAsynchronousTp")
						.addMockedMethod("isAscDispatchedToCollectFromItv")
						.addMockedMethod("isQcExpectedToPickOngoingLoad")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockOngoingMove = createMockMove();
		final IAhtWaypoint inMockPlannedDestination = createMock(IAhtWaypoint.class);

		expect(inMockWorker.getPlannedDestination()).andReturn(inMockPlannedDestination).anyTimes();

		mockDeliveryDetails(inComponent, inMockModel, inMockOngoingMove, inMockPlannedDestination,
				false, false, true, false);

		expect(inMockOngoingMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();
		inComponent.isQcExpectedToPickOngoingLoad(WI_GKEY);
		expectLastCall().andReturn(true).once();

		// assignDefaultEligibleMoveKinds is not in the mocked-method list, so this call runs real
		// code in record state instead of only recording an expectation.
		inComponent.assignDefaultEligibleMoveKinds(inMockWorker);
		expectLastCall().once();

		replay(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignMoveKindsForBusyWorkerBasedOnDestination(inMockWorker, inMockOngoingMove);

		verify(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);
	}

	/**
	 * Same flags and vessel-load move as the previous test, but the QC is not expected to pick the
	 * load. The component must then log ineligibility, passing the four flags in the order
	 * mockDeliveryDetails takes them: false, false, true, false.
	 */
	@Test
	public void testBusyWorkerNotEligible()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("isWatersideOrCantilever")
						.addMockedMethod("isAsynchronousTp")
						.addMockedMethod("isAscDispatchedToCollectFromItv")
						.addMockedMethod("isQcExpectedToPickOngoingLoad")
						.addMockedMethod("logWorkerNotEligible")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockOngoingMove = createMockMove();
		final IAhtWaypoint inMockPlannedDestination = createMock(IAhtWaypoint.class);

		expect(inMockWorker.getPlannedDestination()).andReturn(inMockPlannedDestination).anyTimes();

		mockDeliveryDetails(inComponent, inMockModel, inMockOngoingMove, inMockPlannedDestination,
				false, false, true, false);

		expect(inMockOngoingMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();

		inComponent.isQcExpectedToPickOngoingLoad(WI_GKEY);
		expectLastCall().andReturn(false).once();

		inComponent.logWorkerNotEligible(inMockWorker, inMockOngoingMove, false, false, true, false);
		expectLastCall().once();

		replay(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);

		addModelToComponent(inComponent, inMockModel);

		inComponent.assignMoveKindsForBusyWorkerBasedOnDestination(inMockWorker, inMockOngoingMove);

		verify(inMockWorker, inMockModel, inComponent, inMockOngoingMove, inMockPlannedDestination);
	}

	/**
	 * Arguments (true, false) stand for an asynchronous TP with no ASC dispatched; a worker whose
	 * CHE cannot lift must get no move kinds, and the strict worker mock rejects any setter call.
	 */
	@Test
	public void testNoMoveKindsWhenDeliveringToAsynchronousTpWithoutLiftCapability()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IAhtWorker inMockWorker = createMockWorker();

		expect(inMockWorker.isCheLiftCapable()).andReturn(false).once();

		replay(inMockWorker);

		inComponent.assignEligibleMoveKindsForWorkerDeliveringToWaterside(inMockWorker, true, false);

		verify(inMockWorker);
	}

	/**
	 * In the same (true, false) case a lift-capable worker is expected to get the default move
	 * kinds.
	 */
	@Test
	public void testAssignAllMoveKindsWhenDeliveringToAsynchronousTp()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("assignIdleMoveKinds")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();

		expect(inMockWorker.isCheLiftCapable()).andReturn(true).once();
		inComponent.assignDefaultEligibleMoveKinds(inMockWorker);
		expectLastCall().once();

		replay(inMockWorker, inComponent);

		inComponent.assignEligibleMoveKindsForWorkerDeliveringToWaterside(inMockWorker, true, false);

		verify(inMockWorker, inComponent);
	}

	/**
	 * Arguments (false, true) stand for a synchronous TP with an ASC dispatched, which must limit
	 * the worker to the load move kind alone; lift capability is not consulted, since the worker
	 * mock has no expectation for it.
	 */
	@Test
	public void testAssignLoadMovesWhenDeliveringToSynchronousTpAndAscIsDispatched()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("assignLoadMoveKind")
						.createMock();

		final IAhtWorker inMockWorker = createMockWorker();

		inComponent.assignLoadMoveKind(inMockWorker);
		expectLastCall().once();

		replay(inMockWorker, inComponent);

		inComponent.assignEligibleMoveKindsForWorkerDeliveringToWaterside(inMockWorker, false, true);

		verify(inMockWorker, inComponent);
	}

	/**
	 * An empty list of ongoing work instructions must make twin delivery ineligible.
	 */
	@Test
	public void testTwinDeliveryNotEligibleIfOngoingWiMissing()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);

		expect(inMockModel.getOngoingWorkInstructions(WORKER_GKEY))
				.andReturn(ImmutableList.of())
				.once();

		replay(inMockModel);

		addModelToComponent(inComponent, inMockModel);

		assertFalse("Not eligible if ongoing wi not found",
				inComponent.isTwinDeliveryEligibleForScheduleToBusy(WORKER_GKEY, WORKER_NAME));

		verify(inMockModel);
	}

	/**
	 * One ongoing instruction whose kind is a vessel load is enough for eligibility; no TP
	 * comparison is expected with a single move.
	 */
	@Test
	public void testTwinLoadEligibleForScheduleToBusy()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockMove = createMock(IHtCandidateMove.class);

		expect(inMockModel.getOngoingWorkInstructions(WORKER_GKEY))
				.andReturn(ImmutableList.of(inMockMove))
				.once();

		expect(inMockMove.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslLoad).once();

		replay(inMockModel, inMockMove);

		addModelToComponent(inComponent, inMockModel);

		assertTrue("Load move should be eligible",
				inComponent.isTwinDeliveryEligibleForScheduleToBusy(WORKER_GKEY, WORKER_NAME));

		verify(inMockModel, inMockMove);
	}

	/**
	 * With two ongoing moves, only the first move's kind is read; the second mock has no kind
	 * expectation and would fail if asked. For a discharge, the result is the negation of
	 * isTwinDeliveryToDifferentTp, so true here gives false.
	 */
	@Test
	public void testTwinsDeliveredToDifferentTpsNotEligibleForScheduleToBusy()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("isTwinDeliveryToDifferentTp")
						.createMock();

		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockMove1 = createMock(IHtCandidateMove.class);
		final IHtCandidateMove inMockMove2 = createMock(IHtCandidateMove.class);

		expect(inMockModel.getOngoingWorkInstructions(WORKER_GKEY))
				.andReturn(ImmutableList.of(inMockMove1, inMockMove2))
				.once();

		expect(inMockMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).once();

		inComponent.isTwinDeliveryToDifferentTp(inMockMove1, inMockMove2);
		expectLastCall().andReturn(true).once();

		replay(inComponent, inMockModel, inMockMove1, inMockMove2);

		addModelToComponent(inComponent, inMockModel);

		assertFalse("Worker delivering to separate TPs is ineligible",
				inComponent.isTwinDeliveryEligibleForScheduleToBusy(WORKER_GKEY, WORKER_NAME));

		verify(inComponent, inMockModel, inMockMove1, inMockMove2);
	}

	/**
	 * Mirror of the previous test: the TP check returns false, so twins going to the same TP are
	 * eligible.
	 */
	@Test
	public void testTwinsDeliveredToSameTpEligibleForScheduleToBusy()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("isTwinDeliveryToDifferentTp")
						.createMock();

		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IHtCandidateMove inMockMove1 = createMock(IHtCandidateMove.class);
		final IHtCandidateMove inMockMove2 = createMock(IHtCandidateMove.class);

		expect(inMockModel.getOngoingWorkInstructions(WORKER_GKEY))
				.andReturn(ImmutableList.of(inMockMove1, inMockMove2))
				.once();

		expect(inMockMove1.getWiMoveKind()).andReturn(WiMoveKindEnum.VeslDisch).once();

		inComponent.isTwinDeliveryToDifferentTp(inMockMove1, inMockMove2);
		expectLastCall().andReturn(false).once();

		replay(inComponent, inMockModel, inMockMove1, inMockMove2);

		addModelToComponent(inComponent, inMockModel);

		assertTrue("Worker delivering twins to same TP is eligible",
				inComponent.isTwinDeliveryEligibleForScheduleToBusy(WORKER_GKEY, WORKER_NAME));

		verify(inComponent, inMockModel, inMockMove1, inMockMove2);
	}

	/**
	 * Each move's to-position bin gkey (1 and 2 here) is resolved to a bin. The two bins are then
	 * passed in move order to shouldAhtMoveBetweenPositions, whose true answer becomes the result.
	 */
	@Test
	public void testIsTwinDeliveryToDifferentTp()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("getBin")
						.addMockedMethod("shouldAhtMoveBetweenPositions")
						.createMock();

		final IHtCandidateMove inMockMove1 = createMock(IHtCandidateMove.class);
		final IHtCandidateMove inMockMove2 = createMock(IHtCandidateMove.class);
		final AbstractBin inMockBin1 = createMock(AbstractBin.class);
		final AbstractBin inMockBin2 = createMock(AbstractBin.class);

		// Distinct gkeys make sure each move's bin lookup is matched to its own recorded return
		// value.
		final Long inBinGkey1 = 1L;
		final Long inBinGkey2 = 2L;

		expect(inMockMove1.getWiToPositionBinGkey()).andReturn(inBinGkey1).once();
		expect(inMockMove2.getWiToPositionBinGkey()).andReturn(inBinGkey2).once();

		inComponent.getBin(inBinGkey1);
		expectLastCall().andReturn(inMockBin1).once();

		inComponent.getBin(inBinGkey2);
		expectLastCall().andReturn(inMockBin2).once();

		inComponent.shouldAhtMoveBetweenPositions(inMockBin1, inMockBin2);
		expectLastCall().andReturn(true).once();

		replay(inComponent, inMockMove1, inMockMove2, inMockBin1, inMockBin2);

		assertTrue("Twin delivery should be to different TP",
				inComponent.isTwinDeliveryToDifferentTp(inMockMove1, inMockMove2));

		verify(inComponent, inMockMove1, inMockMove2, inMockBin1, inMockBin2);
	}


	/**
	 * The QC check fails early when no POW can be resolved for the instruction; getPowStatus must
	 * not be called, as the strict model mock would reject it.
	 */
	@Test
	public void testIsQcExpectedToPickOngoingLoadNullPow()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);

		expect(inMockModel.resolvePowForWi(WI_GKEY)).andReturn(null).once();

		replay(inMockModel);

		addModelToComponent(inComponent, inMockModel);

		assertFalse("Null pow means QC is not expected to pick load",
				inComponent.isQcExpectedToPickOngoingLoad(WI_GKEY));

		verify(inMockModel);
	}

	/**
	 * A resolved POW whose status is null also yields false without reading any status fields.
	 */
	@Test
	public void testIsQcExpectedToPickOngoingLoadNoPowStatus()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);

		final Long inPowGkey = 1L;

		expect(inMockModel.resolvePowForWi(WI_GKEY)).andReturn(inPowGkey).once();
		expect(inMockModel.getPowStatus(inPowGkey)).andReturn(null).once();

		replay(inMockModel);

		addModelToComponent(inComponent, inMockModel);

		assertFalse("Missing pow status means QC is not expected to pick load",
				inComponent.isQcExpectedToPickOngoingLoad(WI_GKEY));

		verify(inMockModel);
	}

	/**
	 * An active QC with an available portal trolley yields true; both status methods are expected
	 * exactly once.
	 */
	@Test
	public void testQcExpectedToPickOngoingLoad()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);
		final IQcPowOccupancyStatus inMockStatus = createMock(IQcPowOccupancyStatus.class);

		final Long inPowGkey = 1L;

		expect(inMockModel.resolvePowForWi(WI_GKEY)).andReturn(inPowGkey).once();
		expect(inMockModel.getPowStatus(inPowGkey)).andReturn(inMockStatus).once();

		expect(inMockStatus.isQcDeemedToBeActive()).andReturn(true).once();
		expect(inMockStatus.isPortalTrolleyAvailable()).andReturn(true).once();

		replay(inMockModel, inMockStatus);

		addModelToComponent(inComponent, inMockModel);

		assertTrue("Active QC should be expected to pick load",
				inComponent.isQcExpectedToPickOngoingLoad(WI_GKEY));

		verify(inMockModel, inMockStatus);
	}

	/**
	 * The ASC-dispatched check is expected to use the model's isAscDispatched answer for the
	 * instruction key.
	 */
	@Test
	public void testIsAscDispatchedToCollectFromItv()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();

		final IHtSchedulerModel inMockModel = createMock(IHtSchedulerModel.class);

		expect(inMockModel.isAscDispatched(WI_GKEY)).andReturn(true).once();

		replay(inMockModel);

		addModelToComponent(inComponent, inMockModel);

		assertTrue("isAscDispatchedToCollectFromItv should return true",
				inComponent.isAscDispatchedToCollectFromItv(WI_GKEY));

		verify(inMockModel);
	}

	/**
	 * assignLoadMoveKind must set a list holding only VeslLoad; EasyMock compares the argument
	 * with equals, so order and size both matter.
	 */
	@Test
	public void testAssignLoadMoveKind()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();
		final IAhtWorker inMockWorker = createMock(IAhtWorker.class);

		inMockWorker.setEligibleMoveKinds(ImmutableList.of(WiMoveKindEnum.VeslLoad));
		expectLastCall().once();

		replay(inMockWorker);

		inComponent.assignLoadMoveKind(inMockWorker);

		verify(inMockWorker);
	}

	/**
	 * assignIdleMoveKinds is expected to pass the result of getAllMoveKinds unchanged to the
	 * worker; the five-kind list here is only the value the mocked getter returns.
	 */
	@Test
	public void testAssignAllMoveKinds()
	{
		final ScheduleToBusyEligibilityComponent inComponent =
				createMockBuilder(ScheduleToBusyEligibilityComponent.class)
						.addMockedMethod("getAllMoveKinds")
						.createMock();

		final IAhtWorker inMockWorker = createMock(IAhtWorker.class);

		final List<WiMoveKindEnum> inAllMoveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad,
				WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch,
				WiMoveKindEnum.RailLoad);

		inComponent.getAllMoveKinds();
		expectLastCall().andReturn(inAllMoveKinds).once();

		inMockWorker.setEligibleMoveKinds(inAllMoveKinds);
		expectLastCall().once();

		replay(inComponent, inMockWorker);

		inComponent.assignIdleMoveKinds(inMockWorker);

		verify(inComponent, inMockWorker);
	}

	/**
	 * Waterside and cantilever transfer position types count as waterside, while parallel does
	 * not.
	 */
	@Test
	public void testIsWatersideOrCantilever()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();

		final IAhtWaypoint inMockWaypoint1 = createMock(IAhtWaypoint.class);
		final IAhtWaypoint inMockWaypoint2 = createMock(IAhtWaypoint.class);
		final IAhtWaypoint inMockWaypoint3 = createMock(IAhtWaypoint.class);

		expect(inMockWaypoint1.getTransferPositionType()).andReturn(ZoneLocationGroupType.PARALLEL).anyTimes();
		expect(inMockWaypoint2.getTransferPositionType()).andReturn(ZoneLocationGroupType.WATERSIDE).anyTimes();
		expect(inMockWaypoint3.getTransferPositionType()).andReturn(ZoneLocationGroupType.CANTILEVER).anyTimes();

		replay(inMockWaypoint1, inMockWaypoint2, inMockWaypoint3);

		assertFalse("Parallel waypoint should return false",
				inComponent.isWatersideOrCantilever(inMockWaypoint1));
		assertTrue("Waterside waypoint should return true",
				inComponent.isWatersideOrCantilever(inMockWaypoint2));
		assertTrue("Cantilever waypoint should return true",
				inComponent.isWatersideOrCantilever(inMockWaypoint3));

		verify(inMockWaypoint1, inMockWaypoint2, inMockWaypoint3);
	}

	/**
	 * A waypoint counts as asynchronous when its transfer type equals QueueServerClass's
	 * asynchronous type. Each waypoint's type is expected to be read exactly once.
	 */
	@Test
	public void testIsAsynchronousTp()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();

		final IAhtWaypoint inMockWaypoint1 = createMock(IAhtWaypoint.class);
		final IAhtWaypoint inMockWaypoint2 = createMock(IAhtWaypoint.class);

		expect(inMockWaypoint1.getTransferType())
				.andReturn(QueueServerClass.getSynchronousTransferType())
				.once();
		expect(inMockWaypoint2.getTransferType())
				.andReturn(QueueServerClass.getAsynchronousTransferType())
				.once();

		replay(inMockWaypoint1, inMockWaypoint2);

		assertTrue("Should return true when waypoint is asynchronous",
				inComponent.isAsynchronousTp(inMockWaypoint2));
		assertFalse("Should return flase when waypoint is synchronous",
				inComponent.isAsynchronousTp(inMockWaypoint1));

		verify(inMockWaypoint1, inMockWaypoint2);
	}

	/**
	 * assertEquals on lists also checks order, so the defaults must be exactly VeslLoad,
	 * VeslDisch, YardMove in that sequence.
	 */
	@Test
	public void testGetDefaultEligibleMoveKinds()
	{
		final ScheduleToBusyEligibilityComponent inComponent = new ScheduleToBusyEligibilityComponent();

		final List<WiMoveKindEnum> insDefaultMoveKinds = ImmutableList.of(WiMoveKindEnum.VeslLoad,
				WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove);

		assertEquals("Default move kinds should match expected", insDefaultMoveKinds, inComponent.getDefaultEligibleMoveKinds());
	}


	/**
	 * Gkey and name lookups are allowed any number of times, so tests can verify the worker while
	 * checking only the calls they record themselves.
	 */
	private IAhtWorker createMockWorker()
	{
		final IAhtWorker outMockWorker = createMock(IAhtWorker.class);

		expect(outMockWorker.getGkey()).andReturn(WORKER_GKEY).anyTimes();
		expect(outMockWorker.getNameKey()).andReturn(WORKER_NAME).anyTimes();

		return outMockWorker;
	}

	/**
	 * The move's instruction gkey is fixed to WI_GKEY so component expectations keyed by
	 * instruction, such as the ASC and QC checks, match it.
	 */
	private IHtCandidateMove createMockMove()
	{
		final IHtCandidateMove outMove = createMock(IHtCandidateMove.class);

		expect(outMove.getWiGkey()).andReturn(WI_GKEY).anyTimes();

		return outMove;
	}

	/**
	 * Records the usual busy-worker path: no twin load, then the ongoing-move lookup returns the
	 * given move. The worker and destination parameters are not used here, so each caller sets up
	 * the planned destination itself.
	 */
	private void mockBusyWorker(final ScheduleToBusyEligibilityComponent inComponent,
								final IHtSchedulerModel inMockModel,
								final IAhtWorker inMockWorker,
								final IHtCandidateMove inMockOngoingMove,
								final IAhtWaypoint inMockPlannedDestination)
	{
		expect(inMockModel.isCarryingTwin(WORKER_GKEY)).andReturn(false).once();
		inComponent.getOngoingMoveForItv(WORKER_GKEY);
		expectLastCall().andReturn(inMockOngoingMove).once();
	}

	/**
	 * Records one call each for the four facts the destination-based step reads: waterside or
	 * cantilever, asynchronous TP, vehicle en route or at destination, and ASC dispatched. Callers
	 * pass the flags in that order.
	 */
	private void mockDeliveryDetails(final ScheduleToBusyEligibilityComponent inComponent,
									 final IHtSchedulerModel inMockModel,
									 final IHtCandidateMove inMockOngoingMove,
									 final IAhtWaypoint inMockPlannedDestination,
									 final boolean inIsWatersideTp,
									 final boolean inIsDeliveringToAsynchronousTp,
									 final boolean inIsItvEnrouteOrAtDestination,
									 final boolean inIsAscDispatchedToCollectFromAgv)
	{
		inComponent.isWatersideOrCantilever(inMockPlannedDestination);
		expectLastCall().andReturn(inIsWatersideTp).once();

		inComponent.isAsynchronousTp(inMockPlannedDestination);
		expectLastCall().andReturn(inIsDeliveringToAsynchronousTp).once();

		// This fact comes from the model keyed by the worker's gkey, while the ASC check is keyed
		// by the ongoing instruction's gkey.
		expect(inMockModel.isItvEnrouteOrAtDestination(WORKER_GKEY))
				.andReturn(inIsItvEnrouteOrAtDestination)
				.once();

		inComponent.isAscDispatchedToCollectFromItv(WI_GKEY);
		expectLastCall().andReturn(inIsAscDispatchedToCollectFromAgv).once();
	}

	/**
	 * Add Model to Component run context by creating new HtSchedulerDataProviderContext
	 *
	 * @param inComponent Component to run
	 * @param inModel     HtSchedulerModel
	 */
	private void addModelToComponent(final ScheduleToBusyEligibilityComponent inComponent,
									 final IHtSchedulerModel inModel)
	{
		// A fresh context is built for each call, so no model carries over between tests.
		final IHtSchedulerDataProviderContext context = new HtSchedulerDataProviderContext();
		context.putValue(IHtSchedulerDataProviderContext.SCHEDULER_MODEL, inModel);

		inComponent.setContext(context);
	}

	/**
	 * The worker and instruction keys differ so that an expectation recorded against one cannot be
	 * satisfied by a call made with the other.
	 */
	private static final Long WORKER_GKEY = 1L;
	private static final Long WI_GKEY = 2L;
	private static final String WORKER_NAME = "AGV";

}
