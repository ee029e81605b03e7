/*
 * Runs ECI vessel discharge scenarios for a quay crane, emulated through Cas moves on each
 * discharge data item: vessel to main trolley, to platform, to portal trolley, to QC lane, with
 * image capture and identify steps. The discharge sequence runs the advanced ASH scheduler, the
 * CHE dispatcher and the ASC scheduler in turn, waiting on checklist items for the unladen, laden
 * and ASC put stages. Three flags decide where identification happens, whether the container waits
 * on the platform, and whether the QC workflow is purged before the ASH arrives. setUp sets the
 * flags to defaults, and each scenario method overrides them before it runs.
 */
package com.talbero.control.integration.tls;

import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.BaseVesselDischargeJobSchedulerTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;

import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Ignore;

@Ignore
public class DischargeJobWithGridedQcTzSchedulerIntegrationSaTestSuite extends BaseVesselDischargeJobSchedulerTestCase {

	public DischargeJobWithGridedQcTzSchedulerIntegrationSaTestSuite(String inName) {
		super(inName);
	}

	/**
	 * Left empty; the QC side of the move is driven by the Cas calls in insertQcDschCommand.
	 */
	@Override
	protected void setupQcEmulation() {
	}

	/**
	 * Stores the TLS data both in _data and in _dischargeDataList, which every per-unit loop here
	 * iterates.
	 */
	@Override
	protected void initData() {
		_data = TlsVesselDischargeJobTestData.getTestData();
		_dischargeDataList.add(_data);
	}

	protected void insertQcDschCommand() {
		for (final BasicVesselDschToYardJobTestData data : _dischargeDataList) {
			// When identifying first, the unit is captured and identified on the platform. With
			// _holdCtrOnPlatform set it stays there until completeCtrMoveToQcLane. Otherwise it
			// goes straight to the QC lane and is identified later by
			// captureImageAndIdentifyUnits.
			if (_identifyBeforeDischarge) {
				data.performCasMoveFromVesselToMainTrolley();
				data.performCasMoveFromMainTrolleyToPlatform();
				data.performCasImageCapture();
				data.performCasImageIdentify();
				if(!_holdCtrOnPlatform) {
					data.performCasMoveFromPlatformToPortalTrolley();
					data.performCasMoveFromPortalTrolleyToQcLane();
				}

			} else {
				data.performCasMoveFromVesselToMainTrolley();
				data.performCasMoveFromMainTrolleyToPlatform();
				data.performCasMoveFromPlatformToPortalTrolley();
				data.performCasMoveFromPortalTrolleyToQcLane();
			}
		}
	}

	private void captureImageAndIdentifyUnits() {
		for (final BasicVesselDschToYardJobTestData data : _dischargeDataList) {
			data.performCasImageCapture();
			data.performCasImageIdentify();
		}
	}

	/**
	 * Defaults after the base setup; each scenario method resets the flags it needs.
	 */
	public void setUp() throws Exception {
		super.setUp();
		_qcWorkflowFinishedBeforeAshArrival = true;
		_identifyBeforeDischarge = true;
	}

	/**
	 * Identify on the platform, move on without holding, and leave the QC workflow active while
	 * the ASH arrives.
	 */
	public void fixmetestVesselDischargeJobWithIdentifiedBeforeDischarge() throws Exception {
		_holdCtrOnPlatform = false;
		_qcWorkflowFinishedBeforeAshArrival = false;
		testVesselDischargeJob();
	}


	/**
	 * Full move to the QC lane first; identification happens after the unladen CHE arrives.
	 */
	public void fixmetestVesselDischargeIdentifiedAfterDischarge() throws Exception {
		_holdCtrOnPlatform = false;
		_identifyBeforeDischarge = false;
		_qcWorkflowFinishedBeforeAshArrival = false;
		testVesselDischargeJob();
	}

	/**
	 * Runs the held-on-platform sequence directly instead of testVesselDischargeJob. It skips when
	 * ECI is not initialized and detaches the event callback in finally.
	 */
	public void fixmetestVesselDischargeCtrHeldAtPlatform() throws Exception {
		_holdCtrOnPlatform = true;
		_identifyBeforeDischarge = true;
		_qcWorkflowFinishedBeforeAshArrival = false;

		// Return immediately if ECI is not initialized or not installed at all
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		resetDischargeMoveData();
		_timer.reportInterval("Start Execution Timer", true);

		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);

