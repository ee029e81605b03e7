/*
 * Checks that the row a TEAMS ECI adapter keeps in qc_work_queue_status holds the same bollard and
 * bollard offset after the vessel visit's berthing is edited and the visit is marked departed.
 * setUp configures the emulation helper and sets _isInitialized only when the adapter is
 * configured, and the test returns early otherwise. The run truncates the TEAMS status tables,
 * deletes N4 berthings, work instructions and work queues, and rebuilds discharge job data. It
 * then waits for TEAMS to process events before each read of the status table. Each N4 step opens
 * and closes its own Hibernate session, and createWorkQueue must run first because it sets _cvId,
 * which the later steps read.
 */
package com.talbero.control.esb.teams.interactions;

import com.talbero.argo.business.atoms.CarrierVisitPhaseEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.Facility;
import com.talbero.argo.business.model.Quay;
import com.talbero.argo.test.BaseArgoTestCase;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.teams.emulation.TeamsEmulationTestHelper;
import com.talbero.framework.persistence.DatabaseHelper;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.schedule.VesselVisitBerthing;
import com.talbero.vessel.business.schedule.VesselVisitDetails;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class VesselVisitNotificationSaTestSuite extends BaseArgoTestCase {
  public VesselVisitNotificationSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  public void testVesselVisitNotification() throws BizViolation, InterruptedException {
    // setUp leaves this false when the adapter is not configured, so the test then passes without
    // doing any work.
    if (!_isInitialized) {
      LOGGER.debug("skipping");
      return;
    }

    // The helper for the "teams1" adapter reaches the TEAMS-side database where the status tables
    // live.
    final DatabaseHelper databaseHelper = _teamsEmulationTestHelper.getEciDatabaseHelper(ECI_ADAPTER);

    //Reset TEAMS test data built on top of the base N4 test data
    resetTeamsData(databaseHelper);

    //Reset N4 test data built on top of the base N4 test data
    resetN4Data(databaseHelper);
  }

  /**
   * Empties the three TEAMS status tables so the later reads see only rows written during this
   * run.
   */
  private void resetTeamsData(@NotNull final DatabaseHelper inDatabaseHelper) {
    LOGGER.info("truncate berth_status table");
    inDatabaseHelper.execute("truncate TABLE BERTH_STATUS");
    LOGGER.debug("Delete successful for berth_status table.");
    LOGGER.info("Deleting work_instruction_status");
    inDatabaseHelper.execute("truncate TABLE work_instruction_status");
    LOGGER.info("Deleting qc_work_queue_status");
    inDatabaseHelper.execute("truncate TABLE qc_work_queue_status");
  }

  /**
   * Takes a snapshot of the first status row after the work queue is built, changes the berthing
   * and departs the visit, waits again, and re-reads the first row. The test passes only if
   * qc_bollard and qc_bollard_offset_cm match both times.
   */
  private void resetN4Data(@NotNull final DatabaseHelper inDatabaseHelper) throws BizViolation, InterruptedException {
    LOGGER.debug("Start to reset N4 data...");

    //--------------------------------
    //Delete other N4 test data
    //--------------------------------
    deleteN4Data();

    //--------------------------------
    //Create work queue
    //--------------------------------
    createWorkQueue();

    //Sleep to ensure TEAMS event has been processed
    Thread.sleep(SLEEP_TIME);

    // Each list element is a map of column name to value for one row, and the assertion fails the
    // test if TEAMS wrote no row within the wait.
    final List wqWorkStatusList = inDatabaseHelper.queryForList("select * from qc_work_queue_status");
    assertTrue("qc_work_queue_status does not have any record.", !wqWorkStatusList.isEmpty());

    Map<String, Object> qcWqStatus = (Map) wqWorkStatusList.get(0);

    String bollard1 = (String)qcWqStatus.get("qc_bollard");
    // The casts expect the driver to return String and Integer for these columns, and any other
    // type throws ClassCastException.
    Integer bollardOffset1 = (Integer)qcWqStatus.get("qc_bollard_offset_cm");

    //--------------------------------
    //Update vessel visit berthing
    //--------------------------------
    updateVVB();

    //Vessel leaving quay.
    vesselLeavingQuay();

    Thread.sleep(SLEEP_TIME);

    // get(0) throws IndexOutOfBoundsException if the table is empty by the second read.
    qcWqStatus = (Map) inDatabaseHelper.queryForList("select * from qc_work_queue_status").get(0);

    String bollard2 = (String)qcWqStatus.get("qc_bollard");
    Integer bollardOffset2 = (Integer)qcWqStatus.get("qc_bollard_offset_cm");

    // assertEquals also passes when both reads return null.
    assertEquals("Bollard does not updated.", bollard1, bollard2);
    assertEquals("Bollard offset does not updated.", bollardOffset1, bollardOffset2);
  }

  private void vesselLeavingQuay() {
    startHibernateAtYard1111();

    //--------------------------------
    //Mark the carrier visit as departed
    //--------------------------------
    CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(getFcy111(), _cvId);
    VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
    assertNotNull("Vessel Visit Details is null.", vvd);
    carrierVisit.setCvVisitPhase(CarrierVisitPhaseEnum.DEPARTED);
    _hibernateApi.saveOrUpdate(carrierVisit);

    Facility facility = vvd.getCvdCv().getCvFacility();
    // The quay code must match the one used in updateVVB so that the same berthing is looked up.
    Quay quay = Quay.findOrCreateQuay(facility, "C3");
    VesselVisitBerthing vvb = VesselVisitBerthing.findBerthing(quay, vvd);

    assertNotNull("VVB is null", vvb);

    endHibernate();
  }

  private void updateVVB() {
    startHibernateAtYard1111();

    //--------------------------------
    //Update VesselVisitBerthing
    //--------------------------------
    CarrierVisit carrierVisit = CarrierVisit.findOrCreateVesselVisit(getFcy111(), _cvId);
    VesselVisitDetails vvd = VesselVisitDetails.resolveVvdFromCv(carrierVisit);
    assertNotNull("VVD is null", vvd);
    
    Facility facility = vvd.getCvdCv().getCvFacility();
    Quay quay = Quay.findOrCreateQuay(facility, "C3");
    VesselVisitBerthing vvb = VesselVisitBerthing.findBerthing(quay, vvd);

    assertNotNull("VVB is null", vvb);

    // Sets the aft and fore absolute bollards and their offsets, with the offsets passed as
    // strings.
    vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT,"BAft");
    vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_AFT_OFFSET,"100");
    vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE,"BFore");
    vvb.setFieldValue(VesselField.BRTHG_ABS_BOLLARD_FORE_OFFSET,"200");

    _hibernateApi.saveOrUpdate(vvb);
    // The flush writes the berthing change to the database before the session ends, so TEAMS can
    // be notified of it.
    _hibernateApi.flush();

    endHibernate();
  }

  /**
   * Rebuilds the twin discharge job data and records its origin vessel visit id in _cvId for the
   * later steps.
   */
  private void createWorkQueue() throws BizViolation {
    startHibernateAtYard1111();
    _basicVesselDschJobTestData.reset();
    assertNotNull("_basicVesselDschJobTestData is null", _basicVesselDschJobTestData);
    _cvId = _basicVesselDschJobTestData.getOrigin1CvId();

    //--------------------------------
    //Update WI
    //--------------------------------
    WorkInstruction wi1 = _basicVesselDschJobTestData.getCarryWi1();
    assertNotNull("Work Instruction is null.", wi1);
    // One Calendar is shifted twice, so the changes add up: wi1 is due 30 minutes from now and wi2
    // is due 130 minutes from now (30 + 100).
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.MINUTE, 30);
    wi1.setEstimatedMoveTime(calendar.getTime());
    _hibernateApi.update(wi1);

    //--------------------------------
    //Update WI2
    //--------------------------------
    WorkInstruction wi2 = _basicVesselDschJobTestData.getCarryWi2();
    assertNotNull("Work Instruction is null.", wi2);
    calendar.add(Calendar.MINUTE, 100);
    wi2.setEstimatedMoveTime(calendar.getTime());
    _hibernateApi.update(wi2);

    _hibernateApi.flush();
    endHibernate();
  }

  /**
   * Each deletion query has no filter, so it removes every berthing, work instruction and work
   * queue, not only those of this test's visit.
   */
  private void deleteN4Data() {
    startHibernateAtYard1111();

    //--------------------------------
    //Delete Vessel Visit Berthing
    //--------------------------------
    _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("VesselVisitBerthing"));

    //--------------------------------
    //Delete Work Instruction
    //--------------------------------
    _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkInstruction"));

    //--------------------------------
    //Delete Work Queue
    //--------------------------------
    _hibernateApi.deleteByDomainQuery(QueryUtils.createDomainQuery("WorkQueue"));

    _hibernateApi.flush();
    endHibernate();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    _codeTimer.report("BEGIN test: " + getName());

    // Returning here skips setting _isInitialized, which makes the test body a no-op.
    if (_teamsEmulationTestHelper.isEciAdaptersNotConfiguredWarningLogged(ECI_ADAPTER)) {
      return;
    }

    _teamsEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET, TestingOptions.AUTOENABLE_AUTOMATION_FEATURES);
    _teamsEmulationTestHelper.setUp(getClass(), getName(), ECI_ADAPTER);

    LOGGER.setLevel(Level.DEBUG);

    _isInitialized = true;
  }

  @Override
  protected void tearDown() throws Exception {
    // This runs even when setUp returned early, so the helper's tearDown is called without its
    // setUp.
    _teamsEmulationTestHelper.tearDown();
    _isInitialized = false;

    _codeTimer.report("End test " + getName());

    super.tearDown();
  }

  private static final Logger LOGGER = Logger.getLogger(VesselVisitNotificationSaTestSuite.class);
  private CodeTimer _codeTimer = new CodeTimer(LOGGER, Level.WARN);
  private boolean _isInitialized;

  private TeamsEmulationTestHelper _teamsEmulationTestHelper = new TeamsEmulationTestHelper();

  private static final String ECI_ADAPTER = "teams1";

  /**
   * The wait is in milliseconds, about 65 seconds, and the test waits twice, so each run takes
   * over two minutes.
   */
  private static final int SLEEP_TIME = 65000;

  private BasicVesselTwinDschJobTestData _basicVesselDschJobTestData =
    BasicVesselTwinDschJobTestData.getVesselDschLoadJobTestData();

  /**
   * This stays null until createWorkQueue runs.
   */
  private String _cvId;
}
