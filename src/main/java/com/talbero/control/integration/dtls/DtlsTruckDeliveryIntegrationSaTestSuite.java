package com.talbero.control.integration.dtls;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.beans.dtls.AddContainerMoveRequest;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.beans.dtls.ChassisLengthEnum;
import com.talbero.control.beans.dtls.ChassisPosition;
import com.talbero.control.beans.dtls.ChassisRelativePositionEnum;
import com.talbero.control.beans.dtls.ChassisTypeEnum;
import com.talbero.control.beans.dtls.ContainerActionEnum;
import com.talbero.control.beans.dtls.ContainerID;
import com.talbero.control.beans.dtls.ContainerMoveStatusEnum;
import com.talbero.control.beans.dtls.ContainerMoveTypeEnum;
import com.talbero.control.beans.dtls.ProgressTruckVisitRequest;
import com.talbero.control.beans.dtls.SingleTarget;
import com.talbero.control.beans.dtls.StackLengthEnum;
import com.talbero.control.beans.dtls.TransferPointLane;
import com.talbero.control.beans.dtls.TruckPosition;
import com.talbero.control.beans.dtls.TruckVisitCompleted;
import com.talbero.control.beans.dtls.TruckVisitCreated;
import com.talbero.control.beans.dtls.TruckVisitReadyForOperation;
import com.talbero.control.beans.dtls.UpdateContainerMoveRequest;
import com.talbero.control.business.dtls.DtlsControlTestUtils;
import com.talbero.control.data.dtls.DtlsTruckDeliveryWithTvAndTranTestData;
import com.talbero.control.esb.dtls.DtlsInboundTestMessageFactory;
import com.talbero.control.esb.dtls.transformers.DtlsCompassDirectionUtil;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.MockEcHandler;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.road.business.model.Gate;
import com.talbero.road.business.model.TruckTransaction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Execute the entire econtrol SOE for a container put at block to chassis.
 * This test runs as automated job execution. We simulate the AHT events that are used to drive job completion.
 */
public class DtlsTruckDeliveryIntegrationSaTestSuite extends BaseDtlsIntegrationTestCase implements DtlsXmlNames {


	/**
	 * Logging support
	 */
	private static final Logger LOGGER = Logger.getLogger(DtlsTruckDeliveryIntegrationSaTestSuite.class);


	static {
		// Forces DEBUG so the "Evaluate->" lines for every received event are logged.
		LOGGER.setLevel(Level.DEBUG);
	}

	/**
	 * Upper bound in seconds for each single checklist wait, not for the whole test.
	 */
	protected static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	/**
	 * Constructor
	 *
	 * @param inTestName - case name
	 */
	public DtlsTruckDeliveryIntegrationSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	
	/**
	 * <pre>
	 * Truck Delivery feedback (TDFB)
	 * 
	 * 
	 * Simulate delivery of a container to a truck successfully.
	 * 
	 * 
	 * Truck order is generated
	 * 
	 * Truck order is accepted
	 * 
	 * Truck picked
	 * 
	 * Trucked grounded
	 * 
	 * 
	 * Truck visit progressed
	 * 
	 * Automatic completion of truck order is sent
	 * 
	 * Check econtrol events are generated appropriate.
	 *
	 * </pre>
	 *
	 * @throws Exception - if problem happened in the test run
	 */
	public void testTruckJobExecution() throws Exception {

		// Fails the test up front when the DTLS ECI is not available.
		failIfNoDtlsEci();

		// The finally block turns mule test automation off even when an assertion fails.
		try {
			
			// Initialize the test data, but don't capture these modifications:
			purgeTestData();
			// Pauses after the purge before capture starts.
			sleep(2);

			startOutboundDtlsMessageCapture();
			// Listening starts before resetTestData, because the AddContainerMoveRequest is
			// produced by the reset itself.
			listenForOutboundMsg(AddContainerMoveRequest.class);

			// set up
			resetTestData();
			resetCheckList();

			// Waits up to 5 for the AddContainerMoveRequest raised by the truck transaction.
			waitForOutboundMsg(AddContainerMoveRequest.class, 5);

			sleep(2);

			// Enable mule controlled test automation
			useMuleTestComponent(this, true);
			
			// If requested, skip WI update to exchange lane.
			if (_skipWiUpdateToExchangeLane) {
				// Must be set before the truck arrives at the transfer point so that its exchange
				// lane update is the one ignored.
				MockEcHandler.setIgnoreNextExchangeLaneUpdate(true);
			}
			
			((DtlsTruckDeliveryWithTvAndTranTestData)_data).arriveTruckAtTp();
			performTestScenario();

			verifyTestOutcome();

		} finally {
			useMuleTestComponent(this, false);
		}
	}

