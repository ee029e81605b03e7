package com.talbero.control.business.swap.itvatyc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.CheSwapStatusEnum;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import java.util.Date;
import org.apache.log4j.Logger;

/**
 * Slow tests of an AGV swap at an ASC, driven through its states REQUESTED, ACCEPTED and COMPLETE.
 * The protected helpers check each state change, and the test method chains them in the order the
 * swap needs.
 */
public class AgvLoadSwapAtAscSaTestSuiteSlow extends BaseControlTestCase {
	static private final Logger LOGGER = Logger.getLogger(AgvLoadSwapAtAscSaTestSuiteSlow.class);

	/**
	 * Stands in for ECS when it reports that a cancel was accepted.
	 */
	protected final AgvTasks _agvTasks = new AgvTasks();

	/**
	 * Any of these may be null, and the helpers check only the ones that are set. The
	 * single-to-single test needs both the trigger single and the victim single.
	 */
	protected WorkInstruction _swapTriggerSingleWi;
	protected WorkInstruction _swapVictimSingleWi;
	protected WorkInstruction _swapVictimTwinWi1;
	protected WorkInstruction _swapVictimTwinWi2;

	/**
	 * Static, so the values outlive a single test instance. They are used only when AHTs are
	 * pre-dispatched before the swap request.
	 */
	protected static WorkInstruction _wi2;
	protected static WorkInstruction _wi9;
	protected static Che _aht01;

	/**
	 * Request the swap from ECS and check the resulting swap, work assignment and WI states.
	 * Optionally pre-dispatches AHT WAs first, which are expected to be obsoleted by the swap.
	 *
	 * @param inActiveSwap the swap to request
	 * @param inPredispatchToAhts whether to pre-dispatch AHTs before requesting the swap
	 * @throws BizViolation
	 */
	protected void requestSwapFromEcs(CheSwap inActiveSwap, boolean inPredispatchToAhts) throws BizViolation {
		startHibernateAtYard1111();

		// Entities carried over from an earlier session are reloaded so the pre-request state is
		// current.
		_hibernateApi.refresh(inActiveSwap);
		WorkAssignment fromCheOldWa = inActiveSwap.getCswFromCheOldWa();
		if (fromCheOldWa != null) {
			_hibernateApi.refresh(fromCheOldWa);
		}
		WorkAssignment toCheOldWa = inActiveSwap.getCswToCheOldWa();
		if (toCheOldWa != null) {
			_hibernateApi.refresh(toCheOldWa);
		}
		if (_swapTriggerSingleWi != null) {
			_hibernateApi.refresh(_swapTriggerSingleWi);
		}
		if (_swapVictimSingleWi != null) {
			_hibernateApi.refresh(_swapVictimSingleWi);
		}
		WorkAssignment scheduledAhtWa1 = null;
		WorkAssignment scheduledAhtWa2 = null;
		if (inPredispatchToAhts) {
			// With no from CHE, _aht01 is pre-dispatched on the related WI. This happens only when
			// the trigger WI has no ITV WA or an incomplete one, so _swapTriggerSingleWi must be
			// set here.
			if (inActiveSwap.getCswFromChe() == null) {
				if(_swapTriggerSingleWi.getWiItvWorkAssignment() == null ||
						_swapTriggerSingleWi.getWiItvWorkAssignment().isWorkAssignmentIncomplete()) {
					scheduledAhtWa1 = predispatchAht(_aht01, inActiveSwap.getRelatedWi());
					// A pre-dispatched WA must start in PENDING_DISPATCH, so that REJECTED later
					// shows the swap obsoleted it.
					assertEquals(WaStatusEnum.PENDING_DISPATCH, scheduledAhtWa1.getWorkassignmentStatusEnum());
				}
			} else {
				scheduledAhtWa1 = predispatchAht(inActiveSwap.getCswFromChe(), _wi2);
				assertEquals(WaStatusEnum.PENDING_DISPATCH, scheduledAhtWa1.getWorkassignmentStatusEnum());
			}
			scheduledAhtWa2 = predispatchAht(inActiveSwap.getCswToChe(), _wi9);
			assertEquals(WaStatusEnum.PENDING_DISPATCH, scheduledAhtWa2.getWorkassignmentStatusEnum());
		}
		// The session is closed around the dispatcher run. The refreshes after it read what the
		// dispatch wrote, not cached state.
		endHibernate();

		// do swap handoff create to ECS
		runCheDispatcherRequestAgvCancel(inActiveSwap, true);

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.REQUESTED);

