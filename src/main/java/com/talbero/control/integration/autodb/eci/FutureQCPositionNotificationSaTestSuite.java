/*
 * Runs an end-to-end check that the autodb status tables track the work queues of a discharge job
 * and a load job. setUp starts the emulation with database reset and builds a database helper over
 * the JDBC ECI adapter. The test then follows a fixed order. resetData empties the tables and
 * rebuilds both jobs. The two update methods give the queues their order and make them active.
 * dschCompleted finishes the discharge instructions. The checks then poll the status tables until
 * the expected rows appear or the wait runs out.
 */
package com.talbero.control.integration.autodb.eci;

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
import com.talbero.control.integration.autodb.AutoDbTestCase;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.PredicateFactory;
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

  public void testFutureQcPosition() throws BizViolation, InterruptedException {
    failIfNoAutoDbOrTeamsEci();
    // This helper comes from the emulation helper. Table truncation in resetData uses the separate
    // _autodbDatabaseHelper built in setUp.
    EcsDbDatabaseHelper databaseHelper = _autodbEmulationTestHelper.getEciDatabaseHelper(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
    resetData(databaseHelper);
    updateDschWqAndWi();
    updateLoadWqAndWi();

    String sql = "Select * from qc_work_queue_status";
    Collection qcWorkQueue = databaseHelper.queryForList(sql);
    // Read once with no waiting: resetData has already seen two rows, so both queues must still be
    // listed after the updates.
    assertEquals(2, qcWorkQueue.size());

    assertTrue("there should be 2 records in the qc_work_queue_status table", getAutoDbEciTestMethods().awaitNonEmptyResult("Select * from qc_work_queue_status", SLEEP_TIME).size() == 2);

    //dsched WIs have WI_MOVE_STAGE of COMPLETE
    dschCompleted();
    // discharge work queue is EMPTY and its WIs have MOVE_STAGE = COMPLETE
    checkDiscWorkQueueAndWi(databaseHelper);

    // exactly one work queue is WORKING
    checkWqSeq(databaseHelper);

  }

  private void resetData(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws InterruptedException, BizViolation {
    // Both status tables start empty, so every later row count comes only from the data rebuilt
    // below.
    _autodbDatabaseHelper.execute("TRUNCATE TABLE work_instruction_status");
    _autodbDatabaseHelper.execute("TRUNCATE TABLE qc_work_queue_status");

    startHibernateAtYard1111();
    // All work instructions go first, then only the non-permanent work queues, so permanent queues
    // survive the reset.
    _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));
    _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue").addDqPredicate(PredicateFactory.eq(MovesField.WQ_PERMANENT, false)));

    // Each job reset runs in its own Hibernate session, committed before the next one starts.
    endHibernate();
    startHibernateAtYard1111();
    _dschJobTestData.reset(false);
    endHibernate();
    startHibernateAtYard1111();
    _loadJobTestData.reset(false);
    endHibernate();


    String sql = "Select * from qc_work_queue_status";
    final long startTime = ArgoUtils.timeNowMillis();
    // Each pass calls awaitNonEmptyResult with SLEEP_TIME, and the loop runs at least once. It
    // returns as soon as exactly two rows are seen. If the count is 1 or 3, it keeps polling until
    // SQL_WAIT_TIME milliseconds have passed since startTime.
    do {
      int num = getAutoDbEciTestMethods().awaitNonEmptyResult("Select * from qc_work_queue_status", SLEEP_TIME).size();
      if (num == 2) {
        return;
      }
    } while (ArgoUtils.timeNowMillis() <= (startTime + SQL_WAIT_TIME));

    // Reached only when the deadline passes without the table ever holding exactly two rows.
    fail("there should be 2 records in the qc_work_queue_status table");


  }

  private void updateDschWqAndWi() {
    startHibernateAtYard1111();
    WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
    assertNotNull(wiDsch1);
    WorkQueue wq = wiDsch1.getWiWorkQueue();
    assertNotNull(wq);
    // The discharge queue gets order 1.0 and the load queue 2.0, so discharge comes first in the
    // queue sequence.
    wq.setFieldValue(MovesField.WQ_ORDER, 1.0);
    wq.setActive(true);

    // Flushes the order and active changes before the session ends.
    _hibernateApi.flush();
    endHibernate();
  }

  private void updateLoadWqAndWi() {
    startHibernateAtYard1111();
    WorkInstruction wiLoad1 = _loadJobTestData.getCarryWi1();
    assertNotNull(wiLoad1);
    WorkQueue wqLoad = wiLoad1.getWiWorkQueue();
    assertNotNull(wqLoad);
    wqLoad.setFieldValue(MovesField.WQ_ORDER, 2.0);
    wqLoad.setActive(true);

    // Only the load queue gets vessel berth and bollard data created for it.
    ControlTestUtils.createVVBAndBollards(wqLoad, false);

    _hibernateApi.flush();
    endHibernate();
  }


  private void dschCompleted() {
    startHibernateAtYard1111();
    WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
    assertNotNull(wiDsch1);
    // Both discharge carry instructions are marked COMPLETE. This should drive their queue to
    // EMPTY in the status tables.
    wiDsch1.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);
    WorkInstruction wiDsch2 = _dschJobTestData.getCarryWi2();
    assertNotNull(wiDsch2);
    wiDsch2.setFieldValue(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.COMPLETE);

    endHibernate();
  }

  private void checkDiscWorkQueueAndWi(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws InterruptedException {
    startHibernateAtYard1111();
    WorkInstruction wiDsch1 = _dschJobTestData.getCarryWi1();
    assertNotNull(wiDsch1);
    WorkQueue wq = wiDsch1.getWiWorkQueue();
    wq.setActive(true);
    assertNotNull(wq);
    // The autodb queue id is taken while the session is open. Its string form then matches the
    // work_queue column in both queries below.
    AutoDbWqId autoDbWqId = AutoDbWqId.of(wq);
    endHibernate();

    String sqlQcWq = String.format("select * from qc_work_queue_status where work_queue = '%s' and wq_status ='%s'", autoDbWqId, "EMPTY");
    // Exactly one EMPTY row is expected for the discharge queue, and two COMPLETE instruction rows
    // for the same queue.
    assertTrue("there should be 1 record in the qc_work_queue_status table", getAutoDbEciTestMethods().awaitNonEmptyResult(sqlQcWq, SLEEP_TIME).size() == 1);

    String sql = String.format("Select * from work_instruction_status where work_queue  = '%s' and move_stage ='%s'", autoDbWqId, WiMoveStageEnum.COMPLETE.getName());
    assertTrue("there should be 2 records in the work_instruction_status table", getAutoDbEciTestMethods().awaitNonEmptyResult(sql, SLEEP_TIME).size() == 2);
  }

  private void checkWqSeq(@NotNull EcsDbDatabaseHelper inDatabaseHelper) throws InterruptedException {
    // With discharge finished, only the load queue should still report WORKING.
    String sql = String.format("select * from qc_work_queue_status where wq_status = '%s'", "WORKING");
    assertTrue("There should be only one record, work queue in the autodb qc_work_queue_status", getAutoDbEciTestMethods().awaitNonEmptyResult(sql, SLEEP_TIME).size() == 1);

  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    _codeTimer = new CodeTimer(LOGGER);
    _codeTimer.report("BEGIN test: " + getName());

    final String[] supportedEciAdapterTypes = {"autodb", "teams"};
    // Returns early when neither adapter type is configured. The helpers then stay unset and
    // _isInitialized stays false.
    if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(supportedEciAdapterTypes)) {
      return;
    }
    final String eciAdapterId = EciConfigurationHelper.getRequiredUniqueAdapterIdForType(supportedEciAdapterTypes);
    // Database reset and automatic enabling of automation features are set before the helper's
    // setUp, which receives the adapter id.
    _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    _autodbEmulationTestHelper.setUp(getClass(), getName(), eciAdapterId);
    final JdbcEciAdapter jdbcEciAdapter = EciAdapterHelper.getEciAdapterFactory().getEciAdapter(JdbcEciAdapter.class, eciAdapterId);
    _autodbDatabaseHelper = new EcsDbDatabaseHelper(jdbcEciAdapter);
    // The emulation scenario and log analysis start only after the database helper exists.
    _autodbEmulationTestHelper.startEmulationScenario();
    _autodbEmulationTestHelper.setupLogAnalysis();
    _isInitialized = true;

    LOGGER.setLevel(Level.DEBUG);

  }

  @Override
  protected void tearDown() throws Exception {

    _autodbEmulationTestHelper.tearDown();
    _isInitialized = false;
    _codeTimer.report(String.format("END test:(%s) ", getName()));

    super.tearDown();
  }


  private static final Logger LOGGER = Logger.getLogger(FutureQCPositionNotificationSaTestSuite.class);


  private static final Integer SLEEP_TIME = WAIT_TIME;
  /**
   * Deadline for resetData's polling loop, in milliseconds, at four times SLEEP_TIME; if WAIT_TIME
   * were 1000, it would be 4000.
   */
  private static final Long SQL_WAIT_TIME = SLEEP_TIME.longValue() * 4;
  private CodeTimer _codeTimer;
  private final EciEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();
  private boolean _isInitialized;
  private EcsDbDatabaseHelper _autodbDatabaseHelper;
  /**
   * Shared job data. Its carry work instructions are what every step reads and changes.
   */
  private final BasicVesselTwinDschJobTestData _dschJobTestData = BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();
  private final BasicVesselTwinLoadJobTestData _loadJobTestData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
}
