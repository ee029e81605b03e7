package com.talbero.control.portal.optimization.agv.advanced;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implement tests specific to behaviors of the Scheduler/Dispatcher when running with the simulated annealing approach
 *
 */
public class AgvPushRateSaTestSuite extends BasePushRateTestCase {

    /**
     * The load test indexes four moves from this file, and the discharge list from the next file
     * has three moves.
     */
    protected static final String TEST_LOAD_DATA_FOUR_MOVES_XML        = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesSameWq.xml";
    protected static final String TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML   = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMovesSameQc.xml";


	/**
	 * Construct an instance to run a yard model configuration test
	 * @param inTestName
	 */
	public AgvPushRateSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

    @Override
	protected void setUp() throws Exception {
		// The base setup runs first; push rate is then turned off for every test, so each test
		// enables it through its own configuration provider.
		super.setUp();
        // Set push rate off by default
        ControlTestUtils.setUseOfPushRateTime(getTestUserContextAtYrd1111(), false);

        // Specific model for push rate tests
        changeModelForYard1111(YARD_MODEL_CODE);
        //Turn on more verbose logging
        AgvTestUtils.setMoreVerboseLogging(true);
	}

	@Override
	protected void tearDown() throws Exception {
        //Turn off more verbose logging for rest of runtime
        AgvTestUtils.setMoreVerboseLogging(false);
		// Verbose logging is reset before base teardown so it does not stay on for later suites.
		super.tearDown();
	}

    @Override
    protected AhtSchedulerTypeEnum getSchedulerType() {
        return AhtSchedulerTypeEnum.AGV_ADVANCED;
    }

    @Override
    protected String getProblemSolutionDesc() {
        // This description is passed to every advanced scheduler run in this suite.
        return "Advanced AGV";
    }

    @Override
    protected IAhtProblemSnapshot initSnapshotFromSchedulerModelConfiguration() throws BizViolation {
        // Each test's problem snapshot is built from the advanced AGV model configuration.
        return AgvModelHelper.readAgvModelAdvancedConfiguration();
    }

    /**
     * After the pm and push rate has been set, allow for any additional test specific setup
     */
    @Override
    protected void completeDataSetup() {
        //Default is to do nothing extra
    }

    public void testDischargeListShortened() throws Exception {

        ControlTestUtils.setAhtPoolName("AGVMAXPM");

        // Different test data than default
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(  null ,
                                                                                    "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_TenMovesTwoQc.xml",
                                                                                    null, null, null,
                                                                                    null, null, null);
        _dschList = testdataProvider.getVesselDischargeMoveList();
        _allMoveList = testdataProvider.getAllMoveList();
        // At 20 seconds the push rate is tighter than the default, which limits how many moves can
        // be registered.
        long pushRate = 20L; // seconds
        sessionForYard1111().invokeRunnable(() -> {
            // Override the devault configured Power Push Move
            setMaxPmForAllTesting(10L);
            // And set a more restrictive time window...intended to reduce the number of moves registered
            setPushRateForAllTesting(pushRate);
            // The pool of the first move's carry CHE is the pool every test move is scheduled
            // against.
            assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
        }).throwIfError();
        // This runs only after the push rate is stored, using the same 20 second value the session
        // block applied.
        prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);


