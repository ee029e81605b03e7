/*
 * Checks how TEAMS work queue and work instruction status tables, fed through the "teams1" ECI
 * adapter, follow N4 work queue changes. The test clears both TEAMS tables and all N4 WIs and WQs,
 * then rebuilds twin discharge and load test data. It activates the discharge queue as order 1 and
 * the load queue as order 2, then completes both discharge WIs. After each step it sleeps 61
 * seconds so the database scan can publish changes before the tables are queried. The test skips
 * when the adapter is not configured, since setUp then never sets _isInitialized.
 */
package com.talbero.control.esb.teams.interactions;

import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.eci.teams.JdbcEciAdapter;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.control.eventbus.processors.TeamsTestCase;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FutureQCPositionNotificationSaTestSuite extends BaseArgoTestCase {


    public FutureQCPositionNotificationSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * <p/>
     * When the discharge WQ is completed, it should be reported as EMPTY in qc_work_queue_status
     *
     * @throws BizViolation
     */

    public void testFutureQcPosition() throws BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }
        final DatabaseHelper databaseHelper = _teamsEmulationTestHelper.getEciDatabaseHelper(TEST_ECI_ADAPTERID);
        resetData(databaseHelper);
        updateDschWqAndWi();
        updateLoadWqAndWi();
        Thread.sleep(SLEEP_TIME); //dbscan
        final String sql = "Select * from qc_work_queue_status";
        final List qcWorkQueue = databaseHelper.queryForList(sql);
        // Both the discharge and the load work queue must be listed before any WI is completed.
        assertEquals(2, qcWorkQueue.size());

        //When completing the discharge WIs, its WQ should become EMPTY in qc_work_queue_status
        dschCompleted();
        Thread.sleep(SLEEP_TIME); //dbscan
        checkDiscWorkQueueAndWi(databaseHelper);
        checkWqSeq(databaseHelper);
    }

    /**
     * Clears both TEAMS status tables and deletes every N4 WorkInstruction and WorkQueue before
     * rebuilding the two job data sets. The delete runs in its own session ahead of the resets so
     * they start from empty. It then waits one scan period and expects exactly two work queue
     * rows.
     */
    private void resetData(@NotNull final DatabaseHelper inDatabaseHelper) throws InterruptedException, BizViolation {
        _teamsDatabaseHelper.execute("TRUNCATE TABLE work_instruction_status");
        _teamsDatabaseHelper.execute("TRUNCATE TABLE qc_work_queue_status");
        startHibernateAtYard1111();
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
        endHibernate();
        startHibernateAtYard1111();
        _dschJobTestData.reset(false);
        endHibernate();

        startHibernateAtYard1111();
        _loadJobTestData.reset(false);
        endHibernate();
        Thread.sleep(SLEEP_TIME); //dbscan
        final String sql = "Select * from qc_work_queue_status";
        final List qcWorkQueue = inDatabaseHelper.queryForList(sql);
        assertEquals(2, qcWorkQueue.size());
    }

    /**
     * The WIs will be assigned to first WQ.
     */

    private void updateDschWqAndWi() {
        // Makes the discharge WQ active with order 1 so it ranks ahead of the load queue.
        startHibernateAtYard1111();

        final WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
        assertNotNull(wiDsch1);
        final WorkQueue wq = wiDsch1.getWiWorkQueue();
        assertNotNull(wq);

        wq.setFieldValue(MovesField.WQ_ORDER, 1d);
        wq.setActive(true);
        _hibernateApi.saveOrUpdate(wq);

        //Trigger the event for qc_work_queue_status to represent the database
        _hibernateApi.flush();


        endHibernate();
    }

    /**
     * The WIs will be assigned to second WQ.
     */
    private void updateLoadWqAndWi() {
        startHibernateAtYard1111();
        final WorkInstruction wiLoad1 = _loadJobTestData.getCarryWi1();
        assertNotNull(wiLoad1);

        final WorkQueue wqLoad = wiLoad1.getWiWorkQueue();
        assertNotNull(wqLoad);

        // Order 2 puts the load WQ after the discharge queue.
        wqLoad.setFieldValue(MovesField.WQ_ORDER, 2d);
        wqLoad.setActive(true);
        _hibernateApi.update(wqLoad);

        TeamsTestCase.createVVBAndBollards(wqLoad, false);

        _hibernateApi.flush();

        endHibernate();
    }


    /**
     * Marks both discharge WIs as complete.
     */

    private void dschCompleted() {
        // Both twin discharge WIs are set to COMPLETE. Unlike the two update methods, no explicit
        // save or flush is made here.
        startHibernateAtYard1111();
        final WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
        assertNotNull(wiDsch1);
        wiDsch1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
        final WorkInstruction wiDsch2 = _dschJobTestData.getCarryWi2();
        assertNotNull(wiDsch2);
        wiDsch2.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);

        endHibernate();
    }

    /**
     * Reads the discharge WQ name in a session, waits one scan period, then queries the TEAMS
     * tables by that name. It expects one EMPTY queue row and two COMPLETE WI rows, one for each
     * twin discharge WI.
     */
    private void checkDiscWorkQueueAndWi(@NotNull final DatabaseHelper inDatabaseHelper) throws InterruptedException {
        startHibernateAtYard1111();
        final WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
        assertNotNull(wiDsch1);


        final WorkQueue wq = wiDsch1.getWiWorkQueue();
        wq.setActive(true);
        assertNotNull(wq);
        final String wqName = wq.getWqName();

        endHibernate();

        Thread.sleep(SLEEP_TIME); //dbscan
        // The queue name and status are formatted straight into the SQL text.
        String sqlQcWq = String.format("select * from qc_work_queue_status where work_queue = '%s' and wq_status ='%s'",
                wqName, "EMPTY");
        List qcWq = inDatabaseHelper.queryForList(sqlQcWq);
        assertEquals(1, qcWq.size());

        String sql = String.format("Select * from work_instruction_status where work_queue  = '%s' and move_stage ='%s'",
                wqName, WiMoveStageEnum.COMPLETE.getName());
        final List workInsStatus = inDatabaseHelper.queryForList(sql);
        assertEquals(2, workInsStatus.size());
    }

    private void checkWqSeq(@NotNull final DatabaseHelper inDatabaseHelper) throws InterruptedException {
        Thread.sleep(SLEEP_TIME); //dbscan
        // With the discharge queue reported EMPTY, the check expects exactly one queue still in
        // WORKING status.
        final List wqList = inDatabaseHelper.queryForList("select * from qc_work_queue_status where wq_status='WORKING'");
        assertNotNull(wqList);
        assertTrue("There should be only one record, work queue in the teams qc_work_queue_status", wqList.size() == 1);

    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        _codeTimer = new CodeTimer(LOGGER);
        _codeTimer.report("BEGIN test: " + getName());
        // Returning here leaves _isInitialized false, so the test method skips.
        if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(TEST_ECI_ADAPTERID)) {
            return;
        }
        // Enables database reset and automatic enabling of automation features before the
        // emulation helper is set up for this test.
        _teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);

        _teamsEmulationTestHelper.setUp(getClass(), getName(), TEST_ECI_ADAPTERID);

        final JdbcEciAdapter jdbcEciAdapter = EciConfigurationHelper.
                getEciConfiguration().getEciAdapter(JdbcEciAdapter.class, TEST_ECI_ADAPTERID);

        // This helper comes from the adapter's own JDBC connection and is what resetData uses to
        // truncate tables. Queries go through the helper obtained from the emulation helper
        // instead.
        _teamsDatabaseHelper = jdbcEciAdapter.getJdbcEciConnection().getDatabaseHelper();
        _teamsEmulationTestHelper.startEmulationScenario();
        _teamsEmulationTestHelper.setupLogAnalysis();
        _isInitialized = true;
        LOGGER.setLevel(Level.DEBUG);
    }


    @Override
    protected void tearDown() throws Exception {
        // Tears down the emulation before clearing the flag and calling the superclass teardown.
        _teamsEmulationTestHelper.tearDown();
        _isInitialized = false;
        _codeTimer.report(String.format("END test:(%s) ", getName()));
        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(FutureQCPositionNotificationSaTestSuite.class);
    private static final String TEST_ECI_ADAPTERID = "teams1";
    /**
     * One database scan interval in milliseconds (61 seconds), used after every change before
     * querying TEAMS tables.
     */
    private static final int SLEEP_TIME = 61000; //dbscan

    private CodeTimer _codeTimer;
    private final TeamsEmulationTestHelper _teamsEmulationTestHelper = new TeamsEmulationTestHelper();
    private boolean _isInitialized;
    private DatabaseHelper _teamsDatabaseHelper;
    private final BasicVesselTwinDschJobTestData _dschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
    private final BasicVesselTwinLoadJobTestData _loadJobTestData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

}
