/*
 * Tests ECS dispatch of twinned carry work instructions to automated straddle CHEs: when dispatch
 * creates a work assignment, when it reuses the current one, and when it resets a prior one. A
 * reset shows up as an ECI_CHE_RESET bus event, which the tests then feed to the HandleAstrCancel
 * extension. Each test rebuilds its data with createTestEntities and brackets its dispatch calls
 * in Hibernate sessions. The assertion helpers open their own sessions, so tests call them only
 * after endHibernate. The suite registers itself as the event bus callback: listenForEvent arms a
 * future and a set of event types, eventReceived completes the future, and waitForEvent or
 * assertWaitForEventTimesOut consumes it and disarms the callback.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoPropertyKeys;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.dtls.DtlsTwinYardMoveTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.SimpleFuture;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;
import org.testng.annotations.BeforeTest;

/**
 * This is a test suite for EcsdAstrDispatchSA.
 * TODO: add tests for each of the conditions
 */
public class EcsdAstrDispatchSaTestSuite extends BaseTaskHandlerTestCaseForTwins implements EventCallback {

	public EcsdAstrDispatchSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();

		// Debug level makes the listen, wait, found and ignore messages logged by the event
		// helpers below appear in test output.
		LOGGER.setLevel(Level.DEBUG);
		turnOnN4MoveCompletion();
	}

	/**
	 * Rebuilds the shared test data in its own session, which the finally block always closes, so
	 * every test opens a fresh session afterwards. A BizViolation fails the test instead of
	 * propagating.
	 */
	void createTestEntities() {

		try {
			startHibernateAtYard1111();

			activateInitializedGlobalData();

			// TODO: the next two initialization tasks should be moved into the initializeGlobalData
			ControlTestUtils.resetCheLastKnownLocPos(_data.getCarryChe());
			// Clears moves and history left by earlier tests, so the WA comparisons in each test
			// start from the same state.
			_data.purgeMovesAndHistory();

			_data.initUnits();
			_data.resetCheStates();

		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

	@Override
	protected BaseTwinCntrMoveTestData initializeGlobalData() throws BizViolation {
		// Every test downcasts _data to DtlsTwinYardMoveTestData, which holds only because this
		// method supplies that type.
		BaseTwinCntrMoveTestData data = DtlsTwinYardMoveTestData.getTestData();
		data.initYardAndChes();
		return data;
	}

    public void testDisallowDispatchOfManualStrad() {
    	createTestEntities();
        startHibernateAtYard1111();

		// Start by verifying that manual STRADS can't be dispatched
        _data.getCarryChe().setCheIsAutomated(false);
	    // The same CHE and WIs are dispatched twice and only automation differs. The overload with
	    // a false flag and an error key is the form used wherever the dispatch is expected to
	    // yield no WA; here that key is ERROR_CHE_NOT_AUTOMATED.
	    WorkAssignment noWa = DtlsControlTestUtils.createWaOnDispatchByEcs(_data.getCarryCheName(),
				new Date(), (Long) _data.getCarryWi1Gkey(), _data.getUnit1Id(), (Long) _data.getCarryWi2Gkey(), _data.getUnit2Id(),
				false, ControlPropertyKeys.ERROR_CHE_NOT_AUTOMATED);
	    assertNull(noWa);

	    // reset the test data for automated ASTRs
	    _data.getCarryChe().setCheIsAutomated(true);
	    WorkAssignment wa = DtlsControlTestUtils.createWaOnDispatchByEcs(_data.getCarryCheName(),
				new Date(), (Long) _data.getCarryWi1Gkey(), _data.getUnit1Id(), (Long) _data.getCarryWi2Gkey(), _data.getUnit2Id());
	    assertNotNull(wa);

        endHibernate();
    }

	public void testDispatchOfNonExistentChe() {
        createTestEntities();

        startHibernateAtYard1111();

        // NO_SUCH_CHE is a CHE name the test data does not create, so the dispatch is expected to
        // fail with XPE_CHE_NOT_FOUND and return no WA.
        WorkAssignment noWa = DtlsControlTestUtils.createWaOnDispatchByEcs(NO_SUCH_CHE,
                new Date(), (Long) _data.getCarryWi1Gkey(), _data.getUnit1Id(), (Long) _data.getCarryWi2Gkey(), _data.getUnit2Id(),
                false, ArgoPropertyKeys.XPE_CHE_NOT_FOUND);
        assertNull(noWa);

        endHibernate();
    }

	/**
	 * Dispatching the same WIs again, with the same or a later date, must not create a new WA.
	 * Dispatching different WIs must create a new WA and reset the CHE of the prior one.
	 */
	public void testIgnoreDispatchOfSameWis() throws BizViolation {
        createTestEntities();

        startHibernateAtYard1111();

		// Dispatch the twinned pair of WIs
		Date ecsDispDate = new Date();
		Long wa1Gkey = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi(ecsDispDate).getWorkassignmentGkey();

		// Dispatch the same WIs again, but with the same date
		Long wa2Gkey = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi(ecsDispDate).getWorkassignmentGkey();
		assertEquals("expecting no new WA", wa1Gkey, wa2Gkey);

		// Dispatch again, but with a later date
		Long wa3Gkey = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi(DateUtils.addMilliseconds(ecsDispDate, 1500)).getWorkassignmentGkey();
		assertEquals("expecting no new WA", wa2Gkey, wa3Gkey);

		// Now, dispatch only the first WI
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		Long wa4Gkey = _data.dispatchFirstTwinnedCarryWi().getWorkassignmentGkey();
		assertFalse("expecting a new WA", wa3Gkey.equals(wa4Gkey));
        // The session is closed before waiting, and HandleAstrCancel later runs in a separate
        // session opened by assertTaskHandlerExtensionRunsOk.
        endHibernate();

		// The prior WA gets a CHE reset event, which is handled by HandleAstrCancel
		IBusEvent cheResetEvent4 = waitForEvent();
		// The reset targets wa3, the WA that held the pair, not the new wa4.
		assertEquals(cheResetEvent4.getEntityPrimaryKey(), wa3Gkey);

		assertTaskHandlerExtensionRunsOk("HandleAstrCancel", cheResetEvent4);

		// Dispatch only the second WI
        startHibernateAtYard1111();
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		Long wa5Gkey = _data.dispatchSecondTwinnedCarryWi().getWorkassignmentGkey();
		assertFalse(wa4Gkey.equals(wa5Gkey));
        endHibernate();

		IBusEvent cheResetEvent5 = waitForEvent();
		assertEquals(cheResetEvent5.getEntityPrimaryKey(), wa4Gkey);
		assertTaskHandlerExtensionRunsOk("HandleAstrCancel", cheResetEvent5);

		// Dispatch the second WI again
        startHibernateAtYard1111();
		// No listener is armed here because re-dispatching the single WI already on wa5 must
		// neither create a WA nor reset one.
		Long wa6Gkey = _data.dispatchSecondTwinnedCarryWi().getWorkassignmentGkey();
		assertEquals("expecting no new WA", wa5Gkey, wa6Gkey);

		// Go back to the original pair with the original date
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		// Unlike the repeats at the start, the original pair and date now give a new WA, because
		// the current WA, wa6, holds only the second WI.
		Long wa7Gkey = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi(ecsDispDate).getWorkassignmentGkey();
		assertFalse("expecting a new WA", wa6Gkey.equals(wa7Gkey));
        endHibernate();

		IBusEvent cheResetEvent7 = waitForEvent();
		assertEquals(cheResetEvent7.getEntityPrimaryKey(), wa6Gkey);
		assertTaskHandlerExtensionRunsOk("HandleAstrCancel", cheResetEvent7);

		// Dispatch only the second WI again; a new WA is expected
        startHibernateAtYard1111();
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		Long wa8Gkey = _data.dispatchSecondTwinnedCarryWi().getWorkassignmentGkey();
		assertFalse("expecting a new WA", wa7Gkey.equals(wa8Gkey));
        endHibernate();

		IBusEvent cheResetEvent8 = waitForEvent();
		assertEquals(cheResetEvent8.getEntityPrimaryKey(), wa7Gkey);
		assertTaskHandlerExtensionRunsOk("HandleAstrCancel", cheResetEvent8);
	}

	/**
	 * Dispatches two WIs to one CHE, then transfers them to a different CHE.
	 * The prior WA gets a CHE reset event and is cancelled by HandleAstrCancel.
	 */
	public void testTransferOfDispatchedWisToADiffChe() throws BizViolation {
		createTestEntities();

		startHibernateAtYard1111();

		// Prepares a second automated CHE so the pair can be moved onto it.
		ControlTestUtils.initAstrChe(ASTR_2_NAME);

		WorkAssignment wa1 = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi();
		Serializable wa1Gkey = wa1.getWorkassignmentGkey();

		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		WorkAssignment wa2 = DtlsControlTestUtils.createWaOnDispatchByEcs(ASTR_2_NAME,
				new Date(), (Long) _data.getCarryWi1Gkey(), _data.getUnit1Id(), (Long) _data.getCarryWi2Gkey(), _data.getUnit2Id());
		// Both WIs now belong to wa2 on ASTR_2, and the listener was armed before this dispatch to
		// catch the reset of wa1.
		assertWaHasWis(wa2, _data.getCarryWi1(), _data.getCarryWi2());

        endHibernate();

		// These checks run before HandleAstrCancel. The WIs already point at ASTR_2 in all six
		// fetch, carry and put roles, and no ABCN event is recorded yet.
		assertWiEcStateDispatch(true);
		assertWiChe(ASTR_2_NAME);
		assertWiMhvsChes(ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME);
		assertEcEvent("ABCN", false);

		IBusEvent cheResetEvent = waitForEvent();
		assertEquals(cheResetEvent.getEntityPrimaryKey(), wa1.getPrimaryKey());
		assertTaskHandlerExtensionRunsOk("HandleAstrCancel", cheResetEvent);

		// After the handler runs, wa1 is REJECTED with the diff-CHE error key, and its CHE is
		// IDLE.
		assertWaCheStates((Long) wa1Gkey, WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
		assertWaErrorDetails((Long) wa1Gkey, ControlPropertyKeys.WA_CANCELLED_ECS_DISPATCHED_WI_TO_DIFF_CHE);

		assertWiEcStateDispatch(true);
		assertWiChe(ASTR_2_NAME);
		assertWiMhvsChes(ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME);
		// The ABCN event appears only after HandleAstrCancel has run, and the WI state checked
		// before it is unchanged.
		assertEcEvent("ABCN", true);
	}

	public void testTransferOfDispatchedWisToTwoDiffChes() throws BizViolation {
		createTestEntities();

		startHibernateAtYard1111();

		ControlTestUtils.initAstrChe(ASTR_2_NAME);
		ControlTestUtils.initAstrChe(ASTR_3_NAME);

		WorkAssignment wa1 = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi();
		Serializable wa1Gkey = wa1.getWorkassignmentGkey();

		// The session is closed so assertWiMhvsChes can open its own. At this point all six MHVS
		// roles name the original carry CHE.
		endHibernate();
		assertWiMhvsChes(_data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName());
		startHibernateAtYard1111();

		// Moving only WI1 to ASTR_2 leaves wa1 holding WI2, and no listener is armed, so no reset
		// is expected yet.
		WorkAssignment wa2 = DtlsControlTestUtils.createWaOnDispatchByEcs(ASTR_2_NAME,
				new Date(), (Long) _data.getCarryWi1Gkey(), _data.getUnit1Id(), null, null);
		assertWaHasWis(wa2, _data.getCarryWi1());
		assertWaHasWis(wa1, _data.getCarryWi2());
		assertTrue(_data.getCarryWi1().getWiEcStateDispatch());
		assertTrue(_data.getCarryWi2().getWiEcStateDispatch());

		// The listener is armed only now, because wa1 loses its last WI only when WI2 moves to
		// ASTR_3.
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		WorkAssignment wa3 = DtlsControlTestUtils.createWaOnDispatchByEcs(ASTR_3_NAME,
				new Date(), (Long) _data.getCarryWi2Gkey(), _data.getUnit2Id(), null, null);
		assertWaHasWis(wa3, _data.getCarryWi2());

		endHibernate();

		assertWiEcStateDispatch(true);
		assertWiChe(ASTR_2_NAME, ASTR_3_NAME);
		// The split leaves WI1 with ASTR_2 in all three roles and WI2 with ASTR_3 in all three
		// roles.
		assertWiMhvsChes(ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_3_NAME, ASTR_3_NAME, ASTR_3_NAME);
		assertEcEvent("ABCN", false);

		IBusEvent cheResetEvent = waitForEvent();
		assertEquals(cheResetEvent.getEntityPrimaryKey(), wa1.getPrimaryKey());
		assertTaskHandlerExtensionRunsOk("HandleAstrCancel", cheResetEvent);

		assertWaCheStates((Long) wa1Gkey, WaStatusEnum.REJECTED, CheJobStepStateEnum.IDLE);
		assertWaErrorDetails((Long) wa1Gkey, ControlPropertyKeys.WA_CANCELLED_ECS_DISPATCHED_WI_TO_DIFF_CHE);

		assertWiEcStateDispatch(true);
		assertWiChe(ASTR_2_NAME, ASTR_3_NAME);
		assertWiMhvsChes(ASTR_2_NAME, ASTR_2_NAME, ASTR_2_NAME, ASTR_3_NAME, ASTR_3_NAME, ASTR_3_NAME);
		assertEcEvent("ABCN", true);
	}

	public void testDispatchToNewWiWithIncompletePriorWi() throws BizViolation {
		createTestEntities();

		startHibernateAtYard1111();

		Date ecsDispDate = new Date();

		// Dispatch the first WI and leave its move incomplete
		Long wa1Gkey = ((DtlsTwinYardMoveTestData) _data).dispatchFirstTwinnedCarryWi().getWorkassignmentGkey();
		// A first WI still CARRY_UNDERWAY counts as incomplete for the dispatches that follow.
		_data.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();

		// While the first WI is incomplete, dispatching the second WI creates new WAs but doesn't reset the CHE
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		startHibernateAtYard1111();
		WorkAssignment wa2 = _data.dispatchSecondTwinnedCarryWi();
		assertFalse(wa1Gkey.equals(wa2.getWorkassignmentGkey()));
		wa2.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
		endHibernate();

		startHibernateAtYard1111();
		// Even CARRY_COMPLETE still leaves the first WI incomplete here: the dispatch creates wa3,
		// another new WA, and no reset follows.
		_data.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
		WorkAssignment wa3 = _data.dispatchSecondTwinnedCarryWi();
		wa3.setWorkassignmentStatusEnum(WaStatusEnum.REJECTED);
		assertFalse(wa3.getWorkassignmentGkey().equals(wa2.getWorkassignmentGkey()));
		endHibernate();

		// Passing this check always blocks for the full MAX_WAIT_SECONDS, 10 seconds, and it
		// disarms the listener before returning.
		assertWaitForEventTimesOut();

		// Complete the first WI and then dispatch the second WI again, now that the first is complete
		listenForEvent(BusEventTypeEnum.ECI_CHE_RESET.getName());
		startHibernateAtYard1111();
		// Only when the first WI reaches COMPLETE does dispatching the second one reset the CHE.
		// The event carries wa1's gkey, not wa2's or wa3's.
		_data.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		Long wa4Gkey = _data.dispatchSecondTwinnedCarryWi().getWorkassignmentGkey();
		assertFalse(wa4Gkey.equals(wa3.getWorkassignmentGkey()));
		endHibernate();

		IBusEvent cheResetEvent = waitForEvent();
		assertEquals(cheResetEvent.getEntityPrimaryKey(), wa1Gkey);
	}


	public void testDispatchOfBypassedWis() throws BizViolation {
		createTestEntities();

		startHibernateAtYard1111();
		// The two WIs get different suspend states so the assertions below can show how dispatch
		// treats each one.
		_data.getCarryWi1().updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		_data.getCarryWi2().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		// Dispatch the pair of WIs
		WorkAssignment wa1 = ((DtlsTwinYardMoveTestData) _data).dispatchTwinnedCarryWi();
		Long wa1Gkey = wa1.getWorkassignmentGkey();

		// After dispatch, the WI that was SYSTEM_BYPASS is cleared to NONE, while the one that was
		// BYPASS keeps its state.
		assertEquals(WiSuspendStateEnum.NONE, _data.getCarryWi1().getWiSuspendState());
		assertEquals(WiSuspendStateEnum.BYPASS, _data.getCarryWi2().getWiSuspendState());
		endHibernate();
	}

	/**
	 * Runs the named extension in a session of its own, passing the bus event under the
	 * "WORKFLOW_EVENT" key that the extension reads its trigger from.
	 */
	protected void assertTaskHandlerExtensionRunsOk(String inExtensionName, IBusEvent inBaseBusEvent) {
		startHibernateAtYard1111();

		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("WORKFLOW_EVENT", inBaseBusEvent);

		// Run the handler
		ControlTestUtils.assertTaskHandlerExtensionRunsOk(ContextHelper.getThreadUserContext(), inExtensionName, inputMap);

		endHibernate();
	}

	/**
	 * Asserts specified values for the state of the Carry WA and its CHE.
	 */
	protected void assertWaCheStates(Long inWaGkey, WaStatusEnum inExpectedWaStatus,
	                                 CheJobStepStateEnum inExpectedCheJobStepState) {

		startHibernateAtYard1111();

		// The WA is loaded by gkey in a fresh session, so the assertions see the state saved by
		// the handler rather than objects cached in the test's session.
		WorkAssignment carryWa = WorkAssignment.hydrate(inWaGkey);
		assertNotNull(carryWa);

		Che carryChe = carryWa.getWorkassignmentChe();
		assertEquals("Failed for " + carryWa, inExpectedWaStatus, carryWa.getWorkassignmentStatusEnum());
		assertEquals("Failed for " + carryChe, inExpectedCheJobStepState, carryChe.getCheJobStepStateEnum());

		endHibernate();
	}

	/**
	 * Asserts that a pair of MHVS moves have the specified CHEs.
	 */
	protected void assertWiMhvsChes(@Nullable String inFetchCheName1, @Nullable String inCarryCheName1, @Nullable String inPutCheName1,
	                                @Nullable String inFetchCheName2, @Nullable String inCarryCheName2, @Nullable String inPutCheName2) {

		// A null name asserts that the role has no CHE, and a non-null name asserts that the
		// role's CHE has that short name. The WI1 and WI2 checks run in fetch, carry, put order.
		startHibernateAtYard1111();

		WorkInstruction wi1 = _data.getCarryWi1();
		WorkInstruction wi2 = _data.getCarryWi2();

		// WI1
		if (inFetchCheName1 == null) {
			assertNull(wi1.getMvhsFetchChe());
		} else {
			assertNotNull(wi1.getMvhsFetchChe());
			assertEquals("Fetch CHE for WI1 -- " + wi1.describeWi(), inFetchCheName1, wi1.getMvhsFetchChe().getCheShortName());
		}

		if (inCarryCheName1 == null) {
			assertNull(wi1.getMvhsCarryChe());
		} else {
			assertNotNull(wi1.getMvhsCarryChe());
			assertEquals("Carry CHE for WI1 -- " + wi1.describeWi(), inCarryCheName1, wi1.getMvhsCarryChe().getCheShortName());
		}

		if (inPutCheName1 == null) {
			assertNull(wi1.getMvhsPutChe());
		} else {
			assertNotNull(wi1.getMvhsPutChe());
			assertEquals("Put CHE for WI1 -- " + wi1.describeWi(), inPutCheName1, wi1.getMvhsPutChe().getCheShortName());
		}

		// WI2
		if (inFetchCheName2 == null) {
			assertNull(wi2.getMvhsFetchChe());
		} else {
			assertNotNull(wi2.getMvhsFetchChe());
			assertEquals("Fetch CHE for WI2 -- " + wi2.describeWi(), inFetchCheName2, wi2.getMvhsFetchChe().getCheShortName());
		}

		if (inCarryCheName2 == null) {
			assertNull(wi2.getMvhsCarryChe());
		} else {
			assertNotNull(wi2.getMvhsCarryChe());
			assertEquals("Carry CHE for WI2 -- " + wi2.describeWi(), inCarryCheName2, wi2.getMvhsCarryChe().getCheShortName());
		}

		if (inPutCheName2 == null) {
			assertNull(wi2.getMvhsPutChe());
		} else {
			assertNotNull(wi2.getMvhsPutChe());
			assertEquals("Put CHE for WI2 -- " + wi2.describeWi(), inPutCheName2, wi2.getMvhsPutChe().getCheShortName());
		}

		endHibernate();
	}

	/**
	 * Replaces any earlier future and event set, so an armed but unconsumed wait is discarded,
	 * then turns on the test component and event distribution so bus events reach eventReceived.
	 */
	private void listenForEvent(String... inBusEventTypes) {

		_foundEvent = new SimpleFuture<IBusEvent>();
		_expectedEvents = new HashSet<String>(Arrays.asList(inBusEventTypes));

		EventBusTestUtils.getTestComponent().setEventCallback(this);
		EventBusTestUtils.getTestComponent().setActive(true);
		EventBusTestUtils.setEventDistribution(true);
		LOGGER.debug("started listening for " + _expectedEvents);
	}

	private IBusEvent waitForEvent() {
		try {
			LOGGER.debug("started wait for " + _expectedEvents);
			// Blocks for up to MAX_WAIT_SECONDS, and a null result fails the test.
			IBusEvent foundBusEvent = _foundEvent.getValue(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
			assertNotNull(foundBusEvent);
			LOGGER.debug("wait for " + _expectedEvents + " found " + foundBusEvent);
			return foundBusEvent;

		} finally {
			// Disarms even when the wait or assertion fails, so a failed wait does not leave the
			// callback active for later steps. _expectedEvents stays set, but with the callback
			// removed nothing more reaches eventReceived.
			EventBusTestUtils.getTestComponent().removeEventCallback(this);
			EventBusTestUtils.getTestComponent().setActive(false);
			EventBusTestUtils.setEventDistribution(false);
		}
	}

	/**
	 * Inverts waitForEvent: a TimeoutException is the passing path, and any event that arrives
	 * within the wait fails the test with that event in the message.
	 */
	private void assertWaitForEventTimesOut() {
		LOGGER.debug("started wait for " + _expectedEvents);

		IBusEvent foundBusEvent = null;
		try {
			foundBusEvent = _foundEvent.get(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			fail(e.getLocalizedMessage());
		} catch (TimeoutException e) {
			LOGGER.debug("wait for " + _expectedEvents + " did not find anything -- as expected");
			return;
		} catch (ExecutionException e) {
			fail(e.getLocalizedMessage());
		} finally {
			EventBusTestUtils.getTestComponent().removeEventCallback(this);
			EventBusTestUtils.getTestComponent().setActive(false);
			EventBusTestUtils.setEventDistribution(false);
		}
		// This is reached only when get returned an event, because the timeout path returns and
		// the other exceptions already failed.
		fail("wait for " + _expectedEvents + " should have failed, but found " + foundBusEvent);
	}

	/**
	 * Called from the event bus for every message while the callback is registered. Events that
	 * arrive before any listenForEvent call, or that are of a type outside the armed set, leave
	 * the future untouched.
	 */
	public void eventReceived(@NotNull MuleEventContext inContext, Object inComponent) throws Exception {

		if (_expectedEvents == null) {
			// Do nothing if we're not actively waiting
			return;
		}

		// The message payload is cast straight to IBusEvent, so any other payload type would throw
		// here.
		IBusEvent busEvent = (IBusEvent) inContext.getMessage().getPayload();
		if (!_expectedEvents.contains(busEvent.getEventType())) {
			// Do nothing if this is not one of the events we're waiting for
			LOGGER.debug("ignoring event " + busEvent.getEventType());
			return;
		}

		LOGGER.debug("found event " + busEvent.getEventType());
		_foundEvent.setValue(busEvent);
	}

	/**
	 * These two fields are shared between the test thread, which arms and waits, and the bus
	 * callback, which completes the future.
	 */
	private SimpleFuture<IBusEvent> _foundEvent = null;
    private Set<String> _expectedEvents = null;

	/**
	 * Upper bound for each wait in waitForEvent, and the exact time every passing
	 * assertWaitForEventTimesOut takes.
	 */
	private static final int MAX_WAIT_SECONDS = 10;

	private static final String ASTR_2_NAME = "ASTR002";
	private static final String ASTR_3_NAME = "ASTR003";

	private static final String NO_SUCH_CHE = "ASTR999";

	private static final String TEST_ABORT_CANCEL_MSG = "WA aborted or canceled by the test";

	private static final Logger LOGGER = Logger.getLogger(EcsdAstrDispatchSaTestSuite.class);
}
