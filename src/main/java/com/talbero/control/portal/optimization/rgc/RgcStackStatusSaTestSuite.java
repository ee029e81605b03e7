/*
 * Integration tests that run the RGC scheduler against yard layouts and check that one unit,
 * STST000001, is never planned into any of the stacks T005001, T006001, T007001 or T008001. Each
 * of the seven tests differs only in the layout XML it loads; all of them share one rail discharge
 * move resource. Every test follows the same order: build an RgcSchedulerTestData from the two
 * resources, load layout and moves inside a Hibernate session opened at yard 1111, close it, run
 * the scheduler on the track plan's gkey, then scan the included moves for the unit's end
 * waypoint. setUp purges the fixed track plan before each test, and the _data field holds the
 * current test's data.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Stack status scenarios for the RGC scheduler, built on BaseRgcSchedulerTestCase, which supplies
 * the Hibernate session helpers and runRgcScheduler.
 */
public class RgcStackStatusSaTestSuite extends BaseRgcSchedulerTestCase {

  /**
   * Track plan name that setUp purges before every test method.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";

  /**
   * The test name is passed straight to the base class, which uses it to pick the test method to
   * run.
   */
  public RgcStackStatusSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    // The base setup runs first so its fixtures exist before a session is opened here.
    super.setUp();

    startHibernateAtYard1111();

    // The purge runs inside its own session, which is closed again so each test method can open a
    // fresh one for its data load.
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