	/**
	 * Case where the WI is never updated to exchange lane status.
	 * Runs the truck job execution scenario with the next exchange lane update ignored.
	 *
	 * @throws Exception - if problem happened in the test run
	 */
	public void testTruckJobSkipWiUpdateToExchangeLane() throws Exception {

		// The flag is only read inside testTruckJobExecution, so it has to be set before
		// delegating to it.
		_skipWiUpdateToExchangeLane = true;

		testTruckJobExecution();
	}

	
	private boolean _skipWiUpdateToExchangeLane;
	
	
	/**
	 * Unit HOLD tests.
	 * When a HOLD is applied to a unit in status where automator would otherwise assign a deliver/carry work instruction,
	 * make sure automator does not assign a carry/deliver WI.
	 *
	 * @throws Exception - if problem arose during the test run.
	 */
	public void testUnitHoldForTruckDeliveryMoves() throws Exception {

            failIfNoDtlsEci();

            try {

                createTruckDeliveryTestDataForHoldOrPermission();
                // The hold and permission checks are given the deliver and receive event types.
                performHoldUpdatesAndAssert(EventEnum.UNIT_DELIVER, EventEnum.UNIT_RECEIVE);

            } finally {

                // clean up.
                purgeFlagsVetosRules();
                useMuleTestComponent(this, false);
            }
        }


	/**
	 * Unit PERMISSION tests.
	 * When a permission is applied to a unit in status where automator would otherwise assign a deliver/carry work instruction,
	 * make sure automator assigns the carry/deliver WI.
	 *
	 * @throws Exception - if problem arose during the test run.
	 */
	public void testUnitPermissionForTruckDeliveryMoves() throws Exception {

            failIfNoDtlsEci();

            try {

                createTruckDeliveryTestDataForHoldOrPermission();
                performPermissionUpdatesAndAssert(EventEnum.UNIT_DELIVER, EventEnum.UNIT_RECEIVE);

            } finally {

                // clean up.
                purgeFlagsVetosRules();
                useMuleTestComponent(this, false);
            }
        }


	/**
	 * Create the necessary test data with the particular setup so we can DELIVER a unit to a truck.
	 *
	 * @throws Exception
	 */
	protected void createTruckDeliveryTestDataForHoldOrPermission() throws Exception {


		// Initialize the test data, but don't capture these modifications:
		purgeTestData();
		// Flags, vetos and rules are purged before the data is built and again in each test's
		// finally block, so hold and permission tests don't see each other's state.
		purgeFlagsVetosRules();
		startOutboundDtlsMessageCapture();

		resetTestData();

		// Runs as a yard session, and throwIfError rethrows any failure from inside the runnable.
		sessionForYard1111().invokeRunnable(() -> {
			DtlsControlTestUtils.insertYardWi(_data.getCarryWi(), _data.getCarryCheName());
			updateWqOrderAndPowMode(_data.getCarryWi());
			final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;
			final Gate gate = data.createTestGate();
			DtlsTruckDeliveryWithTvAndTranTestData.includeExcludeNecessaryTasks(gate);

			// add lane assignment
			// Also, set next exchange area
			final TruckVisitDetails tvdtls = TruckVisitDetails.hydrate(data.getTvGkey());
			final ExchangeLane lane = ExchangeLane.findById(data.getOriginLsTzPos());
			// Checked before the lane is dereferenced below.
			assertNotNull("Expect lane to be defined", lane);
			tvdtls.setTvdtlsExchangeLane(lane);
			// The next exchange area is taken from the assigned lane, so both fields point at the
			// same area.
			tvdtls.setTvdtlsNextExchangeArea(lane.getXchlnXcharea());
		}).throwIfError();

		resetCheckList();
		// Pauses before mule automation is enabled.
		sleep(5);

		// Enable mule controlled test automation.
		useMuleTestComponent(this, true);
	}


