/*
 * Base test case for the advanced AGV scheduler. It runs a solver problem against vessel discharge
 * and load moves loaded from XML, and checks how many dispatch and keep control actions come back
 * as the maximum-PM value on each point of work is raised and lowered. setUp switches the yard
 * model, registers a groovy library extension and a problem definition built from four groovy
 * files; tearDown removes that definition again. Each test loads moves, gives the AGV pool to
 * their points of work (which records _agvPoolGkey for runScheduler), and sets the cap inside a
 * startHibernateAtYard1111/endHibernate block. It then calls runScheduler only after that block
 * has ended, and counts the returned actions with the two assert helpers.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.google.common.collect.Sets;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicLoadTestDataProvider;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.CarryPositionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This is the base class for the tests related to Handling Advanced Model.
 *
 */
public abstract class BaseHardMaxPmTestCase extends BaseMockEciControlTestCase {

  /**
   * Action categories that both assert helpers count; any other control action type is skipped
   * before the move name is even checked.
   */
  protected Set<String> _dispatchAndKeepFilter = Sets.newHashSet("Dispatch", "Keep");

  /**
   * Created in setUp from a throwaway OptimizationBaseTestCase; createProblemDefinition and
   * deleteProblemDefinition both depend on it, so it must be set before either runs.
   */
  protected OptimizationTestExtensionManager _optimizationTestExtensionManager;

  /**
   * Extension name under which createAgvModelConfigurationCodeExtension stores the groovy read
   * from the file below; create-or-update on this name lets repeated setUp calls reuse one
   * extension.
   */
  protected static final String READ_CONFIGURATION_LIBRARY_NAME = "AgvModelAdvancedConfigurationReader";
  protected static final String READ_CONFIGURATION_LIBRARY_FILE = "testdata/groovy/agv/AgvModelAdvancedConfigurationReaderD2B.groovy";
  // Solve Strategy
  protected static final String SOLVE_STRATEGY_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy";
  // Data Provider File
  protected static final String DATA_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy";
  // Configuration Provider file
  protected static final String CONFIG_PROVIDER_FILE = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";
  // Solve Status Handler file
  protected static final String SOLVE_STATUS_HANDLER_FILE = "extension/system/agv/AgvSchedulerSolveStatusHandler.groovy";

  /**
   * Paths of XML move data consumed by ContainerMoveTestDataProvider and
   * BasicLoadTestDataProvider; each test picks the files whose move counts its expected dispatch
   * numbers are built on.
   */
  protected static final String TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMovesSameQc.xml";
  protected static final String TEST_TWIN_DISCH_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml";
  protected static final String TEST_TWIN_LOAD_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTwinTestData.xml";

  protected static final String TEST_LOAD_DATA_SINGLE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
  protected static final String TEST_TWO_LOADS_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesAlt.xml";
  protected static final String TEST_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml";
  protected static final String TEST_LOAD_DATA_THREE_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_threeLoadMoves.xml";
  protected static final String TEST_LOAD_DATA_FOUR_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMoves.xml";
  protected static final String TEST_TWIN_LOAD_MOVES_FROM_SAME_BLOCK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";
  protected static final String TEST_TWIN_LOAD_MOVES_FROM_DIFFERENT_BLOCK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml";

  protected static final String TEST_D2B_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMove.xml";
  protected static final String TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneLoadMove.xml";
  protected static final String TEST_D2B_SCHEDULER_LOAD_DATA_TWIN_MOVE_XML = "testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_twinLoadMoves.xml";

  protected static final String TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml";

  protected static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";

  /**
   * Per-kind move lists, empty by default and replaced by each test from its data provider;
   * assignAgvPoolToPow walks the twin lists as well as _allMoveList, so they must be filled before
   * it is called.
   */
  protected List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
  protected List<BasicVesselTwinDschJobTestData> _twinDschList = new ArrayList<BasicVesselTwinDschJobTestData>();
  protected List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<BasicVesselTwinLoadJobTestData>();
  protected List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();


  /**
   * Every move the provider loaded; setMaxPmForAllTesting and assignAgvPoolToPow reach the points
   * of work of single-container moves through this list.
   */
  protected List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

  /**
   * Problem type id shared by createProblemDefinition, runScheduler and deleteProblemDefinition;
   * all three must use the same id for a test to solve against the definition made in setUp.
   */
  protected static final String TEST_PROBLEM_TYPE_ID = "AGV_MAX_PM_TEST";
  /**
   * Yard model code that setUp passes to changeModelForYard1111; it is static and not final, so a
   * subclass can assign another code before setUp runs.
   */
  protected static String YARD_MODEL_CODE = "MAXPMTEST";

  protected final AgvTasks _agvTasks = new AgvTasks();

  private static final Logger LOGGER = Logger.getLogger(BaseHardMaxPmTestCase.class);

