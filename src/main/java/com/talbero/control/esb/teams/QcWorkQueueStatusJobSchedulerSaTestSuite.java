package com.talbero.control.esb.teams;

import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.VisitDetails;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.ShipLcgsModeEnum;
import com.talbero.vessel.business.operation.ShipBinModel;
import com.talbero.vessel.business.operation.VesselClass;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs against the TEAMS emulation on adapter "teams1". Each scenario truncates the TEAMS status
 * tables, builds N4 data, then sleeps a full SLEEP_TIME so the job scheduler can write
 * qc_work_queue_status before rows are checked.
 */
public class QcWorkQueueStatusJobSchedulerSaTestSuite extends BaseArgoTestCase {

	public QcWorkQueueStatusJobSchedulerSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	
	/**
	 * Scenario 1: checks the configuration status written to the teams qc_work_queue_status table
	 */
	public void testQcWqJobSchedulerJobStatus() throws BizViolation, InterruptedException {
		// Still false when setUp returned early because the adapter is not configured; the test
		// then passes without asserting anything.
		if(!_isInitialized) {
			return;
		}
		
		/* Delete the old table data */
		deleteTeamsTable();
		
		/* Create discharge job data */
		createN4Data(true, DataSetType.DSCH, -2000, 2000, ShipLcgsModeEnum.KNOWN);
		
		/* time to process the job scheduler */
		Thread.sleep(SLEEP_TIME);
		
		/*checking QcWorkQueueStatusTable */
		List qcWqStatusViaJdbc = getQcWqStatusRecord();	
		
		// no table rows expected
		assertNotNull("Teams data does not updated.", qcWqStatusViaJdbc);
		// Discharge moves set 2000 minutes before and after now are expected to produce no row at
		// all.
		assertTrue(String.format("There should be only (%s) record(s) but there is (%s) record(s).", 0, 
			qcWqStatusViaJdbc.size()), qcWqStatusViaJdbc.isEmpty());
		
		/* Create load job data */
		createN4Data(true, DataSetType.LOAD, 30, 45, ShipLcgsModeEnum.KNOWN);
		
		/* time to process the job scheduler */
		Thread.sleep(SLEEP_TIME);
		
		/*checking QcWorkQueueStatusTable */
		qcWqStatusViaJdbc = getQcWqStatusRecord();
		
		assertNotNull("Teams data does not updated.", qcWqStatusViaJdbc);
		// The table is not truncated between the two data sets, so exactly one row means the
		// discharge data still contributed nothing.
		assertTrue(String.format("There should be only (%s) record(s) but there is (%s) record(s).", 1, 
			qcWqStatusViaJdbc.size()), qcWqStatusViaJdbc.size() == 1);
		
		/* Validations teams  status data */
		Map record = (Map) qcWqStatusViaJdbc.get(0);
		String configuration = (String) record.get("CONFIGURATION");
		
		assertEquals("CONFIGURED", configuration);
		
		LOGGER.debug("Test finished successfully...");

	}
	
	/**
	 * Scenario 2: Updates QCWorkQueueStatus to teams when work queues is of inactive
	 */
	public void testForInactiveWq() throws BizViolation, InterruptedException{
		if(!_isInitialized) {
			return;
		}
		/* Delete the old table data */
		deleteTeamsTable();
			
		/* Create discharge job data */
		createN4Data(true, DataSetType.DSCH, 30, 45, ShipLcgsModeEnum.KNOWN);
			
		/* time to process the job scheduler cycle */
		Thread.sleep(SLEEP_TIME);
			
		// get the carry WI and its work queue and set it to inactive
		startHibernateAtYard1111();
		// Runs in a fresh session after the first scheduler cycle. endHibernate below commits the
		// inactive flag before the second sleep, so the next cycle sees it.
		WorkInstruction wi = _dataVslDsch.getCarryWi1();
		assertNotNull(wi);
		WorkQueue wq = wi.getWiWorkQueue();
		assertNotNull(wq);
		wq.setActive(false);
		endHibernate();
			
		/* time to process the job scheduler cycle */
		Thread.sleep(SLEEP_TIME);
		
		/*checking QcWorkQueueStatusTable */
		List qcWqStatusViaJdbc = getQcWqStatusRecord();	
			
		/* data exists and only one row */
		assertNotNull("Teams data does not updated.", qcWqStatusViaJdbc);
		assertTrue(String.format("There should be only (%s) record(s) but there is (%s) record(s).", 1, 
				qcWqStatusViaJdbc.size()), qcWqStatusViaJdbc.size() == 1);
			
		/* Validations teams data */
		Map record = (Map) qcWqStatusViaJdbc.get(0);
		String wqStatus = (String) record.get("WQ_STATUS");
			
		// A deactivated work queue is expected to be reported as EMPTY, not removed from the
		// table.
		assertEquals("EMPTY", wqStatus);
			
		LOGGER.debug("Test finished successfully...");
		
	}

