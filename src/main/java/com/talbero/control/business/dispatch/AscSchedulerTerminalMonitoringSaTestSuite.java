/*
 * Tests how the ASC scheduler raises and clears CHE_SCHEDULE_ERROR alarms. Each test reads a
 * scenario from an Excel workbook, writes it to the database with writeModelToDatabase and keeps
 * the returned block gkey. It then changes a yard condition: a stack status, holds, reefer power,
 * CHE zones, transit state or a split work instruction. Next it runs the scheduler once or more
 * through overrides that rebuild the live positionable cache first. Finally it checks counts in
 * the model's optional properties and the unacknowledged or acknowledged service events tied to
 * the CHE and to the unit or its next work instruction. Database work sits between startHibernate
 * and endHibernate calls, or inside sessionForYard1111 lambdas.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscRehandleFinderComponent;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.Entity;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.monitor.IMonitoringEvent;
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.event.EventFieldChange;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests terminal monitoring behavior pertaining to ASC Scheduling
 *
 */
public class AscSchedulerTerminalMonitoringSaTestSuite extends BaseAscDataTestCase {

  /**
   * Hands the test name to the base test case; this class adds no per-instance state of its own
   * here.
   */
  public AscSchedulerTerminalMonitoringSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    // Base setup has to run first. The logger level and the workbook map are then set, so every
    // test starts with a freshly built map.
    super.setUp();
    LOGGER.setLevel(Level.INFO);
    createDataPathMap();
  }

  /**
   * Maps test-method names to workbook paths for getDataPathForTest. The map is rebuilt on every
   * setUp. Several keys share one file: "testServiceEventAcknowledgedOnHoldReleased" resolves to
   * the ...testServiceEventRecordedHoldApplied.xlsx workbook, so both hold tests start from the
   * same data and differ only in what they do afterwards.
   */
  protected void createDataPathMap() {
    _dataPathMap = new HashMap<String, String>();
    //HOLD BASED TESTS
    _dataPathMap.put("testServiceEventRecordedHoldApplied", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedHoldApplied.xlsx");
    _dataPathMap.put("testServiceEventAcknowledgedOnHoldReleased", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedHoldApplied.xlsx");

    //STACK STATUS TESTS
    _dataPathMap.put("testServiceEventRecordedTempBlocked", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedTempBlocked.xlsx");

    //REEFER TESTS
    _dataPathMap.put("testRecordServiceEventPluggedReefer", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testRecordServiceEventPluggedReefer.xlsx");
    // The unplugged-reefer key reuses the plugged-reefer workbook. That test differs only in
    // powering the reefer off before a second scheduler run.
    _dataPathMap.put("testServiceEventAcknowledgedForUnPluggedReefer", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testRecordServiceEventPluggedReefer.xlsx");

    //MEN WORKING TESTS
    _dataPathMap.put("testServiceEventRecordedMenWorking", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedMenWorking.xlsx");
    _dataPathMap.put("testServiceEventRecordedForRehandleFailToDeck", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForRehandleFailToDeck.xlsx");
    _dataPathMap.put("testServiceEventRecordedForInboundMoveRefinementFailToDeck", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForInboundMoveRefinementFailToDeck.xlsx");
    _dataPathMap.put("testServiceEventRecordedPhysicalObstructionAtOrigin", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedPhysicalObstructionAtOrigin.xlsx");
    // Reuses the men-working workbook. The cleared test sets the same status, then blanks it and
    // runs the scheduler again.
    _dataPathMap.put("testServiceEventAcknowledgedForMenWorkingCleared", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedMenWorking.xlsx");
    
//  NOTE: this file is a derivitive of testServiceEventRecordedMenWorking.xlsx it has additional data for splitting moves
    _dataPathMap.put("testServiceEventAcknowledgedForMenWorkingClearedVesselLoad", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedMenWorkingVesselLoad.xlsx");
    // Workbook for the case where one unit sits below a move that cannot proceed.
    _dataPathMap.put("testServiceEventRecordedForMoveBelowBlockedMove", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForMoveBelowBlockedMove.xlsx");

    //ALARM MESSAGE TESTS
    _dataPathMap.put("testServiceEventRecordedTempBlockedTransferOut", "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedTempBlockedTransferOut.xlsx");
  }

  /**
   * Fixed bin model code returned for this suite, overriding the base case's value.
   */
  @Override
  public String getBinModelCode() {
    return "TMSCHED";
  }

  /**
   * Tests that an alarm is raised for the work instruction of a move that is blocked at its origin
   *
   * @throws Exception
   */
  public void testServiceEventRecordedPhysicalObstructionAtOrigin() throws Exception {
    // The key is looked up in the map built by createDataPathMap. A key missing from the map gives
    // whatever getDataPathForTest returns for unknown names.
    String filePath = getDataPathForTest("testServiceEventRecordedPhysicalObstructionAtOrigin");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

   // parkUtrAtTp is an empty hook in this class, so nothing is parked unless a subclass overrides
   // it.
   parkUtrAtTp("UTR001", "S50111.1");

    // Goes through the override below, which rebuilds the live positionable cache before
    // scheduling.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    // The optional property comes back as Object. The (int) cast unboxes an Integer, so if the run
    // never set the property this line throws NullPointerException rather than failing the
    // assertion.
    int blockedCount = (int) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");
    assertEquals("Incorrect blocked moves", 1, blockedCount);

    // Alarm lookups open a new session only after the scheduler has returned. The CHE is found by
    // short name and the unit by exact container digits.
    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C05XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("05XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // For a blocked move the alarm is tied to the unit's next work instruction, not to the UFV.
    // assertAlarmExists demands exactly one unacknowledged event for this CHE and that WI.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    endHibernate();
  }

  /**
   * Defer ASCMoves when origin has Temp Blocked Stack Status set.
   *
   * @throws Exception
   */
  public void testServiceEventRecordedTempBlocked() throws Exception {
    String filepath = getDataPathForTest("testServiceEventRecordedTempBlocked");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    // The status is set for the whole block before the first run. The session is closed so the
    // scheduler runs without it.
    StackBlock block = StackBlock.hydrate(blockGkey);
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "X     ");
    endHibernate();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    int blockedCount = (int) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
    // This status defers the move rather than blocking it, so the count is read from
    // DEFERRED_ASCMOVE_COUNT_PROPERTY.
    assertEquals("Incorrect deferred moves", 1, blockedCount);

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // Deferred moves are checked with the UFV itself as the related entity, unlike the
    // blocked-move tests, which use the next WI.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Defer ASCMoves when origin has Temp Blocked Stack Status set, Then run a subsequent ascid
   * and verify that still only a single alarm exists.
   *
   * @throws Exception
   */
  public void testSingleServiceEventRecordedForRepeatedAscSchedulerErrors() throws Exception {
    // Uses a hard-coded path instead of the map, pointing at the same workbook as the temp-blocked
    // test.
    String filepath = "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedTempBlocked.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    StackBlock block = StackBlock.hydrate(blockGkey);
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "X     ");
    endHibernate();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    int blockedCount = (int) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
    assertEquals("Incorrect deferred moves", 1, blockedCount);

    // Declared outside the session so the check after the second run can reuse them.
    Che che = null;
    UnitFacilityVisit ufv = null;
    startHibernateAtYard1111();
    che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
    ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());

    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();

    // Invoke the asc again and repeat the scenario
    results = runAscidScheduler(blockGkey);
    // The block status is left untouched, so the repeat run must defer the same single move again.
    results.assertSuccess();
    ascModel = results.getOriginalModel();
    blockedCount = (int) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
    assertEquals("Incorrect deferred moves", 1, blockedCount);

    startHibernateAtYard1111();
    // Reuses che and ufv from the closed earlier session; assertAlarmExists reads only their
    // entity names and keys. Since it requires exactly one unacknowledged event, a second alarm
    // from the repeat run makes this fail.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Defer ASCMoves when origin has Temp Blocked Stack Status set.
   * Transfer Out Unit state and verify the EC Alarm message.
   *
   * @throws Exception
   */
  public void testVerifyEcAlarmMessageForTempBlockedScenario() throws Exception {
    String filePath = getDataPathForTest("testServiceEventRecordedTempBlockedTransferOut");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    // The transfer-out workbook is written before the whole-block status is applied.
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    StackBlock block = StackBlock.hydrate(blockGkey);
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "X     ");
    endHibernate();

    // Parks at a different TP slot from the other tests; this has an effect only when a subclass
    // implements the hook.
    parkUtrAtTp("UTR001", "S30131.1");

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    int blockedCount = (int) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
    // For this data set no move is reported as deferred even though the block carries the status.
    // The alarm is still expected on the next WI below.
    assertEquals("Incorrect deferred moves", 0, blockedCount);

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    // Queries the unacknowledged events for the same WI again, this time to read the alarm text
    // from the event's field changes.
    List<Event> events = findServiceEventsByRelatedEntity(ufv.getNextWorkInstruction(),EventEnum.CHE_SCHEDULE_ERROR, false);

    assertNotNull(events);
    // Takes the first event; assertAlarmExists above already required exactly one unacknowledged
    // event for this CHE and WI.
    Event event = events.get(0);
    Set eventFields = event.getFieldChanges();
    String eventMsg = null;

    // Scans the field changes for the EC alarm description field. Elements that are not
    // EventFieldChange are skipped, and if several changes carry that field, the last one iterated
    // is kept.
    for(Object change : eventFields) {
      if(!(change instanceof EventFieldChange)) {
        continue;
      }
      String changedMetafieldId = ((EventFieldChange) change).getMetafieldId();
      String changedValue = ((EventFieldChange) change).getNewVal();
      if(changedMetafieldId.equals(ArgoField.ECALARM_DESCRIPTION.getFieldId())) {
        eventMsg = changedValue;
      }
    }

    // Fetched again here to build the expected text from its from and to positions.
    WorkInstruction wi = ufv.getNextWorkInstruction();

    if(wi != null) {
      WorkQueue wiWorkQueue = wi.getWiWorkQueue();
      // Expected text, e.g. for from position P1 and to position P2: "ASC move from P1 is blocked
      // due to 'Temp Blocked' stack status; ASC move to P2 is blocked due to 'Temp Blocked' stack
      // status".
      String ecAlarmMsg = "ASC move from " + wi.getWiFromPosition() + " is blocked due to '" + "Temp Blocked" + "' stack status; " + "ASC move to " + wi.getWiToPosition() + " is blocked due to '" + "Temp Blocked" + "' stack status";

      // The text is compared only when the WI exists and its work queue is named XYASC. In any
      // other case the test passes without checking the message.
      if(wiWorkQueue.getWqName() != null && wiWorkQueue.getWqName().equals("XYASC")) {
        assertEquals(ecAlarmMsg, eventMsg);
      }
    }
    endHibernate();
  }

  /**
   * Defer ASCMoves when origin has Temp Blocked Stack Status set, after which, remove the temp blocked stack status.
   * Subsequently, invoke asc and solve the asc move.
   *
   * @throws Exception
   */
  public void testServiceEventAcknowledgedWhenTempBlockedCleared() throws Exception {
    // Hard-coded path to the temp-blocked workbook; the first half of the test repeats
    // testServiceEventRecordedTempBlocked.
    String filepath = "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedTempBlocked.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    StackBlock block = StackBlock.hydrate(blockGkey);
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "X     ");
    endHibernate();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    int deferredCount = (int) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
    // The move must be deferred before the status is cleared, otherwise the later cleared check
    // would prove nothing about acknowledgement.
    assertEquals("Incorrect deferred moves", 1, deferredCount);

    // Clear temp block stack status for the block
    startHibernateAtYard1111();
    try {
      // The block is hydrated again because the entity from the earlier session is no longer
      // attached.
      block = StackBlock.hydrate(blockGkey);
      // Clearing writes a single blank as the whole-block status. The try/finally closes the
      // session even if the update throws.
      YardTestUtils.findOrCreateStackStatusForWholeBlock(block, " ");
    } finally {
      endHibernate();
    }
    //wait for a sec
    Thread.sleep(1000);

    // Invoke the asc again and test if the solve works.
    AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
    results11.assertSuccess();
    // The results model is read this time, not the original model: the solved output must exist
    // and hold exactly one move.
    ascModel = results11.getResultsModel();
    assertNotNull(ascModel);
    assertEquals("incorrect move count", 1, ascModel.getMoves().size());

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // assertAlarmCleared passes when no unacknowledged event remains for this CHE and UFV. This
    // would also hold if no alarm had ever been raised, which is why the first run's deferral is
    // asserted above.
    assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Defer ASCMoves when origin has Men Working Stack Status set.
   *
   * @throws Exception
   */
  public void testServiceEventRecordedForMenWorking() throws Exception {
    String filePath = getDataPathForTest("testServiceEventRecordedMenWorking");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    StackBlock block = StackBlock.hydrate(blockGkey);
    // Sets a six-character whole-block status that differs from the temp-blocked one used in the
    // other tests.
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "   M  ");
    endHibernate();

    parkUtrAtTp("UTR001", "S10131");

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    // Only the presence of the blocked-gkeys collection is asserted, not its size. The cast from
    // Object is unchecked.
    Collection<Serializable> deletedGkeys = (Collection<Serializable>) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY");
    assertNotNull(deletedGkeys);

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // The blocked move's alarm is expected on the unit's next WI.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    endHibernate();
  }

  /**
   * Test to verify no unacknowledged eventd when Men Working is cleared.
   *
   * @throws Exception
   */
  public void testServiceEventAcknowledgedForMenWorkingCleared() throws Exception {
    String filePath = getDataPathForTest("testServiceEventAcknowledgedForMenWorkingCleared");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    StackBlock block = StackBlock.hydrate(blockGkey);
    // Same status and parking as the recorded test, so the first run reproduces the blocked state
    // before clearing.
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "   M  ");
    endHibernate();

    parkUtrAtTp("UTR001", "S10131");

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    Collection<Serializable> deletedGkeys = (Collection<Serializable>) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY");
    assertNotNull(deletedGkeys);

    startHibernateAtYard1111();
    block = StackBlock.hydrate(blockGkey);
    // Six blanks replace the status for the whole block before the second run.
    YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "      ");
    endHibernate();

    AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
    results11.assertSuccess();
    ascModel = results11.getResultsModel();
    assertNotNull(ascModel);
    // Exactly one move must be solved once the status is gone.
    assertEquals("Incorrect move count", 1, ascModel.getMoves().size());

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // Checked against the UFV; the earlier alarm sat on the next WI, and only the UFV-related
    // unacknowledged events are queried here.
    assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Block ASCMoves when origin has Men Working Stack Status set, then split the wi with a transfer plan.
   * Subsequently, clear men_working, then invoke asc and verify the alarms are cleared for the ufv and both wis.
   *
   * @throws Exception
   */
  public void testServiceEventAcknowledgedForMenWorkingClearedAfterWiSplit() throws Exception {
    String filePath = getDataPathForTest("testServiceEventAcknowledgedForMenWorkingClearedVesselLoad");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Session work runs as lambdas. blockGkey is captured, so it has to stay effectively final,
    // and it is never reassigned in this test.
    sessionForYard1111().invokeRunnable(() -> {
      StackBlock block = StackBlock.hydrate(blockGkey);
      YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "   M  ");
    }).throwIfError();

    parkUtrAtTp("UTR001", "S10131");
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    // Read as a boxed Integer so a missing property fails assertNotNull instead of throwing during
    // unboxing.
    Integer blockedMoveCount = (Integer) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");
    assertNotNull(blockedMoveCount);
    assertEquals(1, blockedMoveCount.intValue());

    sessionForYard1111().invokeRunnable(() -> {
      WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();

      // Finds the transfer-zone associations for the block's stowage bin. The first association's
      // transfer zone bin and its ABM_STACK descendants provide the transfer target; both lists
      // must be non-empty.
      List<TransferZoneAssociation> tzaList = TransferZoneAssociation.findAllTZAssociationsForStowageBin(blockGkey);
      assertTrue(!tzaList.isEmpty());
      AbstractBin tzBin = tzaList.get(0).getTzaTransferZoneBin();
      List<AbstractBin> stacks = tzBin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
      assertTrue(!stacks.isEmpty());
      UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());

      assertTrue(!ufv.getUfvUyvList().isEmpty());
      // The first yard visit supplies the yard, the UFV length and the next work instruction to
      // split.
      UnitYardVisit uyv = (UnitYardVisit) ufv.getUfvUyvList().get(0);
      // The position name is the first stack's name plus ".1", e.g. stack "T1" gives "T1.1", sized
      // by the unit's basic length.
      LocPosition tzPosition = LocPosition.createYardPosition(uyv.getUyvYard(), stacks.get(0).getAbnName() + ".1", null, uyv.getUyvUfv().getBasicLength(), true);
      // Splits the unit's next WI into a transfer plan through the transfer queue. This is why the
      // final check expects two current WIs.
      WorkInstruction transferWi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(uyv.getNextWorkInstruction(), transferQueue, tzPosition, true);
      assertNotNull(transferWi);
      // The transfer WI gets an estimated move time of now, giving the next scheduler run a
      // concrete time for it.
      transferWi.setEstimatedMoveTime(new Date());
    }).throwIfError();

    results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    ascModel = results.getOriginalModel();
    blockedMoveCount = (Integer) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_COUNT_PROPERTY");
    assertNotNull(blockedMoveCount);
    // Even after the split, the still-present status must leave exactly one blocked move.
    assertEquals(1, blockedMoveCount.intValue());

    sessionForYard1111().invokeRunnable(() -> {
      StackBlock block = StackBlock.hydrate(blockGkey);
      // Blanks the status for the whole block so the third run can plan the split move.
      YardTestUtils.findOrCreateStackStatusForWholeBlock(block, "      ");
    }).throwIfError();

    AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
    results11.assertSuccess();
    ascModel = results11.getResultsModel();
    assertNotNull(ascModel);
    assertEquals("Incorrect move count", 1, ascModel.getMoves().size());

    sessionForYard1111().invokeRunnable(() -> {
      Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
      UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      SearchResults unit = unitFinder.findUfvByExactDigits("06XY000003", true, false);
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
      assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);

      // After the split the UFV must hold exactly two current WIs. The alarm must be cleared on
      // the UFV and on each of the two WIs.
      assertTrue(ufv.getCurrentWiList().size() == 2);
      assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, (WorkInstruction) ufv.getCurrentWiList().get(0));
      assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, (WorkInstruction) ufv.getCurrentWiList().get(1));
    }).throwIfError();
  }

  /**
   * Remove ASCMoves when the unit has holds applied.
   *
   * @throws Exception
   */
  public void testServiceEventRecordedHoldApplied() throws Exception {
    String filepath = getDataPathForTest("testServiceEventRecordedHoldApplied");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    try {
      // Two holds on the same unit, keyed by the yard-move and load event keys, are created in one
      // session that the finally block always closes.
      ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "07XY000003");
      ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), "07XY000003");
    } finally {
      endHibernate();
    }

    parkUtrAtTp("UTR001", "S10131");

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    // Held units have their moves removed rather than deferred, so the deleted-gkeys property is
    // checked; only its presence is asserted.
    Collection<Serializable> deletedGkeys = (Collection<Serializable>) ascModel.getOptionalProperty("DELETED_ASCMOVE_GKEYS_PROPERTY");
    assertNotNull(deletedGkeys);

    startHibernateAtYard1111();
    // The CHE and unit differ from the men-working and temp-blocked tests, following this
    // workbook's data.
    Che che = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("07XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // The alarm for a held unit is expected on its next WI.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    endHibernate();
  }

  /**
   * Remove hold from unit; run ASC and verify service event is gone.
   *
   * @throws Exception
   */
  public void testServiceEventAcknowledgedOnHoldReleased() throws Exception {
    String filePath = getDataPathForTest("testServiceEventAcknowledgedOnHoldReleased");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateAtYard1111();
    try {
      ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "07XY000003");
      ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), "07XY000003");
    } finally {
      endHibernate();
    }

    // Unlike the hold-applied test, no UTR is parked before this run.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    Collection<Serializable> blockedGkeys = (Collection<Serializable>) ascModel.getOptionalProperty("DELETED_ASCMOVE_GKEYS_PROPERTY");
    assertNotNull(blockedGkeys);

    startHibernateAtYard1111();
    try {
      // Both holds are released by the same event keys they were created with, so the next run
      // sees the unit free to move.
      ControlTestUtils.releaseHoldOnUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "07XY000003");
      ControlTestUtils.releaseHoldOnUnit(EventEnum.UNIT_LOAD.getKey(), "07XY000003");
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
    // Only success is asserted for the second run; the real check is that the alarm is no longer
    // unacknowledged.
    results11.assertSuccess();

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("07XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Defer ASCMoves when ufv has Plugged Reefer status and verify the alarm exists.
   *
   * @throws Exception
   */
  public void testRecordServiceEventPluggedReefer() throws Exception {
    String filePath = getDataPathForTest("testRecordServiceEventPluggedReefer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String cntrId = "01XYCNTR01";
    startHibernateAtYard1111();
    try {
      // findMoveForContainer locates the persisted ASC move for the container in this block. Its
      // WI's UFV is the unit whose reefer gets powered on.
      AscMove ascMove = findMoveForContainer("01XYCNTR01", blockGkey);
      WorkInstruction wa = ascMove.getAscmoveWorkInstruction();
      UnitFacilityVisit ufv = wa.getWiUfv();
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.powerOnReefer(ufv);
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    // The deferred gkeys must number exactly one. If the property is absent, size() throws
    // NullPointerException.
    Collection<Serializable> deferredGkey = (Collection<Serializable>) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY");
    assertEquals("Incorrect deferred moves", 1, deferredGkey.size());

    startHibernateAtYard1111();
    // The CHE is not a fixed name: it is the worker at index 1 of the original model, looked up by
    // its name key.
    Che che = Che.findCheByShortName(ascModel.getWorkers().getByIndex(1).getNameKey(), ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("01XYCNTR01", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    endHibernate();
  }

  /**
   * Defer ASCMoves when ufv has Pluuged Reefer status. Unplug reefer, then invoke asc and solve the move.
   *
   * @throws Exception
   */
  public void testServiceEventAcknowledgedForUnPluggedReefer() throws Exception {
    String filePath = getDataPathForTest("testServiceEventAcknowledgedForUnPluggedReefer");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String cntrId = "01XYCNTR01";
    Long ufvGkey = null;
    startHibernateAtYard1111();
    try {
      AscMove ascMove = findMoveForContainer("01XYCNTR01", blockGkey);
      WorkInstruction wa = ascMove.getAscmoveWorkInstruction();
      // Sets the WI's estimated move time to now before the reefer is powered on.
      wa.setEstimatedMoveTime(new Date());
      UnitFacilityVisit ufv = wa.getWiUfv();
      // The UFV gkey is kept outside the session so a later session can rehydrate the same unit.
      ufvGkey = ufv.getUfvGkey();
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.powerOnReefer(ufv);
    } finally {
      endHibernate();
    }

    // Invoke the asc for the first time.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    Collection<Serializable> deferredGkey = (Collection<Serializable>) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_GKEYS_PROPERTY");
    assertEquals("Incorrect deferred moves", 1, deferredGkey.size());
    // Also expects one CHE_SCHEDULE_ERROR service event for the worker at index 1, checked by the
    // base case's helper.
    assertServiceEventExists(EventEnum.CHE_SCHEDULE_ERROR, ascModel.getWorkers().getByIndex(1).getNameKey(), 1);
    IMonitoringEventCollection monitoringEventCollector = ascModel.getMonitoringEventCollector();
    Iterator<IMonitoringEvent> it = monitoringEventCollector.iterator();
    // The model's monitoring event collector must have registered at least one event, the EC alarm
    // for the deferred reefer move.
    assertTrue("EC Alarm message not registered", it.hasNext());

    // Clear powerOnReefer for the ufv
    startHibernateAtYard1111();
    try {
      // Rehydrated by the saved gkey because the UFV from the first session is detached.
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
      assertNotNull("Ufv does not exist", ufv);
      ControlTestUtils.powerOffReefer(ufv);
    } finally {
      endHibernate();
    }

    // Invoke the asc again and test if the solve works.
    AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
    results11.assertSuccess();
    ascModel = results11.getResultsModel();
    // With the reefer powered off, the second run must produce exactly one move in its results
    // model.
    assertEquals("incorrect asc moves", 1, ascModel.getMoves().size());

    startHibernateAtYard1111();
    // The worker name comes from the second run's results model here, not the original model.
    Che che = Che.findCheByShortName(ascModel.getWorkers().getByIndex(1).getNameKey(), ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("01XYCNTR01", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // assert that the service event is cleared
    assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Verify an alarm is raised for the work instruction of a move below a blocked move.
   *
   * @throws Exception
   */
  public void testServiceEventRecordedForMoveBelowBlockedMove() throws Exception {
    String filePath = getDataPathForTest("testServiceEventRecordedForMoveBelowBlockedMove");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    // Reading the block back before any scheduling must find no moves. The move only comes into
    // play once the scheduler examines the blocked move above it.
    IAscModel model = readAscidModelFromDatabase(blockGkey);
    assertEquals("should not have found any moves", 0, model.getMoves().size());

    parkUtrAtTp("UTR001", "S20111.1");

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    Collection<Serializable> blockedGkey = (Collection<Serializable>) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY");
    // Only presence of the blocked gkeys is checked; the alarm check below identifies which unit
    // was affected.
    assertNotNull(blockedGkey);

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C06XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    // The unit checked is the one below the blocked move, not the blocked move's own unit.
    SearchResults unit = unitFinder.findUfvByExactDigits("M6XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    endHibernate();
  }

  /**
   * Assert that the even is created up front for a ASC Move when moving to deck position and it is marked with stack status
   * Assert that the even is cleared when move associated is found on a subsequent asc
   *
   * @throws Exception
   */
  public void testServiceEventRecordedForInboundMoveRefinementFailToDeck() throws Exception {
    String filePath = getDataPathForTest("testServiceEventRecordedForInboundMoveRefinementFailToDeck");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    //this specific data set there is a temp blocked status in block 1
    AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
    // The first run plans nothing and reports one blocked or deferred move.
    assertEquals("unexpected number of moves", 0, results.getOriginalModel().getMoves().size());
    assertBlockedOrDeferredCount(1, results.getOriginalModel());
    // assertAlarmCountForContainer adds the events on the UFV to those on its next WI. Here there
    // must be no acknowledged alarm and exactly one active one.
    assertAlarmCountForContainer("01XY000001", 0, true); //expect no alarm cleared
    assertAlarmCountForContainer("01XY000001", 1, false);//expect the alarm to be created

    startHibernateAtYard1111();
    // removeTempBlockForBlock lifts the block's status inside the session opened just above.
    removeTempBlockForBlock(blockGkey);
    endHibernate();

    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey).assertSuccess();
    // With the block unblocked the move is found, and nothing remains blocked or deferred.
    assertEquals("unexpected number of moves", 1, results1.getOriginalModel().getMoves().size());
    assertBlockedOrDeferredCount(0, results1.getOriginalModel());
    // The same alarm has moved from the active count to the acknowledged count: one acknowledged,
    // zero unacknowledged.
    assertAlarmCountForContainer("01XY000001", 1, true);//expect the alarm to be acked
    assertAlarmCountForContainer("01XY000001", 0, false);//expect not active om the container
  }

  /**
   * Assert that the even is created up front for a ASC Move when moving to deck position and it is marked with stack status
   * Assert that the even is cleared when move associated is found on a subsequent asc
   *
   * @throws Exception
   */
  public void testServiceEventRecordedForRehandleFailToDeck() throws Exception {
    String filePath = getDataPathForTest("testServiceEventRecordedForRehandleFailToDeck");
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    //need to update block with at least one stack status for rehandle move to be found
    startHibernateAtYard1111();
    try {
      // Purges every status in the block, marks the full row and column range with the status,
      // then purges row 15 column 1 only. The order matters: the last purge must follow the
      // create, or that stack would stay marked like the rest.
      StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
      YardTestUtils.purgeStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn());
      YardTestUtils.findOrCreateStackStatusForRange(block, block.getMinRow(), block.getMaxRow(), block.getMinColumn(), block.getMaxColumn(), "X     "); //SS X - temp block
      YardTestUtils.purgeStackStatusForRange(block, 15L, 15L, 1L, 1L);
    } finally {
      endHibernate();
    }

    parkUtrAtTp("UTR001", "S10271.1");
    // The provider is kept so its reader components can be inspected after the run.
    AscTestConfigurationProvider configProvider = getAscidConfigProvider();
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();
    assertEquals("unexpected number of moves", 0, results.getOriginalModel().getMoves().size());
    // Two moves are held back: the load move and the rehandle move.
    assertBlockedOrDeferredCount(2, results.getOriginalModel());
    assertAlarmCountForContainer("01XYLOAD01", 0, true);//expect no acked alarm
    assertAlarmCountForContainer("01XYLOAD01", 1, false);//expect one active alarm
    assertAlarmCountForContainer("01XYRHDL02", 0, true);//expect no alarm cleared
    assertAlarmCountForContainer("01XYRHDL02", 1, false);//expect alarm to be created
    // The rehandle finder of that same provider must have called its decker exactly once during
    // this run.
    assertEquals("unexpected number of calls to the rehandle decker", 1, configProvider.getModelReaderComponent(AscRehandleFinderComponent.class).getRehandleDeckerInvocationCount());

    //unblock the block and re-run the asc
    startHibernateAtYard1111();
    try {
      removeTempBlockForBlock(blockGkey);
    } finally {
      endHibernate();
    }

    // This rerun uses the default provider. Both moves must now be planned and both containers'
    // alarms acknowledged.
    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey).assertSuccess();
    assertEquals("unexpected number of moves", 2, results1.getOriginalModel().getMoves().size());
    assertBlockedOrDeferredCount(0, results1.getOriginalModel());
    assertAlarmCountForContainer("01XYLOAD01", 1, true);//expect acked alarm
    assertAlarmCountForContainer("01XYLOAD01", 0, false);//expect no active alarm
    assertAlarmCountForContainer("01XYRHDL02", 1, true);//expect acked alarm
    assertAlarmCountForContainer("01XYRHDL02", 0, false);//expect no active alarm

  }

  /**
   * Marks every row from 1 to 45 in columns 1 and 2 of the rehandle workbook's block, then runs
   * the scheduler once. The run must succeed with no moves. Neither container may end up with an
   * acknowledged alarm, because the rehandle is never associated with a move.
   */
  public void testNoNPEForRehandleOnTempBlockedOrigin() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/TerminalMonitoringScheduleSaTestSuite.testServiceEventRecordedForRehandleFailToDeck.xlsx";
    IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(model);

    //need to update block with at least one stack status for rehandle move to be found
    startHibernateAtYard1111();
    try {
      StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
      YardTestUtils.findOrCreateStackStatusForRange(block, 1L, 45L, 1L, 2L, "X     "); //SS X - temp block
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey).assertSuccess();
    // assertSuccess returns the results, so the chained call both checks success and keeps them.
    assertEquals("unexpected number of moves", 0, results1.getOriginalModel().getMoves().size());
    assertAlarmCountForContainer("01XYLOAD01", 0, true);//expect no cleared alarm, rehandle not associated
    assertAlarmCountForContainer("01XYRHDL02", 0, true);//expect no cleared alarm, rehandle not associated
  }

  /**
   * Tests ASC event that is created due to a failed attempt to plan an Asc move given the block has no CHE range defined
   *
   * @throws Exception
   */
  public void testServiceEventRecordedForNoCheRange() throws Exception {
    // Set up the data: read the model from the excel file and write it to the database, keeping the gkey of the block
    String filepath = "testdata/ascdata/id/singleTestCases/TerminalMonitoringSaTestSuite.testServiceEventRecordedForNoCheRange.xlsx";
    // The path is hard-coded and the workbook name differs from the map's files.
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    Che che = null;
    SearchResults unit = null;
    UnitFacilityVisit ufv = null;
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    // The run must record blocked gkeys for a block whose CHE has no usable range.
    Collection<Serializable> deletedGkeys = (Collection<Serializable>) ascModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY");
    assertNotNull(deletedGkeys);
    startHibernateAtYard1111();
    che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
    // getUnitFinder does the same bean lookup the other tests do inline.
    unit = getUnitFinder().findUfvByExactDigits("04XY000006", true, false);
    ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // The alarm is expected on the next WI of the unit that could not be planned.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    endHibernate();

    //update the che zone to fix the error condition
    startHibernateAtYard1111();
    StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

    // Every existing CHE zone of this CHE is deleted before new ones are added, so only the two
    // zones created below remain.
    List<CheZone> chezoneList = AscSchedulerUtils.getCheZones(che);
    for (CheZone z : chezoneList) {
      HibernateApi.getInstance().delete(z, true);
    }

    // Adds one zone over the scheduled block built from the arguments 1, 20, 1, 8, 0, 0, and one
    // over block W4XY built from 1, 1, 1, 1, 0, 0.
    ControlTestUtils.findOrCreateCheZone(che, new BlockRange(block, 1, 20, 1, 8, 0, 0));
    StackBlock tzBlock = YardTestUtils.findStackBlock("W4XY");
    ControlTestUtils.findOrCreateCheZone(che, new BlockRange(tzBlock, 1, 1, 1, 1, 0, 0));
    // This rerun happens before endHibernate, so it runs while the session that changed the zones
    // is still open.
    results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    endHibernate();
    // A new session reloads the CHE and unit to check the alarm after the zone change.
    startHibernateAtYard1111();
    che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
    unit = getUnitFinder().findUfvByExactDigits("04XY000006", true, false);
    ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  // This test is with respect to the scenarios where origin, dest are set to intra block.
  // The move is deferred first; after another unit is moved and its wi completed, the asc runs again
  // and the alarm is expected to be cleared.
  public void testServiceEventRecordedForIntraBlockFailToDeck() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/TerminalMonitoringSaTestSuite.testServiceEventRecordedForIntraBlockFailToDeck.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);
    String cntrId = "01XYSPLIT1";
    String cheId = "01XYLW";
    Che che = null;
    // The intra-block workbook makes the first run defer one move.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    IAscModel ascModel = results.getOriginalModel();
    int blockedCount = (int) ascModel.getOptionalProperty("DEFERRED_ASCMOVE_COUNT_PROPERTY");
    assertEquals("Incorrect deferred moves", 1, blockedCount);

    startHibernateAtYard1111();
    try {
      che = Che.findCheByShortName("01XYLW", ContextHelper.getThreadYard());
      SearchResults unit = getUnitFinder().findUfvByExactDigits("01XYSPLIT1", true, false);
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(unit.getFoundPrimaryKey());
      // The deferred intra-block move's alarm is checked on the next WI of unit 01XYSPLIT1.
      assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv.getNextWorkInstruction());
    } finally {
      endHibernate();
    }

    // Now move the split unit closer to the block's end,so that the asc runs and the move is found
    startHibernateAtYard1111();
    try {
      SearchResults unit1 = getUnitFinder().findUfvByExactDigits("01XYSPLIT6", true, false);
      UnitFacilityVisit splitUfv = UnitFacilityVisit.hydrate(unit1.getFoundPrimaryKey());
      // Plans a yard move for 01XYSPLIT6 to M10191.1, corrects its recorded position to the same
      // slot, and completes the WI. Position and WI state then agree before the rerun.
      WorkInstruction workInstruction = ControlTestUtils.planUnitYardMove(splitUfv.getUyvForYard(ContextHelper.getThreadYard()), "M10191.1");
      LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "M10191.1", null, splitUfv.getBasicLength(), true);
      splitUfv.correctPosition(pos, false);
      workInstruction.completeForMockTestUnit();
    } finally {
      endHibernate();
    }

    // With the other unit moved, the rerun must be able to place the move for 01XYSPLIT1.
    results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    startHibernateAtYard1111();

    try {
      che = Che.findCheByShortName("01XYLW", ContextHelper.getThreadYard());
      SearchResults unit = getUnitFinder().findUfvByExactDigits("01XYSPLIT1", true, false);
      UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(unit.getFoundPrimaryKey());
      // Checked against the UFV: no unacknowledged alarm may remain.
      assertAlarmCleared(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    } finally {
      endHibernate();
    }
  }

  /**
   * Set the unit's transit state to departed, run the asc again and verify the alarm for the ufv exists.
   *
   * @throws Exception
   */
  public void testServiceEventRecordedForMoveUnitDepartedState() throws Exception {
    // Reuses the hold workbook through the map key but applies no holds, so the first run yields
    // one move.
    String filePath = getDataPathForTest("testServiceEventAcknowledgedOnHoldReleased");
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
    // The first run's success is not asserted; its results model must hold exactly one move.
    IAscModel results = testResults.getResultsModel();
    assertEquals("unexpected number of moves", 1, results.getMoves().size());
    startHibernateAtYard1111();
    IAscMove move1 = excelModel.findFirstMoveForUnit("07XY000003");
    // The NEW_UFV_GKEY_PROPERTY on the in-memory Excel model's unit gives the gkey used to
    // rehydrate the stored UFV.
    Serializable ufvGkey1 = (Serializable) move1.getUnit().getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
    UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1);
    assertNotNull(ufv1);
    // The transit state is set to S70_DEPARTED and saved with update, so the next run reads the
    // departed state.
    ufv1.setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S70_DEPARTED);
    HibernateApi.getInstance().update(ufv1);
    endHibernate();

    AscSchedulerTestResults results1 = runAscidScheduler(blockGkey);
    results1.assertSuccess();
    IAscModel resultsModel = results1.getResultsModel();
    // The second run succeeds but produces no results model at all.
    assertNull("unexpected number of moves", resultsModel);

    startHibernateAtYard1111();
    Che che = Che.findCheByShortName("C07XYW", ContextHelper.getThreadYard());
    UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
    SearchResults unit = unitFinder.findUfvByExactDigits("07XY000003", true, false);
    UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());
    // The alarm for the departed unit is expected on the UFV itself.
    assertAlarmExists(che.getEntityName(), che.getCheGkey(), EventEnum.CHE_SCHEDULE_ERROR, ufv);
    endHibernate();
  }

  /**
   * Every scheduler entry point in this class rebuilds the live positionable cache for the user
   * context's yard, then delegates. The yard key is cast to Long, as the rebuild method expects.
   */
  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
    // Rebuild the live positionable cache for the yard before running the scheduler
    YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getUserContext()));

    return super.runAscidScheduler(inBlockGkey);
  }

  /**
   * Same cache rebuild before a run with a caller-supplied configuration provider, as used by the
   * rehandle test.
   */
  @Override
  @NotNull
  public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey, IAscConfigurationProvider inConfigProvider) throws Exception {
    // Rebuild the live positionable cache for the yard before running the scheduler
    YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getUserContext()));

    return super.runAscidScheduler(inBlockGkey, inConfigProvider);
  }

  /**
   * Same cache rebuild before a run driven by a solve context; none of the tests here call it
   * directly.
   */
  @Override
  @NotNull
  public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext) throws Exception {
    // Rebuild the live positionable cache for the yard before running the scheduler
    YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getUserContext()));

    return super.runAscidSchedulerWithSolveContext(inSolveContext);
  }

  /**
   * Override in implementing classes that need a straddle parked at a TP slot before the scheduler runs
   *
   * @param inUtrCheName The qualified name of the straddle being parked
   * @param inTpSlot   the name of the TP slot to park the straddle in
   * @throws BizViolation
   */
  @SuppressWarnings({"EmptyMethod"})
  protected void parkUtrAtTp(String inUtrCheName, String inTpSlot) throws BizViolation {

  }

  /**
   * Verify the count of active or acked alarms created for container
   *
   * @param inContainerId          container id of UFV to be verified
   * @param inExpectedCountAlarms  number of expected alarms to be found
   * @param inIncludeAcknowledged  true if should be checking acked or false if checkign unacked alarms
   * @throws BizViolation
   */
  private void assertAlarmCountForContainer(String inContainerId, int inExpectedCountAlarms, boolean inIncludeAcknowledged) throws BizViolation {
    // Opens its own session as the ASC user and always closes it in finally. Callers therefore
    // invoke it only between sessions, as every call here does.
    startHibernateWithAscUser();
    try {
      UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
      SearchResults unit = unitFinder.findUfvByExactDigits(inContainerId, true, false);
      UnitFacilityVisit ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, unit.getFoundPrimaryKey());

      // Adds the UFV-related events to those of its next WI. For example, one active alarm on the
      // WI and none on the UFV gives a count of 1 for the unacknowledged check. If the unit has no
      // next WI, the helper returns an empty list and only the UFV's events count.
      List<Event> events = findServiceEventsByRelatedEntity(ufv, EventEnum.CHE_SCHEDULE_ERROR, inIncludeAcknowledged);
      List<Event> wiEvents = findServiceEventsByRelatedEntity(ufv.getNextWorkInstruction(), EventEnum.CHE_SCHEDULE_ERROR, inIncludeAcknowledged);
      events.addAll(wiEvents);
      assertEquals(ufv + " has unexpected number of " +
        (inIncludeAcknowledged ? "acknowledged" : "unacknowledged") + " alarms",
        inExpectedCountAlarms, events.size());
    } finally {
      endHibernate();
    }

  }

  /**
   * Passes only when no unacknowledged event of the type links this CHE to the UFV. A UFV that
   * never had an alarm passes too.
   */
  private void assertAlarmCleared(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, EventEnum inEventType, UnitFacilityVisit inUfv) {
    //TODO how can i search if the eve is acknowledged
    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
      inPrimaryEntityCls,
      inPrimaryEntityGkey,
      inUfv.getEntityName(),
      inUfv.getPrimaryKey(),
      EventType.resolveIEventType(inEventType)
    );

    // Acknowledged events are not returned by this finder, so an acknowledged alarm counts as
    // cleared.
    assertTrue(events.isEmpty());
  }

  /**
   * WI overload of the cleared check, used after the split, where each current WI is checked on
   * its own.
   */
  private void assertAlarmCleared(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, EventEnum inEventType, WorkInstruction inWi) {
    //TODO how can i search if the eve is acknowledged
    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
      inPrimaryEntityCls,
      inPrimaryEntityGkey,
      inWi.getEntityName(),
      inWi.getPrimaryKey(),
      EventType.resolveIEventType(inEventType)
    );

    assertTrue(events.isEmpty());
  }

  /**
   * Accepts any entity, so tests can pass either a UFV or a WI. A null related entity fails with
   * NullPointerException when its entity name is read.
   */
  private void assertAlarmExists(String inPrimaryEntityCls, Serializable inPrimaryEntityGkey, EventEnum inEventType, Entity inRelatedEntity) {
    List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(
      inPrimaryEntityCls,
      inPrimaryEntityGkey,
      inRelatedEntity.getEntityName(),
      inRelatedEntity.getPrimaryKey(),
      EventType.resolveIEventType(inEventType)
    );

    // Requires exactly one unacknowledged event. Zero means no alarm was raised; more than one
    // means a repeated run raised a duplicate.
    assertFalse(events.isEmpty());
    assertTrue(events.size() == 1);
  }

  private List<Event> findServiceEventsByRelatedEntity(Entity inRelatedEntity, EventEnum inEventType, boolean inIncludeAcknowledged) {
    // A null entity yields an empty list, so callers can pass getNextWorkInstruction() for a unit
    // with no next WI without a null check.
    if(inRelatedEntity == null) {
      return Collections.emptyList();
    }
    // Matches events by the related entity's class and gkey and by the event type's gkey. Unlike
    // the finder used by the assert helpers, the CHE is not part of the query.
    DomainQuery dq = QueryUtils.createDomainQuery(Event.class.getSimpleName()).
      addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_CLASS, inRelatedEntity.getEntityName())).
      addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_RELATED_ENTITY_GKEY, inRelatedEntity.getPrimaryKey())).
      addDqPredicate(PredicateFactory.eq(ServicesField.EVNT_EVENT_TYPE, EventType.resolveIEventType(inEventType).getEvnttypeGkey()));
    // A non-null acknowledged field selects acknowledged events; null selects active ones. The two
    // flags give disjoint sets.
    if(inIncludeAcknowledged) {
      dq.addDqPredicate((PredicateFactory.isNotNull(ServicesField.EVNT_ACKNOWLEDGED)));
    } else {
      dq.addDqPredicate((PredicateFactory.isNull(ServicesField.EVNT_ACKNOWLEDGED)));
    }

    return HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
  }

  /**
   * Looks up the same unitFinder bean that several tests fetch inline.
   */
  @NotNull
  private static UnitFinder getUnitFinder() {
    return (UnitFinder) Roastery.getBean("unitFinder");
  }

  /**
   * Class-level log4j logger; setUp raises it to INFO before every test.
   */
  private static final Logger LOGGER = Logger.getLogger(AscSchedulerTerminalMonitoringSaTestSuite.class);
}
