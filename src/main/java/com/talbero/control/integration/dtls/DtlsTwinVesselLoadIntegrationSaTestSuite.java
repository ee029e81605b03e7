/*
 * Integration tests for a twin vessel-load flow, run against test data and a Mule test component
 * that passes bus events back to this class. testTwinVesselLoad prepares the data and captures
 * outbound DTLS requests, then feeds in inbound DTLS events for the carry CHE's twin job and
 * drives the QC load through the test data's CAS steps. After each step it waits for a check-list
 * item, which evaluateEventChecklist marks as matching events arrive. The two QC work-assignment
 * gkeys that evaluateEventChecklist records during the run are read again in verifyTestOutcome,
 * which checks entities, ECS events and the exact sequence of captured requests. Every test turns
 * the Mule test component off again in a finally block.
 */
package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.AddWorkQueueRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ContainerUpdateRequest;
import com.talbero.control.beans.dtls.QCPosition;
import com.talbero.control.beans.dtls.RemoveWorkQueueRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.SingleTwinBuildTarget;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.dtls.DtlsTwinVesselLoadTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Each public test method runs against freshly reset DtlsTwinVesselLoadTestData held in the
 * inherited _data field. Captured requests accumulate in the inherited _dtlsRequests recorder.
 */
public class DtlsTwinVesselLoadIntegrationSaTestSuite extends BaseDtlsTwinIntegrationTestCase {

   //--------------------------------------------------------------------------
	/**
	 * Test constructor
	 *
	 * @param inTestName name of test to run
	 */
	public DtlsTwinVesselLoadIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

   //--------------------------------------------------------------------------
	public void testTwinVesselLoad() throws Exception {
		// This guard sits before the try, so if it fails the finally block never runs and the Mule
		// test component is never switched on or off.
		failIfNoDtlsEci();

		try {
			purgeTestData();
			sleep(2); // sleep two seconds after purge before resetting testdata
			// Capture starts before resetTestData so that the requests produced by setup are
			// recorded from index 0, which checkEciRequests relies on.
			startOutboundDtlsMessageCapture();
			// Excluded types do not take up slots in the captured list, so the fixed indexes
			// asserted in checkEciRequests count only the other request types.
			doNotCapture(ContainerUpdateRequest.class);
			// The listener is registered before the action that triggers the message, so a request
			// sent quickly is not missed. Every listen, act, wait group below follows the same
			// order.
			listenForOutboundMsg(AddContainerMoveRequest.class);

			// setup test data
			resetTestData();
			resetCheckList();
			// resetTestData should emit AddContainerMoveRequest messages. These end up as indexes
			// 0 and 1 in checkEciRequests, one per twin work instruction.
			waitForOutboundMsg(AddContainerMoveRequest.class, 10);
			sleep(1);

			// From here on, bus events reach this instance through evaluateEventChecklist, so the
			// check-list items can be marked during the scenario.
			useMuleTestComponent(this, true);
			sleep(2);

			// set the carrier visit phase to WORKING, then deactivate the work queue and expect a RemoveWorkQueueRequest
			updateCvPhaseForWi(_data.getCarryWi1Gkey(), CarrierVisitPhaseEnum.WORKING);

			// This listener must come after the phase update, so that the request being waited for
			// is the one triggered by deactivating the queue. It becomes index 4 in
			// checkEciRequests.
			listenForOutboundMsg(RemoveWorkQueueRequest.class);
			updateWqActiveForWi(_data.getCarryWi1Gkey(), false);
			waitForOutboundMsg(RemoveWorkQueueRequest.class, 5);

			// reactivate the work queue and expect an AddWorkQueueRequest that re-adds it
			listenForOutboundMsg(AddWorkQueueRequest.class);
			// Reactivating the queue must produce an AddWorkQueueRequest that lists both twin
			// moves. checkEciRequests expects it at index 5, the last captured request.
			updateWqActiveForWi(_data.getCarryWi1Gkey(), true);
			waitForOutboundMsg(AddWorkQueueRequest.class, 5);
			sleep(1);

			// done with setup
			doNotCapture();
			// The scenario has to run before verification, because verification reads
			// _qcLoadWa1Gkey and _qcLoadWa2Gkey, which are only filled in while the scenario's
			// events are evaluated.
			performTestScenario();
			verifyTestOutcome();

		} finally {
			// Runs even when an assertion fails, so a failed test does not leave the Mule test
			// component registered for the next test.
			useMuleTestComponent(this, false);
		}
	}


