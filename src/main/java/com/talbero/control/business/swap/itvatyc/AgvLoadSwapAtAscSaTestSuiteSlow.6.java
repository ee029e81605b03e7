package com.talbero.control.business.swap.itvatyc;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.StackBlock;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Slow tests for swapping AGV load moves at an ASC. Each test drives one swap through ECS cancel
 * replies and dispatcher runs, checking the CheSwap status and the yard slots the ASC work
 * instructions end up with.
 */
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase  {

	/**
	 * Dispatch config used by the strategy below. It takes the swap timeout from
	 * _swapTimeoutSeconds and returns true for swaps on ASC-initiated moves and on twin moves, so
	 * those paths are allowed.
	 */
	protected class CheDispatchConfigProviderOverride extends TestCheDispatchConfigurationProvider {
		@Override
		public int getAgvLoadSwapAtAscTimeoutSeconds(){
			return _swapTimeoutSeconds ;
		}

		@Override
		public boolean isAgvLoadSwapForAscInitiatedMoveAllowed() {
			return true;
		}

		@Override
		public boolean isAgvLoadSwapAtAscWithTwinAllowed() {
			return true;
		}
	}

	protected WorkInstruction _swapTriggerSingleWi;
	protected WorkInstruction _swapTriggerTwinWi1;
	protected WorkInstruction _swapTriggerTwinWi2;

	protected WorkInstruction _swapVictimSingleWi;
	protected WorkInstruction _swapVictimTwinWi1;
	protected WorkInstruction _swapVictimTwinWi2;

	protected static Che _aht01;

	// Initiate a successful swap, cancel both old AGV moves, and then ensure that the ASC scheduler keeps the
	// trigger move ahead of the victim's move in the move sequence.
	public void testAscMoveAfterOldAgvMovesAreCanceled() throws Exception {
		// Both the FROM and TO cancels must be accepted before the dispatcher run. Only then can
		// the swap reach ACCEPTED.
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		//The swap is accepted and both new AGV work assignments are pending dispatch
		sessionForYard1111().invokeRunnable(() -> {
			assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
			assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
			assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		}).throwIfError();

		// The block key is returned as a plain long so the scheduler can run outside this session.
		// Results are then read back in a new session.
		long blockGkey = (Long) sessionForYard1111().invokeCallable(() -> {
			//Find the ASC move that was added for our WA
			//Set one of the ASC jobsteps to have an earlier start time than the other, find our move and verify it is still not initiated [PROVES SETUP]
			AscMove moveBefore = AscTestUtils.getAscMoveManager().findMoveByWorkAssignment(activeSwap.getCswRelatedCheNewWa().getWorkassignmentGkey());
			assertFalse("expecting ASC move to be non-initiated", moveBefore.isInitiated());

			List<JobStepProjection> jspsForToWa = JobStepProjection.findJobStepProjection(activeSwap.getCswToCheNewWa().getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			jspsForToWa.get(0).updateStartTime(new Date());
			List<JobStepProjection> jspsForFromWa = JobStepProjection.findJobStepProjection(activeSwap.getCswFromCheNewWa().getWorkassignmentGkey(), CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			// The FROM job step starts 5 minutes (300,000 ms) after the TO job step, so the two
			// start times differ when the scheduler sequences the moves.
			jspsForFromWa.get(0).updateStartTime(new Date(new Date().getTime() + TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES)));
			return StackBlock.findStackBlock("01ASC").getPrimaryKey();
		}).getResult();

		//Run the ASC scheduler on the block
		AscSchedulerTestResults results = ControlTestUtils.runAscScheduler(getTestUserContextAtYrd1111(), blockGkey);

		//Compare the sequence of the trigger and victim moves to verify the trigger move is still first
		sessionForYard1111().invokeRunnable(() -> {
			// Refresh both WIs so they show what the scheduler wrote, not state cached from
			// earlier sessions.
			_hibernateApi.refresh(_swapTriggerSingleWi);
			_hibernateApi.refresh(_swapVictimSingleWi);
			Collection<IAscMove> moves =  results.getResultsModel().getMoves().getCollection();
			WorkInstruction.hydrate(_swapTriggerSingleWi.getWiGkey());
			// Moves are matched by unit ID. get() throws NoSuchElementException if the scheduler
			// produced no move for the unit.
			IAscMove move1 = moves.stream().filter(m -> m.getUnit().getUnitId().equals(_swapTriggerSingleWi.getWiUfv().getUfvUnit().getUnitId())).findFirst().get();
			WorkInstruction.hydrate(_swapVictimSingleWi.getWiGkey());
			IAscMove move2 = moves.stream().filter(m -> m.getUnit().getUnitId().equals(_swapVictimSingleWi.getWiUfv().getUfvUnit().getUnitId())).findFirst().get();
			assertFalse("expecting ASC move to still be non-initiated", move1.isAscInitiatedMove());
			assertFalse("expecting ASC move to still be non-initiated", move2.isAscInitiatedMove());
			// A lower assigned sequence is worked earlier, so the trigger move must be strictly
			// ahead of the victim's move.
			assertTrue("incorrect move sequence", move1.getAssignedSequence() < move2.getAssignedSequence());
		}).throwIfError();

	}

	// Verify that if a successful swap is accepted by the ECS, the AGVs can be dispatched before the ASC,
	// and that a further dispatcher run does not change the swapped ASC positions
	public void testSuccessfulSingleToTwinSwap() throws BizViolation {
		// Send out the request and auto-respond with "success" cancels for the ITVs
		CheSwap activeSwap = initiateSingleToTwinSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		// Only the FROM cancel has been accepted at this point, so the swap is expected to stay
		// REQUESTED.
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//Initiated Swap should wait for an additional cancel on the TO AGV
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the TO cancel
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		endHibernate();

		//Dispatch an ITV and Rerun the Dispatcher.  The ASC should be waiting
		runCheDispatcherAgvDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		// Once the AGVs are dispatched, both new work assignments report UNKNOWN instead of
		// PENDING_DISPATCH.
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimTwinWi1);
		assertEquals("dispatched to a different ITV", activeSwap.getCswFromCheNewWa(), _swapVictimTwinWi1.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimTwinWi2);
		assertEquals("dispatched to a different ITV", activeSwap.getCswFromCheNewWa(), _swapVictimTwinWi2.getWiItvWorkAssignment());

		//Get the ASC moves and verify the position that each ASC move took.  This should match the ITV's WI positions
		WorkInstruction ascWi1 = _swapTriggerSingleWi.getPreviousWorkInstruction();
		WorkInstruction ascWi21 = _swapVictimTwinWi1.getPreviousWorkInstruction();
		WorkInstruction ascWi22 = _swapVictimTwinWi2.getPreviousWorkInstruction();
		endHibernate();
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");

		//Now try to run the dispatcher with the opportunity to dispatch the AGVs.  They are already dispatched so this call should do nothing
		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		// Precondition: the related CHE must be IDLE before it is forced into a bad job step.
		assertEquals(CheJobStepStateEnum.IDLE, activeSwap.getCswRelatedChe().getCheJobStepStateEnum());
		//Run the dispatcher while the related CHE is in a bad job step, then restore it
		activeSwap.getCswRelatedChe().setCheJobStepStateEnum(CheJobStepStateEnum.BADJOBSTEP);
		getCheDispatchSolveStrategy(new CheDispatchConfigProviderOverride()).executeStrategy();
		activeSwap.getCswRelatedChe().setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);

		endHibernate();
		// The slots must match the ones checked before the extra dispatcher run.
		assertWiPositionSlot(ascWi1, "010415.1");
		assertWiPositionSlot(ascWi21, "010411.1");
		assertWiPositionSlot(ascWi22, "010431.1");
		//Dispatch the ASC now that the AGVs are dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);
	}

	public void testSuccessfulSingleToParkedAgvSwap() throws BizViolation {
		// Send out the request and auto-respond with "success" cancels for the ITVs
		CheSwap activeSwap = initiateSingleToParkedAgvSwap();
		requestSwapFromEcs(activeSwap);
		// A parked AGV has no active TO work assignment, so only the FROM cancel is outstanding.
		// This first run must leave the swap REQUESTED.
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//No Active TO CHE so swap is waiting on FROM CHE
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the FROM cancel
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa()); // not required when no active from AGV
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		endHibernate();

		// The ASC is dispatched before any AGV, so it must not get an active work assignment yet.
		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		//Dispatch an ITV and Rerun the Dispatcher.  The ASC should dispatch
		runCheDispatcherAgvDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());
		// Slot 010413.1 with basic length 20 is where the trigger's ASC move is expected to go
		// after the swap.
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1",null, EquipBasicLengthEnum.BASIC20, true);

		//Get the ASC moves and verify the position that each ASC move took.
		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(), triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + _swapTriggerSingleWi.describeWi() + " + " + triggerSinglePrevWi.describeWi(),
			triggerSinglePrevWi.getWiToPosition()
				.isSamePosition(tp2));
		endHibernate();
		//Dispatch the ASC now that the AGV is dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);
	}

	public void testSuccessfulTwinToParkedAgvSwap() throws BizViolation {
		// Send out the request and auto-respond with "success" cancels for the ITVs
		CheSwap activeSwap = initiateTwinToParkedAgvSwap();
		requestSwapFromEcs(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//No Active TO CHE so swap is waiting on FROM CHE
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the FROM cancel
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		// The try/finally ends the session even when an assertion fails, so a failure does not
		// leak an open session into later steps.
		try {
			assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
			assertNull(activeSwap.getCswFromCheNewWa()); // not required when no active from AGV
			assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		//Dispatch the ITV and Rerun the Dispatcher.  The ASC should dispatch
		runCheDispatcherAgvDispatch(activeSwap);

		WorkInstruction ascWi1;
		WorkInstruction ascWi2;
		startHibernateAtYard1111();
		try {
			// Must reread CSW, since old tx may not have known about new status.
			CheSwap swap = CheSwap.hydrate(activeSwap.getPrimaryKey());

			assertCheSwapStatus(swap, CheSwapStatusEnum.ACCEPTED);
			assertEquals(WaStatusEnum.UNKNOWN, swap.getCswToCheNewWa().getWorkassignmentStatusEnum());
			WorkInstruction twinWi1 = WorkInstruction.hydrate(_swapTriggerTwinWi1.getWiGkey());
			WorkInstruction twinWi2 = WorkInstruction.hydrate(_swapTriggerTwinWi2.getWiGkey());
			assertEquals("dispatched to a different ITV", swap.getCswToCheNewWa(), twinWi1.getWiItvWorkAssignment());

			//Get the ASC moves and verify the position that each ASC move took.  This should match the ITV's WI positions
			ascWi1 = twinWi1.getPreviousWorkInstruction();
			ascWi2 = twinWi2.getPreviousWorkInstruction();
		} finally {
			endHibernate();
		}
		// Both halves of the twin trigger are expected to go to the same slot, 010413.1.
		assertWiPositionSlot(ascWi1, "010413.1");
		assertWiPositionSlot(ascWi2, "010413.1");
		//Dispatch the ASC now that the AGV is dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);

	}

	/**
	 * Same scenario as the next test, but with no previous ITV work assignment.
	 */
	public void testSuccessfulAscInitTzDeckedSwapToSingleNoPrevItvWa() throws BizViolation {
		// Without a previous ITV work assignment
		implSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa(null);
	}

	/**
	 * Same scenario, but the previous ITV work assignment is REJECTED.
	 */
	public void testSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa() throws BizViolation {
		// With a rejected previous ITV work assignment
		implSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa(WaStatusEnum.REJECTED);
	}

	private void implSuccessfulAscInitTzDeckedSwapToSingleWithPrevItvWa(WaStatusEnum inPrevItvWaStatus)
		throws BizViolation  {

		// set up a successful swap for an ASC initiated, TZ decked move
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(inPrevItvWaStatus);
		requestSwapFromEcs(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		//Swap is waiting on the TO CHE cancel
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		//Respond ok on the TO cancel
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		// This run is keyed on the TO CHE rather than the swap. In this ASC-initiated case only
		// the TO side has a cancel to act on.
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa()); // not set when from DN ASC

		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		//Only the TO CHE's new work assignment belongs to the active swap
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(activeSwap, activeSwap.getCswToCheNewWa());

		endHibernate();

		runCheDispatcherAscDispatch(activeSwap);
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		//Dispatch an ITV and Rerun the Dispatcher.  The ASC should dispatch
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);

		// Still no FROM new work assignment, however the TO AGV is dispatched
		assertNull(activeSwap.getCswFromCheNewWa());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimSingleWi);
		// The victim WI stays on the TO CHE's old work assignment. Only the trigger moves to the
		// new one.
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheOldWa(), _swapVictimSingleWi.getWiItvWorkAssignment());

		// The swap exchanges slots: the trigger's ASC move goes to 010413.1 and the victim's goes
		// to 010411.1.
		LocPosition tp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010411.1", null, EquipBasicLengthEnum.BASIC20, true);
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1", null, EquipBasicLengthEnum.BASIC20, true);

		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(), triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + triggerSinglePrevWi.describeWi() + " to " + tp2,
			triggerSinglePrevWi.getWiToPosition().isSamePosition(tp2));

		WorkInstruction victimSinglePrevWi = _swapVictimSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapVictimSingleWi.describeWi(), victimSinglePrevWi);
		assertTrue("The wi position was not swapped for " + victimSinglePrevWi.describeWi() + " to " + tp1,
			victimSinglePrevWi.getWiToPosition().isSamePosition(tp1));
		endHibernate();

		//Dispatch the ASC now that the AGV is dispatched
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);

		startHibernateAtYard1111();
		// After the ASC dispatch neither TO CHE work assignment belongs to an active swap
		_hibernateApi.refresh(activeSwap);
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheNewWa());

		endHibernate();
	}

	/**
	 * The trigger WI is deleted before any dispatcher run, so the swap reaches its request step
	 * without its related WI.
	 */
	public void testAscInitSwapAbortAtRequestDueToRemovedRelatedWi() throws BizViolation  {

		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);

		startHibernateAtYard1111();
		// The WI must be attached to this session before it can be deleted.
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_hibernateApi.delete(_swapTriggerSingleWi);
		endHibernate();

		// The false flag is the same one passed in the dispatch case below, where the cancel
		// request is expected to fail.
		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	public void testAscInitSwapAbortAtRequestDueToAgvDispatch() throws BizViolation  {
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);

		// Dispatch the existing AHT to the trigger WI
		dispatchAht(_aht01, _swapTriggerSingleWi);

		// With the trigger WI already dispatched, the AGV cancel request is expected to fail
		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

}
