/*
 * Integration tests that change work queues and work instructions in the yard database, then poll
 * the AutoDB tables QC_WORK_QUEUE_STATUS and WORK_INSTRUCTION_STATUS until the exported rows show
 * the change or a wait limit runs out. setUp starts an AutoDB emulation scenario for the one
 * adapter configured for the autodb and teams types. It then deletes every work instruction and
 * every non-permanent work queue and loads the twin load and discharge data sets. Tests and
 * createN4Data later reset and reshape those data sets. Each change is made inside a
 * startHibernateAtYard1111/endHibernate pair, and the AutoDB tables are queried only between such
 * sessions.
 */
package com.talbero.control.integration.autodb.eci;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.autodb.QcWorkQueueStatusComponent;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The test methods use fields filled by setUp and by createN4Data. The two AutoDB queue name
 * fields hold values only after createN4Data has run for the matching data set type.
 */
public class QcWorkQueueStatusJobSchedulerSaTestSuite extends AutoDbTestCase {

	/**
	 * Resets the basic vessel load job and sets the vessel's LCG mode to ESTIMATED. It waits for
	 * the queue's row to show WORKING, then clears the queue's first related shift and waits for
	 * the row to show EMPTY.
	 */
	public void testQcWqStatusTableOnceTheWorkShiftIsNullForTheWQ() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
		// The reset runs in its own session, so the next session reads the reset data back rather
		// than working on it in place.
		startHibernateAtYard1111();
		testData.reset();
		endHibernate();

		startHibernateAtYard1111();
		WorkQueue wq = testData.getCarryWi().getWiWorkQueue();
		assertNotNull("wq is null", wq);
		// Only the key crosses sessions; the queue is reloaded by this key after the baseline
		// status check.
		Serializable wqGkey = wq.getWqGkey();

		//Qc wq status rows are keyed by the AutoDB work queue id
		String autodbWqName = AutoDbWqId.of(wq).toString();

		// A point of work reached through the work shift shows that the queue has a shift before
		// the test removes it.
		PointOfWork pow = wq.getWqPowViaWorkShift();
		assertNotNull("pow is null", pow);
		String powName = pow.getPointofworkName();
		assertNotNull("powName is null", powName);

		CarrierVisit carrierVisit = wq.getOwnerFromLocation();
		assertNotNull(carrierVisit);
		// The cast requires the carrier's bin model to be a ShipBinModel; any other type fails
		// here with a ClassCastException.
		ShipBinModel shipBinModel = (ShipBinModel) carrierVisit.getCarrierBinModel();
		shipBinModel.setFieldValue(VesselField.LCG_MODE_ENUM, ShipLcgsModeEnum.ESTIMATED);

		endHibernate();

		//Baseline check: the work queue is reported as WORKING before the shift is removed
		assertFalse("qc_work_queue_status.wq_status should be working", awaitNonEmptyResult("select * from qc_work_queue_status where work_queue='" + autodbWqName
				+ "' and wq_status='WORKING'", MAX_WAIT_MILLS).isEmpty());

		startHibernateAtYard1111();
		WorkQueue wq1 = (WorkQueue) (_hibernateApi.get(WorkQueue.class, wqGkey));
		// Confirms that the queue sits at a VESSEL position before its shift is cleared, so the
		// EMPTY status can only come from the shift change.
		assertEquals("loc type enum is " + wq1.getWqPosLocType(), LocTypeEnum.VESSEL, wq1.getWqPosLocType());

		assertNotNull("work shift is null", wq1.getWqFirstRelatedShift());
		// Both the shift reference and its stored key are cleared, so the queue has no first
		// related shift in either form.
		wq1.updateWqFirstRelatedShift(null);
		wq1.updateWqFirstRelatedShiftPkey(null);
		endHibernate();