		try {
			// Execute test
			executeVesselDischargeCtrHeldAtPlatform();

			// Generate reports from event results
			reportResults();

		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * The ASH scheduler runs before the QC moves, so pending assignments exist when the containers
	 * reach the lane. Each wait allows 180 seconds. QC_FETCH_JOBS_COMPLETED is marked directly
	 * instead of being awaited.
	 */
	@Override
	protected void executeVesselDischarge() throws Exception {

		// Execute run emulator for auto tasks
		runAdvancedAshScheduler();

		checkAgvPendingWorkAssignmentsForDischMove();
		insertQcDschCommand();
		sleep(3);

		runCheDispatcher();
		checkAgvActiveWorkAssignmentsForDischMove();
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ACCEPTED, 180L);

		// Purging the QC workflow between acceptance and arrival makes the ASH find the QC side
		// already finished.
		if (_qcWorkflowFinishedBeforeAshArrival) {
			cleanUpQcWorkflow();
		}

		waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED, 180L);

		if (!_identifyBeforeDischarge) {
			captureImageAndIdentifyUnits();
		}

		sleep(10);
		runCheDispatcher();
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED, 180L);
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_ARRIVED, 180L);

		runAscSchedulerForBlocks(getDestinationAscBlocksToSchedule());

		runCheDispatcher();
		waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED, 180L);
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED,	180L);
		waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK, 180L);

		markEvents(DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED);
	}

	/**
	 * Unlike executeVesselDischarge, the QC moves run before the ASH scheduler, so the identified
	 * container sits on the platform during scheduling. The move to the QC lane is finished only
	 * after the pending assignments are checked.
	 */
	protected void executeVesselDischargeCtrHeldAtPlatform() throws Exception {

		insertQcDschCommand();

		// Execute run emulator for auto tasks
		sleep(3);
		runAdvancedAshScheduler();

		checkAgvPendingWorkAssignmentsForDischMove();
		completeCtrMoveToQcLane();


		sleep(3);
		runCheDispatcher();
		checkAgvActiveWorkAssignmentsForDischMove();
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ACCEPTED, 180L);

		if (_qcWorkflowFinishedBeforeAshArrival) {
			cleanUpQcWorkflow();
		}

		waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED, 180L);

		if (!_identifyBeforeDischarge) {
			captureImageAndIdentifyUnits();
		}

		sleep(10);
		runCheDispatcher();
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED, 180L);
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_ARRIVED, 180L);

		runAscSchedulerForBlocks(getDestinationAscBlocksToSchedule());

		runCheDispatcher();
		waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED, 180L);
		waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED,	180L);
		waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK, 180L);

		markEvents(DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED);
	}

	/**
	 * Finishes the two moves that insertQcDschCommand skips when _holdCtrOnPlatform is true.
	 */
	private void completeCtrMoveToQcLane() {
		for (final BasicVesselDschToYardJobTestData data : _dischargeDataList) {
			data.performCasMoveFromPlatformToPortalTrolley();
			data.performCasMoveFromPortalTrolleyToQcLane();
		}
	}


	/**
	 * Inside a yard session, every active assignment of each unit's fetch CHE is set COMPLETED and
	 * its active workflow is purged.
	 */
	private void cleanUpQcWorkflow() {

		startHibernateAtYard1111();

		for (final BasicVesselDschToYardJobTestData data : _dischargeDataList) {
			List<WorkAssignment> was;

			was = getControlFinder().findActiveWAsForChe(data.getFetchChe());
			for (WorkAssignment wa : was) {
				wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
				ControlTestUtils.purgeActiveWorkflow(wa);
			}
		}

		endHibernate();
	}

	/**
	 * Each item is marked for the UNLADEN_CARRY role in every dispatch checklist, and in the suite
	 * checklist once per dispatch entry. With two entries, each item is marked there twice; with
	 * an empty dispatch map, nothing is marked.
	 */
	private void markEvents(BaseAutoJobExecutionTestCase.ICheckListItem... inEvents) {
		for (SchedulerIntegrationTestCase.DispatchCheckList checkList : getDispatchMap().values()) {
			for (BaseAutoJobExecutionTestCase.ICheckListItem item : inEvents) {
				checkList.markItem(SchedulerIntegrationTestCase.CheRole.UNLADEN_CARRY, item);
				markCheckListItem(item);
			}
		}
	}

	// Local test data

	private boolean _qcWorkflowFinishedBeforeAshArrival = true;
	private boolean _identifyBeforeDischarge = true;
	/**
	 * Read only in insertQcDschCommand's identify-first branch.
	 */
	private boolean _holdCtrOnPlatform = false;
	private TlsVesselDischargeJobTestData _data;

	private static final DoorDirectionEnum DOOR_DIRECTION = DoorDirectionEnum.SOUTH;

	private static final Logger LOGGER = Logger.getLogger(DischargeJobWithGridedQcTzSchedulerIntegrationSaTestSuite.class);

}
