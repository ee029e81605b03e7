/*
 * Integration test that moves one container through an exchange and checks the DTLS requests this
 * produces. Each public test sets per-instance flags and then runs testMoveViaExchange, which
 * resets the data, performs a first placement at the exchange (a manned carry, check-tool runs or
 * manual moves), replays inbound DTLS events for an auto carry, and finally asserts the captured
 * outbound requests. Outbound capture starts before the data reset, so the requests raised by the
 * reset are part of the sequence that checkEciRequests walks in strict index order. _data, the
 * checklist and _dtlsRequests are shared between these phases.
 */
package com.talbero.control.integration.dtls;

import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerAddRequest;
import com.talbero.control.beans.dtls.ContainerAttributeEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerRemoveRequest;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.FixedStack;
import com.talbero.control.beans.dtls.RemoveSingleContainerInfo;
import com.talbero.control.beans.dtls.SingleContainerInfo;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SlotPosition;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.dtls.DtlsAutoMannedExchangeTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Scenario: combined manned and auto stradcarriers at an exchange; verifies that both stradcarrier moves are
 * correctly sent to DTLS.  First performs a manned stradcarrier move, sending container data to DTLS via N4 after
 * completing the move.  Then performs an auto stradcarrier move, acquiring the container data from DTLS to perform
 * verification on the move.  Then queries all dtls event requests and verifies those that should or should not be
 * present.  Fails if DTLS integration is not enabled.
 *
 */
public class DtlsMannedToAutoExchangeIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase {
	/**
	 * Limit in seconds for each checklist wait in performAutoStradMove; one limit applies to each
	 * of the four waits separately.
	 */
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	//~ Constructors ~---------------------------------------------------------------------------------------------------

	public DtlsMannedToAutoExchangeIntegrationSaTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	//~ Methods ~--------------------------------------------------------------------------------------------------------

	public void testMoveViaExchange() throws BizViolation {
		// Runs before the try block, so a failure here skips the finally and the Mule test
		// component is never toggled.
		failIfNoDtlsEci();
		try {
			purgeTestData();
			sleep(2);
			// Capture must start before resetTestData, because the AddContainerMoveRequest raised
			// by the reset is expected as request index 0.
			startOutboundDtlsMessageCapture();
			// ContainerUpdateRequest messages are left out of the capture, so they never count
			// toward the final assertRequestCount.
			doNotCapture(ContainerUpdateRequest.class);
			useMuleTestComponent(this, true);
			resetTestData();
			performTestScenario(); // does manned stradcarrier move, then does auto stradcarrier move
		} finally {
			// Turns the Mule test component off even when an assertion fails, so later tests on
			// the same setup are not routed through it.
			useMuleTestComponent(this, false);
		}
	}

	/**
	 * Changes only the placement position of the manned carry; checkEciRequests then expects the
	 * alternate BayID and door orientation in the ContainerAddRequest.
	 */
	public void testMannedStradCompletesToDiffExchLane() throws BizViolation {
		_mannedStradCompletesToAltExchLane = true;
		testMoveViaExchange();
	}

	/**
	 * Check-tool variants clear the split, so no UpdateContainerMoveRequest is expected.
	 */
	public void testCheckToolViaExchange() throws BizViolation {
		_xpsCheckToolInsteadOfMannedStradMove = true;
		_splitWiAtExchange = false;
		testMoveViaExchange();
	}

	public void testCheckTool2xViaExchange() throws BizViolation {
		_xpsCheckTool2xInsteadOfMannedStradMove = true;
		_splitWiAtExchange = false;
		testMoveViaExchange();
	}

	public void testCheckTool3xViaExchange() throws BizViolation {
		_xpsCheckTool3xInsteadOfMannedStradMove = true;
		_splitWiAtExchange = false;
		testMoveViaExchange();
	}

	/**
	 * Sets the split explicitly even though it defaults to true; CtrlE and CtrlE2x expect the
	 * UpdateContainerMoveRequest, while CtrlE3x does not.
	 */
	public void testCtrlEViaExchange() throws BizViolation {
		_xpsCtrlEInsteadOfMannedStradMove = true;
		_splitWiAtExchange = true;
		testMoveViaExchange();
	}

	public void testCtrlE2xViaExchange() throws BizViolation {
		_xpsCtrlE2xInsteadOfMannedStradMove = true;
		_splitWiAtExchange = true;
		testMoveViaExchange();
	}