		// check outgoing work assignments
		if (fromCheOldWa != null) {
			_hibernateApi.refresh(fromCheOldWa);
			// The exact text is asserted, and the cancel-accepted helpers pass it back to ECS
			// unchanged.
			assertEquals("status of " + fromCheOldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
					fromCheOldWa.getWorkassignmentStatusEnum());
			assertEquals("error details of " + fromCheOldWa.describeWa(), "AGV swap at ASC",
					fromCheOldWa.getWorkassignmentErrorDetails());
		}
		if (toCheOldWa != null) {
			_hibernateApi.refresh(toCheOldWa);
			assertEquals("status of " + toCheOldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
					toCheOldWa.getWorkassignmentStatusEnum());
			assertEquals("error details of " + toCheOldWa.describeWa(), "AGV swap at ASC",
					toCheOldWa.getWorkassignmentErrorDetails());
		}

		// check incoming work assignments
		WorkAssignment fromCheNewWa = inActiveSwap.getCswFromCheNewWa();
		WorkAssignment toCheNewWa = inActiveSwap.getCswToCheNewWa();
		// A new from-CHE WA is expected only when both old WAs exist, and must be null otherwise.
		// A new to-CHE WA is always required.
		if (fromCheOldWa != null && toCheOldWa != null) {
			assertNotNull("not null FromCheNewWa of the swap " + inActiveSwap, fromCheNewWa);
			assertEquals("status of " + fromCheNewWa, WaStatusEnum.PENDING_DISPATCH,
					fromCheNewWa.getWorkassignmentStatusEnum());
		} else {
			assertNull("null FromCheNewWa of the swap " + inActiveSwap, fromCheNewWa);
		}
		assertNotNull("not null ToCheNewWa of the swap " + inActiveSwap, toCheNewWa);
		assertEquals("status of " + toCheNewWa, WaStatusEnum.PENDING_DISPATCH,
				toCheNewWa.getWorkassignmentStatusEnum());

