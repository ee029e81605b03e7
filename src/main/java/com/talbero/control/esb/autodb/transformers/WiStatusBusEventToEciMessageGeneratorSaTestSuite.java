package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each test checks that WI status changes reach WORK_INSTRUCTION_STATUS in the automation database
 * and returns early when ECI is not enabled.
 */
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);
	
	private static final long MIN_WAIT_MILLS = 10000L;
	private static final long MAX_TEST_COMPLETION_TIME_SECS = 90L;
	/**
	 * 90000 ms is 90 s, the same limit as MAX_TEST_COMPLETION_TIME_SECS, and every table check
	 * polls for up to that long.
	 */
	private static final long MAX_WAIT_MILLS = 90000L;
	private BasicVesselTwinDschJobTestData _dataVslDsch;
	private BasicVesselTwinLoadJobTestData _dataVslLoad;
	private BasicInterBlockJobAltTestData _dataInterBlockTestData;
	private Serializable _wiGkey;
	private Serializable _wiPhysicalPredecessorGkey;

	public WiStatusBusEventToEciMessageGeneratorSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * This test case tries to simulate the race condition between the
	 * background job and event bus thread that occurs after we send the
	 * ECI QC work queue message to syndicator.
	 *
	 * @throws BizViolation Anonymous.
	 */
	public void testRaceConditionBetweenBackgroundJobAndEventBus() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		// Enable logging to get help of debugging if needed
		LogUtils.setLogLevel(QcWorkQueueStatusComponent.class, Level.DEBUG);
		// Automatic scheduling is off so the refresh job runs only when this test sends the
		// synchronous notification, which keeps the order of job runs and WI changes fixed.
		disableQcWqRefreshBackgroundJobAutoScheduling();
		//stop event distribution
		EventBusTestUtils.setEventDistribution(false);
		// The load job data is created only when this instance does not hold it yet.
		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}
		//Reset data for vessel load
		LogUtils.forceLogAtInfo(LOGGER, "reset data for vessel load");
		resetDataForVslLoad();
		// resetDataForVslLoad must fill the predecessor gkey, because WI#3 is loaded by it later.
		assertNotNull("_wiPhysicalPredecessorGkey is null", _wiPhysicalPredecessorGkey);
		//Set WI#1 to PUT_UNDERWAY and the EMT of WI#1 and WI#2 to now
		LogUtils.forceLogAtInfo(LOGGER, "set WI EMT within time horizon");
		startHibernateAtYard1111();
		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		// EMTs of WI#1 and WI#2 are set to now so the refresh job treats both as within its time
		// horizon.
		wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_dataVslLoad.getCarryWi2().setEstimatedMoveTime(ArgoUtils.timeNow());
		endHibernate();
		//Invoke the background job adding WI#1 PUT_UNDERWAY and WI#2 PLANNED to work_instruction_status table
		LogUtils.forceLogAtInfo(LOGGER, "invoke the background job");
		((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://processQcWqStatusRefreshFlowEndPoint", null);
		//Wait for WI#1 to enter into work_instruction_status table
		LogUtils.forceLogAtInfo(LOGGER, "confirm WI#1 entered into WORK_INSTRUCTION_STATUS");
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi1Gkey(), "PUT_UNDERWAY"), MAX_WAIT_MILLS);
		//Wait for WI#2 to enter into work_instruction_status table
		LogUtils.forceLogAtInfo(LOGGER, "confirm WI#2 entered into WORK_INSTRUCTION_STATUS");
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi2Gkey(), "PLANNED"), MAX_WAIT_MILLS);
		//Wait for WI#2 to get its move stage as PLANNED in database
		String confirmWi2IsPlannedSql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi2Gkey(), "PLANNED");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#2 is planned with(%s)", confirmWi2IsPlannedSql));
		getAutoDbEciTestMethods().assertNonEmptyResult(confirmWi2IsPlannedSql, MAX_WAIT_MILLS);
		//register event bus
		LogUtils.forceLogAtInfo(LOGGER, "register eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries");
		// The callback must be registered before WI#2 and WI#3 change below, or the flow run those
		// changes trigger could finish without being observed.
		registerWiCompletionCallback("eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries");
		//Change WI#2 to FETCH_UNDERWAY and set EMT of WI#3 to 10hr. from now
		startHibernateAtYard1111();
		WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
		LogUtils.forceLogAtInfo(LOGGER, "change WI#2 to fetch underway");
		wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		// WI#3 is the physical predecessor, loaded by the gkey the load reset stored, and its EMT
		// is moved 10 hours ahead of now.
		WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiPhysicalPredecessorGkey);
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR adds real hours and rolls the date, so 20:00 plus 10 becomes 06:00 the
		// next day.
		calendar.add(Calendar.HOUR, 10);
		LogUtils.forceLogAtInfo(LOGGER, "set EMT of WI#3 to 10hr. from now");
		wi3.setEstimatedMoveTime(calendar.getTime());
		endHibernate();
		//Now, invoke the background job again and check that WI#1 is completed in work_instruction_status table as well
		//as not updated to PUT_UNDERWAY, plus WI#2 should be updated to FETCH_UNDERWAY
		LogUtils.forceLogAtInfo(LOGGER, "invoke the background job again");
		IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
		esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://processQcWqStatusRefreshFlowEndPoint", null);
		//WI#1 should be completed
		String isWi1CompletedSql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi1Gkey(), "COMPLETE");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#1 is completed with(%s)", isWi1CompletedSql));
		Collection isWi1CompletedResult = getAutoDbEciTestMethods().awaitNonEmptyResult(isWi1CompletedSql, MAX_WAIT_MILLS);
		assertFalse("isWi1CompletedResult is empty for COMPLETE", isWi1CompletedResult.isEmpty());
		//Check that WI#1 is not in Put_UNDERWAY state in WORK_INSTRUCTION_STATUS table because of event bus distributed that move stage
		String isWi1PutUnderwaySql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi1Gkey(), "PUT_UNDERWAY");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#1 does not move to put underway with(%s)", isWi1PutUnderwaySql));
		// This waits for the PUT_UNDERWAY row of WI#1 to be gone, so the second job run has to
		// leave WI#1 as COMPLETE and not put it back to PUT_UNDERWAY.
		Collection isWi1PutUnderwayResult = getAutoDbEciTestMethods().awaitEmptyResult(isWi1PutUnderwaySql, MAX_WAIT_MILLS);
		assertTrue("isWi1PutUnderwayResult is not empty for PUT_UNDERWAY", isWi1PutUnderwayResult.isEmpty());
		//Check that WI#2 is updated to FETCH_UNDERWAY state
		String isWi2FetchUnderwaySql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi2Gkey(), "FETCH_UNDERWAY");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#2 is fetch underway with(%s)", isWi2FetchUnderwaySql));
		Collection isWi2FetchUnderwayResult = getAutoDbEciTestMethods().awaitNonEmptyResult(isWi2FetchUnderwaySql, MAX_WAIT_MILLS);
		// Exactly one FETCH_UNDERWAY row is allowed for WI#2, so a second row written by both the
		// job and the event bus fails here.
		assertEquals("isWi2FetchUnderwayResult.size() is not 1", 1, isWi2FetchUnderwayResult.size());
	}
	/**
	 * Verifies that a WI moved to an inactive work queue is recorded with that work queue in WORK_INSTRUCTION_STATUS.
	 *
	 * @throws BizViolation Anonymous.
	 */
	public void testWiMovedToInactiveWqFromActiveWq() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		resetDataForVslDisc(true, null, WiMoveStageEnum.PLANNED);
		startHibernateAtYard1111();
		WorkQueue workQueue1 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), "inactiveWq");
		// The work queue is saved inactive and its session is ended, so the next session reads the
		// committed queue by gkey.
		workQueue1.setActive(false);
		Serializable wqGkey1 = workQueue1.getWqGkey();
		_hibernateApi.save(workQueue1);
		endHibernate();
		startHibernateAtYard1111();
		WorkQueue wq1 = (WorkQueue) _hibernateApi.get(WorkQueue.class, wqGkey1);
		WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		wi.updateWiWorkQueue(wq1);
		// The WQ pkey field is set in addition to the work queue reference, so both point at the
		// inactive queue.
		wi.setFieldValue(MovesField.WI_WQ_PKEY, wq1.getWqPkey());
		wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		_hibernateApi.save(wi);
		AutoDbWqId autodbWqName = AutoDbWqId.of(wq1);
		endHibernate();
		// The work_queue column is matched against the AutoDbWqId string built from wq1 in the
		// session above.
		String sqlForWiHasInactiveWq = String.format("select * from work_instruction_status where CONTAINER_WI_REF = '%s' and work_queue='%s'", _dataVslDsch.getCarryWi1Gkey(), autodbWqName.toString());
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlForWiHasInactiveWq, MAX_WAIT_MILLS);
	}
	/*
	 * Test case should verify that proper wi moves initiated to automation database when apron is enabled
	 */
	public void testBackgroundJobForApronToVessel() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		// The yard model is switched before any test data is built, and it is switched again at
		// the end of this test.
		changeModelForYard1111("58464");
		deleteN4Tables();
		AutomationTestUtils.disableWorkFlows();
		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();
		// Dispatch the carry WI and complete the ASC load of the container onto the agv.
		startHibernateAtYard1111();
		testData.completeAscLoadContainerOnAgv(testData.dispatchCarryWi());
		// Assign a fetch work instruction to a Qc
		endHibernate();
		startHibernateAtYard1111();
		WorkAssignment fetchWa = ControlTestUtils.findOrCreateWorkAssignment(
				testData.getPutChe(), testData.getCarryWi());
		assertNotNull("WorkAssignment is null", fetchWa);
		testData.mainTrolleyLiftContainerOffAgv(fetchWa);
		testData.mainTrolleySetInPosition(fetchWa, testData.getAutoDbPosQcPlatform());
		WorkInstruction wi = testData.getCarryWi();
		Long wiGkey1 = wi.getWiGkey();
		endHibernate();
		// verify put underway move status in automation table
		String wiSqlStatement = String.format("select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", wiGkey1,"PUT_UNDERWAY", "VESSEL");
		Collection result1 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement, MAX_WAIT_MILLS);
		assertEquals(1, result1.size());
		startHibernateAtYard1111();
		// The apron move returns a second WI; checkNotNull throws a NullPointerException and fails
		// the test if none comes back.
		WorkInstruction wiApron = getControlManager().updateMoveToApron(testData.getCarryWi());
		Long wiGkey2 = Preconditions.checkNotNull(wiApron).getWiGkey();
		endHibernate();
		// verify move status of existing put underway move
		String wiSqlStatement2 = String.format("select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", wiGkey1,"PUT_UNDERWAY", "APRON");
		Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, MAX_WAIT_MILLS);
		assertEquals(1, result2.size());
		// verify new planned move with vessel as destination.
		String wiSqlStatement3 = String.format("select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", wiGkey2, "PLANNED", "VESSEL");
		Collection result3 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement3, MAX_WAIT_MILLS);
		assertEquals(1, result3.size());
		changeModelForYard1111("40286");
	}
	
	/**
	 * This test case verifies there is no NPE when wi is updated at facility level
	 * @throws BizViolation Anonymous.
	 */
	public void testNoNPEWhenWiUpdatedAtFacilityLevel() throws BizViolation, BizFailure {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
		resetDataForYard();
		// A row for _wiGkey is seeded after the table is truncated, so the following changes
		// update an existing WORK_INSTRUCTION_STATUS row.
		insertARecordIntoWisForRefId(_wiGkey.toString());
		Serializable wiGkey = null;
		startHibernateAtYard1111();
		try {
			WorkInstruction wi = _dataInterBlockTestData.getCarryWi();
			wiGkey = wi.getWiGkey();
		} finally {
			endHibernate();
		}
		String sqlCarryReadyWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", wiGkey, "PLANNED");
			getAutoDbEciTestMethods().assertNonEmptyResult(sqlCarryReadyWisForWiRef, MAX_WAIT_MILLS);
		assertTrue(true);
		// This session runs at facility level, not yard level, which is the case where no NPE may
		// occur; a BizFailure is turned into a test failure with its message.
		startHibernateAtFcy111();
		try {
			WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
			wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
			_hibernateApi.save(wi1);
			// The flush pushes the change to the database while the facility session is still
			// open, so any failure surfaces inside the try block.
			_hibernateApi.flush();
		} catch (BizFailure inBizFailure) {
			fail("posting failed due to exception : " + inBizFailure.getMessage());
		} finally {
			endHibernate();
		}
		String wiSqlStatement2 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", wiGkey, "CARRY_UNDERWAY");
		Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, MAX_WAIT_MILLS);
		assertEquals(1, result2.size());
	}

	/**
	 * This test case tests that when the wi's move stage is updated to CARRY_READY
	 * in the yard facility, WORK_INSTRUCTION_STATUS should have the wi record with
	 * the CARRY_READY move stage.
 	 */

	public void testWIStatusYard() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
		resetDataForYard();
		insertARecordIntoWisForRefId(_wiGkey.toString());
		
		startHibernateAtYard1111();
		WorkInstruction wi = _dataInterBlockTestData.getCarryWi();
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		String sqlCarryReadyWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _wiGkey, "CARRY_READY");
			getAutoDbEciTestMethods().assertNonEmptyResult(sqlCarryReadyWisForWiRef, MAX_WAIT_MILLS);
		assertTrue(true);
	}

	public void testDischAndContainerQcNextLocTypeForEQPC() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);
		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		// Placing WI#1 at the EQPC logical block makes AGV the expected next QC location type.
		wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		endHibernate();
		String sqlFetchUnderwayNextAtAgvWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY", "AGV");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtAgvWisForWiRef, MAX_WAIT_MILLS);
		assertTrue(true);
	}
	public void testDischAndContainerQcNextLocTypeForFDEC() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// These static fields are set before resetDataForVslDisc so the units are built with them;
		// being static, they stay set for later tests in the same JVM.
		BasicVesselTwinDschJobTestData.UNIT_1_EQUIP_TYPE = "2263";
		BasicVesselTwinDschJobTestData.UNIT_2_EQUIP_TYPE = "22PC";
		// With FDEC as the destination for both WIs, both rows must carry TRUCK as the next QC
		// location type: WI#1 FETCH_UNDERWAY, WI#2 PLANNED.
		_dataVslDsch.setDestination1("FDEC");
		_dataVslDsch.setDestination2("FDEC");
		resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);
		String sqlFetchUnderwayNextAtTruckWisForWi1Ref = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY", "TRUCK");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi1Ref, MAX_WAIT_MILLS);
		String sqlFetchUnderwayNextAtTruckWisForWi2Ref = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi2Gkey(), "PLANNED", "TRUCK");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi2Ref, MAX_WAIT_MILLS);
		assertTrue(true);
	}
}
