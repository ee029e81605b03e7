package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Tests how the ASC reader and scheduler handle CHE data. Each test writes a spreadsheet model to
 * the database, edits CHE or zone rows inside a session, then reads the model back or runs the
 * scheduler.
 */
public class AscCheFinderSaTestSuite extends BaseAscDataTestCase {

  public AscCheFinderSaTestSuite( String inS ) {
    super(inS);
  }


  /**
   * Widens every zone of C04XYW by one row and one column past each edge, then requires only that
   * the scheduler run succeeds. For example, rows 1..10 become 0..11.
   */
  public void testCheRangesExtendBeyondBlock() throws Exception {
    String filePath =
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheRangesExtendBeyondBlock.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheRangesExtendBeyondBlock.xlsx");

    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Zone edits are made inside this session, and the scheduler runs only after it ends, so it
    // reads the edited rows.
    startHibernateWithAscUser();
    try {
      Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
      for (CheZone z : AscSchedulerUtils.getCheZones(che)) {

        // get starting bounds
        int minRow = z.getChezoneOrdFirstRow().intValue();
        int maxRow = z.getChezoneOrdLastRow().intValue();
        int minCol = z.getChezoneOrdFirstColumn().intValue();
        int maxCol = z.getChezoneOrdLastColumn().intValue();

        // modify bounds to all extend beyond the block
        z.setChezoneOrdFirstRow(minRow - 1L);
        z.setChezoneOrdLastRow(maxRow + 1L);
        z.setChezoneOrdFirstColumn(minCol - 1L);
        z.setChezoneOrdLastColumn(maxCol + 1L);

      }
    } finally {
      endHibernate();
    }

    runAscidScheduler(blockGkey).assertSuccess();

  }

  /**
   * Uses the same data file as the widening test. It narrows the E4XY zone to row 2 only and
   * checks that the reader produces no E4XY range for the worker.
   */
  public void testCheRangesOutsideBlock() throws Exception {
    String filePath =
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheRangesExtendBeyondBlock.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheRangesExtendBeyondBlock.xlsx");

    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
      for (CheZone z : AscSchedulerUtils.getCheZones(che)) {

        if (z.getChezoneSelBlock().equals("E4XY")) {

          // with this range we're going to search for workers assigned to a block that is not in the model.
          // we should find no workers
          z.setChezoneOrdFirstRow(2L);
          z.setChezoneOrdLastRow(2L);
        }

      }
    } finally {
      endHibernate();
    }

    // Only the reader runs here, not the scheduler, so this checks range detection on its own.
    IAscModel model = readAscidModelFromDatabase(blockGkey);

