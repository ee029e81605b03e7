/*
 * Drives one yard rehandle through the DTLS interface end to end and checks the result.
 * testRehandle injects a rehandle-required event, waits for the outbound AddContainerMoveRequest
 * and reads back the new rehandle work instruction. It then replays processing, picked, grounded
 * and completed events from the carry CHE, each gated on a checklist item that incoming bus events
 * mark through evaluateEventChecklist. The verify methods reload entities in ECI-user Hibernate
 * sessions and assert final states, EC events and the captured request. State shared between these
 * phases is _data, _rehandleWiGkey (set before the scenario) and _waGkey (captured from the
 * dispatch event).
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.TestXpsTpcServer;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.data.dtls.DtlsTwinVesselLoadTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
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
 * Test yardshifts internal rehandles.
 *
 */
public class DtlsRehandleIntegrationSaTestSuite extends BaseDtlsTwinIntegrationTestCase {

	public DtlsRehandleIntegrationSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	//----------------------------------
	//	Test cases
	//----------------------------------

	public void testRehandle() throws Exception {
		failIfNoDtlsEci();
		try {
			resetTestData();
			resetCheckList();

			sleep(5);
			// Capture and listening start before the triggering event, so the
			// AddContainerMoveRequest it causes is recorded and can be waited on and asserted
			// later in checkEciRequests.
			startOutboundDtlsMessageCapture();
			listenForOutboundMsg(AddContainerMoveRequest.class);

			// Have the TPC server reply with the fixed rehandle destination for the next position request.
			TestXpsTpcServer.setReplyPositionForNextRequest(REHANDLE_DESTINATION, null);
			// add move instruction
			receiveEventFromDtls(DtlsInboundTestMessageFactory.createRehandleRequiredEvent(
					DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id()),
					String.valueOf(_data.getCarryWi2Gkey())));
			// Waits for the request before reading the database, since the rehandle work
			// instruction is read back right after.
			waitForOutboundMsg(AddContainerMoveRequest.class, 5L);
			startHibernateWithEciUser();
			// The rehandle WI is expected to come before the unit's first carry WI and to target
			// the second carry WI as its yard shift.
			final WorkInstruction rehWi = _data.getUfv1().getNextWorkInstruction();
			assertEquals(rehWi.getWiYardShiftTargetWi(), _data.getCarryWi2());
			assertEquals(rehWi, _data.getCarryWi1().getPreviousWorkInstruction());
			assertEquals(DoorDirectionEnum.SOUTH, rehWi.getWiDoorDirection());
			// Must be set before performTestScenario: the events sent there carry this gkey, and
			// the picked and grounded branches of markedSomeAhtCheckListItem stay inactive while
			// it is null.
			_rehandleWiGkey = rehWi.getWiGkey();
			endHibernate();
			// Turned on only after setup, and the finally block turns it off again even when an
			// assertion or wait fails.
			useMuleTestComponent(this, true);

			performTestScenario();
			verifyTestOutcome();
		} finally {
			useMuleTestComponent(this, false);
		}
	}


	//----------------------------------
	//	Test implementation
	//----------------------------------

	@Override 
	protected void performTestScenario() throws Exception {
		// start
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(),
				ContainerMoveStatusEnum.PROCESSING,
				String.valueOf(_rehandleWiGkey),
				DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id())));
		// Each event waits for its checklist item before the next is sent, so the stages reach the
		// server strictly in order; a stage not marked within the limit stops the scenario.
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

		// 'pick' container
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.PICKED,
				_data.getCarryCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
						_data.getOrigin1PosParts().getParts(), CardinalDirectionEnum.SOUTH)));
		// The pick is reported at the unit's origin slot.
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

		// 'drop' container
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(
				ContainerActionEnum.GROUNDED,
				_data.getCarryCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(
						REHANDLE_DEST_FIXED_STACK_POS_PARTS, CardinalDirectionEnum.SOUTH)));
		// The ground is reported at the rehandle destination stack, the same position the TPC
		// server was told to reply with.
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

		// finish
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(),
				ContainerMoveStatusEnum.COMPLETED,
				String.valueOf(_rehandleWiGkey),
				DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id())));
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		reportAndAssertCheckList();
	}


	//----------------------------------
	//	Test completion check list
	//----------------------------------

	@Override
	@NotNull
	protected ICheckListItem[] getCheckListItemValues() {
		// All five items are listed, including AHT_JOB_DISPATCHED, which the scenario never waits
		// on.
		return CheckListItem.values();
	}

	/**
	 * One item per AHT job stage; markedSomeAhtCheckListItem maps bus events onto them.
	 */
	protected enum CheckListItem implements ICheckListItem {
		AHT_JOB_DISPATCHED,
		AHT_JOB_ACCEPTED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED,
	}

	@Override
	protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
		// Payloads that are not BaseBusEvent fail here with a ClassCastException.
		final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.info("Evaluate->" + inEvent);
		
		// Events for other unit visits are skipped; for matching ones the marking itself is the
		// effect, and the method ends the same way whether or not an item was marked.
		if (!isEventForTestUnit(inEvent, _data.getUyv1Gkey()) ||
				markedSomeAhtCheckListItem(
						inEvent,
						CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED,
						CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED,
						CheckListItem.AHT_JOB_COMPLETED)) {
			return;
		}
	}

	/**
	 * Tests the event against the stages in a fixed order; the first match marks its item and
	 * returns true. For example, an event whose work assignment status is ACCEPTED marks
	 * AHT_JOB_ACCEPTED and skips the move-stage checks.
	 */
	@Override
	protected boolean markedSomeAhtCheckListItem(
			@NotNull BaseBusEvent inEvent,
			@NotNull ICheckListItem inAhtJobDispatchedItem,
			@NotNull ICheckListItem inAhtJobAcceptedItem,
			@NotNull ICheckListItem inAhtJobPickedItem,
			@NotNull ICheckListItem inAhtJobGroundedItem,
			@NotNull ICheckListItem inAhtJobCompletedItem) throws BizViolation {
		if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// Captured from the dispatch event; checkWorkAssignments and checkEcEvents look the
			// work assignment up by this key.
			_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			markCheckListItem(inAhtJobDispatchedItem, _data.getUnitId());
			return true;
		} else if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(inAhtJobAcceptedItem, _data.getUnitId());
			return true;
		} else if (_rehandleWiGkey != null &&
				WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				_rehandleWiGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			// Matching the event's primary key to the rehandle WI gkey keeps stage changes of the
			// carry WIs from marking pick or ground.
			markCheckListItem(inAhtJobPickedItem, _data.getUnitId());
			return true;
		} else if (_rehandleWiGkey != null &&
				WiMoveStageEnum.CARRY_COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				_rehandleWiGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListItem(inAhtJobGroundedItem, _data.getUnitId());
			return true;
		} else if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
				BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
			// Completion is recognised by an ECS update acknowledgement whose ECI event type is an
			// AGV order completion.
			markCheckListItem(inAhtJobCompletedItem, _data.getUnitId());
			return true;
		}
		// No stage matched; the caller treats the event as irrelevant.
		return false;
	}


	//----------------------------------
	//	Test results validation
	//----------------------------------

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		// Each check opens and closes its own Hibernate session, so they can run in any order.
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();
		checkEciRequests();
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		final WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
		// The whole job must have finished, not merely been accepted.
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	private void checkWorkInstructions() {
		startHibernateWithEciUser();

		final WorkInstruction rehWi = WorkInstruction.hydrate(_rehandleWiGkey);
		assertEquals(WiMoveStageEnum.COMPLETE, rehWi.getWiMoveStage());
		final DoorDirectionEnum rehWiDoorDir = rehWi.getWiDoorDirection();
		assertNotNull("null rehWi", rehWiDoorDir);
		assertEquals(DoorDirectionEnum.SOUTH, rehWiDoorDir);

		// Expects the carry CHE name in each of the three CHE arguments that
		// assertMoveHistoryCheId checks.
		assertMoveHistoryCheId(rehWi, _data.getCarryCheName(), _data.getCarryCheName(), _data.getCarryCheName());

		endHibernate();
	}

	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();

		final UnitFacilityVisit ufv1 = _data.getUfv1();
		final LocPosition lastYardPosition = ufv1.getLastYardPosition();
		// A Java assert runs only with assertions enabled; otherwise a null position fails on the
		// next line instead.
		assert lastYardPosition != null : "last yard position missing";
		// The unit must end at the slot the TPC server was primed to return.
		assertEquals(REHANDLE_DESTINATION, lastYardPosition.getPosSlot());
		assertNotNull("ufv1 DoorDirection", ufv1.getUfvDoorDirection());
		assertEquals("ufv1 DoorDirection", DoorDirectionEnum.SOUTH, ufv1.getUfvDoorDirection());

		endHibernate();
	}

	private void checkChes() {
		startHibernateWithEciUser();

		final Che carryChe = _data.getCarryChe();
		// After completion the carry CHE must have returned to IDLE.
		assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());

		endHibernate();
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();

		checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnit1Id());

		// Lists EC events for the unit that none of the assertions above checked.
		reportUncheckedEcEvents(_data.getUnit1Id());
		endHibernate();
	}

	protected void checkAstrEvents(final String inCheName, final Serializable inWaGkey, final String inUnitId) {
		// Every listed event code must have been recorded for the carry CHE, this work assignment
		// and the unit.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "LTRW", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
	}

	protected void checkEciRequests() {
		// Logs every captured request first, so a failing assertion below can be traced.
		_dtlsRequests.log();

		startHibernateWithEciUser();
		final WorkQueue wq = _data.getCarryWi1().getWiWorkQueue();
		final WorkInstruction rehWi = WorkInstruction.hydrate(_rehandleWiGkey);
		assertNotNull(rehWi);

		// Incremented once per asserted request; the count check at the end then demands exactly
		// that many requests, here one.
		int nextReqIndex = 0;
		// Walks the request tree: each up() returns to the parent element. Area, lane, bay and
		// tier come from the destination parts in order, and SOUTH is converted to the cardinal
		// value the request carries.
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(_rehandleWiGkey).up()
				.assertTypeInstance("Target", SingleTarget.class)
				.assertTypeInstance("HandlingPosition", SlotPosition.class)
				.assertTypeInstance("Stack", FixedStack.class)
				.assertElement("AreaID").assertValue(REHANDLE_DEST_FIXED_STACK_POS_PARTS[0]).up()
				.assertElement("LaneID").assertValue(REHANDLE_DEST_FIXED_STACK_POS_PARTS[1]).up()
				.assertElement("BayID").assertValue(REHANDLE_DEST_FIXED_STACK_POS_PARTS[2]).up()
				.up()
				.assertElement("Tier").assertValue(REHANDLE_DEST_FIXED_STACK_POS_PARTS[3]).up()
				.assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertCompass2Cardinal(CompassDirectionEnum.SOUTH).value()).up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class)
				.assertAttribute("ISOID", _data.getUnit1Id())
				.up()
				.assertElement("SequencingInformation")
					.assertAttribute("Sequence", String.valueOf(rehWi.getWiSequence()))
					.assertAttribute("QueueID", wq.getWqName())
					.assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
					.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
					.up()
				.up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.REHANDLE.value()).up()
				.assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(rehWi.getWiMoveNumber()));
		endHibernate();

		_dtlsRequests.assertRequestCount(nextReqIndex);
	}


	//----------------------------------
	//	Data Handling
	//----------------------------------

	protected void resetTestData() throws BizViolation {
		startHibernateWithEciUser();

		// Fetches the shared fixture and resets it, so every run starts from the same units, work
		// instructions and CHEs.
		_data = DtlsTwinVesselLoadTestData.getTestData();
		_data.reset();

		endHibernate();
	}


	//----------------------------------
	//	Data
	//----------------------------------

	private static final String[] REHANDLE_DEST_FIXED_STACK_POS_PARTS = new String[]{"A", "002", "001", "1"};
	/**
	 * Same position as the parts array: "A" + "002" + "001" + "." + "1" gives "A002001.1".
	 */
	private static final String REHANDLE_DESTINATION = "A002001.1";

	/**
	 * Null until testRehandle reads the rehandle work instruction.
	 */
	private Long _rehandleWiGkey;

	/**
	 * Upper bound for each checklist wait in performTestScenario.
	 */
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	protected static final Logger LOGGER = Logger.getLogger(DtlsRehandleIntegrationSaTestSuite.class);
	
	static {
		// INFO level makes sure the per-event log line in evaluateEventChecklist is emitted.
		LOGGER.setLevel(Level.INFO);
	}
}
