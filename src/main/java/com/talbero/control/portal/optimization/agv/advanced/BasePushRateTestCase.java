/*
 * Checks, against a real push-rate time generator, the crane estimated move times (EMTs) that the
 * AGV scheduler snapshot gives to vessel moves, and checks which moves the scheduler dispatches or
 * defers. Each test loads move fixtures from XML into the shared list fields and lets the subclass
 * finish its setup through completeDataSetup. In yard sessions it then sets maximum PMs, push rate
 * and pool ownership on the points of work, and runs the generator through
 * prepDataForPushRateOffsetTesting. Registered moves come from a snapshot built by the subclass
 * and fed to AhtZoneProvider, and assertCraneEmtForAllPows checks their order and spacing per
 * point of work. getSchedulerType decides which of two expected move counts a test asserts, so one
 * test body serves every scheduler type a subclass reports.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.util.concurrent.Futures;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtZoneProvider;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.model.ControlLoadDischargeTestUtils;
import com.talbero.control.business.pushrate.PushRateTimeGeneratorTestConfigProvider;
import com.talbero.control.business.pushrate.PushRateTimeTestUtils;
import com.talbero.control.business.pushrate.reader.PushRateTimeAdjustmentProvider;
import com.talbero.control.business.pushrate.reader.PushRateTimePowFinder;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAhtSchedulerConfigurationProvider;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.IProblemSolverBuilder;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The public void test methods here are inherited by each concrete subclass. A subclass supplies
 * only the scheduler type, the solution description, the snapshot builder and any extra data
 * setup, so the same scenarios run once per subclass.
 */
public abstract  class BasePushRateTestCase extends BaseMockEciControlTestCase {

	private static final String GROOVY_NAME = "extension/system/emt/PushrateTimeGenerator.groovy";
	/**
	 * Name under which createAgvModelConfigurationCodeExtension registers the Groovy
	 * configuration-reader library as a global extension.
	 */
	protected static final String READ_CONFIGURATION_LIBRARY_NAME = "AgvModelAdvancedConfigurationReader";
	protected static final String READ_CONFIGURATION_LIBRARY_FILE = "testdata/groovy/agv/AgvModelAdvancedConfigurationReaderD2B.groovy";
	/**
	 * Each fixture path goes into a fixed slot of ContainerMoveTestDataProvider, as the tests
	 * below use them. Load files go in the first argument, discharge files in the second, the
	 * inter-block file in the third, the twin load file in the sixth and the twin discharge file
	 * in the seventh.
	 */
	protected static final String TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMovesSameQc.xml";
	protected static final String TEST_TWIN_DISCH_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml";
	protected static final String TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoMoves.xml";

	protected static final String TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_TenMovesTwoQc.xml";
	protected static final String TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_tenLoadMovesTwoQc.xml";
	protected static final String TEST_INTERBLOCK_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMoveAltUnitId.xml";
	protected static final String TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
	protected static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";
	protected static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_QC01_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove_QC01.xml";
	protected static final String TEST_D2B_SCHEDULER_TWIN_LOAD_DATA_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTwinTestData.xml";
	protected static final String TEST_D2B_SCHEDULER_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffWqs.xml";
	protected static final String TEST_TWIN_LOADS_DIFF_WQ_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_fourLoadMovesTwoWqsSameQC01.xml";

	// common attributes
	protected List<BasicVesselLoadJobTestData> _loadList = new ArrayList<>();
	/**
	 * These lists and _loadList above start empty, and each test reassigns the ones its fixture
	 * fills. Helpers such as assignAgvPoolToPow, setMaxPmForAllTesting and getRegisteredMoves read
	 * them, so a test must fill them before calling those helpers. A list a test does not assign
	 * stays empty, and loops over it do nothing.
	 */
	protected List<BasicVesselTwinDschJobTestData> _twinDschList = new ArrayList<>();
	protected List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<>();
	protected List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<>();
	/**
	 * Holds every single-container move the provider returns, of any kind. getRegisteredMoves
	 * takes the AGV pool key from its first element and falls back to _allTwinMoveList only when
	 * this list is empty.
	 */
	protected List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
	/**
	 * The wildcard type lets it take the provider's twin list directly. Here it is only read:
	 * getRegisteredMoves uses it for the pool key and tests pass it to
	 * prepDataForPushRateOffsetTesting.
	 */
	protected List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<>();

	protected static final String TEST_PROBLEM_TYPE_ID = "AGV_MAX_PM_TEST";
	/**
	 * Static and non-final, so it can be reassigned. setUp reads it on each run to switch the yard
	 * model.
	 */
	protected static String YARD_MODEL_CODE = "BASEPRTST";
	protected final AgvTasks _agvTasks = new AgvTasks();


	private static final Logger LOGGER = Logger.getLogger(BasePushRateTestCase.class);

	public BasePushRateTestCase(@NotNull final String inTestName) {
		super(inTestName);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws Exception
	 */
	@Override
	protected void setUp() throws Exception {
		// The base setup runs first, then the yard model switch and the library registration. This
		// way every test builds its data against the switched model with the configuration reader
		// already in place.
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
		createAgvModelConfigurationCodeExtension();
		AgvTestUtils.setMoreVerboseLogging(true);
		// TRACE for the push-rate package is reset to INFO in tearDown. Without that reset the
		// verbose level would carry into later tests in the same run.
		LogUtils.setLogLevel("com.talbero.control.business.agv.pushrate", Level.TRACE);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws Exception
	 */
	@Override
	protected void tearDown() throws Exception {
		// Reverses the two logging changes of setUp before the base teardown, in the same order in
		// which setUp made them.
		AgvTestUtils.setMoreVerboseLogging(false);
		LogUtils.setLogLevel("com.talbero.control.business.agv.pushrate", Level.INFO);
		super.tearDown();
	}

	/**
	 * Tests compare the result with ASH_ADVANCED to pick between two expected move counts, and
	 * getConfigProvider passes it to AgvTestConfigurationProvider.
	 */
	protected abstract AhtSchedulerTypeEnum getSchedulerType();

	/**
	 * Passed as the description to ControlTestUtils.runAdvancedAgvScheduler in
	 * runSchedulerAndAssertDispatchAndDeferUnits.
	 */
	protected abstract String getProblemSolutionDesc();

	/**
	 * getRegisteredMoves casts the result to AhtProblemSnapshot, so an implementation must return
	 * that class or a subclass of it, or the cast throws ClassCastException.
	 */
	protected abstract IAhtProblemSnapshot initSnapshotFromSchedulerModelConfiguration() throws BizViolation;

	/**
	 * Called by each test after the move lists are assigned and before the first yard session, so
	 * an implementation can read the freshly loaded fixtures.
	 */
	protected abstract void completeDataSetup();

	/**
	 * Discharge-only scenario. After the generator has run with a push rate of 60 per hour, the
	 * moves on each point of work must be spaced 60,000 ms apart and follow WQ order and WI
	 * sequence. The advanced scheduler is expected to register 5 of the fixture's moves, other
	 * types all 10.
	 */
	public void testDischargePushRate() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// At 60 per hour, assertCraneEmtForAllPows expects (3600.0 / 60) * 1000 = 60,000 ms
		// between consecutive non-companion moves on one point of work.
		long pushRate = 60L;
		completeDataSetup();
		// Setup runs in its own session, before prepDataForPushRateOffsetTesting opens its own, so
		// the generator session sees the push rate, maximum PMs and pool that were set here.
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			// The same provider goes to getRegisteredMoves and to assertCraneEmtForAllPows, so the
			// tandem multiplier used in the check is the one the snapshot ran with.
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				// A BizViolation is turned into a test failure inside the lambda, because the
				// runnable cannot throw the checked exception.
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 5 moves registered", 5, registeredMoves.size());
			} else {
				assertEquals("There should be 10 moves registered", 10, registeredMoves.size());
			}
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();


	}

