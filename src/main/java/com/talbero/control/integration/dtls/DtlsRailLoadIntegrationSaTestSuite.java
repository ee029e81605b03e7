/*
 * Runs the AutoStrad rail-load scenario against the DTLS interface and checks both sides of the
 * exchange. Each test purges and rebuilds the shared test data in `_data`, clears the checklist,
 * and switches the Mule test component on. It then runs one scenario and switches the component
 * off in `finally`. In the main scenario the work instruction is split at the rail transfer zone,
 * and simulated DTLS status and container events are fed in one at a time. After each event the
 * scenario waits for the checklist item that `evaluateEventChecklist` marks when it sees a
 * matching bus event. `verifyTestOutcome` then checks the database objects and the captured
 * outbound requests, using `_data`, `_waGkey` and `_dtlsRequests` from the base classes.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.beans.dtls.UpdateEstimatedMoveTimeEvent;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsRailLoadTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 *  Integration tests that check request commands and notifications to and from the DTLS system
 *  for the AutoStrad rail loading scenario.
 */
public class DtlsRailLoadIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {

	/**
	 * The static block below forces the level to INFO, so the debug trace in
	 * `evaluateEventChecklist` is not printed unless that level is lowered.
	 */
	protected static final Logger LOGGER = Logger.getLogger(DtlsRailLoadIntegrationSaTestSuite.class);
	static { LOGGER.setLevel(Level.INFO); }

	/**
	 * Upper limit in seconds for each checklist wait in `performTestScenario`; with four waits, a
	 * stalled run can take up to four minutes before failing.
	 */
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;
	
	public DtlsRailLoadIntegrationSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	
	
	/**
	 * Outbound capture starts before `resetTestData`, so any DTLS request sent while the data is
	 * rebuilt is also recorded. That request would then be counted by the final
	 * `assertRequestCount` in `checkEciRequests`.
	 */
	public void testRailLoad() throws Exception {
		failIfNoDtlsEci();

		try {
			purgeTestData();
			sleep(2);

			// capture all ECI requests that are sent to the DTLS system
			startOutboundDtlsMessageCapture();

			resetTestData(); // create test data again from scratch

			resetCheckList();

			useMuleTestComponent(this,true);
			performTestScenario();
			verifyTestOutcome();
		} finally {
			// Runs even when an assertion fails, so the test component does not stay switched on
			// for the next test.
			useMuleTestComponent(this,false);
		}
	}
	/**
	 * The split is done before `resetCheckList` and before the test component is switched on, so
	 * bus events caused by the split are not counted against the checklist. No outbound capture is
	 * started in this test.
	 */
	public void testWiUpdates() throws Exception {
		failIfNoDtlsEci();
		try {
			purgeTestData();
			resetTestData(); // create test data again from scratch
			splitWiAtRailTz() ;
			resetCheckList();
			sleep(5);
			useMuleTestComponent(this,true);
			performWiUpdatesAndAssert();
		} finally {
			useMuleTestComponent(this,false);
		}
	}

	/**
	 * Same setup as `testWiUpdates`; only the final scenario differs.
	 */
	public void testCycleWiThroughDiffWqs() throws Exception {
		failIfNoDtlsEci();
		try {
			purgeTestData();
			resetTestData(); // create test data again from scratch
			splitWiAtRailTz() ;
			resetCheckList();
			sleep(5);
			useMuleTestComponent(this, true);
			cycleWiThroughDiffWqsAndAssert();
		} finally {
			useMuleTestComponent(this, false);
		}
	}




