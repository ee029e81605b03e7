/*
 * Runs one vessel discharge job end to end and checks what is sent to the TLS side. Quay crane
 * moves are played through the test data. Scheduler and CHE dispatcher runs are triggered in
 * order, and each phase waits for a checklist item before the next step. Each test method sets one
 * or more flags and then calls the inherited testVesselDischargeJob. These flags decide whether
 * bento images go out through the background job, when the QC workflow is cleaned up, whether
 * units are identified before or after grounding, and whether the yard position changes during the
 * laden carry. At the end, checkEciRequests checks the captured requests one by one, in order.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.beans.tls.AddJobOrderRequest;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.beans.tls.FixedStack;
import com.talbero.control.beans.tls.JobTypeEnum;
import com.talbero.control.beans.tls.SingleQCDischargeTarget;
import com.talbero.control.beans.tls.SingleTarget;
import com.talbero.control.beans.tls.SlotPosition;
import com.talbero.control.beans.tls.UpdateContainerRequest;
import com.talbero.control.beans.tls.UpdateJobOrderRequest;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.control.esb.tls.transformers.TlsCompassDirectionUtil;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.BaseVesselDischargeJobSchedulerTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements TlsXmlNames so that the element name constants ELM_UPDATE_JOBSTEPS and ELM_JOBSTEP
 * can be used without a prefix in the request assertions.
 */
