/*
 * Drives work instruction, work queue, unit, CHE and berthing changes through short Hibernate
 * sessions at yard 1111, then polls the AutoDb ECI tables until the expected row appears, stays
 * absent, or the wait limit passes. setUp sets _isInitialized only when ECI is initialized, and
 * every test begins by returning early through isTestSkippedBecauseEciNotEnabled when that flag is
 * false. Private helpers build the data and leave gkeys and entities in instance fields for later
 * steps of the same test. Flow filters and Mule test components switched during a test are
 * recorded in _flowFilters and _testComponents, so tearDown can switch them back.
 */
package com.talbero.control.esb.autodb.transformers;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ArgoRefField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EquipIsoGroupEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.reference.EquipType;
import com.talbero.argo.business.reference.Equipment;
import com.talbero.argo.business.reference.RoutingPoint;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.VesselDschPlannedToWheeledAreaTestData;
import com.talbero.control.data.vessel.VesselDataLayoutFor3C;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.extension.util.EciExtensionUtils;
import com.talbero.control.eci.util.EciMessageMutator;
import com.talbero.control.esb.autodb.util.AutoDbWorkInstructionUtil;
import com.talbero.control.esb.util.EsbTestUtils;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.client.IESBClient;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryBizMetafield;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.MovesCompoundField;
import com.talbero.inventory.business.api.RectifyParms;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.imdg.Hazards;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.GoodsBase;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.MoveInfoBean;
import com.talbero.inventory.business.units.Routing;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.block.AbstractBlock;
import com.talbero.spatial.business.model.block.BinModelHelper;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.BerthSideTypeEnum;
import com.talbero.vessel.business.atoms.VesselClassificationEnum;
import com.talbero.vessel.business.atoms.VesselTypeEnum;
import com.talbero.vessel.business.operation.ShipBinModelTestUtils;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.vessel.business.operation.VesselClass;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.AbstractYardBlock;
import com.talbero.yard.business.model.NonStackBlock;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.tck.functional.EventCallback;

/**
 * Each test checks that WI status changes reach WORK_INSTRUCTION_STATUS in the automation database
 * and returns early when ECI is not enabled.
 * <p>
 * The queries are plain SQL against WORK_INSTRUCTION_STATUS, so the JPA QL inspection is
 * suppressed.
 * <p>
 * Each test changes work instruction related entities in short Hibernate sessions. It then polls
 * WORK_INSTRUCTION_STATUS for the record that should follow from those changes. Every test returns
 * early, and so passes, when ECI is not enabled.
 * <p>
 * Checks that WI changes reach the AutoDb tables WORK_INSTRUCTION_STATUS, ASC_ORDERS and
 * AGV_ORDERS, or, for inactive or completed WIs, that they don't.
 * <p>
 * Runs against the AutoDb ECI tables. Each test purges, rebuilds and then polls those tables for
 * the rows produced from work instruction status events.
 * <p>
 * Tests for the work instruction status records written to the ECI autodb tables.
 * <p>
 * Checks that changes to work instructions and work queues reach the ECI shared database tables
 * WORK_INSTRUCTION_STATUS, QC_WORK_QUEUE_STATUS and TRIGGER_EVENT_STATUS. Each test returns early
 * when ECI is not enabled. Each change is made in its own hibernate session, and the session is
 * ended before the shared database is polled, so the polled state reflects the ended session.
 * <p>
 * Checks that WI, CHE and WQ changes made through the model show up in the AutoDb ECI tables
 * within the 90000L wait limit.
 * <p>
 * AutoDb integration tests checking how work instruction state is written into the ECI tables
 * (WORK_INSTRUCTION_STATUS, ASC_ORDERS, AGV_ORDERS), including door direction on carrier for
 * 3-crane berthings.
 * <p>
 * Test suite for WiStatusBusEventToEciMessageGenerator, built on AutoDbTestCase. The setup helpers
 * store what they create in the instance fields below so later steps can use it.
 */
@SuppressWarnings(value = {"JpaQlInspection", "HardcodedFileSeparator", "unchecked"})
public class WiStatusBusEventToEciMessageGeneratorSaTestSuite extends AutoDbTestCase {

	// The static initializer at the end of the class raises this logger and the generator's logger
	// to DEBUG, so the forced info lines and the debug lines from both classes show up in a run.
	private static final Logger LOGGER = Logger.getLogger(WiStatusBusEventToEciMessageGeneratorSaTestSuite.class);
	
	// A shorter wait of 10000 ms (10 s), used where a test only has to show that rows do not
	// appear, so that check does not take the full 90 s limit.
	private static final long MIN_WAIT_MILLS = 10000L;
	private static final long MAX_TEST_COMPLETION_TIME_SECS = 90L;
	// The poll limit handed to nearly every await and assert call on the AutoDb helper: 90000 ms
	// is 90 s, the same span as MAX_TEST_COMPLETION_TIME_SECS.
	private static final long MAX_WAIT_MILLS = 90000L;
	/**
	 * Reassigned at the start of each test that uses it, so no state carries over between tests.
	 * Used only by testDischWIDelete.
	 */
	private BasicVesselTwinDschJobTestData _dataVslDsch;
	// Created by dataSet, or by a test that finds it null, and reset by dataSet before use;
	// updateWiEstMoveTime, resetDataForVslLoad and the callback from registerWiCompletionCallback
	// all read carry WIs through it, so one of those setup paths must run first.
	private BasicVesselTwinLoadJobTestData _dataVslLoad;
	// Assigned only in resetDataForYard; the yard tests call that helper before they read the
	// carry WI from it.
	private BasicInterBlockJobAltTestData _dataInterBlockTestData;
	/**
	 * This field is set by the tests that inspect a single carry work instruction and is used in
	 * their status queries.
	 * Holds the gkey of the most recently advanced work instruction in the twin and tandem tests.
	 * Set from the carry WI of the suspend-state test data.
	 * Shared by testContainerQcLocType and testContainerQcNextLocTypeSHOB, and set by each before
	 * use.
	 */
	@SuppressWarnings("UnusedDeclaration")
	private Serializable _wiGkey;
	// Gkey of the extra work instruction that resetDataForVslLoad creates behind carry WI 2; the
	// race condition test reloads it as WI#3 in a later session.
	private Serializable _wiPhysicalPredecessorGkey;