	// Common method for running the scheduler and checking which units are dispatched and deferred
	protected void runSchedulerAndAssertDispatchAndDeferUnits(AgvTestConfigurationProvider inConfigurationProvider,
															  String inDispatchUnitId, String inDeferUnitId) {
		// Uses _agvPoolGkey, which only assignAgvPoolToPow sets, so callers must assign the pool
		// before this runs. The result is cast to an AGV scheduler completion event to reach its
		// control actions.
		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey,
				getProblemSolutionDesc(), inConfigurationProvider, null, null);

		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		for (IAhtControlAction controlAction : controlActions) {
			// A Dispatch action must carry exactly the expected unit's name key, while a Defer
			// action only needs its name key to contain the expected id. Actions of other types
			// are skipped, and the loop does not itself require that either kind appears.
			if (controlAction.getControlActionType().isMatchingAll(Arrays.asList("Dispatch"))) {
				assertTrue("Expecting " + inDispatchUnitId + " to be dispatched but got " + controlAction.getMove().getNameKey() + " ",
						controlAction.getMove().getNameKey().equals(inDispatchUnitId));
			}
			if (controlAction.getControlActionType().isMatchingAll(Arrays.asList("Defer"))) {
				assertTrue("Expecting " + inDeferUnitId + " to be deferred", controlAction.getMove().getNameKey().contains(inDeferUnitId));
			}
		}
	}

	/**
	 * Load-only scenario: the first five load moves are already carried when the generator runs,
	 * and the remaining moves must still follow the 60,000 ms spacing and the WQ order. No move
	 * count is asserted.
	 */
	public void testLoadPushRate() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 60L;
		completeDataSetup();

		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			// Indexes 0 to 4, so the fixture must provide at least five load moves.
			for (int i = 0; i < 5; i++) {
				_loadList.get(i).getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			}
		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();
	}

	/**
	 * Discharge fixture plus one inter-block move. The advanced scheduler is expected to register
	 * 6 moves, other types 11, one more than the discharge-only test.
	 */
	public void testDischargePushRatePlusInterblock() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, TEST_INTERBLOCK_MOVE_XML, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

			// Clears the EMT of the inter-block move, so the move enters the snapshot without a
			// preset crane time.
			testdataProvider.getInterBlockMoveList().get(0).getCarryWi().setEstimatedMoveTime(null);
		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 6 moves registered", 6, registeredMoves.size());
			} else {
				assertEquals("There should be 11 moves registered", 11, registeredMoves.size());
			}
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();
	}

	/**
	 * Twin discharge scenario. Both halves of a twin must get the same crane EMT, which
	 * assertCraneEmtForAllPows checks through its companion map.
	 */
	public void testTwinDischargeYieldSameEmt() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, null, null, null, null, null, TEST_TWIN_DISCH_XML, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		// _allMoveList stays empty here, so setMaxPmForAllTesting and setPushRateForAllTesting
		// loop over nothing. The twin point of work gets its push rate from
		// prepDataForPushRateOffsetTesting instead.
		_allTwinMoveList = testdataProvider.getAllTwinMoveList();
		_twinDschList = testdataProvider.getVesselDischargeTwinMoveList();

		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			// assignAgvPoolToPow reaches the twin point of work through _twinDschList, because
			// _allMoveList is empty.
			assignAgvPoolToPow(_twinDschList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		// Passes null for the single-move list, so only the vessel twin moves are prepared.
		prepDataForPushRateOffsetTesting(null, pushRate, _allTwinMoveList);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();
	}

	/**
	 * Discharge WIs 2 and 3 are planned as a tandem and must share one Fetch crane EMT. With the
	 * advanced scheduler, neither tandem WI is expected among the registered moves.
	 */
	public void testTandemDischargesYieldSameEmt() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Filled inside the first session lambda and read in the second, so it is effectively
		// final and mutated only through its own methods.
		Set<Serializable> tandemSet = new HashSet<>();

		long pushRate = 60L;// 60JPH
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			//one tandem pair
			tandemSet.add(_dschList.get(2).getCarryWi().getWiGkey());
			tandemSet.add(_dschList.get(3).getCarryWi().getWiGkey());
			ControlLoadDischargeTestUtils.tandemPlans(_dschList.get(2).getCarryWi(), null,
					_dschList.get(3).getCarryWi(), null);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 5 moves registered", 5, registeredMoves.size());
			} else {
				assertEquals("There should be 10 moves registered", 10, registeredMoves.size());
			}
			Date firstTandemDate = null;
			int numberOfTandemMatches = 0;
			// Matches on getMoveGkey against WI gkeys. The first tandem move found sets the
			// reference Fetch time and every later one must equal it to the millisecond.
			for (IAhtMove move : registeredMoves) {
				if (tandemSet.contains(move.getMoveGkey())) {
					if (firstTandemDate == null) {
						firstTandemDate = move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch"));
					} else {
						assertEquals("The time for all tandems should be " + firstTandemDate, firstTandemDate.getTime(), move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime());
					}
					numberOfTandemMatches++;
				}
			}
			// For non-advanced schedulers both tandem WIs must appear. This rules out the case
			// where the time check passes because only one of them was registered.
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("Expected 0 tandems", 0, numberOfTandemMatches);
			} else {
				assertEquals("Expected 2 tandems", 2, numberOfTandemMatches);
			}

			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();

	}

	/**
	 * Same check as the tandem test for a quad made of discharge WIs 1 to 4. All four must share
	 * one Fetch EMT, or none may appear under the advanced scheduler.
	 */
	public void testQuadDischargesYieldSameEmt() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		Set<Serializable> tandemSet = new HashSet<>();

		long pushRate = 60L;// 60JPH
		//one quad
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			tandemSet.add(_dschList.get(1).getCarryWi().getWiGkey());
			tandemSet.add(_dschList.get(2).getCarryWi().getWiGkey());
			tandemSet.add(_dschList.get(3).getCarryWi().getWiGkey());
			tandemSet.add(_dschList.get(4).getCarryWi().getWiGkey());
			ControlLoadDischargeTestUtils.tandemPlans(_dschList.get(1).getCarryWi(), _dschList.get(2).getCarryWi(),
					_dschList.get(3).getCarryWi(), _dschList.get(4).getCarryWi());
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 5 moves registered", 5, registeredMoves.size());
			} else {
				assertEquals("There should be 10 moves registered", 10, registeredMoves.size());
			}
			Date firstTandemDate = null;
			int numberOfTandemMatches = 0;
			for (IAhtMove move : registeredMoves) {
				if (tandemSet.contains(move.getMoveGkey())) {
					if (firstTandemDate == null) {
						firstTandemDate = move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch"));
					} else {
						assertEquals("The time for all tandems should be " + firstTandemDate, firstTandemDate.getTime(), move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime());
					}
					numberOfTandemMatches++;
				}
			}
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("Expected 0 tandems", 0, numberOfTandemMatches);
			} else {
				assertEquals("Expected 4 tandems", 4, numberOfTandemMatches);
			}
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();
	}

	/**
	 * Push rate 0 is set on the point of work of the first discharge WI only. None of the first
	 * five discharge WIs may be registered, and for non-advanced types the other five remain.
	 */
	public void testZeroPushRateDischargesYieldNoMoves() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");

		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		completeDataSetup();
		final Set<Serializable> noMoveSet = new HashSet<>();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			// Only this point of work gets a push rate here, and setPushRateForAllTesting is not
			// called. The other points of work keep the push rate the fixture gave them, and no
			// generator run happens in this test.
			setPushRateForSinglePowTesting(_dschList.get(0).getCarryWi(), 0L);
			noMoveSet.add(_dschList.get(0).getCarryWi().getWiGkey());
			noMoveSet.add(_dschList.get(1).getCarryWi().getWiGkey());
			noMoveSet.add(_dschList.get(2).getCarryWi().getWiGkey());
			noMoveSet.add(_dschList.get(3).getCarryWi().getWiGkey());
			noMoveSet.add(_dschList.get(4).getCarryWi().getWiGkey());
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 4 moves registered", 4, registeredMoves.size());
			} else {
				assertEquals("There should be 0 moves registered", 5, registeredMoves.size());
			}
			// Every registered move is checked against the five excluded gkeys, whatever the total
			// count.
			for (IAhtMove move : registeredMoves) {
				assertFalse("Move should not have been created for " + move, noMoveSet.contains(move.getMoveGkey()));
			}
		}).throwIfError();

	}


	/**
	 * WIs 0 and 1 are carried past the crane with EMTs of 20 and 15 minutes ago, while WI 2 only
	 * has its AGV travelling to the QC. The snapshot must keep the first two crane times unchanged
	 * and recompute the third.
	 */
	public void testMovesNotInPlannedStateNotIncludedInUpdate() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");

		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(60L);
			try {
				// TimeUnit.MILLISECONDS.convert(20, MINUTES) is 1,200,000 ms, so the EMT is 20
				// minutes before the current ArgoUtils time.
				Date expectedMoveTime0 = new Date(ArgoUtils.timeNow().getTime() - TimeUnit.MILLISECONDS.convert(20L, TimeUnit.MINUTES));
				WorkAssignment dischargeReceiveWa0 = ControlTestUtils.findOrCreateWorkAssignment(_dschList.get(0).getCarryChe(), _dschList.get(0).getCarryWi());
				_dschList.get(0).getCarryWi().setEstimatedMoveTime(expectedMoveTime0);

				Date expectedMoveTime1 = new Date(ArgoUtils.timeNow().getTime() - TimeUnit.MILLISECONDS.convert(15L, TimeUnit.MINUTES));
				WorkAssignment dischargeReceiveWa1 = ControlTestUtils.findOrCreateWorkAssignment(_dschList.get(1).getCarryChe(), _dschList.get(1).getCarryWi());
				_dschList.get(1).getCarryWi().setEstimatedMoveTime(expectedMoveTime1);

				Date expectedMoveTime2 = new Date(ArgoUtils.timeNow().getTime() - TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES));
				ControlTestUtils.findOrCreateWorkAssignment(_dschList.get(2).getCarryChe(), _dschList.get(2).getCarryWi());
				_dschList.get(2).getCarryWi().setEstimatedMoveTime(expectedMoveTime2);

				// Each stage call feeds the next: travel to the QC, then the QC move that
				// initiateQcMove starts, then the AGV loaded on the work assignment created above.
				_dschList.get(0).processAgvTravelToQcToLoad();
				_dschList.get(0).completeQcMoveCtrFromVesselToAgvViaPlatform(_dschList.get(0).initiateQcMove());
				_dschList.get(0).completeAgvLoadedAtQc(dischargeReceiveWa0);

				_dschList.get(1).processAgvTravelToQcToLoad();
				_dschList.get(1).completeQcMoveCtrFromVesselToAgvViaPlatform(_dschList.get(1).initiateQcMove());
				_dschList.get(1).completeAgvLoadedAtQc(dischargeReceiveWa1);

				_dschList.get(2).processAgvTravelToQcToLoad();
				assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
				Collection<IAhtMove> registeredMoves = getRegisteredMoves(true, null);

				assertNotNull(registeredMoves);
				if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
					assertEquals("There should be 9 moves registered", 9, registeredMoves.size());
				} else {
					assertEquals("There should be 10 moves registered", 10, registeredMoves.size());
				}

				for (IAhtMove move : registeredMoves) {
					// Compares WI gkeys with move.getGkey(). assertCraneEmtForAllPows relies on
					// the same equality when it hydrates WIs from moves.
					if (_dschList.get(0).getCarryWi().getWiGkey().equals(move.getGkey())) {
						assertEquals("The crane move time should not have been altered for this move " + move, expectedMoveTime0.getTime(),
								move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime());
					} else if (_dschList.get(1).getCarryWi().getWiGkey().equals(move.getGkey())) {
						assertEquals("The crane move time should not have been altered for this move " + move, expectedMoveTime1.getTime(),
								move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime());
					} else if (_dschList.get(2).getCarryWi().getWiGkey().equals(move.getGkey())) {
						assertFalse("The crane move time should have been altered for this move " + move, expectedMoveTime2.getTime() == move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime());
					}
				}
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
		}).throwIfError();

	}

	/**
	 * Two discharges get preset EMTs diff apart. With the push rate on, the spacing check applies.
	 * With it off, for non-advanced types, the crane EMTs must keep the preset gap.
	 */
	public void testPushRateToggle() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 60L;
		// Integer arithmetic: 60 / 2 = 30, 3600 / 30 = 120, times 1000 gives 120,000 ms. A push
		// rate of 1 would make the divisor 0 and throw ArithmeticException.
		long diff = 3600L / (pushRate / 2L) * 1000L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			long currTime = System.currentTimeMillis();
			WorkInstruction wi1 = _allMoveList.get(0).getCarryWi();
			wi1.setEstimatedMoveTime(new Date(currTime));
			WorkInstruction wi2 = _allMoveList.get(1).getCarryWi();
			wi2.setEstimatedMoveTime(new Date(currTime + diff));
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			// getRegisteredMoves receives null and so builds its own push-rate provider. This
			// instance is used only for the tandem multiplier in assertCraneEmtForAllPows.
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 1 moves registered", 1, registeredMoves.size());
			} else {
				assertEquals("There should be 2 moves registered", 2, registeredMoves.size());
			}
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();

		// not needed for ASH_ADVANCED
		if (!AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
			sessionForYard1111().invokeRunnable(() -> {

				Collection<IAhtMove> registeredMoves = null;
				try {
					registeredMoves = getRegisteredMoves(false, null);
				} catch (BizViolation inBizViolation) {
					fail(inBizViolation.getMessage());
				}
				assertNotNull(registeredMoves);
				assertEquals("There should be 2 moves registered", 2, registeredMoves.size());
				// Uses the collection's iteration order, and Math.abs makes the check independent
				// of which move comes first.
				Iterator<IAhtMove> it = registeredMoves.iterator();
				Date emt1 = it.next().getEstimatedCraneMoveTime();
				Date emt2 = it.next().getEstimatedCraneMoveTime();
				assertEquals("Crane Emt difference not correct", diff, Math.abs(emt1.getTime() - emt2.getTime()));
			}).throwIfError();
		}
	}

	/**
	 * With a push rate of 5 per hour the spacing is 3600 / 5 * 1000 = 720,000 ms. Of the two
	 * discharge moves, only one is expected to be registered.
	 */
	public void testMoveCreationForEmtBeyondTimeHorizon() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");

		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TWO_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 5L;
		completeDataSetup();

		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 1 move registered", 1, registeredMoves.size());
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();


	}

	/**
	 * A discharge that is already dispatched and loaded on its AGV must keep the WI's stored EMT
	 * as its crane EMT, even after the generator has run.
	 */
	public void testAgvMoveEmtUpdateForDispatchedMoves() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 60L;
		completeDataSetup();

		sessionForYard1111().invokeRunnable(() -> {
			BasicVesselDschOnAgvJobTestData agvData = _dschList.get(0);
			WorkAssignment wa1 = null;
			try {
				// The WI is dispatched first, so the work assignment returned here can be
				// completed as loaded at the QC after the crane move to the ITV.
				wa1 = agvData.dispatchCarryWi();
				WorkAssignment fetchWa = agvData.initiateQcMove();
				agvData.completeQcMoveCtrFromVesselToItv(fetchWa, true);
				agvData.completeAgvLoadedAtQc(wa1);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);

		sessionForYard1111().invokeRunnable(() -> {
			// Pool ownership is assigned here, after the generator run, unlike most tests.
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 1 moves registered", 1, registeredMoves.size());
			WorkInstruction wi = _dschList.get(0).getCarryWi();
			IAhtMove moveNotInPlannedStage = registeredMoves.iterator().next();
			assertEquals("Move Crane emt is not correct", wi.getWiEstimatedMoveTime(), moveNotInPlannedStage.getEstimatedCraneMoveTime());
		}).throwIfError();

	}

	/**
	 * A single discharge WI in BYPASS state must yield no registered move.
	 */
	public void testAgvMoveEmtUpdateForBypassedWi() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 60L;
		completeDataSetup();

		sessionForYard1111().invokeRunnable(() -> {
			BaseSingleCntrMoveTestData agvData = _allMoveList.get(0);
			agvData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);

		sessionForYard1111().invokeRunnable(() -> {

			Collection<IAhtMove> registeredMoves = null;
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 0 moves registered", 0, registeredMoves.size());
		}).throwIfError();

	}

	/**
	 * Of three discharges the first two are bypassed. The one remaining move must take the point
	 * of work's last quay or rail access time as its crane EMT.
	 */
	public void testEmtWhenFirstFewWiAreBypassed() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_THREE_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			BaseSingleCntrMoveTestData agvData1 = _allMoveList.get(0);
			agvData1.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);
			BaseSingleCntrMoveTestData agvData2 = _allMoveList.get(1);
			agvData2.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);

		sessionForYard1111().invokeRunnable(() -> {
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 1 moves registered", 1, registeredMoves.size());
			WorkInstruction wi = _dschList.get(0).getCarryWi();
			IAhtMove move = registeredMoves.iterator().next();
			BaseSingleCntrMoveTestData agvData3 = _allMoveList.get(2);
			// setPushRateForAllTesting stamped this access time with the current time, and the
			// expected value is read back from the point of work of the third move.
			PointOfWork pow = PointOfWork.hydrate(agvData3.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkGkey());
			Date lastCraneAccessTime = pow.getPointofworkLastQuayOrRailAccess();

			assertEquals("Move Crane emt is not correct", lastCraneAccessTime, move.getEstimatedCraneMoveTime());
		}).throwIfError();


	}

	/**
	 * An inactive work queue yields no registered move. After it is reactivated and the generator
	 * runs again, its single move is registered.
	 */
	public void testEmtCalculationifWqInactive() throws BizViolation {

		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {

			WorkInstruction wi = _allMoveList.get(0).getCarryWi();
			WorkQueue wq = wi.getWiWorkQueue();
			wq.setActive(false);

			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);

		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 0 moves registered", 0, registeredMoves.size());
			WorkInstruction wi = _allMoveList.get(0).getCarryWi();
			WorkQueue wq = wi.getWiWorkQueue();
			// Reactivation happens inside the assertion session, and the generator runs again
			// before the next query, so the second query sees both the active WQ and a fresh
			// generator result.
			wq.setActive(true);

		}).throwIfError();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);

		sessionForYard1111().invokeRunnable(() -> {

			Collection<IAhtMove> registeredMoves = null;
			try {
				registeredMoves = getRegisteredMoves(true, null);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should be 1 moves registered", 1, registeredMoves.size());
		}).throwIfError();

	}

	/**
	 * Builds a provider for the subclass scheduler type, with the push-rate switch as given and a
	 * last-quay-access threshold of 10 minutes.
	 */
	protected IAhtSchedulerConfigurationProvider getConfigProvider(boolean inUsePushRate) {
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());
		configProvider.setUsePushRate(inUsePushRate);
		configProvider.setLastQuayAccessTimeThresholdInMinutes(10);
		return configProvider;
	}

	/**
	 * Builds the subclass snapshot, attaches the given provider or a fresh one from
	 * getConfigProvider, sets the AGV pool key from the first single or twin move, and returns
	 * what AhtZoneProvider registers for that snapshot. If both move lists are empty, no pool key
	 * is set.
	 */
	protected Collection<IAhtMove> getRegisteredMoves(boolean inUsePushRate, @Nullable IAhtSchedulerConfigurationProvider inConfigurationProvider) throws BizViolation {

		AhtProblemSnapshot snapshot = (AhtProblemSnapshot) initSnapshotFromSchedulerModelConfiguration();
		if (inConfigurationProvider != null) {
			snapshot.setConfigurationProvider(inConfigurationProvider);
		} else {
			snapshot.setConfigurationProvider(getConfigProvider(inUsePushRate));
		}
		assertNotNull("AhtProblemSnapshot is null", snapshot);
		if (!_allMoveList.isEmpty()) {
			snapshot.setAgvPoolKey(_allMoveList.get(0).getCarryChe().getChePool().getPoolGkey());
		} else if (!_allTwinMoveList.isEmpty()) {
			snapshot.setAgvPoolKey(_allTwinMoveList.get(0).getCarryChe().getChePool().getPoolGkey());
		}
		final AhtZoneProvider zoneProvider = new AhtZoneProvider();
		zoneProvider.provideAgvZones(snapshot);
		return zoneProvider.getRegisteredMoves();
	}

	/**
	 * Written by assignAgvPoolToPow and read by runSchedulerAndAssertDispatchAndDeferUnits.
	 */
	protected Serializable _agvPoolGkey;

	/**
	 * Gives the pool ownership of, and dispatch mode A4 on, the points of work of all single, twin
	 * discharge and twin load moves, plus the YARD point of work. It then records the pool gkey
	 * for the scheduler run.
	 */
	protected void assignAgvPoolToPow(ChePool inAgvPool) {
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
			PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(inAgvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		}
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
		//Assign pool to the yard POW
		PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
		ascPow.updatePointofworkOwnerPool(inAgvPool);
		ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
		_agvPoolGkey = inAgvPool.getPoolGkey();

	}

	/**
	 * Find the {@link IControlFinder} bean.
	 *
	 * @return the found instance.
	 */
	@NotNull
	public static IControlFinder getControlFinder() {
		// Looks up the bean registered as "controlFinder". The cast throws ClassCastException if
		// that bean is of another type.
		return (IControlFinder) Roastery.getBean("controlFinder");

	}

	@NotNull
	public static IAgvSchedulerDbHelper getDbHelper() {
		// Looks up the bean registered as "agvDbHelper" and casts it the same way.
		return (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");

	}

	/**
	 * Only points of work reached through vessel work queues get the maximum PM count. Their base
	 * push-rate offset is reset to 0 so the expected spacing depends only on the push rate.
	 */
	protected void setMaxPmForAllTesting(Long inMaxPm) {

		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
			WorkQueue wq = moveTestData.getCarryWi().getWiWorkQueue();
			if (LocTypeEnum.VESSEL.equals(wq.getWqPosLocType())) {
				PointOfWork pow = wq.getWqPowViaWorkShift();
				// A work queue with no point of work through its shift is skipped.
				if (pow != null) {
					if (LocTypeEnum.VESSEL.equals(wq.getWqPosLocType())) {
						pow.setPointofworkMaximumPms(inMaxPm);
						pow.setPointofworkBasePushrateOffset(0L);
					}
				}
			}
		}
	}

	/**
	 * Besides the push rate, stamps the last quay or rail access with the current time.
	 * testEmtWhenFirstFewWiAreBypassed expects this value back as a crane EMT.
	 */
	protected void setPushRateForAllTesting(Long inPushRate) {
		for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
			PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			if (pow != null) {
				pow.setPointofworkPushRate(inPushRate);
				pow.setPointofworkLastQuayOrRailAccess(ArgoUtils.timeNow());
			}
		}
	}

	/**
	 * Resolves the point of work of the WI's queue and delegates to the overload below, which
	 * ignores a null point of work.
	 */
	protected void setPushRateForSinglePowTesting(WorkInstruction inWi, Long inPushRate) {
		PointOfWork pow = inWi.getWiWorkQueue().getWqPowViaWorkShift();
		setPushRateForSinglePowTesting(pow, inPushRate);
	}

	protected void setPushRateForSinglePowTesting(PointOfWork inPow, Long inPushRate) {
		if (inPow != null) {
			inPow.setPointofworkPushRate(inPushRate);
			inPow.setPointofworkLastQuayOrRailAccess(ArgoUtils.timeNow());
		}
	}

	/**
	 * Groups moves by point of work, sorts each group by crane EMT then WI sequence, checks WQ
	 * order and WI sequence, then walks the group. A twin or tandem partner of an earlier move
	 * must equal that move's EMT. Every other move must equal the previous non-partner EMT plus
	 * its duration. An empty collection checks nothing.
	 */
	private void assertCraneEmtForAllPows(long inPushRate, IAhtSchedulerConfigurationProvider inConfigProvider,
										  Collection<IAhtMove> inRegisteredMoves) {

		// LinkedHashMultimap keeps point-of-work groups in first-seen order and drops a repeated
		// move under the same key.
		final Multimap<Long, IAhtMove> wqToCraneEmtMap = LinkedHashMultimap.create();
		final Map<Serializable, WorkInstruction> wiMap = new LinkedHashMap<>();
		sessionForYard1111().invokeRunnable(() -> {
			for (final IAhtMove move : inRegisteredMoves) {
				// Each move's gkey is taken as a WI gkey, so every registered move here must map
				// to a work instruction.
				WorkInstruction wi = WorkInstruction.hydrate(move.getGkey());
				// Debug output only. LOAD moves are logged with the Put stage and all others with
				// the Fetch stage.
				LOGGER.debug(wi.getWiUfv().getUfvUnit().getUnitId() + " wiSeq: " + wi.getWiSequence() + " wiEmt: " + wi.getWiEstimatedMoveTime() + " moveEmt " + move.getEstimatedCraneMoveTime("LOAD".equals(move.getMoveKind().getNameKey()) ? new AhtDriveStage("Put") : new AhtDriveStage("Fetch")));
				wiMap.put(wi.getWiGkey(), wi);
				wqToCraneEmtMap.put(wi.getWiWorkQueue().getWqPowViaWorkShift().getPointofworkGkey(), move);
			}

			// Ties on crane EMT, such as twin or tandem partners, are broken by WI sequence. A
			// move with a null EMT or a sequence-less WI would throw during the sort.
			Comparator<IAhtMove> ahtMoveComparator = Comparator.comparing((IAhtMove inMove) -> inMove.getEstimatedCraneMoveTime()).thenComparing(inMove -> wiMap.get(inMove.getGkey()).getWiSequence());
			final Map<Long, Collection<IAhtMove>> powMoveCraneEmtMap = wqToCraneEmtMap.asMap();
			for (Map.Entry<Long, Collection<IAhtMove>> entry : powMoveCraneEmtMap.entrySet()) {
				// per Pow check for each move's emt == previous emt + duration
				List<IAhtMove> movesInPow = new ArrayList<>(entry.getValue());
				movesInPow.sort(ahtMoveComparator);
				Date prevEmt = null;
				long prevDuration = 0;
				final Set<IAhtMove> pairedMoves = new HashSet<>();
				final Map<Serializable, Date> companionWiEmt = new HashMap<>();
				// Because the list is already sorted by EMT, this asserts that EMT order agrees
				// with WQ order and WI sequence.
				assertWiSequenceAndWqOrder(movesInPow, wiMap);
				for (IAhtMove move : movesInPow) {
					Date emt = move.getEstimatedCraneMoveTime();

					// A partner registered by an earlier move is checked against that move's EMT.
					// It leaves prevEmt and prevDuration unchanged, so the next move in the chain
					// is measured from the earlier move.
					if (companionWiEmt.containsKey(move.getGkey())) {
						pairedMoves.add(move);
						assertEquals("Emt of companion move is not correct", companionWiEmt.get(move.getGkey()), emt);
					} else {
						if (prevEmt != null) {
							// The first non-partner move in a group only sets the baseline, and
							// each later one must sit exactly prevDuration after it.
							assertEquals("Crane Emt difference is incorrect ", new Date(prevEmt.getTime() + prevDuration), emt);
						}
						WorkInstruction wi = wiMap.get(move.getGkey());
						WorkQueue wq = wi.getWiWorkQueue();
						Double wqOrder = wq.getWqOrder();
						WorkInstruction twin = wi.getTwinCompanion();
						// Records the twin's gkey with this move's EMT, so the twin is handled by
						// the partner branch when it comes up in the sorted list.
						if (twin != null) {
							companionWiEmt.put(twin.getWiGkey(), emt);
						}
						Set<WorkInstruction> tandemSet = wi.getOtherWorkInstructionsInTandemSet();
						if (!tandemSet.isEmpty()) {
							for (WorkInstruction tandemWi : tandemSet) {
								companionWiEmt.put(tandemWi.getWiGkey(), emt);
							}
						}

						prevEmt = emt;
						// Single moves take 3600 / rate seconds, for example 60,000 ms at 60 per
						// hour or 200,000 ms at 18 per hour. A tandem leader takes 3600 / (rate *
						// multiplier / 2) seconds, so at 60 per hour a multiplier of 2 gives
						// 60,000 ms for the whole set. Twins do not change the duration.
						prevDuration = tandemSet.isEmpty() ? (long) ((3600.0 / inPushRate) * 1000.0) : (long) (3600.0 / (inPushRate * inConfigProvider.getTandemPushRateMultiplier() / 2.0) * 1000.0);
					}

				}
			}
		}).throwIfError();
	}

	/**
	 * Walks adjacent pairs. Within the same WQ order the WI sequence must rise strictly; otherwise
	 * the earlier move's WQ order must be the lower one. For example, order 1.0 with sequence 5
	 * then sequence 7 passes, while order 2.0 followed by order 1.0 fails.
	 */
	private void assertWiSequenceAndWqOrder(List<IAhtMove> inMoves, Map<Serializable, WorkInstruction> inWiMap) {
		IAhtMove prevMove = null;
		for (IAhtMove move : inMoves) {
			LOGGER.debug(move.getNameKey());
			if (prevMove != null) {

				WorkInstruction wiPrev = inWiMap.get(prevMove.getGkey());
				WorkInstruction wiCurr = inWiMap.get(move.getGkey());

				WorkQueue wqPrev = wiPrev.getWiWorkQueue();
				WorkQueue wqCurr = wiCurr.getWiWorkQueue();

				// Unboxes both WQ orders, so a queue without an order throws NullPointerException
				// here.
				int wqOrderComp = Double.compare(wqPrev.getWqOrder(), wqCurr.getWqOrder());
				if (wqOrderComp == 0) {

					Long wiSeqPrev = inWiMap.get(prevMove.getGkey()).getWiSequence();
					Long wiSeqCurr = inWiMap.get(move.getGkey()).getWiSequence();
					assertTrue("moves are not in correct wi sequence", (wiSeqPrev.compareTo(wiSeqCurr) < 0));


				} else {
					assertTrue("moves are not in correct wq order sequence", wqOrderComp < 0);
				}

			}
			prevMove = move;
		}
	}

	/**
	 * Marks the WI's unit as needing power and updates its power status. Any exception is logged
	 * and swallowed, so a test carries on with the unit unmarked.
	 */
	protected void setReeferStatus(WorkInstruction inWi) {
		try {
			LOGGER.debug("Setting reefer status on " + inWi.describeWi());
			inWi.getWiUfv().getUfvUnit().updateRequiresPower(true);
			inWi.getWiUfv().getUfvUnit().updateOnPowerStatus(true, true, false);
		} catch (Exception e) {
			LOGGER.error("Failed setting reefer status");
		}
	}

	/**
	 * Load scenario at 18 per hour in which the first four moves of each QC, by WQ order then WI
	 * sequence, are made reefers. No move is expected to be registered.
	 */
	public void testLoadPushRateWithReefersUpFront() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 18L;
		completeDataSetup();
		// Here the generator runs before the setup session, so the push rate, pool and reefer
		// marks below are applied after it.
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			//first 4 moves of each QC are reefers
			//QC01
			_loadList.stream().filter(inData -> "QC01".equals(inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName())).sorted(_byWqOrder.thenComparing(_byWiSequence)).
					limit(4L).forEach(inData -> setReeferStatus(inData.getCarryWi()));

			//QC02
			_loadList.stream().filter(inData -> "QC02".equals(inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName())).sorted(_byWqOrder.thenComparing(_byWiSequence)).
					limit(4L).forEach(inData -> setReeferStatus(inData.getCarryWi()));

		}).throwIfError();
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}
			assertNotNull(registeredMoves);
			assertEquals("There should not be any registered moves", 0, registeredMoves.size());
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();
	}

	/**
	 * Takes one load move through a dispatch with both doors set to AFT, arrival and loading at
	 * the ASC, then a laden dispatch attempt. A BizViolation is only logged, while a failed
	 * isBeingCarried assertion still fails the test.
	 */
	Consumer<BaseSingleCntrMoveTestData> _loadAgvAtAsc = inData -> {

		try {
			inData.updateDoorDirections(DoorDirectionEnum.AFT, DoorDirectionEnum.AFT);
			WorkAssignment loadWa = inData.dispatchCarryWi();
			inData.arriveAgvAtAscToLoad(loadWa);
			inData.completeAgvLoadedAtAsc(loadWa);
			assertTrue("Unit should be carried ", inData.getCarryWi().isBeingCarried());
			getControlDispatcher().attemptLadenItvDispatch(inData.getCarryChe());
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getMessage());
		}
	};

	/**
	 * Load scenario at 16 per hour, with 225,000 ms between moves. QC01 moves after the first four
	 * are already carried, one fixed unit is carried underway, and all QC02 moves are bypassed.
	 * The advanced scheduler is expected to register 3 moves, other types 5.
	 */
	public void testLoadPushRateWithLateSequencedContainerIsCarried() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TEN_MOVES_XML, null, null, null, null, null, null, null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 16L;
		completeDataSetup();
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			//QC01
			_loadList.stream().filter(inData -> "QC01".equals(inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName())).sorted(_byWqOrder.thenComparing(_byWiSequence)).
					skip(4L).forEach(inData -> {
				_loadAgvAtAsc.accept(inData);
			});

			// Selects by primary equipment id instead of by position, so this WI is marked
			// underway whichever queue or sequence it has.
			_loadList.stream().filter(inData -> "TEST0000005".equals(inData.getCarryWi().getPrimaryEqId())).forEach(inData -> {
				inData.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
			});
			//QC02
			_loadList.stream().filter(inData -> "QC02".equals(inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName())).sorted(_byWqOrder.thenComparing(_byWiSequence)).
					forEach(inData -> {
						inData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

					});

		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 3 registered moves", 3, registeredMoves.size());
			} else {
				assertEquals("There should be 5 registered moves", 5, registeredMoves.size());
			}
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();
	}

	/**
	 * Compares by WQ order, and _byWiSequence breaks ties. Both unbox through compareTo, so a null
	 * order or sequence throws NullPointerException.
	 */
	Comparator<BaseSingleCntrMoveTestData> _byWqOrder = (inData1, inData2) -> inData1.getCarryWi().getWiWorkQueue().getWqOrder().compareTo(inData2.getCarryWi().getWiWorkQueue().getWqOrder());

	Comparator<BaseSingleCntrMoveTestData> _byWiSequence = (inData1, inData2) -> inData1.getCarryWi().getWiSequence().compareTo(inData2.getCarryWi().getWiSequence());

	/**
	 * Discharge WIs 8 and 9 are made a tandem and 9 is bypassed. Only WI 8 may appear, once, for
	 * either scheduler type, and the other moves must still be registered.
	 */
	public void testTandemDischargesNotExcludingMoveFromOtherWq() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		Set<Serializable> tandemSet = new HashSet<>();

		long pushRate = 60L;// 60JPH
		//one tandem
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			tandemSet.add(_dschList.get(8).getCarryWi().getWiGkey());
			tandemSet.add(_dschList.get(9).getCarryWi().getWiGkey());
			ControlLoadDischargeTestUtils.tandemPlans(_dschList.get(8).getCarryWi(), null,
					_dschList.get(9).getCarryWi(), null);
			_dschList.get(9).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 5 moves registered", 5, registeredMoves.size());
			} else {
				assertEquals("There should be 9 moves registered", 9, registeredMoves.size());
			}
			Date firstTandemDate = null;
			int numberOfTandemMatches = 0;
			for (IAhtMove move : registeredMoves) {
				if (tandemSet.contains(move.getMoveGkey())) {
					if (firstTandemDate == null) {
						firstTandemDate = move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch"));
					} else {
						assertEquals("The time for all tandems should be " + firstTandemDate, firstTandemDate.getTime(), move.getEstimatedCraneMoveTime(new AhtDriveStage("Fetch")).getTime());
					}
					numberOfTandemMatches++;
				}
			}
			assertEquals("Expected 1 tandems", 1, numberOfTandemMatches);
			assertCraneEmtForAllPows(pushRate, configProvider, registeredMoves);
		}).throwIfError();

	}

	/**
	 * Two twin load pairs in two work queues at 2 per hour, which gives 1,800,000 ms spacing. One
	 * half of the first pair is bypassed, and only one move is expected to be registered.
	 */
	public void testTwinLoadsFromDiffWqNotIncludedMovesAfterLimit() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_TWIN_LOADS_DIFF_WQ_XML, null, null, null, null, null, null, null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		_allTwinMoveList = testdataProvider.getAllTwinMoveList();

		Set<Serializable> tandemSet = new HashSet<>();
		long pushRate = 2L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			setMaxPmForAllTesting(10L);
			getDbHelper();
			setPushRateForAllTesting(pushRate);
			//first 2 are in the first wq
			WorkInstruction wi0 = _loadList.get(0).getCarryWi();
			WorkInstruction wi1 = _loadList.get(1).getCarryWi();
			// The WQ orders set here come before prepDataForPushRateOffsetTesting. That method
			// rewrites a queue's order from its name when the name has two or more consecutive
			// digits.
			wi0.getWiWorkQueue().updateWqOrder(1d);
			// Moves the second WI into the first one's queue before twinning, so each twin pair
			// shares one work queue.
			wi1.updateWiWorkQueue(wi0.getWiWorkQueue());
			ControlTestUtils.twinUpPlans(wi0, wi1);
			wi1.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

			//last 2 are in the second wq
			WorkInstruction wi2 = _loadList.get(2).getCarryWi();
			WorkInstruction wi3 = _loadList.get(3).getCarryWi();
			wi2.getWiWorkQueue().updateWqOrder(2d);
			wi3.updateWiWorkQueue(wi2.getWiWorkQueue());
			ControlTestUtils.twinUpPlans(wi2, wi3);

		}).throwIfError();

		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			assertEquals("There should be 1 move registered", 1, registeredMoves.size());
		}).throwIfError();
	}

	/**
	 * On QC01 the second and third moves, by WQ order then WI sequence, are replanned to an EQPC
	 * logical block position, and all QC02 moves are bypassed. The first two crane EMTs must be
	 * 180 seconds apart, and the 2nd and 3rd must be 60 seconds apart for non-advanced types.
	 */
	public void testDischargePushRateDeckedToEqpc() throws BizViolation {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_D2B_SCHEDULER_DISC_DATA_TEN_MOVES_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);

			//QC01 - two
			_dschList.stream().filter(inData -> "QC01".equals(inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName())).sorted(_byWqOrder.thenComparing(_byWiSequence)).
					skip(1L).limit(2L).forEach(inData -> {
				try {
					// A failed position lookup or update is only logged, so that WI keeps its
					// original position.
					inData.getCarryWi().updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.EQPC));
				} catch (BizViolation inBizViolation) {
					LOGGER.error(inBizViolation.getMessage());
				}
			});
			//QC02 - all
			_dschList.stream().filter(inData -> "QC02".equals(inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift().getPointofworkName())).sorted(_byWqOrder.thenComparing(_byWiSequence)).
					forEach(inData -> {
						inData.getCarryWi().updateWiSuspendState(WiSuspendStateEnum.BYPASS);

					});

		}).throwIfError();
		// Tolerance in milliseconds for the float assertions on EMT gaps below.
		Long epsilon = 100L;
		prepDataForPushRateOffsetTesting(_allMoveList, pushRate, null);
		sessionForYard1111().invokeRunnable(() -> {
			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			Collection<IAhtMove> registeredMoves = null;
			IAhtSchedulerConfigurationProvider configProvider = getConfigProvider(true);
			try {
				registeredMoves = getRegisteredMoves(true, configProvider);
			} catch (BizViolation inBizViolation) {
				fail(inBizViolation.getMessage());
			}

			assertNotNull(registeredMoves);
			if (AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("There should be 2 moves registered", 2, registeredMoves.size());
			} else {
				assertEquals("There should be 3 moves registered", 3, registeredMoves.size());
			}

			// Sorted by crane EMT so gaps are measured between consecutive moves whatever the
			// collection's order.
			List<IAhtMove> sortedMoveList = registeredMoves.stream().sorted(_byMoveEmt).collect(Collectors.toList());
			assertEquals("The emt between the first move and the second move should be 180 seconds",
					Math.abs(sortedMoveList.get(1).getEstimatedCraneMoveTime().getTime() - sortedMoveList.get(0).getEstimatedCraneMoveTime().getTime()), (float) 180 * 1000,
					(long) epsilon);
			if (!AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				assertEquals("The emt between the 2nd move and the 3rd move should be 60 seconds",
						Math.abs(sortedMoveList.get(2).getEstimatedCraneMoveTime().getTime() - sortedMoveList.get(1).getEstimatedCraneMoveTime().getTime()), (float) 60 * 1000,
						(long) epsilon);
			}
		}).throwIfError();

	}

	/**
	 * Orders moves by ascending crane EMT, and a null EMT throws during sorting.
	 */
	Comparator<IAhtMove> _byMoveEmt = Comparator.comparing(inMove -> inMove.getEstimatedCraneMoveTime());

	/**
	 * One discharge in WQ order 1 and one load in WQ order 2 on QC01, with the scheduler set to
	 * finish the current WQ before starting the next. The discharge unit must be dispatched and
	 * the load deferred.
	 */
	public void testDischargeSwitchingToLoad() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_QC01_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			if (!AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				// For non-advanced types, the discharge carrier is put into OFFLINEBREAKDOWN
				// status before the scheduler runs.
				_dschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
			}
			WorkQueue dischWq = _dschList.get(0).getCarryWi().getWiWorkQueue();
			dischWq.updateWqOrder(1d);
			WorkQueue loadWq = _loadList.get(0).getCarryWi().getWiWorkQueue();
			loadWq.updateWqOrder(2d);

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());
			configProvider.setUsePushRate(true);
			configProvider.setCompleteCurrentWqBeforeStartingNext(true);
			// Runs inside a session started after the setup session, so the scheduler sees the
			// changed WQ orders, the pool and the carrier status.
			runSchedulerAndAssertDispatchAndDeferUnits(configProvider, _dschList.get(0).getUnitId(), _loadList.get(0).getUnitId());
		}).throwIfError();

	}


	/**
	 * Same check as testDischargeSwitchingToLoad, with a twin load pair in the second work queue.
	 * The twin's unit id must match a Defer action by containment.
	 */
	public void testDischargeSwitchingToTwinLoad() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_QC01_XML, null, null, null, TEST_D2B_SCHEDULER_TWIN_LOAD_DATA_XML, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_twinLoadList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		_allTwinMoveList = testdataProvider.getAllTwinMoveList();
		long pushRate = 60L;
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			if (!AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				_dschList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
			}
			WorkQueue dischWq = _dschList.get(0).getCarryWi().getWiWorkQueue();
			dischWq.updateWqOrder(1d);
			WorkQueue loadWq = _twinLoadList.get(0).getCarryWi1().getWiWorkQueue();
			loadWq.updateWqOrder(2d);

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());
			configProvider.setUsePushRate(true);
			configProvider.setCompleteCurrentWqBeforeStartingNext(true);
			runSchedulerAndAssertDispatchAndDeferUnits(configProvider, _dschList.get(0).getUnitId(), _twinLoadList.get(0).getUnitId());
		}).throwIfError();
	}

	/**
	 * Reverse order to testDischargeSwitchingToLoad: the load is in WQ order 1 and the discharge
	 * in order 2. The discharge carrier starts at position P023, and the load must be dispatched
	 * and the discharge deferred.
	 */
	public void testLoadSwitchingToDischarge() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_ONE_MOVE_XML, TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_QC01_XML, null, null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 60L;
		String pbPositionName = "P023";
		completeDataSetup();
		sessionForYard1111().invokeRunnable(() -> {
			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			if (!AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				_loadList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
			}

			WorkQueue dischWq = _dschList.get(0).getCarryWi().getWiWorkQueue();
			dischWq.updateWqOrder(2d);
			WorkQueue loadWq = _loadList.get(0).getCarryWi().getWiWorkQueue();
			loadWq.updateWqOrder(1d);

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
			// Builds a yard position named P023 and places the discharge carrier there, which is
			// the start point for the mock drive time lookup below.
			LocPosition pbPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), pbPositionName, null, EquipBasicLengthEnum.BASIC20, true);
			_dschList.get(0).getCarryChe().setCheLastKnownLocPos(pbPos);
		}).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {
			MultiKeyMap driveTimes = new MultiKeyMap();
			// The mock drive time manager reads this table, keyed by start position and target
			// name. The first constructor argument is passed separately from the table.
			driveTimes.put(pbPositionName, "000QC01ITVV-dsch-01A", (double) 10);
			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());
			configProvider.setUsePushRate(true);
			configProvider.setDriveTimeManager(new MockDriveTimeManager(200.0, driveTimes));
			configProvider.setCompleteCurrentWqBeforeStartingNext(true);
			runSchedulerAndAssertDispatchAndDeferUnits(configProvider, _loadList.get(0).getUnitId(), _dschList.get(0).getUnitId());
		}).throwIfError();

	}


	/**
	 * Two loads in WQ orders 1 and 2, with the second carrier out of service for non-advanced
	 * types. A drive time of 400 to the first load's origin must still leave the first dispatched
	 * and the second deferred.
	 */
	public void testLoadSwitchingToLoad() throws Exception {
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		final ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(TEST_D2B_SCHEDULER_LOAD_DATA_TWO_MOVES_XML, null, null, null, null, null, null, null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		long pushRate = 60L;
		String pbPositionName = "P023";
		completeDataSetup();
		// Opens and closes the session directly instead of through invokeRunnable. The finally
		// block ends the session even when setup throws.
		try {
			startHibernateAtYard1111();

			setMaxPmForAllTesting(10L);
			setPushRateForAllTesting(pushRate);
			if (!AhtSchedulerTypeEnum.ASH_ADVANCED.equals(getSchedulerType())) {
				_loadList.get(1).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
			}
			WorkQueue loadWq1 = _loadList.get(0).getCarryWi().getWiWorkQueue();
			loadWq1.updateWqOrder(1d);
			WorkQueue loadWq2 = _loadList.get(1).getCarryWi().getWiWorkQueue();
			loadWq2.updateWqOrder(2d);

			assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

			LocPosition pbPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), pbPositionName, null, EquipBasicLengthEnum.BASIC20, true);
			_loadList.get(0).getCarryChe().setCheLastKnownLocPos(pbPos);
		} finally {
			endHibernate();
		}

		try {
			startHibernateAtYard1111();
			MultiKeyMap driveTimes = new MultiKeyMap();
			// Only this start and target pair is in the table, and the mock is built with 0.0 as
			// its other argument.
			driveTimes.put(pbPositionName, _loadList.get(0).getOriginTzName(), (double) 400);
			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(getSchedulerType());
			configProvider.setUsePushRate(true);
			configProvider.setDriveTimeManager(new MockDriveTimeManager(0.0, driveTimes));
			configProvider.setCompleteCurrentWqBeforeStartingNext(true);
			runSchedulerAndAssertDispatchAndDeferUnits(configProvider, _loadList.get(0).getUnitId(), _loadList.get(1).getUnitId());
		} finally {
			endHibernate();
		}

	}


	/**
	 * Reads the Groovy configuration reader from test resources and creates or updates a LIBRARY
	 * extension under READ_CONFIGURATION_LIBRARY_NAME at global scope. Because it creates or
	 * updates, each setUp replaces the previous content.
	 */
	protected void createAgvModelConfigurationCodeExtension() {
		UserContext userContext = getTestUserContext();
		String groovy = TestFileUtils.getFileContentsAsString("testdata/groovy/agv/AgvModelAdvancedConfigurationReaderD2B.groovy");
		ExtensionTestUtils.createOrUpdateExtension(userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, READ_CONFIGURATION_LIBRARY_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
	}

	/**
	 * Prepares the vessel points of work and runs the push-rate generator on them. Either list may
	 * be null or empty, and a move whose work queue is not on a vessel is skipped.
	 */
	protected void prepDataForPushRateOffsetTesting(List<BaseSingleCntrMoveTestData> inAllMoveList, long inPushrateForTesting, List<? extends BaseTwinCntrMoveTestData> inAllTwinMoveList) {
		List<PointOfWork> pows = new ArrayList<>();
		sessionForYard1111().invokeRunnable(() -> {
			if (inAllMoveList != null && !inAllMoveList.isEmpty()) {
				inAllMoveList.stream().filter(inData -> LocTypeEnum.VESSEL.equals(inData.getCarryWi().getWiWorkQueue().getWqPosLocType())).forEach(inData -> {
					// Clears the intended carrier, so the WI enters the generator run without a
					// preassigned CHE.
					inData.getCarryWi().updateIntendedChe(null);
					PointOfWork pow = inData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
					pow.setPointofworkPushRate(inPushrateForTesting);
					// Keeps each point of work once, compared by equals, so the generator gets a
					// list without duplicates.
					if (!pows.contains(pow)) {
						pows.add(pow);
						pow.getPointofworkGkey();
					}
					WorkQueue wq = inData.getCarryWi().getWiWorkQueue();
					// Normalises the WQ order from the queue name. The ordering checks in
					// assertCraneEmtForAllPows depend on the resulting values.
					setWqOrderForTest(wq);
				});
			}
			if (inAllTwinMoveList != null && !inAllTwinMoveList.isEmpty()) {
				inAllTwinMoveList.stream().filter(inData -> LocTypeEnum.VESSEL.equals(inData.getCarryWi1().getWiWorkQueue().getWqPosLocType())).forEach(inData -> {
					inData.getCarryWi1().updateIntendedChe(null);
					inData.getCarryWi2().updateIntendedChe(null);
					PointOfWork pow = inData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
					pow.setPointofworkPushRate(inPushrateForTesting);
					if (!pows.contains(pow)) {
						pows.add(pow);
						pow.getPointofworkGkey();
					}
					WorkQueue wq = inData.getCarryWi1().getWiWorkQueue();
					setWqOrderForTest(wq);
				});
			}
		}).throwIfError();
		// The generator runs in a second session, opened after the one above has finished its
		// changes.
		sessionForYard1111().invokeRunnable(() -> invokePushRateOffsetGenerator(pows)).throwIfError();
	}

	/**
	 * Builds and starts the push-rate time generator with its point-of-work finder restricted to
	 * the given list and an adjustment override built from an empty map. It then blocks on the
	 * client future and asserts a successful solve. A failed future surfaces as an unchecked
	 * exception from Futures.getUnchecked.
	 */
	protected void invokePushRateOffsetGenerator(List<PointOfWork> inPows) {
		// The builder takes the thread's user context, so this must run inside a yard session.
		assertNotNull(ContextHelper.getThreadUserContext());
		ISolveContext context = new BaseSolveContext();
		PushRateTimeGeneratorTestConfigProvider config = new PushRateTimeGeneratorTestConfigProvider();
		config.replaceComponent(PushRateTimePowFinder.class, PushRateTimeTestUtils.getPushRateTimePowFinderOverride(inPows));
		config.replaceComponent(PushRateTimeAdjustmentProvider.class,
				PushRateTimeTestUtils.getPushRateAdjustmentOverride(Collections.emptyMap()));
		IProblemSolverBuilder builder = PushRateTimeTestUtils.buildPushRateTimeGenerator().setConfigProvider(config).setUserContext(ContextHelper.getThreadUserContext()).setSolveContext(context);
		final IProblemSolverClient client = builder.buildClientAndStart();
		final ISolveStatusEvent solveStatusEvent = (ISolveStatusEvent) Futures.getUnchecked(client);
		assertTrue(solveStatusEvent.isSuccess());
	}

	/**
	 * Sets the WQ order to the number formed by the last two digits of the name's final run of two
	 * or more digits. For example, "QC01_WQ05" yields 5.0 and "WQ10A" yields 10.0. A name without
	 * two consecutive digits leaves the order unchanged.
	 */
	protected void setWqOrderForTest(WorkQueue inWq) {
		Pattern p = Pattern.compile(".*(\\d\\d+).*");
		Matcher matcher = p.matcher(inWq.getWqName());
		// matches() requires the whole name to fit the pattern. Because the leading .* is greedy,
		// group 1 is exactly two digits.
		if (matcher.matches()) {
			String wqOrder = matcher.group(1);
			inWq.updateWqOrder(Double.parseDouble(wqOrder));
		}
	}

}