public class TlsVesselDischargeJobSchedulerIntegrationSaTestSuite extends BaseVesselDischargeJobSchedulerTestCase
	implements TlsXmlNames {

	public TlsVesselDischargeJobSchedulerIntegrationSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Left empty, so the QC is not emulated here; insertQcDschCommand drives the crane moves
	 * directly from the test data instead.
	 */
	@Override
	protected void setupQcEmulation() {
	}

	@Override
	protected void initData() {
		// The same object is stored twice: _data keeps the TLS-specific type that checkEciRequests
		// needs, and the list entry lets the loops over _dischargeDataList include it.
		_data = TlsVesselDischargeJobTestData.getTestData();
		_dischargeDataList.add(_data);
	}

	@Override
	protected void insertQcDschCommand() {
		// For each unit the moves run in this order: vessel to main trolley, trolley to platform,
		// platform to portal trolley, trolley to QC lane. Image capture and identify run on the
		// platform only when _identifyBeforeGrounding is set; otherwise they are done later by
		// captureImageAndIdentifyUnits.
		for (BasicVesselDschToYardJobTestData testData : _dischargeDataList) {
			testData.performCasMoveFromVesselToMainTrolley();
			testData.performCasMoveFromTrolleyToPlatform();
			if (_identifyBeforeGrounding) {
				testData.performCasImageCapture();
				testData.performCasImageIdentify();
			}
			testData.performCasMoveFromPlatformToPortalTrolley();
			testData.performCasMoveFromTrolleyToQcLane();
		}
	}

	/**
	 * Called from executeVesselDischarge only after the unladen jobs have reached
	 * DISCH_UNLADEN_JOBS_ARRIVED, for the variant in which units are identified late.
	 */
	private void captureImageAndIdentifyUnits() {
		for (BasicVesselDschToYardJobTestData testData : _dischargeDataList) {
			testData.performCasImageCapture();
			testData.performCasImageIdentify();
		}
	}

	public void testDischargeBentoViaBgndJob() throws Exception {
		_dischargeBentoViaBgndJob = true;
		testVesselDischargeJob();
	}

	/**
	 * Keeps the QC work assignments active, because cleanUpQcWorkflow is skipped when
	 * _qcWorkflowFinishedBeforeAshArrival is false.
	 */
	public void testDischargeIdentifiedBeforeQcGnd() throws Exception {
		_qcWorkflowFinishedBeforeAshArrival = false;
		testVesselDischargeJob();
	}

	public void testDischargeIdentifiedBeforeQcGndBentoViaBgndJob() throws Exception {
		_qcWorkflowFinishedBeforeAshArrival = false;
		_dischargeBentoViaBgndJob = true;
		testVesselDischargeJob();
	}

	public void testDischargeWithPosUpdateAtWs() throws Exception {
		_qcWorkflowFinishedBeforeAshArrival = false;
		// The four parts are read by index in checkEciRequests as AreaID, LaneID, BayID and Tier.
		// Here that gives area W09, lane A, bay 04 and tier A.
		_updatedPosition = new PositionParts(new String[]{"W09", "A", "04", "A"});
		testVesselDischargeJob();
	}

	/**
	 * Combines late identification with the QC workflow being left active.
	 */
	public void invalidDischargeIdentifiedAfterQcGnd() throws Exception {
		// The units are identified only after they have been grounded
		_identifyBeforeGrounding = false;
		_qcWorkflowFinishedBeforeAshArrival = false;
		testVesselDischargeJob();
	}

	@Override
	protected void executeVesselDischarge() throws Exception {
		// A new capture is started before any scheduler run, so request index 0 in
		// checkEciRequests is the first job order of this run.
		_tlsRequests = TlsAssertRequests.getNewInstance();
		runAdvancedAshScheduler();
		checkAgvPendingWorkAssignmentsForDischMove();
		checkVesselDischargeJobStepProjections(true);

		// Simulate that QC operator has pulled the container
		insertQcDschCommand();

		sleep(3);
		// Runs only when both flags are set: units were identified on the platform and bento
		// sending goes through the background job. The tester is created after
		// QC_FETCH_JOBS_COMPLETED, and the same instance is run twice with different expected
		// counts.
		if (_identifyBeforeGrounding && _dischargeBentoViaBgndJob) {
			waitForCheckListItem(
					DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED,
					180L);

			// QC has pulled the containers off the vessel, the bento job sends one image set now
			VesselDischargeBentoJobTester bentoJob = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
			runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 1, 1);

			// A second run sends nothing
			runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
		}

		// Assign ALL CHEs
		runCheDispatcher();
		checkAgvActiveWorkAssignmentsForDischMove();
		waitForCheckListItem(
				DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ACCEPTED,
				180L);

		// In the default case the active QC assignments are completed by force before the unladen
		// jobs arrive; in the other variants they are left to finish on their own.
		if (_qcWorkflowFinishedBeforeAshArrival) {
			cleanUpQcWorkflow();
		}

		// Wait until the unit was brought to the ASH
		waitForCheckListItem(
				DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED,
				180L);

		// Capture images after grounding
		if (!_identifyBeforeGrounding) {
			captureImageAndIdentifyUnits();
		}

		// Finish the unladen jobs
		waitForCheckListItem(
				DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_COMPLETED,
				180L);

		// Wait for the QC fetch jobs to complete
		waitForCheckListItem(
				DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED,
				180L);

		// Dispatch the laden jobs
		checkVesselDischargeJobStepProjections(true);
		runCheDispatcher();
		waitForCheckListItem(
				DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED,
				180L);
		checkVesselDischargeJobStepProjections(false);
		if (_dischargeBentoViaBgndJob) {
			VesselDischargeBentoJobTester bentoJob = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
			runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
		}

		// Update container position if required
		if (_updatedPosition != null) {
			waitForCheckListItem(
					DischargeJobCheckListItem.DISCH_LADEN_JOBS_ACCEPTED,
					180L);

			// The Hibernate session must stay open from here until endHibernate. Within it, the
			// carry work instruction of the first unit gets a new 40-foot yard position and is
			// saved.
			startHibernateAtYard1111();
			LocPosition newPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), _updatedPosition.format(),
					null, EquipBasicLengthEnum.BASIC40, true);
			WorkInstruction wi = _dischargeDataList.get(0).getCarryWi();
			wi.updateWiPosition(newPos);
			HibernateApi.getInstance().saveOrUpdate(wi);
			endHibernate();
		}

		waitForCheckListItem(
				DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED,
				180L);

		// Put jobs are created only for the destination ASC blocks. In the bento variant the LRTP
		// listener for the put CHE is registered before the dispatcher runs, ahead of the
		// waitForCheEvent call further down.
		runAscSchedulerForBlocks(getDestinationAscBlocksToSchedule());
		if (_dischargeBentoViaBgndJob) {
			listenForEvent(_data.getPutCheName(), "LRTP", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
		}

		runCheDispatcher();

		waitForCheckListItem(
				DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED,
				180L);
		checkVesselDischargeJobStepProjections(false);
		// The bento sender is expected to send nothing both before and after the put CHE's LRTP
		// event.
		if (_dischargeBentoViaBgndJob) {
			VesselDischargeBentoJobTester bentoJob = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();

			// No images are sent at this time
			runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
			// Wait for the LRTP event of the put CHE
			com.talbero.control.business.ControlTestUtils.waitForCheEvent(_data.getPutCheName(),
					"LRTP", 180L,
					ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
			runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
		}
		waitForCheckListItem(
				DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK,
				180L);
		// The requests are checked only after ASC_PUT_JOBS_COMPLETED_ACK, so every expected
		// request has been captured by then.
		checkEciRequests();
	}

	/**
	 * Opens a yard Hibernate session. For every fetch CHE in the discharge list, each active work
	 * assignment is set to COMPLETED and its workflow is purged. The session is then closed again.
	 */
	private void cleanUpQcWorkflow() {
		// Force-complete the active work assignments of the QC CHEs
		startHibernateAtYard1111();
		for (BasicVesselDschToYardJobTestData testData : _dischargeDataList) {
			List<WorkAssignment> was = getControlFinder().findActiveWAsForChe(testData.getFetchChe());
			for (WorkAssignment wa : was) {
				wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
				ControlTestUtils.purgeActiveWorkflow(wa);
			}
		}
		endHibernate();
	}

	private void markEvents(BaseAutoJobExecutionTestCase.ICheckListItem... inEvents) {
		for (SchedulerIntegrationTestCase.DispatchCheckList checkList : getDispatchMap().values()) {
			for (BaseAutoJobExecutionTestCase.ICheckListItem item : inEvents) {
				checkList.markItem(SchedulerIntegrationTestCase.CheRole.UNLADEN_CARRY, item);
				markCheckListItem(item);
			}
		}
	}

	/**
	 * The ISO code is read inside its own Hibernate session before any assertion. The expected
	 * number of requests is 4 plus 1 if the position was updated. Without an update: 0 is the
	 * carry AddJobOrder with the QC pick, 1 is UpdateContainer, 2 is the carry AddJobOrder with
	 * the ground step, and 3 is the put AddJobOrder. With an update, 3 is the UpdateJobOrder and
	 * the put order moves to index 4.
	 */
	protected void checkEciRequests() {

		TlsVesselDischargeJobTestData data = _data;
		startHibernateAtYard1111();
		String isoCode = data.getUfv().
				getUfvUnit().getPrimaryEq().getEqEquipType().getEqtypId();
		endHibernate();

		int updIdx = _updatedPosition != null ? 1 : 0;
		_tlsRequests.log().assertRequestCount(4 + updIdx);
		// save() and restore() go back to the job steps level so the next step can be checked. For
		// a 40-foot unit the expected length is 40 * 3048 / 10 = 12192; the integer division drops
		// any fraction.
		_tlsRequests.assertRequestSent(0).
				assertRootType(AddJobOrderRequest.class).
				assertJob().
				assertElement("CHEID").assertValue(data.getCarryCheName()).up().
				assertJobSteps().
				save().
				assertJobStep(JobTypeEnum.PICK.value(), true).
				assertTypeInstance("Target", SingleQCDischargeTarget.class).
				assertElement("QCID").assertValue(data.getFetchCheName()).up().
				assertElement("VesselVisitID").assertValue(data.getCvId()).up().
				assertElement("BayID").assertValue(data.getOriginPart(0)).up().
				assertElement("Position").
				assertElement("AreaID").assertValue(data.getLocSlotQcTz()).up().
				assertElement("Offset").
				up().up().
				assertElement("ContainerLength").
				assertValue(String.valueOf(
						data.getContainerLength() * 3048 / 10)).  // Feet to millimetres
				up().
				restore().
				assertJobStep(JobTypeEnum.GROUND.value(), false);

		// The expected door orientation is worked out from DOOR_DIRECTION with a null position,
		// using the same two conversion helpers. This request is the only one checked against it;
		// all the ground and pick steps expect NORTH.
		CardinalDirectionEnum tlsOrientation = TlsCompassDirectionUtil.convertCompass2Orientation(
				BaseTlsCompassDirectionUtil.getCompassDirection(DOOR_DIRECTION, (LocPosition) null));

		// The container is found by its QC reference ID as an attribute, and its unit name, ISO
		// code and door orientation are checked.
		_tlsRequests.assertRequestSent(1).
				assertRootType(UpdateContainerRequest.class).
				assertElement("ContainerID").assertAttribute("ID", data.getQcRefId()).up().
				assertElement("UpdateInfo").
				assertElement("Name").assertAttribute("Name", data.getUnitId()).up().
				assertElement("ISOCode").assertValue(isoCode).up().
				assertElement("DoorOrientation").assertValue(tlsOrientation.value()).up();


		// The second carry job order keeps the pick step but marks the ground step true. It aims
		// at the transfer zone slot: the ASC block transfer zone name as the area, and parts 1 to
		// 3 of the transfer zone position as lane, bay and tier.
		_tlsRequests.assertRequestSent(2).
				assertRootType(AddJobOrderRequest.class).
				assertJob().
				assertElement("CHEID").assertValue(data.getCarryCheName()).up().
				assertJobSteps().
				save().
				assertJobStep(JobTypeEnum.PICK.value(), false).
				restore().
				assertJobStep(JobTypeEnum.GROUND.value(), true).
				assertTypeInstance("Target", SingleTarget.class).
				assertTypeInstance("HandlingPosition", SlotPosition.class).
				assertTypeInstance("Stack", FixedStack.class).
				assertElement("AreaID").assertValue(data.getDestinationAscBlockTzName()).up().
				assertElement("LaneID").assertValue(data.getDestinationTzPosPart(1)).up().
				assertElement("BayID").assertValue(data.getDestinationTzPosPart(2)).up().
				up().
				assertElement("Tier").assertValue(data.getDestinationTzPosPart(3)).up().
				assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().
				up().
				assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up();

		// Present only in the update variant. The carry's job steps are re-targeted to the four
		// parts of _updatedPosition.
		if (updIdx > 0) {
			_tlsRequests.assertRequestSent(3).
					assertRootType(UpdateJobOrderRequest.class).
					assertElement("CHEID").assertValue(data.getCarryCheName()).up().
					assertElement(ELM_UPDATE_JOBSTEPS).assertElement(ELM_JOBSTEP).
					assertTypeInstance("Target", SingleTarget.class).
					assertTypeInstance("HandlingPosition", SlotPosition.class).
					assertTypeInstance("Stack", FixedStack.class).
					assertElement("AreaID").assertValue(_updatedPosition.getPart(0)).up().
					assertElement("LaneID").assertValue(_updatedPosition.getPart(1)).up().
					assertElement("BayID").assertValue(_updatedPosition.getPart(2)).up().
					up().
					assertElement("Tier").assertValue(_updatedPosition.getPart(3)).up().
					assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().
					up().
					assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up();
		}

		// If the position was updated, the put CHE's pick step must target the updated area, lane,
		// bay and tier.
		_tlsRequests.assertRequestSent(3 + updIdx).
				assertRootType(AddJobOrderRequest.class).
				assertJob().
				assertElement("CHEID").assertValue(data.getPutCheName()).up().
				assertJobSteps().
				save().
				assertJobStep(JobTypeEnum.PICK.value(), true).
				assertTypeInstance("Target", SingleTarget.class).
				assertTypeInstance("HandlingPosition", SlotPosition.class).
				assertTypeInstance("Stack", FixedStack.class).
				assertElement("AreaID").assertValue(
						updIdx == 0 ? data.getDestinationTzPosPart(0) : _updatedPosition.getPart(0)).up().
				assertElement("LaneID").assertValue(
						updIdx == 0 ? data.getDestinationTzPosPart(1) : _updatedPosition.getPart(1)).up().
				assertElement("BayID").assertValue(
						updIdx == 0 ? data.getDestinationTzPosPart(2) : _updatedPosition.getPart(2)).up().
				up().
				assertElement("Tier").assertValue(
						updIdx == 0 ? data.getDestinationTzPosPart(3) : _updatedPosition.getPart(3)).up().
				assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().
				up().
				assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up().
				restore().
				assertJobStep(JobTypeEnum.GROUND.value(), true).
				assertTypeInstance("Target", SingleTarget.class).
				assertTypeInstance("HandlingPosition", SlotPosition.class).
				assertTypeInstance("Stack", FixedStack.class).
				assertElement("AreaID").assertValue(data.getDestinationAscBlockName()).up().
				assertElement("LaneID").assertValue(data.getDestinationPart(1)).up().
				assertElement("BayID").assertValue(data.getDestinationPart(2)).up().
				up().
				assertElement("Tier").assertValue(data.getDestinationPart(3)).up().
				assertElement("DoorOrientation").assertValue(CardinalDirectionEnum.NORTH.value()).up().
				up().
				assertElement("ContainerID").assertAttribute("Name", data.getUnitId()).up();

		// Capture is stopped only after all the assertions have run.
		_tlsRequests.stopCapture();
	}

	/**
	 * Both flags default to true; individual test methods set them to false before the shared run.
	 */
	private boolean _qcWorkflowFinishedBeforeAshArrival = true;
	private boolean _identifyBeforeGrounding = true;
	private PositionParts _updatedPosition;
	private TlsVesselDischargeJobTestData _data;
	private TlsAssertRequests _tlsRequests;
	/**
	 * Only used to work out the door orientation expected in the UpdateContainer request.
	 */
	private static final DoorDirectionEnum DOOR_DIRECTION = DoorDirectionEnum.SOUTH;
	private static final Logger LOGGER = Logger.getLogger(TlsVesselDischargeJobSchedulerIntegrationSaTestSuite.class);
}
