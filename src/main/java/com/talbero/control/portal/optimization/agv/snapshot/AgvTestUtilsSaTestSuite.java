package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.business.model.ProblemType;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The SA unit tests for AgvTestUtils.
 */
public class AgvTestUtilsSaTestSuite extends BaseControlTestCase {

    public AgvTestUtilsSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Every test first reloads the system-provided problem solutions and job step
        // configurations and resets the workflow rule artifacts, so model and solver tests see
        // that base set rather than what an earlier test left behind.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
    }

  /**
   * Test the loading and deleting of Agv problem definition to / from the database.
   * @throws Exception
   */
  public void testLoadAgvOptimizationProblemDefinition()
    throws Exception {
    startHibernateAtFcy111();
    // Load the AGV Problem Definition
    final ProblemSolution problemSolution = AgvTestUtils.loadProblemDefinition(getTestUserContextAtFcy111());
    // Check that the ProblemSolution and ProblemType really exists
    Serializable problemSolutionGKey = problemSolution.getGkey();
    // Only the gkeys are carried into later sessions; each check re-reads the entity by gkey with
    // hydrate instead of reusing the loaded object.
    ProblemSolution problemSolutionReadFromDatabase = ProblemSolution.hydrate(problemSolutionGKey);
    assertNotNull("ProblemSolution could not be read from Database!", problemSolutionReadFromDatabase);
    final ProblemType problemType = problemSolution.getSolutionProblemType();
    Serializable problemTypeGKey = problemType.getGkey();
    ProblemType problemTypeReadFromDatabase = ProblemType.hydrate(problemTypeGKey);
    assertNotNull("ProblemType could not be read from Database!", problemTypeReadFromDatabase);
    // Load, delete and verify each run in their own session, so the final null checks read what
    // the delete left behind, not objects from the load session.
    endHibernate();

    // Delete the AGV Problem Definition
    startHibernateAtFcy111();
    AgvTestUtils.deleteProblemDefinition(getTestUserContextAtFcy111());
    // Flush so the deletes are sent before this session ends and the next one looks the rows up
    // again.
    HibernateApi.getInstance().flush();
    endHibernate();
    // Verify that the ProblemSolution and ProblemType do not exist anymore
    startHibernateAtFcy111();
    // Both hydrate calls must now return null, so deleting the definition has to remove the
    // ProblemType along with its ProblemSolution.
    problemSolutionReadFromDatabase = ProblemSolution.hydrate(problemSolutionGKey);
    assertNull("ProblemSolution should not be read from Database!", problemSolutionReadFromDatabase);
    problemTypeReadFromDatabase = ProblemType.hydrate(problemTypeGKey);
    assertNull("ProblemType should not be read from Database!", problemTypeReadFromDatabase);
    endHibernate();
  }

  /**
   * Test the loading, solving and deleting of Agv problem definition to/from the database.
   * @throws Exception
   */
  public void testRunAgvOptimizationProblemDefinition()
    throws Exception {
    startHibernateAtFcy111();
    // Load the AGV Problem Definition
    final UserContext userContext = getTestUserContextAtFcy111();
    // Read before the try so the solver builder below can look the definition up by this type id.
    final String problemTypeId = AgvTestUtils.getAgvTestUtilsProblemTypeId();
    // The definition is deleted in the finally block, so it is removed even when loading or
    // solving fails, in whichever session is open at that point.
    try {
      final ProblemSolution problemSolution = AgvTestUtils.loadProblemDefinition(userContext);
      // Check that the ProblemSolution really exists
      assertNotNull("ProblemSolution could not be read from Database!", problemSolution);
      // The definition is flushed and the session closed before solving, because the solver client
      // is built from what is in the database, in a new session.
      HibernateApi.getInstance().flush();
      endHibernate();

      startHibernateAtFcy111();
      // Run/Solve the AGV Problem Definition
      final DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
      // The model spreadsheet name reaches the solver only through this EXCEL_SOURCE_FILE property
      // of the solve context.
      solveContext.setProperty("EXCEL_SOURCE_FILE", AgvTestUtils.getAgvModelSpreadsheetName());
      // The client starts solving as soon as it is built; the get that follows waits at most 120
      // seconds for its status event.
      final IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(userContext, problemTypeId, solveContext).buildClientAndStart();
      // Check that the SolveStatusEvent really exists
      final ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) client.get(120L, TimeUnit.SECONDS);
      assertNotNull("SolveStatusEvent should not be null!", solveStatusEvent);
    } finally {
      // Delete the AGV Problem Definition
      AgvTestUtils.deleteProblemDefinition(userContext);
    }
    endHibernate();
  }

  /**
   * Placeholder for the manual finding / creation test of the Agv WayPoints.
   * @throws Exception
   */
  public void manualTestFindOrCreateAgvWayPoint()
    throws Exception {
    // Assert that we should only run this test manually
    assertTrue(true);
  }

  /**
   * Test the creation of an Agv Work Instruction.
   * @throws Exception
   */
  public void manualTestCreateAgvWorkInstruction()
    throws Exception {

    // Named manualTest rather than test, so the JUnit 3 runner does not pick this up; like the
    // other manualTest methods it runs only when called by name. The ids below are fixed, so
    // reruns reuse or purge the same records.
    String ascBlockId = "ASCB01";
    String wsTzId     = "WSTZ01";
    String ascId      = "ASC_ID_01";
    String agvId      = "AGV_ID_01";
    String cvId       = "AGV_CV_01";
    String ctrId      = "AGVC010101";
    String vslPos     = "020406";

    String cheName    = "QC32";
    String locSlotQCTZ = "QC32TP";
    String yardSlot    = "AGVYS01.1";

    Serializable waGkey = null;


    startHibernateAtYard1111();
    // Leftovers from an earlier run go first: the unit and carrier visit with these fixed ids are
    // purged before the QC CHE is found or created.
    ControlTestUtils.purgeUnit(ctrId);
    AgvTestUtils.findOrCreateTestQCChe(cheName);
    ArgoTestUtil.purgeCarrierVisit(ContextHelper.getThreadComplex().getPrimaryKey(), cvId);
    endHibernate();

    startHibernateAtYard1111();

    // Called for its side effect of setting up the ASC block and CHE; the returned gkey is
    // discarded.
    ControlTestUtils.initAscBlockAndChe(ascBlockId, wsTzId, null, ascId).getCheGkey();

    endHibernate();

    startHibernateAtYard1111();
    // The container is recorded as TESTING data; the thread data source is switched to AUTOMATION
    // only afterwards, so the unit and work objects below are created under AUTOMATION.
    Container ctr = Container.findOrCreateContainer(ctrId, "2200", DataSourceEnum.TESTING);
    ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
    UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, yardSlot, null);


    // The slot in locSlotQCTZ is resolved as a VeslLoad position; the waypoint lookup below uses
    // the same slot.
    LocPosition qcLocPos = AgvTestUtils.resolveStackLevelPosition(locSlotQCTZ, WiMoveKindEnum.VeslLoad);
    // Flush the new container and unit before the work queue, work instruction and assignment are
    // created against them.
    _hibernateApi.flush();
    WorkAssignment wa = createTestWorkAssignmentForAgv(ufv, agvId, WiMoveKindEnum.VeslLoad, qcLocPos);
    assertNotNull("WorkAssignment should not be null!", wa);


    // The waypoint is found or created for the same slot the work instruction targets.
    final IAhtWaypoint wayPoint = AgvTestUtils.findOrCreateAgvWayPoint(locSlotQCTZ);
    assertNotNull("Expected Agv Waypoint could not be found / created!", wayPoint);

    endHibernate();
  }

  /**
   * Test the creation of the Agv WayPoints.
   * @throws Exception
   */
  public void manualTestCreateAgvWaypoints()
    throws Exception {
    // Create the test WayPoints first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<IAhtWaypoint> agvWaypointsList = AgvTestUtils.createTestAgvWaypoints();
    assertNotNull("AhtWaypoint List should NOT be empty!", agvWaypointsList);
    endHibernate();

    // Create the CHE WayPoints
    startHibernateAtYard1111();
    List<IAhtWaypoint> cheAgvWaypointList = AgvTestUtils.createTestCheAgvWaypoints();
    assertNotNull("CHE AhtWaypoint List should NOT be empty!", cheAgvWaypointList);
    endHibernate();
  }

  /**
   * Test the creation of the PointOfWorks.
   * @throws Exception
   */
  public void manualTestCreatePointOfWorksFromAgvModel()
    throws Exception {
    // Create the test PointOfWorks first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<PointOfWork> pointOfWorkList = AgvTestUtils.createTestPointOfWorks();
    assertNotNull("POW List should NOT be empty!", pointOfWorkList);
    endHibernate();
  }

  /**
   * Test the creation of the WorkQueues.
   * @throws Exception
   */
  public void manualTestCreateWorkQueuesFromPOWs()
    throws Exception {
    // Create the test WorkQueues first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<PointOfWork> pointOfWorkList = AgvTestUtils.createTestPointOfWorks();
    // Work queues are built from the POWs created earlier in this same session.
    List<WorkQueue> workQueueList = AgvTestUtils.createTestWorkQueues(pointOfWorkList);
    assertNotNull("WorkQueue List should NOT be empty!", workQueueList);
    endHibernate();
  }

  /**
   * Test the creation of the Agv Zones.
   * @throws Exception
   */
  public void manualTestCreateAgvZonesFromPOWs()
    throws Exception {
    // Create the test PointOfWorks first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<PointOfWork> pointOfWorkList = AgvTestUtils.createTestPointOfWorks();

    List<IAhtZone> agvZoneList = new ArrayList<IAhtZone>();
    // Each POW must yield a zone; the first POW without one fails the test.
    for (PointOfWork pointOfWork : pointOfWorkList) {
      IAhtZone zone = AgvModelHelper.createAgvZone(pointOfWork);
      assertNotNull(zone);
      agvZoneList.add(zone);
    }
    assertNotNull("AhtZone List should NOT be empty!", agvZoneList);
    endHibernate();
  }

  /**
   * Test the creation of the Agv Workers.
   * @throws Exception
   */
  public void manualTestCreateAgvWorkers()
    throws Exception {
    // Create the test Agv Workers first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<IAhtWorker> workerList = AgvTestUtils.createTestAgvWorkers();
    assertNotNull("Agv Worker List should NOT be empty!", workerList);
    endHibernate();
  }

  /**
   * Test the creation of the Agv Ches.
   * @throws Exception
   */
  public void manualTestCreateAgvChes()
    throws Exception {
    // Create the test Agv Ches first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<Che> agvCheList = AgvTestUtils.createTestAgvChes();
    assertNotNull("Agv / Che List should NOT be empty!", agvCheList);
    endHibernate();
  }

  /**
   * Test the creation of the Agv Workers from Agv Ches.
   * @throws Exception
   */
  public void manualTestAgvWorkersFromChes()
    throws Exception {
    // Create the test Agv Ches first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<Che> agvCheList = AgvTestUtils.createTestAgvChes();
    assertNotNull("Agv / Che List should NOT be empty!", agvCheList);

    List<IAhtWorker> workerList = new ArrayList<IAhtWorker>();
    // Create Agv Workers for the test Agv Ches
    for (Che che : agvCheList) {
      IAhtWorker agvWorker = null;
      // A BizViolation for any CHE becomes a test failure naming that CHE's short name, so later
      // CHEs are not tried.
      try {
        agvWorker = AgvModelHelper.createAgvWorker(che);
      } catch (BizViolation inBizViolation) {
        fail("BizViolation for ["
          + che.getCheShortName()
          + "] with message: "
          + inBizViolation.getMessage());
      }
      assertNotNull(agvWorker);
      workerList.add(agvWorker);
    }
    assertNotNull("Agv Worker List should NOT be empty!", workerList);
    endHibernate();
  }

  /**
   * Test the creation of the Agv Moves.
   * @throws Exception
   */
  public void manualTestCreateAgvMoves()
    throws Exception {
    // Create the test Agv Moves first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<IAhtMove> moveList = AgvTestUtils.createTestAgvMoves();
    assertNotNull("Agv Move List should NOT be empty!", moveList);
    endHibernate();
  }

  /**
   * Test the creation of the Agv Control Actions.
   * @throws Exception
   */
  public void manualTestCreateAgvControlActions()
    throws Exception {
    // Create the test Agv Control Actions first
    changeModelForYard1111();
    startHibernateAtYard1111();
    Collection<IAhtControlAction> controlActions = AgvTestUtils.createTestControlActions();
    assertNotNull("Agv Control Actions should NOT be empty!", controlActions);
    // This also requires at least one action; an empty collection fails here.
    assertTrue("Agv Control Actions should NOT be empty!", !controlActions.isEmpty());
    endHibernate();
  }

  /**
   * Test the creation of the WorkInstructions.
   * @throws Exception
   */
  public void manualTestCreateAgvWorkInstructions()
    throws Exception {
    // Create the test WorkInstructions first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<WorkInstruction> workInstructionList = AgvTestUtils.createTestAgvWorkInstructions();
    assertNotNull("Agv WorkInstruction List should NOT be empty!", workInstructionList);
    endHibernate();
  }

  /**
   * Test the Creation of the Agv Moves from WorkInstructions.
   * @throws Exception
   */
  public void manualTestCreateAgvMovesFromWorkInstructions()
    throws Exception {
    // Create the test WorkInstructions first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<WorkInstruction> workInstructionList = AgvTestUtils.createTestAgvWorkInstructions();
    // Create Agv Moves from the Agv WorkInstructions
    List<IAhtMove> agvMoveList = new ArrayList<IAhtMove>();
    // Every work instruction must map to a move; the first null stops the test.
    for (WorkInstruction wi : workInstructionList) {
      IAhtMove agvMove = AgvModelHelper.createAgvMove(wi);
      assertNotNull(agvMove);
      agvMoveList.add(agvMove);
    }
    assertNotNull("Agv WorkInstruction List should NOT be empty!", workInstructionList);
    endHibernate();
  }

  /**
   * Test the creation of the WorkAssignments.
   * @throws Exception
   */
  public void manualTestCreateAgvWorkAssignments()
    throws Exception {
    // Create the test WorkAssignments first
    changeModelForYard1111();
    startHibernateAtYard1111();
    List<WorkAssignment> workAssignmentList = AgvTestUtils.createTestAgvWorkAssignments();
    assertNotNull("Agv WorkAssignment List should NOT be empty!", workAssignmentList);
    endHibernate();
  }

  // --------------------------------------------------------------------------
  // Private methods
  // --------------------------------------------------------------------------

  /**
   * Creates a work assignment for the given AGV.
   * @param inUfv
   * @param inCheId
   * @throws com.talbero.framework.util.BizViolation
   */
  private WorkAssignment createTestWorkAssignmentForAgv(UnitFacilityVisit inUfv, String inCheId, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
    // The work queue is found by this fixed name or created, so repeated calls share one yard
    // queue.
    String testWQ = "AGV_WQ";
    WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue(testWQ, WqTypeEnum.YARD);

    // The instruction is built on the unit's visit to the thread's yard and starts in the
    // CARRY_UNDERWAY stage with the given move kind and position.
    WorkInstruction wi = InventoryTestUtils.createWorkInstruction(inUfv.getUyvForYard(ContextHelper.getThreadYard()), wq, inMoveKindEnum, WiMoveStageEnum.CARRY_UNDERWAY, inPosition);
    // Its estimated move time is set to the current time.
    wi.setEstimatedMoveTime(new Date());
    // The assignment ties the instruction to the AGV found or created under the given id.
    return ControlTestUtils.findOrCreateWorkAssignment(getDefaultAgv(inCheId), wi);
  }

  /**
   * Private method for getting a default AGV.
   *
   * @param inAgvId - the Id of the AGV.
   * @return the default AGV.
   */
  private Che getDefaultAgv(final String inAgvId) {
    // Pool and POW ids are fixed, so every AGV returned here shares one pool and one POW across
    // calls and runs.
    ChePool chePool = ControlTestUtils.findOrCreateChePool("POOL00011");
    assertNotNull(chePool);
    PointOfWork pow = ControlTestUtils.findOrCreatePow("POW00011", chePool);
    assertNotNull(pow);
    final Che che = ControlTestUtils.findOrCreateChe(inAgvId, CheKindEnum.AGV, chePool, pow);
    // The status is set to WORKING on every call, including for a CHE that already existed.
    che.setCheStatusEnum(CheStatusEnum.WORKING);
    return che;
  }

  /**
   * Private method for changing the AGV model used for Yard1111.
   */
  private void changeModelForYard1111() {
    // Every manualTest that builds model objects calls this before opening its session; the model
    // id is passed as is to the inherited overload.
    changeModelForYard1111("39054");
  }

  private static final Logger LOGGER = Logger.getLogger(AgvTestUtilsSaTestSuite.class);
}
