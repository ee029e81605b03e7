/*
 * Tests how aborting an ASC work assignment affects the container's work instruction and the AGV
 * that carries it. Each test builds fresh entities, dispatches the carry WI and has the AGV arrive
 * at the ASC, sometimes reports a container lift, and then fires the abort through
 * assertAscAbortTriggersAgvCancelRequest. That helper waits on a CHE-reset event queue and checks
 * the WA error details. Afterwards the test reloads the WI and WA to check suspend state, WA
 * status, bin blocking and the previous WI. Each phase runs in its own session between
 * startHibernateAtYard1111 and endHibernate, and the ASC WA gkey reaches the helpers through
 * _ascWaGkey, which must be set first.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeTest;

/**
 * Single-container tests for an ASC abort. The outcome depends on two inputs: whether the AGV
 * works via a rack (lift status FULL) or directly (NONE), and whether the container was lifted
 * before the abort.
 */
public class AscToAgvAbortSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	public AscToAgvAbortSaTestSuite(final String inName ) {
		super(inName);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		super.setUp();

		// Raises only this suite's logger to DEBUG, on top of whatever the base setUp configures.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Prepares the test data: resets stack statuses, CHE position, moves and units.
	 *
	 * @param inAgvLiftOperationalStatus initial operational status of CARRY CHE
	 */
	void createTestEntities(@NotNull CheLiftOperationalStatusEnum inAgvLiftOperationalStatus) {
		// Everything runs in one session. A BizViolation fails the test, and the finally block
		// closes the session even on failure so the next phase can open its own.
		try {
			startHibernateAtYard1111();

			activateInitializedGlobalData();

			// Clear out any stack statuses that may have been set in previous tests
			ControlTestUtils.purgeAllStackStatusRecords();
			// The purge comes first, so the origin TZ block is re-initialised from an empty state
			// rather than merged with leftovers.
			ControlTestUtils.initializeStackStatusForBlock(_data.getOriginTzName());

			// Only the via-rack tests pass FULL, so only they mark the origin TZ rack as full.
			// With NONE the rack status is left as initialised.
			if (inAgvLiftOperationalStatus == CheLiftOperationalStatusEnum.FULL) {
				// mark the origin TZ rack as full
				StackBlock rackTz = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), _data.getOriginTzName());
				ControlTestUtils.updateTzBlockRackStatus(rackTz, true);
			}

