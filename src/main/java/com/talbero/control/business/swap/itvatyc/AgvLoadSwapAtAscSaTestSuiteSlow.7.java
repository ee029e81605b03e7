package com.talbero.control.business.swap.itvatyc;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.Date;

public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {

	/**
	 * Inner class so it can read the enclosing test's timeout field; a new instance is passed to
	 * each dispatcher run.
	 */
	protected class CheDispatchConfigProviderOverride extends TestCheDispatchConfigurationProvider {

		// Provide a configurable timeout, so we can test forced timeouts of swaps.
		@Override
		public int getAgvLoadSwapAtAscTimeoutSeconds(){
			// This reads the test's timeout field on every call, so setSwapTimeoutSeconds takes
			// effect on the next dispatcher run without building a new provider.
			return _swapTimeoutSeconds;
		}

		/**
		 * Both allowances return true so the ASC-initiated and twin swap paths in this suite are
		 * not refused by configuration.
		 */
		@Override
		public boolean isAgvLoadSwapForAscInitiatedMoveAllowed() { return true; }

		@Override
		public boolean isAgvLoadSwapAtAscWithTwinAllowed() { return true; }
	}

	protected final AgvTasks _agvTasks = new AgvTasks();
	protected final AscTasks _ascTasks = new AscTasks();

	protected WorkInstruction _swapTriggerSingleWi;
	protected WorkInstruction _swapVictimSingleWi;

	protected static WorkInstruction _wi8;
	protected static WorkInstruction _wi10;

	protected static Che _asc01;

	/**
	 * Swap setup: ASC-initiated TZ-decked single => parked AGV swap.
	 * Expecting the AGV to be dispatched with the trigger wi before the ASC is dispatched.
	 */
	public void testSuccessfulAscInitTzDeckedToParkedAgvSwap() throws BizViolation { 
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToParkedAgvSwap();
	    requestSwapFromEcs(activeSwap, false);
		// Run for the to-che only; this ASC-initiated swap never gets a from-che new wa, as
		// asserted below.
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		// after the accepted cancel the to-che has a new wa pending dispatch, the from-che has none
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa());
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());
		endHibernate();

		// The ASC dispatch runs before the AGV dispatch on purpose, to show the ASC waits until
		// the to-che's new wa is dispatched.
		runCheDispatcherAscDispatch(activeSwap);

		// ASC is not dispatched while the AGV is not yet dispatched
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		// the to-che's new wa is dispatched
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertNull(activeSwap.getCswFromCheNewWa());
		// In this suite a dispatched wa reads UNKNOWN, while one still waiting reads
		// PENDING_DISPATCH.
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		// the trigger wi now belongs to the to-che's new wa
		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(), _swapTriggerSingleWi.getWiItvWorkAssignment());

		// the ASC wi before the trigger wi now goes to the swapped TP
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1", null, EquipBasicLengthEnum.BASIC20, true);

		// The ASC move that feeds the trigger wi is its previous work instruction; its to-position
		// must have moved to the swapped TP.
		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(), triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + triggerSinglePrevWi.describeWi() + " to " + tp2, triggerSinglePrevWi.getWiToPosition().isSamePosition(tp2));
		endHibernate();

		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);
	}

	/**
	 * Swap setup: TP ITV Single => TP ITV Single swap request is ignored by the ECS;
	 * Expecting the swap to be aborted on timeout, the ASC to be dispatched and the container to be loaded onto the from-che.
	 */
	public void testSingleToSingleSwapRequestIgnoredByEcs() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);

		// 1. dispatch asc even though swap request was not accepted
		WorkAssignment ahtWa1 = activeSwap.getCswFromCheOldWa();
		// The AHT arrives at the ASC while the swap is still unaccepted, so the ASC dispatch meets
		// a pending swap.
		arriveAhtAtAscToLoad(ahtWa1, _swapTriggerSingleWi);
		// A negative timeout means the swap's elapsed time always exceeds it, so the next
		// dispatcher run treats the still-unaccepted swap as timed out and aborts it.
		setSwapTimeoutSeconds(-1);

		// The expected message is taken from the swap while it is still active, before the
		// dispatcher run aborts it.
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();
		runCheDispatcherAscDispatch(activeSwap);

		startHibernateAtYard1111();

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);

		WorkAssignment ascWa = getControlFinder().findActiveWorkAssignmentForChe(_asc01);
		assertNotNull("ASC dispatched", ascWa);

		_hibernateApi.refresh(_swapTriggerSingleWi);
		// Ensure the unit picked up is the one the test scenario expected 
		WorkInstruction ascWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		// Checks the ASC picked the move that feeds the trigger wi and not some other move.
		assertEquals(ascWa, ascWi.getWiCheWorkAssignment());

		// Drive wi to completion
		_ascTasks.processAscContainerLifted(ascWa, null, null, new Date());
		assertTrue(ascWi.isBeingCarried());

		_ascTasks.processAscAtTzLaden(ascWa, new Date());
		_ascTasks.processAscContainerLanded(ascWa, null, new Date());
		_ascTasks.processAscOrderCompleted(ascWa, new Date());

		assertTrue(ascWi.isCarryOrPutComplete());

		endHibernate();

		startHibernateAtYard1111();

		// 2. from-che unit is loaded
		_hibernateApi.refresh(ahtWa1)	;
		// After the ASC put completes, the load goes onto the from-che's old wa, as if no swap had
		// been tried.
		_agvTasks.processAhtLoadedAtAsc(ahtWa1, new Date());

		_hibernateApi.refresh(_swapTriggerSingleWi);
		assertTrue(_swapTriggerSingleWi.isBeingCarried()); 
		
		endHibernate();
	}

	/**
	 * If the from-che's wa was marked pending-rejection, the swap should be aborted
	 */
	public void testSwapAbortAtRequestDueToFromCheOldWaStatus() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		WorkAssignment ahtWa1 = activeSwap.getCswFromCheOldWa();
		_hibernateApi.refresh(ahtWa1);
		// PENDING_REJECTION on the from-che's old wa must make the request step abort the swap.
		ahtWa1.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * If the to-che's wa was marked pending-rejection, the swap should be aborted
	 */
	public void testSwapAbortAtRequestDueToToCheOldWaStatus() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		WorkAssignment ahtWa2 = activeSwap.getCswToCheOldWa();
		_hibernateApi.refresh(ahtWa2);
		ahtWa2.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_REJECTION);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * If the from-che's old wa has no WIs assigned, the swap should be aborted.
	 */
	public void testSwapAbortAtRequestDueToNoWisOnFromCheOldWa() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		// Detaching the trigger wi leaves the from-che's old wa with no WIs.
		_swapTriggerSingleWi.updateWiItvWorkAssignment(null);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * Same as the from-che case: the victim wi is detached, leaving the to-che's old wa with no
	 * WIs, and the swap must be aborted at request.
	 */
	public void testSwapAbortAtRequestDueToNoWisOnToCheOldWa() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapVictimSingleWi);
		_swapVictimSingleWi.updateWiItvWorkAssignment(null);
		endHibernate();

		runCheDispatcherRequestAgvCancel(activeSwap, false);
	}

	/**
	 * Test that the swap is aborted when the From TP of the dispatched WI is now blocked. 
	 */
	public void testSwapAbortedOnAgvDispatchIfTpTempBlocked() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		LocPosition blockedTp = _swapTriggerSingleWi.getWiFromPosition();
		// The TP is blocked between the accepted cancel and the AGV dispatch, so only the
		// dispatch-time check can catch it.
		StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), blockedTp.getPosBin(), "Temp-blocked by test");
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();

		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());

		// The new wa stays pending with a DVFAIL message naming the blocked position.
		assertTrue("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails().startsWith("DVFAIL"));
		assertTrue("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails().endsWith("is blocked."));

		// the trigger wi still picks from the blocked TP
		assertTrue(blockedTp.isSamePosition(WorkInstruction.hydrate(_swapTriggerSingleWi.getPrimaryKey()).getWiFromPosition()));

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);
		endHibernate();

		// A plain dispatcher run outside the swap flow; it must now dispatch the new wa and move
		// the trigger wi off the blocked TP.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111(), new CheDispatchConfigProviderOverride());
		// a plain dispatch then dispatches the to-che's new wa away from the blocked TP
		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.UNKNOWN, toCheNewWa.getWorkassignmentStatusEnum());
		assertFalse(blockedTp.isSamePosition(WorkInstruction.hydrate(_swapTriggerSingleWi.getPrimaryKey()).getWiFromPosition()));
		endHibernate();
	}

	/**
	 * Test that the swap is aborted when the To CHE of the dispatched WI has a low battery state
	 */
	public void testSwapAbortedOnAgvDispatchIfBatteryStateRed() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		// A RED battery on the to-che, set after pre-dispatch, must fail the AGV dispatch with a
		// battery DVFAIL and abort the swap.
		activeSwap.getCswToChe().setCheEnergyStateEnum(BatteryStateEnum.RED);
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertTrue("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails().startsWith("DVFAIL:Battery Level Critical"));

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);
		endHibernate();
	}

	/**
	 * Test that the swap is aborted when the To CHE of the dispatched WI is holding a load
	 */
	public void testSwapAbortedOnAgvDispatchIfLaden() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();

		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		// _wi8 is static and may be held from another Hibernate session, so it is re-hydrated by
		// primary key in this one before being changed.
		_wi8 = WorkInstruction.hydrate(_wi8.getPrimaryKey());
		// Marking the carry underway and recording the to-che as the carrying che makes the to-che
		// count as laden when the AGV dispatch runs.
		_wi8.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		getControlManager().updateHistoryChesForCarryOnly(_wi8, activeSwap.getCswToChe());
		// Flushed so the dispatcher run, in its own session, sees the laden state.
		_hibernateApi.flush();
		endHibernate();

		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();

		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());
		// A laden to-che aborts the swap without writing error details, unlike the blocked-TP and
		// battery cases.
		assertNull("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails());
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);

		endHibernate();
	}

	/**
	 * If the trigger single wi is deleted before the accepted cancel is processed, the swap should be aborted
	 */
	public void testAscInitSwapAbortedOnCancelAcceptanceIfRelatedWiRemoved() throws BizViolation {
		// Only the to-che's old wa is cancelled in this ASC-initiated setup.
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		// The trigger wi is deleted before the accepted cancel is processed, so pre-dispatch finds
		// no related wi.
		_hibernateApi.delete(_swapTriggerSingleWi);
		endHibernate();

		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());

		// not supposed to be any error details, only that the swap got aborted 
		assertNull("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails());

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);
		endHibernate();
	}

	/**
	 * If the trigger single wi is deleted after the accepted cancel is processed, the swap should be aborted
	 * when the ASC and AGV are dispatched.
	 */
	public void testAscInitSwapAbortedOnAgvDispatchIfRelatedWiRemoved() throws BizViolation {
		CheSwap activeSwap = initiateAscInitTzDeckedSingleToSingleSwap(WaStatusEnum.REJECTED);
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		_hibernateApi.delete(_swapTriggerSingleWi);
		endHibernate();

		// test that the handler can handle the lack of wi upon ASC dispatch correctly
		runCheDispatcherAscDispatch(activeSwap);
		// test that the handler can handle the lack of wi upon AGV dispatch correctly
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		WorkAssignment toCheNewWa = activeSwap.getCswToCheNewWa();
		assertEquals(WaStatusEnum.PENDING_DISPATCH, toCheNewWa.getWorkassignmentStatusEnum());

		// not supposed to be any error details, only that the swap got aborted 
		assertNull("error details of " + toCheNewWa + " (" + toCheNewWa.getWorkassignmentErrorDetails() + ")",
				toCheNewWa.getWorkassignmentErrorDetails());

		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED);

		endHibernate();
	}

	/**
	 * If the Asc wi of the swap is bypassed between swap acceptance and Asc dispatch, 
	 * swap will be completed and Asc will be dispatched to a different Asc move.
	 */
	public void testSwappedAscMoveBypassedBeforeAscDispatch() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		
		WorkInstruction relatedWi = activeSwap.getRelatedWi();
		WorkInstruction ascWi = relatedWi.getPreviousWorkInstruction();
		// Guards that the bypass below is a real change of state.
		assertFalse(ascWi.describeWi() + " is bypassed", ascWi.isBypassed());
		ascWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		endHibernate();

		departAhtToAscToLoad(activeSwap.getCswFromCheNewWa());
		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with ASC dispatch failure");
	}

	/**
	 * If the unit of the swap's wi becomes a plugged-in reefer between swap acceptance and Asc dispatch, 
	 * swap will be completed and Asc will be dispatched to a different Asc move.
	 */
	public void testSwappedAscMovePluggedInReeferBeforeAscDispatch() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(activeSwap);
		
		Unit unit = activeSwap.getRelatedWi().getWiUfv().getUfvUnit();
		// Requiring power and being on power makes the unit a plugged-in reefer, which ASC
		// dispatch validation refuses.
		unit.updateRequiresPower(true);
		unit.updateOnPowerStatus(true, false, false);
		
		endHibernate();

		departAhtToAscToLoad(activeSwap.getCswFromCheNewWa());
		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with ASC dispatch failure: DISPATCH_VALIDATE_REEFER_STILL_PLUGGED");
	}

	/**
	 * If Asc dispatch selects a different, earlier Asc move, the swap is still completed.
	 */
	public void testSwappedAscMoveAscDispatchedToEarlierMove() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_wi10);
		// Clearing the suspend state of _wi10 makes an earlier ASC move available, so the ASC
		// dispatch picks it over the swapped move.
		_wi10.updateWiSuspendState(WiSuspendStateEnum.NONE);
		endHibernate();

		// All assertions in here.
		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with a different ASC move dispatched");
	}

	/**
	 * Swapped no Asc moves found to dispatch
	 */
	public void testSwappedNoAscMovesFoundToDispatch() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();
		requestSwapFromEcs(activeSwap);
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);
		ecsAcceptsCancelOfToCheOldWa(activeSwap);
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);
		runCheDispatcherAgvDispatch(activeSwap);

		startHibernateAtYard1111();
		_hibernateApi.refresh(_swapTriggerSingleWi);
		// Both ASC moves feeding the trigger and victim wis are bypassed, leaving the ASC none of
		// the swap's moves to dispatch.
		_swapTriggerSingleWi.getPreviousWorkInstruction().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		_hibernateApi.refresh(_swapVictimSingleWi);
		_swapVictimSingleWi.getPreviousWorkInstruction().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		endHibernate();

		dispatchAscAfterAcceptedSwapPicksDiffAscMove(activeSwap, "Swap completed with ASC dispatch failure");
	}

	/**
	 * A swap that times out before it is requested is aborted by the AGV che dispatcher.
	 */
	public void testSwapTimeoutByAgvCheDispBeforeSwapRequested() throws BizViolation {
		CheSwap activeSwap = initiateSingleToSingleSwap();
		// A negative timeout set before any request, so the AGV dispatcher aborts the swap at the
		// request step with the timeout message.
		setSwapTimeoutSeconds(-1);
		String expectedAbortMsg = activeSwap.composeAbortOnTimeoutMsg();
		runCheDispatcherRequestAgvCancel(activeSwap, false, expectedAbortMsg);

		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ABORTED, expectedAbortMsg);
		endHibernate();
	}

}