    IAscWorker worker = model.getWorkers().findByNameKey("C04XYW");
    // If the worker has no ranges at all, this loop asserts nothing.
    for (IAscBlockRange r : worker.getRanges()) {
      assertFalse("should not detect any che ranges on E4XY", r.getBlockName().equals("E4XY"));
    }

  }

  /**
   * This test suite exercises an edge case where the assigned start waypoint (the waypoint) for a che is not in
   * rangeconfig, because there is no range associated with the zone. In this case the unit can be moved to the
   * waypoint via the block waypoint (its driveable)
   */
  public void testCheStartWaypointOutsideCheRange() throws Exception {
    String filePath =
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRange.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRange.xlsx");

    Serializable blockGkey = writeModelToDatabase(excelModel);

    String blockName = excelModel.getBlockName();

    // Limits the zone on the model's own block to rows 10..20, so the start waypoint from the data
    // lies outside the CHE range.
    startHibernateWithAscUser();
    try {
      Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
      for (CheZone z : AscSchedulerUtils.getCheZones(che)) {

        if (z.getChezoneSelBlock().equals(blockName)) {

          z.setChezoneOrdFirstRow(10L);
          z.setChezoneOrdLastRow(20L);
        }

      }
    } finally {
      endHibernate();
    }

    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    // input model allows our crane to see everything in the block, so even though our begin waypoint is set to Y-YRD1111-M40131
    // we actually expect a move to be assigned. let's just verify our worker has a least one move in the results
    IAscWorker worker = resultsModel.getWorkers().findByNameKey("C04XYW");
    assertNotNull("A worker should have been created for 'C04XYW'", worker);
    List<IAscMove> assignedMoves = worker.getAssignedMoves();
    assertNotNull("'C04XYW' should have one assigned move (assigned move list is null)", assignedMoves);
    assertFalse("'C04XYW' should have one assigned move (assigned move list is empty)", assignedMoves.isEmpty());
  }

  /**
   * This test suite exercises an edge case where the assigned start waypoint (the waypoint) for a che is not in
   * rangeconfig, because there is no range associated with the zone. In this case the unit can be moved to the
   * waypoint via the block waypoint (its driveable)
   *
   * This also happens to exercise the case of using midExRow (ufv fakeposition) to locate a move
   */
  public void testCheStartWaypointOutsideCheRangeTwoCranes() throws Exception {

    // get asc model from excel
    String filePath =
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRangeTwoCranes.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRangeTwoCranes.xlsx");

    // write the asc model to the database
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // verify the last known position of c04xye
    startHibernateWithAscUser();
    // Confirms the loaded data before the scheduler runs, so a later failure cannot come from a
    // wrong starting position.
    try {
      Che c04xye = Che.findCheByShortName("C04XYE", ContextHelper.getThreadYard());
      assertEquals("The last known position for 'C04XYE' is not correct", "Y-YRD1111-M40131.1",
                   c04xye.getCheLastKnownLocPos().getPosName());
    } finally {
      endHibernate();
    }

    // run the scheduler against the database model
    AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
    testResults.assertSuccess();
    IAscModel resultsModel = testResults.getResultsModel();

    // input model allows our crane to see everything in the block, so even though our begin waypoint is set to Y-YRD1111-M40131
    // we actually expect a move to be assigned. let's just verify our worker has a least one move in the results
    IAscWorker worker = resultsModel.getWorkers().findByNameKey("C04XYE");
    assertNotNull("A worker should have been created for 'C04XYE'", worker);
    List<IAscMove> assignedMoves = worker.getAssignedMoves();
    assertNotNull("'C04XYE' should have one assigned move (assigned move list is null)", assignedMoves);
    assertFalse("'C04XYE' should have one assigned move (assigned move list is empty)", assignedMoves.isEmpty());
  }


  /**
   * Appends two spaces to every zone's block name, so "E4XY" becomes "E4XY  ". The reader must
   * still match all 3 zones of C04XYW to ranges, so block-name matching has to ignore trailing
   * spaces.
   */
  public void testCheZoneWithTrailingSpaces() throws Exception {
    String filePath =
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRange.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRange.xlsx");

    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
      for (CheZone z : AscSchedulerUtils.getCheZones(che)) {

        // Hey let's add some spaces
        z.setChezoneSelBlock(z.getChezoneSelBlock() + "  ");

      }
    } finally {
      endHibernate();
    }

    IAscModel model = readAscidModelFromDatabase(blockGkey);

    IAscWorker worker = model.getWorkers().findByNameKey("C04XYW");
    assertNotNull("did not find expected worker", worker);
    // The count of 3 is the number of zones C04XYW has in the data file.
    assertEquals("unexpected number of che zones", 3, worker.getRanges().size());
  }
  
  /**
   * Test that each worker will default to their home waypoint in the case where their
   * last known waypoint is not set
   */
  public void testNullCheLastKnownPosition() throws Exception {

    // get asc model from excel
    IAscModel excelModel = AscTestUtils.readDefaultImminentDispatchModel();

    // write the asc model to the database
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {
      
      // Pull a list of ches for the block
      StackBlock mainStackBlock = StackBlock.hydrate(blockGkey);
      IControlFinder controlFinder = (IControlFinder)Roastery.getBean("controlFinder");
      Collection<Che> ches = controlFinder.findChesWithZonesInBlock(mainStackBlock);
      
      // Set all ches' locations to null, then check that they're at their default 
      // home waypoint
      for (Che c : ches) {
        c.setCheLastKnownLocPos(null);
      }
    } finally {
      endHibernate();
    }

    // run the scheduler against the database model
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    
    // Assert that all ches start on their home waypoints
    for (IAscWorker worker : results.getResultsModel().getWorkers()) {
      // Every worker in the results is checked, so any worker whose null position did not fall
      // back to its home waypoint fails the test.
      assertTrue("last known position should match home waypoint", 
          worker.getHomeWaypoint().isSameCoordinate(worker.getLastKnownWaypoint()));
    }
    
  }
  
  
  /**
   * There is a potential disconnect between our assumption about the job step state of CHEs the ASCID uses and
   * the actual job step state in the database. The most common scenario is that the CHE believes it is ONGOING and the
   * database believes it is IDLE.
   * <p/>
   * In this test, we manufacture this disconnect and assert that the ASCID code does not conclude that the crane is
   * doing anything other than IDLE, regardless of what the database believes the job step state is.
   */
  public void testInconsistentCheStateForIdleCrane() throws Exception {

    // get asc model from excel
    String filePath =
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testInconsistentCheStateForIdleCrane.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
        "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testInconsistentCheStateForIdleCrane.xlsx");

    // write the asc model to the database
    Serializable blockGkey = writeModelToDatabase(excelModel);

    startHibernateWithAscUser();
    try {

      // we manufacture a disconnect by setting the job step state to "doing something"
      Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
      assertNotNull("che cannot be null", che);
      // Any state other than IDLE creates the disconnect; EMPTYTOROW is one such state.
      che.setCheJobStepStateEnum(CheJobStepStateEnum.EMPTYTOROW);
    } finally {
      endHibernate();
    }

    // The model is read without running the scheduler, so the IDLE state must come from the reader
    // itself.
    IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

    // despite the database being set up to emulate the ongoing and moves to assign state,
    // we should always end up reading this crane as IDLE
    IAscWorker myWorker = dbModel.getWorkers().findByNameKey("C04XYW");
    assertEquals("unexpected che job step state", CheJobStepStateEnum.IDLE, myWorker.getJobStepState());
  }



  private static final Logger LOGGER = Logger.getLogger(AscCheFinderSaTestSuite.class);
}
