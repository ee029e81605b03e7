/*
 * Stand-alone tests that load a basic RGC layout, add a single rail load or rail discharge move,
 * mark every railcar work instruction as BYPASS and then run the RGC scheduler. Each test looks up
 * the named unit's move among the included moves of the results model and reloads its work
 * instruction to check that an estimated move time and a nominated CHE were stored on it. The
 * shared _data object loads the layout in setUp and receives its move document in each test before
 * initMoveData is called.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RgcSchedulerWiSequenceBypassSaTestSuite extends BaseRgcSchedulerTestCase {

  private static final String TRACK_PLAN_NAME = "TRPL1";

  public RgcSchedulerWiSequenceBypassSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    startHibernateAtYard1111();
      // Removes any leftover TRPL1 track plan before the layout is loaded again in a second
      // session.
      RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();

    startHibernateAtYard1111();
      _data.initLayoutData();
    endHibernate();
  }

  public void testSingleRailLoadBypass() throws Exception {
    // The move document has to be set before initMoveData reads it, because the constructor left
    // it null.
    _data.setMoveDataDocument(SINGLE_RAIL_LOAD_MOVE_DATA_XML);
    startHibernateAtYard1111();
      _data.initMoveData();
      // The suspend state is changed in the same session that created the moves, before the
      // scheduler runs.
      setMovesToBypass();
    endHibernate();

    ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
    RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
    IRgcModel resultsModel = completionEvent.getResultsModel();
    assertNotNull("Result Model should not be null.", resultsModel);
    // Checks for both null and empty, so a missing move list fails this assertion instead of
    // throwing.
    boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
    assertTrue("Result model should have move planned.", hasMoves);

    IRgcMove unitMove = null;
    // Searches only the included moves and stops at the first one whose unit id is LOAD000001;
    // unitMove stays null if none matches.
    for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
      String unitId = move.getUnit().getUnitId();

      if ("LOAD000001".equals(unitId)) {
        unitMove = move;
        break;
      }
    }

    assertNotNull("Scheduler should have move planned", unitMove);

    Long wiGkey = unitMove.getWiGkey();
    assertNotNull("move should have WI reference", wiGkey);

    startHibernateAtYard1111();

    // Reads the work instruction in a new session so that it shows the values the scheduler stored
    // on it.
    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
    assertNotNull("Work instruction does not exist", wi);
    // Both fields must be set after the solve even though the work instruction was in BYPASS
    // state.
    assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());
    assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());

    endHibernate();
  }

  /**
   * Same steps as the load test, using the discharge document and unit DISC000001.
   */
  public void testSingleRailDischargeBypass() throws Exception {
    _data.setMoveDataDocument(SINGLE_RAIL_DISCH_MOVE_DATA_XML);
    startHibernateAtYard1111();
      _data.initMoveData();
      setMovesToBypass();
    endHibernate();

    ISolveStatusEvent solveStatusEvent = runRgcScheduler(_data.getTrackPlanGkey());
    RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
    IRgcModel resultsModel = completionEvent.getResultsModel();
    assertNotNull("Result Model should not be null.", resultsModel);
    boolean hasMoves = resultsModel.getRgcMoves() != null && !resultsModel.getRgcMoves().isEmpty();
    assertTrue("Result model should have move planned.", hasMoves);

    IRgcMove unitMove = null;
    for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
      String unitId = move.getUnit().getUnitId();

      if ("DISC000001".equals(unitId)) {
        unitMove = move;
        break;
      }
    }

    assertNotNull("Scheduler should have move planned", unitMove);

    Long wiGkey = unitMove.getWiGkey();
    assertNotNull("move should have WI reference", wiGkey);

    startHibernateAtYard1111();

    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
    assertNotNull("Work instruction does not exist", wi);
    assertNotNull("WorkInstruction does not have EMT", wi.getWiEstimatedMoveTime());
    assertNotNull("WorkInstruction does not have Nominated Che", wi.getWiNominatedChe());

    endHibernate();
  }

  protected void setMovesToBypass() {
    // Every railcar work instruction the finder returns is set to BYPASS, not only the test's
    // move; both callers run this between startHibernateAtYard1111 and endHibernate.
    List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForRailcars();
    for (WorkInstruction wi : workInstructions) {
      wi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
    }
  }


  /**
   * Built with no move document; each test sets one with setMoveDataDocument before loading its
   * moves.
   */
  private RgcSchedulerTestData _data = new RgcSchedulerTestData(BASIC_RGC_LAYOUT_DATA_XML, null);

  private static final String BASIC_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcLayoutData.xml";
  private static final String SINGLE_RAIL_LOAD_MOVE_DATA_XML = "testdata/rgcdata/SingleRailLoad.xml";
  private static final String SINGLE_RAIL_DISCH_MOVE_DATA_XML = "testdata/rgcdata/SingleRailDischarge.xml";
  private static final String RGC_SCHEDULER_SEQ_CONFIG_PROVIDER = "test/extension/groovy/RgcSchedulerWiSequenceConfigProvider.groovy";
  private static final Logger LOGGER = Logger.getLogger(RgcSchedulerWiSequenceBypassSaTestSuite.class);
}
