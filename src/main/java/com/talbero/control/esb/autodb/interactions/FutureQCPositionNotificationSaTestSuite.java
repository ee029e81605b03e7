/*
 * Integration test that drives a discharge and a load work queue through N4 and checks that the
 * AutoDB tables qc_work_queue_status and work_instruction_status reflect them. setUp configures
 * emulation for the autodb/teams adapter, builds a JDBC database helper and starts the emulation
 * scenario; only then is the suite marked initialized. The test clears both tables and all
 * WorkInstruction and WorkQueue entities, resets the twin discharge and load data, and waits for
 * two queue-status rows. It then orders the discharge queue 1 and the load queue 2, activates
 * both, and completes both discharge carry WIs. Finally it polls until the discharge queue shows
 * EMPTY with two COMPLETE instructions and exactly one queue shows WORKING. Each Hibernate step
 * runs in its own session between startHibernateAtYard1111 and endHibernate.
 */
package com.talbero.control.esb.autodb.interactions;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.database.eci.EcsDbDatabaseHelper;
import com.talbero.control.eci.JdbcEciAdapter;
import com.talbero.control.eci.autodb.AutoDbWqId;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.eventbus.processors.AutoDbTestCase;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class FutureQCPositionNotificationSaTestSuite extends AutoDbTestCase {

    public FutureQCPositionNotificationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Test whether wq sequences are updated to AutoDB on complete the discharge job.
     */
    public void testFutureQcPosition() throws BizViolation, InterruptedException {
        if (!_isInitialized) {
            LOGGER.debug("skipping");
            return;
        }

        EcsDbDatabaseHelper databaseHelper = _autodbEmulationTestHelper.getEciDatabaseHelper(
                EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));

        // reset data
        resetData(databaseHelper);
        // active at least one Discharging work queue and update the qc setting.
        updateDschWqAndWi();

        // active at least one load work queue and update the qc setting.
        updateLoadWqAndWi();

        String sql = "Select * from qc_work_queue_status";
        // The row count is checked once immediately. It is then polled again through
        // awaitNonEmptyResult with SLEEP_TIME, and both checks require exactly 2.
        Collection<?> qcWorkQueue = databaseHelper.queryForList(sql);
        assertEquals(2, qcWorkQueue.size());

        assertTrue("there should be 2 records in the qc_work_queue_status table",
                getAutoDbEciTestMethods().awaitNonEmptyResult(sql, SLEEP_TIME).size() == 2);

        // Complete discharge carry wis
        dschCompleted();

        // check the being completed work queue and work instructions
        checkDiscWorkQueueAndWi(databaseHelper);

        // check to see the work queue at the top will be updated as working
        checkWqSeq(databaseHelper);

    }

    /**
     * Truncate the "work_instruction_status" and "qc_work_queue_status" tables, delete all WIs and WQs, reset the
     * test data and wait until the "qc_work_queue_status" table holds 2 records.
     *
     * @throws InterruptedException
     */
    private void resetData(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws InterruptedException, BizViolation {
        // The tables are emptied through the JDBC helper built in setUp, outside any Hibernate
        // session.
        _autodbDatabaseHelper.execute("TRUNCATE TABLE work_instruction_status");
        _autodbDatabaseHelper.execute("TRUNCATE TABLE qc_work_queue_status");

        startHibernateAtYard1111();
        // WorkInstructions are deleted before the WorkQueues they reference through
        // getWiWorkQueue.
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
        _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));
        endHibernate();

        startHibernateAtYard1111();
        _dschJobTestData.reset(false);
        endHibernate();

        startHibernateAtYard1111();
        _loadJobTestData.reset(false);
        endHibernate();

        String sql = "Select * from qc_work_queue_status";
        long startTime = ArgoUtils.timeNowMillis();
        // Each pass calls awaitNonEmptyResult with SLEEP_TIME (65000). The loop runs at least once
        // and repeats until more than SQL_WAIT_TIME (260000 ms) has passed since startTime.
        // Exactly 2 rows returns at once; any other count keeps polling; passing the deadline
        // fails the test.
        do {
            int num = getAutoDbEciTestMethods().awaitNonEmptyResult(sql, SLEEP_TIME).size();
            if (num == 2) {
                return;
            }
        } while (ArgoUtils.timeNowMillis() <= startTime + SQL_WAIT_TIME);

        fail("there should be 2 records in the qc_work_queue_status table");
    }

    /**
     * Update the work queue and set it at the top of the discharging same qc
     */
    private void updateDschWqAndWi() {
        startHibernateAtYard1111();
        WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
        assertNotNull(wiDsch1);
        WorkQueue wq = wiDsch1.getWiWorkQueue();
        assertNotNull(wq);

        // Order 1.0 puts the discharge queue ahead of the load queue, which gets 2.0.
        wq.setFieldValue(MovesField.WQ_ORDER, 1.0);
        wq.setActive(true);

        // Flushes the order and active changes before the session ends.
        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Update the work queue and set it at the top of the loading same qc, also set the vessel and ship bays.
     */
    private void updateLoadWqAndWi() {
        startHibernateAtYard1111();
        WorkInstruction wiLoad1 = _loadJobTestData.getCarryWi1();
        assertNotNull(wiLoad1);
        WorkQueue wqLoad = wiLoad1.getWiWorkQueue();
        assertNotNull(wqLoad);

        wqLoad.setFieldValue(MovesField.WQ_ORDER, 2.0);
        wqLoad.setActive(true);

        // create the vessel visit bays and bollards
        ControlTestUtils.createVVBAndBollards(wqLoad, false);

        _hibernateApi.flush();
        endHibernate();
    }

    /**
     * Complete the discharge carry wis.
     */
    private void dschCompleted() {
        startHibernateAtYard1111();
        WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
        assertNotNull(wiDsch1);
        // Both discharge carry WIs are set COMPLETE; checkDiscWorkQueueAndWi later expects exactly
        // 2 COMPLETE rows for this queue.
        wiDsch1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);

        WorkInstruction wiDsch2 = _dschJobTestData.getCarryWi2();
        assertNotNull(wiDsch2);
        wiDsch2.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
        endHibernate();
    }

    /**
     * Checking that the discharging work queue status changes to EMPTY and then check the work instructions.
     *
     * @throws InterruptedException
     */
    private void checkDiscWorkQueueAndWi(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws InterruptedException {
        startHibernateAtYard1111();
        WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
        assertNotNull(wiDsch1);
        WorkQueue wq = wiDsch1.getWiWorkQueue();
        wq.setActive(true);
        assertNotNull(wq);
        // The AutoDB queue id is derived while the session is open; its string form is used in the
        // SQL filters below.
        AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);
        endHibernate();

        // Exactly one row is expected for the discharge queue in status EMPTY.
        String sqlQcWq = String.format("select * from qc_work_queue_status where work_queue = '%s' and wq_status ='%s'", autoDbWqId, "EMPTY");
        assertTrue("there should be 1 record in the qc_work_queue_status table",
                getAutoDbEciTestMethods().awaitNonEmptyResult(sqlQcWq, SLEEP_TIME).size() == 1);

        String sql = String.format("Select * from work_instruction_status where work_queue  = '%s' and move_stage ='%s'", autoDbWqId, WiMoveStageEnum.COMPLETE.getName());
        assertTrue("there should be 2 records in the work_instruction_status table", getAutoDbEciTestMethods().awaitNonEmptyResult(sql, SLEEP_TIME).size() == 2);
    }

    /**
     * Checking that only one work queue should have status "WORKING".
     *
     * @throws InterruptedException
     */
    private void checkWqSeq(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws InterruptedException {
        // After the discharge queue empties, exactly one queue row is expected to be WORKING.
        String sql = String.format("select * from qc_work_queue_status where wq_status = '%s'", "WORKING");
        assertTrue("There should be only one record, work queue in the autodb qc_work_queue_status",
                getAutoDbEciTestMethods().awaitNonEmptyResult(sql, SLEEP_TIME).size() == 1);
    }

    /**
     * Test init and database handler/helper.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        _codeTimer = new CodeTimer(LOGGER);
        _codeTimer.report("BEGIN test: " + getName());

        // When the adapter types are not configured, a warning is logged and setUp returns without
        // setting _isInitialized, so the test is skipped.
        String[] supportedEciAdapterTypes = new String[]{"autodb", "teams"};
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
            return;
        }
        String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);

        // Testing options are set before the emulation helper's setUp, which receives the test
        // class, name and adapter id.
        _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);

        _autodbEmulationTestHelper.setUp(this.getClass(), getName(), eciAdapterId);

        JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, eciAdapterId);
        _autodbDatabaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);

        // The emulation scenario is started before log analysis is set up, and the suite is
        // flagged initialized only after both.
        _autodbEmulationTestHelper.startEmulationScenario();
        _autodbEmulationTestHelper.setupLogAnalysis();

        _isInitialized = true;

        LOGGER.setLevel(Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        // The emulation helper is torn down before the flag is cleared and the base teardown runs.
        _autodbEmulationTestHelper.tearDown();
        _isInitialized = false;
        _codeTimer.report(String.format("END test:(%s) ", getName()));
        super.tearDown();
    }

    private static final Logger LOGGER = Logger.getLogger(FutureQCPositionNotificationSaTestSuite.class);

    /**
     * Passed as the wait argument to each awaitNonEmptyResult call.
     */
    private static final int SLEEP_TIME = 65000;

    /**
     * 4 × 65000 = 260000 ms, the overall deadline for the polling loop in resetData.
     */
    private static final long SQL_WAIT_TIME = SLEEP_TIME * 4L;

    private CodeTimer _codeTimer;

    private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();

    private boolean _isInitialized;

    private EcsDbDatabaseHelper _autodbDatabaseHelper;

    /**
     * Shared twin discharge data; its two carry WIs are the ones completed by the test.
     */
    private final BasicVesselTwinDschJobTestData _dschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

    /**
     * Shared twin load data; its first carry WI's queue is the load queue ordered second.
     */
    private final BasicVesselTwinLoadJobTestData _loadJobTestData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
}