	/**
	 * Create the truck transaction to trigger job. This is similar to bringing the truck to the gate.
	 *
	 * @throws BizViolation - if problem arose during the run.
	 */
	protected void resetTestData() throws BizViolation {

		// The data reset runs with ProgressTruckVisitRequest excluded from capture. The
		// no-argument call below runs after that session ends and before the truck visit is
		// created, so the visit-created request can be captured as request 0 in checkEciRequests.
		doNotCapture(ProgressTruckVisitRequest.class);

		startHibernateWithEciUser();

		_data = DtlsTruckDeliveryWithTvAndTranTestData.getTestData();
		_data.reset();

		endHibernate();
		sleep(5);

		doNotCapture();

		startHibernateWithEciUser();
		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;
		final Gate gate = data.createTestGate();
		DtlsTruckDeliveryWithTvAndTranTestData.includeExcludeNecessaryTasks(gate);

		TruckVisitDetails tvdtls = data.createTruckVisit();
		endHibernate();

		startHibernateWithEciUser();
		// The transaction is created in its own session after the truck visit's session has ended,
		// with 1 passed as its second argument.
		final TruckTransaction tran = data.createTransaction(tvdtls, 1);
		data.submitTransactionDoneForGate(tvdtls, tran);
		endHibernate();
	}


	/**
	 * Simulate the DTLS events for the truck job and wait for each step to be processed.
	 *
	 * @throws Exception
	 */
	@Override
	protected void performTestScenario() throws Exception {


		// _data must hold a DtlsTruckDeliveryWithTvAndTranTestData. resetTestData assigns it that
		// way, and any other type fails this cast.
		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;

		// Truck order accepted.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(data.getPutCheName(),
				ContainerMoveStatusEnum.PROCESSING,
				String.valueOf(data.getCarryWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(data.getUnitId())));

