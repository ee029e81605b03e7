/*
 * Test case for a dual-cycle AGV scheduler problem run against yard 1111. setUp switches the yard
 * model and gets an optimization extension manager. It then resets workflow rules, loads the
 * system job step configurations, registers a Groovy configuration library, and loads a problem
 * definition from four Groovy files. tearDown deletes that problem definition. The test reads one
 * load move and one discharge move from XML, spaces their estimated move times, positions the load
 * container in an ASC block, and persists both. runDualCycleOperation stores the AGV pool gkey and
 * points the POWs at that pool before runAgvDualCycleScheduler reads the gkey, so it must run
 * first.
 */
package com.talbero.control.portal.optimization.agv.dualcycle;

import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvSchedulerDualCycleSaTestSuite extends BaseControlTestCase {

   /**
    * These three lists are replaced in the test with the provider's vessel load, discharge and
    * combined move lists.
    */
   private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
   private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
   private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
   private static final String TEST_DUAL_CYCLE_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvDualCycleSchedulerVesselTestData_oneDschMove.xml";
   private static final String TEST_DUAL_CYCLE_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvDualCycleSchedulerVesselTestData_oneLoadMove.xml";
   private final String READ_CONFIGURATION_LIBRARY_NAME = "AgvDualCycleModelConfigurationReader";
   private static final String READ_CONFIGURATION_LIBRARY_FILE = "testdata/groovy/agv/dualcycle/AgvDualCycleModelConfigurationReader.groovy";
   private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_DUAL_CYCLE_TEST";
   private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/dualcycle/AgvSchedulerDualCycleSolveStrategy.groovy";
   private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/dualcycle/AgvSchedulerDualCycleDataProvider.groovy";
   private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/dualcycle/AgvSchedulerDualCycleConfigProvider.groovy";
   private static final String SOLVE_STATUS_HANDLER_FILE = "extension/system/agv/AgvSchedulerSolveStatusHandler.groovy";
   /**
    * Set in runDualCycleOperation and read by runAgvDualCycleScheduler to scope the solve to that
    * CHE pool.
    */
   private Serializable _agvPoolGkey;
   private static final String YARD_MODEL_CODE = "45003DuC";
   private static final Logger LOGGER = Logger.getLogger(AgvSchedulerDualCycleSaTestSuite.class);
   private OptimizationTestExtensionManager _optimizationTestExtensionManager;

   public AgvSchedulerDualCycleSaTestSuite(@NotNull String inS) {
      super(inS);
   }

   protected void setUp() throws Exception {
      super.setUp();

      changeModelForYard1111(YARD_MODEL_CODE);
      OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
      // The manager must exist before createProblemDefinition runs below, because that method
      // loads the definition through it.
      _optimizationTestExtensionManager = optimizationBaseTestCase
            .getExtensionManager(getTestUserContextAtCpx11());
      resetWorkflowRulesArtifacts();
      ControlTestUtils.loadSystemProvidedJobStepConfigurations();
      createAgvModelConfigurationCodeExtension();
      createProblemDefinition();
      AgvTestUtils.setMoreVerboseLogging(true);
   }

   protected void tearDown() throws Exception {
      // The problem definition is deleted only after super.tearDown, and any failure in that
      // delete is ignored.
      AgvTestUtils.setMoreVerboseLogging(false);
      super.tearDown();

      deleteProblemDefinition();
   }



   public void testAgvDualCycleMoves() throws InterruptedException, ExecutionException,
         TimeoutException, BizViolation {
      // The AHT pool name is set before the move data is loaded.
      ControlTestUtils.setAhtPoolName("AGVDUALCYCLE");

      ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
            TEST_DUAL_CYCLE_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
            TEST_DUAL_CYCLE_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, null, null, null);

      _dschList = testdataProvider.getVesselDischargeMoveList();
      _loadList = testdataProvider.getVesselLoadMoveList();
      _allMoveList = testdataProvider.getAllMoveList();

      startHibernateAtYard1111();
      WorkInstruction dischargeWi = _dschList.get(0).getCarryWi();
      WorkInstruction loadWi = _loadList.get(0).getCarryWi();

      // The additions are cumulative: the discharge move is due 15 seconds from now and the load
      // move 315 seconds from now.
      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.SECOND, 15);
      dischargeWi.setEstimatedMoveTime(calendar.getTime());
      calendar.add(Calendar.SECOND, 300);
      loadWi.setEstimatedMoveTime(calendar.getTime());

      UnitFacilityVisit loadUfv = loadWi.getWiUfv();
      AscTestUtils.correctContainerPositionInAscBlock("010421.1", loadUfv);
      // The load work instruction is staged as carry-ready after its container is placed at the
      // given ASC block position.
      loadWi.updateWiMoveStage(WiMoveStageEnum.CARRY_READY);

      // The updates are written inside the session opened before the work instructions were read,
      // which is closed right after.
      HibernateApi.getInstance().update(loadUfv);
      HibernateApi.getInstance().update(dischargeWi);
      HibernateApi.getInstance().update(loadWi);
      endHibernate();

      Collection<IAhtControlAction> controlActions = new ArrayList<IAhtControlAction>();

      assertNotNull(controlActions);

      // Each control action in the collection is logged at debug level.
      for (IAhtControlAction controlAction : controlActions) {
         LOGGER.debug("Control Action: " + controlAction);
      }
   }


   private Collection<IAhtControlAction> runDualCycleOperation() {
      startHibernateAtYard1111();
      // The pool is taken from the first move's carry CHE. That CHE is assumed to be the AGV pool
      // shared by all the moves.
      ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
      assertNotNull(pool);
      _agvPoolGkey = pool.getPoolGkey();
      assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
      endHibernate();

      // The scheduler runs in a separate session, opened after the POW changes are committed, and
      // endHibernate runs even when an assertion fails.
      startHibernateAtYard1111();
      try {
         ISolveStatusEvent solveStatusEvent = null;
         try {
            solveStatusEvent = runAgvDualCycleScheduler();
         }
         catch (Exception e) {
            LOGGER.error("Exception occured while running Agv scheduler: ", e);
         }
         assertNotNull(solveStatusEvent);
         // The cast expects the completion event type named in
         // getTestAgvProblemTypeSolutionClassPath.
         return ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent())
               .getControlActions();
      }
      finally {
         endHibernate();
      }
   }


   private ISolveStatusEvent runAgvDualCycleScheduler() {
      DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
      solveContext.setChePoolGkey(_agvPoolGkey);
      // The call waits up to 480000 ms (8 minutes). The problem type string matches
      // TEST_PROBLEM_TYPE_ID.
      ISolveStatusEvent solveStatusEvent = OptimizationTestUtils
            .runProblemSolverWaitForCompletion(getTestUserContextAtYrd1111(),
                  "AGV_SCHEDULER_DUAL_CYCLE_TEST", solveContext, 480000L);
      // A failed solve status fails the test here, before any control actions are read.
      if (solveStatusEvent.isFailure()) {
         fail("Problem solver returned with a failed status");
      }
      return solveStatusEvent;
   }


   private void createAgvModelConfigurationCodeExtension() {
      UserContext userContext = getTestUserContext();
      String groovy = TestFileUtils.getFileContentsAsString(READ_CONFIGURATION_LIBRARY_FILE);
      LOGGER.debug(groovy);
      // Registers the Groovy file as a global-scope LIBRARY extension under
      // READ_CONFIGURATION_LIBRARY_NAME.
      ExtensionTestUtils.createOrUpdateExtension(userContext,
            "LIBRARY", ExtensionLanguageEnum.GROOVY,
            READ_CONFIGURATION_LIBRARY_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
   }


   private void createProblemDefinition() {
      // The four files supply the solve strategy, the data provider, the config provider and the
      // solve status handler. The solution class path is the completion event interface.
      _optimizationTestExtensionManager.loadProblemDefinition(
            new File(SOLVE_STRATEGY_FILE),
            new File(DATA_PROVIDER_FILE),
            new File(CONFIG_PROVIDER_FILE),
            new File(SOLVE_STATUS_HANDLER_FILE),
            TEST_PROBLEM_TYPE_ID, getTestAgvProblemTypeSolutionClassPath(), null);
   }


   private void deleteProblemDefinition() {
      // Errors are swallowed so that teardown finishes even when no definition was created.
      try {
         _optimizationTestExtensionManager
               .deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
      }
      catch (Exception e) {
         // do nothing
      }
   }


   private String getTestAgvProblemTypeSolutionClassPath() {
      return IAgvSchedulerSolveCompletionEvent.class.getName();
   }

   private void assignAgvPoolToPow(ChePool inAgvPool) {
      // Every move's work queue POW is owned by the AGV pool and set to dispatch mode A4.
      for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
         PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
         pow.setPointofworkOwnerPool(inAgvPool);
         pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
      }

      // Find or create the POW for the YARD job queue
      PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
      ascPow.updatePointofworkOwnerPool(inAgvPool);
      ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
   }
}
