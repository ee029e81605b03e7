/*
 * Runs database-backed checks on DistanceBasedMoveTimeCalculator. Each test reads a spreadsheet
 * model from the path stored under its own method name, writes it to the database and runs the
 * scheduler on the returned block key. It then initialises a fresh calculator with the scheduler's
 * results model and configuration provider before querying its timings. setUp rebuilds the path
 * map and refills the static expected-results map before every test, and both are looked up by
 * getName(), so a test method and its map keys must carry the same name.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.collect.ImmutableMap;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests which access databse.
 */
public class AscDistanceBasedMoveTimeCalculatorSaTestSuite
    extends BaseAscDataTestCase {

  public AscDistanceBasedMoveTimeCalculatorSaTestSuite(String inS) {
    super(inS);
  }

  protected void setUp() throws Exception {
    super.setUp();
    // Raises this class's logger to DEBUG so the per-move lift and set times logged in the
    // remote-operator test are written out.
    getLogger().setLevel(Level.DEBUG);

    createDataPathMap();
    createExpectedResultsMap();
  }

  public Logger getLogger() {
    return LOGGER;
  }

  /**
   * A fresh map replaces any earlier one; keys are test method names and values are the
   * spreadsheet paths those tests load.
   */
  protected void createDataPathMap() {
    _dataPathMap = new HashMap<>();
    //Please refer to testRemoteOperatorLiftAndSetDelay xlsx for detailed move data
    _dataPathMap.put("testRemoteOperatorLiftAndSetDelay", "testdata/ascdata/id/singleTestCases/AscDistanceBasedMoveTimeCalculatorSaTestSuite.testRemoteOperatorLiftAndSetDelay.xlsx");
    //Please refer to testValidateUnladenLadenCarryLiftAndSetTime xlsx for detailed move data
    _dataPathMap.put("testValidateUnladenLadenCarryLiftAndSetTime", "testdata/ascdata/id/singleTestCases/AscDistanceBasedMoveTimeCalculatorSaTestSuite.testValidateUnladenLadenCarryLiftAndSetTime.xlsx");
    //Please refer to testValidateUnladenTimeForTwoMovesInMannedTz xlsx for detailed move data
    _dataPathMap.put("testValidateUnladenTimeForTwoMovesInMannedTz", "testdata/ascdata/id/singleTestCases/AscDistanceBasedMoveTimeCalculatorSaTestSuite.testValidateUnladenTimeForTwoMovesInMannedTz.xlsx");
  }

  /**
   * Expected values are keyed first by test name and then by measurement. In the first entry,
   * travel and carry share 24.384 and lift and set share 19.561, while the zero entries describe
   * two move pairs whose end and start lie in the same row.
   */
  protected void createExpectedResultsMap() {
    _expectedTestResults.put("testValidateUnladenLadenCarryLiftAndSetTime", ImmutableMap.of("UNLADEN_TRAVEL_TIME", 24.384,
        "LADEN_CARRY_TIME", 24.384,
        "SET_TIME", 19.561,
        "LIFT_TIME", 19.561));

    _expectedTestResults.put("testValidateUnladenTimeForTwoMovesInMannedTz", ImmutableMap.of("ROW_DISTANCE_BETWEEN_MOVES_PLANNED_INTO_OUT_OF_TZ_WITH_MANNED_MOVE_KINDS", 0.0,
        "ROW_DISTANCE_BETWEEN_MOVES_PLANNED_INTO_OUT_OF_TZ_WITHOUT_MANNED_MOVE_KINDS", 0.0,
        "UNLADEN_TRAVEL_TIME_PLANNED_INTO_OUT_OF_TZ_WITHOUT_MANNED_MOVE_KINDS", 0.0
    ));
  }

  /**
   * For every move the scheduler returned, checks that a remote-operator flag adds exactly 60
   * seconds to the flagged side. A REMOTE_OPERATOR_LIFT move needs lift = set + 60 and a
   * gate-receive work instruction, a REMOTE_OPERATOR_SET move needs set = lift + 60 and a gate
   * delivery, and any other move needs equal lift and set. For example, a set time of 19.5
   * requires a lift time of 79.5 on a remote lift.
   */
  public void testRemoteOperatorLiftAndSetDelay() throws Exception {

    String filePath = getDataPathForTest(getName());

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();

    DistanceBasedMoveTimeCalculator moveTimeCalc = getDistanceBasedMoveTimeCalculator();
    moveTimeCalc.init(results.getResultsModel(), getAscidConfigProvider());

    // The worker comes from the spreadsheet model rather than the results model, and every timing
    // in this test is computed for the worker at index 1.
    IAscWorker worker = excelModel.getWorkers().getByIndex(1);

    // The session is needed for the work-instruction lookups inside the loop; the finally block
    // closes it even when an assertion fails.
    startHibernateWithUser(getUserContext());
    try {
      for (IAscMove move : results.getResultsModel().getMoves()) {
        double liftTime = moveTimeCalc.getLiftTime(worker, move);
        LOGGER.debug("Lift time for move (" + move.getUnit().getUnitId() + ") is: " + liftTime);
        double setTime = moveTimeCalc.getSetTime(worker, move);
        LOGGER.debug("Set time for move (" + move.getUnit().getUnitId() + ") is: " + setTime);

        // The lift flag is tested first, so a move carrying both flags is checked only as a remote
        // lift.
        if (Boolean.TRUE.equals(move.getOptionalProperty("REMOTE_OPERATOR_LIFT"))) {
          LOGGER.debug(move.getUnit().getUnitId() + " requires remote op for lift");
          assertEquals("Remote op lift time should be 60 seconds more than set time", setTime + 60, liftTime);
          boolean isReceival = false;
          Serializable wiGkey = move.getWiGkey();
          // A move with no work-instruction key, or whose work instruction is not found, leaves
          // isReceival false and fails the assertion below.
          if (wiGkey != null) {
            WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
            if (wi != null && wi.isGateReceive()) {
              isReceival = true;
            }
          }
          assertTrue("Remote lift operators are only required for receivals", isReceival);

        } else if (Boolean.TRUE.equals(move.getOptionalProperty("REMOTE_OPERATOR_SET"))) {
          LOGGER.debug(move.getUnit().getUnitId() + " requires remote op for set");
          assertEquals("Remote op set time should be 60 seconds more than lift time", liftTime + 60, setTime);
          assertTrue("Remote set operators are only required for deliveries & UTR Moves", isRemoteSetOperatorRequired(move));
        } else {
          LOGGER.debug(move.getUnit().getUnitId() + " does not require remote op for lift or set");
          assertEquals("Remote op set time should be equal to lift time", liftTime, setTime);
        }
      }
    } finally {
      endHibernate();
    }
  }

  /**
   * Test Validate UnladenTime calculations
   */
  public void testValidateUnladenLadenCarryLiftAndSetTime() throws Exception {

    String filePath = getDataPathForTest(getName());

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Unit whose first move in the results model is measured; the spreadsheet must contain it or
    // the not-null assertion fails.
    String ctrId = "01NI000002";
    IAscMove move = null;
    IAscWorker worker = null;

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    DistanceBasedMoveTimeCalculator moveTimeCalc = getDistanceBasedMoveTimeCalculator();
    moveTimeCalc.init(results.getResultsModel(), getAscidConfigProvider());

    IAscModel ascModel = results.getResultsModel();

    move = ascModel.findFirstMoveForUnit(ctrId);
    assertNotNull("Asc Move not found", move);
    worker = excelModel.getWorkers().getByIndex(1);
    assertNotNull("Asc Worker not found", worker);

    IAscWaypoint endIAscWaypoint = move.getEndWaypoint();
    IAscWaypoint startIAscWaypoint = move.getStartWaypoint();
    // Row distance is the absolute bay-coordinate difference scaled by 0.01. The expected 103.632
    // corresponds to a difference of 10363.2 coordinate units, and the assertion allows 0.002
    // either way.
    double actualRowDistance = (Math.abs(endIAscWaypoint.getCoordinates().getBayCoord() - startIAscWaypoint.getCoordinates().getBayCoord())) * 0.01;

    // The same move is passed as both moves, and the result is expected to equal 24.384, the same
    // value the waypoint overload gives from this move's start waypoint to its end waypoint.
    double travelTime = moveTimeCalc.getUnladenTravelTime(worker, move, move);

    assertEquals("Actual row distance is not approximately equal to the distance calculated based on the info given in the spreadsheet", actualRowDistance, 103.632, 0.002);

    assertEquals("UnladenTravelTime is not approximately equal", _expectedTestResults.get(getName()).get("UNLADEN_TRAVEL_TIME"), travelTime, 0.002);

    double travelTimeWayPoint = moveTimeCalc.getUnladenTravelTime(worker, startIAscWaypoint, endIAscWaypoint);

    assertEquals("UnladenTravelTime is not approximately equal", _expectedTestResults.get(getName()).get("UNLADEN_TRAVEL_TIME"), travelTimeWayPoint, 0.002);

    // Lift and set are both expected at 19.561 for this move and worker.
    double timeSet = moveTimeCalc.getSetTime(worker, move);
    double timeLift = moveTimeCalc.getLiftTime(worker, move);
    assertEquals("SetTime is not approximately equal", _expectedTestResults.get(getName()).get("SET_TIME"), timeSet, 0.002);

    assertEquals("LiftTime is not approximately equal", _expectedTestResults.get(getName()).get("LIFT_TIME"), timeLift, 0.002);

    // Laden carry time is expected to match the unladen figure of 24.384 for this data.
    double travelTime1 = moveTimeCalc.getLadenCarryTime(worker, move);

    assertEquals("LadenCarryTime is not approximately equal", _expectedTestResults.get(getName()).get("LADEN_CARRY_TIME"), travelTime1, 0.002);

  }


  /**
   * Validates unladen travel time between moves planned into and out of a transfer zone, with and without manned move kinds
   */
  public void testValidateUnladenTimeForTwoMovesInMannedTz() throws Exception {

    String filePath = getDataPathForTest(getName());

    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Two pairs of units are measured: a delivery and a receival handled by the worker keyed
    // 01XYHW, whose travel involves manned move kinds, and an outbound and inbound container
    // handled by 01XYLW, whose travel does not.
    String dlvyCtrId = "01XYDLVY01";
    String rcvlCtrId = "01XYRCVL01";
    String outCntrId = "01XYCNTR01";
    String inCntrId = "01XYCNTR02";
    IAscMove dlvyMove = null;
    IAscMove rcvlMove = null;
    IAscWorker hWorker = null;
    IAscMove inMove = null;
    IAscMove outMove = null;
    IAscWorker lWorker = null;
    DistanceBasedMoveTimeCalculator moveTimeCalc = null;

    // The calculator is built before the scheduler runs but is only initialised with the results
    // model after it.
    moveTimeCalc = getDistanceBasedMoveTimeCalculator();

    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    moveTimeCalc.init(results.getResultsModel(), getAscidConfigProvider());
    assertNotNull(moveTimeCalc);
    IAscModel ascModel = results.getResultsModel();

    dlvyMove = ascModel.findFirstMoveForUnit(dlvyCtrId);
    assertNotNull("Asc Move not found", dlvyMove);
    rcvlMove = ascModel.findFirstMoveForUnit(rcvlCtrId);
    assertNotNull("Asc Move not found", rcvlMove);
    hWorker = excelModel.getWorkers().findByNameKey("01XYHW");
    assertNotNull("Asc Worker not found", hWorker);

    outMove = ascModel.findFirstMoveForUnit(outCntrId);
    assertNotNull("Asc Move not found", outMove);
    inMove = ascModel.findFirstMoveForUnit(inCntrId);
    assertNotNull("Asc Move not found", inMove);
    lWorker = excelModel.getWorkers().findByNameKey("01XYLW");
    assertNotNull("Asc Worker not found", hWorker);

    IAscWaypoint endIAscWaypoint = dlvyMove.getEndWaypoint();
    IAscWaypoint startIAscWaypoint = rcvlMove.getStartWaypoint();
    double actualRowDistance = (Math.abs(endIAscWaypoint.getCoordinates().getBayCoord() - startIAscWaypoint.getCoordinates().getBayCoord())) * 0.01;
    double expectedDistance = _expectedTestResults.get(getName()).get("ROW_DISTANCE_BETWEEN_MOVES_PLANNED_INTO_OUT_OF_TZ_WITH_MANNED_MOVE_KINDS");
    assertEquals("actual distance should be " + expectedDistance, expectedDistance, actualRowDistance);
    // Travel time from the delivery to the receival for the manned-kind pair, which the following
    // check describes as non-zero despite the zero row distance.
    double travelTime = moveTimeCalc.getUnladenTravelTime(hWorker, dlvyMove, rcvlMove);
    assertNotSame("calculated travel time should not be zero", travelTime, 0.0d);

    // The waypoint overload receives the receival's start and the delivery's end, and must give
    // exactly the same value as the move-based call.
    double travelTimeWayPoint = moveTimeCalc.getUnladenTravelTime(hWorker, startIAscWaypoint, endIAscWaypoint);
    assertEquals("Unladen travel time calculated with waypoints or moves should be the same", travelTime, travelTimeWayPoint);

    //Test travel time for two moves planned into and out of a tz without manned move kinds
    endIAscWaypoint = outMove.getEndWaypoint();
    startIAscWaypoint = inMove.getStartWaypoint();
    actualRowDistance = (Math.abs(endIAscWaypoint.getCoordinates().getBayCoord() - startIAscWaypoint.getCoordinates().getBayCoord())) * 0.01;
    expectedDistance = _expectedTestResults.get(getName()).get("ROW_DISTANCE_BETWEEN_MOVES_PLANNED_INTO_OUT_OF_TZ_WITHOUT_MANNED_MOVE_KINDS");
    assertEquals("actual distance should be 0 - same row of same TZ", expectedDistance, actualRowDistance);
    // For the pair without manned move kinds, the same zero row distance must give a travel time
    // of exactly 0.0, and the waypoint overload must agree.
    travelTime = moveTimeCalc.getUnladenTravelTime(lWorker, outMove, inMove);
    double expectedTime = _expectedTestResults.get(getName()).get("UNLADEN_TRAVEL_TIME_PLANNED_INTO_OUT_OF_TZ_WITHOUT_MANNED_MOVE_KINDS");
    assertEquals("calculated travel time should be zero", expectedTime, travelTime);

    travelTimeWayPoint = moveTimeCalc.getUnladenTravelTime(lWorker, startIAscWaypoint, endIAscWaypoint);
    assertEquals("Unladen travel time calculated with waypoints or moves should be the same", travelTime, travelTimeWayPoint);

  }


  /**
   * Every test obtains its calculator here, so a subclass overriding this method runs all three
   * tests against its own calculator.
   */
  protected DistanceBasedMoveTimeCalculator getDistanceBasedMoveTimeCalculator() {
    return new DistanceBasedMoveTimeCalculator();
  }

  /**
   * Returns true only when the move has a work-instruction key, the work instruction is found and
   * it is a gate delivery; any other case returns false. The lookup goes through _hibernateApi,
   * and the only caller runs inside the session started in the remote-operator test.
   */
  protected boolean isRemoteSetOperatorRequired(@NotNull IAscMove inMove) {
    Serializable wiGkey = inMove.getWiGkey();
    if (wiGkey != null) {
      WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
      if (wi != null && wi.isGateDelivery())   {
        return true;
      }
    }
    return false;
  }

  /**
   * Static, so one map is shared by every instance of this suite; setUp puts each test's immutable
   * measurement map into it, replacing the previous map under the same key.
   */
  protected static Map<String, Map<String, Double>> _expectedTestResults = new HashMap<>();
  private static final Logger LOGGER = Logger.getLogger(AscDistanceBasedMoveTimeCalculatorSaTestSuite.class);
}