	public void testCtrlE3xViaExchange() throws BizViolation {
		_xpsCtrlE3xInsteadOfMannedStradMove = true;
		_splitWiAtExchange = false;
		testMoveViaExchange();
	}

	private void resetTestData() throws BizViolation {
		// Each listen is armed before the change that should raise the message, and the wait
		// follows endHibernate, so the message is not missed.
		listenForOutboundMsg(AddContainerMoveRequest.class);
		startHibernateWithEciUser();
		DtlsAutoMannedExchangeTestData data = DtlsAutoMannedExchangeTestData.getMannedToAutoTestData();
		data.reset();
		// Later steps cast _data back to DtlsAutoMannedExchangeTestData, so this assignment must
		// keep storing that type.
		_data = data;
		endHibernate();
		waitForOutboundMsg(AddContainerMoveRequest.class, 5);
		sleep(2);

		// The optional split runs in its own session after the first message has arrived, which
		// keeps AddContainerMoveRequest ahead of UpdateContainerMoveRequest in the captured order.
		if (_splitWiAtExchange) {
			// split the carry work instruction at the exchange
			listenForOutboundMsg(UpdateContainerMoveRequest.class);
			startHibernateWithEciUser();
			data.splitWiAtExchange();
			endHibernate();
			waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);
		}
	}

	@Override
	protected void performTestScenario() throws BizViolation {
		// Resets the checklist before any inbound event, so the waits in performAutoStradMove
		// start from a fresh list.
		resetCheckList();
		// Only the first true flag in this chain is used; with no flag set the real manned carry
		// runs.
		if (_xpsCheckToolInsteadOfMannedStradMove) {
			replaceMannedStradMoveWithXpsCheckTool();
		} else if (_xpsCheckTool2xInsteadOfMannedStradMove) {
			replaceMannedStradMoveWithXpsCheckTool2x();
		} else if (_xpsCheckTool3xInsteadOfMannedStradMove) {
			replaceMannedStradMoveWithXpsCheckTool3x();
		} else if (_xpsCtrlEInsteadOfMannedStradMove) {
			replaceMannedStradMoveWithXpsCtrlE();
		} else if (_xpsCtrlE2xInsteadOfMannedStradMove) {
			replaceMannedStradMoveWithXpsCtrlE2x();
		} else if (_xpsCtrlE3xInsteadOfMannedStradMove) {
			replaceMannedStradMoveWithXpsCtrlE3x();
		} else {
			performMannedStradMove();
		}
		performAutoStradMove();
		verifyTestOutcome();
	}

	/**
	 * message all events for an auto stradcarrier move: accept -> pick -> set-down -> complete.
	 *
	 * @throws BizViolation
	 */
	protected void performAutoStradMove() throws BizViolation {
		// Each inbound event is followed by a wait on its checklist item, so the next event is
		// sent only after the previous one is handled; a PROCESSING status maps to
		// AHT_JOB_ACCEPTED.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(_data.getCarryCheName(),
				ContainerMoveStatusEnum.PROCESSING, String.valueOf(_data.getCarryWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

		// The pick is reported at the origin position, with CURR_DOOR_DIR converted to a cardinal
		// direction.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.PICKED,
				_data.getCarryCheName(), DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOriginParts().getParts(),
						DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.CURR_DOOR_DIR, null))));
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

		// The set-down always uses the main exchange position and door, even when the manned carry
		// used the alternate lane.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.GROUNDED,
				_data.getCarryCheName(), DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnitId()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getParts(),
						DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null))));
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(_data.getCarryCheName(),
				ContainerMoveStatusEnum.COMPLETED, String.valueOf(_data.getCarryWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnitId())));
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		reportAndAssertCheckList();
	}

	/**
	 * Utility method to encapsulate all steps to perform a Manned move: dispatch, lift, then ground and complete at the
	 * exchange.
	 *
	 * @throws BizViolation
	 */
	protected void performMannedStradMove() throws BizViolation {
		// Each step of the manned carry runs in its own Hibernate session, so each change is
		// closed before the next one starts.
		DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData) _data;
		startHibernateWithEciUser();
		exchData.dispatchMannedCarryWi();
		endHibernate();

		startHibernateWithEciUser();
		exchData.liftMannedCarryWi();
		endHibernate();

		// Only the final ground-and-complete step is expected to raise a ContainerAddRequest, so
		// only that step is wrapped in listen and wait.
		listenForOutboundMsg(ContainerAddRequest.class);
		startHibernateWithEciUser();
		if (_mannedStradCompletesToAltExchLane) {
			exchData.groundAndCompleteMannedCarryWi(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS,
					DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR);
		} else {
			exchData.groundAndCompleteMannedCarryWi();
		}
		endHibernate();
		waitForOutboundMsg(ContainerAddRequest.class, 5);
	}

	protected void replaceMannedStradMoveWithXpsCheckTool() {
		listenForOutboundMsg(ContainerAddRequest.class);
		performUfvCheckTool(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);
	}

	/**
	 * The second check tool has no listen or wait; checkEciRequests expects only one
	 * ContainerAddRequest, so the final count check fails if this placement raises another.
	 */
	protected void replaceMannedStradMoveWithXpsCheckTool2x() {
		listenForOutboundMsg(ContainerAddRequest.class);
		performUfvCheckTool(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);

		sleep(2);

		performUfvCheckTool(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR);
	}

	/**
	 * Places the unit at the exchange, then back at the master position, then at the alternate
	 * exchange, expecting an add, a remove and a second add in that order.
	 */
	protected void replaceMannedStradMoveWithXpsCheckTool3x() {
		listenForOutboundMsg(ContainerAddRequest.class);
		performUfvCheckTool(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);

		sleep(2);

		listenForOutboundMsg(ContainerRemoveRequest.class);
		performUfvCheckTool(DtlsAutoMannedExchangeTestData.MSTR_POS_PARTS, DtlsAutoMannedExchangeTestData.CURR_DOOR_DIR);
		waitForOutboundMsg(ContainerRemoveRequest.class, 5);

		sleep(2);

		listenForOutboundMsg(ContainerAddRequest.class);
		performUfvCheckTool(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);
	}

	protected void replaceMannedStradMoveWithXpsCtrlE() {
		listenForOutboundMsg(ContainerAddRequest.class);
		performManualUfvMove(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);
	}

	/**
	 * Same shape as the two-step check-tool variant: only the first manual move is expected to
	 * produce a captured request.
	 */
	protected void replaceMannedStradMoveWithXpsCtrlE2x() {
		listenForOutboundMsg(ContainerAddRequest.class);
		performManualUfvMove(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);

		sleep(2);

		performManualUfvMove(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR);
	}

	/**
	 * Manual-move counterpart of the three-step check-tool variant, expecting the same add, remove
	 * and add sequence.
	 */
	protected void replaceMannedStradMoveWithXpsCtrlE3x() {
		listenForOutboundMsg(ContainerAddRequest.class);
		performManualUfvMove(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);

		sleep(2);

		listenForOutboundMsg(ContainerRemoveRequest.class);
		performManualUfvMove(DtlsAutoMannedExchangeTestData.MSTR_POS_PARTS, DtlsAutoMannedExchangeTestData.CURR_DOOR_DIR);
		waitForOutboundMsg(ContainerRemoveRequest.class, 5);

		sleep(2);

		listenForOutboundMsg(ContainerAddRequest.class);
		performManualUfvMove(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS, DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR);
		waitForOutboundMsg(ContainerAddRequest.class, 5);
	}

	/**
	 * Turns a BizViolation into a test failure, so the replace methods need no throws clause.
	 */
	private void performManualUfvMove(PositionParts inPositionParts, DoorDirectionEnum inDoorDir) {
		DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData) _data;

		startHibernateWithEciUser();
		try {
			exchData.moveUfvManually(inPositionParts, inDoorDir);
		} catch (BizViolation bv) {
			fail(bv.getLocalizedMessage());
		}
		endHibernate();
	}

	/**
	 * Check-tool counterpart of performManualUfvMove, with the same session and failure handling.
	 */
	private void performUfvCheckTool(PositionParts inPositionParts, DoorDirectionEnum inDoorDir) {
		DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData) _data;

		startHibernateWithEciUser();
		try {
			exchData.checkToolUfv(inPositionParts, inDoorDir);
		} catch (BizViolation bv) {
			fail(bv.getLocalizedMessage());
		}
		endHibernate();
	}

	@Override
	@NotNull
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
		// Assumes every payload is a BaseBusEvent; any other payload throws ClassCastException
		// here.
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("Evaluate->" + inEvent);
		//check/add CheckListItem(s) if handled
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			// AHT_JOB_DISPATCHED can be marked here, but performAutoStradMove never waits for it.
			markedSomeAhtCheckListItem(inEvent, CheckListItem.AHT_JOB_DISPATCHED, CheckListItem.AHT_JOB_ACCEPTED, CheckListItem.AHT_JOB_PICKED, CheckListItem.AHT_JOB_GROUNDED,
					CheckListItem.AHT_JOB_COMPLETED);
		}
	}

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkEciRequests();
	}

	protected void checkEciRequests() {
		// Requests are asserted by position: nextReqIndex moves up after each one, and the final
		// count must equal it. For example, the default test expects add-move, update-move and
		// container-add (3 requests), CheckTool expects 2, CheckTool3x expects 4, and CtrlE3x
		// expects 4 because its split is off.
		DtlsAutoMannedExchangeTestData exchData = (DtlsAutoMannedExchangeTestData) _data;

		_dtlsRequests.log();

		// The carry work instruction and its work queue are read inside this session, which stays
		// open until all requests are asserted.
		startHibernateWithEciUser();
		WorkQueue wq = exchData.getCarryWi().getWiWorkQueue();
		int nextReqIndex = 0;
		// Each .up() steps back to the parent element; destination parts 0 to 3 map to AreaID,
		// LaneID, BayID and Tier, and this first request must carry the VISUALIZATION move type.
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(exchData.getCarryWiGkey()).up()
				.assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class).assertTypeInstance("Stack", FixedStack.class)
				.assertElement("AreaID").assertValue(exchData.getDestinationPart(0)).up().assertElement("LaneID").assertValue(exchData.getDestinationPart(1)).up()
				.assertElement("BayID").assertValue(exchData.getDestinationPart(2)).up().up().assertElement("Tier").assertValue(exchData.getDestinationPart(3)).up().up()
				.assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", exchData.getUnitId()).up()
				.assertElement("SequencingInformation").assertAttribute("Sequence", String.valueOf(exchData.getCarryWi().getWiSequence()))
				.assertAttribute("QueueID", wq.getWqName())
				.assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
				.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.VISUALIZATION.value()).up()
				.assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(exchData.getCarryWi().getWiMoveNumber())).up();
		// expected only when the work instruction was split at the exchange
		if (_splitWiAtExchange) {
			// Same checks as the add-move request, but with the HOUSEKEEPING move type and no
			// MoveSequenceIdentifier check.
			_dtlsRequests.assertRequestSent(nextReqIndex++)
					.assertRootType(UpdateContainerMoveRequest.class)
					.assertElement("ContainerMove").assertElement("ContainerMoveID").assertValue(exchData.getCarryWiGkey()).up()
					.assertTypeInstance("Target", SingleTarget.class).assertTypeInstance("HandlingPosition", SlotPosition.class).assertTypeInstance("Stack", FixedStack.class)
					.assertElement("AreaID").assertValue(exchData.getDestinationPart(0)).up().assertElement("LaneID").assertValue(exchData.getDestinationPart(1)).up()
					.assertElement("BayID").assertValue(exchData.getDestinationPart(2)).up().up().assertElement("Tier").assertValue(exchData.getDestinationPart(3)).up().up()
					.assertTypeInstance("ContainerID", ContainerID.class).assertAttribute("ISOID", exchData.getUnitId()).up()
					.assertElement("SequencingInformation").assertAttribute("Sequence", String.valueOf(exchData.getCarryWi().getWiSequence()))
					.assertAttribute("QueueID", wq.getWqName())
					.assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
					.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName()).up().up()
					.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.HOUSEKEEPING.value()).up();
		}

		// AreaID, LaneID and Tier always come from the main exchange position; only BayID and
		// DoorOrientation switch to the alternate values when the manned carry completed to the
		// alternate lane.
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(ContainerAddRequest.class)
				.assertTypeInstance("ContainerInformation", SingleContainerInfo.class)
				.assertElement("Container").assertElement("GUID").assertAttribute("GUID", exchData.getN4EcsUnitRef()).up()
				.assertElement("ID").assertAttribute("ISOID", exchData.getUnitId()).up().assertElement("ISOCode").assertValue("4200").up()
				.assertElement("Metadata").assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.EXPORT.value()).up()
				.assertElement("CustomAttribute").assertValue(exchData.getUfvGkey()).assertAttribute("Key", "N4UfvGkey").up().up().up()
				.assertTypeInstance("Position", SlotPosition.class).assertTypeInstance("Stack", FixedStack.class).assertElement("AreaID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(0)).up()
				.assertElement("LaneID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(1)).up().assertElement("BayID").assertValue(_mannedStradCompletesToAltExchLane ? DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.getPart(2) : DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(2)).up().up()
				.assertElement("Tier").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(3)).up()
				.assertElement("DoorOrientation").assertValue(_mannedStradCompletesToAltExchLane ? DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR, null).value() : DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null).value()).up();

		// The three-step variants first remove the unit from the main exchange position.
		if (_xpsCheckTool3xInsteadOfMannedStradMove || _xpsCtrlE3xInsteadOfMannedStradMove) {
			_dtlsRequests.assertRequestSent(nextReqIndex++)
					.assertRootType(ContainerRemoveRequest.class)
					.assertTypeInstance("ContainerInfo", RemoveSingleContainerInfo.class)
					.assertElement("ContainerID").assertAttribute("ISOID", exchData.getUnitId()).up()
					.assertTypeInstance("Position", SlotPosition.class).assertTypeInstance("Stack", FixedStack.class).assertElement("AreaID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(0)).up()
					.assertElement("LaneID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(1)).up().assertElement("BayID").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(2)).up().up()
					.assertElement("Tier").assertValue(DtlsAutoMannedExchangeTestData.EXCH_POS_PARTS.getPart(3)).up()
					.assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.EXCH_DOOR_DIR, null).value()).up();

			// The second add uses every part of the alternate exchange position and its door
			// direction.
			_dtlsRequests.assertRequestSent(nextReqIndex++)
					.assertRootType(ContainerAddRequest.class)
					.assertTypeInstance("ContainerInformation", SingleContainerInfo.class)
					.assertElement("Container").assertElement("GUID").assertAttribute("GUID", exchData.getN4EcsUnitRef()).up()
					.assertElement("ID").assertAttribute("ISOID", exchData.getUnitId()).up().assertElement("ISOCode").assertValue("4200").up()
					.assertElement("Metadata").assertElement("AdditionalAttribute").assertValue(ContainerAttributeEnum.EXPORT.value()).up()
					.assertElement("CustomAttribute").assertValue(exchData.getUfvGkey()).assertAttribute("Key", "N4UfvGkey").up().up().up()
					.assertTypeInstance("Position", SlotPosition.class).assertTypeInstance("Stack", FixedStack.class).assertElement("AreaID").assertValue(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.getPart(0)).up()
					.assertElement("LaneID").assertValue(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.getPart(1)).up().assertElement("BayID").assertValue(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.getPart(2)).up().up()
					.assertElement("Tier").assertValue(DtlsAutoMannedExchangeTestData.ALT_EXCH_POS_PARTS.getPart(3)).up()
					.assertElement("DoorOrientation").assertValue(DtlsCompassDirectionUtil.convertDoor2CardinalDirection(DtlsAutoMannedExchangeTestData.ALT_EXCH_DOOR_DIR, null).value()).up();
		}
		endHibernate();

		// Runs after the session closes; it catches any request beyond those asserted, such as an
		// extra add from a second placement.
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

	//~ Inner Classes ----------------------------------------------------------------------------------------------------

	protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		/**
		 * Can be marked by evaluateEventChecklist, but no test step waits for it.
		 */
		AHT_JOB_DISPATCHED,
		/**
		 * Awaited after the PROCESSING move status event.
		 */
		AHT_JOB_ACCEPTED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED
	}
	//~ Static Fields/Initializers ---------------------------------------------------------------------------------------

	protected static final Logger LOGGER = Logger.getLogger(DtlsMannedToAutoExchangeIntegrationSaTestSuite.class);

	static {
		// At INFO level, the debug line in evaluateEventChecklist is suppressed.
		LOGGER.setLevel(Level.INFO);
	}
	/**
	 * Defaults to true; the check-tool variants and CtrlE3x clear it, and this decides whether an
	 * UpdateContainerMoveRequest is expected.
	 */
	private boolean _splitWiAtExchange = true;
	/**
	 * Read both when grounding the manned carry and when checking the ContainerAddRequest
	 * position.
	 */
	private boolean _mannedStradCompletesToAltExchLane;
	/**
	 * At most one of these replacement flags is set by each test; if several were true, the order
	 * of the chain in performTestScenario decides which one runs.
	 */
	private boolean _xpsCheckToolInsteadOfMannedStradMove;
	private boolean _xpsCheckTool2xInsteadOfMannedStradMove;
	private boolean _xpsCheckTool3xInsteadOfMannedStradMove;
	private boolean _xpsCtrlEInsteadOfMannedStradMove;
	private boolean _xpsCtrlE2xInsteadOfMannedStradMove;
	private boolean _xpsCtrlE3xInsteadOfMannedStradMove;
}