	/*
	 * Assert that by cycling a bunch of wis through different work queues we never send composites and SDOs for the same wi.
	 */
	public void testCycleWisThroughDiffWqs() throws Exception {
		failIfNoDtlsEci();

		try {
			purgeTestData();
			resetTestData();
			resetCheckList();
			// A fixed five-second pause replaces the listen and wait pattern here, giving the
			// setup traffic time to settle before the component is enabled.
			sleep(5);
			useMuleTestComponent(this, true);
			// The shared helper does the cycling and assertions. It receives the composite target
			// type that twin moves are expected to carry.
			cycleWisThroughDiffWqsAndAssert(SingleTwinBuildTarget.class);

		} finally {
			useMuleTestComponent(this, false);
		}
	}

	/*
	 * Assert that by detwinning a couple of twin-linked wis and then twinning them up again we generate
	 * an UpdateContainerMoveRequest for each linked wi every time.
	 */
	public void testWiTwinUpAndDetwin() throws Exception {
		failIfNoDtlsEci();

		try {
			purgeTestData();
			resetTestData();
			resetCheckList();
			sleep(5);
			useMuleTestComponent(this, true);

			// Starts counting after whatever setup already captured. For example, if setup
			// produced 3 requests, the detwin updates are expected at indexes 3 and 4, and the
			// final count at 7.
			int nextReqIndex = _dtlsRequests.getRequestCount();

			// detwin the pair
			listenForOutboundMsg(UpdateContainerMoveRequest.class);
			startHibernateWithEciUser();
			// The deTwin call runs inside a Hibernate session opened with the ECI user. The
			// requests it triggers are sent only after that work is done, hence the wait that
			// follows.
			getControlManager().deTwinWis(Arrays.asList(new WorkInstruction[]{_data.getCarryWi1(), _data.getCarryWi2()}));
			endHibernate();
			waitForOutboundMsg(UpdateContainerMoveRequest.class, 10);
			// The wait returns on the first UpdateContainerMoveRequest. The pause gives the second
			// one, for the other work instruction, time to be captured before the two assertions.
			sleep(2);
			// Once detwinned, each work instruction is sent as its own move, so its target is a
			// SingleTarget rather than a twin build target.
			_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
					.assertRootType(UpdateContainerMoveRequest.class)
					.assertElement("ContainerMove").assertTypeInstance("Target", SingleTarget.class);
			_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
					.assertRootType(UpdateContainerMoveRequest.class)
					.assertElement("ContainerMove").assertTypeInstance("Target", SingleTarget.class);
			// Exactly two new requests must appear after detwinning, one per work instruction. Any
			// extra request makes this count check fail.
			_dtlsRequests.assertRequestCount(nextReqIndex);

			// twin up the pair
			listenForOutboundMsg(UpdateContainerMoveRequest.class);
			startHibernateWithEciUser();
			// ControlTestUtils.twinUpPlans re-links the pair and should produce one more
			// UpdateContainerMoveRequest per work instruction.
			ControlTestUtils.twinUpPlans(_data.getCarryWi1(), _data.getCarryWi2());
			endHibernate();
			waitForOutboundMsg(UpdateContainerMoveRequest.class, 5);

			sleep(2);
			// After twinning, the target is a SingleTwinBuildTarget. Both the target and the
			// composition member must hold a QCPosition handling position, and each up() call
			// returns to the parent element.
			_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
					.assertRootType(UpdateContainerMoveRequest.class)
					.assertElement("ContainerMove").assertTypeInstance("Target", SingleTwinBuildTarget.class)
					.assertElement("Target").assertTypeInstance("HandlingPosition", QCPosition.class).up().up()
					.assertElement("CompositionMembers").assertTypeInstance("HandlingPosition", QCPosition.class).up();
			_dtlsRequests.assertRequestSentAndContinueCapturing(nextReqIndex++)
					.assertRootType(UpdateContainerMoveRequest.class)
					.assertElement("ContainerMove").assertTypeInstance("Target", SingleTwinBuildTarget.class)
					.assertElement("Target").assertTypeInstance("HandlingPosition", QCPosition.class).up().up()
					.assertElement("CompositionMembers").assertTypeInstance("HandlingPosition", QCPosition.class).up();
			_dtlsRequests.log();
			// Four requests in total after the starting index: two from detwinning and two from
			// twinning up.
			_dtlsRequests.assertRequestCount(nextReqIndex);

		} finally {
			useMuleTestComponent(this, false);
		}
	}


