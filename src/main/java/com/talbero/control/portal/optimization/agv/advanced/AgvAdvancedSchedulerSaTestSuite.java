package com.talbero.control.portal.optimization.agv.advanced;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2BuilderArgo85322;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2BuilderD2B;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderArgo85322;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderD2B;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Runs the advanced AGV scheduler on yard 1111 with the yard model YARD_MODEL_CODE. Each test
 * loads its own move data, assigns the data's AGV pool, runs a solve and checks the returned
 * control actions or the quarantine events.
 */
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	public AgvAdvancedSchedulerSaTestSuite(@NotNull String inS) {
		super(inS);
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		changeModelForYard1111(YARD_MODEL_CODE);
		// This instance is created only to get an extension manager for the yard 1111 user
		// context.
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		_optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
		resetWorkflowRulesArtifacts();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		AgvTestUtils.setMoreVerboseLogging(true);
		// Event distribution is turned off for the duration of each test and turned back on in
		// tearDown.
		EventBusTestUtils.setEventDistribution(false);
		// Swapping at the yard crane is set to cancel the current AHT work assignment for these
		// tests. tearDown sets it back to DO_NOT_ALLOW.
		sessionForYard1111().invokeRunnable(() -> {
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
			setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");
		}).throwIfError();
	}

	@Override
	protected void tearDown() throws Exception {
		AgvTestUtils.setMoreVerboseLogging(false);
		EventBusTestUtils.setEventDistribution(true);
		super.tearDown();
		// Runs after super.tearDown(), in a new yard 1111 session, to restore the swap setting and
		// clear the live positionable cache again.
		sessionForYard1111().invokeRunnable(() -> {
			setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW");
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();
	}

	public void testAgvSchedulerForVesselDischarge() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselDischargeDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
		_allMoveList = testdataProvider
				.getAllMoveList();
		// Sets the rack status on the first discharge move's destination transfer-zone position
		// before solving. The assertion below expects the Asynchronous transfer type.
		updateRackStatus(((BasicVesselDschOnAgvJobTestData) testdataProvider
				.getVesselDischargeMoveList().get(0))
				.getDestinationTzPosition());
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
		IAhtControlAction action = controlActions.iterator().next();
		assertTrue("Ths control action move has a move kind which is not a Discharge move. The move type is [" +
				action.getMove().getMoveKind() + "]", action.getMove().getMoveKind().equals(new MoveKind("DSCH")));
		assertTrue("The dispatch control action has chosen DIC over Rack",
				"Asynchronous".equals(action.getControlActionType().getStructuredRepresentation()
						.get(ControlActionTypeCategory.TRANSFER)));
	}

	/**
	 * Opens and ends its own Hibernate session at yard 1111. inTpName is an internal slot string
	 * that is resolved from the yard's bin model.
	 */
	private void updateRackStatus(String inTpName) {
		startHibernateAtYard1111();
		AbstractBin tp = (AbstractBin)ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(inTpName, null);
		StackStatus status = YardTestUtils.findOrCreateStackStatus(tp);
		StackStatusUtils.updateRackStatus(status, true);
		endHibernate();
	}

	public void testAgvSchedulerForQuarantine() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVQUARANTINE");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadTwinDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml");
		_allTwinMoveList = testdataProvider.getVesselLoadTwinMoveList();

		startHibernateAtYard1111();

		ChePool pool = _allTwinMoveList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		endHibernate();

		final OptimizationTestExtensionManager extManager = _optimizationTestExtensionManager;
		final String problemTypeName = "AGV_SCHEDULER_WITH_QUARANTINE";

		try {
			extManager.loadProblemDefinition(
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
					new File("testdata/groovy/agv/AgvSchedulerAdvancedDataProviderWithMockExceptionDTM.groovy"),
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
					new File("extension/system/agv/AgvSchedulerSolveStatusHandler.groovy"), problemTypeName,
					IAgvSchedulerSolveCompletionEvent.class.getName(),
					IAhtSchedulerSolveContext.class.getName()
			);


			DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			// Supplies the control action builder and replaces the agenda group 2 input calculator
			// for this solve.
			configProvider.setControlActionFunction(inSnapshot -> getControlActionBuilder(inSnapshot,
					AgvControlActionBuilder.class));
			// Push rate is off for these solves.
			configProvider.setUsePushRate(false);
			configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup2Builder.class,
					new AgvInputCalculatorAgendaGroup2Builder());
			solveContext.setConfigProviderOverride(configProvider);

			solveContext.setChePoolGkey(_agvPoolGkey);
			// The result is not used. This solve runs the data provider with the mock exception
			// and is there to create the quarantine events queried below.
			runCustomAgvScheduler(problemTypeName, solveContext);


			// The gkey is kept so the event can be hydrated again in a later session, after the
			// third solve, to check that it was acknowledged.
			Long eventGkey = null;
			startHibernateAtYard1111();
			IAgvSchedulerDbHelper helper = (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");
			DomainQuery dq = helper.getQuarantineEventsQuery();
			List<Event> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

			assertTrue("List of AGV Scheduler quarantine events is empty", !results.isEmpty());
			eventGkey = results.get(0).getEvntGkey();
			endHibernate();


			ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
					_agvPoolGkey
			);
			assertNotNull(solveStatusEvent);
			assertTrue("AGV Scheduler solve failed", solveStatusEvent.isSuccess());

			// While the quarantine events from the first solve are in force, no returned action
			// may be a Dispatch.
			for (IAhtControlAction action : ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions()) {
				assertTrue("AGV Scheduler quarantine failed", !"Dispatch".equals(action.getMove().getInstructionType().getNameKey()));
			}

			startHibernateAtYard1111();
			results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			for (Event ev : results) {
				// Moves every quarantine event's applied date 15 minutes into the past. The next
				// solve is then expected to treat the quarantine as over and dispatch the jobs.
				ev.setFieldValue(ServicesField.EVNT_APPLIED_DATE, DateUtils.addMinutes(ArgoUtils.timeNow(), -15));
			}
			endHibernate();

			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
					_agvPoolGkey
			);

			assertNotNull(solveStatusEvent);
			assertTrue("AGV Scheduler solve failed", solveStatusEvent.isSuccess());

			int count = 0;
			for (IAhtControlAction action : ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions()) {
				if ("Dispatch".equals(action.getMove().getInstructionType().getNameKey())) {
					count++;
				}
			}
			// Each twin move carries two containers, so the expected count is two Dispatch actions
			// per twin move; three twin moves, for example, must yield six.
			assertTrue("Not all of the jobs are dispatched after quarantine", count == 2 * _allTwinMoveList.size());

			startHibernateAtYard1111();
			Event event = Event.hydrate(eventGkey);
			assertNotNull(event);
			assertNotNull("Quarantine event is not auto-acknowledged", event.getEvntAcknowledged());
			endHibernate();
		} catch (Exception exc) {
			fail();
		} finally {
			// Always removes the loaded problem definition, so a later test can load the same
			// problem type name again.
			extManager.deleteProblemDefinition(problemTypeName);
		}
	}

	public void testDispatchToBusyARGO85322() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVARGO85322");
		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().setUpDataFromXml("testdata/steadystate/InterBlockTestDataForAgvARGO85322.xml");
		// At least two jobs are needed, so that some job is still open besides the one dispatched
		// below.
		assertTrue(testDataList.size() > 1);
		BasicInterBlockJobTestData firstData = testDataList.get(0);
		ChePool pool = testDataList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_allMoveList = testDataList;
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		endHibernate();

		startHibernateAtYard1111();
		// Dispatches the first job's carry work instruction before solving, so one AGV is already
		// busy when the scheduler runs.
		firstData.dispatchCarryWi();
		endHibernate();

		final OptimizationTestExtensionManager extManager = _optimizationTestExtensionManager;
		final String problemTypeName = "AGV_SCHEDULER_ARGO85322";
		try {
			extManager.loadProblemDefinition(
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
					problemTypeName,
					IAgvSchedulerSolveCompletionEvent.class.getName(),
					IAhtSchedulerSolveContext.class.getName()
			);

			DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
			solveContext.setChePoolGkey(_agvPoolGkey);

			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			configProvider.setUsePushRate(false);
			configProvider.setControlActionFunction(inSnapshot -> getControlActionBuilder(inSnapshot,
					AgvControlActionBuilderArgo85322.class));
			configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup2Builder.class,
					new AgvInputCalculatorAgendaGroup2BuilderArgo85322());
			solveContext.setConfigProviderOverride(configProvider);

			// The helper returns null on any solve failure. This turns that null into an
			// exception, which the catch below reports as fail().
			Collection<IAhtControlAction> result = Preconditions.checkNotNull(runCustomAgvScheduler(problemTypeName, solveContext),
					"Exception during solve");

			assertTrue("AGV Scheduler returned empty results", !result.isEmpty());
			for (IAhtControlAction action : result) {
				// Solving around the busy AGV must not cancel its work or schedule a second cycle.
				assertTrue("Cancel is found", !action.getControlActionType().isMatchingAny(Arrays.asList("Cancel", "SecondCycle")));
			}
		} catch (Exception exc) {
			fail();
		} finally {
			extManager.deleteProblemDefinition(problemTypeName);
		}
	}

	/**
	 * Same busy-AGV scenario and XML data as the previous test, but with the D2B builder and
	 * calculator. The client is built directly instead of from a stored problem definition, so
	 * there is nothing to delete afterwards.
	 */
	public void testDispatchToBusyARGO95698D2B() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVARGO95698");
		startHibernateAtYard1111();
		List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().setUpDataFromXml("testdata/steadystate/InterBlockTestDataForAgvARGO85322.xml");
		assertTrue(testDataList.size() > 1);
		BasicInterBlockJobTestData firstData = testDataList.get(0);
		ChePool pool = testDataList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_allMoveList = testDataList;
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		endHibernate();

		startHibernateAtYard1111();
		firstData.dispatchCarryWi();
		endHibernate();

		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		solveContext.setChePoolGkey(_agvPoolGkey);
		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(false);
		configProvider.setControlActionFunction(inSnapshot -> getControlActionBuilder(inSnapshot, AgvControlActionBuilderD2B.class));
		configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup2Builder.class, new AgvInputCalculatorAgendaGroup2BuilderD2B());
		IProblemSolverClient client = IProblemSolver.newBuilder()
				.setProblemType("AGV_SCHEDULER_ARGO95698")
				.setUserContext(getTestUserContextAtYrd1111())
				.setSolveStrategyFromPath("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy")
				.setDataProviderFromPath("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy")
				.setConfigProvider(configProvider)
				.setSolveContext(solveContext)
				.buildClient();
		Collection<IAhtControlAction> result = runCustomAgvScheduler(client);

		assertTrue("AGV Scheduler returned empty results", !result.isEmpty());
		for (IAhtControlAction action : result) {
			assertTrue("Cancel is found", !action.getControlActionType().isMatchingAny(Arrays.asList("Cancel", "SecondCycle")));
		}
	}

	/**
	 * Waits with no timeout and asserts success. Any exception is rethrown unchecked, so the
	 * calling test errors out.
	 */
	private Collection<IAhtControlAction> runCustomAgvScheduler(IProblemSolverClient inClient) {
		try {
			ISolveStatusEvent e = (ISolveStatusEvent) inClient.start().get();
			assertTrue(e.isSuccess());
			return ((IAgvSchedulerSolveCompletionEvent) e.getCompletionEvent()).getControlActions();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Returns null when the solve times out after 1200 seconds (20 minutes), ends without success,
	 * has no AGV completion event, or throws. Only the exception message is logged.
	 */
	private Collection<IAhtControlAction> runCustomAgvScheduler(@NotNull String inCustomAgvSchedulerProblemType, @NotNull DefaultAgvSolveContext inContext) {
		IAgvSchedulerSolveCompletionEvent[] solveCompletionEventArray = { null };
		IProblemSolverClient client = IProblemSolver.newBuilderFromDatabase(getTestUserContextAtYrd1111(), inCustomAgvSchedulerProblemType, inContext).buildClientAndStart();

		ISolveStatusEvent event;
		try {
			event = (ISolveStatusEvent)client.get(1200L, TimeUnit.SECONDS);
			if (event == null || !event.isSuccess() || !(event.getCompletionEvent() instanceof IAgvSchedulerSolveCompletionEvent)) {
				return null;
			}

			solveCompletionEventArray[0] = (IAgvSchedulerSolveCompletionEvent)event.getCompletionEvent();
			return solveCompletionEventArray[0].getControlActions();

		} catch (Exception e) {
			LOGGER.warn("Exception during solve:" + e.getMessage());
			return null;
		}
	}

	public void testAgvSchedulerForXrayArtifacts() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVQUARANTINE");
		BasicXrayJobTestData data = BasicXrayJobTestData.getTestData();
		_allMoveList = Arrays.asList(data);

		startHibernateAtYard1111();

		data.reset();
		ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		WorkInstruction wi = data.getCarryWi();
		// A Java assert runs only when JVM assertions are enabled.
		assert (wi != null);
		wi.getPrimaryKey();
		// Changes the X-ray job's carry work instruction to a vessel load and adds a QC move
		// artifact.
		wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
		createQcMoveArtifact(data);

		endHibernate();

		ISolveStatusEvent solveStatusEvent = null;

		// Solve outcome and exceptions are ignored. The test only checks that no quarantine events
		// were recorded.
		try {
			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
					_agvPoolGkey
			);
		}
		catch (Exception e) {
		}

		startHibernateAtYard1111();

		IAgvSchedulerDbHelper helper = (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");
		DomainQuery dq = helper.getQuarantineEventsQuery();
		List<Event> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		assertTrue("List of AGV Scheduler quarantine events not is not empty", results.isEmpty());

		endHibernate();
	}

	private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

	/**
	 * Each test replaces these lists with its own move data before solving.
	 */
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<>();
	private static final long INVALID_COMPLETION_TIME = -1l;
	private OptimizationTestExtensionManager _optimizationTestExtensionManager;
	private Long _yardKey;
	/**
	 * Pool gkey of the AGV pool taken from the test data. It is passed to each solve.
	 */
	private Serializable _agvPoolGkey;
	private static final String YARD_MODEL_CODE = "1ADVSCH1";
}