    endHibernate();
  }

  public void testStackStatusMenWorking() throws Exception {

    // The men working layout is paired with the shared rail discharge moves; only this layout
    // resource changes between tests.
    _data = new RgcSchedulerTestData(SS_MEN_WORKING_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    // The four stack ids that the unit must not end in; the same list is rebuilt in every test.
    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    // Layout is loaded before moves within the same session, and the session is closed before the
    // scheduler runs.
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    // The cast expects the completion event to be an RgcSchedulerSolveCompletionEvent; any other
    // event type throws ClassCastException and fails the test.
    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    // The guard checks getRgcMoves, while the loop below walks getIncludedRgcMoves. With a null
    // model or an empty move list, stackId stays null.
    boolean moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

        // The first included move for the unit wins, and its end waypoint name key is taken as the
        // stack id; later moves for the same unit are ignored.
        for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
          if (unitId.equals(rgcMove.getUnit().getUnitId())) {
            stackId = rgcMove.getEndWaypoint().getNameKey();
            break;
          }
        }
    }

    // ArrayList.contains(null) is false, so a run that plans no move for the unit passes. An end
    // waypoint of T006001 gives true and fails the assert; T010001 gives false and passes.
    boolean blocked = blockedStackIds.contains(stackId);
    assertFalse("Scheduler should not have move planned at men working area for unit [" + unitId + "] ", blocked);
  }

  public void testStackStatusTempBlock() throws Exception {

    // Same procedure as the men working test, using the temp block layout.
    _data = new RgcSchedulerTestData(SS_TEMP_BLOCK_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    boolean moveExists = false;
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    // The guard result replaces the false default set above, so the earlier initialisation has no
    // effect on the outcome.
    moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

      for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
        if (unitId.equals(rgcMove.getUnit().getUnitId())) {
          stackId = rgcMove.getEndWaypoint().getNameKey();
          break;
        }
      }
    }

    boolean blocked = blockedStackIds.contains(stackId);
    // The assert fails only if the unit's first included move ends in one of the four listed
    // stacks.
    assertFalse("Scheduler should not have move planned at temp blocked area for unit [" + unitId + "] ", blocked);


  }

  public void testStackStatusPhysicalObstructionAsile() throws Exception {

    // Same procedure, using the aisle obstruction layout; the resource and constant keep the
    // spelling Asile.
    _data = new RgcSchedulerTestData(SS_ASILE_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    boolean moveExists = false;
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

      // As in the earlier tests, a unit with no included move leaves stackId null and the test
      // passes.
      for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
        if (unitId.equals(rgcMove.getUnit().getUnitId())) {
          stackId = rgcMove.getEndWaypoint().getNameKey();
          break;
        }
      }
    }

    boolean blocked = blockedStackIds.contains(stackId);
    assertFalse("Scheduler should not have move planned at PhysicalObstruction - Asile area for unit [" + unitId + "] ", blocked);


  }

  public void testStackStatusPhysicalObstructionBuilding() throws Exception {

    // Same procedure, using the building obstruction layout.
    _data = new RgcSchedulerTestData(SS_BUILDING_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    boolean moveExists = false;
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

      // The loop stops at the first move whose unit id equals STST000001; unitId is the receiver
      // of equals, so the comparison is made against the constant id.
      for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
        if (unitId.equals(rgcMove.getUnit().getUnitId())) {
          stackId = rgcMove.getEndWaypoint().getNameKey();
          break;
        }
      }
    }

    boolean blocked = blockedStackIds.contains(stackId);
    assertFalse("Scheduler should not have move planned at PhysicalObstruction - Building area for unit [" + unitId + "] ", blocked);


  }

  public void testStackStatusPhysicalObstructionRoadway() throws Exception {

    // Same procedure, using the roadway obstruction layout.
    _data = new RgcSchedulerTestData(SS_ROADWAY_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    boolean moveExists = false;
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

      for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
        if (unitId.equals(rgcMove.getUnit().getUnitId())) {
          stackId = rgcMove.getEndWaypoint().getNameKey();
          break;
        }
      }
    }

    // A blocked result means the scheduler chose one of the four stacks despite the roadway
    // layout.
    boolean blocked = blockedStackIds.contains(stackId);
    assertFalse("Scheduler should not have move planned at PhysicalObstruction - Roadway area for unit [" + unitId + "] ", blocked);


  }

  public void testStackStatusPhysicalObstructionPole() throws Exception {

    // Same procedure, using the pole obstruction layout.
    _data = new RgcSchedulerTestData(SS_POLE_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    boolean moveExists = false;
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

      for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
        if (unitId.equals(rgcMove.getUnit().getUnitId())) {
          stackId = rgcMove.getEndWaypoint().getNameKey();
          break;
        }
      }
    }

    // The check compares name keys exactly, so a waypoint key that differs in any character from
    // the listed ids does not count as blocked.
    boolean blocked = blockedStackIds.contains(stackId);
    assertFalse("Scheduler should not have move planned at PhysicalObstruction - Pole area for unit [" + unitId + "] ", blocked);


  }

  public void testStackStatusPhysicalObstructionHydrant() throws Exception {

    // Same procedure, using the hydrant obstruction layout.
    _data = new RgcSchedulerTestData(SS_HYDRANT_LAYOUT_DATA_XML, SS_RAIL_DISCHARGE_MOVE_DATA_XML);

    List<String> blockedStackIds = new ArrayList();
    blockedStackIds.add("T005001");
    blockedStackIds.add("T006001");
    blockedStackIds.add("T007001");
    blockedStackIds.add("T008001");

    // set up data
    startHibernateAtYard1111();
    _data.initLayoutData();
    _data.initMoveData();
    endHibernate();

    String unitId = "STST000001";

    //Run scheduler
    ISolveStatusEvent event = runRgcScheduler(_data.getTrackPlanGkey());

    RgcSchedulerSolveCompletionEvent solveCompletionEvent = (RgcSchedulerSolveCompletionEvent) event.getCompletionEvent();
    boolean moveExists = false;
    IRgcModel resultsModel = solveCompletionEvent.getResultsModel();

    String stackId = null;
    moveExists = (resultsModel != null && resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty());
    if (moveExists) {

      for (IRgcMove rgcMove : resultsModel.getIncludedRgcMoves()) {
        if (unitId.equals(rgcMove.getUnit().getUnitId())) {
          stackId = rgcMove.getEndWaypoint().getNameKey();
          break;
        }
      }
    }

    // The last of the seven scenarios; all of them assert the same four stack ids against the same
    // unit.
    boolean blocked = blockedStackIds.contains(stackId);
    assertFalse("Scheduler should not have move planned at PhysicalObstruction - Hydrant area for unit [" + unitId + "] ", blocked);


  }

  /**
   * Each test replaces this field with its own data before loading, so no test reads another
   * test's layout or moves.
   */
  private RgcSchedulerTestData _data = null;

  private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
  /**
   * Layout resource paths, one per scenario, passed as the first argument to RgcSchedulerTestData.
   */
  private static final String SS_MEN_WORKING_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusMenWorkingLayoutData.xml";
  private static final String SS_TEMP_BLOCK_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusTempBlockLayoutData.xml";
  private static final String SS_ASILE_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusAsileLayoutData.xml";
  private static final String SS_BUILDING_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusBuildingLayoutData.xml";
  private static final String SS_ROADWAY_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusRoadwayLayoutData.xml";
  private static final String SS_POLE_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusPoleLayoutData.xml";
  private static final String SS_HYDRANT_LAYOUT_DATA_XML = "testdata/rgcdata/StackStatusHydrantLayoutData.xml";

  /**
   * Move resource shared by all seven tests, passed as the second argument to
   * RgcSchedulerTestData, so only the layout varies between scenarios.
   */
  private static final String SS_RAIL_DISCHARGE_MOVE_DATA_XML = "testdata/rgcdata/StackStatusRailDischarge.xml";

  private static final Logger LOGGER = Logger.getLogger(RgcStackStatusSaTestSuite.class);

}