        sessionForYard1111().invokeRunnable(() -> {
            Collection<IAhtMove> registeredMoves  = null;
            // This is the same type that getSchedulerType() returns for this suite.
            AgvTestConfigurationProvider configProvider  = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
            configProvider.setUsePushRate(true);
            // A zero threshold keeps last quay access time from adding its own limit, so the move
            // count depends on push rate and period length alone.
            configProvider.setLastQuayAccessTimeThresholdInMinutes(0);
            // Short planned period durations
            configProvider.setPeriodDuration("Planned", "DSCH", 100);
            configProvider.setPeriodDuration("Planned", "LOAD", 100);
            configProvider.setPeriodDuration("Planned", "YARD", 100);
            registeredMoves = getRegisteredMoves(true, configProvider);
            assertNotNull(registeredMoves);
            // With a planned period of 100 for discharge, load and yard work, only 6 of the ten
            // discharge moves fall inside the planning horizon and get registered.
            assertEquals("There should be 6 moves registered", 6, registeredMoves.size());

            //With longer period durations all the moves are registered
            configProvider.setPeriodDuration("Planned", "DSCH", 500);
            configProvider.setPeriodDuration("Planned", "LOAD", 500);
            configProvider.setPeriodDuration("Planned", "YARD", 500);
            registeredMoves = getRegisteredMoves(true, configProvider);
            assertNotNull(registeredMoves);
            // The same provider is reused; raising each planned period to 500 widens the horizon
            // enough that all ten moves are registered.
            assertEquals("There should be 10 moves registered", 10, registeredMoves.size());

        }).throwIfError();

    }

    /**
     *  Perform a scheduler run to assign pool to all the moves in the work queue
     *
     * @throws Exception
     */
    public void testDischargeWqWithFewMovesSwitchingToLoad() throws Exception {

        ControlTestUtils.setAhtPoolName("AHTMAXPM");
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(  TEST_LOAD_DATA_FOUR_MOVES_XML ,
                                                                                        TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML,
                                                                                        null, null, null,
                                                                                        null, null, null);

        _dschList = testdataProvider.getVesselDischargeMoveList();
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        // A 30 second push rate is used here, longer than the 20 seconds in the shortened
        // discharge list test.
        long pushRate = 30L; // seconds

        // This hook runs after the test data is loaded and before the session sets the maximum PM
        // and push rate.
        completeDataSetup();


        sessionForYard1111().invokeRunnable(() -> {
            // Override the devault configured Power Push Move
            setMaxPmForAllTesting(10L);
            // And set a more restrictive time window...intended to reduce the number of moves registered
            setPushRateForAllTesting(pushRate);

            // Need to apply new time window to moves by acting on their work instruction owners (WorkQueue)
            WorkQueue dischWq = _dschList.get(1).getCarryWi().getWiWorkQueue();
            // Verify which moves are in the same WQ
            assertNotSame(dischWq, _dschList.get(0).getCarryWi().getWiWorkQueue());
            assertEquals(dischWq, _dschList.get(1).getCarryWi().getWiWorkQueue());
            assertEquals(dischWq, _dschList.get(2).getCarryWi().getWiWorkQueue());
            // Update order on one WQ, to avoid actual sorting happening
            dischWq.updateWqOrder(2D);

            // Need to apply new time window to moves by acting on their work instruction owners (WorkQueue)
            WorkQueue loadWq = _loadList.get(0).getCarryWi().getWiWorkQueue();
            // Update order on one WQ, to avoid actual sorting happening
            loadWq.updateWqOrder(3D);

            // All three work queues are put on the discharge queue's point of work so the
            // discharge and load queues compete for the same quay crane.
            PointOfWork pow = dischWq.getWqFirstRelatedShift().getWorkshiftOwnerPow();
            _dschList.get(0).getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().updateWorkshiftOwnerPow(pow);
            _loadList.get(0).getCarryWi().getWiWorkQueue().getWqFirstRelatedShift().updateWorkshiftOwnerPow(pow);

            assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

            // The CHEs carrying load moves 2 and 3 are broken down before the first scheduler run
            // and only repaired after the first dispatch.
            _loadList.get(2).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
            _loadList.get(3).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);


        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());

            configProvider.setUsePushRate(true);
            // While the discharge work queue is unfinished, the load work queue sharing its point
            // of work must wait, so load moves are expected to be deferred.
            configProvider.setCompleteCurrentWqBeforeStartingNext(true);

            ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(
                    getTestUserContextAtYrd1111(), _agvPoolGkey, getProblemSolutionDesc(), configProvider, null, null);

            // Later steps rely on the schedule from this run, so a failed solve stops the test
            // here.
            assertTrue("Scheduler execution failed.", solveStatusEvent.isSuccess());

        }).throwIfError();

        // Run the dispatcher to assign the 1st two moves to AGVs
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        // After the first dispatch only the first two discharge moves should be dispatched; the
        // third waits for the next scheduler run.
        sessionForYard1111().invokeRunnable(() -> {

            // Expected the unit should be dispatched to an AGV
            assertTrue("Expected the unit should be dispatched to an AGV", _dschList.get(0).getCarryWi().getWiEcStateItvDispatch());
            // Expected the unit should be dispatched to an AGV
            assertTrue("Expected the unit should be dispatched to an AGV", _dschList.get(1).getCarryWi().getWiEcStateItvDispatch());
            // 3rd move is not yet dispatched
            assertFalse("Expected the unit should be dispatched to an AGV", _dschList.get(2).getCarryWi().getWiEcStateItvDispatch());

            // Bring the broken down CHEs of the load moves back online (repair)
            _loadList.get(2).getCarryChe().setCheStatusEnum(CheStatusEnum.ONLINEREPAIR);
            _loadList.get(3).getCarryChe().setCheStatusEnum(CheStatusEnum.ONLINEREPAIR);
        }).throwIfError();

        // Run the scheduler to complete the dispatch of the discharge moves
        sessionForYard1111().invokeRunnable(() -> {
            AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());

            configProvider.setUsePushRate(true);
            configProvider.setCompleteCurrentWqBeforeStartingNext(true);

            ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(
                    getTestUserContextAtYrd1111(), _agvPoolGkey, getProblemSolutionDesc(), configProvider, null, null);


            // Validate the control actions
            final Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
            // Only Defer actions are checked here; if the scheduler returns no Defer action, this
            // loop asserts nothing.
            for (IAhtControlAction controlAction : controlActions) {
                if (controlAction.getControlActionType().isMatchingAll(Arrays.asList(new String[]{"Defer"}))) {
                    String nameKey = controlAction.getMove().getNameKey();
                    assertTrue("Expecting " + nameKey + " to be one of the deferred load moves",
                            nameKey.contains(_loadList.get(0).getUnitId()) || nameKey.contains(_loadList.get(1).getUnitId())
                            || nameKey.contains(_loadList.get(2).getUnitId()) || nameKey.contains(_loadList.get(3).getUnitId()));
                }
            }


        }).throwIfError();

        // Run the dispatcher to assign the last move to AGV
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        // Once the second scheduler run and dispatch have finished, all three discharge moves must
        // be dispatched.
        sessionForYard1111().invokeRunnable(() -> {

            // Expected the unit should be dispatched to an AGV
            assertTrue("Expected the unit should be dispatched to an AGV", _dschList.get(0).getCarryWi().getWiEcStateItvDispatch());
            // Expected the unit should be dispatched to an AGV
            assertTrue("Expected the unit should be dispatched to an AGV", _dschList.get(1).getCarryWi().getWiEcStateItvDispatch());
            // Expected the unit should be dispatched to an AGV
            assertTrue("Expected the unit should be dispatched to an AGV", _dschList.get(2).getCarryWi().getWiEcStateItvDispatch());

        }).throwIfError();

    }

	/**
	 * Simulate a push rate time offset case and validate the Scheduler registers moves correctly with push rate all enabled
	 *
	 * @throws Exception
	 */
    @Override
    public void testLoadPushRateWithLateSequencedContainerIsCarried() throws Exception {
        // This only re-runs the base test so it uses this suite's setup, yard model and advanced
        // scheduler type.
        super.testLoadPushRateWithLateSequencedContainerIsCarried();
    }

	/**
	 * logger object
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvPushRateSaTestSuite.class);
    /**
     * setUp switches yard 1111 to this model before each test.
     */
    protected static final String YARD_MODEL_CODE = "RUSHRT";

}