	/**
	 * Scenario:3 Updates QCWorkQueueStatus to teams when vessel is of  unconfigured
	 */
	public void testWqWithUnConfiguredShip() throws BizViolation, InterruptedException{
		if(!_isInitialized) {
			return;
		}
		/* Delete the old table data */
		deleteTeamsTable();
			
		/* Create load job data on a ship with estimated LCGs */
		createN4Data(true, DataSetType.LOAD, 30, 45, ShipLcgsModeEnum.ESTIMATED);
					
		/* time to process the job scheduler cycle */
		Thread.sleep(SLEEP_TIME);
		
		/*checking QcWorkQueueStatusTable */
		List qcWqStatusViaJdbc = getQcWqStatusRecord();	
			
		/* data exists and only one row */
		assertNotNull("Teams data does not updated.", qcWqStatusViaJdbc);
		assertTrue(String.format("There should be only (%s) record(s) but there is (%s) record(s).", 1, 
				qcWqStatusViaJdbc.size()), qcWqStatusViaJdbc.size() == 1);
			
		/* Validations teams status data */
		Map record = (Map) qcWqStatusViaJdbc.get(0);
		String configuration = (String) record.get("CONFIGURATION");
		
		// ESTIMATED LCG mode on the bin model is what makes the vessel report UNCONFIGURED; the
		// KNOWN mode in the other scenarios gives CONFIGURED.
		assertEquals("UNCONFIGURED", configuration);
			
		LOGGER.debug("Test finished successfully...");
	}


	/**
	 * Tests insertion of a work queue on the point of work of an existing work queue.
	 * Verifies the new work queue's order is one more than the existing one.
	 */
	public void testWqOrderSeq() throws BizViolation, InterruptedException {
		if(!_isInitialized) {
			return;
		}
		
		startHibernateAtYard1111();
		BasicVesselTwinDschJobTestData data = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
		data.reset(true);
		WorkInstruction carryWi = data.getCarryWi1();
		WorkQueue wq1 = carryWi.getWiWorkQueue();
		UnitYardVisit uyv = carryWi.getWiUyv();
		PointOfWork pow = wq1.getWqPowViaWorkShift();
		assertNotNull(String.format("point of work for WQ(%s) null", wq1), pow);
		Double order1 = wq1.getWqOrder();
		assertNotNull(String.format("work queue order for WQ(%s) is null", wq1), order1);
		// Looked up by yard gkey and name, so a repeated run reuses the same "wq0" queue rather
		// than adding another.
		WorkQueue wq0 = WorkQueue.findOrCreateWorkQueue(uyv.getUyvYard().getYrdGkey(), "wq0");
		wq0.setActive(true);
		// Puts wq0 on the same point of work as wq1; the order it receives is what this test
		// checks.
		wq0.updateWqPow(pow);
		// The gkey is kept so wq0 can be reloaded in a new session, reading the order as committed
		// rather than from this session's cache.
		Serializable workQueueGkey = wq0.getWqGkey();
		endHibernate();	

		startHibernateAtYard1111();
		wq0 = (WorkQueue)HibernateApi.getInstance().load(WorkQueue.class, workQueueGkey);
		// Unboxed straight to double, so a null order fails here with an exception, not an
		// assertion.
		double order0 = wq0.getWqOrder();
		// Exact double comparison: an order1 of 3.0 must give an order0 of exactly 4.0.
		assertTrue("The second order number is wrong:" + order0, (order0 - order1) == 1);
		endHibernate();	
		
	}
	
	/**
	 * @return all rows of the teams qc_work_queue_status table
	 */
	private List getQcWqStatusRecord() {
		// Each row is a Map keyed by column name, so readers use "CONFIGURATION" and "WQ_STATUS".
		DatabaseHelper databaseHelper = _teamsEmulationTestHelper.getEciDatabaseHelper(TEST_ECI_ADAPTERID);
		return databaseHelper.queryForList("select * from qc_work_queue_status");
	}

	/**
	 * Deletes the teams tables
	 */
	private void deleteTeamsTable() {
		// Both tables are cleared so the row-count assertions start from an empty table.
		_teamsDatabaseHelper.execute("TRUNCATE TABLE work_instruction_status");
		_teamsDatabaseHelper.execute("TRUNCATE TABLE qc_work_queue_status");
	}