		// awaitNonEmptyResult returns whatever rows it finds within MAX_WAIT_MILLS, so
		// assertFalse(isEmpty()) passes only if an EMPTY row appears within 70 s.
		assertFalse("qc_work_queue_status.wq_status should be empty", awaitNonEmptyResult("select * from qc_work_queue_status where work_queue='" + autodbWqName
				+ "' and wq_status='EMPTY'", MAX_WAIT_MILLS).isEmpty());

	}

	/**
	 * The name is handed to the JUnit base, and setUp and tearDown use it through getName() in
	 * their timing reports.
	 */
	public QcWorkQueueStatusJobSchedulerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Two work queues sharing the same name are reported separately by their AutoDB work queue ids
	 *
	 * @throws BizViolation
	 */
	public void testNonUniqueWorkQueue() throws BizViolation {
		// Gives two work queues the same WQ_NAME and checks that each one still gets its own
		// status rows, keyed by its AutoDbWqId.
		failIfNoAutoDbOrTeamsEci();

		startHibernateAtYard1111();
		// Purging moves and history first means that only the queues built from LOAD_DATA_SAME_QC
		// take part in the name lookups below.
		ControlTestUtils.purgeMovesAndHistory();
		endHibernate();

		startHibernateAtYard1111();

		// The data file must yield at least two load jobs, because the test reads entries 0 and 1.
		List<BasicVesselLoadJobTestData> loadJobTestDataList = VesselLoadTestDataProvider.getTestData(LOAD_DATA_SAME_QC);

		for (BasicVesselLoadJobTestData data : loadJobTestDataList) {
			data.reset(false);
		}

		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction carryWi1 = loadJobTestDataList.get(0).getCarryWi();
		carryWi1.setEstimatedMoveTime(new Date());
		Long wi1Gkey = carryWi1.getWiGkey();
		WorkQueue wq1 = carryWi1.getWiWorkQueue();
		Serializable wq1Gkey = wq1.getWqGkey();
		// n4WqName holds the shared name. Both queues are renamed to it, so the name alone can no
		// longer tell them apart.
		String n4WqName = "NU_LOAD_Q";
		wq1.setFieldValue(MovesField.WQ_NAME, "NU_LOAD_Q");

		WorkInstruction carryWi2 = loadJobTestDataList.get(1).getCarryWi();
		carryWi2.setEstimatedMoveTime(new Date());
		Long wi2Gkey = carryWi2.getWiGkey();
		WorkQueue wq2 = carryWi2.getWiWorkQueue();
		Serializable wq2Gkey = wq2.getWqGkey();
		wq2.setFieldValue(MovesField.WQ_NAME, "NU_LOAD_Q");

		endHibernate();

		startHibernateAtYard1111();
		// The ids are built from queues reloaded in a fresh session, after the rename was written
		// in the previous one.
		AutoDbWqId autodbWqId1 = AutoDbWqId.of((WorkQueue) _hibernateApi.get(WorkQueue.class, wq1Gkey));
		AutoDbWqId autodbWqId2 = AutoDbWqId.of((WorkQueue) _hibernateApi.get(WorkQueue.class, wq2Gkey));
		endHibernate();

		// 70000 ms is the same limit as MAX_WAIT_MILLS (70 × 1000).
		int exportTimeAt60SecParameter = 70000;

		String sqlStmtForWqStatus = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'";

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

		// Each query is filtered by one queue's id string. Two passing checks mean that the two
		// same-named queues produced two separate rows.
		autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStmtForWqStatus, autodbWqId1.toString()), exportTimeAt60SecParameter);
		autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStmtForWqStatus, autodbWqId2.toString()), exportTimeAt60SecParameter);

		String sqlStmtForWiStatus = "select * from WORK_INSTRUCTION_STATUS where WORK_QUEUE = '%s' and CONTAINER_WI_REF = '%s'";

		// Each work instruction row is matched by both its queue id and its own gkey, which ties
		// every WI to the queue it belongs to.
		autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStmtForWiStatus, autodbWqId1.toString(), wi1Gkey), exportTimeAt60SecParameter);
		autodbEciTestMethods.assertNonEmptyResult(String.format(sqlStmtForWiStatus, autodbWqId2.toString(), wi2Gkey), exportTimeAt60SecParameter);

		startHibernateAtYard1111();
		// The lookup by name must return exactly the two renamed queues, and the assertions expect
		// them in the order wq1, wq2.
		List<WorkQueue> wqs = Preconditions.checkNotNull(WorkQueue.findWorkQueues(n4WqName));
		assertTrue(wqs.size() == 2);
		assertEquals(wqs.get(0).getWqGkey(), wq1Gkey);
		assertEquals(wqs.get(1).getWqGkey(), wq2Gkey);

		// Resolving each AutoDbWqId's gkey back to an entity shows that the id carries the queue's
		// primary key, not just its name.
		WorkQueue wq1ByGkey = (WorkQueue) Roastery.getHibernateApi().get(WorkQueue.class, autodbWqId1.getGkey());
		WorkQueue wq2ByGkey = (WorkQueue) Roastery.getHibernateApi().get(WorkQueue.class, autodbWqId2.getGkey());
		assertNotNull(wq1ByGkey);
		assertEquals(wq1Gkey, wq1ByGkey.getPrimaryKey());
		assertNotNull(wq2ByGkey);
		assertEquals(wq2Gkey, wq2ByGkey.getPrimaryKey());
		WorkQueue wq3 = (WorkQueue) HibernateApi.getInstance().get(WorkQueue.class, wq1Gkey);
		// Only the first queue is deactivated; the second stays as it was.
		wq3.setActive(Boolean.FALSE);
		endHibernate();

		startHibernateAtYard1111();
		// After the deactivation, the name lookup still finds two queues, and the assertion
		// expects wq2 to come first.
		List<WorkQueue> wqs2 = Preconditions.checkNotNull(WorkQueue.findWorkQueues(n4WqName));
		assertTrue(wqs2.size() == 2);
		assertEquals(wqs2.get(0).getWqGkey(), wq2Gkey);
		endHibernate();

	}

	/**
	 * Test that no WQ status record is generated while the WQ's work instructions are outside the computation horizon
	 *
	 * @throws BizViolation
	 */
	public void testQcWqJobSchedulerJobStatusWqNotWorking() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		// Truncating both tables means that any row found later can only have been exported during
		// this test.
		deleteAutoDbWisAndQcWqTables();

		//also changing the est time for wis so that they are out of comp horizon
		createN4Data(true, DataSetType.DSCH, -2000, 2000, ShipLcgsModeEnum.ESTIMATED);

		//waiting here that the record shall not come there
		getAutoDbEciTestMethods().assertEmptyResult(String.format("select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s'",
				_qcWsSdischWqName), MAX_WAIT_MILLS);

		LOGGER.debug(TEST_FINISHED_SUCCESSFULLY);
	}

	/**
	 * Follows one load queue through several stages: initial export, a no-op refresh, a stage
	 * change plus a new move time, and finally deactivation with both move times pushed far into
	 * the past.
	 */
	public void testQcWqJobStatusForLoadMoves() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		// Offsets 0 and 0 put both carry WIs' estimated move times at the current time.
		createN4Data(true, DataSetType.LOAD, 0, 0, ShipLcgsModeEnum.ESTIMATED);
		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();
		//should see the initial record for the load work queue
		String findQcWqSthForWqSql = String.format(FIND_QCWQS_TH_FOR_S_WQ_S_SQL, "UNCONFIGURED", _qcWqSloadWqName);
		Collection initialQcWqSth = autodbEciTestMethods.awaitNonEmptyResult(findQcWqSthForWqSql, MAX_WAIT_MILLS);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(RETRIEVED_S_FROM_S, initialQcWqSth, findQcWqSthForWqSql));
		}
		assertTrue(!initialQcWqSth.isEmpty());

		//verify expected results in WI sync table
		LogUtils.forceLogAtInfo(LOGGER, "verify that two WORK_INSTRUCTION_STATUS record(s) are entered for the work queue");
		String findWisForLoadWqSql = String.format(FIND_WIS_FOR_LOADWQ_S_SQL, _qcWqSloadWqName);
		Collection initialWisRecs = autodbEciTestMethods.awaitNonEmptyResult(findWisForLoadWqSql, MAX_WAIT_MILLS);
		// The twin load data has two carry WIs, so exactly two WI status rows are expected, one
		// for each.
		if (initialWisRecs.size() != 2) {
			fail(String.format("expected 2 records, but(%s) returned from(%s)", initialWisRecs, findWisForLoadWqSql));
		}

		//With nothing changed on the UNCONFIGURED load work queue, no refresh should be needed
		LogUtils.forceLogAtInfo(LOGGER, "don't change anything for load WQ, and ensure that nothing is reported as needing synchronization");
		// The component is called directly with the adapter id under the key "eciAdapterId". An
		// empty result means that it found nothing needing synchronization.
		QcWorkQueueStatusComponent comp = new QcWorkQueueStatusComponent();

		Collection<Map<String, Object>> refreshResult = comp.processQcWqStatusRefreshFor(
				ImmutableMap.of(
						"eciAdapterId",
						EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams")
				)
		);

		if (!refreshResult.isEmpty()) {
			fail(String.format("synchronization unexpectedly reported as needed for(%s)", refreshResult));
		}

		//Move the first WI to CARRY_READY and change its EMT so both the WI status and the QC WQ time horizon need an update
		LogUtils.forceLogAtInfo(LOGGER, "update the WI so that synchronization is needed in both tables");

		startHibernateAtYard1111();
		Serializable carryWi1Gkey = _dataVslLoad.getCarryWi1Gkey();
		// Moving the WI to CARRY_READY is the change that the WORK_INSTRUCTION_STATUS check below
		// waits for, using MOVE_STAGE and the WI gkey.
		_dataVslLoad.getCarryWi1().updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

		//changing the est  time for wi
		updateWiEmt(_dataVslLoad.getCarryWi1(), 45);

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "wait for the WORK_INSTRUCTION_STATUS move stage update for the carry WI");
		String sqlWisForCarryReadyWiRef = String.format(FIND_WIS_FOR_MOVESTAGE_S_CONTAINER_S_SQL, "CARRY_READY", carryWi1Gkey);
		autodbEciTestMethods.assertNonEmptyResult(sqlWisForCarryReadyWiRef, MAX_WAIT_MILLS);

		LogUtils.forceLogAtInfo(LOGGER, "wait for the QC_WORK_QUEUE_STATUS time horizon update");
		// The deadline is checked only between passes, and each pass can itself wait up to
		// MAX_WAIT_MILLS. A pass that starts just before the deadline can therefore add up to
		// another 70 s.
		long emtWaitFailTime = ArgoUtils.timeNowMillis() + MAX_WAIT_MILLS;

		while (true) {
			if (ArgoUtils.timeNowMillis() >= emtWaitFailTime) {
				fail("time horizon update not found within allowed maximum time");
			}
			LogUtils.forceLogAtInfo(LOGGER, "checking if EMT change has been reflected");
			Collection newQcWqSth = autodbEciTestMethods.awaitNonEmptyResult(findQcWqSthForWqSql, MAX_WAIT_MILLS);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(RETRIEVED_S_FROM_S, newQcWqSth, findQcWqSthForWqSql));
			}
			//TODO looks like we can always compare the GMT values instead of local TZ strings - would prefer that, later
			if (!newQcWqSth.equals(initialQcWqSth)) {
				break;
			}
			LogUtils.forceLogAtInfo(LOGGER, "not there yet, waiting to check again");
			// Waits one second between passes so that the export job gets time to run again.
			Thread.sleep(1000);
		}

		LogUtils.forceLogAtInfo(LOGGER, "change both WI EMTs to outside time horizon and inactive the work queue");
		startHibernateAtYard1111();

		WorkInstruction carryWi1 = _dataVslLoad.getCarryWi1();
		WorkQueue wqLoad = carryWi1.getWiWorkQueue();
		// Deactivating the queue and setting both WIs 70000 minutes back (about 48.6 days) leaves
		// the queue with no active work in range, so its row is expected to turn EMPTY.
		wqLoad.setActive(false);
		updateWiEmt(carryWi1, -70000);
		WorkInstruction carryWi2 = _dataVslLoad.getCarryWi2();
		updateWiEmt(carryWi2, -70000);

		endHibernate();

		LogUtils.forceLogAtInfo(LOGGER, "verify QC_WORK_QUEUE_STATUS record is updated as 'EMPTY' (not working)");
		String sqlQcWqForNotWorkingWq = String.format(FIND_QCWQS_FOR_WQ_S_STATUS_S_SQL, _qcWqSloadWqName, "EMPTY");
		autodbEciTestMethods.assertNonEmptyResult(sqlQcWqForNotWorkingWq, MAX_WAIT_MILLS);
	}

	/**
	 * Checking if work queue with unconfigured ship is also feeding over the qcWorkQueue
	 */
	public void testWqWithUnConfiguredShip() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		deleteAutoDbWisAndQcWqTables();

		// Both WIs get estimated move times ahead of now, 30 and 45 minutes. The fresh ship bin
		// model is given ESTIMATED LCG mode.
		createN4Data(true, DataSetType.LOAD, 30, 45, ShipLcgsModeEnum.ESTIMATED);

		// Any row with CONFIGURATION UNCONFIGURED passes. Because the table was truncated above,
		// such a row must come from the data created here.
		String sqlQcWqForUnconfiguredWq = String.format("select * from QC_WORK_QUEUE_STATUS where CONFIGURATION = '%s'", "UNCONFIGURED");
		getAutoDbEciTestMethods().assertNonEmptyResult(sqlQcWqForUnconfiguredWq, MAX_WAIT_MILLS);

		LOGGER.debug(TEST_FINISHED_SUCCESSFULLY);
	}

	public void testForInactiveWq() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		deleteAutoDbWisAndQcWqTables();

		// Unlike the load tests, the discharge data gets a KNOWN LCG mode.
		createN4Data(true, DataSetType.DSCH, 30, 45, ShipLcgsModeEnum.KNOWN);

		// The query filters only by WQ_STATUS, so it relies on the earlier truncation to match
		// rows for the discharge queue alone.
		String selectWqStatusWorking = String.format(SELECT_FROM_QC_WORK_QUEUE_STATUS, "WORKING");
		getAutoDbEciTestMethods().assertNonEmptyResult(selectWqStatusWorking, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		WorkInstruction wiDsch1 = _dataVslDsch.getCarryWi1();
		assertNotNull(wiDsch1);
		WorkQueue workQueue = wiDsch1.getWiWorkQueue();
		assertNotNull(workQueue);
		workQueue.setActive(false);
		endHibernate();

		String selectWqStatusEmpty = String.format(SELECT_FROM_QC_WORK_QUEUE_STATUS, "EMPTY");
		getAutoDbEciTestMethods().assertNonEmptyResult(selectWqStatusEmpty, MAX_WAIT_MILLS);

		LOGGER.debug(TEST_FINISHED_SUCCESSFULLY);

	}

	/**
	 * Deactivates the discharge queue and adds a WI to it, expecting the queue to stay EMPTY and
	 * the WI to stay unexported. It then reactivates the queue with a second WI, expecting WORKING
	 * and an exported WI row, and deactivates it again, expecting EMPTY.
	 */
	public void testWqStatusChangesSideEffects() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		deleteAutoDbWisAndQcWqTables();

		startHibernateAtYard1111();
		// Purges the three test containers and all work instructions, so that the containers can
		// be created again later in this test.
		purgeUnitAndWI();
		endHibernate();

		createN4Data(true, DataSetType.DSCH, 30, 45, ShipLcgsModeEnum.KNOWN);

		AutoDbEcsTestMethods autodbEciTestMethods = getAutoDbEciTestMethods();

		String selectWqStatusWorking = String.format(SELECT_FROM_QC_WORK_QUEUE_STATUS, "WORKING");
		autodbEciTestMethods.assertNonEmptyResult(selectWqStatusWorking, MAX_WAIT_MILLS);

		String sqlWisForWiRef = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'", _dataVslDsch.getCarryWi1Gkey());
		autodbEciTestMethods.assertNonEmptyResult(sqlWisForWiRef, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		WorkInstruction wiDsch1 = _dataVslDsch.getCarryWi1();
		assertNotNull(wiDsch1);
		WorkQueue workQueue = wiDsch1.getWiWorkQueue();
		assertNotNull(workQueue);
		Serializable wqGkey = workQueue.getWqGkey();
		workQueue.setActive(false);
		endHibernate();

		String selectWqStatusEmpty = String.format(SELECT_FROM_QC_WORK_QUEUE_STATUS, "EMPTY");
		autodbEciTestMethods.assertNonEmptyResult(selectWqStatusEmpty, MAX_WAIT_MILLS);

		startHibernateAtYard1111();
		// The queue is reloaded by its key in a new session because the earlier entity belongs to
		// a closed session.
		WorkQueue workQueue1 = (WorkQueue) _hibernateApi.load(WorkQueue.class, wqGkey);
		Container ctr1 = Container.findOrCreateContainer(CNTR1, "2200", DataSourceEnum.TESTING);
		Facility facility = ContextHelper.getThreadFacility();
		assertNotNull("facility is null", facility);
		// The thread data source is set to TESTING before the unit is created, and it stays set
		// for the rest of this session, including the WI creation.
		ContextHelper.setThreadDataSource(DataSourceEnum.TESTING);
		UnitFacilityVisit ufv1 = getUnitManager().createYardBornUnit(facility, ctr1, "M60563.1", null);
		WorkInstruction wi1 = createTestWorkInstruction(workQueue1, ufv1, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi1);
		Long wi1Gkey = wi1.getWiGkey();

		endHibernate();

		// Adding a WI to an inactive queue must leave its status row EMPTY.
		autodbEciTestMethods.assertNonEmptyResult(selectWqStatusEmpty, MAX_WAIT_MILLS);

		String sqlWisForWi1Ref = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'", wi1Gkey);
		// A WI on an inactive queue must not be exported. The check waits the full limit to
		// confirm that no row shows up.
		autodbEciTestMethods.assertEmptyResult(sqlWisForWi1Ref, MAX_WAIT_MILLS);

		startHibernateAtYard1111();

		WorkQueue wq = (WorkQueue) _hibernateApi.load(WorkQueue.class, wqGkey);
		wq.setActive(true);
		// Saving and flushing before the new unit and WI are created means that the reactivation
		// is written first in this session.
		_hibernateApi.saveOrUpdate(wq);
		_hibernateApi.flush();

		Container ctr2 = Container.findOrCreateContainer(CNTR2, "2200", DataSourceEnum.TESTING);
		UnitFacilityVisit ufv2 = getUnitManager().createYardBornUnit(facility, ctr2, "M70453.1", null);
		WorkInstruction wi2 = createTestWorkInstruction(wq, ufv2, WiMoveKindEnum.VeslDisch);
		assertNotNull(wi2);
		Long wi2Gkey = wi2.getWiGkey();

		endHibernate();

		// Once the queue is active again and has a planned WI, its row must return to WORKING.
		autodbEciTestMethods.assertNonEmptyResult(selectWqStatusWorking, MAX_WAIT_MILLS);

		String sqlWisForWi2Ref = String.format("select * from WORK_INSTRUCTION_STATUS where CONTAINER_WI_REF = '%s'", wi2Gkey);
		autodbEciTestMethods.assertNonEmptyResult(sqlWisForWi2Ref, MAX_WAIT_MILLS);

		startHibernateAtYard1111();

		((WorkQueue) _hibernateApi.load(WorkQueue.class, wqGkey)).setActive(false);
		endHibernate();

		// Deactivating the queue again must bring the EMPTY row back.
		autodbEciTestMethods.assertNonEmptyResult(selectWqStatusEmpty, MAX_WAIT_MILLS);

		LOGGER.debug(TEST_FINISHED_SUCCESSFULLY);
	}

	//A new work queue on the same point of work gets a queue order exactly one above the existing one
	public void testWqOrderSeq() throws BizViolation, InterruptedException {
		failIfNoAutoDbOrTeamsEci();

		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData testData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		// reset(true) is the variant used for this discharge data before its first carry WI is
		// read.
		testData.reset(true);

		WorkInstruction wi1 = testData.getCarryWi1();

		WorkQueue wq1 = wi1.getWiWorkQueue();
		UnitYardVisit uyv = wi1.getWiUyv();
		PointOfWork pointOfWork1 = wq1.getWqPowViaWorkShift();
		assertNotNull(String.format("point of work for WQ(%s) null", wq1), pointOfWork1);
		Double wqOrder1 = wq1.getWqOrder();
		assertNotNull(String.format("work queue order for WQ(%s) is null", wq1), wqOrder1);

		// A new queue named "wq0" is found or created in the same yard as the WI's unit. It is
		// then attached to the first queue's point of work.
		WorkQueue wqNew = WorkQueue.findOrCreateWorkQueue(uyv.getUyvYard().getYrdGkey(), "wq0");
		wqNew.setActive(true);
		wqNew.updateWqPow(pointOfWork1);

		Serializable wqNewGkey = wqNew.getWqGkey();

		endHibernate();

		startHibernateAtYard1111();
		WorkQueue workQueue = (WorkQueue) HibernateApi.getInstance().load(WorkQueue.class, wqNewGkey);
		// Unboxing here throws a NullPointerException if the new queue got no order.
		double wqOrder2 = workQueue.getWqOrder();
		endHibernate();

		// The delta of 0 requires an exact match. For example, if the first queue's order is 3.0,
		// the new queue's order must be 4.0.
		assertEquals("The difference between queue order sequence numbers is not exactly 1.0 as expected", 1.0, (wqOrder2 - wqOrder1), 0d);

	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_codeTimer = new CodeTimer(LOGGER);
		_codeTimer.report("BEGIN test: " + getName());
		String[] supportedEciAdapterTypes = {"autodb", "teams"};
		// If neither adapter type is configured, setUp returns early. The emulation, the purge and
		// the data fields are then never set up, and _isInitialized stays false.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
			return;
		}
		String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);

		// The options turn on the database reset and automation features, and they are applied
		// before the helper's setUp and scenario start.
		_autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
		_autodbEmulationTestHelper.setUp(this.getClass(), getName(), eciAdapterId);
		_autodbEmulationTestHelper.startEmulationScenario();
		_autodbEmulationTestHelper.setupLogAnalysis();

		startHibernateAtYard1111();
		// Work instructions are deleted before non-permanent work queues, so no remaining WI still
		// points at a deleted queue.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue").addDqPredicate(PredicateFactory.eq(MovesField.WQ_PERMANENT, Boolean.FALSE)));
		endHibernate();

		// These objects are only fetched here. Their data is reset later by createN4Data or by the
		// individual tests.
		_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		_dataVslDsch = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		_isInitialized = true;

		// DEBUG level turns on the isDebugEnabled branches that log retrieved rows in the tests.
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	protected void tearDown() throws Exception {
		// The emulation helper is torn down before the base class, then the elapsed time of the
		// test is reported.
		_autodbEmulationTestHelper.tearDown();
		_isInitialized = false;
		_codeTimer.report(String.format("END test:(%s) ", getName()));
		super.tearDown();
	}

	/**
	 * Sets the WI's estimated move time to the current time plus the given minutes; a negative
	 * value moves it into the past. For example, -70000 gives a time about 48.6 days ago.
	 */
	private static void updateWiEmt(@NotNull WorkInstruction inWi, int inMinutesToAdd) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, inMinutesToAdd);

		Date estMoveTimeForLoad = calendar.getTime();
		inWi.setEstimatedMoveTime(estMoveTimeForLoad);
	}

	private void deleteAutoDbWisAndQcWqTables() {
		// Empties both AutoDB status tables in one call, so that status checks see only rows
		// exported afterwards.
		getAutoDbEciTestMethods().truncateDbEcsTables("WORK_INSTRUCTION_STATUS", "QC_WORK_QUEUE_STATUS");
	}

	/**
	 * Purges the three fixed test containers, then every work instruction, in a session of its
	 * own.
	 */
	private void purgeUnitAndWI() {

		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(CNTR1);
		ControlTestUtils.purgeUnit(CNTR2);
		ControlTestUtils.purgeUnit(CNTR3);
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));

		endHibernate();
	}

	/**
	 * Chooses which twin data set createN4Data resets and which queue name field it fills.
	 */
	private enum DataSetType {
		DSCH,
		LOAD
	}

	/**
	 * In a first session, resets the chosen data set. In a second session, it sets both carry WIs'
	 * estimated move times (the ints are minute offsets from now), sets the queue's active flag,
	 * and attaches a fresh ship bin model with the given LCG mode to the visit's vessel class.
	 */
	private void createN4Data(boolean inSetActive, @NotNull DataSetType inDataSetType, int inEstDateTime1, int inEstMoveTime2, ShipLcgsModeEnum inLcgModeEnum) throws BizViolation {
		startHibernateAtYard1111();
		switch (inDataSetType) {

			case DSCH:
				_dataVslDsch.reset();
				break;
			case LOAD:
				_dataVslLoad.reset();
				break;
			default:

		}
		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction wi1 = null;
		WorkInstruction wi2 = null;
		switch (inDataSetType) {
			case DSCH:
				wi1 = _dataVslDsch.getCarryWi1();
				wi2 = _dataVslDsch.getCarryWi2();
				// The id string is stored so that later queries can find this queue's rows by
				// WORK_QUEUE.
				_qcWsSdischWqName = AutoDbWqId.of(wi1.getWiWorkQueue()).toString();
				break;
			case LOAD:
				wi1 = _dataVslLoad.getCarryWi1();
				wi2 = _dataVslLoad.getCarryWi2();
				// Same as for DSCH, but the name goes into the load queue field.
				_qcWqSloadWqName = AutoDbWqId.of(wi1.getWiWorkQueue()).toString();
				break;
			default:
		}
		updateWiEmt(wi1, inEstDateTime1);

		assertNotNull("wi1 is null", wi1);
		assertNotNull(wi1.getWiWorkQueue());
		WorkQueue workQueue = wi1.getWiWorkQueue();
		// The whole queue follows inSetActive. Every caller in this class passes true.
		workQueue.setActive(inSetActive);

		updateWiEmt(wi2, inEstMoveTime2);

		// When the queue has no owning carrier visit, a test vessel visit "CLAD01" under the test
		// line operator is used instead.
		CarrierVisit cv = workQueue.getOwnerFromLocation();
		if (cv == null) {

			cv = createTestVesselVisit("CLAD01", TEST_LINE_OP);
		}
		assertNotNull("carrier visit is null for work queue" + workQueue, cv);
		VisitDetails vd = cv.getCvCvd();

		assertNotNull("visit detail is null for carrier visit" + cv, vd);
		Entity vesselClass = (Entity) vd.getCarrierVesselClass();
		assertNotNull("vessel class is null for visit details" + vd, vesselClass);

		// The new bin model carries the requested LCG mode and replaces the vessel class's bin
		// model, and saveOrUpdate stores the vessel class with the new model.
		Entity shipBinModel = ShipBinModel.createShipBinModel("PT1");
		assertNotNull("ship bin model is null for carrier visit" + cv, shipBinModel);
		shipBinModel.setFieldValue(VesselField.LCG_MODE_ENUM, inLcgModeEnum);
		vesselClass.setFieldValue(VesselField.VESCLASS_BIN_MODEL, shipBinModel);
		_hibernateApi.saveOrUpdate(vesselClass);
		endHibernate();
	}

	@NotNull
	private WorkInstruction createTestWorkInstruction(@NotNull WorkQueue inWq, @NotNull UnitFacilityVisit inUfv, @NotNull WiMoveKindEnum inMoveKindEnum) {

		// The WI is created PLANNED with no position for the unit's visit to the thread yard. Its
		// estimated move time is set to now.
		WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()), inWq, inMoveKindEnum, WiMoveStageEnum.PLANNED, (LocPosition) null);
		wi.setEstimatedMoveTime(new Date());
		// Flushing writes the new WI within the open session before its gkey is read by callers.
		_hibernateApi.flush();
		return wi;
	}

	@NotNull
	private Collection awaitNonEmptyResult(@NotNull String inSql, long inWaitMillis) {
		return getAutoDbEciTestMethods().waitForQueryResult(inSql, inWaitMillis);
	}

	private static final Logger LOGGER = Logger.getLogger(QcWorkQueueStatusJobSchedulerSaTestSuite.class);

	private static final String TEST_LINE_OP = "TLO";
	private static final String TEST_FINISHED_SUCCESSFULLY = "Test finished successfully...";
	private static final String CNTR1 = "UNHO100001";
	private static final String CNTR2 = "UNHO200002";
	private static final String CNTR3 = "UNHO300003";
	/**
	 * Matches rows by status alone, with no queue filter.
	 */
	private static final String SELECT_FROM_QC_WORK_QUEUE_STATUS = "select * from QC_WORK_QUEUE_STATUS where WQ_STATUS = '%s'";
	private static final String FIND_WIS_FOR_LOADWQ_S_SQL = "select * from WORK_INSTRUCTION_STATUS where WORK_QUEUE = '%s'";

	/**
	 * Only the time columns are selected, so comparing two results picks up changes to START_TIME
	 * or END_TIME and ignores the other columns.
	 */
	private static final String FIND_QCWQS_TH_FOR_S_WQ_S_SQL = "select START_TIME, END_TIME from QC_WORK_QUEUE_STATUS where CONFIGURATION = '%s' and WORK_QUEUE = '%s' and " +
			"WQ_STATUS = 'WORKING'";

	private static final String FIND_WIS_FOR_MOVESTAGE_S_CONTAINER_S_SQL = "select * from WORK_INSTRUCTION_STATUS where MOVE_STAGE = '%s' and CONTAINER_WI_REF = '%s'";

	private static final String FIND_QCWQS_FOR_WQ_S_STATUS_S_SQL = "select * from QC_WORK_QUEUE_STATUS where WORK_QUEUE = '%s' and WQ_STATUS = '%s'";

	private static final String RETRIEVED_S_FROM_S = "retrieved(%s) from(%s)";

	private static final int MAX_TEST_WAIT_TIME_SEC = 70;

	/**
	 * 70 s × 1000 gives 70000 ms, the wait used by nearly every poll in this class.
	 */
	private static final int MAX_WAIT_MILLS = MAX_TEST_WAIT_TIME_SEC * 1000;
	private CodeTimer _codeTimer;
	private final AutoDbEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
	private boolean _isInitialized;

	private BasicVesselTwinDschJobTestData _dataVslDsch;

	private BasicVesselTwinLoadJobTestData _dataVslLoad;
	/**
	 * Data file with the load jobs whose queues testNonUniqueWorkQueue renames to one shared name.
	 */
	private static final String LOAD_DATA_SAME_QC = "testdata/excel/eci/QcWorkQueueStatusJobSchedulerSaTestSuite/LoadQc.xml";
	/**
	 * AutoDbWqId string of the discharge queue; it is set only by createN4Data with DSCH.
	 */
	private String _qcWsSdischWqName;
	/**
	 * AutoDbWqId string of the load queue; it is set only by createN4Data with LOAD.
	 */
	private String _qcWqSloadWqName;

}