	/**
	 * Flags, vetos and rules are purged both before and in `finally`, so holds created here do not
	 * leak into other tests. `throwIfError` rethrows any failure from the yard session that
	 * inserts the carry WI and updates its queue order and point-of-work mode.
	 */
	public void testUnitHoldForRailLoadMoves() throws Exception {
		failIfNoDtlsEci();
		try {
			purgeTestData();
			purgeFlagsVetosRules();
			startOutboundDtlsMessageCapture();
			resetTestData(); // create test data again from scratch
			sessionForYard1111().invokeRunnable(() -> {
				DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName());
				updateWqOrderAndPowMode(_data.getCarryWi());
			}).throwIfError();
			resetCheckList();
			sleep(5);
			useMuleTestComponent(this,true);
			performHoldUpdatesAndAssert(EventEnum.UNIT_RAMP,EventEnum.UNIT_RECEIVE);
		} finally {
			purgeFlagsVetosRules();
			useMuleTestComponent(this,false);
		}
	}

	/**
	 * Same setup as the hold test, with the permission scenario run for the same two event types.
	 */
	public void testUnitPermissionForRailLoadMoves() throws Exception {
		failIfNoDtlsEci();
		try {
			purgeTestData();
			purgeFlagsVetosRules();
			startOutboundDtlsMessageCapture();
			resetTestData(); // create test data again from scratch
			sessionForYard1111().invokeRunnable(() -> {
				DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName());
				updateWqOrderAndPowMode(_data.getCarryWi());
			}).throwIfError();
			resetCheckList();
			sleep(5);
			useMuleTestComponent(this,true);
			performPermissionUpdatesAndAssert(EventEnum.UNIT_RAMP,EventEnum.UNIT_RECEIVE);
		} finally {
			purgeFlagsVetosRules();
			useMuleTestComponent(this,false);
		}
	}

	/**
	 * The rail EMT groovy override runs three times: before the split, after it, and after the
	 * unit's optimal rail transfer-zone slot is set.
	 */
	@Override
	protected void performTestScenario() throws Exception {

		// run the rail EMT update groovy override
		startHibernateWithEciUser();
		DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
		endHibernate();
		
		// The listener is registered before the split, which is what emits the add request;
		// registering it afterwards could miss the message.
		listenForOutboundMsg(AddContainerMoveRequest.class);

		// split the work instruction at the rail transfer zone
		splitWiAtRailTz();

		waitForOutboundMsg(AddContainerMoveRequest.class, 5);
		
		sleep(5);
		
		/**
		 * To invoke update groovy exit code which is updating sequence and queue.
		 */
		startHibernateWithEciUser();
		DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
		endHibernate();


		startHibernateWithEciUser();
		// The optimal rail transfer-zone slot is set to the slot of the carry WI's destination,
		// and the override runs again in the same session so it sees the change.
		_data.getUfv().updateUfvOptimalRailTZSlot(
				_data.getCarryWi().getWiToPosition().getPosSlot());
		DtlsControlTestUtils.runUpdateRailEmtGroovyOverride();
		endHibernate();

		// processing
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(), ContainerMoveStatusEnum.PROCESSING, String.valueOf(_data.getCarryWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
		// Every inbound DTLS event is followed by a wait for its checklist item, so the next state
		// change is not sent before the previous one has been processed.
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

		// carry pick
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.PICKED, _data.getCarryCheName(), DtlsInboundTestMessageFactory
						.createContainerWithIsoId(_data.getUnitId()), DtlsInboundTestMessageFactory
						.createFixedStackSlotPosition(_data.getOriginParts().getParts(), CardinalDirectionEnum.SOUTH)));
		// The pick is reported at the origin fixed-stack slot facing SOUTH.
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

		// carry grounding at the destination
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.GROUNDED, _data.getCarryCheName(), DtlsInboundTestMessageFactory
						.createContainerWithIsoId(_data.getUnitId()), DtlsInboundTestMessageFactory
						.createFixedStackSlotPosition(_data.getDestinationParts().getParts(), CardinalDirectionEnum.SOUTH)));
		// The grounding is reported at the destination slot facing SOUTH, which
		// `checkUnitFacilityVisit` later expects as the unit's door direction.
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

		// wi completed
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(), ContainerMoveStatusEnum.COMPLETED, String.valueOf(_data.getCarryWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// Asserts the state of the checklist built up by the waits above.
		reportAndAssertCheckList();
	}

	/**
	 * The cast requires `_data` to be a `DtlsRailLoadTestData`, as `resetTestData` sets it. Both
	 * ends of the new transfer WI must be protected AutoStrad yard positions. Its gkey replaces
	 * the carry WI gkey in `_data`, so later inbound messages and request assertions refer to the
	 * transfer WI. A `BizViolation` becomes a test failure, and the session is always closed.
	 */
	void splitWiAtRailTz() {
		try {
			startHibernateWithEciUser();
			final WorkInstruction transferWi = ((DtlsRailLoadTestData)_data).splitWiAtRailTz();
			assertTrue(transferWi.getWiFromPosition().isProtectedAutoStradYardPosition());
			assertTrue(transferWi.getWiToPosition().isProtectedAutoStradYardPosition());
			_data.setCarryWiGkey(transferWi.getWiGkey());
		} catch (BizViolation bv) {
			fail(bv.getLocalizedMessage());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Items are listed in the order the AutoStrad job moves through them. `AHT_JOB_DISPATCHED` is
	 * evaluated but is not waited for in `performTestScenario`.
	 */
	protected enum CheckListItem implements ICheckListItem {
		AHT_JOB_DISPATCHED,
		AHT_JOB_ACCEPTED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED,
	}

	@Override
	@NotNull
	protected ICheckListItem[] getCheckListItemValues() {
		return  CheckListItem.values();
	}


	/**
	 * The payload is cast to `BaseBusEvent`, so any other payload type throws. Only events for the
	 * test unit's yard visit gkey can mark an item.
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		final Object payload = inMessage.getPayload();
		final BaseBusEvent inEvent = (BaseBusEvent) payload;
		LOGGER.debug("Evaluate->" + inEvent);
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())
				&& markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED,
				CheckListItem.AHT_JOB_ACCEPTED, CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED, CheckListItem.AHT_JOB_COMPLETED)) {
			return;
		}
	}

	/**
	 * Walk the database objects and ECI requests and ensure they represent what we expect
	 */
	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();
		checkEciRequests();
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		// `_waGkey` comes from the base class; the assignment must end COMPLETED.
		final WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	/**
	 * The transfer WI must be complete, with move history naming the fetch CHE and then the carry
	 * CHE. A following work instruction must exist after it.
	 */
	private void checkWorkInstructions() {
		startHibernateWithEciUser();

		final WorkInstruction transferWi = _data.getCarryWi();
		assertEquals(WiMoveStageEnum.COMPLETE, transferWi.getWiMoveStage());
		assertMoveHistoryCheId(transferWi, _data.getFetchCheName(), _data.getCarryCheName(), "");

		final WorkInstruction rgcWi = transferWi.getNextWorkInstruction();
		assertNotNull(rgcWi);

		endHibernate();
	}

	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();

		final UnitFacilityVisit ufv = _data.getUfv();

		// Example: grounding at the destination must leave the last yard slot "R001003.1", with
		// the door SOUTH as sent in the grounding event.
		final LocPosition lastYardPosition = ufv.getLastYardPosition();
		assert lastYardPosition != null : "last yard position missing";
		assertEquals("R001003.1", lastYardPosition.getPosSlot());

		final DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
		assertNotNull("null ufvDoorDirection", ufvDoorDirection);
		assertEquals(DoorDirectionEnum.SOUTH, ufvDoorDirection);

		endHibernate();
	}

	private void checkChes() {
		startHibernateWithEciUser();

		// After completion the carry CHE must be back in the IDLE job step.
		final Che carryChe = _data.getCarryChe();
		assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());

		endHibernate();
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();
		// Events not covered by `checkAstrEvents` are reported for the unit.
		checkAstrEvents(_data.getCarryCheName(),_waGkey, _data.getUnitId());
		reportUncheckedEcEvents(_data.getUnitId());
		endHibernate();
	}


	/**
	 * Walk through the common AutoStrad events that are triggered by invoking the DTLS simulator
	 */
	protected void checkAstrEvents(final String inCheName, final Serializable inWaGkey, final String inUnitId) {
		// Asserts five event codes for the CHE, assignment and unit; the codes are used as they
		// stand.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId,true);
		assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId,true);
		assertEcEvent(inCheName, "LTRL", inWaGkey, inUnitId,true);
		assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId,true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId,true);
	}

	protected void checkEciRequests() {
		// The captured requests are logged before any assertion, so they appear in the output even
		// when one fails.
		_dtlsRequests.log();
		startHibernateWithEciUser();
		final WorkQueue wq = _data.getCarryWi().getWiWorkQueue();
		// Exactly five requests are expected in this order: add, update, EMT event, update, EMT
		// event. `nextReqIndex` ends at 5 and must equal the total count.
		int nextReqIndex = 0;

		// check Wi add request
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
				.assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
				.assertTypeInstance("Stack", FixedStack.class).assertElement("AreaID").assertValue(_data.getDestinationPart(0)).up()
				.assertElement("LaneID").assertValue(_data.getDestinationPart(1)).up()
				.assertElement("BayID").assertValue(_data.getDestinationPart(2)).up()
				.up()
				.assertElement("Tier").assertValue(_data.getDestinationPart(3)).up()
				.assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DoorDirectionEnum.NORTH, null).value()).up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", _data.getUnitId()).up()
				.assertElement("SequencingInformation").assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence())).assertAttribute("QueueID", wq.getWqName())
					.assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder())).assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up()
				.up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value()).up()
				.assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi().getWiMoveNumber()));


		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
				.assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class)
				.assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DoorDirectionEnum.NORTH, null).value()).up()
				.up()
				.assertElement("SequencingInformation").assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence())).assertAttribute("QueueID", wq.getWqName())
					.assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder())).assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up()
				.up();
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateEstimatedMoveTimeEvent.class)
				.assertElement("WorkQueueID").assertValue(_data.getCarryWi().getWiWorkQueue().getWqName()).up()
				.assertElement("EstimatedMoveTime", 0).assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
				.up();
		// This second update expects the put CHE name as VirtualBufferID, where the earlier
		// requests expect the queue's point-of-work name.
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up().assertTypeInstance("Target", SingleTarget.class)
				.assertElement("SequencingInformation").assertAttribute("Sequence", String.valueOf(_data.getCarryWi().getWiSequence())).assertAttribute("QueueID", wq.getWqName()).assertAttribute("QueueSequence", wq.getWqOrder() == null ? "0.0" : String.valueOf(wq.getWqOrder()))
					.assertAttribute("VirtualBufferID", _data.getPutCheName())
				.up().up();
		_dtlsRequests.assertRequestSent(nextReqIndex++).assertRootType(UpdateEstimatedMoveTimeEvent.class)
				.assertElement("WorkQueueID").assertValue(_data.getCarryWi().getWiWorkQueue().getWqName()).up()
				.assertElement("EstimatedMoveTime", 0).assertElement("ContainerMoveID").assertValue(_data.getCarryWiGkey()).up()
				.up();
		endHibernate();
		// ensure no other ECI requests were invoked
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

	/**
	 * Runs in an ECI session and replaces `_data`; `reset(false)` is applied to the shared test
	 * data returned by `getTestData`.
	 */
	protected void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		_data = DtlsRailLoadTestData.getTestData();
		_data.reset(false);
		endHibernate();
	}
}