	/**
	 * @param inEstDateTime1
	 * @param inEstMoveTime2
	 * @param inLcgModeEnum 
	 * @throws BizViolation
	 */
	private void createN4Data(boolean inSetActive,@NotNull  DataSetType inDataSetType, int inEstDateTime1,
							  int inEstMoveTime2, ShipLcgsModeEnum inLcgModeEnum) throws BizViolation {
		// inEstDateTime1 and inEstMoveTime2 are minute offsets from now for the first and second
		// carry WI. The reset is committed in its own session before the WIs are loaded in the
		// next one.
		startHibernateAtYard1111();
		
		if(DataSetType.DSCH.equals(inDataSetType)) {
			_dataVslDsch.reset();	
		}
		if(DataSetType.LOAD.equals(inDataSetType)) {
			_dataVslLoad.reset();	
		}
		
		endHibernate();	
		
		startHibernateAtYard1111();
		
		/* Getting the carry work instruction */
		WorkInstruction wi1 = null;
		WorkInstruction wi2 = null;
		if(DataSetType.DSCH.equals(inDataSetType)) {
			wi1 = _dataVslDsch.getCarryWi1();	
			wi2 = _dataVslDsch.getCarryWi2();	
		}
		if(DataSetType.LOAD.equals(inDataSetType)) {
			wi1 = _dataVslLoad.getCarryWi1();	
			wi2 = _dataVslLoad.getCarryWi2();	
		}
		assertNotNull("carrier work instruction1 is null", wi1);
		assertNotNull("carrier work instruction2 is null", wi2);
		
		/* setting an estimated move time */
		Calendar estMoveTimeCter = Calendar.getInstance();
		// Negative offsets put the move in the past; -2000 is about 33 hours earlier.
		estMoveTimeCter.add(Calendar.MINUTE, inEstDateTime1);
		wi1.setEstimatedMoveTime(estMoveTimeCter.getTime());
		

		/* getting the work queue of work instruction */
		assertNotNull(wi1.getWiWorkQueue());
		WorkQueue wq = wi1.getWiWorkQueue();
		assertNotNull("work queue is null for carry work instruction" + wi1, wq);
		// Only the first WI's queue gets inSetActive; the second WI's queue is left as it is.
		wq.setActive(inSetActive);

		estMoveTimeCter = Calendar.getInstance();
		estMoveTimeCter.add(Calendar.MINUTE, inEstMoveTime2);
		wi2.setEstimatedMoveTime(estMoveTimeCter.getTime());

		/* get the vessel visit of work queue */
		CarrierVisit cv = wq.getOwnerFromLocation();
		// A queue with no owning visit gets a new test vessel visit "CLAD01", so the bin model
		// below always has a vessel class to attach to.
		if(cv == null){
			cv = createTestVesselVisit("CLAD01", TEST_LINE_OP);
		}

		assertNotNull("carrier visit is null for work queue" + wq, cv);
		VisitDetails vd = cv.getCvCvd();
		assertNotNull("visit detail is null for carrier visit" + cv, vd);
        VesselClass vesselClass = (VesselClass)vd.getCarrierVesselClass();
        assertNotNull("vessel class is null for visit details" + vd, vesselClass);
        // A new "PT1" bin model is created on every call. Its LCG mode is the input the scheduler
        // uses to decide the configuration status.
        ShipBinModel shipBinModel = ShipBinModel.createShipBinModel("PT1");
        assertNotNull("ship bin model is null for carrier visit" + cv, shipBinModel);
        shipBinModel.setFieldValue(VesselField.LCG_MODE_ENUM, inLcgModeEnum);
        vesselClass.setFieldValue(VesselField.VESCLASS_BIN_MODEL, shipBinModel);
        _hibernateApi.saveOrUpdate(vesselClass);

        endHibernate();	

	}
	

	
	private enum DataSetType {
		
		DSCH,
		LOAD,
		
		}
	

	@Override
	protected void setUp() throws Exception {
		super.setUp();
        // Created before the early return below, so tearDown can always report even when the tests
        // are skipped.
        _codeTimer = new CodeTimer(LOGGER);
        _codeTimer.report("BEGIN test: " + getName());

		if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(TEST_ECI_ADAPTERID)) {
			return;
		}

		_teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
		_teamsEmulationTestHelper.setUp(getClass(), getName(), TEST_ECI_ADAPTERID);

		JdbcEciAdapter adapter = EciConfigurationHelper.getEciConfiguration().getEciAdapter(JdbcEciAdapter.class, TEST_ECI_ADAPTERID);
		_teamsDatabaseHelper = adapter.getJdbcEciConnection().getDatabaseHelper();

		_teamsEmulationTestHelper.startEmulationScenario();
		_teamsEmulationTestHelper.setupLogAnalysis();
		
		// purging all the  records from the WI and WQ
		startHibernateAtYard1111();
		// Work instructions reference work queues, so they are purged first.
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
		_hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));

		endHibernate();
		
		_dataVslLoad = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        _dataVslDsch= BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();		
        
		_isInitialized = true;
		LOGGER.setLevel(Level.DEBUG);

	}	
	

	@Override
	protected void tearDown() throws Exception {
		_teamsEmulationTestHelper.tearDown();
		_isInitialized = false;
        _codeTimer.report(String.format("END test:(%s) ", getName()));
		super.tearDown();
	}
	
	private static final Logger LOGGER = Logger.getLogger(QcWorkQueueStatusJobSchedulerSaTestSuite.class);

	private static final String TEST_ECI_ADAPTERID = "teams1";	
	/**
	 * Every scenario waits this long after each data change, so a scenario takes one to two
	 * minutes.
	 */
	private static final int SLEEP_TIME = 65000; // 65 seconds
	private static final String TEST_LINE_OP = "TLO";

    private CodeTimer _codeTimer;
    
	private TeamsEmulationTestHelper _teamsEmulationTestHelper = new TeamsEmulationTestHelper();
	private boolean _isInitialized;
	private DatabaseHelper _teamsDatabaseHelper;
	private BasicVesselTwinDschJobTestData  _dataVslDsch;
	private BasicVesselTwinLoadJobTestData _dataVslLoad;
}