		// The DTLS events are sent in job order: accepted, picked, grounded, completed. Each is
		// confirmed before the next is sent, waiting at most MAX_TESTCOMPLETION_TIME_SECS.
		waitForCheckListItem(CheckListItem.AHT_JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

		// Truck event: pick container / goto workstation.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.PICKED,
				data.getPutCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
				DtlsInboundTestMessageFactory.createFixedStackSlotPosition(data.getOriginParts().getParts(), CardinalDirectionEnum.SOUTH)));

		// Check the mule flow to make sure it processed this event.
		waitForCheckListItem(CheckListItem.AHT_JOB_PICKED, MAX_TESTCOMPLETION_TIME_SECS);
		
		// Flag the WI as to be completed by N4.
		startHibernateWithEciUser();
		// Fails if the WI is already flagged, so the flag is known to be set only by this step. It
		// is set after the PICKED event and before the GROUNDED event, which means grounding runs
		// with N4 completing the move.
		assertNull(_data.getCarryWi().getWiIsN4ToCompleteMove());
		_data.getCarryWi().updateWiIsN4ToCompleteMove(true);
		endHibernate();
		
		// Truck event: drop container / goto exchange area.
		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerEvent(ContainerActionEnum.GROUNDED,
				data.getPutCheName(),
				DtlsInboundTestMessageFactory.createContainerWithIsoId(data.getUnitId()),
				DtlsInboundTestMessageFactory.createChassisPosition(data.getTruckIdOrLicenseNbr(),
						data.getOriginAscLsTzName(),
						data.getOriginLsTzPosPart(1),
						data.getChassisId(),
						data.getContainerLength(),
						data.getPositionOnTruck(),
						DtlsCompassDirectionUtil.convertCompass2Cardinal(DtlsControlTestUtils.EXCH_AREA_DIRECTION))));

		// Check the mule flow to make sure it processed this event.
		waitForCheckListItem(CheckListItem.AHT_JOB_GROUNDED, MAX_TESTCOMPLETION_TIME_SECS);

		receiveEventFromDtls(DtlsInboundTestMessageFactory.createContainerMoveStatusEvent(data.getPutCheName(),
				ContainerMoveStatusEnum.COMPLETED,
				String.valueOf(data.getCarryWiGkey()),
				DtlsInboundTestMessageFactory.createContainerIsoId(data.getUnitId())));

		// Registered before the wait below, so waitForOutboundMsg has a listener for the
		// ProgressTruckVisitRequest that follows the COMPLETED status.
		listenForOutboundMsg(ProgressTruckVisitRequest.class);
		waitForCheckListItem(CheckListItem.AHT_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForOutboundMsg(ProgressTruckVisitRequest.class, 5);
		// Runs only after every wait above has returned.
		reportAndAssertCheckList();

	}


	/**
	 * Check if it went through the automator properly.
	 *
	 * @throws BizViolation - if problem arose during the run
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
		WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
		// The work assignment captured at dispatch must end COMPLETED.
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		endHibernate();
	}

	private void checkWorkInstructions() {

		startHibernateWithEciUser();

		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;
		WorkInstruction wi = data.getCarryWi();
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		// WI assigned correctly if the history shows the correct assignments.
		assertMoveHistoryCheId(data.getCarryWi(), data.getFetchCheName(), data.getPutCheName(), data.getPutCheName());

		endHibernate();
	}

	private void checkUnitFacilityVisit() {

		startHibernateWithEciUser();

		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;
		UnitFacilityVisit ufv = data.getUfv();

		// Just checking to see that the move completed.
		LocPosition lastYardPosition = ufv.getLastYardPosition();
		assert lastYardPosition != null : "last yard position missing";
		// The last yard slot is the origin lane position with ".1" appended. For example, a lane
		// position "P" yields slot "P.1".
		assertEquals(data.getOriginLsTzPos() + ".1", lastYardPosition.getPosSlot());

		// Check door direction was cleared.
		DoorDirectionEnum ufvDoorDirection = data.getUfv().getUfvDoorDirection();
		assertNotNull("null ufvDoorDirection", ufvDoorDirection);
		// A null direction fails separately, so "cleared" here means reset to UNKNOWN, not
		// removed.
		assertEquals(DoorDirectionEnum.UNKNOWN, ufvDoorDirection);

		endHibernate();
	}


	private void checkChes() {

		startHibernateWithEciUser();

		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;

		// The put CHE must be back in IDLE once the job is done.
		assertEquals(CheJobStepStateEnum.IDLE, data.getPutChe().getCheJobStepStateEnum());

		endHibernate();
	}


	/**
	 * Check the econtrol events DSPT, ETRW, LTGD, IDLE and CMPL were generated for the job.
	 */
	private void checkEcEvents() {

		startHibernateWithEciUser();

		// The five event codes asserted below must all exist for the put CHE, this work assignment
		// and this unit. Any other events for the unit are reported afterwards.
		checkAstrEvents(_data.getPutCheName(), _waGkey,  _data.getUnitId());
		reportUncheckedEcEvents(_data.getUnitId());
		endHibernate();
	}


	protected void checkAstrEvents(String inCheName,  Serializable inWaGkey,
																 String inUnitId) {

			assertEcEvent(inCheName, "DSPT", inWaGkey, inUnitId, true);
			assertEcEvent(inCheName, "ETRW", inWaGkey, inUnitId, true);
			assertEcEvent(inCheName, "LTGD", inWaGkey, inUnitId, true);
			assertEcEvent(inCheName, "IDLE", inWaGkey, inUnitId, true);
			assertEcEvent(inCheName, "CMPL", inWaGkey, inUnitId, true);
	}


	/**
	 * Check the following eci outbound requests to DTLS were sent
	 * - progressTV with status created
	 * - addContainerMove with ISO ID
	 * - progressTV with status ready for operation
	 * - updateContainerMove
	 * - progressTV with status complete
	 */
	protected void checkEciRequests() {

		_dtlsRequests.log();

		startHibernateWithEciUser();

		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;
		final WorkInstruction wi = data.getCarryWi();
		final WorkQueue wq = wi.getWiWorkQueue();

		// Requests are asserted strictly in send order. Each step increments the index, and the
		// count check at the end uses the final index, so any extra or missing request fails the
		// test.
		int nextReqIndex = 0;

		// 0 - created progressTV
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(ProgressTruckVisitRequest.class)
				.assertTypeInstance("TruckVisit", TruckVisitCreated.class)
				.assertElement("TruckIdentification")
				.assertValue(data.getTruckIdOrLicenseNbr())
				.up()
				.assertElement("TruckVisitID")
				.assertValue(data.getTvGkey());

		// 1 - addContainerMove
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(AddContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertElement("ContainerMoveID")
				.assertValue(wi.getWiGkey())
				.up()
				.assertTypeInstance("Target", SingleTarget.class)
				.assertTypeInstance("HandlingPosition", TruckPosition.class)
				.assertAttribute("Tentative", true)
				.assertElement(ELM_EQUIPMENT_ID)
				.assertValue(data.getTruckIdOrLicenseNbr())
				.up()
				.assertElement("DoorDirection")
				.assertValue(CardinalDirectionEnum.UNKNOWN.value())
				.up()
				.assertElement("PositionOnChassis")
				.assertValue("1")
				.up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class)
				.assertAttribute("ISOID", _data.getUnitId())
				.up()
				.assertElement("SequencingInformation")
				.assertAttribute("Sequence", String.valueOf(wi.getWiSequence()))
				.assertAttribute("QueueID", wq.getWqName())
				.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
				.up()
				.up()
				.assertElement("MoveType")
				.assertValue(ContainerMoveTypeEnum.PRODUCTIVE.value())
				.up()
				.assertElement("MoveSequenceIdentifier")
				.assertValue(String.valueOf(wi.getWiMoveNumber()));

		// 2 - truck visit ready for operation
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(ProgressTruckVisitRequest.class)
				.assertTypeInstance("TruckVisit", TruckVisitReadyForOperation.class)
				.assertElement("TruckIdentification")
				.assertValue(data.getTruckIdOrLicenseNbr())
				.up()
				.assertElement("TruckVisitID")
				.assertValue(data.getTvGkey())
				.up()
				.assertTypeInstance("TransferPoint", TransferPointLane.class)
				.assertElement("AreaID")
				.assertValue(data.getOriginAscLsTzName())
				.up()
				.assertElement("LaneID")
				.assertValue(data.getOriginLsTzPosPart(1))
				.up()
				.up()
				.assertElement("ContainerToTruck")
				.assertElement("ContainerID")
				.assertAttribute("ISOID", data.getUnitId())
				.up()
				.up()
				.assertElement("TruckInformation")
				.assertElement("Chassis")
				.assertAttribute("Length", ChassisLengthEnum.FEET_40.value())
				.assertElement("PositionOnChassisDefinition")
				.assertAttribute("ID", data.getPositionOnTruck())
				.assertAttribute("Length", StackLengthEnum.FEET_40.value())
				.assertNoElement("Container", 0)
				.up()
				.up();

		// 3 - updateContainerMove
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(UpdateContainerMoveRequest.class)
				.assertElement("ContainerMove")
				.assertElement("ContainerMoveID")
				.assertValue(wi.getWiGkey())
				.up()
				.assertTypeInstance("Target", SingleTarget.class)
				.assertTypeInstance("HandlingPosition", ChassisPosition.class)
				.assertNoAttribute("Tentative")
				.assertElement(ELM_CHASSIS_COMBINATION)
				.assertElement(ELM_EQUIPMENT_ID)
				.assertValue(data.getTruckIdOrLicenseNbr())
				.up()
				.assertElement("Type")
				.assertValue(ChassisTypeEnum.ROAD_TRUCK.value())
				.up()
				.assertElement(ELM_CHASSIS_DEFINITION)
				.assertAttribute("RelativePosition", ChassisRelativePositionEnum.FRONT.value())
				.assertElement("Length")
				.assertValue(ChassisLengthEnum.FEET_40.value())
				.up()
				.up()
				.up()
				.assertTypeInstance("TransferPoint", TransferPointLane.class)
				.assertElement("AreaID")
				.assertValue(data.getOriginAscLsTzName())
				.up()
				.assertElement("LaneID")
				.assertValue(data.getOriginLsTzPosPart(1))
				.up()
				.up()
				.assertElement("PositionOnChassis")
				.assertValue(Integer.valueOf(data.getPositionOnTruck()))
				.up()
				.assertElement("DoorOrientation")
				.assertValue(CardinalDirectionEnum.WEST.value())
				.up()
				.up()
				.assertTypeInstance("ContainerID", ContainerID.class)
				.assertAttribute("ISOID", data.getUnitId())
				.up()
				.assertElement("SequencingInformation")
				.assertAttribute("Sequence", String.valueOf(wi.getWiSequence()))
				.assertAttribute("QueueID", wq.getWqName())
				.assertAttribute("VirtualBufferID", wq.getWqPowViaWorkShift().getPointofworkName())
				.up();

		// 4 - truck visit complete
		_dtlsRequests.assertRequestSent(nextReqIndex++)
				.assertRootType(ProgressTruckVisitRequest.class)
				.assertTypeInstance("TruckVisit", TruckVisitCompleted.class)
				.assertElement("TruckIdentification")
				.assertValue(data.getTruckIdOrLicenseNbr())
				.up()
				.assertElement("TruckVisitID")
				.assertValue(data.getTvGkey());

		endHibernate();

		// Exactly five requests are expected, indexed 0 to 4. An unexpected extra outbound message
		// fails here even if all five above matched.
		_dtlsRequests.assertRequestCount(nextReqIndex);
	}


	/**
	 * Using mule, we are going identify when events have been processed. So here we are specifying all the different events mule will be looking for.
	 */
	@NotNull
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		// All five items are registered, including AHT_JOB_DISPATCHED, which performTestScenario
		// never waits on directly. It still has to be marked for the checklist to be complete.
		return CheckListItem.values();
	}


	/**
	 * Events are always received here. The criteria for interest can be defined here and checklist items can be marked accordingly.
	 * The main thread on the other hand is monitoring if the expected checklist items have been marked. Once all items are marked,
	 * the main thread is going to accept the test as completed.
	 *
	 * @param inMessage - what was received by mule
	 * @throws BizViolation - if problem arose during the test run.
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {

		final BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("Evaluate->" + inEvent);

		// Check if the event was for the unit that will be transferred.
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			markedSomeAhtCheckListItem(inEvent,
					CheckListItem.AHT_JOB_DISPATCHED,
					CheckListItem.AHT_JOB_ACCEPTED,
					CheckListItem.AHT_JOB_PICKED,
					CheckListItem.AHT_JOB_GROUNDED,
					CheckListItem.AHT_JOB_COMPLETED);
		}
	}

	@Override
	protected boolean markedSomeAhtCheckListItem(@NotNull final BaseBusEvent inEvent,
																						  @NotNull final ICheckListItem inAhtJobDispatchedItem,
																						  @NotNull final ICheckListItem inAhtJobAcceptedItem,
																						  @NotNull final ICheckListItem inAhtJobPickedItem,
																						  @NotNull final ICheckListItem inAhtJobGroundedItem,
																						  @NotNull final ICheckListItem inAhtJobCompletedItem) throws BizViolation {

		final DtlsTruckDeliveryWithTvAndTranTestData data = (DtlsTruckDeliveryWithTvAndTranTestData) _data;

		// Work assignment event in starting state. mark job dispatched. Get the WA gkey here.
		if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			// _waGkey is assigned only here, from the first work assignment event in UNKNOWN
			// status. checkWorkAssignments and checkEcEvents depend on it, so the dispatched event
			// must have been seen before verifyTestOutcome runs.
			_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			markCheckListItem(inAhtJobDispatchedItem, data.getUnitId());
			return true;
		}

		// Work assignment is updated to accepted state.  mark job as accepted
		if (WaStatusEnum.ACCEPTED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			markCheckListItem(inAhtJobAcceptedItem, data.getUnitId());
			return true;
		}

		/*
		 * Mark AHT picked or grounded as DONE depending on WI state.
		 */
		// Work instruction has transitioned to carry underway. mark job as picked.
		if (data.getCarryWiGkey() != null
				&& data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			if (WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
				markCheckListItem(inAhtJobPickedItem, data.getUnitId());
				return true;
			}

			// Work Instruction has transitioned to carry complete. mark job as grounded.
			if (WiMoveStageEnum.CARRY_COMPLETE.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))) {
				markCheckListItem(inAhtJobGroundedItem, data.getUnitId());
				return true;
			}
		}

		// Last event from mulestep. automatically mark job completed.
		if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
				BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
			markCheckListItem(inAhtJobCompletedItem, data.getUnitId());
			return true;
		}

		return false;
	}


	/**
	 * enum to keep track of the different events that has to be generated from this test.
	 */
	@SuppressWarnings("PackageVisibleInnerClass")
	protected enum CheckListItem implements ICheckListItem {
		AHT_JOB_DISPATCHED,
		AHT_JOB_ACCEPTED,
		AHT_JOB_PICKED,
		AHT_JOB_GROUNDED,
		AHT_JOB_COMPLETED
	}
}
