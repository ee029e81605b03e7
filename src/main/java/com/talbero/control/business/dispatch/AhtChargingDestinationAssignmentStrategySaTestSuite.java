/*
 * Exercises the charging-destination assignment of the CHE dispatcher against a parking-decker
 * problem solution defined by three Groovy extension files. setUp builds yard test data, turns
 * battery dispatching on, switches event distribution off, activates that solution (creating it
 * once and keeping its key in a static field) and marks bin B001001 with the charging stack
 * status; tearDown switches battery dispatching and event distribution back and deactivates the
 * solution. Each test sets AGV energy state, charging flag and last known position inside a yard
 * session, runs one or more dispatch solves through runCheDispatchProblem, then asserts in a
 * separate session on the servicing work assignment, the servicing drive instruction's bin and the
 * pending moves. Set-up writes and assertions run in separate invokeRunnable calls, each followed
 * by throwIfError.
 */
package com.talbero.control.business.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BatteryStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.carina.diagnostic.persistence.performance.IQueryLoggingConfiguration;
import com.talbero.carina.diagnostic.persistence.performance.QueryLoggingConfigurationUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.parking.ParkingDeckerBaseTestCase;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.business.model.ProblemSolution;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtChargingDestinationAssignmentStrategySaTestSuite extends ParkingDeckerBaseTestCase {

  /**
   * Solve timeout in seconds; runCheDispatchProblem converts it with TimeUnit, so 1000 seconds
   * becomes 1,000,000 milliseconds. Protected so subclasses reuse the same limit.
   */
  protected static final long CHE_DISPATCH_TIMEOUT_IN_SECONDS = 1000L;
  /**
   * Status characters written verbatim into the stack status of every bin passed to
   * setStackStatusRackIsCharging; the expected destinations in the tests follow from which bins
   * carry this string.
   */
  private static final String STACK_STATUS_RACK_IS_CHARGING = "      R  C ";

  /**
   * Solution name handed to loadProblemDefinition together with the AGV_PARKING_DECKER problem
   * type.
   */
  private static final String TEST_PROBLEM_TYPE_SOLUTION = "AHT_CHARGING_DESTINATION_ASSIGNMENT_SOLUTION";
  /**
   * Path is relative, so java.io.File resolves it against the working directory of the test run.
   */
  private static final String CONFIG_PROVIDER_FILE =
          "testdata/groovy/agv/ParkingDeckerAhtChargingDestinationConfigProvider.groovy";

  /**
   * Solve strategy and data provider scripts loaded alongside the config provider; both relative
   * paths like the config file.
   */
  private static final String SOLVE_STRATEGY_FILE = "extension/system/parking/ParkingDeckerSolveStrategy.groovy";
  private static final String DATA_PROVIDER_FILE = "extension/system/parking/ParkingDeckerDataProvider.groovy";

  /**
   * Static, so the gkey survives across test instances: the solution is created only on the first
   * activation and later setUp/tearDown pairs just toggle its active flag.
   */
  private static Long _problemSolutionGkey = null;
  /**
   * Set in createOrActivateCutomParkingDeckerSolution and used by createProblemDefinition, so that
   * method must run first.
   */
  private OptimizationTestExtensionManager _optimizationTestExtensionManager;

  public AhtChargingDestinationAssignmentStrategySaTestSuite(@NotNull String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();

    // TRACE on the assignment strategy, the parking-decker data provider and the dispatcher gives
    // detailed output when an expected destination is not met.
    Logger.getLogger("com.talbero.extension.dispatch.auto.AhtChargingDestinationAssignmentStrategy").setLevel(Level.TRACE);
    Logger.getLogger("com.talbero.control.portal.optimization.parking.ParkingDeckerDataProvider").setLevel(Level.TRACE);
    Logger.getLogger("com.talbero.control.business.dispatch.ControlDispatcherPea").setLevel(Level.TRACE);
    // Enables slow-query logging with a 100 ms threshold and logs the resulting setting message.
    LOGGER.info(setSqlLogging(true));
    // Test data must exist before the battery-dispatching flag and the custom solution are set up
    // on top of it.
    createTestData("ABCD");
    // Turns on battery dispatching for the yard context; tearDown turns it off again.
    ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), true);
    // Event distribution is turned off here and back on in tearDown.
    EventBusTestUtils.setEventDistribution(false);
    createOrActivateCutomParkingDeckerSolution();

    // B001001 is marked as charging by default, which the tests with a default rack expect as
    // B001002 or B001001 destinations; tests may mark further bins.
    sessionForYard1111().invokeRunnable(() -> setStackStatusRackIsCharging("B001001")).throwIfError();
    // Clears the AGVs' last known positions so that each test starts from no position unless it
    // sets one.
    setAgvLastKnownPositionsToNull();

  }

  @Override
  protected void tearDown() throws Exception {
    super.tearDown();
    // Reverses the switches made in setUp so later suites see the default battery-dispatching and
    // event-distribution settings.
    ControlTestUtils.setUseOfCheDispatcherBatteryDispatching(getTestUserContextAtYrd1111(), false);
    EventBusTestUtils.setEventDistribution(true);
    // Only flips the active flag; the solution row and its static gkey stay for the next setUp.
    deactivateCustomParkingDeckerSolution();
    // Disables query logging; the 100 ms threshold is set again regardless.
    LOGGER.info(setSqlLogging(false));
  }

  /**
   * Loads the three Groovy scripts as a parking-decker problem definition and returns the created
   * ProblemSolution, whose gkey handleCustomParkingDeckerSolution caches.
   */
  private ProblemSolution createProblemDefinition() {
    return _optimizationTestExtensionManager.loadProblemDefinition(
            new File(SOLVE_STRATEGY_FILE),
            new File(DATA_PROVIDER_FILE),
            new File(CONFIG_PROVIDER_FILE),
            null,
            ControlProblemTypeEnum.AGV_PARKING_DECKER.getId(),
            TEST_PROBLEM_TYPE_SOLUTION,
            null);
  }

  private void createOrActivateCutomParkingDeckerSolution() {
    // A throwaway OptimizationBaseTestCase is built only to obtain an extension manager for the
    // Cpx11 user context.
    final OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
    _optimizationTestExtensionManager =
            optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
    // Creates the solution on the first run, otherwise marks the existing one active.
    handleCustomParkingDeckerSolution(true);
  }

  private void deactivateCustomParkingDeckerSolution() {
    handleCustomParkingDeckerSolution(false);
  }

  /**
   * Three cases: no cached gkey and activating creates the solution; a cached gkey loads it and
   * sets the active flag to inActivate; no cached gkey and deactivating does nothing.
   */
  private void handleCustomParkingDeckerSolution(boolean inActivate) {
    if (_problemSolutionGkey == null && inActivate) {
      _problemSolutionGkey = createProblemDefinition().getSolutionGkey();
    } else if (_problemSolutionGkey != null) {
      sessionForYard1111().invokeRunnable(() ->
      {
        // Loaded inside the yard session so the flag change is made on a session-bound entity.
        ProblemSolution ps = (ProblemSolution) Roastery.getHibernateApi().load(ProblemSolution.class, _problemSolutionGkey);
        ps.setSolutionIsActive(inActivate);
      }).throwIfError();
    }
  }

  /**
   * Both AGVs green, so the dispatcher is expected to give the test AGV no work assignment at all.
   */
  public void testNothingToDispatchToBtp() throws Exception {
    setUp();
    // Set AGV0 and AGV1 to Green

    sessionForYard1111().invokeRunnable(() -> {
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.GREEN);
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.GREEN);
    }).throwIfError();
    setAgvLastKnownPositionsToNull();
    runCheDispatchProblem();

    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(getTestAgv());
      assertNull("Should not have been dispatched", wa);
    }).throwIfError();
  }

  /**
   * A red AGV with no known position should get a servicing work assignment whose drive
   * instruction ends at B001002, with only the default rack marked.
   */
  public void testDispatchRedAgvToAvailableBtp() throws Exception {
    // Set AGV0 to RED
    sessionForYard1111().invokeRunnable(() -> getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED)).throwIfError();
    setAgvLastKnownPositionsToNull();
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getTestAgv());
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), "B001002");
    }).throwIfError();
  }

  /**
   * Same expectation as the red case: a yellow AGV is also sent to B001002.
   */
  public void testDispatchYellowAgvToAvailableBtp() throws Exception {
    // Set AGV0 to YELLOW

    sessionForYard1111().invokeRunnable(() -> getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW)).throwIfError();
    setAgvLastKnownPositionsToNull();
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getTestAgv());
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), "B001002");
    }).throwIfError();
  }

  /**
   * With the AGV placed at B001003, the expected destination changes from B001002 to B001001.
   */
  public void testDispatchYellowAgvToSameLane() throws Exception {
    // Set AGV0 to YELLOW at B001003 in the same lane as the charging rack
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      getTestAgv().setCheIsCharging(false);
      // Position built in the thread's yard at bin B001003 with BASIC20 length; the same factory
      // call is used for every position in this suite.
      LocPosition initialTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001003", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(initialTpLoc);
    }).throwIfError();

    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getTestAgv());
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), "B001001");
    }).throwIfError();
  }

  /**
   * Placed at B002001, the AGV is still expected to get B001001 as destination.
   */
  public void testDispatchYellowAgvToSameBlock() throws Exception {
    // Set AGV0 to YELLOW in Deck B002
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      getTestAgv().setCheIsCharging(false);
      LocPosition initialTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B002001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(initialTpLoc);
    }).throwIfError();

    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getTestAgv());
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), "B001001");
    }).throwIfError();
  }


  /**
   * A yellow AGV already charging at B001001 gets no order at first; a unit move into B001001 must
   * then give it a pending move.
   */
  public void testYellowAgvEvictionDueToProductiveMove() throws Exception {
    // Set AGV0 to YELLOW and charging at B001001
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      setStackStatusRackIsCharging("C001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      LocPosition chargingTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc);
      getTestAgv().setCheIsCharging(true);
    }).throwIfError();


    // First cycle: no servicing instruction and no pending moves while nothing competes for the
    // spot.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertFalse("Yellow Charging AGV should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
    }).throwIfError();

    // Creates a work instruction moving a unit from BS0011.1 into B001001, the bin the charging
    // AGV occupies.
    createWiFromSlotToSlotForUnit("BS0011.1", "B001001", "TESTCHRGBD1");

    // After this cycle the charging AGV must have a pending move.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() ->
            assertTrue("Yellow Charging AGV should have pending eviction move", ahtHasPendingMoves(getTestAgv())))
            .throwIfError();

    // A further cycle must keep that pending move rather than drop it.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() ->
            assertTrue("Yellow Charging AGV should have pending eviction move", ahtHasPendingMoves(getTestAgv())))
            .throwIfError();
  }

  /**
   * A red AGV with a servicing instruction to B001001 must make the yellow charging AGV there get
   * a pending move.
   */
  public void testYellowAgvEvictionDueToRedAgv() throws Exception {
    // Set AGV0 to YELLOW and charging
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      setStackStatusRackIsCharging("C001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      getTestAgv().setCheIsCharging(true);
    }).throwIfError();


    // Baseline cycle with the yellow AGV charging and no competing demand.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertFalse("Yellow Charging AGV should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // RED AGV gets a servicing move to the yellow AGV's charging spot
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
      getOtherAgv().setCheIsCharging(false);
      LocPosition chargingTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001001", null, EquipBasicLengthEnum.BASIC20, true);
      // The test AGV is the one placed at B001001, the destination of the red AGV's instruction
      // built next.
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc);

      // Built with ITV_SERVICING purpose and UNKNOWN status, the same pair
      // assertDispatchChargingOrder expects from a dispatcher-created charging order.
      WorkAssignment wi = WorkAssignment.create(getOtherAgv(), WaStatusEnum.UNKNOWN, WaMovePurposeEnum.ITV_SERVICING);

      DriveInstruction di = new DriveInstruction(chargingTpLoc,DriveInstructionTypeEnum.SERVICING);
      // Linking the drive instruction to the assignment ties the B001001 destination to the red
      // AGV; only the instruction is saved explicitly.
      di.setDiWorkAssignment(wi);
      HibernateApi.getInstance().save(di);

    }).throwIfError();

    runCheDispatchProblem();

    sessionForYard1111().invokeRunnable(() ->
            assertTrue("Yellow Charging AGV should have pending eviction move", ahtHasPendingMoves(getTestAgv())))
            .throwIfError();

  }

  /**
   * Same as the productive-move eviction test, but the unit move targets B001003 instead of the
   * occupied B001001; the charging AGV must still get a pending move, over two cycles.
   */
  public void testYellowAgvEvictionDueToProductiveMoveInSameLane() throws Exception {
    // Set AGV0 to YELLOW and charging at B001001
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      setStackStatusRackIsCharging("C001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      LocPosition chargingTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc);
      getTestAgv().setCheIsCharging(true);
    }).throwIfError();


    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertFalse("Yellow Charging AGV should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
    }).throwIfError();

    // Destination B001003 rather than the charging bin itself.
    createWiFromSlotToSlotForUnit("BS0011.1", "B001003", "TESTCHRGBD1");

    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertTrue("Yellow Charging AGV should have pending eviction move", ahtHasPendingMoves(getTestAgv()));
    })
            .throwIfError();
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertTrue("Yellow Charging AGV should have pending eviction move", ahtHasPendingMoves(getTestAgv()));
    })
            .throwIfError();
  }

  /**
   * A yellow AGV charging at B001001 holds the only marked rack; after the other AGV turns red,
   * the red one must get a charging order to B001001.
   */
  public void testRedTakesYellowAgvsSpot() throws Exception {
    // Yellow AGV0 is charging at B001001
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      getTestAgv().setCheIsCharging(true);
      LocPosition chargingTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc);
    }).throwIfError();

    // Baseline cycle: the charging yellow AGV gets no instruction and no pending move.
    runCheDispatchProblem();

    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertFalse("Yellow Charging AGV should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
    }).throwIfError();

    // set other AGV to a RED
    sessionForYard1111().invokeRunnable(() -> {
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
      getOtherAgv().setCheIsCharging(false);
    }).throwIfError();

    // Second cycle, after the other AGV turned red.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getOtherAgv());
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), "B001001");
    })
            .throwIfError();
  }

  /**
   * Same as the yellow case but the occupying AGV is green and not charging; the red AGV must
   * again get B001001.
   */
  public void testRedTakesGreenAgvsSpot() throws Exception {
    // Move AGV0 to 001001
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.GREEN);
      getTestAgv().setCheIsCharging(false);
      LocPosition chargingTpLoc =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc);
    }).throwIfError();

    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertFalse("Green AGV should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
    }).throwIfError();

    // set other AGV to a RED
    sessionForYard1111().invokeRunnable(() -> {
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
      getOtherAgv().setCheIsCharging(false);
    }).throwIfError();

    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getOtherAgv());
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), "B001001");
    })
            .throwIfError();
  }

  /**
   * Both AGVs charging, one red and one yellow; pending-dispatch receive assignments added for
   * both must be gone after the next cycle.
   */
  public void testNewPendingMovesForChargingAgvCancelled() throws Exception {
    // -- have RED and YELLOW charging
    // -- test dispatcher cycle
    // -- give both agv's pending moves and run check again
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      setStackStatusRackIsCharging("C001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      LocPosition chargingTpLoc1 =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "B001001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc1);
      LocPosition chargingTpLoc2 =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C001001", null, EquipBasicLengthEnum.BASIC20, true);
      getOtherAgv().setCheLastKnownLocPos(chargingTpLoc2);
      getTestAgv().setCheIsCharging(true);
      getOtherAgv().setCheIsCharging(true);

    }).throwIfError();

    // Checked before any dispatch cycle, so this confirms the starting state rather than
    // dispatcher output.
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);
    
      assertFalse("RED Charging AGV should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
      assertFalse("YELLOW Charging AGV should not have pending moves at test start", ahtHasPendingMoves(getOtherAgv()));
    })
            .throwIfError();

    runCheDispatchProblem();
    // no new moves should have been created for the charging Agvs
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);

      assertFalse("RED Charging AGV should not have pending moves after dispatcher cycle", ahtHasPendingMoves(getTestAgv()));
      assertFalse("YELLOW Charging AGV should not have pending moves after dispatcher cycle", ahtHasPendingMoves(getOtherAgv()));

    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      // PENDING_DISPATCH with ITV_RECEIVE stands in for work handed over from scheduling; both
      // AGVs get one.
      WorkAssignment wa = WorkAssignment.create(getTestAgv(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
      HibernateApi.getInstance().save(wa);
      wa = WorkAssignment.create(getOtherAgv(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
      HibernateApi.getInstance().save(wa);
    })
            .throwIfError();

    // Confirms ahtHasPendingMoves counts PENDING_DISPATCH assignments, so the later false results
    // show the cycle removed them.
    sessionForYard1111().invokeRunnable(() -> {
      assertTrue("RED Charging AGV should now have a pending move (as from scheduler)", ahtHasPendingMoves(getTestAgv()));
      assertTrue("YELLOW Charging AGV should now have a pending move (as from scheduler)", ahtHasPendingMoves(getOtherAgv()));

    })
            .throwIfError();

    // The cycle must leave both AGVs without servicing instructions and without pending moves.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);

      assertFalse("RED Charging AGV should not have pending moves after dispatcher cycle", ahtHasPendingMoves(getTestAgv()));
      assertFalse("YELLOW Charging AGV should not have pending moves after dispatcher cycle", ahtHasPendingMoves(getOtherAgv()));

    })
            .throwIfError();
  }

  /**
   * One yellow AGV at A001001 needs charging and has a pending receive move; the other yellow AGV
   * charges at C001001. A single cycle must give the first a charging order to B001001 and leave
   * the second alone.
   */
  public void testCancelAndChargingOrderOnSameDispCycle() throws Exception {
    // -- have other YELLOW charging and test YELLOW needs charging
    // -- give test agv a pending move
    // -- run dispatcher cycle and check again
    setAgvLastKnownPositionsToNull();
    sessionForYard1111().invokeRunnable(() -> {
      setStackStatusRackIsCharging("B001001");
      setStackStatusRackIsCharging("C001001");
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
      LocPosition chargingTpLoc1 =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "A001001", null, EquipBasicLengthEnum.BASIC20, true);
      getTestAgv().setCheLastKnownLocPos(chargingTpLoc1);
      LocPosition chargingTpLoc2 =
              LocPosition.createYardPosition(ContextHelper.getThreadYard(), "C001001", null, EquipBasicLengthEnum.BASIC20, true);
      getOtherAgv().setCheLastKnownLocPos(chargingTpLoc2);
      getTestAgv().setCheIsCharging(false);
      getOtherAgv().setCheIsCharging(true);

    }).throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);

      assertFalse("First YELLOW AGV (needs charging) should not have pending moves at test start", ahtHasPendingMoves(getTestAgv()));
      assertFalse("Second YELLOW AGV (is charging) should not have pending moves at test start", ahtHasPendingMoves(getOtherAgv()));
    })
            .throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      WorkAssignment wa = WorkAssignment.create(getTestAgv(), WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
      HibernateApi.getInstance().save(wa);
    })
            .throwIfError();

    sessionForYard1111().invokeRunnable(() -> {
      assertTrue("YELLOW is_charging AGV should now have a pending move (as from scheduler)", ahtHasPendingMoves(getTestAgv()));
      assertFalse("YELLOW needs charging AGV should not have a pending move (as from scheduler)", ahtHasPendingMoves(getOtherAgv()));

    })
            .throwIfError();

    // After this cycle the first AGV's active assignment must be the servicing order, which is why
    // its pending-move check is now true.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), "B001001");
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);
      assertDispatchChargingOrder(getTestAgv());

      assertTrue("First YELLOW AGV has active charging mvoe after dispatcher cycle", ahtHasPendingMoves(getTestAgv()));
      assertFalse("Second YELLOW AGV should not have pending moves after dispatcher cycle", ahtHasPendingMoves(getOtherAgv()));

    })
            .throwIfError();
  }

  /**
   * Two red AGVs differing only by energy level; see doEnergyLevelTest.
   */
  public void testRedAgvSortedByEnergyLevel() throws Exception {
    doEnergyLevelTest(BatteryStateEnum.RED);
  }

  /**
   * Same check with two yellow AGVs.
   */
  public void testYellowAgvSortedByEnergyLevel() throws Exception {
    doEnergyLevelTest(BatteryStateEnum.YELLOW);
  }

  /**
   * Red test AGV and yellow other AGV with one marked rack: red gets B001002, yellow waits, and
   * marking B003001 later gives yellow B003002.
   */
  public void testRedChargedBeforeYellow() throws Exception {
    // Red and yellow AGV, make sure the red gets 1st access to charging station
    sessionForYard1111().invokeRunnable(() -> {
      getTestAgv().setCheEnergyStateEnum(BatteryStateEnum.RED);
      getOtherAgv().setCheEnergyStateEnum(BatteryStateEnum.YELLOW);
    }).throwIfError();

    setAgvLastKnownPositionsToNull();
    runCheDispatchProblem();

    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getTestAgv());
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), "B001002");

      LOGGER.info("Yellow AGV shouldn't have any service order");
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);
    }).throwIfError();

    // A second cycle must still give the yellow AGV nothing while the only rack is taken.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      LOGGER.info("Yellow AGV shouldn't have any service order");
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), null);
    }).throwIfError();

    // Another charging rack becomes available for the yellow AGV
    sessionForYard1111().invokeRunnable(() -> setStackStatusRackIsCharging("B003001")).throwIfError();
    // With B003001 marked, the waiting yellow AGV must now be sent to B003002.
    runCheDispatchProblem();
    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getOtherAgv());
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), "B003002");
    }).throwIfError();
  }

  /**
   * Both AGVs get the same state and no position, so energy level is the only difference set here:
   * test AGV 75, other AGV 25. Expected outcome: the AGV at 25 gets the charging order to B001002
   * and the AGV at 75 gets no servicing instruction.
   */
  protected void doEnergyLevelTest(BatteryStateEnum inBatteryStateEnum) throws Exception {
    sessionForYard1111().invokeRunnable(() -> {
      getTestAgv().setCheLastKnownLocPos(null);
      getOtherAgv().setCheLastKnownLocPos(null);
      getTestAgv().setCheEnergyStateEnum(inBatteryStateEnum);
      getOtherAgv().setCheEnergyStateEnum(inBatteryStateEnum);
      getTestAgv().setCheEnergyLevel(75L);
      getOtherAgv().setCheEnergyLevel(25L);
    }).throwIfError();

    runCheDispatchProblem();

    sessionForYard1111().invokeRunnable(() -> {
      assertDispatchChargingOrder(getOtherAgv());
      assertExpectedChargingDestination(getOtherAgv().getCheGkey(), "B001002");
      assertExpectedChargingDestination(getTestAgv().getCheGkey(), null);
    }).throwIfError();
  }

  /**
   * Runs one CHE_DISPATCHER solve for the yard context with a test configuration provider, waiting
   * up to the suite timeout, and fails the test unless the solve succeeds and returns a
   * CheDispatchSolveCompletionEvent.
   */
  protected CheDispatchSolveCompletionEvent runCheDispatchProblem()
          throws Exception {
    // Run the Optimization PEA
    ISolveStatusEvent statusEvent =
            OptimizationTestUtils.runProblemSolver(getTestUserContextAtYrd1111(),
                    ControlProblemTypeEnum.CHE_DISPATCHER.getId(),
                    new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider()),
                    TimeUnit.SECONDS.toMillis(CHE_DISPATCH_TIMEOUT_IN_SECONDS));
    // Checked before reading the completion event, so a failed solve is reported as such.
    assertTrue("The Che Dispatch process failed to solve.", statusEvent.isSuccess());
    ISolveCompletionEvent completionEvent = statusEvent.getCompletionEvent();
    assertNotNull("The Che Dispatch problem should have returned a not-null solve completion event.", completionEvent);
    // The instanceof check guards the cast on the return line.
    assertTrue("The Che Dispatch problem should have returned a completion event of the right class instance.",
            completionEvent instanceof CheDispatchSolveCompletionEvent);
    return (CheDispatchSolveCompletionEvent) completionEvent;
  }

  /**
   * Must run inside a yard session; find-or-create means a bin with no status gets one, and
   * marking a bin twice just rewrites the same characters.
   */
  protected void setStackStatusRackIsCharging(String inBinName) {
    StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(getYardBinFromBinName(inBinName));
    assertNotNull(stackStatus);
    stackStatus.setStackstatusStatusChars(STACK_STATUS_RACK_IS_CHARGING);
  }

  /**
   * True when the finder returns any active assignment for the AGV, pending ones included; the
   * second argument is passed as null.
   */
  protected boolean ahtHasPendingMoves(Che inAht) {
    IControlFinder controlFinder = (IControlFinder) Roastery.getBean("controlFinder");
    return !controlFinder.findActiveWAsInclPendingForChe(inAht, null).isEmpty();
  }

  /**
   * The AGV's active assignment must exist, be ITV_SERVICING and still have status UNKNOWN.
   */
  protected void assertDispatchChargingOrder(Che inInCarryChe) throws BizViolation {
    WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inInCarryChe);
    assertNotNull(wa);
    assertEquals(WaMovePurposeEnum.ITV_SERVICING, wa.getWorkassignmentMovePurposeEnum());
    assertEquals(WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
  }

  /**
   * A null or empty name asserts there is no active SERVICING drive instruction for the CHE;
   * otherwise the first one found must end in the named bin. Example: ("B001002") passes when the
   * first instruction's position bin has the same gkey as bin B001002.
   */
  protected void assertExpectedChargingDestination(@NotNull Long inCheGkey, @Nullable String inDestinationName) {
    // Queries active drive instructions of type SERVICING only, for this single CHE gkey.
    List<DriveInstruction> diList =
            getControlFinder().findActiveDriveInstructions(new Serializable[]{inCheGkey}, Arrays.asList(DriveInstructionTypeEnum.SERVICING));
    //Determine whether we are looking for no DIs, or trying to verify a particular destination
    if (inDestinationName != null && !inDestinationName.isEmpty()) {
      AbstractBin expectedBin = getYardBinFromBinName(inDestinationName);
      assertNotNull(expectedBin);
      if (diList != null && !diList.isEmpty()) {
        //We hope there's only one DI for the given AHT, but if not, just verify one
        LOGGER.info("AHT destination " + expectedBin + " " + diList.get(0).getDiPosition());
        // Bins are compared by gkey rather than by name or object identity.
        assertEquals(expectedBin.getAbnGkey(), diList.get(0).getDiPosition().getPosBin().getAbnGkey());
      } else {
        //We were expecting a drive instructions, but didn't find one;  just fail.
        assertFalse("expected driving instruction but found none", true);
      }
    } else {
      //We expect no Servicing DIs for the given Che
      assertTrue("Found a Servicing instruction where none was expected", diList == null || diList.isEmpty());

    }
  }

  /**
   * Sets query logging on or off and always sets a 100 ms threshold, then reports the result.
   * Enabled gives "...setting:  enabled; threshold is 100 milliseconds."; disabled gives
   * "...setting:  not enabled; ...", both with two spaces after the colon.
   */
  protected String setSqlLogging(boolean inSetLoggingTo) {
    IQueryLoggingConfiguration configuration = QueryLoggingConfigurationUtils.getConfiguration();
    configuration.setLoggingEnabled(inSetLoggingTo);
    configuration.setThresholdInMillis(100L);
    return "AhtChargingDestinationAssignmentStrategySaTestSuite sql logging setting: " + (configuration.isLoggingEnabled() ? "" : " not")
            + " enabled; threshold is " + configuration.getThresholdInMillis() + " milliseconds.";
  }

  /**
   * Static and initialized when the class loads, so it is set before any instance method uses it
   * despite being declared last.
   */
  private static Logger LOGGER = Logger.getLogger(AhtChargingDestinationAssignmentStrategySaTestSuite.class);
}