	// Passes the test method name to AutoDbTestCase, which uses it to pick the test to run.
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
		// setUp leaves _isInitialized false when ECI is not initialized, and the test then ends
		// here and counts as passed.
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		// Enable logging to get help of debugging if needed
		LogUtils.setLogLevel(QcWorkQueueStatusComponent.class, Level.DEBUG);
		// Turns off the scheduled refresh job, so the refresh below runs only when this test sends
		// the synchronous notifications; the filter name is recorded so tearDown turns the job
		// back on.
		disableQcWqRefreshBackgroundJobAutoScheduling();
		//stop event distribution
		EventBusTestUtils.setEventDistribution(false);
		// Built on first use only, so the data bean is not created twice if another step already
		// set it.
		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}
		//Reset data for vessel load
		LogUtils.forceLogAtInfo(LOGGER, "reset data for vessel load");
		// Resets the twin load data, puts carry WI1 in FETCH_UNDERWAY with an EMT 1300 minutes in
		// the past, sets both carry WIs to door AFT and creates the physical predecessor WI whose
		// gkey is stored in _wiPhysicalPredecessorGkey.
		resetDataForVslLoad();
		// The predecessor is loaded by gkey later in this test, so the setup must have stored it.
		assertNotNull("_wiPhysicalPredecessorGkey is null", _wiPhysicalPredecessorGkey);
		//Set WI#1 to PUT_UNDERWAY and the EMT of WI#1 and WI#2 to now
		LogUtils.forceLogAtInfo(LOGGER, "set WI EMT within time horizon");
		// Event distribution is off at this point, so these changes can reach
		// WORK_INSTRUCTION_STATUS only through the refresh job sent afterwards.
		startHibernateAtYard1111();
		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
		wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		_dataVslLoad.getCarryWi2().setEstimatedMoveTime(ArgoUtils.timeNow());
		endHibernate();
		//Invoke the background job adding WI#1 PUT_UNDERWAY and WI#2 PLANNED to work_instruction_status table
		LogUtils.forceLogAtInfo(LOGGER, "invoke the background job");
		((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://processQcWqStatusRefreshFlowEndPoint", null);
		//Wait for WI#1 to enter into work_instruction_status table
		LogUtils.forceLogAtInfo(LOGGER, "confirm WI#1 entered into WORK_INSTRUCTION_STATUS");
		// First refresh: WI#1 must appear as PUT_UNDERWAY and WI#2 as PLANNED before the race is
		// staged.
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
		// Once the status flow passes the point just after it reads its entries, the callback
		// writes COMPLETE for WI#1 straight into WORK_INSTRUCTION_STATUS; this simulates another
		// writer acting between the job's read and its write.
		registerWiCompletionCallback("eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries");
		//Change WI#2 to FETCH_UNDERWAY and set EMT of WI#3 to 10hr. from now
		startHibernateAtYard1111();
		WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
		LogUtils.forceLogAtInfo(LOGGER, "change WI#2 to fetch underway");
		wi2.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		// Loads the predecessor WI as WI#3 and moves its EMT 10 hours ahead of now, so it falls
		// outside the window the job works on.
		WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiPhysicalPredecessorGkey);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR, 10);
		LogUtils.forceLogAtInfo(LOGGER, "set EMT of WI#3 to 10hr. from now");
		wi3.setEstimatedMoveTime(calendar.getTime());
		endHibernate();
		//Now, invoke the background job again and check that WI#1 is completed in work_instruction_status table as well
		//as not updated to PUT_UNDERWAY, plus WI#2 should be updated to FETCH_UNDERWAY
		LogUtils.forceLogAtInfo(LOGGER, "invoke the background job again");
		IESBClient esbClient = (IESBClient) Roastery.getBean("esbClient");
		// Second refresh. The callback registered above fires while this run is in progress.
		esbClient.sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "vm://processQcWqStatusRefreshFlowEndPoint", null);
		//WI#1 should be completed
		String isWi1CompletedSql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi1Gkey(), "COMPLETE");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#1 is completed with(%s)", isWi1CompletedSql));
		// WI#1 must show the COMPLETE stage written by the callback.
		Collection isWi1CompletedResult = getAutoDbEciTestMethods().awaitNonEmptyResult(isWi1CompletedSql, MAX_WAIT_MILLS);
		assertFalse("isWi1CompletedResult is empty for COMPLETE", isWi1CompletedResult.isEmpty());
		//Check that WI#1 is not in Put_UNDERWAY state in WORK_INSTRUCTION_STATUS table because of event bus distributed that move stage
		String isWi1PutUnderwaySql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi1Gkey(), "PUT_UNDERWAY");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#1 does not move to put underway with(%s)", isWi1PutUnderwaySql));
		// awaitEmptyResult gets the full wait limit; a PUT_UNDERWAY row for WI#1 would mean the
		// job's stale read overwrote the callback's COMPLETE.
		Collection isWi1PutUnderwayResult = getAutoDbEciTestMethods().awaitEmptyResult(isWi1PutUnderwaySql, MAX_WAIT_MILLS);
		assertTrue("isWi1PutUnderwayResult is not empty for PUT_UNDERWAY", isWi1PutUnderwayResult.isEmpty());
		//Check that WI#2 is updated to FETCH_UNDERWAY state
		String isWi2FetchUnderwaySql = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslLoad.getCarryWi2Gkey(), "FETCH_UNDERWAY");
		LogUtils.forceLogAtInfo(LOGGER, String.format("confirm WI#2 is fetch underway with(%s)", isWi2FetchUnderwaySql));
		Collection isWi2FetchUnderwayResult = getAutoDbEciTestMethods().awaitNonEmptyResult(isWi2FetchUnderwaySql, MAX_WAIT_MILLS);
		// Exactly one FETCH_UNDERWAY row for WI#2 is required, not just a non-empty result.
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
		// A fresh twin discharge data bean; resetDataForVslDisc below reads it through
		// _dataVslDsch.
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// Active queue, no queue type change (null), carry WI1 PLANNED with an EMT two hours
		// ahead; the helper also waits until one status row exists for carry WI1.
		resetDataForVslDisc(true, null, WiMoveStageEnum.PLANNED);
		startHibernateAtYard1111();
		// Found or created by yard gkey and the name "inactiveWq", then marked inactive before it
		// is saved.
		WorkQueue workQueue1 = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), "inactiveWq");
		workQueue1.setActive(false);
		// Only the gkey leaves this session; the queue is reloaded by it in the next one.
		Serializable wqGkey1 = workQueue1.getWqGkey();
		_hibernateApi.save(workQueue1);
		endHibernate();
		startHibernateAtYard1111();
		WorkQueue wq1 = (WorkQueue) _hibernateApi.get(WorkQueue.class, wqGkey1);
		WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		wi.updateWiWorkQueue(wq1);
		// Besides the work queue reference, the WI_WQ_PKEY field is set to the inactive queue's
		// pkey, so both point at the same queue.
		wi.setFieldValue(MovesField.WI_WQ_PKEY, wq1.getWqPkey());
		// Moves the WI to the position of the logical block with purpose EQPC.
		wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		_hibernateApi.save(wi);
		// The AutoDb id is taken while the session is still open, because it is read from the
		// queue; its string form is what the WORK_QUEUE column is compared with.
		AutoDbWqId autodbWqName = AutoDbWqId.of(wq1);
		endHibernate();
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
		// Switches yard 1111 to model "58464" for this test; the last line switches back to
		// "40286", the model setUp loads.
		changeModelForYard1111("58464");
		// Starts with no work instructions, queues, drive instructions or work assignments, and
		// with workflows off, so only this test's moves exist.
		deleteN4Tables();
		AutomationTestUtils.disableWorkFlows();
		startHibernateAtYard1111();
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		endHibernate();
		// Dispatch the carry WI and complete the ASC load of the container onto the agv.
		startHibernateAtYard1111();
		// dispatchCarryWi returns the dispatch result that completeAscLoadContainerOnAgv needs, so
		// the two calls must run in this order inside one session.
		testData.completeAscLoadContainerOnAgv(testData.dispatchCarryWi());
		// Assign a fetch work instruction to a Qc
		endHibernate();
		startHibernateAtYard1111();
		// Work assignment for the put CHE and the carry WI; the main trolley then lifts the
		// container off the AGV and sets it at the AutoDb QC platform position.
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
		// updateMoveToApron returns a new work instruction; checkNotNull stops the test at once if
		// none comes back.
		WorkInstruction wiApron = getControlManager().updateMoveToApron(testData.getCarryWi());
		Long wiGkey2 = Preconditions.checkNotNull(wiApron).getWiGkey();
		endHibernate();
		// verify move status of existing put underway move
		String wiSqlStatement2 = String.format("select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", wiGkey1,"PUT_UNDERWAY", "APRON");
		// The existing WI keeps PUT_UNDERWAY but its next QC location type must now be APRON.
		Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, MAX_WAIT_MILLS);
		assertEquals(1, result2.size());
		// verify new planned move with vessel as destination.
		String wiSqlStatement3 = String.format("select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", wiGkey2, "PLANNED", "VESSEL");
		// The new WI must show up as PLANNED with VESSEL as its next QC location type.
		Collection result3 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement3, MAX_WAIT_MILLS);
		assertEquals(1, result3.size());
		// Restores the model loaded in setUp.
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
		// Empties WORK_INSTRUCTION_STATUS so the rows polled below can only come from this test.
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
		// Sets _dataInterBlockTestData and _wiGkey and attaches a work assignment for the carry
		// CHE to the carry WI.
		resetDataForYard();
		// Seeds a row for the carry WI with the fixed values from insertARecordIntoWisForRefId,
		// whose move stage is FETCH_UNDERWAY.
		insertARecordIntoWisForRefId(_wiGkey.toString());
		Serializable wiGkey = null;
		startHibernateAtYard1111();
		try {
			WorkInstruction wi = _dataInterBlockTestData.getCarryWi();
			wiGkey = wi.getWiGkey();
		} finally {
			endHibernate();
		}
		// Passes only once a row for this WI shows stage PLANNED, so the seeded FETCH_UNDERWAY row
		// alone does not satisfy it.
		String sqlCarryReadyWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", wiGkey, "PLANNED");
			getAutoDbEciTestMethods().assertNonEmptyResult(sqlCarryReadyWisForWiRef, MAX_WAIT_MILLS);
		assertTrue(true);
		// Opens the session at facility scope rather than yard scope, which is the case under
		// test.
		startHibernateAtFcy111();
		try {
			// Changes stage and EMT and flushes inside the try, so a BizFailure raised while
			// posting becomes a test failure carrying its message.
			WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
			wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			wi1.setEstimatedMoveTime(ArgoUtils.timeNow());
			_hibernateApi.save(wi1);
			_hibernateApi.flush();
		} catch (BizFailure inBizFailure) {
			fail("posting failed due to exception : " + inBizFailure.getMessage());
		} finally {
			endHibernate();
		}
		String wiSqlStatement2 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", wiGkey, "CARRY_UNDERWAY");
		// Exactly one CARRY_UNDERWAY row must exist after the facility-level update.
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
		// Clears the table before seeding, as in the facility test.
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
		resetDataForYard();
		insertARecordIntoWisForRefId(_wiGkey.toString());
		
		// A yard-scope update of the carry WI to CARRY_READY; the row must follow it.
		startHibernateAtYard1111();
		WorkInstruction wi = _dataInterBlockTestData.getCarryWi();
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		// _wiGkey was set by resetDataForYard to the carry WI's gkey, so this query targets the WI
		// just changed.
		String sqlCarryReadyWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _wiGkey, "CARRY_READY");
			getAutoDbEciTestMethods().assertNonEmptyResult(sqlCarryReadyWisForWiRef, MAX_WAIT_MILLS);
		assertTrue(true);
	}

	public void testDischAndContainerQcNextLocTypeForEQPC() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		// Each discharge test takes its own data bean before resetDataForVslDisc reads it.
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// Active queue and FETCH_UNDERWAY from the helper; the lines below set the stage again and
		// move the WI into the EQPC logical block.
		resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);
		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
		wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		wi.updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
		endHibernate();
		// For a discharge moved to the EQPC block, the FETCH_UNDERWAY row must give AGV as the
		// next QC location type.
		String sqlFetchUnderwayNextAtAgvWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY", "AGV");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtAgvWisForWiRef, MAX_WAIT_MILLS);
		assertTrue(true);
	}
	public void testDischAndContainerQcNextLocTypeForFDEC() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// These are static fields, so the equipment types 2263 and 22PC stay set for every later
		// use of the class in the same JVM.
		BasicVesselTwinDschJobTestData.UNIT_1_EQUIP_TYPE = "2263";
		BasicVesselTwinDschJobTestData.UNIT_2_EQUIP_TYPE = "22PC";
		// Both units go to destination FDEC; reset in the helper below builds the WIs with these
		// values.
		_dataVslDsch.setDestination1("FDEC");
		_dataVslDsch.setDestination2("FDEC");
		// No further change follows, so the rows polled below must come from the reset and stage
		// update alone.
		resetDataForVslDisc(true, null, WiMoveStageEnum.FETCH_UNDERWAY);
		// WI1 was set to FETCH_UNDERWAY by the helper and WI2 stays PLANNED; both rows must give
		// TRUCK as the next QC location type.
		String sqlFetchUnderwayNextAtTruckWisForWi1Ref = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY", "TRUCK");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi1Ref, MAX_WAIT_MILLS);
		String sqlFetchUnderwayNextAtTruckWisForWi2Ref = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", _dataVslDsch.getCarryWi2Gkey(), "PLANNED", "TRUCK");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlFetchUnderwayNextAtTruckWisForWi2Ref, MAX_WAIT_MILLS);
		assertTrue(true);
	}

	/**
	 * A discharge planned to a wheeled transfer zone block is expected to show up in WORK_INSTRUCTION_STATUS
	 * with the next QC location type TRUCK.
	 */
	public void testDischPlannedToOnWheelsIsDirectedOnTruck() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		// One session covers both the data reset and the block change, so they are committed
		// together when it ends.
		startHibernateAtYard1111();

		VesselDschPlannedToWheeledAreaTestData data = VesselDschPlannedToWheeledAreaTestData.getDschPlannedToWheelsTestData();
		data.reset();
		WorkInstruction wi = data.getCarryWi();
		Long wiGkey = wi.getWiGkey();
		// Walks from the WI's to-position to its bin, then through BinModelHelper to its block;
		// each assertion stops the test at the first missing link.
		LocPosition locPosition = wi.getWiToPosition();
		assertNotNull("locPosition is null", locPosition);
		AbstractBin bin = locPosition.getPosBin();
		assertNotNull("bin is null", bin);

		AbstractBlock block = BinModelHelper.getBlockFromModelBin(bin);
		assertNotNull("block is null", block);

		// The block is downcast to AbstractYardBlock so its block type field can be set to a
		// wheeled transfer zone.
		AbstractYardBlock tzBlock = (AbstractYardBlock) HibernateApi.getInstance().downcast(block, AbstractYardBlock.class);
		assertNotNull("tzBlock is null", tzBlock);
		tzBlock.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_WHEELED);
		endHibernate();

		// No move stage filter: any row for the WI with next QC location type TRUCK passes.
		String sqlNextTruckWisForWiRef =
				String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_NEXT_QC_LOC_TYPE = '%s'",
						wiGkey, "TRUCK");

		getAutoDbEciTestMethods().assertNonEmptyResult(sqlNextTruckWisForWiRef, MAX_WAIT_MILLS);

		assertTrue(true);
	}

	/**
	 * Verifies that the relative position on the carrier is reported as C.C. (Corner-Corner).
	 */
	public void testWIStatusRelativeCarrierPosition() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		// Runs the reset under the ECI user context rather than a plain yard session.
		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		// Expected relative position on the carrier for this discharge data, checked both before
		// and after completion.
		final String expectedRelativePosOnCarrier = "C.C";
		// Five placeholders: WI ref, QC location type, next QC location type, move stage and
		// relative position, filled in that order by both String.format calls below.
		final String wiSqlTemplate =
				"select RELATIVE_POS_ON_CARRIER from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
				+ " and CONTAINER_QC_LOC_TYPE = '%s' and  CONTAINER_NEXT_QC_LOC_TYPE = '%s'"
				+ " and MOVE_STAGE = '%s' and RELATIVE_POS_ON_CARRIER = '%s'";
		final String wiSqlStatement =
				String.format(wiSqlTemplate,
						wiGkey, "VESSEL", "AGV", "PLANNED", expectedRelativePosOnCarrier);

		// Before completion the row must read VESSEL, AGV, PLANNED and C.C.
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status COMPLETE and wait for WORK_INSTRUCTION_STATUS update");

		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		// After COMPLETE the row must keep the same location types and relative position, with
		// only the stage changed.
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		final String wiSqlStatement2 =
				String.format(wiSqlTemplate,
						wiGkey, "VESSEL", "AGV", "COMPLETE", expectedRelativePosOnCarrier);
		assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}

	public void testWiCompleteMoveStageCannotMoveBackwards() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		startHibernateWithUser(getEciUserContext());
		// Vessel load data under the ECI user context; its carry WI starts PLANNED with door
		// direction LOWBOLLARD on the carrier.
		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		final String wiSqlTemplate =
				"select MOVE_STAGE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'";

		// Three placeholders: WI ref, move stage and door direction on carrier.
		String wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "PLANNED", "LOWBOLLARD");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status COMPLETE, door dir FWD, " +
		                                "and wait for WORK_INSTRUCTION_STATUS update");

		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		// Stage and door direction change in one session, so both reach the row together.
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		wi.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
		endHibernate();

		// The completed row must show door direction UNKNOWN.
		wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "COMPLETE", "UNKNOWN");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		// A move back to PUT_UNDERWAY with door AFT; the row checked below must still have stage
		// COMPLETE.
		wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
		wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);
		endHibernate();

		// wi move stage will remain COMPLETE and door dir is still HIGHBOLLARD
		wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "COMPLETE", "HIGHBOLLARD");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		// Deletes every work instruction, not only this one; afterwards the row must remain, with
		// stage NONE.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.flush();
		endHibernate();
		wiSqlStatement = String.format(wiSqlTemplate, wiGkey, "NONE", "HIGHBOLLARD");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);
	}

	public void testWiMoveStageAndWqRetainedUponWiRevert() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
		// Builds four discharge WIs on one active queue; each is seeded into
		// WORK_INSTRUCTION_STATUS when created.
		List<WorkInstruction> wiList = setupVeselTestData();
		startHibernateAtYard1111();
		// The four gkeys below are read by index, so the list must hold exactly four WIs.
		assertTrue("Unexpected # of Wis", wiList.size() == 4);
		Serializable wi1Gkey = wiList.get(0).getWiGkey();
		Serializable wi2Gkey = wiList.get(1).getWiGkey();
		Serializable wi3Gkey = wiList.get(2).getWiGkey();
		Serializable wi4Gkey = wiList.get(3).getWiGkey();
		// All four WIs share one queue, so the AutoDb id of the first WI's queue stands for all of
		// them.
		String wqStr = AutoDbWqId.of(wiList.get(0).getWiWorkQueue()).toString();
		endHibernate();

		final String wiSqlTemplate =
				"select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and WORK_QUEUE = '%s'";

		// Every WI must first appear as PLANNED on the shared queue.
		String wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		wiSqlStatement = String.format(wiSqlTemplate, wi2Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		wiSqlStatement = String.format(wiSqlTemplate, wi3Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		wiSqlStatement = String.format(wiSqlTemplate, wi4Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "update the carry WI to have status CARRY_READY, door dir AFT, " +
		                                "and wait for WORK_INSTRUCTION_STATUS update");

		startHibernateAtYard1111();
		WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		// Only WI1 moves, to CARRY_READY with door AFT; the flush writes the change before the
		// session ends.
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
		_hibernateApi.flush();
		endHibernate();

		//    Expect wi1 having CARRY_READY on the same wq
		wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "CARRY_READY", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction w11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		// WI1 and WI2 both complete in one session.
		w11.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		_hibernateApi.save(w11);

		WorkInstruction w21 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		w21.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		_hibernateApi.flush();
		endHibernate();

		//   Expect wi1 has status COMPLETE and its WQ retained
		wiSqlStatement = String.format(wiSqlTemplate, wi1Gkey, "COMPLETE", wqStr);
		// Completed WIs must keep their queue in the row.
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		//    wi2 has status COMPLETE and its WQ retained
		wiSqlStatement = String.format(wiSqlTemplate, wi2Gkey, "COMPLETE", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		//    wi3 remains PLANNED on the same wq
		wiSqlStatement = String.format(wiSqlTemplate, wi3Gkey, "PLANNED", wqStr);
		// WI3 and WI4 were not touched and must stay PLANNED on the queue.
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		//    wi4 remains PLANNED on the same wq
		wiSqlStatement = String.format(wiSqlTemplate, wi4Gkey, "PLANNED", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi11 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
		// Deleting a completed WI leaves its row COMPLETE with the queue still set.
		_hibernateApi.delete(wi11);
		_hibernateApi.flush();
		endHibernate();

		//    Expect wi1 to keep COMPLETE and its wq after the delete
		final String wqSqlTemplate =
				"select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and WORK_QUEUE = '%s'";
		wiSqlStatement = String.format(wqSqlTemplate, wi1Gkey, "COMPLETE", wqStr);
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi21 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
		// delete wi2 as the revert-completed-WI external user
		String wiSetExternalUser = "REVERT_COMPLETED_WI";
		// The external user REVERT_COMPLETED_WI is set on the thread before WI2 is deleted; this
		// is the revert path expected to clear its row to NONE with no queue.
		ContextHelper.setThreadExternalUser(wiSetExternalUser);
		_hibernateApi.delete(wi21);
		endHibernate();

		//    Expect wi2 now at NONE with an empty wq
		final String wqSqlTemplate1 =
				"select MOVE_STAGE, WORK_QUEUE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' "
						+ " and MOVE_STAGE = '%s' and WORK_QUEUE is NULL";

		wiSqlStatement = String.format(wqSqlTemplate1, wi2Gkey, "NONE");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi3 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi3Gkey);
		// The external user is cleared, so WI3, which is still PLANNED, is deleted as an ordinary
		// delete.
		ContextHelper.setThreadExternalUser(null);
		_hibernateApi.delete(wi3);
		_hibernateApi.flush();
		endHibernate();

		// A PLANNED WI that is deleted must end with stage NONE and a null WORK_QUEUE.
		wiSqlStatement = String.format(wqSqlTemplate1, wi3Gkey, "NONE");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi4 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi4Gkey);
		// WI4 is deleted without an explicit flush; ending the session has to bring about the same
		// NONE row.
		_hibernateApi.delete(wi4);
		endHibernate();

		wiSqlStatement = String.format(wqSqlTemplate1, wi4Gkey, "NONE");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		LogUtils.forceLogAtInfo(LOGGER, "test ended successfully");
	}


	/**
	 * Test invokes vessel visit load work instruction related methods and checks whether the work instruction status
	 * record of the unit's WI follows the stow factor updates
	 */
	public void testLoadAndStowFactorForAllTheRelatedEntitiesUpdates() throws BizViolation, InterruptedException {


		// Kept on one line; returns when ECI is not initialized, like every other test here.
		if (isTestSkippedBecauseEciNotEnabled()) return;

		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}

		//Step-1 Start with a clean slate
		resetDataForVslLoad();

		List queryForList = findWiRecords(_dataVslLoad.getCarryWi1Gkey());
		assertFalse("queryForList1 is empty", queryForList.isEmpty());

		// Column keys in the row map are read in lower case here, for example "move_stage".
		Map wiRecResultMap = (Map) queryForList.get(0);
		String moveStageResult = (String) wiRecResultMap.get("move_stage");
		assertNotNull(moveStageResult);
		assertEquals(WiMoveStageEnum.FETCH_UNDERWAY.getName(), moveStageResult);

		queryForList = findWiRecords(_dataVslLoad.getCarryWi2Gkey());
		assertNotNull(queryForList);
		wiRecResultMap = (Map) queryForList.get(0);
		// Carry WI2's logical predecessor must be the container id of unit 1.
		assertEquals(_dataVslLoad.getUnit1Id(), (String) wiRecResultMap.get("logical_predecessor"));


		startHibernateAtYard1111();

		Entity wi = (Entity) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());
		// Strict load is switched off in its own session before the stow factor changes below.
		wi.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.FALSE);

		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());

		_wiGkey = workInstruction.getWiGkey();

		UnitFacilityVisit ufv = workInstruction.getWiUfv();
		GoodsBase unitGoods = ufv.getUfvUnit().getUnitGoods();

		//Update the goods with hazards
		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, true);

		final Unit ufvUnit = ufv.getUfvUnit();

		assertNotNull(ufvUnit);
		final Equipment primaryEq = ufvUnit.getPrimaryEq();
		assertNotNull(primaryEq);
		final String eqId = primaryEq.getEqIdFull();
		ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");

		// A SENDING work assignment with purpose ITV_DELIVER for the carry CHE is attached to the
		// WI in the same session.
		WorkAssignment workAssignment = WorkAssignment.create(_dataVslLoad.getCarryChe(), WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);
		workInstruction.updateWiItvWorkAssignment(workAssignment);
		endHibernate();

		// The row must show the equipment id as stow factor, per the rule noted where the goods
		// are flagged hazardous.
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'", _wiGkey, eqId), MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslLoad.getCarryWi1Gkey());
		ufv = workInstruction.getWiUfv();
		unitGoods = ufv.getUfvUnit().getUnitGoods();

		//Update the goods WITHOUT hazards
		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, false);
		final String newStowFactor = "newStowFactor1";
		ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "newStowFactor1");

		endHibernate();
		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'", _wiGkey, newStowFactor), MAX_WAIT_MILLS);

	}



	public void testAutoDbWIStatusTableIsUpdatedDuringTwinLoad() throws BizViolation {
		if(isTestSkippedBecauseEciNotEnabled()) return;

		BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		assertNotNull(testData);

		startHibernateAtYard1111();
		// Purges moves and history before building yard, CHEs and units, so no earlier WI rows
		// match the container ids queried below.
		ControlTestUtils.purgeMovesAndHistory();
		testData.initYardAndChes();
		testData.initUnits();
		endHibernate();

		startHibernateAtYard1111();
		// Dispatches the twinned carry WI and performs the ASC moves for both yard visits with
		// their fetch CHEs, in that order.
		testData.dispatchTwinnedCarryWi();
		testData.performAscMove(testData.getUyv1(), testData.getFetchChe1());
		testData.performAscMove(testData.getUyv2(), testData.getFetchChe2());

		endHibernate();


		//confirm position bins are set at fetch
		startHibernateAtYard1111();
		// Both carry WIs must have a to-position with a bin after the ASC moves; the relative
		// position checks depend on it.
		LocPosition originPos1 = testData.getCarryWi1().getWiToPosition();
		assertNotNull("Wi1 to position is null", originPos1);
		assertNotNull("pos bin is null for Wi 1", originPos1.getPosBin());

		LocPosition originPos2 = testData.getCarryWi2().getWiToPosition();
		assertNotNull("Wi2 to position is null", originPos2);
		assertNotNull("pos bin is null for Wi 2", originPos2.getPosBin());

		endHibernate();


		// Matched by container id rather than WI ref; exactly one row per unit with any relative
		// position.
		String sqlStmtForWi = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and RELATIVE_POS_ON_CARRIER is not null";

		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit1Id()));
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit2Id()));


		//clear position bins
		LocPosition afterPos1;
		LocPosition afterPos2;

		startHibernateAtYard1111();
		afterPos1 = testData.getCarryWi1().getWiToPosition();
		assertNotNull("Wi1 to position is null", afterPos1);
		// Clears the bins of both to-positions; the EMT touch below then forces a new status
		// message without them.
		afterPos1.setPosBin(null);

		afterPos2 = testData.getCarryWi2().getWiToPosition();
		assertNotNull("Wi2 to position is null", afterPos2);
		afterPos2.setPosBin(null);

		endHibernate();



		//TEST THAT POSITION ON CARRIER IS SET
		startHibernateAtYard1111();
		// Setting the EMT to now on both WIs is what brings about a new status write.
		testData.getCarryWi1().setEstimatedMoveTime(ArgoUtils.timeNow());
		testData.getCarryWi2().setEstimatedMoveTime(ArgoUtils.timeNow());

		endHibernate();

		// Test That the Relative Position on Carrier is set properly on each WI for the unit
		sqlStmtForWi = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and RELATIVE_POS_ON_CARRIER = '%s'";
		// After the bins are cleared, unit 1 must read C.L and unit 2 C.H.
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit1Id(), "C.L"));
		assertSqlProducesExactlyOneRecord(String.format(sqlStmtForWi, testData.getUnit2Id(), "C.H"));


	}

	/** Tests that a move completion does not leave a second WorkInstructionStatus record for the work instruction
	 */
	public void testAutoDbWIStatusTableIsUnchangedDuringMoveCompletion() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled())
			return;

		startHibernateWithUser(getEciUserContext());

		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		String wiSqlTemplate = "select * from work_instruction_status where RELATIVE_POS_ON_CARRIER = '%s' and CONTAINER_QC_LOC_TYPE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
		// No WI ref filter, so exactly one row in the whole table may match C.C, VESSEL and AGV.
		String wiSqlStatement = String.format(wiSqlTemplate, "C.C", "VESSEL", "AGV");
		assertSqlProducesExactlyOneRecord(wiSqlStatement);

		startHibernateAtYard1111();
		WorkInstruction wi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		// Completing the move must not add a second row with the same values for this WI.
		wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		endHibernate();

		String wiSqlTemplate2 = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and RELATIVE_POS_ON_CARRIER = '%s' and CONTAINER_QC_LOC_TYPE = '%s' and  CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
		String wiSqlStatement2 = String.format(wiSqlTemplate2, wiGkey, "C.C", "VESSEL", "AGV");
		assertSqlProducesExactlyOneRecord(wiSqlStatement2);
	}

	/**
	 * This tests verifies that changing the InboundCv for a UFV does not have effect on the ORIGIN_CARRIER_SLOT of the WI
	 */
	public void testAutoDbWIStatusTableIsUnchangedForWrongIbCarrier() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled())
			return;

		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		// The origin slot the test data expects, in ECS format, taken while the reset session is
		// open.
		String originCarrierSlotAtStart = testData.getOriginPositionEcsFormat();
		endHibernate();

		String wiSqlTemplate = "select * from work_instruction_status where CONTAINER_WI_REF = '%s'";
		String wiSqlStatement = String.format(wiSqlTemplate, String.valueOf(wiGkey));
		// Exactly one row for the WI; its ORIGIN_CARRIER_SLOT must equal the test data's slot.
		List result = getAutoDbEciTestMethods().awaitNonEmptyResult(wiSqlStatement, MAX_WAIT_MILLS);
		int resultSize = result.size();
		//assert that a single record exists for the test data
		assertEquals(1, resultSize);

		Map resultEntry = (Map) result.get(0);
		String originCarrierSlot = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
		//Assert that the OriginCarrierSlot of the WI output is the same as the OriginCarrierSlot of the UFV
		assertEquals(originCarrierSlotAtStart, originCarrierSlot);

		startHibernateAtYard1111();
		//Move the unit's inbound carrier to the generic truck visit
		CarrierVisit truckVisit = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
		LocPosition truckPosition = LocPosition.createTruckPosition(truckVisit, null, null);
		testData.getUfv().updateActualIbCv(truckVisit);
		testData.getUfv().updateArrivePosition(truckPosition);
		// Flushes before the session ends so the carrier change is written.
		HibernateApi.getInstance().flush();
		endHibernate();

		//query again with the initial statement
		wiSqlTemplate = "select * from work_instruction_status where CONTAINER_WI_REF = '%s'";
		wiSqlStatement = String.format(wiSqlTemplate, String.valueOf(wiGkey));
		//result set is expected to have one row only
		result = getAutoDbEciTestMethods().awaitNonEmptyResult(wiSqlStatement, MAX_WAIT_MILLS);
		resultSize = result.size();
		assertEquals(1, resultSize);

		resultEntry = (Map) result.get(0);
		String originCarrierSlotAtEnd = (String) resultEntry.get("ORIGIN_CARRIER_SLOT");
		LOGGER.warn("Original OriginCarrierSlot: " + originCarrierSlotAtStart + ". Final OriginCarrierSlot: " + originCarrierSlotAtEnd);
		//assert that the OriginCarrierSlot is left unchanged
		assertEquals(originCarrierSlotAtStart, originCarrierSlotAtEnd);

	}

	public void testOrientationOnCarrier() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		// Resets the twin load data, then puts carry WI1 in FETCH_UNDERWAY with an EMT 30 minutes
		// ahead and stores its gkey in _wiGkey.
		dataSet();
		updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);


		startHibernateAtYard1111();

		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		_wiGkey = wi1.getWiGkey();
		// Tandem with next is switched off before the door direction is computed.
		wi1.updateWiIsTandemWithNext(false);

		UnitFacilityVisit ufv = wi1.getWiUfv();
		assertNotNull("unit facility visit is null", ufv);
		CarrierVisit cv = ufv.getUfvActualObCv();
		assertNotNull("carrier visit is null", cv);
		// Computed in memory from the WI, before the berthing is changed below.
		String doorDirectionW1 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
		assertNotNull("orientation is null", doorDirectionW1);

		endHibernate();

		List<?> queryForList = findWiRecords(_wiGkey);

		assertNotNull("queryForList is null", queryForList);
		assertFalse("queryForList is not empty", queryForList.isEmpty());

		Map<?, ?> wiRecResultMap = (Map) queryForList.get(0);
		String originCarrierSlot = (String) wiRecResultMap.get("origin_carrier_slot");
		// For this load WI the origin carrier slot must be empty and the destination must match
		// the AutoDb destination given by the data bean.
		assertNull("origin_carrier_slot is not null", originCarrierSlot);

		String destinationCarrierSlot = (String) wiRecResultMap.get("destination_carrier_slot");
		assertNotNull("destination carrier slot is null", destinationCarrierSlot);
		String actualDestination = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData().getAutoDbPos1Destination();
		assertNotNull("actual destination carrier slot is null", actualDestination);
		assertEquals("destination carrier slot is not correct", actualDestination, destinationCarrierSlot);

		startHibernateAtYard1111();

		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);
		// Marks the vessel visit as a barge and swaps the absolute aft and fore bollards of its
		// last berthing, so the vessel lies the other way round.
		vvd.setFieldValue(VesselField.VVD_CLASSIFICATION, VesselClassificationEnum.BARGE);
		VesselVisitBerthing vvb = vvd.getLastBerthing();
		assertNotNull("vvb is null", vvb);

		String vvbBollardAft = vvb.getBrthgAbsBollardAft();
		String vvbBollardFwd = vvb.getBrthgAbsBollardFore();

		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT, vvbBollardFwd);
		vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE, vvbBollardAft);

		endHibernate();

		startHibernateAtYard1111();
		WorkInstruction wi2 = _dataVslLoad.getCarryWi1();

		wi1.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

		// Computed again after the bollard swap; the last check compares it with the value from
		// before the swap.
		String doorDirectionW2 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi2);
		assertNotNull("orientation is null", doorDirectionW2);

		endHibernate();

		assertNotSame(String.format("since the ship reversed the values(%s,%s) should be different", doorDirectionW1, doorDirectionW2), doorDirectionW1, doorDirectionW2);

	}

	public void testOrientationOnCarrierForTankContainer() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		dataSet();
		updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);

		startHibernateAtYard1111();

		WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
		_wiGkey = wi1.getWiGkey();
		wi1.updateWiIsTandemWithNext(false);
		// The WI door is set to AFT, and the unit becomes tank equipment: type T20 with ISO group
		// TD.
		wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

		//set the unit to be a TD equipment
		UnitFacilityVisit ufv = wi1.getWiUfv();
		EquipType equipType = EquipType.findOrCreateEquipType("T20");
		equipType.setFieldValue(ArgoRefField.EQTYP_ISO_GROUP, EquipIsoGroupEnum.TD);
		Equipment equipment = ufv.getUfvUnit().getPrimaryEq();
		equipment.setFieldValue(ArgoRefField.EQ_EQUIP_TYPE, equipType);

		//set a current DoorDirection on the unit
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);

		assertNotNull("unit facility visit is null", ufv);
		CarrierVisit cv = ufv.getUfvActualObCv();
		assertNotNull("carrier visit is null", cv);
		endHibernate();


		// With WI door AFT the row for container TEST0000011 must read HIGHBOLLARD.
		String query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "HIGHBOLLARD");

		getAutoDbEciTestMethods().assertNonEmptyResult(query, MAX_WAIT_MILLS);

		//Let's take the DoorDirection out of the Work Instruction
		startHibernateAtYard1111();
		wi1 = _dataVslLoad.getCarryWi1();
		// Door UNKNOWN on the WI must yield NA on the carrier.
		wi1.updateWiDoorDirection(DoorDirectionEnum.UNKNOWN);
		endHibernate();

		//Door direction on carrier is expected as NA
		query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "NA");
		getAutoDbEciTestMethods().assertNonEmptyResult(query, MAX_WAIT_MILLS);

		//Put a DoorDirection on the WI
		startHibernateAtYard1111();
		wi1 = _dataVslLoad.getCarryWi1();
		// Door FWD must yield LOWBOLLARD.
		wi1.updateWiDoorDirection(DoorDirectionEnum.FWD);
		endHibernate();

		//Door direction on carrier is expected as LOWBOLLARD
		query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "LOWBOLLARD");
		getAutoDbEciTestMethods().assertNonEmptyResult(query, MAX_WAIT_MILLS);


		startHibernateAtYard1111();
		wi1 = _dataVslLoad.getCarryWi1();
		// Door ANY must yield NA, the same as UNKNOWN.
		wi1.updateWiDoorDirection(DoorDirectionEnum.ANY);
		endHibernate();

		//Door direction on carrier is expected as NA
		query = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "TEST0000011", "NA");
		getAutoDbEciTestMethods().assertNonEmptyResult(query, MAX_WAIT_MILLS);


	}

	/**Checks that the high bollard forward indicator can be resolved from the last berthing of the vessel visit
	 */
	public void testWhenVvbSetToYard()  throws BizViolation{

		if (isTestSkippedBecauseEciNotEnabled()) return;

		if (_dataVslLoad == null) {
			_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		}
		// Resets the load data so its carry WI has an outbound carrier visit with a last berthing.
		dataSet();

		startHibernateAtYard1111();
		CarrierVisit cv = _dataVslLoad.getCarryWi1().getWiUfv().getUfvActualObCv();
		assertNotNull("cv is null", cv);
		VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(cv);
		assertNotNull("vvd is null", vvd);
		VesselVisitBerthing vvb = vvd.getLastBerthing();
		assertNotNull("vvb is null", vvb);
		// Only checks that the indicator can be computed for that berthing; its value is not
		// checked.
		Boolean result = getControlManager().getHighBollardForwardIndicator(vvb);
		assertNotNull("result is null", result);
		endHibernate();

	}

	/**
	 * Setup
	 * 	- Vsl Twin disc job on SA-style che
	 * Test Steps
	 *  - Transition WI (inactive) to next move stage
	 *  - Verify no WI status event
	 */
	public void testInactiveWi() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// Queue inactive, queue type DISCH and carry WI1 in FETCH_UNDERWAY, all set by the helper.
		resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

		String sqlFetchUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlFetchUnderwayWisForWiRef);

		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		// On the inactive queue, a move back to PLANNED must not be reported.
		wi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
		endHibernate();

		String sqlPlannedWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "PLANNED");
		// awaitEmptyResult gets the full wait limit, so a late PLANNED row would still fail the
		// test.
		getAutoDbEciTestMethods().assertEmptyResult(sqlPlannedWisForWiRef, MAX_WAIT_MILLS);
	}

	/**
	 * Setup
	 * 	- Vsl Twin disc job on SA-style che with an inactive WQ
	 * Test Steps
	 *  - Transition WI to next move stages
	 *  - Verify a WI status event for each move stage
	 */
	public void testInactiveWqButWorkingWi() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// Same setup as testInactiveWi: inactive DISCH queue and carry WI1 in FETCH_UNDERWAY.
		resetDataForVslDisc(false, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

		String sqlFetchUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "FETCH_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlFetchUnderwayWisForWiRef);

		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		// Forward moves of a working WI must reach the table even though its queue is inactive.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		String sqlUpdatedWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "CARRY_READY");
		assertSqlProducesExactlyOneRecord(sqlUpdatedWisForWiRef);

		startHibernateAtYard1111();
		WorkInstruction wi1 = _dataVslDsch.getCarryWi1();
		wi1.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();

		String sqlUpdatedWisForWiRef1 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", _dataVslDsch.getCarryWi1Gkey(), "CARRY_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlUpdatedWisForWiRef1);
	}

	/**
	 * Setup
	 * 	- Vsl Twin disc job on SA-style che
	 * Test Steps
	 *  - Verify a WI status event with correct field values are generated
	 */
	public void testDiscActiveWqAndFetchUnderwayWi() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// Active DISCH queue and carry WI1 in FETCH_UNDERWAY.
		resetDataForVslDisc(true, WqTypeEnum.DISCH, WiMoveStageEnum.FETCH_UNDERWAY);

		startHibernateAtYard1111();
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		UnitFacilityVisit ufv = wi.getWiUfv();
		LocPosition locPosition = ufv.getUfvArrivePosition();
		assertNotNull("ufv position is null", locPosition);

		// The UFV arrive position is converted with the same N4 to ECI transform and adapter id as
		// the generator, so the expected origin slot is computed rather than written out.
		ValueObject posVao = new ValueObject("");
		posVao.setFieldValue(InventoryBizMetafield.WI_FROM_POS_SLOT, locPosition);
		String pwi = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_FROM_POS_SLOT, posVao);
		assertNotNull("transformN4ToEci failed", pwi);
		endHibernate();

		// The row must have that origin slot, no destination slot, and fetch CHE 1's name as point
		// of work.
		String sqlGetWisForRefOriginPowNoDest = String.format(
				"select * from WORK_INSTRUCTION_STATUS where container_wi_ref = '%s' and origin_carrier_slot = '%s' and destination_carrier_slot is null and point_of_work = '%s'",
				_dataVslDsch.getCarryWi1Gkey(), pwi, _dataVslDsch.getFetchChe1Name());

		assertSqlProducesExactlyOneRecord(sqlGetWisForRefOriginPowNoDest);
	}

	/**
	 * Verify WI position changes for twin AGV moves. for each WI update, verify that the update has been propagated in ECI.
	 * 1) dispatch AGV move - no verification
	 * 2) create ASC WorkAssignment, based on the AGV move's TP
	 * 3) verify that the AGV and ASC move records have been inserted into ECI - assertions on newly entered records
	 * 4) update ASC WI location, move stage and door direction - assertions on AutoDb
	 * 5) update the AGV WorkInstruction location/move stage - assertions on AGV_ORDERS
	 * 6) complete the first AGV WI - assertions on AGV_ORDERS
	 */
	public void testWiPositionChangesForTwinMoves() throws BizViolation, InterruptedException {
		if (isTestSkippedBecauseEciNotEnabled()) return;
		// Loads optimization solutions, resets workflow rule artifacts and both load data sets,
		// then resets the inter-block twin data under the ECI user.
		BasicInterBlockTwinJobTestData data = resetSetup();
		LogUtils.forceLogAtInfo(LOGGER, "dispatch AGV move");
		startHibernateWithUser(getEciUserContext());
		// dispatchTwinnedCarryWi returns the AGV work assignment, which is then set to SENDING.
		WorkAssignment agvWa = data.dispatchTwinnedCarryWi();
		agvWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "assert that the ASC WI move to position represents a TP");
		startHibernateWithUser(getEciUserContext());
		// The next WI of yard visit 1 is the ASC move; its to-position must be a transfer point.
		WorkInstruction wiForAsc = data.getUyv1().getNextWorkInstruction();
		assertNotNull("wiForAsc is null", wiForAsc);
		LocPosition wiToPosition = wiForAsc.getWiToPosition();
		assertNotNull("wiToPosition is null", wiToPosition);
		ControlTestUtils.assertPosIsTp(wiToPosition);
		Serializable wiGkeyForAsc = wiForAsc.getWiGkey();
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "dispatch ASC move");
		startHibernateWithUser(getEciUserContext());
		// The ASC work assignment is found or created for fetch CHE 1 and that WI, then set to
		// SENDING.
		WorkAssignment ascWa = ControlTestUtils.findOrCreateWorkAssignment(data.getFetchChe1(), wiForAsc);
		ascWa.setFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.SENDING);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS and ASC_ORDERS entries in AutoDb database");
		// Both the AGV_ORDERS row for carry WI1 and the ASC_ORDERS row for the ASC WI must exist
		// before anything is changed.
		waitAndAssertForAutoDbData(data.getCarryWi1Gkey(), wiGkeyForAsc);

		// Change the doorDirection in the ASC_ORDERS to "unknown".
		EcsDbDatabaseHelper autodbDatabaseHelper = getAutoDbEciTestMethods().getDatabaseHelper();
		// The door is written as UNKNOWN straight into ASC_ORDERS, so the HIGHROW check below can
		// pass only after a new write from the generator.
		String sqlUpdateASCContainerCheForunkown = String.format("update ASC_ORDERS set DOOR_DIRECTION_IN_YARD ='%s' where CONTAINER_WI_REF = '%s'",
				"UNKNOWN", wiGkeyForAsc);
		autodbDatabaseHelper.execute(sqlUpdateASCContainerCheForunkown);

		LogUtils.forceLogAtInfo(LOGGER, "update ASC WI to force an update of ASC_ORDERS");
		startHibernateWithUser(getEciUserContext());
		WorkInstruction ascWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, wiGkeyForAsc);
		assertNotNull("ascWi is null", ascWi);
		LocPosition ascWiLocPosition = ascWi.getWiPosition();
		assertNotNull("ASC WI position is null", ascWiLocPosition);
		// This is the actual change and will update autodb tables
		String newDestination = "YARD.01ASC.1.008.1";
		EciPosition newEciPosition = new EciPosition((UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext()), newDestination, EquipBasicLengthEnum.BASIC20, null, null);
		assertNotNull("could not convert new position into LocPosition", newEciPosition);
		LocPosition newLocPosition = newEciPosition.getLocPosition();
		assertFalse("the new position is same with wi's location", ascWiLocPosition.equals(newLocPosition));
		// Stage CARRY_UNDERWAY, the new position, an EMT of now and door FWD on both UFV and WI
		// all change in this one session.
		ascWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		LocPosition ascLocPosition = convertToLocPosition(Preconditions.checkNotNull(newEciPosition.getFormattedPosition()));
		assertTrue("work instruction location is same with new location", !ascWi.getWiPosition().equals(ascLocPosition));
		ascWi.updateWiPosition(ascLocPosition);
		Calendar calendar = Calendar.getInstance();
		Date estMoveTimeAsc = calendar.getTime();
		ascWi.setEstimatedMoveTime(estMoveTimeAsc);
		ascWi.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		ascWi.updateWiDoorDirection(DoorDirectionEnum.FWD);

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS update to reflect new move stage");
		String sqlCarryUnderwayWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'", wiGkeyForAsc, "CARRY_UNDERWAY");
		assertSqlProducesExactlyOneRecord(sqlCarryUnderwayWisForWiRef);

		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS update to reflect new door direction");
		// With door FWD, ASC_ORDERS must read HIGHROW as the door direction in the yard.
		String sqlHighrowDoorAscOrdersForWiRef = String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s' and DOOR_DIRECTION_IN_YARD = '%s'", wiGkeyForAsc.toString(), "HIGHROW");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlHighrowDoorAscOrdersForWiRef, MAX_WAIT_MILLS);

		// Verify that ASC_ORDERS.LOC_TO is what we expect
		LogUtils.forceLogAtInfo(LOGGER, "wait for ASC_ORDERS record to reflect planned destination ");
		startHibernateWithUser(getEciUserContext());
		// The expected PLANNED_DESTINATION is built through the transform with che kind ASC and 20
		// ft length, the inputs the ASC order uses.
		ValueObject toPosVao = new ValueObject("");
		toPosVao.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVao.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVao.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		String autodbToTz = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVao);

		endHibernate();
		assertNotNull("autodbToTz is null", autodbToTz);
		assertAscOrdersRecordLocation(wiGkeyForAsc.toString(), autodbToTz);

		LogUtils.forceLogAtInfo(LOGGER, "update AGV WI to force an update of AGV_ORDERS");
		startHibernateWithUser(getEciUserContext());
		WorkInstruction agvWi = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data.getCarryWi1Gkey());
		LocPosition agvWiPosition = agvWi.getWiPosition();
		assertNotNull("AGV WI position is null", agvWiPosition);
		assertFalse(newLocPosition.equals(agvWiPosition));
		// The AGV WI moves to CARRY_UNDERWAY, its ITV assignment gets purpose ITV_DELIVER, and it
		// goes to the same yard slot as the ASC WI.
		agvWi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		agvWi.getWiItvWorkAssignment().setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.ITV_DELIVER);

		LocPosition agvLocPosition = convertToLocPosition("YARD.01ASC.1.008.1");
		agvWi.updateWiPosition(agvLocPosition);
		// Reuses the calendar from the ASC step, so both WIs get the same EMT.
		Date estMoveTimeAgv = calendar.getTime();
		agvWi.setEstimatedMoveTime(estMoveTimeAgv);
		agvWi.getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);
		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect planned destination");
		// Verify that AGV_ORDERS.LOC_TO is what we expect
		ValueObject toPosVaoAfter = new ValueObject("");
		// The AGV destination is computed from the ASC WI's to-position, so AGV_ORDERS must point
		// at the same place as ASC_ORDERS.
		toPosVaoAfter.setFieldValue(InventoryBizMetafield.WI_TO_POS_SLOT, ascWi.getWiToPosition());
		toPosVaoAfter.setFieldValue(ArgoField.CHE_KIND_ENUM, CheKindEnum.ASC);
		toPosVaoAfter.setFieldValue(UnitField.UFV_PRIMARY_EQ_BASIC_LENGTH, EquipBasicLengthEnum.BASIC20);
		String autodbUpdatedToTz = (String) EciExtensionUtils.transformN4ToEci(getAutoDbEciAdapterId(), InventoryBizMetafield.WI_TO_POS_SLOT, toPosVaoAfter);

		assertNotNull(autodbUpdatedToTz);
		assertAgvOrdersRecordLocation(data.getCarryWi1Gkey().toString(), autodbUpdatedToTz, true);
		// Both destination door columns are reset to UNKNOWN; %1$s and %2$s reuse the arguments,
		// so one value fills both door columns and one gkey both ref columns.
		String sqlInitDestDoor = String.format("update AGV_ORDERS set DEST_DOOR_1 = '%1$s', DEST_DOOR_2 = '%1$s' where CONTAINER_WI_REF_1 = '%2$s' or CONTAINER_WI_REF_2 = '%2$s'",
				"UNKNOWN", data.getCarryWi1Gkey());
		autodbDatabaseHelper.execute(sqlInitDestDoor);

		LogUtils.forceLogAtInfo(LOGGER, "verify that completed WIs don't update the database");
		// Update the AGV WI to complete, and verify that the ECI WI position does not get updated
		startHibernateWithUser(getEciUserContext());
		WorkInstruction agvWi1 = (WorkInstruction) HibernateApi.getInstance().load(WorkInstruction.class, data.getCarryWi1Gkey());
		// Completing the AGV WI and moving it to another slot must leave its AGV_ORDERS
		// destination unchanged.
		agvWi1.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		LocPosition agvLocPosition1 = convertToLocPosition("YARD.01ASC.1.003.1");
		agvWi1.updateWiPosition(agvLocPosition1);
		endHibernate();

		// Expects the earlier destination, not the slot just set on the completed WI.
		assertAgvOrdersRecordLocation(data.getCarryWi1Gkey().toString(), "YARD.01ASC.1.007.1", true);

		String sqlAgvOrdersForTwinDoorDirectionHighrow = String.format(
				"select * from AGV_ORDERS where CONTAINER_WI_REF_1 = '%s' and CONTAINER_WI_REF_2 = '%s' and dest_door_1 = '%3$s' and dest_door_2 = '%3$s'",
				data.getCarryWi1Gkey(), data.getCarryWi2Gkey(), "HIGHROW");

		LogUtils.forceLogAtInfo(LOGGER, "wait for AGV_ORDERS record to reflect twin door direction updates");
		// After the reset to UNKNOWN the completed WI must not bring back HIGHROW for either twin
		// door.
		getAutoDbEciTestMethods().assertEmptyResult(sqlAgvOrdersForTwinDoorDirectionHighrow, MAX_WAIT_MILLS);
	}

	/**
	 * Setup
	 * 	- job on SA-style che
	 * Test Steps
	 *  - Verify a WI status event with correct ECI and AutoDb locationType field values are generated
	 */
	public void testWiLocTypeAndNextLocType() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) return;

		// Create vessel discharge onto AGV data
		startHibernateWithUser(getEciUserContext());
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		testData.reset();
		Serializable wiGkey = testData.getCarryWiGkey();
		endHibernate();

		String wiSqlTemplate = "select * from work_instruction_status where container_wi_ref = '%s' and container_qc_loc_type = '%s' and container_next_qc_loc_type = '%s'";
		// The discharge WI must first read VESSEL as QC location type and AGV as next.
		assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "VESSEL", "AGV"));

		startHibernateWithUser(getEciUserContext());

		// Update the AGV WI position to be on the apron
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull(threadYard);
		// A yard position in the APRN block with the UFV's basic length; it is written straight to
		// WI_POSITION.
		LocPosition pos = LocPosition.createYardPosition(threadYard, "APRN", null, testData.getUfv().getBasicLength(), true);

		WorkInstruction wi = testData.getCarryWi();
		wi.setFieldValue(MovesField.WI_POSITION, pos);
		endHibernate();

		// With the WI position on the apron, the next QC location type must turn to APRON.
		assertSqlProducesExactlyOneRecord(String.format(wiSqlTemplate, wiGkey, "VESSEL", "APRON"));

	}

	public void testMultiLiftForQuad() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) return;

		List<WorkInstruction> wiList = setupVeselTestData();
		startHibernateAtYard1111();

		// The gkeys are read by index 0 to 3, so exactly four WIs are required.
		assertTrue("Unexpected # of Wis", wiList.size() == 4);
		Serializable wi1Gkey = wiList.get(0).getWiGkey();
		Serializable wi2Gkey = wiList.get(1).getWiGkey();
		Serializable wi3Gkey = wiList.get(2).getWiGkey();
		Serializable wi4Gkey = wiList.get(3).getWiGkey();

		startHibernateAtYard1111();
		// Quad set-up: move numbers 1 to 4, sequences 1 to 4, twin NEXT, PREV, NEXT, PREV; WI1 is
		// tandem with next only, WI2 and WI3 with both, WI4 with previous only.
		updateWorkInstructionForLiftRef(wi1Gkey, 1.0d, 1, TwinWithEnum.NEXT, true, false, true, WiMoveStageEnum.CARRY_UNDERWAY);
		updateWorkInstructionForLiftRef(wi2Gkey, 2.0d, 2, TwinWithEnum.PREV, true, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		updateWorkInstructionForLiftRef(wi3Gkey, 3.0d, 3, TwinWithEnum.NEXT, true, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		updateWorkInstructionForLiftRef(wi4Gkey, 4.0d, 4, TwinWithEnum.PREV, false, true, true, WiMoveStageEnum.CARRY_UNDERWAY);
		endHibernate();

		// assertAutoDbData expects one lift reference for all four, and carry references shared by
		// WI1 with WI2 and by WI3 with WI4.
		assertAutoDbData("CARRY_UNDERWAY", wi1Gkey, wi2Gkey, wi3Gkey, wi4Gkey);

		startHibernateAtYard1111();
		WorkInstruction wi5 = (WorkInstruction)_hibernateApi.load(WorkInstruction.class, wi1Gkey);
		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull("threadYard is null", threadYard);
		UnitYardVisit uyv5 = wi5.getWiUyv();
		// Writes the WI's own yard visit gkey back into WI_UYV and saves, which forces another
		// status message for WI1.
		wi5.setFieldValue(MovesField.WI_UYV, uyv5.getUyvGkey());
		_hibernateApi.save(wi5);
		_hibernateApi.flush();
		endHibernate();

		// wi5 was loaded from wi1Gkey, so the keys passed are WI1, WI1, WI3, WI4 and the first
		// pair compares WI1 with itself.
		assertAutoDbData("CARRY_UNDERWAY", wi1Gkey, wi5.getWiGkey(), wi3Gkey, wi4Gkey);
	}

    public void testMultiLiftForTriplet() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Clear any pre-existing data
        startHibernateAtYard1111();
        // Removes the five fixed test containers and all WIs before creating new units.
        purgeUnitAndWI();
        endHibernate();

        startHibernateAtYard1111();
        // Create units
        Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
        Container ctr3 = Container.findOrCreateContainer("06UH000004", "4200", DataSourceEnum.TESTING);

        Facility facility = ContextHelper.getThreadFacility();
        assertNotNull("facility is null", facility);
        // Create unit facility visits
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);
        UnitFacilityVisit ufv3 = getUnitManager().createYardBornUnit(facility, ctr3, "M80242.1", null);

        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        // A WORKING row for the queue is written to QC_WORK_QUEUE_STATUS before the WIs are
        // created and seeded.
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create work instructions
        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi1 is null", wi1);
        Serializable wi1Gkey = wi1.getWiGkey();

        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi2 is null", wi2);
        Serializable wi2Gkey = wi2.getWiGkey();

        WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi3 is null", wi3);
        Serializable wi3Gkey = wi3.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // set WI for TRIPLET twin lifts
        updateWorkInstructionForLiftRef(wi1Gkey, 1.0, 1, TwinWithEnum.NEXT, true, false, true, WiMoveStageEnum.PUT_UNDERWAY);
        updateWorkInstructionForLiftRef(wi2Gkey, 2.0, 2, TwinWithEnum.PREV, true, true, true, WiMoveStageEnum.PUT_UNDERWAY);
        updateWorkInstructionForLiftRef(wi3Gkey, 3.0, 3, TwinWithEnum.NONE, false, true, false, WiMoveStageEnum.PUT_UNDERWAY);
        endHibernate();

        // With three keys all lift references must match and WI1 and WI2 must share a carry
        // reference; WI3's carry reference is read but not compared.
        assertAutoDbData("PUT_UNDERWAY", wi1Gkey, wi2Gkey, wi3Gkey);
    }

    public void testMultiLiftForTwin() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Clear any pre-existing data
        startHibernateAtYard1111();
        purgeUnitAndWI();
        endHibernate();

        startHibernateAtYard1111();
        // Create units
        Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
        Facility facility = ContextHelper.getThreadFacility();
        assertNotNull("facility is null", facility);

        // Create unit facility visits
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);

        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create work instructions

        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi1 is null", wi1);
        Serializable wi1Gkey = wi1.getWiGkey();

        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi2 is null", wi2);
        Serializable wi2Gkey = wi2.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // set WI for twin lifts
        updateWorkInstructionForLiftRef(wi1Gkey, 1.0, 1, TwinWithEnum.NEXT, false, false, true, WiMoveStageEnum.CARRY_READY);
        updateWorkInstructionForLiftRef(wi2Gkey, 1.0, 2, TwinWithEnum.PREV, false, false, true, WiMoveStageEnum.CARRY_READY);
        endHibernate();

        startHibernateAtYard1111();
        wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
        // Each WI moves to PUT_UNDERWAY in its own session, so two separate status messages are
        // produced.
        wi1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = wi1.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
        wi2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = wi2.getWiGkey();
        endHibernate();

        // The pair must share both lift and carry reference.
        assertAutoDbData("PUT_UNDERWAY", wi1Gkey, wi2Gkey);
    }

    public void testMultiLiftForOnlyTandemNotTwinned() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Clear any pre-existing data
        startHibernateAtYard1111();
        purgeUnitAndWI();
        endHibernate();

        startHibernateAtYard1111();
        // create units
        Container ctr1 = Container.findOrCreateContainer("06UH000001", "2200", DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer("06UH000002", "2200", DataSourceEnum.TESTING);
        Facility facility = ContextHelper.getThreadFacility();
        assertNotNull("facility is null", facility);
        // Create unit facility visits
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60363.1", null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70251.1", null);

        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create work instructions
        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi1 is null", wi1);
        Serializable wi1Gkey = wi1.getWiGkey();

        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        assertNotNull("wi2 is null", wi2);
        Serializable wi2Gkey = wi2.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // No twin: WI1 is tandem with next and WI2 has no tandem flags; both are CARRY_READY.
        updateWorkInstructionForLiftRef(wi1Gkey, 1.0, 1, TwinWithEnum.NONE, true, false, false, WiMoveStageEnum.CARRY_READY);
        updateWorkInstructionForLiftRef(wi2Gkey, 1.0, 2, TwinWithEnum.NONE, false, false, false, WiMoveStageEnum.CARRY_READY);
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction workInstruction1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi1Gkey);
        workInstruction1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = workInstruction1.getWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        WorkInstruction workInstruction2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wi2Gkey);
        workInstruction2.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _wiGkey = workInstruction2.getWiGkey();
        endHibernate();

        // Uses the enum key as the stage string; the tandem pair must still share lift and carry
        // references.
        assertAutoDbData(WiMoveStageEnum.PUT_UNDERWAY.getKey(), wi1Gkey, wi2Gkey);
    }

    public void testStowFactor() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }
        // Values for STOW_FACTOR
        String EXPECTED_STOW_FACTOR = "StowFactor";
        String NULL_STOW_FACTOR = "06UH000001";

        // Clear any pre-existing data
        startHibernateAtYard1111();
        purgeUnitAndWI();
        endHibernate();
        startHibernateAtYard1111();

        // Create a unit facility visit
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        // The UFV is created through the shared helper and given stow factor "StowFactor" in the
        // same session.
        UnitFacilityVisit ufv = createUnitFacilityVisit("06UH000001", "2200");
        ufv.setFieldValue(InventoryField.UFV_STOW_FACTOR, "StowFactor");
        Unit unit = ufv.getUfvUnit();
        assertNotNull("unit is null", unit);
        // Create a work queue
        String wqName = "wq";
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
        wq.setActive(true);
        this.insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");
        //  Create a work instruction
        WorkInstruction wi = createTestWorkInstruction(wq, ufv, WiMoveKindEnum.VeslLoad, true);
        assertNotNull("wi is null", wi);
        Serializable wiGkey = wi.getWiGkey();

        // ensureGoods guarantees goods exist; a hazards entity is created and attached only when
        // the goods lack one.
        GoodsBase unitGoods = unit.ensureGoods();
        Hazards unitHazards = unitGoods.getGdsHazards();
        if (unitHazards == null) {
            Hazards unitHazards2 = Hazards.createHazardsEntity();
            unitHazards2.attachHazardToEntity("GoodsBase", unitGoods.getGdsGkey());
            unitGoods.setFieldValue(UnitField.GDS_HAZARDS, unitHazards2);
        }
        unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.TRUE);
        Serializable unitGoodsGkey = unitGoods.getGdsGkey();
        _hibernateApi.save(unitGoods);
        // CARRY_COMPLETE is set in the same session as the hazardous flag, so one status message
        // carries both.
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        endHibernate();

        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        String sql = "select CONTAINER_STOW_FACTOR from WORK_INSTRUCTION_STATUS "
                + "where CONTAINER_WI_REF = '%s' and CONTAINER_STOW_FACTOR = '%s' ";
        // While hazardous, the container id is expected instead of the stow factor.
        List<?> wisList = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, NULL_STOW_FACTOR), MAX_WAIT_MILLS);
        assertTrue("wisList is empty", !wisList.isEmpty());
        assertNotNull("wisList.get(0) is null", wisList.get(0));
        startHibernateAtYard1111();
        GoodsBase unitGoods2 = (GoodsBase) _hibernateApi.load(GoodsBase.class, unitGoodsGkey);
        // Hazards cleared and the WI completed; the UFV's stow factor must now appear.
        unitGoods2.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.FALSE);

        _hibernateApi.save(unitGoods2);

        WorkInstruction wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
        wiUpdate.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        _hibernateApi.save(wiUpdate);

        endHibernate();

        List<?> wisList2 = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, EXPECTED_STOW_FACTOR), MAX_WAIT_MILLS);
        assertTrue("wisList2 is empty", !wisList2.isEmpty());
        assertNotNull("wisList2 is null", wisList2.get(0));
        startHibernateAtYard1111();
        Entity wiStrict = (Entity) _hibernateApi.load(WorkInstruction.class, wiGkey);
        // Strict load on its own switches the column back to the container id.
        wiStrict.setFieldValue(MovesField.WI_IS_STRICT_LOAD, Boolean.TRUE);
        endHibernate();

        List<?> wisList3 = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, NULL_STOW_FACTOR), MAX_WAIT_MILLS);
        assertTrue("wisList3 is empty", !wisList3.isEmpty());
        assertNotNull("wisList3 is null", wisList3.get(0));
    }

	/**
	 * Bollard offsets for the portside berthing in the door direction test.
	 * Portside and starboard use the same two bollards and offsets with fore and aft swapped.
	 */
	// The fore and aft offsets swap between sides: portside uses fore -25 and aft 53, starboard uses
	// fore 53 and aft -25.
	private static final Long FORE_BOLLARD_OFFSET_PORTSIDE = -25L;
	private static final Long AFT_BOLLARD_OFFSET_PORTSIDE = 53L;

	// <editor-fold defaultstate="collapsed" desc="## INSTANCE VARIABLES">
	private WorkQueue _dischWq;
	// Set twice in createBasicTestDataForVesselDischOrShobMove: first to the origin slot used for
	// the work queue, then to the destination slot that the tests' WIs use.
	private LocPosition _vesselPosition;
	// The unit's yard visit in the thread yard, set by the same helper and used to create the test
	// WIs.
	private UnitYardVisit _uyv;
	// Vessel visit details set by createBasicTestDataForVesselDischOrShobMove and by the load door
	// direction test, and passed to createVesselVisitBerthing.
	private VesselVisitDetails _vvd;
	// </editor-fold>


	public void fixMetestContainerStowFactor() throws BizViolation {
		// Start a transaction at YARD1111.
		startHibernateAtYard1111();
		//Begin with no containers or WI defined
		purgeUnitAndWI();
		endHibernate();

		// Builds an empty 2200 unit with no stow factor, then expects a stow factor built from
		// unit data; the null check below is the precondition for that.
		startHibernateAtYard1111();
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
		UnitFacilityVisit ufv = createUnitFacilityVisit("06UH000001", "2200");
		assertNull(ufv.getUfvStowFactor());

		Long ufvgkey = ufv.getUfvGkey();

		Unit unit = ufv.getUfvUnit();
		assertNotNull("unit is null", unit);
		String unitId = unit.getUnitId();
		// Freight kind MTY and type 2200 are part of the built stow factor expected later.
		unit.updateFreightKind(FreightKindEnum.MTY);
		HibernateApi.getInstance().save(ufv);

		// Routing point OAK is used as both POL and POD1 of the unit's routing.
		RoutingPoint pol = RoutingPoint.findOrCreateRoutingPoint("OAK", "USOAK");

		Routing unit1Rtg = Routing.createEmptyRouting();
		unit1Rtg.setRtgPOL(pol);
		unit1Rtg.setRtgPOD1(pol);
		unit.setUnitRouting(unit1Rtg);

		_hibernateApi.update(unit);

		String wqName = "wq";
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.YARD);
		wq.setActive(true);
		// A WORKING status row for the queue is written before the WI is created.
		insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

		// Create and save a load work instruction.
		WorkInstruction wi = createTestWorkInstruction(
				wq, ufv, WiMoveKindEnum.VeslLoad, true);
		assertNotNull("wi is null", wi);
		Serializable wiGkey = wi.getWiGkey();

		GoodsBase unitGoods = unit.ensureGoods();
		Hazards unitHazards = unitGoods.getGdsHazards();
		if (unitHazards == null) {
			Hazards unitHazards2 = Hazards.createHazardsEntity();
			unitHazards2.attachHazardToEntity("GoodsBase", unitGoods.getGdsGkey());
			unitGoods.setFieldValue(UnitField.GDS_HAZARDS, unitHazards2);
		}

		unitGoods.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.TRUE);
		Serializable unitGoodsGkey = unitGoods.getGdsGkey();
		_hibernateApi.save(unitGoods);

		// Update the work instruction move stage.
		wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);

		// Commit the current transaction.
		endHibernate();

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// Wait for the WORK_INSTRUCTION_STATUS record with the expected CONTAINER_STOW_FACTOR
		String sql =
				"select CONTAINER_STOW_FACTOR from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and CONTAINER_STOW_FACTOR = '%s' ";
		List<?> wisList =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "06UH000001"), MAX_WAIT_MILLS);

		assertTrue("wisList is empty",!wisList.isEmpty());
		assertNotNull("wisList.get(0) is null", wisList.get(0));

		// Check the NULL_UNIT_STOW_FACTOR_ENCOUNTERED service event for the hazardous unit.
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 0);

		startHibernateAtYard1111();
		GoodsBase unitGoods2 = (GoodsBase) _hibernateApi.load(GoodsBase.class, unitGoodsGkey);
		unitGoods2.setFieldValue(InventoryField.GDS_IS_HAZARDOUS, Boolean.FALSE);
		_hibernateApi.save(unitGoods2);

		// Verify that the UFV stow factor is still not defined.
		assertNull(ufv.getUfvStowFactor());

		// Fetch the original wi, and update its move stage.
		WorkInstruction wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		// A stage change is needed so a new status message carries the non-hazardous state.
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
		_hibernateApi.save(wiUpdate);

		endHibernate();

		// Wait for the WORK_INSTRUCTION_STATUS record with the expected CONTAINER_STOW_FACTOR
		List<?> wisList2 =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "OAK/2200/MTY"), MAX_WAIT_MILLS);
		assertTrue("wisList2 is empty", !wisList2.isEmpty());
		assertNotNull("wisList2 is null", wisList2.get(0));

		// Check the NULL_UNIT_STOW_FACTOR_ENCOUNTERED service event for the non-hazardous unit.
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 1);

		startHibernateAtYard1111();
		ufv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvgkey);
		assertNull(ufv.getUfvStowFactor());
		Unit ufvUnit = ufv.getUfvUnit();
		// Requires power is set on the unit in its own session before the WI is updated.
		ufvUnit.updateRequiresPower(Boolean.TRUE);
		_hibernateApi.save(ufvUnit);

		endHibernate();
		startHibernateAtYard1111();

		// Update the WI record and verify that the STOW FACTOR containing the REQUIRES_POWER 'R' flag exists.
		wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.PUT_COMPLETE);
		wiUpdate.updateWiIsTandemWithNext(false);
		_hibernateApi.save(wiUpdate);
		endHibernate();
		List<?> wisList3 =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "OAK/2200/MTY/R"), MAX_WAIT_MILLS);
		assertTrue("wisList3 is empty", !wisList3.isEmpty());
		assertNotNull("wisList3 is null", wisList3.get(0));
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 0);


		startHibernateAtYard1111();
		ufv = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, ufvgkey);
		assertNull(ufv.getUfvStowFactor());
		ufvUnit = ufv.getUfvUnit();
		ufvUnit.updateRequiresPower(Boolean.FALSE);
		// Power is cleared and out-of-gauge values of 20 are set, so the expected suffix changes
		// from R to O.
		ufvUnit.updateOog(20L, 20L, 20L, 20L, 20L);
		_hibernateApi.save(ufvUnit);

		endHibernate();


		startHibernateAtYard1111();

		// Update the WI record and verify that the STOW FACTOR containing the 'O' flag for oversize exists.
		wiUpdate = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
		wiUpdate.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
		wiUpdate.updateWiIsTandemWithNext(false);
		_hibernateApi.save(wiUpdate);
		endHibernate();
		List<?> wisList4 =
				autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, wiGkey, "OAK/2200/MTY/O"), MAX_WAIT_MILLS);
		assertTrue("wisList3 is empty",!wisList4.isEmpty());
		assertNotNull("wisList3 is null", wisList4.get(0));
		assertServiceEventExists(EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED, unitId, 0);
	}

	/**
	 * Test the work instruction suspend state set to system bypass
	 */

	public void testWorkInstructionSuspendState()  throws BizViolation, InterruptedException {

		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		//Creating bean with the default values
		BasicVesselDschJobTestData dischTestData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		//Create and Initialize the behind WI
		startHibernateAtYard1111();
		// Reset and gkey capture happen in one yard session.
		dischTestData.reset();
		_wiGkey = dischTestData.getCarryWiGkey();
		endHibernate();

		//change the carry WI stage to FETCH_UNDERWAY
		startHibernateAtYard1111();
		WorkInstruction workInstruction = dischTestData.getCarryWi();
		// The WI is in FETCH_UNDERWAY before the suspend state changes.
		workInstruction.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		endHibernate();

		//changing user to the ECI user context
		startHibernateWithUser(getEciUserContext());
		// The suspend state is changed under the ECI user context, not a yard session.
		dischTestData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.SYSTEM_BYPASS);
		endHibernate();

		List queryForList = findWiRecords(dischTestData.getCarryWiGkey());

		assertNotNull("queryForList is null", queryForList);
		assertFalse(queryForList.isEmpty());
		Map map = (Map) queryForList.get(0);

		String hold = (String) map.get("hold");
		assertNotNull("hold is null", hold);

		// SYSTEM_BYPASS must show in the hold column as BYPASSED.
		assertEquals("WI_SUSPEND_STATE_BYPASS not equal to hold", "BYPASSED", hold);
	}


	/**
	 * Tests the wi record in WORK_INSTRUCTION_STATUS table.
	 */
	public void testLoadAutoDbEciWIData() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}
		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		// Truncated first so the only row for the reference is the one inserted below.
		autodbEciTestMethods.truncateDbEcsTables("WORK_INSTRUCTION_STATUS");

		// Any string works as the reference; the same value is used for the lookup.
		String containerWiRef = "32683";
		// Insert a record for the reference id
		insertARecordIntoWisForRefId(containerWiRef);
		// Reads back the seeded row and checks that each message field landed in its column, e.g.
		// CONTAINERLENGTHCM "606" becomes container_length_cm 606.
		List queryForList = findWiRecords("32683");
		assertNotNull(queryForList);
		Map map = (Map) queryForList.get(0);

		assertEquals("TEST0000012", (String) map.get("container_id"));
		assertEquals(606L, ((Number) map.get("container_length_cm")).longValue());
		assertEquals(259L, ((Number) map.get("container_height_cm")).longValue());
		assertEquals(2250L, ((Number) map.get("container_weight_kg")).longValue());
		assertEquals("2200", (String) map.get("container_iso"));
		assertEquals("NO", (String) map.get("is_tank"));
		assertEquals("YES", (String) map.get("rack_suitable"));
		assertEquals("NONE", (String) map.get("hold"));
		assertEquals("CLAD-load-02A", (String) map.get("work_queue"));
		assertEquals("QC101", (String) map.get("point_of_work"));
		assertEquals("LOAD", (String) map.get("move_kind"));
		assertEquals("FETCH_UNDERWAY", (String) map.get("move_stage"));
		assertEquals(1L, ((Number) map.get("order_seq")).longValue());
		assertEquals("TEST0000011", (String) map.get("logical_predecessor"));
		assertEquals("TEST0000013", (String) map.get("physical_predecessor"));
		assertEquals("CONTAINER_STOW_FACTOR field updated to 60 characters from 25", (String) map.get("container_stow_factor"));
		assertEquals(2000L, ((Number) map.get("container_weight_margin_kg")).longValue());
		// LIFTREFERENCE and CARRYREFERENCE were sent as Long.MAX_VALUE, which is
		// 9223372036854775807.
		assertEquals(9223372036854775807L, ((Number) map.get("lift_reference")).longValue());
		assertEquals(9223372036854775807L, ((Number) map.get("carry_reference")).longValue());
		assertEquals("NA", (String) map.get("relative_pos_on_carrier"));
		assertEquals("0", (String) map.get("origin_carrier_slot"));
		assertEquals("CLAD01_R01.02.82", (String) map.get("destination_carrier_slot"));
		// CONTAINERORIENTATIONONCARRIER lands in door_direction_on_carrier.
		assertEquals("HIGHBOLLARD", (String) map.get("door_direction_on_carrier"));
		assertEquals(0L, ((Number) map.get("offset_to_bay_center_cm")).longValue());
		assertEquals("AGV", (String) map.get("container_qc_loc_type"));
		assertEquals("Vessel", (String) map.get("container_next_qc_loc_type"));
		assertEquals("UNKNOWN", (String) map.get("has_top_rails"));
		assertEquals("UNKNOWN", (String) map.get("has_bottom_rails"));
	}

	public void testDoorDirectionOnCarrierForDischMove() throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		// Builds a bin model from the .nsd test file and links it to vessel class HNKO; the setup
		// helper below asserts that this class has a bin model.
		Long binModelGkey = ShipBinModelTestUtils.generateBinModelAndAssociateWithVesselClass("HNKO", "testdata/HAN.HNKO.HANJIN KOBE.nsd");
		assertNotNull("Bin model not found",binModelGkey);

		// Discharge variant: the unit arrives on the vessel and leaves on the generic truck visit,
		// and _vesselPosition is the destination slot 210402.
		createBasicTestDataForVesselDischOrShobMove(true);

		startHibernateAtYard1111();
		// Portside berthing: BM002 with offset -25 and BM017 with offset 53, the same bollards the
		// starboard layout uses with fore and aft swapped.
		ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);
		WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(_uyv, _dischWq, WiMoveKindEnum.VeslDisch, WiMoveStageEnum.PLANNED, _vesselPosition);
		Serializable wiGkey = wi1.getPrimaryKey();
		endHibernate();

		// Update the WI in a new transaction
		startHibernateAtYard1111();
		// hydrate loads the WI by gkey in the new session; checkNotNull stops the test if it is
		// missing.
		WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));

		// Setting wi door direction to AFT
		wi.updateWiDoorDirection(DoorDirectionEnum.AFT);

		// Setting estimatedMoveTime to current time + 10mins
		Calendar calendar = Calendar.getInstance();
		// EMT 10 minutes ahead with door AFT.
		calendar.add(Calendar.MINUTE, 10);
		Date estMoveTime = calendar.getTime();

		wi.setEstimatedMoveTime(estMoveTime);

		endHibernate();

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		String query1 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "KIRU1000001", "NA");
		// For a discharge the door direction on carrier must read NA.
		autodbEciTestMethods.assertNonEmptyResult(query1, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));

		// Setting wi door direction to FWD
		wi.updateWiDoorDirection(DoorDirectionEnum.FWD);

		// Setting estimatedMoveTime to current time -1440min (1Day)
		Calendar calendar1 = Calendar.getInstance();
		// EMT -1440 minutes, one day in the past, with door FWD; the expected value is still NA.
		calendar1.add(Calendar.MINUTE, -1440);
		Date estMoveTime1 = calendar1.getTime();

		wi.setEstimatedMoveTime(estMoveTime1);
		endHibernate();
		// Waiting for response
		String query2 = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "KIRU1000001", "NA");
		autodbEciTestMethods.assertNonEmptyResult(query2, MAX_WAIT_MILLS);
	}

	public void testDischargeForContainerWhichOutOffTheQC() throws BizViolation {

		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		startHibernateAtYard1111();
		//Creating bean with the default values
		BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		//Create and Initialize the behind WI
		testData.reset();

		// The AutoDb id is taken from the carry WI's queue inside the session.
		WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
		AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);
		endHibernate();

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

		String query1 = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'", autoDbWqId.toString());
		// The queue must first have a row in QC_WORK_QUEUE_STATUS.
		autodbEciTestMethods.assertNonEmptyResult(query1, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		//move the test Wi to CARRY_READY
		testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);
		endHibernate();

		String sqlNotWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", autoDbWqId.toString(), "EMPTY");
		query1 = sqlNotWorkingQcWqForWq;
		autodbEciTestMethods.assertNonEmptyResult(query1, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		// Moving back to FETCH_UNDERWAY must bring the status back to WORKING.
		testData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);
		endHibernate();

		String sqlWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", autoDbWqId.toString(), "WORKING");
		query1 = sqlWorkingQcWqForWq;
		autodbEciTestMethods.assertNonEmptyResult(query1, MAX_WAIT_MILLS);
	}



	/*
	 * To Verify that ORIGIN_CARRIER_SLOT value is getting populated correctly.
	 * When origin position of ufv changes, origin carrier slot value must be updated with changed value.
	 */
	public void testOriginCarrierSlot()  throws BizViolation {
		if (isTestSkippedBecauseEciNotEnabled()) {
			return;
		}

		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

		LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge, move stage PLANNED");
		startHibernateAtYard1111();
		_dataVslDsch.reset();
		endHibernate();

		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82"), MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		WorkInstruction workInstruction = _dataVslDsch.getCarryWi1();
		UnitFacilityVisit ufv = workInstruction.getWiUfv();
		LocPosition locPosition = ufv.getUfvArrivePosition();
		assertNotNull("ufv position is null", locPosition);
		// The six digits 010284 must show up as 01.02.84 after the carrier id once the position is
		// corrected.
		String newLocPosition = "010284";

		CarrierVisit cv = ufv.getUfvActualIbCv();
		LocPosition locPositionVessel = LocPosition.createLocPosition(cv, newLocPosition, null);
		assertNotNull("LocPosition is null", locPositionVessel);

		LogUtils.forceLogAtInfo(LOGGER, String.format("changing the Origin Slot of UFV(%s) to(%s)", ufv, locPositionVessel));
		// correctPosition is called with false, and the new vessel position is on the unit's
		// actual inbound carrier.
		ufv.correctPosition(locPositionVessel, false);

		endHibernate();

		getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.01.02.84"), MAX_WAIT_MILLS);

	}

	public void testDischWIDelete() throws BizViolation {
		// if ECI is not enabled then quit.
		if (isTestSkippedBecauseEciNotEnabled()) return;
		// Load vessel data
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		startHibernateAtYard1111();
		_dataVslDsch.reset();
		endHibernate();
		// The first row must be PLANNED with a queue and the data's origin slot.
		String sqlQuery = String.format("select * from WORK_INSTRUCTION_STATUS " +
				"where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s'" +
				" and WORK_QUEUE IS NOT NULL", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82", "PLANNED");
		AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
		// check record got inserted
		autodbEciTestMethods.assertNonEmptyResult(sqlQuery, MAX_WAIT_MILLS);
		// Delete wis
		startHibernateAtYard1111();
		// Deletes every work instruction; the row must stay, with stage NONE, a null queue and the
		// same origin slot.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.flush();
		endHibernate();
		String sqlQuery2 = String.format("select * from WORK_INSTRUCTION_STATUS " +
				"where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s' " +
				"and WORK_QUEUE IS NULL", _dataVslDsch.getCarryWi1Gkey(), "VESSEL.CLAD01.05.02.82", "NONE");
		//check record got updated.
		autodbEciTestMethods.assertNonEmptyResult(sqlQuery2, MAX_WAIT_MILLS);
	}

    /**
     * Checks that setting only the estimated move time of a work instruction does not update its
     * WORK_INSTRUCTION_STATUS entry or trigger sequence, while a move stage change does.
     * @throws BizViolation
     * @throws InterruptedException
     */
    public void testNoRedundantWIStatusUpdate() throws BizViolation, InterruptedException {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // Load BASE vessel data
        LogUtils.forceLogAtInfo(LOGGER, "setup data for vessel discharge");
        // Data is reset under the ECI user context; the carry WI starts PLANNED.
        startHibernateWithUser(getEciUserContext());
        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        testData.reset();
        Serializable wiGkey = testData.getCarryWiGkey();
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, "step: test data setup complete");
        // check [AutoDB-ECS].[dbo].[WORK_INSTRUCTION_STATUS].UPDATED
        String wisMsSqlTmpl = "select UPDATED from WORK_INSTRUCTION_STATUS" +
                " where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s'";
        // Waits for the PLANNED row and reads its UPDATED timestamp.
        Timestamp wisMsPlannedTs = getWisUpdateTsFromSql(
                String.format(wisMsSqlTmpl, wiGkey, "PLANNED"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsPlannedTs(%s)", wisMsPlannedTs));
        // With the scheduled refresh off, only changes from the event bus can touch UPDATED.
        disableQcWqRefreshBackgroundJobAutoScheduling();
        updateWiMoveStage(wiGkey, WiMoveStageEnum.CARRY_UNDERWAY);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: updateWiMoveStage(%s)", WiMoveStageEnum.CARRY_UNDERWAY));
        // A stage change to CARRY_UNDERWAY must give the row a new UPDATED timestamp.
        Timestamp wisMsCarryTs = getWisUpdateTsFromSql(
                String.format(wisMsSqlTmpl, wiGkey, "CARRY_UNDERWAY"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsCarryTs(%s)", wisMsCarryTs));
        assertNotSame(wisMsCarryTs, wisMsPlannedTs);
        // check [AutoDB-ECS].[dbo].[TRIGGER_EVENT_STATUS] for the trigger sequence[s]
        AutoDbEcsTestMethods autoDbEciTestMethods = this.getAutoDbEciTestMethods();
        // Trigger sequence for WORK_INSTRUCTION_STATUS_UPDATE, read before the EMT-only change.
        Number wisTriggerSeq1 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq1(%s)", wisTriggerSeq1));
        // update only the estimated move time; the status entry is expected to stay unchanged
        final Date timeNow = ArgoUtils.timeNow();
        // Only the EMT changes here; no status write is expected.
        setWiEmt(wiGkey, timeNow);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: setWiEmt(%s)", timeNow));
        // check [AutoDB-ECS].[dbo].[WORK_INSTRUCTION_STATUS].UPDATED
        assertWisUpdTsStaysAt(wiGkey, wisMsCarryTs);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: assertWisUpdTsStaysAt(%s)", wisMsCarryTs));
        // check [AutoDB-ECS].[dbo].[TRIGGER_EVENT_STATUS] for the trigger sequence[s]
        Number wisTriggerSeq2 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq2(%s)", wisTriggerSeq2));
        // An unchanged sequence shows no trigger event was recorded for the EMT update.
        assertEquals("WI_STATUS table entry was updated in TRIGGER_EVENT_STATUS table",
                wisTriggerSeq1, wisTriggerSeq2);
        // update the status to put underway
        updateWiMoveStage(wiGkey, WiMoveStageEnum.PUT_UNDERWAY);
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: updateWiMoveStage(%s)", WiMoveStageEnum.PUT_UNDERWAY));
        // checking [AutoDB-ECS].[dbo].[WORK_INSTRUCTION_STATUS].UPDATED
        Timestamp wisMsPutTs = getWisUpdateTsFromSql(
                String.format(wisMsSqlTmpl, wiGkey, "PUT_UNDERWAY"));
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisMsPutTs(%s)", wisMsPutTs));
        assertNotSame(wisMsCarryTs, wisMsPutTs);
        // check [AutoDB-ECS].[dbo].[TRIGGER_EVENT_STATUS] for the trigger sequence[s]
        Number wisTriggerSeq3 = autoDbEciTestMethods.getTriggerSequence("WORK_INSTRUCTION_STATUS_UPDATE");
        LogUtils.forceLogAtInfo(LOGGER, String.format("step: wisTriggerSeq3(%s)", wisTriggerSeq3));
        assertNotSame("WI_STATUS table entry was not updated in TRIGGER_EVENT_STATUS table",
                wisTriggerSeq1, wisTriggerSeq3);
    }

    /**
     * Updates a WI of a WQ and waits for it in the ECI shared database.
     *
     * Changes the WQ to inactive and makes sure that its WQ status entry goes to EMPTY.
     * Creates 2 new WIs under the same WQ and makes sure they are not reflected.
     * Changes the WQ to active and makes sure that its WQ status entry goes to WORKING
     * and the new WIs are reflected.
     * @throws BizViolation
     */
    public void testWiWhenWqGoesToActiveToInactive() throws BizViolation {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        LogUtils.forceLogAtInfo(LOGGER, "empty the WORK_INSTRUCTION_STATUS table in the AutoDB ECI Shared Database");
        // Starts with an empty status table so every row seen later comes from this test.
        getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS");
        // load vessel
        BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        startHibernateAtYard1111();
        data.reset();
        endHibernate();
        startHibernateAtYard1111();
        // update the door direction of the first WI
        WorkInstruction wi1 = data.getCarryWi1();
        Serializable wi1Gkey = wi1.getWiGkey();
        LogUtils.forceLogAtInfo(LOGGER, String.format("create and update WI(%s)", wi1Gkey));
        // The door change on WI1 is what brings its row into the table.
        wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
        endHibernate();
        // check inserted into WORK_INSTRUCTION_STATUS in ECI Shared Database
        LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WI(%s) to be reflected in ECI Shared Database", wi1Gkey));
        AutoDbEcsTestMethods autodbEciTestMethods = this.getAutoDbEciTestMethods();
        autodbEciTestMethods.assertNonEmptyResult(
                String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", wi1Gkey), MAX_WAIT_MILLS);
        startHibernateAtYard1111();
        // inactivate WQ
        WorkQueue workQueue = data.getCarryWi1().getWiWorkQueue();
        LogUtils.forceLogAtInfo(LOGGER, String.format("inactivate WQ(%s) in N4", workQueue));
        // Inactivating the queue must turn its QC_WORK_QUEUE_STATUS row to EMPTY.
        workQueue.setActive(false);
        String wqName = AutoDbWqId.of(workQueue).toString();
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WQ(%s) to be reflected as inactive in ECI Shared Database", wqName));
        String sqlNotWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", wqName, "EMPTY");
        autodbEciTestMethods.assertNonEmptyResult(sqlNotWorkingQcWqForWq, MAX_WAIT_MILLS);
        startHibernateAtYard1111();
        UnitFacilityVisit wi1Ufv = data.getCarryWi1().getWiUfv();
        // Created with false, so no seed row is written; absence in the table then means the
        // generator sent nothing.
        WorkInstruction wi2 = createTestWorkInstruction(workQueue, wi1Ufv, WiMoveKindEnum.VeslDisch, false);
        Serializable wi2Gkey = wi2.getWiGkey();
        WorkInstruction wi3 = createTestWorkInstruction(workQueue, wi1Ufv, WiMoveKindEnum.VeslDisch, false);
        Serializable wi3Gkey = wi3.getWiGkey();
        LogUtils.forceLogAtInfo(LOGGER, String.format("create new WIs(%s,%s) for(%s) in N4", wi2Gkey, wi3Gkey, wqName));
        endHibernate();
        // Both new gkeys go into one IN list, e.g. "101,102".
        String sqlWisForTwoRefIds = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", wi2Gkey + "," + wi3Gkey);
        LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s,%s) are not reflected in ECI Shared Database", wi2Gkey, wi3Gkey));
        // Uses the 10 s limit, since the rows must stay absent while the queue is inactive.
        autodbEciTestMethods.assertEmptyResult(sqlWisForTwoRefIds, MIN_WAIT_MILLS);
        startHibernateAtYard1111();
        // activate WQ
        WorkQueue workQueue1 = data.getCarryWi1().getWiWorkQueue();
        LogUtils.forceLogAtInfo(LOGGER, String.format("reactivate WQ(%s) in N4", workQueue1));
        // Reactivation must turn the queue WORKING and bring in both new WIs.
        workQueue1.setActive(true);
        endHibernate();
        LogUtils.forceLogAtInfo(LOGGER, String.format("wait for WQ(%s) to be reflected as active in ECI Shared Database", wqName));
        String sqlWorkingQcWqForWq = String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'", wqName, "WORKING");
        autodbEciTestMethods.assertNonEmptyResult(sqlWorkingQcWqForWq, MAX_WAIT_MILLS);
        LogUtils.forceLogAtInfo(LOGGER, String.format("confirm new WIs(%s,%s) are reflected in ECI Shared Database", wi2Gkey, wi3Gkey));
        // A wait of 0 ms: once WORKING is seen, the new WI rows must already be present.
        autodbEciTestMethods.assertNonEmptyResult(sqlWisForTwoRefIds, 0L);
    	assertTrue(true);
    }

    /**
     * Checks that the qc loc type of a planned discharge WI is APRON after the unit is moved to the apron.
     * @throws BizViolation
     */
    public void testContainerQcLocType() throws BizViolation {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // load base vessel data
        BasicVesselDschJobTestData data = BasicVesselDschJobTestData.getVesselDischargeToApronTestData();
        // Builds yard, CHEs and units for the discharge-to-apron data and keeps the carry WI's
        // gkey in _wiGkey.
        startHibernateAtYard1111();
        data.initYardAndChes();
        data.initUnits();
        _wiGkey = data.getCarryWiGkey();
        endHibernate();

        startHibernateAtYard1111();
        // Records an automated yard move of the unit into the APRN block.
        getUnitManager().recordAutomatedUnitYardMove(data.getUfv(), "APRN", null ,null);
        endHibernate();

        // check that QC_WORK_QUEUE_STATUS has entries
        this.getAutoDbEciTestMethods().assertNonEmptyResult("select * from qc_work_queue_status",
                MAX_WAIT_MILLS);
        // check qc loc type field in WORK_INSTRUCTION_STATUS table is set to Apron
        String sqlStatement = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) " +
                "and MOVE_STAGE = '%s' and CONTAINER_QC_LOC_TYPE = '%s'";
        // The PLANNED row must give APRON as QC location type after the apron move.
        String sqlFetchUnderwayNextAtAgvWisForWiRef =
                String.format(sqlStatement, _wiGkey, "PLANNED", "APRON");
        this.getAutoDbEciTestMethods().assertNonEmptyResult(
                sqlFetchUnderwayNextAtAgvWisForWiRef, MAX_WAIT_MILLS);
    }

    /**
     * Checks that the next qc loc type of a shift on board WI is VESSEL.
     * @throws BizViolation
     */
    public void testContainerQcNextLocTypeSHOB() throws BizViolation {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // load base vessel data
        startHibernateAtYard1111();
        BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        // Reset with true inside an open session; the carry WI1 gkey is kept in _wiGkey.
        data.reset(true);

        _wiGkey = data.getCarryWi1Gkey();
        endHibernate();

        startHibernateAtYard1111();
        MoveInfoBean info = MoveInfoBean.createDefaultMoveInfoBean(WiMoveKindEnum.ShiftOnBoard, ArgoUtils.timeNow());
        // The vessel visit of origin 1 in facility 111 is set to WORKING before the unit is loaded
        // onto it.
        CarrierVisit carrierVisit = CarrierVisit.findCarrierVisit(getFcy111(), LocTypeEnum.VESSEL,
                data.getOrigin1CvId());
        assertNotNull("carrierVisit is null", carrierVisit);
        carrierVisit.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
        endHibernate();

        // load the unit to the vessel visit
        startHibernateAtYard1111();
        // Refreshes the visit in the new session before use.
        _hibernateApi.refresh(carrierVisit);
        // Loads unit 1 onto the vessel at slot 070282 with door FWD, using a shift-on-board move
        // info.
        getUnitManager().loadUnitToOutboundVisit(data.getUfv1(), carrierVisit, info, "070282", "FWD");
        endHibernate();

        // check qc work queue got inserted in QC_WORK_QUEUE_STATUS
        this.getAutoDbEciTestMethods().assertNonEmptyResult("select * from QC_WORK_QUEUE_STATUS",
                MAX_WAIT_MILLS);

        // update move kind of both WIs
        startHibernateAtYard1111();
        WorkInstruction wi1 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, data.getCarryWi1Gkey());
        WorkInstruction wi2 = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, data.getCarryWi2Gkey());
        // Both WIs become ShiftOnBoard; the row must show move kind SHOB and next QC location type
        // VESSEL.
        wi1.updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
        wi2.updateWiMoveKind(WiMoveKindEnum.ShiftOnBoard);
        endHibernate();
        // check next qc loc type field in WORK_INSTRUCTION_STATUS table is set to Vessel
        String sqlFetchUnderwayNextAtTruckWisForWi1Ref =
                String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) " +
                        "and MOVE_KIND = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'", data.getCarryWi1Gkey(), "SHOB",
                        "VESSEL");
        this.getAutoDbEciTestMethods().assertNonEmptyResult(
                sqlFetchUnderwayNextAtTruckWisForWi1Ref, MAX_WAIT_MILLS);
    }

    /**
     * Checks that the next qc loc type of a discharge WI onto an AGV stays AGV while the WI
     * goes from planned to carry complete at a yard position and then to put underway.
     * @throws BizViolation
     */
    public void testContainerNextQcLocType() throws BizViolation, InterruptedException {
        // if ECI is not enabled then quit.
        if (isTestSkippedBecauseEciNotEnabled()) return;
        // load base vessel data
        startHibernateWithUser(getEciUserContext());
        BasicVesselDschJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        // Reset under the ECI user context; the WI starts PLANNED with next QC location type AGV.
        testData.reset();

        Serializable wiGkey = testData.getCarryWiGkey();
        // check container_next_qc_loc_type in WORK_INSTRUCTION_STATUS for the planned WI
        endHibernate();
        String wiSqlTemplate = "select container_next_qc_loc_type from work_instruction_status " +
                "where container_wi_ref = '%s'  and move_stage='%s' and container_next_qc_loc_type='%s'";
        String wiSqlStatement = String.format(
                wiSqlTemplate, wiGkey, "PLANNED", "AGV");
        Collection result1List = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement, MAX_WAIT_MILLS);
        assertNotNull("result1List is null", result1List);
        assertTrue("result1List size is not 1", result1List.size() == 1);

        // create a wheeled heap block and set the WI to carry complete at a position in it
        startHibernateAtYard1111();
        String heapBlockCode = "170824";
        // Creates or finds heap block 170824 and makes it a wheeled heap, then builds a 40 ft
        // position in row A of it.
        NonStackBlock heap = YardTestUtils.findOrCreateHeapBlock(heapBlockCode);
        heap.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.WHEELED_HEAP);
        LocPosition locPosition = LocPosition.
                createYardPosition(Preconditions.checkNotNull(ContextHelper.getThreadYard()), "170824", "A", EquipBasicLengthEnum.BASIC40, true);
        WorkInstruction workInstruction = testData.getCarryWi();
        // CARRY_COMPLETE at the wheeled heap position, with EMT now, must keep AGV as the next QC
        // location type.
        workInstruction.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        workInstruction.setFieldValue(MovesField.WI_POSITION, locPosition);
        workInstruction.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();
        // check container_next_qc_loc_type in WORK_INSTRUCTION_STATUS is updated correctly yard location is edited
        String wiSqlStatement1 = String.format(
                wiSqlTemplate, wiGkey, "CARRY_COMPLETE", "AGV");
        Collection result2 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement1, MAX_WAIT_MILLS);
        assertNotNull("results2 is null", result2);
        assertTrue("results2 size is not 1", result2.size() == 1);

        // check container_next_qc_loc_type in WORK_INSTRUCTION_STATUS is updated correctly when work instruction status is
        // updated
        startHibernateAtYard1111();
        WorkInstruction workInstruction1 = testData.getCarryWi();
        // PUT_UNDERWAY must keep AGV as well.
        workInstruction1.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        workInstruction1.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();
        String wiSqlStatement2 = String.format(
                wiSqlTemplate, wiGkey, "PUT_UNDERWAY", "AGV");
        Collection result3 = getAutoDbEciTestMethods().waitForQueryResult(wiSqlStatement2, MAX_WAIT_MILLS);
        assertNotNull("result3 is null", result3);
        assertTrue("result3 size is not 1", result3.size() == 1);
    }
    // Reports the begin and end of each test from setUp and tearDown.
    private final CodeTimer _codeTimer = new CodeTimer(LOGGER);
    // True only after setUp finds ECI initialized; tearDown clears it, and
    // isTestSkippedBecauseEciNotEnabled reads it.
    private boolean _isInitialized;
    // Activated in setUp; tearDown deactivates it and removes its callback.
    private MuleTestComponent _eventBusTestComponent;
    // Test components registered by registerWiCompletionCallback; tearDown deactivates each one.
    private final Collection<MuleTestComponent> _testComponents = new LinkedList<MuleTestComponent>();
    // Names of flow filters switched off during a test; tearDown switches each back on. The list
    // keeps duplicates if a filter is added twice.
    private final Collection<String> _flowFilters = new LinkedList<String>();

    public void testContainerQcLocTypeForTruckAtQc() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }

        final BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        startHibernateAtYard1111();
        // Load data with the carry WI gkey stored in _wiGkey.
        data.initYardAndChes();
        data.initUnits();
        _wiGkey = data.getCarryWiGkey();

        endHibernate();

        // Case 1: check TRUCK_AT_QC
        startHibernateAtYard1111();
        // CHE 123 is found or created for the thread yard; the later cases look it up by the same
        // id, so all three cases act on one CHE.
        final Che itvChe = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        assertNotNull("itvChe is null", itvChe);
        itvChe.setCheKindEnum(CheKindEnum.ITV);
        itvChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTODROPCNTR);
        // ITV at job step ATSHIPTODROPCNTR with a SENDING ITV_DELIVER assignment must give
        // TRUCK_AT_QC.
        final WorkAssignment workAssignment = WorkAssignment.create(itvChe, WaStatusEnum.SENDING, WaMovePurposeEnum.ITV_DELIVER);
        WorkInstruction wi;
        wi = data.getCarryWi();
        wi.updateWiItvWorkAssignment(workAssignment);
        endHibernate();

        final AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        autodbEciTestMethods.assertNonEmptyResult("select * from qc_work_queue_status", MAX_WAIT_MILLS);

        final String sqlStatement = "select * from work_instruction_status where container_wi_ref = '%s' and container_qc_loc_type = '%s'";
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, _wiGkey, "TRUCK_AT_QC"), MAX_WAIT_MILLS);

        // Case 2: check truck
        startHibernateAtYard1111();
        wi = data.getCarryWi();
        // CARRY_UNDERWAY with job step TOSHIPTODROPCNTR must give TRUCK.
        wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
        final Che itvChe1 = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        itvChe1.setCheJobStepStateEnum(CheJobStepStateEnum.TOSHIPTODROPCNTR);
        endHibernate();
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, _wiGkey, "TRUCK"), MAX_WAIT_MILLS);

        // Case 3 check AGV
        startHibernateAtYard1111();
        final Che che = Che.findOrCreateChe(123L, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        // Changing the CHE kind to AGV and moving to PUT_UNDERWAY must give AGV.
        che.setCheKindEnum(CheKindEnum.AGV);
        _hibernateApi.save(che);

        wi = data.getCarryWi();
        wi.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);
        _hibernateApi.save(wi);
        endHibernate();
        autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStatement, _wiGkey, "AGV"), MAX_WAIT_MILLS);
    }

    public void testWiIsMovedFromActiveWqToInactiveWq() throws BizViolation, InterruptedException {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }

        _dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
        // Active queue and PLANNED stage from the helper.
        resetDataForVslDisc(true, null, WiMoveStageEnum.PLANNED);

        startHibernateAtYard1111();
        // The WI is moved to a queue named "activeWq" first, in its own session.
        WorkQueue activeWq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), ("activeWq"));
        WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
        wi.updateWiWorkQueue(activeWq);
        _hibernateApi.save(activeWq);
        endHibernate();

        startHibernateAtYard1111();
        //move the WI to an inactive work queue
        WorkQueue inactiveWq = WorkQueue.findOrCreateWorkQueue(Preconditions.checkNotNull(ContextHelper.getThreadYard()).getYrdGkey(), "inActiveWq");
        inactiveWq.setActive(false);
        WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataVslDsch.getCarryWi1Gkey());
        wi1.updateWiWorkQueue(inactiveWq);
        wi1.setFieldValue(MovesField.WI_WQ_PKEY, inactiveWq.getWqPkey());
        _hibernateApi.save(wi1);
        // The AutoDb id of the inactive queue is what WORK_QUEUE must hold afterwards.
        String autodbInactiveWqName = AutoDbWqId.of(inactiveWq).toString();
        endHibernate();
        String sqlForWiHasInactiveWq = String.format("select * from work_instruction_status where CONTAINER_WI_REF = '%s' and work_queue='%s'",
                _dataVslDsch.getCarryWi1Gkey(), autodbInactiveWqName);
        getAutoDbEciTestMethods().assertNonEmptyResult(sqlForWiHasInactiveWq, MAX_WAIT_MILLS);
    }

    public void testWiDoorDirOnCarrierWithGenCarrier() throws BizViolation {
        if (isTestSkippedBecauseEciNotEnabled()) {
            return;
        }

        BasicVesselLoadJobTestData vesselLoadJobTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();


        startHibernateAtYard1111();
        vesselLoadJobTestData.reset();
        endHibernate();

        startHibernateAtYard1111();
        UnitFacilityVisit ufv = vesselLoadJobTestData.getUfv();
        assertNotNull("ufv is null", ufv);
        // The UFV's intended outbound visit becomes the generic carrier visit of the thread
        // complex.
        CarrierVisit carrierVisit = CarrierVisit.getGenericCarrierVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
        assertNotNull("carrierVisit is null",carrierVisit);
        vesselLoadJobTestData.getUfv().setFieldValue(UnitField.UFV_INTENDED_OB_CV, carrierVisit);
        endHibernate();

        //update emt which will trigger automation flow
        startHibernateAtYard1111();
        WorkInstruction wi = vesselLoadJobTestData.getCarryWi();
        // Only the EMT changes; that update is what starts the status flow.
        wi.setEstimatedMoveTime(ArgoUtils.timeNow());
        endHibernate();

        // With the generic carrier as intended outbound visit, the door direction on carrier must
        // read LOWBOLLARD.
        getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'",
                vesselLoadJobTestData.getUnitId(), "LOWBOLLARD"), MAX_WAIT_MILLS);


    }

    @Override
    protected void setUp() throws Exception {
        // super.setUp runs first; if ECI is not initialized the method returns and _isInitialized
        // stays false, so every test skips.
        super.setUp();
        _codeTimer.report("BEGIN test: " + getName());

        if (!isEciInitialized()) {
            return;
        }
        _isInitialized = true;
        // Loads code extensions and yard model 40286, then clears the N4 work tables.
        ControlTestUtils.loadSystemProvidedCodeExtensions();
        changeModelForYard1111("40286");

        // delete all work instructions, work queues, drive instructions and work assignments
        deleteN4Tables();

        //activate the event bus test component
        _eventBusTestComponent = EventBusTestUtils.getTestComponent();
        // Activates the event bus test component and turns the scheduled refresh filter on.
        _eventBusTestComponent.setActive(true);
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState("updateQcWqStatusTableSchedulerFlowFilter", true);

        // Turns event distribution back on in case an earlier test turned it off.
        EventBusTestUtils.setEventDistribution(true);
    }

    @Override
    protected void tearDown() throws Exception {
        // Cleared first so nothing else in this instance runs as initialized after tearDown
        // starts.
        _isInitialized = false;
        _codeTimer.report("END test: " + getName());

        // Null when setUp returned before the event bus step.
        if (_eventBusTestComponent != null) {
            _eventBusTestComponent.setActive(false);
            _eventBusTestComponent.setEventCallback(null);
        }
        // The finally block restores event distribution, test components and flow filters even if
        // super.tearDown throws.
        try {
            super.tearDown();
        } finally {
            EventBusTestUtils.setEventDistribution(true);
            for (MuleTestComponent muleTestComponent : _testComponents) {
                muleTestComponent.setActive(false);
            }
            for (String flowFilterName : _flowFilters) {
                AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState(flowFilterName, true);
            }
        }
    }

    // Switches the scheduled refresh filter off and records its name so tearDown switches it back
    // on.
    private void disableQcWqRefreshBackgroundJobAutoScheduling() {
        LogUtils.forceLogAtInfo(LOGGER, "disabling background job");
        AutoDbEcsTestMethods.setAutoDbFlowFilterActivationState("updateQcWqStatusTableSchedulerFlowFilter", false);
        _flowFilters.add("updateQcWqStatusTableSchedulerFlowFilter");

    }

    private void assertWisUpdTsStaysAt(@NotNull final Serializable inWiGkey, @NotNull final Timestamp inWisMsCarryTs) {
        // Returns true when the UPDATED value in the result differs from the expected timestamp.
        final Predicate<List> wisUpdChangedPredicate = new Predicate<List>() {

            @Override
            public boolean apply(@Nullable List inList) {
                final Timestamp wisUpdTs = getWisUpdateTsFromRs(inList);
                LogUtils.forceLogAtInfo(LOGGER, String.format("assert((%s) == (%s))", inWisMsCarryTs, wisUpdTs));
                return !(inWisMsCarryTs.equals(wisUpdTs));
            }
        };
        // waitForQueryResult gets this predicate and the wait limit; the result it returns is
        // tested again, and the test fails if that result shows a changed UPDATED value.
        final List<?> wisUpdChangedRs = getAutoDbEciTestMethods().waitForQueryResult(String.format("select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'", inWiGkey),
                MAX_WAIT_MILLS, wisUpdChangedPredicate);
        assertFalse("WI_STATUS entry's 'UPDATED' value was unexpectedly changed after an WI EMT update", wisUpdChangedPredicate.apply(wisUpdChangedRs));
    }

    @NotNull
    private WorkInstruction getWi(@NotNull final Serializable inWiGkey) {
        // Needs an open session; a missing WI ends the test with a message naming the gkey.
        return Preconditions.checkNotNull((WorkInstruction) _hibernateApi.get(WorkInstruction.class, inWiGkey),
                "can't get WI(%s)", inWiGkey);
    }

    // Opens and ends its own session, so the EMT change is written before the caller polls.
    private void setWiEmt(@NotNull final Serializable inWiGkey, @NotNull final Date inNewEmtDate) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("update WI(%s) EMT to(%s)", inWiGkey, inNewEmtDate));
        startHibernateAtYard1111();
        getWi(inWiGkey).setEstimatedMoveTime(inNewEmtDate);
        endHibernate();
    }

    // Opens and ends its own session, like setWiEmt.
    private void updateWiMoveStage(@NotNull final Serializable inWiGkey, @NotNull final WiMoveStageEnum inWiMoveStageEnum) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("update WI(%s) move stage to(%s)", inWiGkey, inWiMoveStageEnum));
        startHibernateAtYard1111();
        getWi(inWiGkey).updateWiMoveStage(inWiMoveStageEnum);
        endHibernate();
    }

    @NotNull
    private Timestamp getWisUpdateTsFromSql(@NotNull String inWisMsCarrySql) {
        LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for WI record update using(%s)", inWisMsCarrySql));
        // Waits until the query returns a row, then reads UPDATED from it.
        return getWisUpdateTsFromRs(getAutoDbEciTestMethods().awaitNonEmptyResult(inWisMsCarrySql, MAX_WAIT_MILLS));
    }

    @NotNull
    private Timestamp getWisUpdateTsFromRs(@Nullable Collection<Map<String, Object>> inWisMsCarryRs) {
        // Coerces the UPDATED column to a Timestamp; a null result set or a missing value throws
        // NullPointerException with the message given here.
        return (Timestamp) Preconditions.checkNotNull(
                getAutoDbEciTestMethods().getDatabaseHelper().getCoercedScalarFromResultSet(Timestamp.class,
                        "UPDATED", Preconditions.checkNotNull(inWisMsCarryRs, "no result set provided")),
                "can't get %s from %s", "UPDATED", inWisMsCarryRs);
    }

    private void assertSqlProducesExactlyOneRecord(@NotNull final String inSqlWhichShouldReturnOneRecord) {
        // Any count but 1 fails, so both an empty result and duplicate rows fail the test.
        if (getAutoDbEciTestMethods().awaitNonEmptyResult(inSqlWhichShouldReturnOneRecord, MAX_WAIT_MILLS).size() != 1) {
            fail(String.format("sql(%s) did not produce 1 record as expected", inSqlWhichShouldReturnOneRecord));
        }
    }

    private void deleteN4Tables() {
        // Deletes WIs, queues, drive instructions and work assignments in its own session; every
        // caller invokes it between sessions.
        startHibernateAtYard1111();
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("DriveInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkAssignment"));
        endHibernate();

    }

    private void purgeUnitAndWI() {
        startHibernateAtYard1111();
        // These five ids match CNTR1 to CNTR5; all WIs are deleted after the units.
        ControlTestUtils.purgeUnit("06UH000001");
        ControlTestUtils.purgeUnit("06UH000002");
        ControlTestUtils.purgeUnit("06UH000004");
        ControlTestUtils.purgeUnit("06UH000005");
        ControlTestUtils.purgeUnit("06UH000007");
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        endHibernate();
    }

    private void assertAutoDbData(@NotNull String moveStage, @NotNull Serializable... inGkeys) {
        // Needs at least two keys, since the second is read without a length check; every call
        // passes two to four.
        String sql = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

        // WI1's lift and carry references are the baseline for all comparisons.
        List wi1List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[0], moveStage), MAX_WAIT_MILLS);
        assertFalse("timeout", wi1List.isEmpty());
        /*get first record*/
        Map map1 = (Map) wi1List.get(0);
        Number liftReference1 = (Number) map1.get("lift_reference");
        Number carryReference1 = (Number) map1.get("carry_reference");

        // The second WI must match WI1 in both references, e.g. a twin pair.
        if (inGkeys[1] != null) {
            List wi2List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[1], moveStage), MAX_WAIT_MILLS);
            assertFalse("timeout", wi2List.isEmpty());

            Map map2 = (Map) wi2List.get(0);
            Number liftReference2 = (Number) map2.get("lift_reference");
            Number carryReference2 = (Number) map2.get("carry_reference");

            assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference2), liftReference1, liftReference2);
            assertEquals(String.format("carry references(%s ,%s) are different", carryReference1, carryReference2), carryReference1, carryReference2);

        }

        Number carryReference3 = null;
        // A third key is compared only on lift reference; its carry reference becomes the baseline
        // for the fourth.
        if (inGkeys.length > 2 && inGkeys[2] != null) {
            List wi3List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[2], moveStage), MAX_WAIT_MILLS);
            /*get third record*/
            Map map3 = (Map) wi3List.get(0);
            Number liftReference3 = (Number) map3.get("lift_reference");
            carryReference3 = (Number) map3.get("carry_reference");
            assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference3), liftReference1, liftReference3);
        }

        // With four keys, the fourth must match WI1's lift reference and the third's carry
        // reference; for the quad that gives pairs 1-2 and 3-4.
        if (inGkeys.length == 4 && inGkeys[3] != null) {
            List wi4List = autodbEciTestMethods.awaitNonEmptyResult(String.format(sql, inGkeys[3], moveStage), MAX_WAIT_MILLS);
            Map map4 = (Map) wi4List.get(0);
            Number liftReference4 = (Number) map4.get("lift_reference");
            Number carryReference4 = (Number) map4.get("carry_reference");
            assertEquals(String.format("lift references(%s , %s) are different", liftReference1, liftReference4), liftReference1, liftReference4);
            assertEquals(String.format("carry references(%s , %s) are different", carryReference3, carryReference4), carryReference3, carryReference4);
        }


    }

    @NotNull
    private WorkInstruction createTestWorkInstruction(@NotNull final WorkQueue inWq, @NotNull final UnitFacilityVisit inUfv,
                                                      @NotNull final WiMoveKindEnum inMoveKindEnum, boolean inIsInsertIntoWiStatus) {
        // Needs an open session with a thread yard; the Java assert checks that only when
        // assertions are enabled.
        Yard threadYard = ContextHelper.getThreadYard();
        assert threadYard != null;
        // Always PLANNED with no position, on the unit's yard visit in the thread yard.
        final WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(threadYard), inWq, inMoveKindEnum,
                WiMoveStageEnum.PLANNED, (LocPosition) null);
        wi.setEstimatedMoveTime(new Date());
        // Flushes so the WI is written within the session before a seed row is sent for its gkey.
        _hibernateApi.flush();
        // When true, a seed row with the fixed values of insertARecordIntoWisForRefId is written
        // for the WI.
        if (inIsInsertIntoWiStatus) {
            insertARecordIntoWisForRefId(String.valueOf(wi.getWiGkey()));
        }
        return wi;
    }

    private void waitAndAssertForAutoDbData(@NotNull final Serializable inWiGkeyForAgv, @NotNull final Serializable inWiGkeyForAsc) {
        AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
        // %1$s reuses the one gkey for both AGV ref columns, so either twin slot matches.
        String sqlAgvOrdersForWiRef = String.format("select * from AGV_ORDERS where CONTAINER_WI_REF_1 = '%1$s' or CONTAINER_WI_REF_2 = '%1$s'", inWiGkeyForAgv);
        autodbEciTestMethods.assertNonEmptyResult(sqlAgvOrdersForWiRef, MAX_WAIT_MILLS);

        String sqlAscOrdersForWiRef = String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s'", inWiGkeyForAsc);
        autodbEciTestMethods.assertNonEmptyResult(sqlAscOrdersForWiRef, MAX_WAIT_MILLS);
    }

    @NotNull
    private BasicInterBlockTwinJobTestData resetSetup() throws BizViolation {
        // Optimization solutions and workflow rule artifacts are loaded before dataSet and the
        // twin data reset.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();
        dataSet();

        startHibernateWithUser(getEciUserContext());
        // Reset under the ECI user context; the returned bean supplies WIs, CHEs and yard visits
        // to the caller.
        final BasicInterBlockTwinJobTestData data = BasicInterBlockTwinJobTestData.getInterBlockTwinLoadJobTestData();
        data.reset();
        endHibernate();
        return data;
    }
  // <editor-fold defaultstate="collapsed" desc="## STATIC SECTION">
  private static final Long FORE_BOLLARD_OFFSET_STARBOARD = 53L;
  // Starboard uses the portside offsets with fore and aft swapped: fore 53 and aft -25.
  private static final Long AFT_BOLLARD_OFFSET_STARBOARD = -25L;
  // </editor-fold>

  @NotNull
  private static LocPosition convertToLocPosition(@NotNull String inWiToPosition) {
    // Needs an open session with a user context; the string is read as a 20 ft position.
    EciPosition wiNewToPosition = new EciPosition((UserContext) Preconditions.checkNotNull(ContextHelper.getThreadUserContext()), inWiToPosition, EquipBasicLengthEnum.BASIC20, null, null);
    assertNotNull(wiNewToPosition);
    return wiNewToPosition.getLocPosition();
  }

  @SuppressWarnings("SameReturnValue")
  private boolean isTestSkippedBecauseEciNotEnabled() {
    // The skip rests only on _isInitialized, which setUp sets when ECI is initialized.
    if (!_isInitialized) {
      LogUtils.forceLogAtInfo(LOGGER, "test not initialized; skipping");
      return true;
    }
    return false;
  }

  private void updateWorkInstructionForLiftRef(@NotNull Serializable inWiGkey, double inWiMoveNumber, int inWiSeq, @NotNull TwinWithEnum inWiTwinWith, boolean inIsTandemWithNext, boolean inIsTandemWithPrevious, boolean inTwinIntendedFetch, @NotNull WiMoveStageEnum inWiMoveStageEnum) {
    // Sets move number, sequence, twin and tandem flags, intended fetch and stage directly as
    // fields, then saves and flushes in the caller's session.
    Entity wi = (Entity) _hibernateApi.load(WorkInstruction.class, inWiGkey);
    wi.setFieldValue(MovesField.WI_MOVE_NUMBER, inWiMoveNumber);
    wi.setFieldValue(MovesField.WI_SEQUENCE, inWiSeq);
    wi.setFieldValue(MovesField.WI_TWIN_WITH, inWiTwinWith);
    wi.setFieldValue(MovesField.WI_IS_TANDEM_WITH_NEXT, inIsTandemWithNext);
    wi.setFieldValue(MovesField.WI_IS_TANDEM_WITH_PREVIOUS, inIsTandemWithPrevious);
    wi.setFieldValue(MovesField.WI_TWIN_INTENDED_FETCH, inTwinIntendedFetch);
    wi.setFieldValue(MovesField.WI_MOVE_STAGE, inWiMoveStageEnum);
    _hibernateApi.save(wi);
    _hibernateApi.flush();
  }

  private static UnitFacilityVisit createUnitFacilityVisit(@NotNull String inContainerId, @NotNull String inEqTypeId) throws BizViolation {
    // Needs an open session with a thread facility; the unit is created with vessel visit CLAD01
    // and the complex's generic truck visit as its carrier visits.
    final Container ctr1 = Container.findOrCreateContainer(inContainerId, inEqTypeId, DataSourceEnum.TESTING);
    Facility facility = ContextHelper.getThreadFacility();
    assertNotNull("facility is null", facility);
    CarrierVisit cv = CarrierVisit.findOrCreateVesselVisit(facility, "CLAD01");
    UnitFacilityVisit ufv = getUnitManager().createContainerizedUnit(null,
            facility,
            CarrierVisit.getGenericTruckVisit(facility.getFcyComplex()),
            cv,
            ctr1,
            null,
            null,
            null);
    assertNotNull("ufv is null", ufv);

    // Rectify UFV
    RectifyParms parms = new RectifyParms();
    // Rectified to S40_YARD at slot M60363.1, the same cell as CAN_BLOCK_1_CELL_POS.
    parms.setUfvTransitState(UfvTransitStateEnum.S40_YARD);
    parms.setSlot("M60363.1");
    getUnitManager().rectifyUfv(ufv, parms);
    return ufv;
  }

  private void insertARecordIntoWisForRefId(@NotNull String inContainerWiRef) {
// @formatter:off
    final EciMessageMutator eciMessageMutator = new EciMessageMutator("work_instruction_status")
            .setEciMessageField("eciAdapterId", getAutoDbEciAdapterId())
            .setEciMessageField("CONTAINERID", "TEST0000012")
            .setEciMessageField("CONTAINERWIREF", inContainerWiRef)
            .setEciMessageField("CONTAINERLENGTHCM", "606")
            .setEciMessageField("CONTAINERHEIGHTCM", "259")
            .setEciMessageField("CONTAINERWEIGHTKG", "2250")
            .setEciMessageField("CONTAINERISO", "2200")
            .setEciMessageField("ISTANK", "NO")
            .setEciMessageField("RACKSUITABLE", "YES")
            .setEciMessageField("HOLD", "NONE")
            .setEciMessageField("ORDERSEQ", 1L)
            .setEciMessageField("MOVEKIND", "LOAD")
            .setEciMessageField("MOVESTAGE", "FETCH_UNDERWAY")
            .setEciMessageField("CONTAINERSTOWFACTOR", "CONTAINER_STOW_FACTOR field updated to 60 characters from 25")
            .setEciMessageField("CONTAINERWEIGHTMARGINKG", "2000")
            .setEciMessageField("LOGICALPREDECESSOR", "TEST0000011")
            .setEciMessageField("PHYSICALPREDECESSOR", "TEST0000013")
            .setEciMessageField("WIS_ORIGINCARRIERSLOT", "0")
            .setEciMessageField("CARRYREFERENCE", Long.MAX_VALUE)
            .setEciMessageField("LIFTREFERENCE", Long.MAX_VALUE)
            .setEciMessageField("WORKQUEUE", "CLAD-load-02A")
            .setEciMessageField("POINTOFWORK", "QC101")
            .setEciMessageField("RELATIVEPOSITIONONCARRIER", "NA")
            .setEciMessageField("WIS_DESTINATIONCARRIERSLOT", "CLAD01_R01.02.82")
            .setEciMessageField("CONTAINERORIENTATIONONCARRIER", "HIGHBOLLARD")
            .setEciMessageField("WIS_CONTAINERQCLOCTYPE", "AGV")
            .setEciMessageField("WIS_CONTAINERNEXTQCLOCTYPE", "Vessel")
            .setEciMessageField("WIS_HASTOPRAILS", "UNKNOWN")
            .setEciMessageField("WIS_HASBOTTOMRAILS", "UNKNOWN")
            .setEciMessageField("OFFSETTOBAYCENTERCM", "0")
            ;
// @formatter:on

    final Map<String, Object> eciMessage = eciMessageMutator.getEciMessage();
    // Sent synchronously to the jdbc endpoint, so the row is written when this returns;
    // testLoadAutoDbEciWIData reads these exact values back.
    final Object eciMessageDeliveryResult = ((IESBClient) Roastery.getBean("esbClient")).sendSynchronousNotification(EsbConfigurationTypeEnum.CONTROL, "jdbc://updateWiStatusRecordStmtKey", eciMessage);
    // The delivery result is logged only at debug level.
    if (LOGGER.isDebugEnabled())
      LOGGER.debug(String.format("return(%s) from delivery of(%s) to(%s)", eciMessageDeliveryResult, eciMessage, "jdbc://updateWiStatusRecordStmtKey"));
  }

  private void updateWiEstMoveTime(int inMinute, WiMoveStageEnum inWiMoveStageEnum) {
    // Opens and ends its own session, so callers must use it between sessions.
    startHibernateAtYard1111();

    // Update carry WI with estmovetime and WIstate
    final WorkInstruction wi = _dataVslLoad.getCarryWi1();
    _wiGkey = wi.getWiGkey();
    wi.updateWiMoveStage(inWiMoveStageEnum);

    Calendar calendar = Calendar.getInstance();
    // inMinute is added to now: -1300 gives an EMT 1300 minutes (21 h 40 min) in the past, 30
    // gives one 30 minutes ahead.
    calendar.add(Calendar.MINUTE, inMinute);
    Date estMoveTime = calendar.getTime();
    wi.setEstimatedMoveTime(estMoveTime);

    endHibernate();
  }

  private void dataSet() throws BizViolation {
    // Creates the twin load data if needed and resets it in its own session.
    if (_dataVslLoad == null)
      _dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

    startHibernateAtYard1111();
    _dataVslLoad.reset();
    endHibernate();
  }

  @NotNull
  private List findWiRecords(@NotNull Serializable inWiGkey) throws BizFailure {
    LOGGER.info("select WORK_INSTRUCTION_STATUS table");
    // The gkey goes into the IN list unquoted; the await returns once at least one row exists.
    return getAutoDbEciTestMethods().awaitNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)", inWiGkey), MAX_WAIT_MILLS);
  }

  private void assertAscOrdersRecordLocation(@NotNull String inWiGkey, @NotNull String inPosition) {
    // Matches on WI ref and PLANNED_DESTINATION together.
    getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from ASC_ORDERS where CONTAINER_WI_REF = '%s' and PLANNED_DESTINATION = '%s'", inWiGkey, inPosition), MAX_WAIT_MILLS);
  }

  private void assertAgvOrdersRecordLocation(@NotNull String inAgvWiGkey, @NotNull String inPosition, boolean inRecordMustExistFlag) {
    // The same gkey fills both ref columns, so the row matches whichever twin slot holds the WI.
    String sqlAgvOrdersForWiRefAndDest = String.format("select * from AGV_ORDERS where (CONTAINER_WI_REF_1 = '%s' or CONTAINER_WI_REF_2 = '%s') and PLANNED_DESTINATION = '%s'", inAgvWiGkey, inAgvWiGkey, inPosition);
    // true waits for the row; false waits the full limit for its absence.
    if (inRecordMustExistFlag) {
      getAutoDbEciTestMethods().assertNonEmptyResult(sqlAgvOrdersForWiRefAndDest, MAX_WAIT_MILLS);
    }
    else {
      getAutoDbEciTestMethods().assertEmptyResult(sqlAgvOrdersForWiRefAndDest, MAX_WAIT_MILLS);
    }
  }

  private void resetDataForYard() throws BizViolation {
    startHibernateWithUser(getEciUserContext());
    // Reset under the ECI user context; a work assignment with pkey 1 for the carry CHE is created
    // in the thread yard.
    _dataInterBlockTestData = BasicInterBlockJobAltTestData.getTestData();

    // 1) Reset data.
    _dataInterBlockTestData.reset();

    // 1.1) Add CHE work assignment.
    WorkAssignment workAssignment = new WorkAssignment();
    workAssignment.setWorkassignmentPkey(1L);
    Yard yard = ContextHelper.getThreadYard();
    assertNotNull("yard is null", yard);
    workAssignment.setWorkassignmentYard(yard);
    workAssignment.updateWorkassignmentChe(_dataInterBlockTestData.getCarryChe());
    _hibernateApi.save(workAssignment);

    // 1.2) Add work assignment to WI.
    endHibernate();
    // The assignment is attached to the carry WI in a second, yard-scope session.
    startHibernateAtYard1111();

    WorkInstruction workInstruction = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _dataInterBlockTestData.getCarryWiGkey());
    workInstruction.updateWiCheWorkAssignment(workAssignment);
    endHibernate();

    // _wiGkey is set to the carry WI's gkey for the tests' queries.
    _wiGkey = _dataInterBlockTestData.getCarryWiGkey();
  }

  private void resetDataForVslDisc(boolean inWqActive, @Nullable WqTypeEnum inWqTypeEnum, @NotNull WiMoveStageEnum inWiMoveStageEnum) throws BizViolation {
    startHibernateWithUser(getEciUserContext());
    _dataVslDsch.reset();
    endHibernate();
    // Waits until exactly one WI, carry WI1, is reflected in AutoDb before changing it.
    getAutoDbEciTestMethods().assertNumberOfWisReflectedInAutoDb(1, MAX_WAIT_MILLS, _dataVslDsch.getCarryWi1Gkey());

    startHibernateWithUser(getEciUserContext());
    // update carry WI with estmovetime and WIstate
    WorkInstruction wi = _dataVslDsch.getCarryWi1();
    _wiGkey = wi.getWiGkey();

    // update WQ active state
    WorkQueue dschWq = wi.getWiWorkQueue();
    // Sets the queue's active flag from the argument, sets the stage, and changes the queue type
    // only when one is given.
    dschWq.setActive(inWqActive);

    // update WI move stage
    wi.updateWiMoveStage(inWiMoveStageEnum);

    if (inWqTypeEnum != null)
      dschWq.updateWqType(inWqTypeEnum);

    Calendar calendar = Calendar.getInstance();
    // EMT two hours ahead of now.
    calendar.add(Calendar.HOUR, 2);
    Date estMoveTime = calendar.getTime();
    wi.setEstimatedMoveTime(estMoveTime);

    endHibernate();
  }

  private void resetDataForVslLoad() throws BizViolation {
    // Resets data, then puts carry WI1 in FETCH_UNDERWAY with an EMT 1300 minutes in the past.
    dataSet();

    //pickup time is -1300
    updateWiEstMoveTime(-1300, WiMoveStageEnum.FETCH_UNDERWAY);

    startHibernateAtYard1111();
    WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
    // Both carry WIs get door AFT.
    wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);

    WorkInstruction wi2 = _dataVslLoad.getCarryWi2();
    wi2.updateWiDoorDirection(DoorDirectionEnum.AFT);

    // The predecessor takes WI2's move number plus 1.0 and sequence plus 1 on the same queue, e.g.
    // move 2.0 and sequence 2 give 3.0 and 3.
    WorkInstruction wiPhysicalPredecessor = WorkInstruction.createWorkInstruction(wi2.getWiUyv(), wi2.getWiMoveNumber().doubleValue() + 1.0, wi2.getWiWorkQueue(), wi2.getWiSequence().intValue() + 1);
    _hibernateApi.save(wiPhysicalPredecessor);
    wiPhysicalPredecessor.updateWiPosition(wi2.getWiPosition());
    wiPhysicalPredecessor.updateWiDoorDirection(DoorDirectionEnum.AFT);

    // A tier of 3 on WI2 gives tier 2 to the predecessor; a null tier leaves it unset.
    Long tier = (Long) wi2.getField(MovesCompoundField.WI_POS_TIER);
    if (null != tier) {
      wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_TIER, tier - 1L);
    }
    // Position gkey, bin, yard visit and EMT are copied from WI2, so the predecessor sits at the
    // same place and time.
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_GKEY, wi2.getField(MovesCompoundField.WI_POS_GKEY));
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_POS_BIN, wi2.getField(MovesCompoundField.WI_POS_BIN));
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_UYV, wi2.getField(MovesCompoundField.WI_UYV));
    wiPhysicalPredecessor.setFieldValue(MovesCompoundField.WI_ESTIMATED_MOVE_TIME, wi2.getField(MovesCompoundField.WI_ESTIMATED_MOVE_TIME));

    this._wiPhysicalPredecessorGkey = wiPhysicalPredecessor.getWiGkey();
    endHibernate();
  }

  //** Start 3 Crane configuration **//
  /**
   * Setting Door Direction for LoadCarry WI1
   * Setting Door Direction of Carrier
   * BollardId - BM017, BM002 - Starboard side - ForeBollard=53, AftBollard=-25
   * HighBollard - BM002, LowBollard - BM017(vice-versa)
   * orientation = LOWBOLLARD;
   * orientation = HIGHBOLLARD;
   * doorDirection on WI = DoorDirectionEnum.AFT
   */
  public void testDoorDirectionOnCarrierForLoadMove() throws BizViolation {
    if (isTestSkippedBecauseEciNotEnabled()) return;
    // Clears the N4 work tables, resets the load data and sets carry WI1 to FETCH_UNDERWAY with an
    // EMT 30 minutes ahead.
    deleteN4Tables();
    dataSet();

    //pickup time is in 30 minutes
    updateWiEstMoveTime(30, WiMoveStageEnum.FETCH_UNDERWAY);

    startHibernateAtYard1111();
    //get the first Carry WI
    WorkInstruction wi1 = _dataVslLoad.getCarryWi1();
    _wiGkey = wi1.getWiGkey();
    // No tandem with next, and door AFT.
    wi1.updateWiIsTandemWithNext(false);
    wi1.updateWiDoorDirection(DoorDirectionEnum.AFT);
    UnitFacilityVisit ufv = wi1.getWiUfv();
    assertNotNull("unit facility visit is null", ufv);
    // Get carrier visit and vessel visit details.
    CarrierVisit cv = ufv.getUfvActualObCv();
    assertNotNull("carrier visit is null", cv);
    _vvd = VesselVisitDetails.resolveVvdFromCv(cv);
    assertNotNull("VesselVisitDetails is Null", _vvd);

    // Setup data for find Vessel Berthing Bollards
    VesselDataLayoutFor3C.create3cBerthsWithBollards();

    //3crane bollards and side
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM017", FORE_BOLLARD_OFFSET_STARBOARD, "BM002", AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);

    // Starboard with BM017 at offset 53 and BM002 at -25 gives LOWBOLLARD for a WI with door AFT.
    String doorDirectionW1 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
    assertNotNull("orientation is null", doorDirectionW1);
    assertEquals("LOWBOLLARD", doorDirectionW1);

    // Starboard with BM002 at -25 and BM017 at 53 gives HIGHBOLLARD.
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", AFT_BOLLARD_OFFSET_STARBOARD, "BM017", FORE_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);

    String doorDirectionW2 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi1);
    assertNotNull("orientation is null", doorDirectionW2);
    assertEquals("HIGHBOLLARD", doorDirectionW2);

    endHibernate();

    startHibernateAtYard1111();
    // The WI is loaded by gkey in a new session before the portside cases.
    WorkInstruction wi3 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, _wiGkey);

    // Portside with BM002 at -25 and BM017 at 53 gives HIGHBOLLARD.
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);

    String doorDirectionW3 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi3);
    assertNotNull("orientation is null", doorDirectionW3);
    assertEquals("HIGHBOLLARD", doorDirectionW3);

    // Portside with BM017 at 53 and BM002 at -25 gives LOWBOLLARD.
    ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2", "BM017", AFT_BOLLARD_OFFSET_PORTSIDE, "BM002", FORE_BOLLARD_OFFSET_PORTSIDE, BerthSideTypeEnum.PORTSIDE);

    String doorDirectionW4 = AutoDbWorkInstructionUtil.findDoorDirectionOnCarrierString(wi3);
    assertNotNull("orientation is null", doorDirectionW4);
    assertEquals("LOWBOLLARD", doorDirectionW4);

    endHibernate();
  }

  /**
   * Setting Door Direction for ShoB WI1
   * Door Direction is AFT
   */
  public void testDoorDirectionOnCarrierForShobMove() throws BizViolation {
    if (isTestSkippedBecauseEciNotEnabled()) return;
    // Shift-on-board variant: the unit arrives on and leaves on the same vessel visit.
    createBasicTestDataForVesselDischOrShobMove(false);

    startHibernateAtYard1111();

    WorkInstruction wi1 = InventoryTestUtils.createWorkInstruction(_uyv, _dischWq, WiMoveKindEnum.ShiftOnBoard, WiMoveStageEnum.PLANNED, _vesselPosition);
    // A WI between two slots of the same vessel must be created as ShiftOnBoard.
    assertEquals("From vessel to same vessel:", WiMoveKindEnum.ShiftOnBoard, wi1.getWiMoveKind());

    Serializable wiGkey = wi1.getPrimaryKey();

    // insert a record into WORK_INSTRUCTION_STATUS table.
    insertARecordIntoWisForRefId(wiGkey.toString());

    startHibernateAtYard1111();
    WorkInstruction wi = (WorkInstruction) Preconditions.checkNotNull(WorkInstruction.hydrate(wiGkey));
    wi.updateWiDoorDirection(DoorDirectionEnum.AFT);
    wi.updateWiMoveStage(WiMoveStageEnum.FETCH_UNDERWAY);

    endHibernate();
    // For a shift on board the door direction on carrier must read NA.
    getAutoDbEciTestMethods().assertNonEmptyResult(String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'", "KIRU1000001", "NA"), MAX_WAIT_MILLS);
  }
  //** End 3 Crane configuration **//

    private void createBasicTestDataForVesselDischOrShobMove(boolean inIsDisch) throws BizViolation {
        startHibernateAtYard1111();
        final String unitId = TESTDATA_UNITID_KIRU1000001;

        // Removes the test unit, EC events, all WIs and all work assignments before the vessel
        // data is built.
        ControlTestUtils.purgeUnit(unitId);
        ControlTestUtils.purgeAllEcEvents();
        ControlTestUtils.purgeAllWorkInstructions();
        ControlTestUtils.purgeAllWorkAssignments();

        endHibernate();

        startHibernateAtYard1111();

        VesselDataLayoutFor3C.create3cBerthsWithBollards();

        // Vessel visit SPRVV01 set to WORKING; saved and refreshed before its details are read.
        CarrierVisit cv = createTestVesselVisit(CV_ID, LINE_ID);
        assertNotNull("CarrierVisit not found", cv);
        cv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
        _hibernateApi.save(cv);
        _hibernateApi.refresh(cv);

        _vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("VesselVisitDetails not found", _vvd);

        Vessel vessel = _vvd.getVvdVessel();
        VesselClass vesselClass = VesselClass.findOrCreateVesselClass(VESSEL_CLASS_ID, VESSEL_CLASS_ID, VesselTypeEnum.CELL);
        assertNotNull("VesselClass not found", vesselClass);
        vessel.setFieldValue(VesselField.VES_VESSEL_CLASS, vesselClass);

        // Looked up again by id; the class must already have a bin model, which
        // testDoorDirectionOnCarrierForDischMove generates first.
        vesselClass = VesselClass.findVesselClassById(VESSEL_CLASS_ID);
        assertNotNull("VesselClass not found", vesselClass);
        assertNotNull("vesselClass.getVesclassBinModel() is null", vesselClass.getVesclassBinModel());

        _vvd = VesselVisitDetails.resolveVvdFromCv(cv);
        assertNotNull("VesselVisitDetails is Null", _vvd);
        // Default starboard berthing: fore BM017 at 53, aft BM002 at -25.
        ControlTestUtils.createVesselVisitBerthing(_vvd, "DS2",
                FORE_BOLLARD_NAME_STARBOARD, FORE_BOLLARD_OFFSET_STARBOARD, AFT_BOLLARD_NAME_STARBOARD, AFT_BOLLARD_OFFSET_STARBOARD, BerthSideTypeEnum.STARBOARD);
        // Create qc
        Che qcChe = ControlTestUtils.initQcChe(QC_ID, QC_TP);
        assertNotNull("Che not found", qcChe);
        Long cheId = qcChe.getCheId();

        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(cheId, Preconditions.checkNotNull(ContextHelper.getThreadYard()));
        // First set to origin slot 210404 with door AFT, for creating the work queue at the QC's
        // point of work.
        _vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_ORGPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
        _dischWq = ControlTestUtils.createWorkQueueForVesselVisit(cv, _vesselPosition, pow, false, 0L, false);
        endHibernate();

        startHibernateAtYard1111();

        UnitFacilityVisit ufv;

        // Discharge: the outbound visit is the generic truck visit, set WORKING; otherwise the
        // vessel visit is used both ways.
        if (inIsDisch) {
            CarrierVisit ovCv = CarrierVisit.getGenericTruckVisit(Preconditions.checkNotNull(ContextHelper.getThreadComplex()));
            assertNotNull("ovCv is null", ovCv);
            ovCv.setCvVisitPhase(CarrierVisitPhaseEnum.WORKING);
            _hibernateApi.save(ovCv);
            _hibernateApi.refresh(ovCv);
            ufv = InventoryTestUtils.makeUfv(unitId,
                    UfvTransitStateEnum.S20_INBOUND,
                    cv,
                    ovCv,
                    TESTDATA_ORGPOS_STRING);
            // Reset to destination slot 210402; the tests create their WIs at this position.
            _vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_DESTPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
        } else {
            ufv = InventoryTestUtils.makeUfv(unitId,
                    UfvTransitStateEnum.S20_INBOUND,
                    cv,
                    cv,
                    TESTDATA_ORGPOS_STRING);
            _vesselPosition = LocPosition.createVesselPosition(cv, TESTDATA_DESTPOS_STRING, DoorDirectionEnum.AFT.getKey(), true);
        }

        assertNotNull("ufv is null", ufv);
        Yard threadYard = ContextHelper.getThreadYard();
        assertNotNull("threadYard is null", threadYard);
        // The yard visit in the thread yard, used to create the tests' WIs.
        _uyv = ufv.getUyvForYard(threadYard);
        assertNotNull("_uyv is null", _uyv);

        endHibernate();
    }

    private void registerWiCompletionCallback(@NotNull String inTestComponent) {
        // Looks up the named Mule test component in the CONTROL configuration.
        final MuleTestComponent testComponent = EsbTestUtils.getTestComponent(EsbConfigurationTypeEnum.CONTROL, inTestComponent);

        EventCallback eventCallback = new EventCallback() {

            public void eventReceived(MuleEventContext inContext, Object inComponent) {
                // Deactivates itself first so the callback runs only once per registration.
                testComponent.setActive(false);

                // Completing the WIs
                String sqlWisForTwoRefIds = String.format("UPDATE WORK_INSTRUCTION_STATUS SET MOVE_STAGE='%s' WHERE CONTAINER_WI_REF =%s", "COMPLETE", _dataVslLoad.getCarryWi1Gkey());
                String triggeredMessage = String.format("WiCompletionCallback(%s)", inTestComponent);

                LogUtils.forceLogAtInfo(LOGGER, "begin " + triggeredMessage);
                getAutoDbEciTestMethods().getDatabaseHelper().execute(sqlWisForTwoRefIds);
                LogUtils.forceLogAtInfo(LOGGER, "end " + triggeredMessage);
            }
        };

        // Recorded so tearDown deactivates it even if the test fails first.
        _testComponents.add(testComponent);
        testComponent.setEventCallback(eventCallback);

        // Activate Test Component To Register EventCallback
        testComponent.setActive(true);
    }

    private List<WorkInstruction> setupVeselTestData() throws BizViolation {
        // Purges the test units and WIs, then clears the N4 work tables, each in its own session.
        purgeUnitAndWI();
        deleteN4Tables();

        List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();

        startHibernateAtYard1111();

        Container ctr1 = Container.findOrCreateContainer(CNTR1, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr2 = Container.findOrCreateContainer(CNTR2, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr3 = Container.findOrCreateContainer(CNTR3, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr4 = Container.findOrCreateContainer(CNTR4, EQ_TYPE_ID_20, DataSourceEnum.TESTING);
        Container ctr5 = Container.findOrCreateContainer(CNTR5, EQ_TYPE_ID_20, DataSourceEnum.TESTING);

        Facility facility = Preconditions.checkNotNull(ContextHelper.getThreadFacility());
        ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
        UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, CAN_BLOCK_1_CELL_POS, null);
        UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, CAN_BLOCK_2_CELL_POS, null);
        UnitFacilityVisit ufv3 = getUnitManager().createYardBornUnit(facility, ctr3, CAN_BLOCK_3_CELL_POS, null);
        UnitFacilityVisit ufv4 = getUnitManager().createYardBornUnit(facility, ctr4, CAN_BLOCK_4_CELL_POS, null);
        // A fifth unit is created at the same cell as the fourth and gets no WI, so only four WIs
        // are returned.
        getUnitManager().createYardBornUnit(facility, ctr5, CAN_BLOCK_4_CELL_POS, null);

        String wqName = "wq";
        // DISCH queue at vessel location type, active, with a WORKING row in QC_WORK_QUEUE_STATUS.
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(wqName, WqTypeEnum.DISCH);
        wq.setActive(true);
        wq.updateWqPosLocType(LocTypeEnum.VESSEL);
        insertIntoQcWqStatusAutoDb(AutoDbWqId.of(wq).toString(), "WORKING");

        CarrierVisit cv = createTestVesselVisit(CV_ID, LINE_ID);
        LocPosition locPosition1 = LocPosition.createLocPosition(cv, "010284", null);
        LocPosition locPosition2 = LocPosition.createLocPosition(cv, "010286", null);
        // Units 3 and 4 get the same vessel slot 010484.
        LocPosition locPosition3 = LocPosition.createLocPosition(cv, "010484", null);
        LocPosition locPosition4 = LocPosition.createLocPosition(cv, "010484", null);

        ufv1.updateArrivePosition(locPosition1);
        ufv2.updateArrivePosition(locPosition2);
        ufv3.updateArrivePosition(locPosition3);
        ufv4.updateArrivePosition(locPosition4);

        // Each WI is created PLANNED and seeded into WORK_INSTRUCTION_STATUS, in list order 1 to
        // 4.
        WorkInstruction wi1 = createTestWorkInstruction(wq, ufv1, WiMoveKindEnum.VeslDisch, true);
        WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch, true);
        WorkInstruction wi3 = createTestWorkInstruction(wq, ufv3, WiMoveKindEnum.VeslDisch, true);
        WorkInstruction wi4 = createTestWorkInstruction(wq, ufv4, WiMoveKindEnum.VeslDisch, true);
        wiList.add(wi1);
        wiList.add(wi2);
        wiList.add(wi3);
        wiList.add(wi4);

        endHibernate();
        return wiList;
    }

    // The same model code setUp loads as a literal.
    private static final String YARD_MODEL_CODE = "40286";
    private static final String EQ_TYPE_ID_20 = "2200";
    private static final String EQ_TYPE_ID_40 = "4200";
    private static final String CNTR1 = "06UH000001";
    private static final String CNTR2 = "06UH000002";
    private static final String CNTR3 = "06UH000004";
    private static final String CNTR4 = "06UH000005";
    private static final String CNTR5 = "06UH000007";
    // Yard cells for the yard-born units; cell 4 holds both units 4 and 5.
    private static final String CAN_BLOCK_1_CELL_POS = "M60363.1";
    private static final String CAN_BLOCK_2_CELL_POS = "M70251.1";
    private static final String CAN_BLOCK_3_CELL_POS = "M80242.1";
    private static final String CAN_BLOCK_4_CELL_POS = "M90242.1";

    private static final String CV_ID = "SPRVV01";
    private static final String VESSEL_CLASS_ID = "HNKO";
    private static final String LINE_ID = "HANJIN";
    private static final String SHIP_FILE_LOCATION = "testdata/HAN.HNKO.HANJIN KOBE.nsd";
    private static final String FORE_BOLLARD_NAME_PORTSIDE = "BM002";
    private static final String AFT_BOLLARD_NAME_PORTSIDE = "BM017";
    // The starboard names swap fore and aft relative to the portside names.
    private static final String FORE_BOLLARD_NAME_STARBOARD = "BM017";
    private static final String AFT_BOLLARD_NAME_STARBOARD = "BM002";

    private static final String QC_ID = "QC102";
    private static final String QC_TP = "QC102T";

    private static final String ORDERSEQ_1 = "1";
    private static final String ORDERSEQ_2 = "2";

    private static final String TESTDATA_UNITID_UNIT0012012 = "UNIT0012012";
    private static final String TESTDATA_UNITID_UNIT0012014 = "UNIT0012014";
    private static final String TESTDATA_UNITID_KIRU1000001 = "KIRU1000001";
    private static final String TESTDATA_UNITID_TEST0000011 = "TEST0000011";

    // Destination slot of the discharge and shift-on-board WIs; the origin slot is 210404.
    private static final String TESTDATA_DESTPOS_STRING = "210402";

    private static final String CONTAINER_STOW_FACTOR = "CONTAINER_STOW_FACTOR field updated to 60 characters from 25";
    private static final String TESTDATA_ORGPOS_STRING = "210404";
    private static final String SQL_WIS_CTR_S_DDONCARRIER_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_ID = '%s' and DOOR_DIRECTION_ON_CARRIER = '%s'";
    private static final String SQL_WIS_REF_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s)";
    private static final String SQL_WIS_REF_S_CTRSTOWFACTOR_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and CONTAINER_STOW_FACTOR = '%s'";
    private static final String SQL_AND_MOVE_STAGE_S = " and MOVE_STAGE = '%s'";
    private static final String SQL_AND_MOVE_KIND_S = " and MOVE_KIND = '%s'";
    private static final String SQL_AND_CTR_NEXTQCLOCTYPE_S = " and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String SQL_WIS_REF_S_MOVESTAGE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s'";
    private static final String SQL_WIS_REF_S_MOVEKIND_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_KIND = '%s'";
    private static final String SQL_WIS_REF_S_OCSLOT_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s'";
    private static final String SQL_WIS_REF_S_OCSLOT_S_AND_MOVESTAGE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and ORIGIN_CARRIER_SLOT = '%s' and MOVE_STAGE = '%s'";
    private static final String SQL_WIS_REF_S_MOVESTAGE_S_NEXTQCLOCTYPE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String SQL_WIS_REF_S_MOVEKIND_S_NEXTQCLOCTYPE_S = "select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF in(%s) and MOVE_KIND = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String SQL_QCWQS_WHERE_WQ_S = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'";
    private static final String SQL_QCWQS_WHERE_WQ_S_AND_WQS_S = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'";
    private static final String SQL_WIS_C_S_S_S_OR_C_S_S_S = "select * from WORK_INSTRUCTION_STATUS where (CONTAINER_ID = '%s' and ORDER_SEQ = '%s') or (CONTAINER_ID = '%s' and ORDER_SEQ = '%s')";
    private static final String SQL_WIS_MS_S_NQLT_S = "select CONTAINER_NEXT_QC_LOC_TYPE from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s' and MOVE_STAGE = '%s' and CONTAINER_NEXT_QC_LOC_TYPE = '%s'";
    private static final String VESSEL_CLAD01_01_02_84 = "VESSEL.CLAD01.01.02.84";
    private static final String VESSEL_CLAD01_05_02_82 = "VESSEL.CLAD01.05.02.82";
    private static final String UPDATE_WI_STATUS_FLOW_ENTRY_TEST_COMPONENT = "eciAutoDbUpdateWiStatusFlowJustAfterGetWisEntries";
    private static final String FLOW_FILTER_NAME = "updateQcWqStatusTableSchedulerFlowFilter";
    private static final String ESBENDPOINT_INVOKE_BCKGROUND_JOB = "vm://processQcWqStatusRefreshFlowEndPoint";
    private static final String UNIT_ECALARM_RECORDER_GROOVY_PATH = "extension/system/UnitEcAlarmRecorder.groovy";
    private static final String UNIT_ECALARM_GROOVY = "UnitEcAlarmRecorder";
    private static final String JDBC_UPDATE_WI_STATUS_RECORD_STMT_KEY = "jdbc://updateWiStatusRecordStmtKey";
    // 2 * 60 * 1000 = 120000 ms, two minutes.
    private static final long BASIC_WAIT_ECI_RESULT_MILLIS = 2 * 60 * 1000L;
    private static final String EXPECTED_2_RECORDS_BUT_RECEIVED_S_FROM_S = "expected 2 records but received(%s) from(%s)";
    private static final String PROCESS_ECI_MESSAGES_TEST_COMPONENT = "processEciMessagesTestComponent";
    private static final String SQL_SELECT_UPDATED_WIS_BYGKEY_S = "select UPDATED from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'";

    static {
        // Runs once at class load, before any test.
        LOGGER.setLevel(Level.DEBUG);
        Logger.getLogger(WiStatusBusEventToEciMessageGenerator.class.getName()).setLevel(Level.DEBUG);
    }
}