  /**
   * Pool key handed to the solve context in runScheduler; set by assignAgvPoolToPow or directly by
   * the load tests before their first solve.
   */
  protected Serializable _agvPoolGkey;

  public BaseHardMaxPmTestCase(@NotNull String inTestName) {
    super(inTestName);
  }

  /**
   * Set up the execution extensions that will form the solve strategy, the data provider etc.
   *
   * @throws Exception
   */
  @Override
  protected void setUp() throws Exception {
    // The order matters: the yard model and extension manager come first, then the library
    // extension that the problem definition's groovy can use, and only then the problem definition
    // itself; verbose logging is switched on last and reset in tearDown.
    super.setUp();
    changeModelForYard1111(YARD_MODEL_CODE);
    OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");

    _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());

    this.createAgvModelConfigurationCodeExtension();

    // Create all the solve CPE configurations that we need for testing
    createProblemDefinition();
   AgvTestUtils.setMoreVerboseLogging(true);
  }

  /**
   * Tear down the test extensions
   *
   * @throws Exception
   */
  @Override
  protected void tearDown() throws Exception {
    // Undoes setUp in reverse order: the problem definition is deleted while the extension manager
    // is still usable, before super.tearDown runs.
    AgvTestUtils.setMoreVerboseLogging(false);
    deleteProblemDefinition();
    super.tearDown();
  }

  /**
   * Gives access to the control finder for executing queries.
   *
   * @return IControlFinder
   */
  @NotNull
  public static IControlFinder getControlFinder() {
    // Fetches the bean registered as "controlFinder" and casts it; static, so it needs no test
    // instance.
    return (IControlFinder) Roastery.getBean("controlFinder");
  }

  /**
   * Writes the same cap to the point of work of every move in _allMoveList, reached through its
   * carry WI's work queue; moves whose queue resolves no point of work are skipped. Callers run it
   * inside a hibernate block so the change is made in a session.
   */
  protected void setMaxPmForAllTesting(Long inMaxPm) {
    for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
      PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
      if (pow != null) {
        pow.setPointofworkMaximumPms(inMaxPm);
      }
    }
  }

  /**
   * Cap for one point of work only, found through the given WI's work queue; twin tests pass WI1
   * of a twin move to reach that twin's point of work.
   */
  protected void setMaxPmForPowTesting(WorkInstruction inWorkInstruction, Long inMaxPm) {
    PointOfWork pow = inWorkInstruction.getWiWorkQueue().getWqPowViaWorkShift();
    if (pow != null) {
      pow.setPointofworkMaximumPms(inMaxPm);
    }
  }

  /**
   * Counts every action, not distinct AGVs: an action counts when its type matches Dispatch or
   * Keep and its move name contains neither "Park" nor "REPOSITION" (a case-sensitive substring
   * check). A twin move handled by one AGV therefore adds 2 here.
   */
  void assertDispatchCount(int inExpectedCount, Collection<IAhtControlAction> inControlActions) {
    int newDispatchCount = 0;
    for (IAhtControlAction controlAction : inControlActions) {
      LOGGER.debug("Control Action: " + controlAction);
      // Actions are logged before filtering, so the debug log shows the full list even when the
      // count assertion fails.
      if (!(controlAction.getControlActionType().isMatchingAny(_dispatchAndKeepFilter))) {
        continue;
      }
      ////Discard the actions for Park and Reposition ones
      if (!controlAction.getMove().getNameKey().contains("Park") && !controlAction.getMove().getNameKey().contains("REPOSITION")) {
        newDispatchCount++;
      }
    }
    assertEquals("There should be " + inExpectedCount + " new dispatches", inExpectedCount, newDispatchCount);
  }

  /**
   * Same filters as assertDispatchCount, but counts each worker name once. For example, two twin
   * moves of two containers each give four counted actions from two AGVs, so this returns 2 where
   * assertDispatchCount sees 4.
   */
  protected void assertAgvDispatchAndKeepCount(int inExpectedCount, Collection<IAhtControlAction> inControlActions) {
    int agvDispatchAndKeepCount = 0;
    Set<String> discoverdAgvs = new HashSet<String>();
    for (IAhtControlAction controlAction : inControlActions) {
      LOGGER.debug("Control Action: " + controlAction);
      if (!(controlAction.getControlActionType().isMatchingAny(_dispatchAndKeepFilter))) {
        continue;
      }
      ////Discard the actions for Park and Reposition ones
      if (!controlAction.getMove().getNameKey().contains("Park") && !controlAction.getMove().getNameKey().contains("REPOSITION")) {
        // Workers are keyed by name, so two actions for the same AGV in one solve count once.
        String agv = controlAction.getWorker().getNameKey();
        if (!discoverdAgvs.contains(agv)) {
          discoverdAgvs.add(agv);
          agvDispatchAndKeepCount++;
        }
      }
    }
    assertEquals("There should be " + inExpectedCount + " new AGVs dispatched", inExpectedCount, agvDispatchAndKeepCount);
  }

  /**
   * Hard Max Pm for the normal discharge use case
   *
   * @throws Exception
   */
  public void testDischargeHardMaxPm() throws Exception {

    // Scenario: cap 0 gives no dispatches; cap 2 gives two; cap 0 again still shows two; then one
    // kept AGV is loaded and laden-dispatched under cap 1; finally cap 2 allows a third AGV.
    ControlTestUtils.setAhtPoolName("AGVMAXPM");

    ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null,
        TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML,
        null, null, null, null,
        null, null);

    _dschList = testdataProvider.getVesselDischargeMoveList();
    _allMoveList = testdataProvider.getAllMoveList();
    completeDataSetup();
    startHibernateAtYard1111();
    try {
      // Set max PMs to 0 on all the PoWs
      setMaxPmForAllTesting(0L);
      // Pool assignment uses the pool of the first move's carry CHE, and also sets _agvPoolGkey
      // for runScheduler.
      assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
    } finally {
      endHibernate();
    }

    // 0 actions can happen here
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertNotNull(controlActions);

    // With the cap at 0 on every point of work, the test expects no counted action and no AGV.
    assertDispatchCount(0, controlActions);
    assertAgvDispatchAndKeepCount(0, controlActions);


    startHibernateAtYard1111();
    try {
      setMaxPmForAllTesting(2L);
    } finally {
      endHibernate();
    }

    controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(2, controlActions);
    assertAgvDispatchAndKeepCount(2, controlActions);

    startHibernateAtYard1111();
    try {
      setMaxPmForAllTesting(0L);
    } finally {
      endHibernate();
    }

    // After the cap drops back to 0, the test still expects the two earlier AGVs, so lowering the
    // cap is not expected to reduce the count of AGVs already dispatched.
    controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(2, controlActions);
    assertAgvDispatchAndKeepCount(2, controlActions);

    // Discharge this task to move beyond Arrive ITV

    int keepAgvIndex = 0;
    // The gkey locals are only assigned; keepAgvIndex records which discharge entry supplied the
    // matched AGV.
    WorkInstruction keepWi = null;
    Serializable keepWiGkey = 0;
    Serializable keepAgvGkey = 0L;
    startHibernateAtYard1111();
    try {
      for (IAhtControlAction controlAction : controlActions) {
        // Looks for a Keep action (read through the ACTION category of the type's structured form)
        // whose move name contains "TEST000".
        if (controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.ACTION).equals("Keep")) {
          if (controlAction.getMove().getNameKey().contains("TEST000")) {
            String matchAgv = controlAction.getWorker().getNameKey();
            // The WI is loaded by the move's gkey so that it can be changed in this session.
            keepWi =
                (WorkInstruction) _hibernateApi.load(WorkInstruction.class, controlAction.getMove()
                    .getGkey());
            keepWiGkey = controlAction.getMove().getMoveGkey();
            // Finds the discharge entry whose carry CHE short name equals the kept action's worker
            // name; if none matches, nothing is changed but the outer loop still stops at the
            // break below.
            for (int i = 0; i < _dschList.size(); i++) {
              if (_dschList.get(i).getCarryChe().getCheShortName().equals(matchAgv)) {
                Che carryChe = _dschList.get(i).getCarryChe();
                keepAgvIndex = i;
                // Places the WI on the AGV at the CENTER position with the door EAST, then lowers
                // the cap to 1, marks a laden dispatch as requested, sets actual sequence 1 and
                // moves the AGV's job step to TOROWTODROPCNTR.
                getControlDispatcher().correctWiOnItv(carryChe, keepWi,
                    CarryPositionEnum.CENTER, DoorDirectionEnum.EAST);
                setMaxPmForAllTesting(1L);
                keepWi.setLadenDispatchRequested(true);
                keepWi.updateWiActualSequence(1L);
                carryChe.setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
                // The flush writes these pending changes to the database before the dispatcher
                // runs, so any query it issues sees the prepared state.
                _hibernateApi.flush();
                // Attempt the laden dispatch
                getControlDispatcher().attemptLadenItvDispatch(_dschList.get(keepAgvIndex).getCarryChe());
                // The inner break stops after the first matching AGV; the outer break below ends
                // the search after the first matching Keep action.
                break;
              }
            }
            break;
          }
        }
      }
    } finally {
      endHibernate();
    }

    // With one AGV now laden-dispatched and the cap at 1, the test still expects the same two
    // counted actions and two AGVs.
    controlActions = runScheduler();
    assertNotNull(controlActions);
    assertDispatchCount(2, controlActions);
    assertAgvDispatchAndKeepCount(2, controlActions);
    // Raise the max PMs again

    startHibernateAtYard1111();
    try {
      setMaxPmForAllTesting(2L);
    } finally {
      endHibernate();
    }

    controlActions = runScheduler();
    assertNotNull(controlActions);

    // Raising the cap to 2 after the laden dispatch lets the third discharge move get an AGV:
    // three actions from three AGVs.
    assertDispatchCount(3, controlActions);
    assertAgvDispatchAndKeepCount(3, controlActions);
  }

  /**
   * Max PM Tests with the twin discahrges
   *
   * @throws Exception
   */
  public void testDischargeHardMaxPmTwins() throws Exception {

    // Mixes three single discharges with a twin discharge. The first single and the twin start
    // bypassed with broken-down CHEs, and are brought back one at a time while the cap rises.
    ControlTestUtils.setAhtPoolName("AGVMAXPM");

    ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null,
        TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML,
        null, null, null, null,
        TEST_TWIN_DISCH_XML, null);

    _dschList = testdataProvider.getVesselDischargeMoveList();
    _twinDschList = testdataProvider.getVesselDischargeTwinMoveList();
    _allMoveList = testdataProvider.getAllMoveList();
    completeDataSetup();

    startHibernateAtYard1111();
    try {
      // Bypassed WIs and OFFLINEBREAKDOWN CHEs take these moves out of the first solve, so only
      // two single discharges are left to count.
      _dschList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
      _dschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
      _twinDschList.get(0).getCarryWi1().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
      _twinDschList.get(0).getCarryWi2().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
      _twinDschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);

      // Set max PMs to 2 on all the PoWs
      setMaxPmForAllTesting(2L);
      assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
    } finally {
      endHibernate();
    }

    // Cap 2 with two usable single moves: two actions, two AGVs.
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(2, controlActions);
    assertAgvDispatchAndKeepCount(2, controlActions);

    startHibernateAtYard1111();
    try {
      _twinDschList.get(0).getCarryWi1().updateWiSuspendState(WiSuspendStateEnum.NONE);
      _twinDschList.get(0).getCarryWi2().updateWiSuspendState(WiSuspendStateEnum.NONE);
      // The twin is brought back to NONE/WORKING and the cap rises to 3. The test expects 2 + 2 =
      // 4 actions, because the twin's two WIs share one AGV, but only 2 + 1 = 3 AGVs.
      _twinDschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
      setMaxPmForAllTesting(3L);
    } finally {
      endHibernate();
    }

    controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(4, controlActions);
    assertAgvDispatchAndKeepCount(3, controlActions);

    startHibernateAtYard1111();
    try {
      _dschList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);
      _dschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
      setMaxPmForAllTesting(3L);
    } finally {
      endHibernate();
    }

    // The first single is back in play but the cap stays at 3, so the expected count stays at 4.
    controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(4, controlActions);

    startHibernateAtYard1111();
    try {
      _dschList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);
      _dschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
      setMaxPmForAllTesting(4L);
    } finally {
      endHibernate();
    }

    controlActions = runScheduler();
    assertNotNull(controlActions);

    // Cap 4 admits the restored single move: 5 actions from 4 AGVs.
    assertDispatchCount(5, controlActions);
    assertAgvDispatchAndKeepCount(4, controlActions);
    startHibernateAtYard1111();
    try {
      setMaxPmForAllTesting(0L);
    } finally {
      endHibernate();
    }

    controlActions = runScheduler();
    assertNotNull(controlActions);

    // Dropping the cap to 0 is expected to leave the 5 actions and 4 AGVs in place.
    assertDispatchCount(5, controlActions);
    assertAgvDispatchAndKeepCount(4, controlActions);
  }

  /**
   * Max PM Tests with the Loads and twin loads
   *
   * @throws Exception
   */
  public void testLoadsAndDischargeHardMaxPmTwins() throws Exception {

    // Two single loads, a twin load and a twin discharge. Caps are set on the two twin points of
    // work only, reached through WI1 of each twin.
    ControlTestUtils.setAhtPoolName("AGVMAXPM");
    ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
        TEST_TWO_LOADS_XML,
        null, null, null, null,
        TEST_TWIN_LOAD_XML,
        TEST_TWIN_DISCH_XML, null);

    _twinDschList = testdataProvider.getVesselDischargeTwinMoveList();
    _twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
    _loadList = testdataProvider.getVesselLoadMoveList();
    _allMoveList = testdataProvider.getAllMoveList();

    completeDataSetup();

    startHibernateAtYard1111();
    try {
      // Both twin points of work start at cap 0, and both single loads are bypassed with
      // broken-down CHEs, so nothing should be dispatched.
      setMaxPmForPowTesting(_twinDschList.get(0).getCarryWi1(), 0L);
      setMaxPmForPowTesting(_twinLoadList.get(0).getCarryWi1(), 0L);
      _loadList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
      _loadList.get(1).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

      _loadList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
      _loadList.get(1).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
      assignAgvPoolToPow(_twinDschList.get(0).getCarryChe().getChePool());
    } finally {
      endHibernate();
    }
    // Solved with both twin points of work capped at 0 and both single loads out of play; the test
    // expects no counted action.
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(0, controlActions);
    assertAgvDispatchAndKeepCount(0, controlActions);

    startHibernateAtYard1111();
    try {
      // Cap 1 on each twin point of work lets one AGV each: the test expects 4 actions (two per
      // twin) from 2 AGVs.
      setMaxPmForPowTesting(_twinDschList.get(0).getCarryWi1(), 1L);
      setMaxPmForPowTesting(_twinLoadList.get(0).getCarryWi1(), 1L);
    } finally {
      endHibernate();
    }
    controlActions = runScheduler();
    assertNotNull(controlActions);

    assertDispatchCount(4, controlActions);
    assertAgvDispatchAndKeepCount(2, controlActions);


    startHibernateAtYard1111();
    try {
      setMaxPmForPowTesting(_twinDschList.get(0).getCarryWi1(), 0L);
      // The twin discharge point of work goes back to cap 0, while the twin load's goes to 3 and
      // both single loads return.
      setMaxPmForPowTesting(_twinLoadList.get(0).getCarryWi1(), 3L);
      _loadList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);
      _loadList.get(1).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.NONE);

      _loadList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
      _loadList.get(1).getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
    } finally {
      endHibernate();
    }
    controlActions = runScheduler();
    assertNotNull(controlActions);
    // The test expects 6 actions from 4 AGVs: the two twins add two actions each and the two
    // single loads one each.
    assertDispatchCount(6, controlActions);
    assertAgvDispatchAndKeepCount(4, controlActions);
  }

  public void testMultipleSingleLoadAgvsNotYetDispatchedToReceive() {
    // This test and the load tests below use BasicLoadTestDataProvider's own pool assignment and
    // cap setter; the class's move lists stay empty, so _agvPoolGkey is set directly from the
    // pool.
    ControlTestUtils.setAhtPoolName("AGVVESSEL");
    //[MAXPM RELATED TEST] This test case verifies AGV-per-Qc constraint when two AGVs are told to go to same QC locations.
    BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_THREE_MOVES_XML);

    startHibernateAtYard1111();
    try {
      // The pool comes from the first move's carry CHE; its key is stored before the first solve
      // because runScheduler reads it.
      ChePool pool = testDataProvider.getAllMoveList().get(0).getCarryChe().getChePool();
      _agvPoolGkey = pool.getPoolGkey();
      assertNotNull(pool);
      testDataProvider.assignAgvPoolToPow(pool);
    } finally {
      endHibernate();
    }

    completeDataSetup();

    String qcLocation = testDataProvider.getVesselLoadMoveList().get(0).getLocSlotQcTz();
    // Both AGVs are placed at the QC location of the first load move, so they compete for the same
    // point of work.
    testDataProvider.moveAgvTo("AGV01", qcLocation);
    testDataProvider.moveAgvTo("AGV02", qcLocation);
    // Cap 1 gives one counted action; cap 2 gives two; dropping to 0 afterwards still gives two.
    testDataProvider.setMaxPmForAllPows(1L);
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertDispatchCount(1, controlActions);

    testDataProvider.setMaxPmForAllPows(2L);
    Collection<IAhtControlAction> controlActions1 = runScheduler();
    assertDispatchCount(2, controlActions1);
    testDataProvider.setMaxPmForAllPows(0L);
    Collection<IAhtControlAction> controlActions2 = runScheduler();
    assertDispatchCount(2, controlActions2);
  }

  /**
   * Same setup with two load moves, but the first move's AGV is dispatched, arrives at the ASC and
   * has its container loaded before any solve runs.
   */
  public void testMultipleLoadOneAgvLoaded() throws BizViolation {
    ControlTestUtils.setAhtPoolName("AGVVESSEL");

    //[MAXPM RELATED TEST] This test case verifies AGV-per-Qc constraint when one AGV is loaded
    // and is told to go to same QC location where another container is present on the ASC and AGV.
    BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_TWO_MOVES_XML);

    startHibernateAtYard1111();
    try {
      ChePool pool = testDataProvider.getAllMoveList().get(0).getCarryChe().getChePool();
      _agvPoolGkey = pool.getPoolGkey();
      assertNotNull(pool);
      testDataProvider.assignAgvPoolToPow(pool);
    } finally {
      endHibernate();
    }

    completeDataSetup();

    String qcLocation = testDataProvider.getVesselLoadMoveList().get(0).getLocSlotQcTz();
    testDataProvider.moveAgvTo("AGV01", qcLocation);
    testDataProvider.moveAgvTo("AGV02", qcLocation);
    startHibernateAtYard1111();
    try {
      BaseSingleCntrMoveTestData testData = testDataProvider.getAllMoveList().get(0);
      // Steps in the order the provider needs: dispatch the WI to get a work assignment, arrive at
      // the ASC, then complete the load onto the AGV.
      WorkAssignment carryWa = testData.dispatchCarryWi();
      testData.arriveAgvAtAscToLoad(carryWa);
      testData.completeAscLoadContainerOnAgv(carryWa);
    } finally {
      endHibernate();
    }
    // With one AGV already carrying its container, the test expects no counted action at caps 1
    // and 0, and one at cap 2.
    testDataProvider.setMaxPmForAllPows(1L);
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertDispatchCount(0, controlActions);

    testDataProvider.setMaxPmForAllPows(0L);
    Collection<IAhtControlAction> controlActions1 = runScheduler();
    assertDispatchCount(0, controlActions1);
    testDataProvider.setMaxPmForAllPows(2L);
    Collection<IAhtControlAction> controlActions2 = runScheduler();
    assertDispatchCount(1, controlActions2);
  }

  /**
   * Extends the loaded-AGV case: the loaded AGV is also laden-dispatched toward the QC before the
   * solves run.
   */
  public void testMultipleLoadOneAgvDelivering() throws Exception {
    ControlTestUtils.setAhtPoolName("AGVVESSEL");

    //[MAXPM RELATED TEST] This test case verifies AGV-per-Qc constraint when one AGV is loaded
    // and is told to go to same QC location where another container is
    // present on the ASC and AGV and another one is delivering
    BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_TWO_MOVES_XML);

    startHibernateAtYard1111();
    try {
      ChePool pool = testDataProvider.getAllMoveList().get(0).getCarryChe().getChePool();
      _agvPoolGkey = pool.getPoolGkey();
      assertNotNull(pool);
      testDataProvider.assignAgvPoolToPow(pool);
      // Switches the move time source for this user context to EMT before any move times are
      // computed.
      MoveTimeTestUtils.setMoveTimeSourceToEmt(ContextHelper.getThreadUserContext());
    } finally {
      endHibernate();
    }

    completeDataSetup();

    String qcLocation = testDataProvider.getVesselLoadMoveList().get(0).getLocSlotQcTz();
    testDataProvider.moveAgvTo("AGV01", qcLocation);
    testDataProvider.moveAgvTo("AGV02", qcLocation);

    startHibernateAtYard1111();
    try {
      BaseSingleCntrMoveTestData testData = testDataProvider.getAllMoveList().get(0);
      WorkAssignment carryWa = testData.dispatchCarryWi();
      testData.arriveAgvAtAscToLoad(carryWa);
      testData.completeAscLoadContainerOnAgv(carryWa);
    } finally {
      endHibernate();
    }

    startHibernateAtYard1111();
    try {
      // The laden dispatch must return a new work assignment, or the test fails here before any
      // solve.
      assertLadenItvDispatchYieldsNewWa(testDataProvider.getAllMoveList().get(0).getCarryChe());
    } finally {
      endHibernate();
    }

    // With one AGV now delivering, the test expects one counted action at cap 1, still one at cap
    // 0, and two at cap 2.
    testDataProvider.setMaxPmForAllPows(1L);
    Collection<IAhtControlAction> controlActions = runScheduler();

    assertDispatchCount(1, controlActions);
    testDataProvider.setMaxPmForAllPows(0L);
    Collection<IAhtControlAction> controlActions1 = runScheduler();
    assertDispatchCount(1, controlActions1);
    testDataProvider.setMaxPmForAllPows(2L);
    Collection<IAhtControlAction> controlActions2 = runScheduler();
    assertDispatchCount(2, controlActions2);
  }

  /**
   * Four load moves split across two QC locations: AGV01 and AGV02 wait at the location of move 0,
   * AGV03 and AGV04 at that of move 3.
   */
  public void testMultipleSingleLoadToDifferentQcAndAgvsNotYetDispatchedToReceive() {
    ControlTestUtils.setAhtPoolName("AGVVESSEL");
    //[MAXPM RELATED TEST] This test case verifies AGV-per-Qc constraint when two AGVs are available but some containers are assigned to different QC locations.
    BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_FOUR_MOVES_XML);

    startHibernateAtYard1111();
    try {
      ChePool pool = testDataProvider.getAllMoveList().get(0).getCarryChe().getChePool();
      _agvPoolGkey = pool.getPoolGkey();
      assertNotNull(pool);
      testDataProvider.assignAgvPoolToPow(pool);
    } finally {
      endHibernate();
    }
    completeDataSetup();

    String qcLocation1 = testDataProvider.getVesselLoadMoveList().get(0).getLocSlotQcTz();
    testDataProvider.moveAgvTo("AGV01", qcLocation1);
    testDataProvider.moveAgvTo("AGV02", qcLocation1);

    String qcLocation2 = testDataProvider.getVesselLoadMoveList().get(3).getLocSlotQcTz();
    testDataProvider.moveAgvTo("AGV03", qcLocation2);
    testDataProvider.moveAgvTo("AGV04", qcLocation2);

    // With cap 1 and two locations, the test expects two counted actions in total.
    testDataProvider.setMaxPmForAllPows(1L);
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertDispatchCount(2, controlActions);
  }

  /**
   * A single twin load from one block, with only AGV02 placed at the twin's first destination QC
   * transfer point.
   */
  public void testTwinLoadFromSameBlock() {
    ControlTestUtils.setAhtPoolName("AGVVESSEL");
    BasicLoadTestDataProvider testDataProvider = BasicLoadTestDataProvider.getVesselTwinLoadDataProvider(TEST_TWIN_LOAD_MOVES_FROM_SAME_BLOCK_XML);

    startHibernateAtYard1111();
    try {
      ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
      _agvPoolGkey = pool.getPoolGkey();
      assertNotNull(pool);
      testDataProvider.assignAgvPoolToPow(pool);
    } finally {
      endHibernate();
    }
    completeDataSetup();
    String qcLocation1 = testDataProvider.getVesselLoadTwinMoveList().get(0).getDest1QcTp();
    testDataProvider.moveAgvTo("AGV02", qcLocation1);

    testDataProvider.setMaxPmForAllPows(1L);
    Collection<IAhtControlAction> controlActions = runScheduler();
    // Cap 1 still yields two counted actions, one per container of the twin, but from one AGV.
    assertDispatchCount(2, controlActions);
    assertAgvDispatchAndKeepCount(1, controlActions);
  }

  /**
   * One single load plus a twin load. The twin's WIs get an estimated move time of now, and the
   * single load gets a time 120 seconds later.
   */
  public void testTwinLoadAndSingleLoad() {
    ControlTestUtils.setAhtPoolName("AGVVESSEL");
    BasicLoadTestDataProvider testDataProvider = new BasicLoadTestDataProvider(TEST_LOAD_DATA_SINGLE_MOVE_XML, null, TEST_TWIN_LOAD_MOVES_FROM_SAME_BLOCK_XML);
    completeDataSetup();

    startHibernateAtYard1111();
    try {
      ChePool pool = testDataProvider.getAllTwinMoveList().get(0).getCarryChe().getChePool();
      _agvPoolGkey = pool.getPoolGkey();
      assertNotNull(pool);
      testDataProvider.assignAgvPoolToPow(pool);

      // The Calendar is read for the twin WIs first and only then advanced by 120 seconds, so the
      // two times differ by exactly 120 seconds.
      Calendar calendar = Calendar.getInstance();
      testDataProvider.getAllTwinMoveList().get(0).getCarryWi1().setEstimatedMoveTime(calendar.getTime());
      testDataProvider.getAllTwinMoveList().get(0).getCarryWi2().setEstimatedMoveTime(calendar.getTime());

      // Load should be delayed
      calendar.add(Calendar.SECOND, 120);
      testDataProvider.getVesselLoadMoveList().get(0).getCarryWi().setEstimatedMoveTime(calendar.getTime());

    } finally {
      endHibernate();
    }

    String qcLocation1 = testDataProvider.getVesselLoadTwinMoveList().get(0).getDest1QcTp();
    testDataProvider.moveAgvTo("AGV02", qcLocation1);
    testDataProvider.getVesselLoadMoveList().get(0).getLocSlotQcTz();
    testDataProvider.moveAgvTo("AGV01", qcLocation1);

    // With max PM 1 only one AGV gets dispatched
    testDataProvider.setMaxPmForAllPows(1L);
    // With cap 1 the twin, which is earlier, is expected to take the one AGV: two actions from one
    // AGV.
    Collection<IAhtControlAction> controlActions = runScheduler();
    assertDispatchCount(2, controlActions);
    assertAgvDispatchAndKeepCount(1, controlActions);


    // Now both the twin and the single
    testDataProvider.setMaxPmForAllPows(2L);
    Collection<IAhtControlAction> controlActions1 = runScheduler();
    // Cap 2 admits the single load as well: 3 actions from 2 AGVs; a later drop to 0 is expected
    // to keep those counts.
    assertDispatchCount(3, controlActions1);
    assertAgvDispatchAndKeepCount(2, controlActions1);

    testDataProvider.setMaxPmForAllPows(0L);
    Collection<IAhtControlAction> controlActions2 = runScheduler();
    assertDispatchCount(3, controlActions2);
    assertAgvDispatchAndKeepCount(2, controlActions2);
  }

  /**
   * Execute the configured problem ,with the test data previously loaded, and returns the control
   * actions returned by the execution framework.
   */
  protected Collection<IAhtControlAction> runScheduler() {
    // run the configured problem
    DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
    // Builds a fresh solve context on every call: the advanced scheduler type, push rate off, and
    // work queues not required to finish before the next starts.
    AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
    configProvider.setUsePushRate(false);
    configProvider.setCompleteCurrentWqBeforeStartingNext(false);
    // _agvPoolGkey must already be set by assignAgvPoolToPow or by the test, because the context
    // is scoped to that pool.
    solveContext.setChePoolGkey(_agvPoolGkey);
    solveContext.setConfigProviderOverride(configProvider);
    // run the configured problem
    ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 8 * 60 * 1000L);

    // A failed solve stops the test here, so the cast below only runs on a completion that did not
    // report failure.
    if (solveStatusEvent.isFailure()) {
      fail("Problem solver returned with a failed status");
    }

    // The cast relies on the problem definition naming IAgvSchedulerSolveCompletionEvent as its
    // solution class.
    IAgvSchedulerSolveCompletionEvent completionEvent =
        (IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

    return completionEvent.getControlActions();
  }

  /**
   * Load all the CPE extensions that form the test problem.
   */
  private void createProblemDefinition() {
    // Registers the four groovy files under TEST_PROBLEM_TYPE_ID, in the order solve strategy,
    // data provider, config provider and status handler, with the completion event interface's
    // name as the solution class.
    _optimizationTestExtensionManager.loadProblemDefinition(new File(SOLVE_STRATEGY_FILE),
        new File(DATA_PROVIDER_FILE),
        new File(CONFIG_PROVIDER_FILE),
        new File(SOLVE_STATUS_HANDLER_FILE),
        TEST_PROBLEM_TYPE_ID,
        getTestAgvProblemTypeSolutionClassPath(),
        null);
  }

  private String getTestAgvProblemTypeSolutionClassPath() {
    // The fully qualified interface name is what runScheduler later casts the completion event to.
    return IAgvSchedulerSolveCompletionEvent.class.getName();
  }

  /**
   * Delete the test problem definition.
   */
  private void deleteProblemDefinition() {
    // Any exception is logged instead of rethrown, so tearDown still reaches super.tearDown when
    // the definition cannot be deleted.
    try {
      _optimizationTestExtensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
    } catch (Exception e) {
      LOGGER.error("Probably System Seeded Extensions are being used, it is normal to see exceptions since those can not be deleted!");
    }
  }

  /**
   * Assign the agv pool to the pow
   *
   * @param inAgvPool
   */
  protected void assignAgvPoolToPow(ChePool inAgvPool) {
    // Each point of work, reached through a move's work queue, is given the pool as owner and
    // dispatch mode A4; every move here must resolve a point of work, because pow is used without
    // a null check.
    for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
      PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
      pow.setPointofworkOwnerPool(inAgvPool);
      pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }
    // Twin moves reach their point of work through WI1 only.
    for (BaseTwinCntrMoveTestData moveTestData : _twinDschList) {
      PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
      pow.setPointofworkOwnerPool(inAgvPool);
      pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    for (BaseTwinCntrMoveTestData moveTestData : _twinLoadList) {
      PointOfWork pow = moveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
      pow.setPointofworkOwnerPool(inAgvPool);
      pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    // The yard point of work is found or created through ControlTestUtils and given the same pool
    // and mode.
    PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
    ascPow.updatePointofworkOwnerPool(inAgvPool);
    ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    // Stores the pool key last, so runScheduler solves against the pool just assigned.
    _agvPoolGkey = inAgvPool.getPoolGkey();
  }

  /**
   * Call this method to complete the setup of test data. Override this in any test case where an
   * xml file is fed in as test data for a job not completely set up by that xml.
   */
  protected void completeDataSetup() {
  }

  /**
   * Assert that a laden ITV dispatch for the given ITV yields a new WA, then return that WA.
   *
   * @param inChe Che
   * @return WorkAssignment
   * @throws BizViolation
   */
  protected WorkAssignment assertLadenItvDispatchYieldsNewWa(Che inChe) throws BizViolation {
    // Tries a laden ITV dispatch for the CHE and fails the test if no work assignment comes back;
    // the new assignment is returned for further checks.
    WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(inChe);
    assertNotNull("dispatch by CheDispatcher", newWa);
    return newWa;
  }

  protected void createAgvModelConfigurationCodeExtension() {
    UserContext userContext = getTestUserContext();

    // The file contents are read into a string, logged at debug level, and stored as a LIBRARY
    // extension in the global scope, using the current test user context.
    String groovy = TestFileUtils.getFileContentsAsString(READ_CONFIGURATION_LIBRARY_FILE);
    LOGGER.debug(groovy);
    ExtensionTestUtils.createOrUpdateExtension(userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, READ_CONFIGURATION_LIBRARY_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
  }

}