		// check swap trigger single
		if (_swapTriggerSingleWi != null) {
			_hibernateApi.refresh(_swapTriggerSingleWi);
			// At request time the WIs keep their old ITV WAs, and only the intended CHE is crossed
			// over. The WIs move onto the new WAs only after the AGV dispatch.
			if (fromCheOldWa != null) {
				assertEquals("WiItvWorkAssignment unchanged", fromCheOldWa,
						_swapTriggerSingleWi.getWiItvWorkAssignment());
			}
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswToChe(),
					_swapTriggerSingleWi.getWiIntendedChe());
		}

		// check swap victim single
		if (_swapVictimSingleWi != null) {
			_hibernateApi.refresh(_swapVictimSingleWi);
			assertEquals("WiItvWorkAssignment unchanged", toCheOldWa,
					_swapVictimSingleWi.getWiItvWorkAssignment());
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswFromChe(),
					_swapVictimSingleWi.getWiIntendedChe());
		}

		// check swap victim twins
		if (_swapVictimTwinWi1 != null) {
			_hibernateApi.refresh(_swapVictimTwinWi1);
			assertEquals("WiItvWorkAssignment unchanged", toCheOldWa,
					_swapVictimTwinWi1.getWiItvWorkAssignment());
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswFromChe(),
					_swapVictimTwinWi1.getWiIntendedChe());
		}
		if (_swapVictimTwinWi2 != null) {
			_hibernateApi.refresh(_swapVictimTwinWi2);
			assertEquals("WiItvWorkAssignment unchanged", toCheOldWa,
					_swapVictimTwinWi2.getWiItvWorkAssignment());
			assertEquals("pre-dispatched to a different ITV", inActiveSwap.getCswFromChe(),
					_swapVictimTwinWi2.getWiIntendedChe());
		}

		// check scheduled AHT work assignments
		if (scheduledAhtWa1 != null) {
			_hibernateApi.refresh(scheduledAhtWa1);
			assertEquals("status of " + scheduledAhtWa1.describeWa(), WaStatusEnum.REJECTED,
					scheduledAhtWa1.getWorkassignmentStatusEnum());
			assertEquals("error details of " + scheduledAhtWa1.describeWa(), "Obsoleted by AGV swap at ASC",
					scheduledAhtWa1.getWorkassignmentErrorDetails());
		}
		// Tested on the flag rather than on null, because scheduledAhtWa2 is always set when
		// pre-dispatching. scheduledAhtWa1 may stay null even then.
		if (inPredispatchToAhts) {
			_hibernateApi.refresh(scheduledAhtWa2);
			assertEquals("status of " + scheduledAhtWa2.describeWa(), WaStatusEnum.REJECTED,
					scheduledAhtWa2.getWorkassignmentStatusEnum());
			assertEquals("error details of " + scheduledAhtWa2.describeWa(), "Obsoleted by AGV swap at ASC",
					scheduledAhtWa2.getWorkassignmentErrorDetails());
		}

		endHibernate();
	}

	protected void ecsAcceptsCancelOfFromCheOldWa(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();

		_hibernateApi.refresh(inActiveSwap);
		// The swap must have a from-CHE old WA here, or the refresh gets null.
		WorkAssignment oldWa = inActiveSwap.getCswFromCheOldWa();
		_hibernateApi.refresh(oldWa);
		assertEquals("cancel requested for " + oldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
				oldWa.getWorkassignmentStatusEnum());

		// do swap handoff cancel from ECS
		_agvTasks.processAhtCancelAccepted(oldWa, oldWa.getWorkassignmentErrorDetails(), new Date());

		assertEquals("cancel accepted for " + oldWa.describeWa(), WaStatusEnum.REJECTED,
				oldWa.getWorkassignmentStatusEnum());
		// Without this flag, an empty WI list would pass the loop unchecked.
		boolean atLeastOneWiFound = false;
		for (WorkInstruction wi : ControlUtils.listWisForWa(oldWa)) {
			atLeastOneWiFound = true;
			// Accepting the cancel leaves the WIs active and still aimed at the swapped CHE.
			assertFalse(wi.describeWi() + " is bypassed", wi.isBypassed());
			assertEquals("still pre-dispatched to the \"to AGV\"", inActiveSwap.getCswToChe(),
					wi.getWiIntendedChe());
		}
		assertTrue("at least one WI found on " + oldWa.describeWa(), atLeastOneWiFound);

		endHibernate();
	}

	protected void ecsAcceptsCancelOfToCheOldWa(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();

		_hibernateApi.refresh(inActiveSwap);
		// The swap must have a to-CHE old WA here.
		WorkAssignment oldWa = inActiveSwap.getCswToCheOldWa();
		_hibernateApi.refresh(oldWa);
		assertEquals("cancel requested for " + oldWa.describeWa(), WaStatusEnum.PENDING_REJECTION,
				oldWa.getWorkassignmentStatusEnum());

		// do swap handoff cancel from ECS
		_agvTasks.processAhtCancelAccepted(oldWa, oldWa.getWorkassignmentErrorDetails(), new Date());

		assertEquals("cancel accepted for " + oldWa.describeWa(), WaStatusEnum.REJECTED,
				oldWa.getWorkassignmentStatusEnum());
		boolean atLeastOneWiFound = false;
		for (WorkInstruction wi : ControlUtils.listWisForWa(oldWa)) {
			atLeastOneWiFound = true;
			assertFalse(wi.describeWi() + " is bypassed", wi.isBypassed());
			assertEquals("still pre-dispatched to the \"from AGV\"", inActiveSwap.getCswFromChe(),
					wi.getWiIntendedChe());
		}
		assertTrue("at least one WI found on " + oldWa.describeWa(), atLeastOneWiFound);

		endHibernate();
	}

	/**
	 * Run CheDispatcher on the ASC after the swap is ACCEPTED and expect it to complete
	 * with the ASC dispatched on the swap trigger's ASC move.
	 */
	protected void dispatchAscAfterAcceptedSwapSucceeds(CheSwap inActiveSwap) throws BizViolation {
		startHibernateAtYard1111();
		// The ASC is dispatched only once the swap has reached ACCEPTED.
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.ACCEPTED);
		endHibernate();

		runCheDispatcherAscDispatch(inActiveSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.COMPLETE);
		assertNull(inActiveSwap.getCswNote());

		// check dispatched WA is same as the WA on the related WI, which is on the actual ASC WA
		WorkAssignment relatedCheWa = inActiveSwap.getCswRelatedCheNewWa();
		assertNotNull("RelatedCheNewWa of " + inActiveSwap, relatedCheWa);
		WorkInstruction swapTriggerWi = inActiveSwap.getRelatedWi();
		// The ASC move of the trigger is the WI before the trigger's ITV WI.
		WorkInstruction swapTriggerAscWi = swapTriggerWi.getPreviousWorkInstruction();
		assertNotNull(swapTriggerAscWi);
		WorkAssignment ascWa = swapTriggerAscWi.getWiCheWorkAssignment();
		assertEquals("ASC WA on ASC WI matches the related CHE WA of " + inActiveSwap, relatedCheWa, ascWa);
		// UNKNOWN is the status these tests expect on a WA once it is dispatched.
		assertEquals("ASC WA status", WaStatusEnum.UNKNOWN, ascWa.getWorkassignmentStatusEnum());
		assertEquals("the right ASC got dispatched", inActiveSwap.getCswRelatedChe(), ascWa.getWorkassignmentChe());
		endHibernate();

	}

	/**
	 * Cases where ASC is run after the swap lands at ACCEPTED status and the swap completes
	 * with a note, dispatching a different ASC move than the swap trigger's, if any.
	 *
	 * @param inActiveSwap
	 * @param inNoteFragment the expected start of the CswNote of the completed swap.
	 *                       With "Swap completed with ASC dispatch failure", no ASC dispatch is allowed.
	 *
	 * @throws BizViolation
	 */
	protected void dispatchAscAfterAcceptedSwapPicksDiffAscMove(CheSwap inActiveSwap,
																String inNoteFragment) throws BizViolation {

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.ACCEPTED);
		endHibernate();

		runCheDispatcherAscDispatch(inActiveSwap);

		startHibernateAtYard1111();
		assertCheSwapStatus(inActiveSwap, CheSwapStatusEnum.COMPLETE);
		// The note must start with the fragment, so any trailing detail in it is ignored.
		assertTrue("note on " + inActiveSwap + " (\"" + inActiveSwap.getCswNote() + "\") expected to start with \"" + inNoteFragment + "\"",
				inActiveSwap.getCswNote().startsWith(inNoteFragment));

		// check dispatched WA differs from the swap trigger WI
		WorkInstruction swapTriggerWi = inActiveSwap.getRelatedWi();
		WorkInstruction swapTriggerAscWi = swapTriggerWi.getPreviousWorkInstruction();
		assertNotNull(swapTriggerAscWi);
		boolean atLeastOneWiFound = false;
		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(
				inActiveSwap.getCswRelatedChe());
		// Only this exact fragment allows the ASC to stay undispatched. Any other note requires a
		// dispatched WA with at least one WI.
		if (dispatchedWa == null && "Swap completed with ASC dispatch failure".equals(inNoteFragment)) {
			LOGGER.info("no WA dispatched to inActiveSwap.getCswRelatedChe(), which is allowed" +
					" when swap completed with \"Swap completed with ASC dispatch failure\"");
			// pass
		} else {
			assertNotNull("ASC dispatched", dispatchedWa);
			for (WorkInstruction dispatchedWi : ControlUtils.listWisForWa(dispatchedWa)) {
				atLeastOneWiFound = true;
				// Compared by identity, which works because one session returns one instance per
				// row.
				assertNotSame("dispatched " + dispatchedWi.describeWi() + " differs from the swap trigger " +
						swapTriggerAscWi.describeWi(), swapTriggerAscWi, dispatchedWi);
			}
			assertTrue("at least one WI found on " + dispatchedWa.describeWa(), atLeastOneWiFound);
		}

		endHibernate();
	}

	public void testSuccessfulSingleToSingleSwap() throws BizViolation {
		// topside swap request received, put in DB
		CheSwap activeSwap = initiateSingleToSingleSwap();

		// handoff single to single swap request to LHM (ECS)
		requestSwapFromEcs(activeSwap);

		// ECS accepts cancel from CHE
		ecsAcceptsCancelOfFromCheOldWa(activeSwap);

		// CHE dispatch ideally should pick up swap handoff cancel from the ITV after ECS accepted the cancel request
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap);

		// verify status while waiting for ECS to accept cancel on the "to" ITV
		startHibernateAtYard1111();
		// Accepting only the from-CHE cancel leaves the swap REQUESTED. Both cancels are needed
		// for ACCEPTED.
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.REQUESTED);
		endHibernate();

		// ECS accepts cancel from CHE
		ecsAcceptsCancelOfToCheOldWa(activeSwap);

		// CHE dispatch ideally should pick up swap handoff cancel from the ITV after ECS accepted the cancel request
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswFromChe());
		runCheDispatcherAgvAcceptedCancelPreDispatch(activeSwap.getCswToChe());

		// swap is ACCEPTED, expecting both swap CHE new WAs in pending dispatch
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.PENDING_DISPATCH, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		// swap is on old WAs or new WAs
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswFromCheOldWa());
		assertActiveSwapFromOrToNewWa(activeSwap, activeSwap.getCswFromCheNewWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(activeSwap, activeSwap.getCswToCheNewWa());
		endHibernate();

		// run ASC dispatch before the swap AGVs are dispatched
		runCheDispatcherAscDispatch(activeSwap);

		// ASC should not be dispatched at this point
		startHibernateAtYard1111();
		// An ASC dispatch run before the AGVs are dispatched must neither dispatch the ASC nor
		// advance the swap.
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		// check actual dispatch of ASC.
		WorkAssignment dispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(
				activeSwap.getCswRelatedChe());
		assertNull("ASC expected to not be dispatched", dispatchedWa);
		endHibernate();

		// before a successful AGV swap dispatch, expect both swap ITVs get new WAs
		runCheDispatcherAgvDispatch(activeSwap);

		// the swap AGVs should be dispatched at this point
		startHibernateAtYard1111();
		assertCheSwapStatus(activeSwap, CheSwapStatusEnum.ACCEPTED);
		// After the AGV dispatch, both new WAs move from PENDING_DISPATCH to UNKNOWN, while the
		// swap stays ACCEPTED.
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswFromCheNewWa().getWorkassignmentStatusEnum());
		assertEquals(WaStatusEnum.UNKNOWN, activeSwap.getCswToCheNewWa().getWorkassignmentStatusEnum());

		// verify that swap ITVs are dispatched and ready to go over to ASC run
		_hibernateApi.refresh(_swapTriggerSingleWi);
		// The WIs are now on the new WAs, crosswise: the trigger on the to-CHE WA and the victim
		// on the from-CHE WA.
		assertEquals("dispatched to a different ITV", activeSwap.getCswToCheNewWa(),
				_swapTriggerSingleWi.getWiItvWorkAssignment());
		_hibernateApi.refresh(_swapVictimSingleWi);
		assertEquals("dispatched to a different ITV", activeSwap.getCswFromCheNewWa(),
				_swapVictimSingleWi.getWiItvWorkAssignment());

		// Check that CHE1 got the swap.
		LocPosition tp1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010411.1", null,
				EquipBasicLengthEnum.BASIC20, true);
		LocPosition tp2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "010413.1", null,
				EquipBasicLengthEnum.BASIC20, true);

		WorkInstruction triggerSinglePrevWi = _swapTriggerSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapTriggerSingleWi.describeWi(),
				triggerSinglePrevWi);
		assertTrue("The wi position was not swapped for " + triggerSinglePrevWi.describeWi() + " to " + tp2,
				triggerSinglePrevWi.getWiToPosition().isSamePosition(tp2));

		// Check that CHE2 got the swap.
		WorkInstruction victimSinglePrevWi = _swapVictimSingleWi.getPreviousWorkInstruction();
		assertNotNull("No previous work instruction exists for " + _swapVictimSingleWi.describeWi(),
				victimSinglePrevWi);
		assertTrue("The wi position was not swapped for " + victimSinglePrevWi.describeWi() + " to " + tp1,
				victimSinglePrevWi.getWiToPosition().isSamePosition(tp1));
		endHibernate();

		// successfully dispatch ASC after swap handoff is identified and dispatchable.
		// status changed to COMPLETE.
		dispatchAscAfterAcceptedSwapSucceeds(activeSwap);

		startHibernateAtYard1111();
		// Once the swap is COMPLETE, none of the four WAs may still reference it as the active
		// swap.
		_hibernateApi.refresh(activeSwap);
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswFromCheOldWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswFromCheNewWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheOldWa());
		assertActiveSwapFromOrToNewWa(null, activeSwap.getCswToCheNewWa());
		endHibernate();

	}

}