			ControlTestUtils.resetCheLastKnownLocPos(_data.getCarryChe());
			_data.purgeMovesAndHistory();
			_data.initUnits();
			// The lift status is set after the units and moves are reset, and stays as the carry
			// CHE's state for the whole test.
			_data.getCarryChe().setCheLiftOperationalStatus(inAgvLiftOperationalStatus);

		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}


	//=============================================================//
	// Test implementation
	//=============================================================//

	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		// Uses the shared inter-block job data set and prepares its yard and CHEs before handing
		// it to the base class.
		BaseSingleCntrMoveTestData data = BasicInterBlockJobTestData.getTestData();
		data.initYardAndChes();
		return data;
	}


	//=============================================================//
	// Test cases
	//=============================================================//

	// AGV via rack, ASC aborted before lift: no AGV cancel request is expected
	public void testAbortOnLiftAgvViaRack() throws BizViolation, InterruptedException {
		// No lift is reported before the abort here, so the container is still at its from
		// position when the ASC WA is aborted.
		createTestEntities(CheLiftOperationalStatusEnum.FULL);
		WorkInstruction ascWi;
		Serializable ascWiGkey;
		WorkAssignment origAgvWa;
		WorkAssignment origAscWa;
		LocPosition initAscFromPos;

		Serializable ascWaGkey;
		startHibernateAtYard1111();
		try {
			origAgvWa = _data.dispatchCarryWi();
			_data.arriveAgvAtAscToLoad(origAgvWa);
			ascWi = _data.getMoveTo1stTz();
			ascWiGkey = ascWi.getPrimaryKey();

			origAscWa = ascWi.getWiCheWorkAssignment();
			ascWaGkey = origAscWa.getWorkassignmentGkey();
			_ascWaGkey = ascWaGkey;	 //Save to instance var for the helper functions
			initAscFromPos = ascWi.getWiFromPosition();
		} finally {
			endHibernate();
		}

		// A null expectation means the reset-event queue must stay empty for the full
		// MAX_WAIT_SECONDS.
		assertAscAbortTriggersNoAgvCancelRequest();

		startHibernateAtYard1111();
		try {
			// The from-position bin is checked because, without a lift, that is where the
			// container still stands.
			assertBinBlocked(initAscFromPos.getPosBin());

			ascWi = WorkInstruction.hydrate(ascWiGkey);
			assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, ascWi.getWiSuspendState()); // it should be bypassed

			origAscWa = WorkAssignment.hydrate(_ascWaGkey);
			assertEquals("status of " + origAscWa.describeWa(), WaStatusEnum.ABORTED, origAscWa.getWorkassignmentStatusEnum());

			// there should be no previous WI
			WorkInstruction prevAscWi = ascWi.getPreviousWorkInstruction();
			// A WI bypassed before any lift has no previous WI. The lifted cases below do get one.
			assertNull(prevAscWi);

		} finally {
			endHibernate();
		}
	}

	// AGV via rack, ASC lifted the container, then aborted: the ASC WI is redirected
	// and a cancel request is sent for the carry WA
	public void testAbortOnSetAgvViaRackRedirectedSuccefully() throws BizViolation, InterruptedException {
		createTestEntities(CheLiftOperationalStatusEnum.FULL);
		WorkInstruction ascWi;
		Serializable ascWiGkey;
		WorkAssignment origAgvWa;
		WorkAssignment origAscWa;
		LocPosition initAscToPos;

		Serializable ascWaGkey;
		startHibernateAtYard1111();
		try {
			origAgvWa = _data.dispatchCarryWi();
			_data.arriveAgvAtAscToLoad(origAgvWa);
			ascWi = _data.getMoveTo1stTz();
			ascWiGkey = ascWi.getPrimaryKey();

			origAscWa = ascWi.getWiCheWorkAssignment();
			ascWaGkey = origAscWa.getWorkassignmentGkey();
			_ascWaGkey = ascWaGkey;	 //Save to instance var for the helper functions
			initAscToPos = ascWi.getWiToPosition();

			// Reports the lift with null arguments and the current time, so the abort that follows
			// falls in the set phase.
			_ascTasks.processAscContainerLifted(origAscWa, null, null, ArgoUtils.timeNow());

		} finally {
			endHibernate();
		}

		// an ECI_CHE_RESET event is expected for the carry WA
		assertAscAbortTriggersAgvCancelRequest(_data.getCarryWaGkey());

		startHibernateAtYard1111();
		try {
			ascWi = WorkInstruction.hydrate(ascWiGkey);
			// A redirect is proven only by a changed to-position. An equal position means the
			// abort did not redirect the WI.
			assertFalse("new ASC WI destination " + ascWi.getWiToPosition() + " expected to differ from original " + initAscToPos,
					initAscToPos.equals(ascWi.getWiToPosition()));

			// A redirected WI stays active, unlike the bypassed ones in the other tests.
			assertEquals(WiSuspendStateEnum.NONE, ascWi.getWiSuspendState()); // it shall not be bypassed

			origAscWa = WorkAssignment.hydrate(_ascWaGkey);
			assertEquals("status of " + origAscWa.describeWa(), WaStatusEnum.ABORTED, origAscWa.getWorkassignmentStatusEnum());

			// there should be no previous WI
			WorkInstruction prevAscWi = ascWi.getPreviousWorkInstruction();
			assertNull(prevAscWi);

		} finally {
			endHibernate();
		}
	}

	// AGV via rack, ASC lifted the container, all rack stacks blocked, then aborted:
	// no redirect is possible and no AGV cancel request is expected
	public void testAbortOnSetAgvViaRackCouldNotRedirect() throws BizViolation, InterruptedException {
		createTestEntities(CheLiftOperationalStatusEnum.FULL);
		WorkInstruction ascWi;
		Serializable ascWiGkey;
		WorkAssignment origAgvWa;
		WorkAssignment origAscWa;
		LocPosition initAscToPos;

		Serializable ascWaGkey;
		startHibernateAtYard1111();
		try {
			origAgvWa = _data.dispatchCarryWi();
			_data.arriveAgvAtAscToLoad(origAgvWa);
			ascWi = _data.getMoveTo1stTz();
			ascWiGkey = ascWi.getPrimaryKey();

			origAscWa = ascWi.getWiCheWorkAssignment();
			ascWaGkey = origAscWa.getWorkassignmentGkey();
			_ascWaGkey = ascWaGkey;	 //Save to instance var for the helper functions
			initAscToPos = ascWi.getWiToPosition();
			//Send event LIFT
			_ascTasks.processAscContainerLifted(origAscWa, null, null, ArgoUtils.timeNow());

		} finally {
			endHibernate();
		}

		// block all stacks of the origin TZ block
		tempBlockStacksInBlock(_data.getOriginTzName(), new ArrayList<Serializable>(), "testAbortOnSetAgvViaRackCouldNotRedirect");

		assertAscAbortTriggersNoAgvCancelRequest();

		startHibernateAtYard1111();
		try {
			// The to-position bin is checked here, not the from bin, because the container was
			// already lifted.
			assertBinBlocked(initAscToPos.getPosBin());

			ascWi = WorkInstruction.hydrate(ascWiGkey);
			assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, ascWi.getWiSuspendState()); // it should be bypassed

			origAscWa = WorkAssignment.hydrate(_ascWaGkey);
			assertEquals("status of " + origAscWa.describeWa(), WaStatusEnum.ABORTED, origAscWa.getWorkassignmentStatusEnum());

			// there should be a previous WI with the carry underway
			WorkInstruction prevAscWi = ascWi.getPreviousWorkInstruction();
			// After a lift and a failed redirect, the abort leaves a previous WI still carrying
			// the container towards a non-TZ position.
			assertNotNull(prevAscWi);
			assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, prevAscWi.getWiMoveStage());
			assertFalse(prevAscWi.getWiToPosition().isTransferZone());

		} finally {
			endHibernate();
		}
	}

	// AGV direct, ASC lifted the container, then aborted: no AGV cancel request is expected
	public void testAbortOnSetAgvDirect() throws BizViolation, InterruptedException {
		// NONE marks the direct AGV case: the rack is not marked full. Lift and expectations match
		// the no-redirect rack case, but no stacks are blocked.
		createTestEntities(CheLiftOperationalStatusEnum.NONE);
		WorkInstruction ascWi;
		Serializable ascWiGkey;
		WorkAssignment origAgvWa;
		WorkAssignment origAscWa;
		LocPosition initAscToPos;

		Serializable ascWaGkey;
		startHibernateAtYard1111();
		try {
			origAgvWa = _data.dispatchCarryWi();
			_data.arriveAgvAtAscToLoad(origAgvWa);
			ascWi = _data.getMoveTo1stTz();
			ascWiGkey = ascWi.getPrimaryKey();

			origAscWa = ascWi.getWiCheWorkAssignment();
			ascWaGkey = origAscWa.getWorkassignmentGkey();
			_ascWaGkey = ascWaGkey;	 //Save to instance var for the helper functions
			initAscToPos = ascWi.getWiToPosition();

			_ascTasks.processAscContainerLifted(origAscWa, null, null, ArgoUtils.timeNow());
		} finally {
			endHibernate();
		}

		assertAscAbortTriggersNoAgvCancelRequest();

		startHibernateAtYard1111();
		try {
			assertBinBlocked(initAscToPos.getPosBin());

			ascWi = WorkInstruction.hydrate(ascWiGkey);
			assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, ascWi.getWiSuspendState()); // it should be bypassed

			origAscWa = WorkAssignment.hydrate(_ascWaGkey);
			assertEquals("status of " + origAscWa.describeWa(), WaStatusEnum.ABORTED, origAscWa.getWorkassignmentStatusEnum());

			// there should be a previous WI with the carry underway
			WorkInstruction prevAscWi = ascWi.getPreviousWorkInstruction();
			assertNotNull(prevAscWi);
			assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, prevAscWi.getWiMoveStage());
			assertFalse(prevAscWi.getWiToPosition().isTransferZone());

		} finally {
			endHibernate();
		}
	}

	//=============================================================//
	//=== Helper functions 										  ===//
	//=============================================================//

	private void assertAscAbortTriggersNoAgvCancelRequest() throws InterruptedException {
		// Delegates with null, which the shared helper reads as "expect no event".
		assertAscAbortTriggersAgvCancelRequest(null);
	}

	/**
	 * Subscribes to the reset-event queue before firing the abort so an event raised during the
	 * call is not missed. The abort carries the current time as lift time and no set time.
	 */
	private void assertAscAbortTriggersAgvCancelRequest(@Nullable Serializable inAgvWaGkey) throws InterruptedException {
		startHibernateAtYard1111();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();

		ascOrderAborted(handlerInputMap(getParam(_ascWaGkey, new Date(), null)));

		// poll returns null when nothing arrives within MAX_WAIT_SECONDS, which is the passing
		// result for the no-cancel cases.
		IBusEvent firstBusEvent = busEventQueue.poll(MAX_WAIT_SECONDS, TimeUnit.SECONDS);
		if (inAgvWaGkey == null) {
			assertNull(firstBusEvent);
		} else {
			assertNotNull(firstBusEvent);
			assertEquals("wrong event type", BusEventTypeEnum.ECI_CHE_RESET.getName(), firstBusEvent.getEventType());
			// Compares the gkey read through the event's own primary-key field with the expected
			// carry WA gkey.
			assertEquals("wrong primary entity gkey", inAgvWaGkey, firstBusEvent.getFieldValue(firstBusEvent.getPrimaryKeyField()));
			assertEquals("wrong primary entity type", "WorkAssignment", firstBusEvent.getPrimaryEntityName());
		}

		// The session is closed before the error-detail check, which reloads the WA in a fresh
		// session.
		endHibernate();

		// Runs after every abort, whatever the event expectation.
		assertWaErrorDetailsPopulated();
	}

	/**
	 * Marks every stack owned by the named block as temporarily blocked, except the gkeys in
	 * inExcludedStacks, and records inReason with each one. The block must exist, or the assert
	 * fails before any stack is touched.
	 */
	private void tempBlockStacksInBlock(String inBlock, List<Serializable> inExcludedStacks, @NotNull String inReason) {
		startHibernateAtYard1111();
		StackBlock block = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), inBlock);
		assertNotNull(block);
		Serializable[] yardStacks = YardStack.findAllYardStacksOwnedByBlock(block.getAbnGkey());
		for (Serializable stackGkey : yardStacks) {
			if (!inExcludedStacks.contains(stackGkey)) {
				YardStack stack = YardStack.hydrate(stackGkey);
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, inReason);
			}
		}
		endHibernate();
	}

	/**
	 * Reloads the ASC WA by the shared gkey. The expected text joins the problem code and detail
	 * from getParam as code, colon, space, detail: "ABORTED_BY_OPERATOR" and "Aborted By Test"
	 * give "ABORTED_BY_OPERATOR: Aborted By Test".
	 */
	private void assertWaErrorDetailsPopulated() {
		startHibernateAtYard1111();
		WorkAssignment wa = WorkAssignment.hydrate(_ascWaGkey);
		assertEquals("Aborted WorkAssignment's ErrorDetail has unexpected value.", EXPECTED_ERROR_DETAILS, wa.getWorkassignmentErrorDetails());
		endHibernate();
	}

	/**
	 * Builds the abort handler's input keyed by metafield id. A null time, such as the set time
	 * passed by the helper, is stored as a null value, which HashMap accepts.
	 */
	public Map<MetafieldId, Serializable> getParam(Serializable inWaGkey, Date inLiftTime, Date inSetTime) {
		Map<MetafieldId, Serializable> params = new HashMap<MetafieldId, Serializable>();
		params.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		params.put(EciBizMetafield.ECI_LIFT_TIME, inLiftTime);
		params.put(EciBizMetafield.ECI_SET_TIME, inSetTime);
		params.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, "ABORTED_BY_OPERATOR" );
		params.put(EciBizMetafield.ECI_ORDER_PROBLEM_DETAIL, PROBLEM_DESCRIPTION);
		// Sent unchanged in every abort.
		params.put(EciBizMetafield.ECI_CRANE_ABORT_CODE, "999");
		return params;
	}

	//=============================================================//
	// Fields
	//=============================================================//

	protected final AscTasks _ascTasks = new AscTasks();
	private static Serializable        _ascCheGkey;
	private static final String         PROBLEM_DESCRIPTION = "Aborted By Test";
	/**
	 * Must stay in step with the problem code in getParam and PROBLEM_DESCRIPTION, in the format
	 * shown in assertWaErrorDetailsPopulated.
	 */
	private static final String         EXPECTED_ERROR_DETAILS = "ABORTED_BY_OPERATOR: Aborted By Test";

	private static final Logger   LOGGER = Logger.getLogger(AscToAgvAbortSaTestSuite.class);
	/**
	 * Upper bound, in seconds, on waiting for a reset event. Every test that expects no event
	 * waits this long.
	 */
	private static final int MAX_WAIT_SECONDS = 5;
	/**
	 * Each test sets this to its ASC WA gkey before calling the helpers, which fire the abort for
	 * it and reload the WA by it.
	 */
	private Serializable _ascWaGkey;


}