   //--------------------------------------------------------------------------
	/**
	 * @inheritDoc
	 */
	@Override
	protected void performTestScenario() throws Exception {
		// [AHT JOB SUBMISSION]
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(), ContainerMoveStatusEnum.PROCESSING,
				String.valueOf(_data.getCarryWi1Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id()),
				String.valueOf(_data.getCarryWi2Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit2Id())
		));
		// A PROCESSING status for both work-instruction gkeys and their ISO ids simulates the
		// carry CHE accepting the twin job. Each wait below gives up after
		// MAX_TESTCOMPLETION_TIME_SECS.
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

		// [AHT JOB PICKING_UP]
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
				ContainerActionEnum.PICKED, _data.getCarryCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOrigin1PosParts().getParts(), CardinalDirectionEnum.EAST),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(_data.getOrigin2PosParts().getParts(), CardinalDirectionEnum.EAST)
		));
		// The PICKED event places each unit at its origin fixed stack slot, facing EAST, which
		// simulates lifting the twin from the yard.
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);

		// [AHT JOB DROPING_OFF]
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createTwinCompositionContainerEvent(
				ContainerActionEnum.GROUNDED, _data.getCarryCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit1Id()),
				DtlsInboundTestMessageFactory.createQCSlotPosition(DtlsTwinVesselLoadTestData.QC_TP_1_PARTS, CardinalDirectionEnum.SOUTH),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(_data.getUnit2Id()),
				DtlsInboundTestMessageFactory.createQCSlotPosition(DtlsTwinVesselLoadTestData.QC_TP_2_PARTS, CardinalDirectionEnum.SOUTH)
			));
		// The GROUNDED event places the two units at the QC slot positions QC_TP_1_PARTS and
		// QC_TP_2_PARTS, facing SOUTH.
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

		// [AHT JOB END]
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(
				_data.getCarryCheName(), ContainerMoveStatusEnum.COMPLETED,
				String.valueOf(_data.getCarryWi1Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit1Id()),
				String.valueOf(_data.getCarryWi2Gkey()), DtlsInboundTestMessageFactory.createContainerIsoId(_data.getUnit2Id())
		));
		// COMPLETED closes the carry CHE job for both work instructions, and only then does the QC
		// phase begin.
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// [QC JOBs]
		performQcLoad();

		// This runs after both the carry and QC phases, so every item marked during the run is
		// included in the report and assertion.
		reportAndAssertCheckList();
	}
   //--------------------------------------------------------------------------

	/**
	 * Start the QC destination job by setting container to mainTrolley.
	 */
	protected void performQcLoad() {
		// The cast depends on resetTestData having stored a DtlsTwinVesselLoadTestData in _data.
		DtlsTwinVesselLoadTestData testData = (DtlsTwinVesselLoadTestData)_data;

		// Moving to the main trolley should create one work assignment per unit for the put CHE.
		// evaluateEventChecklist records them in arrival order as WA 1 and WA 2.
		testData.performCasMoveToMainTrolley();
		waitForCheckListItem(CheckListItem.QC_LOAD_1_JOB_STARTED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.QC_LOAD_2_JOB_STARTED, MAX_TESTCOMPLETION_TIME_SECS);

		// Image capture, identification and the move to the vessel must run in this order. The
		// completion items are marked only when each recorded work assignment's status update
		// reaches COMPLETED.
		testData.performCasImageCapture();
		testData.performCasImageIdentify();
		testData.performCasMoveToVessel();
		waitForCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
	}

   //--------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	@Override
	@NotNull
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		// The order of the enum constants is the order in which the base class receives the items.
		return CheckListItem.values();
	}

   //--------------------------------------------------------------------------
	/**
	 * Evaluates an incoming {@link MuleMessage} as part of testing a single check list item
	 *
	 * @param inMessage message to evaluate
	 * @throws BizViolation if any violation occurs while evaluating the message
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		// The payload is assumed to be a BaseBusEvent; any other payload type throws
		// ClassCastException here.
		BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

		LOGGER.info("Evaluate->" + inEvent);

		// Every event whose work-assignment CHE equals the put CHE gkey is counted. The first
		// fills WA 1, the second fills WA 2, and any further one fails the test. A null put CHE
		// gkey skips this branch entirely.
		if(_data.getPutChe1Gkey() != null && _data.getPutChe1Gkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			// The value -1L means no work assignment has been recorded yet. Long.equals compares
			// by value, so the boxed sentinel matches here.
			if (_qcLoadWa1Gkey.equals(-1L)) {
				// The event's primary-key value is taken as the work-assignment gkey and cast to
				// Long. This gkey is later used to match completion updates and ECS events.
				_qcLoadWa1Gkey = (Long)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_LOAD_1_JOB_STARTED);
			} else if (_qcLoadWa2Gkey.equals(-1L)) {
				_qcLoadWa2Gkey = (Long)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_LOAD_2_JOB_STARTED);
			} else {
				fail("unexpected WA created for " + _data.getPutChe1Name());
			}
		}

		// One capture event marks the image items for both units, because the event is not checked
		// against any unit id.
		if(BusEventTypeEnum.ECI_QC_CONTAINER_IMAGE_CAPTURED.getName().equals(inEvent.getEventType())){
			markCheckListItem(CheckListItem.QC_LOAD_1_IMAGE_CAPTURED);
			markCheckListItem(CheckListItem.QC_LOAD_2_IMAGE_CAPTURED);
		}

		if(BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())){
			// An identify event is matched by both unit id and reference id. The _data values sit
			// on the left of equals, so a null event field yields false rather than an exception.
			String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
			String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
			if (_data.getUnit1Id().equals(eventEquipmentId) && _data.getDest1QcRefId().equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_LOAD_1_IDENTIFIED);
			}
			if (_data.getUnit2Id().equals(eventEquipmentId) && _data.getDest2QcRefId().equals(eventRefId)) {
				markCheckListItem(CheckListItem.QC_LOAD_2_IDENTIFIED);
			}
		}

		// WaStatus becomes complete
		if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
				_qcLoadWa1Gkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// Marked only for a DB_ENTITY_UPDATED event whose primary key is the recorded WA 1
			// gkey and whose status is COMPLETED. While the gkey is still -1L, only an event keyed
			// -1 could match.
			markCheckListItem(CheckListItem.QC_LOAD_1_JOB_COMPLETED);
		}
		// WaStatus becomes complete
		if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
				_qcLoadWa2Gkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// Same rule as for WA 1, applied to the gkey recorded second.
			markCheckListItem(CheckListItem.QC_LOAD_2_JOB_COMPLETED);
		}

		// Events about either test unit visit, identified by the Uyv1 and Uyv2 gkeys, are offered
		// to the helper with the five carry CHE items, passed in job-step order.
		if (isEventForTestUnit(inEvent, _data.getUyv1Gkey(), _data.getUyv2Gkey()) && markedSomeAhtCheckListItem(inEvent,
				CheckListItem.AHT_JOB_DISPATCHED,
				CheckListItem.AHT_JOB_ACCEPTED,
				CheckListItem.AHT_JOB_PICKED,
				CheckListItem.AHT_JOB_GROUNDED,
				CheckListItem.AHT_JOB_COMPLETED
		)){
			return;
		}

	}

   //--------------------------------------------------------------------------
	/**
	 * Verifies the entities, ECS events and ECI requests produced by the test scenario.
	 */
	@Override
	protected void verifyTestOutcome() throws BizViolation {

		// The checks run in this order, and the first failed assertion stops the rest. Each check
		// opens and closes its own Hibernate session.
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();
		checkEciRequests();
	}

   //--------------------------------------------------------------------------

	/**
	 * Asserts on status of workAssignment entities.
	 */
	private void checkWorkAssignments() {
		// validate single wa completed
		startHibernateWithEciUser();
		// _waGkey comes from the base class. Its work assignment is reloaded inside the session so
		// that its status reflects the stored state.
		WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	/**
	 * Asserts on move stage, door direction and move history of workInstruction entities.
	 */
	private void checkWorkInstructions() {
		//Validate WIs  are marked complete
		startHibernateWithEciUser();
		// Both twin work instructions must reach COMPLETE with door direction FWD. The null check
		// gives a clearer message than a bare equality failure would.
		WorkInstruction wi1 = _data.getCarryWi1();
		assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());
		DoorDirectionEnum carryWi1DoorDir = wi1.getWiDoorDirection();
		assertNotNull("null carryWi1DoorDir", carryWi1DoorDir);
		assertEquals(DoorDirectionEnum.FWD, carryWi1DoorDir);

		WorkInstruction wi2 = _data.getCarryWi2();
		assertEquals(WiMoveStageEnum.COMPLETE, wi2.getWiMoveStage());
		DoorDirectionEnum carryWi2DoorDir = wi2.getWiDoorDirection();
		assertNotNull("null carryWi2DoorDir", carryWi2DoorDir);
		assertEquals(DoorDirectionEnum.FWD, carryWi2DoorDir);

		// move history - order is fetchChe -> carryChe -> putChe
		assertMoveHistoryCheId(wi1, _data.getFetchChe1Name(), _data.getCarryCheName(), _data.getPutChe1Name());
		endHibernate();
	}

	/**
	 * Asserts on unitFacilityVisit entities.
	 */
	private void checkUnitFacilityVisit() {
		// check ufv entities
		startHibernateWithEciUser();
		// Unlike the work instructions, each unit facility visit is expected to have UNKNOWN door
		// direction. Its ECS unit reference must equal that unit's QC reference id from the test
		// data.
		UnitFacilityVisit ufv1 = _data.getUfv1();
		assertNotNull("ufv1 last yard position", ufv1.getLastYardPosition());
		assertNotNull("ufv1 DoorDirection", ufv1.getUfvDoorDirection());
		assertEquals("ufv1 DoorDirection", DoorDirectionEnum.UNKNOWN, ufv1.getUfvDoorDirection());
		// The cast is needed because getQc1RefId is available only on DtlsTwinVesselLoadTestData.
		assertEquals("ufv1 EcsUnitReference", ((DtlsTwinVesselLoadTestData)_data).getQc1RefId(),
				ufv1.getUfvEcsUnitReference()
		);

		UnitFacilityVisit ufv2 = _data.getUfv2();
		assertNotNull("ufv2 last yard position", ufv2.getLastYardPosition());
		assertNotNull("ufv2 DoorDirection", ufv2.getUfvDoorDirection());
		assertEquals("ufv2 DoorDirection", DoorDirectionEnum.UNKNOWN, ufv2.getUfvDoorDirection());
		assertEquals("ufv2 EcsUnitReference", ((DtlsTwinVesselLoadTestData)_data).getQc2RefId(),
				ufv2.getUfvEcsUnitReference()
		);
		endHibernate();
	}

	/**
	 * Asserts on che entities.
	 */
	private void checkChes() {
		/*
        * carryChe happy path: idle (left empty)
        */
		startHibernateWithEciUser();
		// After the twin job finishes, the carry CHE must be back in the IDLE job-step state.
		Che carryChe = _data.getCarryChe();
		assertEquals(CheJobStepStateEnum.IDLE, carryChe.getCheJobStepStateEnum());
		endHibernate();
	}

	/**
	 * Asserts on expected ECS events
	 */
	private void checkEcEvents() {
		//Verify ECS received all the events expected from the scenario
	    startHibernateWithEciUser();
		// For each unit in turn, this checks the carry CHE events against _waGkey, then the put
		// CHE events against the WA gkey recorded for that unit, and then reports that unit's
		// remaining unmatched events.
		checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnit1Id());
		checkQcKnownCntrMoveEvents(_data.getPutChe1Name(), _qcLoadWa1Gkey, _data.getUnit1Id(), ((DtlsTwinVesselLoadTestData)_data).getQc1RefId(),
				((DtlsTwinVesselLoadTestData)_data).getDest1QcMainTrolley(), _data.getDest1TzPosition(), false, true);
		reportUncheckedEcEvents(_data.getUnit1Id());
		checkAstrEvents(_data.getCarryCheName(), _waGkey, _data.getUnit2Id());
		checkQcKnownCntrMoveEvents(_data.getPutChe2Name(), _qcLoadWa2Gkey, _data.getUnit2Id(), ((DtlsTwinVesselLoadTestData)_data).getQc2RefId(),
				((DtlsTwinVesselLoadTestData)_data).getDest2QcMainTrolley(), _data.getDest2TzPosition(), false, true);
		reportUncheckedEcEvents(_data.getUnit2Id());
		endHibernate();
	}

   //--------------------------------------------------------------------------

	/**
	 * Checks ECS Service event receipt for a single unit
	 */
	protected void checkAstrEvents(String inCheName, Serializable inWaGkey, String inUnitId) {
		// All five event codes are asserted against the same CHE, work assignment and unit, each
		// with the flag set to true.
		assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "LTSH", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
		assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
	}

   //--------------------------------------------------------------------------

	/*
	 * Validates each twin-ECI request substructure-by-substructure
	 */
	protected void checkEciRequests() {
		// The captured requests are logged before any assertion, so a failed index check can be
		// compared with the log.
		_dtlsRequests.log();

	    startHibernateWithEciUser();

		// Both work instructions are expected on this one work queue, so its name, order and point
		// of work are used for every request below.
		WorkQueue wq = _data.getCarryWi1().getWiWorkQueue();

		// Index 0 is valid because capture began before setup in testTwinVesselLoad. The expected
		// order is two AddContainerMoveRequests, two UpdateContainerMoveRequests, one
		// RemoveWorkQueueRequest and one AddWorkQueueRequest, which gives the final count of 6.
		int nextReqIndex = 0;

		// For work instruction 1, the target's TwinRelativePosition is NORTH, and the composition
		// member, unit 2, is SOUTH. BayID is the first part of destination 1's position.
		_dtlsRequests
				.assertRequestSent(nextReqIndex++)
				.assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove")
					.assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey())
					.up()
					.assertTypeInstance("Target", SingleTwinBuildTarget.class)
					.assertElement("Target")
						.assertTypeInstance("HandlingPosition", QCPosition.class)
							.assertElement("QCID").assertValue(_data.getPutChe1Name()).up()
							.assertElement("VesselVisitID").assertValue(String.valueOf(((DtlsTwinVesselLoadTestData)_data).getCvId())).up()
							.assertElement("BayID").assertValue(_data.getDest1PosParts().getPart(0)).up()
							.assertElement("WorkQueueID").assertValue(wq.getWqName()).up()
							.assertElement("TwinRelativePosition").assertValue(CardinalDirectionEnum.NORTH.value()).up()
						.up()
						.assertTypeInstance("ContainerID", ContainerID.class)
						.assertAttribute("ISOID", _data.getUnit1Id())
					.up()
					.assertElement("SequencingInformation")
							.assertAttribute("Sequence", String.valueOf(_data.getCarryWi1().getWiSequence()))
							.assertAttribute("QueueID", wq.getWqName())
							.assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
							.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
							.assertAttribute("MeterMark", null)
					.up()
				.up()
				.assertElement("CompositionMembers")
					.assertTypeInstance("HandlingPosition", QCPosition.class)
						.assertElement("TwinRelativePosition").assertValue(CardinalDirectionEnum.SOUTH.value())
					.up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class)
					.assertAttribute("ISOID", _data.getUnit2Id())
				.up()
				.assertElement("SequencingInformation")
				.up()
				.assertElement("RelativePosition").assertValue(CardinalDirectionEnum.SOUTH.value())
				.up()
			.up()
			.up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
			.up()
				.assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi1().getWiMoveNumber()));
		// This mirrors the previous request for work instruction 2: the target is SOUTH, the
		// member (unit 1) is NORTH, and QCID is still the name of put CHE 1.
		_dtlsRequests
				.assertRequestSent(nextReqIndex++)
				.assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey())
				.up()
				.assertTypeInstance("Target", SingleTwinBuildTarget.class)
				.assertElement("Target")
				.assertTypeInstance("HandlingPosition", QCPosition.class)
				.assertElement("QCID").assertValue(_data.getPutChe1Name()).up()
				.assertElement("VesselVisitID").assertValue(String.valueOf(((DtlsTwinVesselLoadTestData)_data).getCvId())).up()
				.assertElement("BayID").assertValue(_data.getDest2PosParts().getPart(0)).up()
				.assertElement("WorkQueueID").assertValue(wq.getWqName()).up()
				.assertElement("TwinRelativePosition").assertValue(CardinalDirectionEnum.SOUTH.value()).up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class)
				.assertAttribute("ISOID", _data.getUnit2Id())
				.up()
				.assertElement("SequencingInformation")
				.assertAttribute("Sequence", String.valueOf(_data.getCarryWi2().getWiSequence()))
				.assertAttribute("QueueID", wq.getWqName())
				.assertAttribute("QueueSequence", String.valueOf(wq.getWqOrder()))
				.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
				.assertAttribute("MeterMark", null)
				.up()
				.up()
				.assertElement("CompositionMembers")
				.assertTypeInstance("HandlingPosition", QCPosition.class)
				.assertElement("TwinRelativePosition").assertValue(CardinalDirectionEnum.NORTH.value())
				.up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class)
				.assertAttribute("ISOID", _data.getUnit1Id())
				.up()
				.assertElement("SequencingInformation")
				.up()
				.assertElement("RelativePosition").assertValue(CardinalDirectionEnum.NORTH.value())
				.up()
				.up()
				.up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
				.up()
				.assertElement("MoveSequenceIdentifier").assertValue(String.valueOf(_data.getCarryWi2().getWiMoveNumber()));
		// The two updates at indexes 2 and 3 are checked only for their twin target and QCPosition
		// structure, not for their values.
		_dtlsRequests.assertRequestSent(nextReqIndex++).
				assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertTypeInstance("Target", SingleTwinBuildTarget.class)
				.assertElement("Target").assertTypeInstance("HandlingPosition", QCPosition.class).up().up()
				.assertElement("CompositionMembers").assertTypeInstance("HandlingPosition", QCPosition.class).up();
		_dtlsRequests.assertRequestSent(nextReqIndex++).
				assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertTypeInstance("Target", SingleTwinBuildTarget.class)
				.assertElement("Target").assertTypeInstance("HandlingPosition", QCPosition.class).up().up()
				.assertElement("CompositionMembers").assertTypeInstance("HandlingPosition", QCPosition.class).up();
		// Deactivating the queue in setup must have produced this request, keyed by the queue
		// name.
		_dtlsRequests.assertRequestSent(nextReqIndex++).
				assertRootType(RemoveWorkQueueRequest.class)
				.assertElement("QueueID").assertValue(wq.getWqName());
		// The re-added queue lists both moves. Move 0 carries work instruction 1 with member unit
		// 2 SOUTH, and move 1 (index 1) carries work instruction 2 with member unit 1 NORTH.
		// VirtualBufferID is put CHE 1's name.
		_dtlsRequests.assertRequestSent(nextReqIndex++).
				assertRootType(AddWorkQueueRequest.class)
				.assertElement("QueueID").assertValue(wq.getWqName()).up()
				.assertElement("VirtualBufferID").assertValue(_data.getPutChe1Name()).up()
				.assertElement("MeterMark").up()
				.assertElement("ContainerMoves")
					.assertElement("ContainerMove")
						.assertElement("ContainerMoveID").assertValue(_data.getCarryWi1Gkey())
					.up()
						.assertTypeInstance("Target", SingleTwinBuildTarget.class)
						.assertElement("Target").assertTypeInstance("HandlingPosition", QCPosition.class).up()
					.up()
						.assertTypeInstance("ContainerID", ContainerID.class)
						.assertAttribute("ISOID", _data.getUnit1Id())
					.up()
						.assertElement("SequencingInformation").up()
					.up()
						.assertElement("CompositionMembers")
					.assertTypeInstance("HandlingPosition", QCPosition.class).up()
						.assertTypeInstance("ContainerID", ContainerID.class)
						.assertAttribute("ISOID", _data.getUnit2Id())
					.up()
						.assertElement("SequencingInformation").up()
					.up()
						.assertElement("RelativePosition").assertValue(CardinalDirectionEnum.SOUTH.value())
					.up()
					.up()
				.up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
				.up()
			.up()
				.assertElement("ContainerMove", 1)
				.assertElement("ContainerMoveID").assertValue(_data.getCarryWi2Gkey())
				.up()
					.assertTypeInstance("Target", SingleTwinBuildTarget.class)
					.assertElement("Target").assertTypeInstance("HandlingPosition", QCPosition.class).up()
				.up()
					.assertTypeInstance("ContainerID", ContainerID.class)
					.assertAttribute("ISOID", _data.getUnit2Id())
				.up()
					.assertElement("SequencingInformation").up()
				.up()
					.assertElement("CompositionMembers")
					.assertTypeInstance("HandlingPosition", QCPosition.class).up()
					.assertTypeInstance("ContainerID", ContainerID.class)
					.assertAttribute("ISOID", _data.getUnit1Id())
				.up()
					.assertElement("SequencingInformation").up()
				.up()
					.assertElement("RelativePosition").assertValue(CardinalDirectionEnum.NORTH.value())
				.up()
				.up()
				.up()
				.assertElement("MoveType").assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
				.up();

		endHibernate();
		// No request may follow the six that were asserted.
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}

   //--------------------------------------------------------------------------
	// protected test-data management methods
   //--------------------------------------------------------------------------

	protected void resetTestData() throws BizViolation {
		// The test data is fetched and reset inside an ECI-user session. The result replaces
		// _data, which the rest of the class casts to DtlsTwinVesselLoadTestData.
		startHibernateWithEciUser();
		_data = DtlsTwinVesselLoadTestData.getTestData();
		_data.reset(false);
		endHibernate();
	}

	/**
	 * Storing any value other than -1 makes evaluateEventChecklist skip this slot when it assigns
	 * new put CHE work assignments.
	 */
	protected void setQcLoadWa1Gkey(long inQcLoadWaGkey) {
		_qcLoadWa1Gkey = inQcLoadWaGkey;
	}

	protected void setQcLoadWa2Gkey(long inQcLoadWaGkey) {
		_qcLoadWa2Gkey = inQcLoadWaGkey;
	}

   //--------------------------------------------------------------------------

	/**
	 * Enumerates test checkListItems
	 */
	protected enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		/** AHT job steps */
		AHT_JOB_DISPATCHED,
		/**
		 * AHT_JOB_DISPATCHED is not waited on in performTestScenario, but it is passed to the
		 * carry CHE matching in evaluateEventChecklist.
		 */
		AHT_JOB_ACCEPTED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED,

		/** QC load steps for each of the two units */
		QC_LOAD_1_JOB_STARTED,
		QC_LOAD_1_IMAGE_CAPTURED,
		QC_LOAD_1_IDENTIFIED,
		QC_LOAD_1_JOB_COMPLETED,
		QC_LOAD_2_JOB_STARTED,
		QC_LOAD_2_IMAGE_CAPTURED,
		QC_LOAD_2_IDENTIFIED,
		QC_LOAD_2_JOB_COMPLETED,
	}


   //--------------------------------------------------------------------------
	// data members
   //--------------------------------------------------------------------------
	private Long _qcLoadWa1Gkey = -1L;
	/**
	 * This is a boxed Long so that it can be compared with event field values through equals. It
	 * starts at -1L until the second put CHE work assignment is seen.
	 */
	private Long _qcLoadWa2Gkey = -1L;

   //--------------------------------------------------------------------------
	// constants
   //--------------------------------------------------------------------------
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;
	/**
	 * Used for the per-event trace written by evaluateEventChecklist.
	 */
	protected static final Logger LOGGER = Logger.getLogger(DtlsTwinVesselLoadIntegrationSaTestSuite.class);
	static{
		// The INFO level is set when the class loads, so the Evaluate-> trace lines are written at
		// INFO level no matter how this logger was configured before.
		LOGGER.setLevel(Level.INFO);
	}

}
