/*
 * Runs the advanced AGV scheduler end to end against yard 1111 and checks what it decides. Each
 * test seeds moves, AGVs, transfer zones and work queues inside short database sessions and points
 * the data's AGV pool at its points of work. It then usually ends the session and starts a solve
 * in one of three ways: through ControlTestUtils, through a problem definition loaded from Groovy
 * scripts, or through a solver client built in code. Results are read back in a new session as
 * control actions, work assignments, job step projections or events, and some tests then run the
 * CHE dispatcher and check again. The fields _allMoveList, _allTwinMoveList and _agvPoolGkey carry
 * the seeded data and the pool from setup into the shared runners, so they must be filled before a
 * runner is called. A few tests skip the database and check zone completion-time arithmetic or
 * waypoint naming on hand-built objects.
 */
package com.talbero.control.portal.optimization.agv.advanced;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.BaseMockEciControlTestCase;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DriveTimeTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.agv.AhtWorkerProvider;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.api.IQcMoveManager;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.business.dtm.providers.AbstractEciDriveDataProvider;
import com.talbero.control.business.dtm.providers.PbEnabledEciDriveDataProvider;
import com.talbero.control.business.model.CheSwap;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.business.taskhandlers.agv.IAgvTaskDelegate;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicRailDschJobTestData;
import com.talbero.control.data.BasicRailLoadJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.dtm.waypoints.AhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.dtm.waypoints.QcWorkQueueAhtWaypoint;
import com.talbero.control.portal.jsm.JobStepRevisionReasonEnum;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.IAgvConfigurationProvider;
import com.talbero.control.portal.optimization.agv.MockDriveTimeManager;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2BuilderArgo85322;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup2BuilderD2B;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorAgendaGroup4Builder;
import com.talbero.control.portal.optimization.agv.calculators.advanced.AgvInputCalculatorEnforceSequenceBuilder;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralType;
import com.talbero.control.portal.optimization.agv.model.AhtDeferralWorker;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.reassign.AgvAdvancedSchedulerTestUtils;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderArgo85322;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilderD2B;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.MoveKind;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.api.IDataProvider;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.IProblemSolverClient;
import com.talbero.optimization.portal.solver.events.IBeforeSolveEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.services.ServicesField;
import com.talbero.services.business.event.Event;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;

import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import junit.framework.Assert;
import junit.framework.TestCase;
import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the advanced AGV scheduler on yard 1111 with the yard model YARD_MODEL_CODE. Each test
 * loads its own move data, assigns the data's AGV pool, runs a solve and checks the returned
 * control actions or the quarantine events.
 * <p>
 * Test cases for the advanced AGV scheduler. They set up yard data, run the scheduler and check
 * the resulting control actions, plus helpers for building a dummy AGV zone and checking
 * estimated completion times.
 * <p>
 * System tests for the advanced AGV scheduler. Each test loads move data from XML files, assigns
 * the AGV pool of the first move to the point of work, runs the scheduler and checks the returned
 * control actions or the work assignments stored for the yard.
 * <p>
 * Tests for the advanced AGV scheduler. Each test sets up data in one session and ends it. It then
 * runs the scheduler or dispatcher between sessions and reads the results back in a new session.
 * <p>
 * Tests against yard 1111. Every scheduler and dispatcher run happens between
 * startHibernateAtYard1111/endHibernate blocks, never inside one.
 * <p>
 * Tests for the advanced AGV scheduler. Each test loads its own move data into the shared fields
 * before any scheduler run.
 * <p>
 * These are advanced AGV scheduler tests. The shared fields are reassigned from the XML data
 * provider at the start of each test, so no test depends on another's data.
 * <p>
 * Scheduler tests against yard 1111: each one sets up moves in a session, runs the advanced AGV
 * scheduler for one pool, then checks which work instructions got an ITV work assignment.
 */
@SuppressWarnings("unused")
public class AgvAdvancedSchedulerSaTestSuite extends BaseMockEciControlTestCase {

	/**
	 * Loads the system-provided problem solutions when the instance is built, before setUp. JUnit
	 * 3 builds one instance per test method, so this runs for every test.
	 */
	public AgvAdvancedSchedulerSaTestSuite(@NotNull String inS) {
		super(inS);
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
	}

	/**
	 * Prepares yard 1111 for each test: yard model, extension manager, reloaded job step
	 * configurations and problem solutions, verbose logging, no event distribution, a cleared live
	 * position cache and the swap-at-YC setting. tearDown undoes the logging, event and setting
	 * changes.
	 */
	@Override
	protected void setUp() throws Exception {
		// Base setup comes first; every later step opens yard 1111 sessions or uses user contexts
		// inherited from the base test case.
		super.setUp();
		// Every test starts on YARD_MODEL_CODE. Tests that need another layout call
		// changeModelForYard1111 again at their start, and the next setUp switches back.
		changeModelForYard1111(YARD_MODEL_CODE);
		// A throwaway OptimizationBaseTestCase is built only to obtain an extension manager for
		// the test user context. That manager loads and deletes the Groovy-backed problem
		// definitions used by the custom solve helpers.
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		_optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
		// Workflow artifacts are reset, and the system job step configurations and problem
		// solutions are reloaded before any test data is created.
		resetWorkflowRulesArtifacts();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		ControlTestUtils.loadSystemProvidedProblemSolutions();
		// Verbose AGV logging and disabled event distribution stay in force for the whole test;
		// tearDown turns both back.
		AgvTestUtils.setMoreVerboseLogging(true);
		EventBusTestUtils.setEventDistribution(false);
		// In one yard session, the cached live positions for the thread's yard are cleared and the
		// AHT swap-at-YC setting is set to CANCEL_CURRENT_AHT_WA.
		sessionForYard1111().invokeRunnable(() -> {
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
			setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "CANCEL_CURRENT_AHT_WA");
		}).throwIfError();
	}

	/**
	 * Restores the switches that setUp changed.
	 */
	@Override
	protected void tearDown() throws Exception {
		// Undoes the logging and event distribution switches from setUp before the base teardown
		// runs.
		AgvTestUtils.setMoreVerboseLogging(false);
		EventBusTestUtils.setEventDistribution(true);
		super.tearDown();
		// After the base teardown, a new session sets the swap-at-YC setting back to DO_NOT_ALLOW
		// and clears the live position cache again.
		sessionForYard1111().invokeRunnable(() -> {
			setSetting(ControlConfig.CONTROL_AHT_SWAP_AT_YC, "DO_NOT_ALLOW");
			YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
		}).throwIfError();
	}

	/**
	 * A single vessel discharge onto an AGV, with the destination transfer point marked as a rack.
	 * The solve must return exactly one control action, for a DSCH move, whose TRANSFER category
	 * reads Asynchronous.
	 */
	public void testAgvSchedulerForVesselDischarge() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		// The pool name is used when the XML provider imports the moves, so it is set before the
		// provider is created.
		ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselDischargeDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
		// getAllMoveList holds every single-container move from the file;
		// runAgvSchedulerWithXmlData takes the pool from its first element.
		_allMoveList = testdataProvider
				.getAllMoveList();
		// updateRackStatus opens and ends its own session, so it is called here between sessions.
		updateRackStatus(testdataProvider
				.getVesselDischargeMoveList().get(0)
				.getDestinationTzPosition());
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
		IAhtControlAction action = controlActions.iterator().next();
		assertTrue("Ths control action move has a move kind which is not a Discharge move. The move type is [" +
				action.getMove().getMoveKind() + "]", action.getMove().getMoveKind().equals(new MoveKind("DSCH")));
		// getStructuredRepresentation maps each ControlActionTypeCategory to one part of the
		// action type; only the TRANSFER part is compared here.
		assertTrue("The dispatch control action has chosen DIC over Rack",
				"Asynchronous".equals(action.getControlActionType().getStructuredRepresentation()
						.get(ControlActionTypeCategory.TRANSFER)));
	}

	/**
	 * Resolves the bin named by inTpName through the yard's bin model, then finds or creates its
	 * stack status and sets the rack flag on it. It opens and ends its own yard session, so
	 * callers invoke it between sessions, as runAscInitiatedAgvTest does for both twin origin
	 * positions.
	 */
	private void updateRackStatus(String inTpName) {
		startHibernateAtYard1111();
		AbstractBin tp = (AbstractBin)ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(inTpName, null);
		StackStatus status = YardTestUtils.findOrCreateStackStatus(tp);
		StackStatusUtils.updateRackStatus(status, true);
		endHibernate();
	}

	/**
	 * Checks quarantine and release in four steps. First, a solve whose data provider comes from a
	 * testdata script must leave AGV scheduler quarantine events. Next, a normal solve must issue
	 * no Dispatch action. Then every quarantine event's applied date is moved 15 minutes back, and
	 * a further solve must dispatch both moves of every twin pair. Finally, the first event must
	 * have been acknowledged.
	 */
	public void testAgvSchedulerForQuarantine() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVQUARANTINE");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadTwinDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml");
		// _allMoveList stays empty in this test, so assignAgvPoolToPow only assigns pools for the
		// twin moves.
		_allTwinMoveList = testdataProvider.getVesselLoadTwinMoveList();

		startHibernateAtYard1111();

		// The pool of the first twin pair's carry CHE is the one every solve below runs for.
		ChePool pool = _allTwinMoveList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		endHibernate();

		final OptimizationTestExtensionManager extManager = _optimizationTestExtensionManager;
		// This name registers the problem definition below and is deleted in the finally block, so
		// the problem type never outlives the test.
		final String problemTypeName = "AGV_SCHEDULER_WITH_QUARANTINE";

		try {
			// Arguments in order: solve strategy, the data provider script from testdata, config
			// provider, solve status handler script, problem type name, completion event class and
			// solve context class. createProblemDefinition uses the same four-script form; other
			// callers in this class leave the handler out.
			extManager.loadProblemDefinition(
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
					new File("testdata/groovy/agv/AgvSchedulerAdvancedDataProviderWithMockExceptionDTM.groovy"),
					new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
					new File("extension/system/agv/AgvSchedulerSolveStatusHandler.groovy"), problemTypeName,
					IAgvSchedulerSolveCompletionEvent.class.getName(),
					IAhtSchedulerSolveContext.class.getName()
			);


			// The test configuration reaches the solve through the context. It sets the advanced
			// scheduler type, actions built by AgvControlActionBuilder through
			// getControlActionBuilder, no push rate, and a fresh AgendaGroup2 input calculator in
			// place of the registered one.
			DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
			AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
			configProvider.setControlActionFunction(inSnapshot -> getControlActionBuilder(inSnapshot,
					AgvControlActionBuilder.class));
			configProvider.setUsePushRate(false);
			configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup2Builder.class,
					new AgvInputCalculatorAgendaGroup2Builder());
			solveContext.setConfigProviderOverride(configProvider);

			solveContext.setChePoolGkey(_agvPoolGkey);
			// The returned actions are not used; this run matters for the quarantine events it
			// writes, which are read back in the next session.
			runCustomAgvScheduler(problemTypeName, solveContext);


			// Declared outside the session so the event can be hydrated again at the end, after
			// this session's entities are gone.
			Long eventGkey = null;
			startHibernateAtYard1111();
			IAgvSchedulerDbHelper helper = (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");
			DomainQuery dq = helper.getQuarantineEventsQuery();
			// Only the first event's gkey is kept; the same query is run again after the next
			// solve.
			List<Event> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

			assertTrue("List of AGV Scheduler quarantine events is empty", !results.isEmpty());
			eventGkey = results.get(0).getEvntGkey();
			endHibernate();


			// A plain advanced scheduler run for the same pool through ControlTestUtils, not
			// through the custom definition.
			ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
					_agvPoolGkey
			);
			assertNotNull(solveStatusEvent);
			assertTrue("AGV Scheduler solve failed", solveStatusEvent.isSuccess());

			// While the quarantine is in force, no action may carry the Dispatch instruction type.
			for (IAhtControlAction action : ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions()) {
				assertTrue("AGV Scheduler quarantine failed", !"Dispatch".equals(action.getMove().getInstructionType().getNameKey()));
			}

			startHibernateAtYard1111();
			results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			// Every quarantine event found is backdated, not only the one whose gkey was kept.
			for (Event ev : results) {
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
			// Each twin pair holds two moves, so one pair in the list requires exactly 2 Dispatch
			// actions and three pairs require 6.
			assertTrue("Not all of the jobs are dispatched after quarantine", count == 2 * _allTwinMoveList.size());

			startHibernateAtYard1111();
			// The event is hydrated by gkey in a new session; the check is that it is now
			// acknowledged.
			Event event = Event.hydrate(eventGkey);
			assertNotNull(event);
			assertNotNull("Quarantine event is not auto-acknowledged", event.getEvntAcknowledged());
			endHibernate();
		} catch (Exception exc) {
			fail();
		} finally {
			// Runs on success and on failure, so the problem type does not stay registered for
			// later tests.
			extManager.deleteProblemDefinition(problemTypeName);
		}
	}

	/**
	 * Dispatch to a busy AGV. The first inter-block move's carry WI is dispatched before the
	 * solve, which runs with variant control-action and AgendaGroup2 builder classes. The solve
	 * must return actions, and none may match Cancel or SecondCycle.
	 */
	public void testDispatchToBusyARGO85322() throws Exception {
		ControlTestUtils.setAhtPoolName("AGVARGO85322");
		startHibernateAtYard1111();
		// The provider creates the moves inside the open session; the data must hold at least two
		// moves.
		List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().setUpDataFromXml("testdata/steadystate/InterBlockTestDataForAgvARGO85322.xml");
		assertTrue(testDataList.size() > 1);
		BasicInterBlockJobTestData firstData = testDataList.get(0);
		ChePool pool = testDataList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		// Stored in the fields so assignAgvPoolToPow, which reads _allMoveList, assigns the pool
		// for all of these moves.
		_allMoveList = testDataList;
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		endHibernate();

		// The dispatch gets its own session, after the pool assignment session has ended.
		startHibernateAtYard1111();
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

			// runCustomAgvScheduler returns null on any solve failure; checkNotNull turns that
			// into a NullPointerException, which the catch below reports as a test failure.
			Collection<IAhtControlAction> result = Preconditions.checkNotNull(runCustomAgvScheduler(problemTypeName, solveContext),
					"Exception during solve");

			assertTrue("AGV Scheduler returned empty results", !result.isEmpty());
			for (IAhtControlAction action : result) {
				// isMatchingAny is true when the action type matches either name, so a Cancel or a
				// SecondCycle action fails the check.
				assertTrue("Cancel is found", !action.getControlActionType().isMatchingAny(Arrays.asList("Cancel", "SecondCycle")));
			}
		} catch (Exception exc) {
			fail();
		} finally {
			extManager.deleteProblemDefinition(problemTypeName);
		}
	}

	/**
	 * Same scenario as the previous test, but the solver client is built directly from script
	 * paths and an in-code config provider, so no problem definition is stored or deleted.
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
		// The builder wires the problem type, the yard 1111 user context, the strategy and data
		// provider scripts, the config provider and the solve context; no config provider script
		// is given.
		IProblemSolverClient client = IProblemSolver.newBuilder()
				.setProblemType("AGV_SCHEDULER_ARGO95698")
				.setUserContext(getTestUserContextAtYrd1111())
				.setSolveStrategyFromPath("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy")
				.setDataProviderFromPath("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy")
				.setConfigProvider(configProvider)
				.setSolveContext(solveContext)
				.buildClient();
		// This overload waits with no timeout and rethrows any failure unchecked.
		Collection<IAhtControlAction> result = runCustomAgvScheduler(client);

		assertTrue("AGV Scheduler returned empty results", !result.isEmpty());
		for (IAhtControlAction action : result) {
			assertTrue("Cancel is found", !action.getControlActionType().isMatchingAny(Arrays.asList("Cancel", "SecondCycle")));
		}
	}

	/**
	 * Starts the client and blocks on its future with no time limit, asserts that the status event
	 * reports success, and returns the completion event's control actions. Throwables.propagate
	 * rethrows checked exceptions from the wait unchecked; runtime exceptions and errors pass
	 * unchanged.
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
	 * Builds a client from the problem definition stored under inCustomAgvSchedulerProblemType,
	 * starts it and waits up to 1200 seconds. It returns the control actions, or null in any of
	 * these cases: the wait fails or times out, no event arrives, the solve is unsuccessful, or
	 * the completion event is not an AGV scheduler completion event. Callers guard against the
	 * null with Preconditions.checkNotNull.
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
			// Failures are logged at warn level with only the message and reported to the caller
			// as null.
			LOGGER.warn("Exception during solve:" + e.getMessage());
			return null;
		}
	}

	/**
	 * An X-ray job whose carry WI is switched to a vessel load kind, with a finished QC move and a
	 * day-old job step projection left behind. After a solve, no quarantine events may exist.
	 */
	public void testAgvSchedulerForXrayArtifacts() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVQUARANTINE");
		BasicXrayJobTestData data = BasicXrayJobTestData.getTestData();
		// A one-element list, so assignAgvPoolToPow assigns the pool for this job.
		_allMoveList = Arrays.asList(data);

		startHibernateAtYard1111();

		// reset runs inside the session opened above.
		data.reset();
		ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(pool);

		WorkInstruction wi = data.getCarryWi();
		assert (wi != null);
		wi.getPrimaryKey();
		// The carry WI becomes a vessel load, and createQcMoveArtifact copies that move kind into
		// the QC move.
		wi.updateWiMoveKind(WiMoveKindEnum.VeslLoad);
		createQcMoveArtifact(data);

		endHibernate();

		// The solve outcome is not asserted; the test checks only the quarantine events left
		// afterwards.
		ISolveStatusEvent solveStatusEvent = null;

		try {
			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(),
					_agvPoolGkey
			);
		}
		catch (Exception e) {
		}

		startHibernateAtYard1111();

		// Reads the quarantine events in a new session after the solve.
		IAgvSchedulerDbHelper helper = (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");
		DomainQuery dq = helper.getQuarantineEventsQuery();
		List<Event> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

		assertTrue("List of AGV Scheduler quarantine events not is not empty", results.isEmpty());

		endHibernate();
	}

	/**
	 * Class logger; the static block at the end sets it to DEBUG.
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerSaTestSuite.class);

	/**
	 * Each test replaces these lists with its own move data before solving.
	 * The two location tests rely on index 0 being the move they bypass and index 1 being the move
	 * they schedule.
	 * Wildcard element types let these fields take the lists returned by the data provider; they
	 * are only read from.
	 * Starts empty; runAdvancedAgvSchedulerWithCustomizedDriveTimeManager reads element 0, so at
	 * least one move must be added before calling it or get(0) throws IndexOutOfBoundsException.
	 * Because of the wildcard types, nothing but null can be added to these lists. They must be
	 * filled by assigning a new list.
	 */
	private List<? extends BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<>();
	/**
	 * Twin moves for tests built on twin data. runAgvSchedulerWithXmlData uses this list only when
	 * _allMoveList is empty, and assignAgvPoolToPow assigns pools for every entry of both lists.
	 */
	private List<? extends BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<>();
	/**
	 * The value -1 named in the completion-time checks: an expected time of -1 means the zone must
	 * throw a BizFailure instead of returning a time.
	 */
	private static final long INVALID_COMPLETION_TIME = -1l;
	/**
	 * Set in setUp; loads and deletes the problem definitions that the custom solves look up by
	 * name.
	 */
	private OptimizationTestExtensionManager _optimizationTestExtensionManager;
	/**
	 * Yard key captured once in the LDC timing test and used there to clear and rebuild the live
	 * positionable cache.
	 */
	private Long _yardKey;
	/**
	 * Pool gkey of the AGV pool taken from the test data. It is passed to each solve.
	 * Set by testCreateAhtMoveForCtrWhenMkaVslLoadIsAvailable from the pool of the first discharge
	 * move's carry CHE.
	 * Set from the pool of the first move's carry CHE, inside a session, before the scheduler
	 * runs.
	 * This is set inside a transaction and read afterwards to choose the pool the scheduler runs
	 * for.
	 * Assigned inside the session lambdas, which cannot assign a local variable, and read
	 * afterwards when the scheduler is run for that pool.
	 */
	private Serializable _agvPoolGkey;
	/**
	 * Yard model that setUp applies to yard 1111 before every test.
	 */
	private static final String YARD_MODEL_CODE = "1ADVSCH1";

	/**
	 * Builds and saves a QcMove for the test data's carry WI, with the carry CHE gkey, the WI and
	 * its work queue, the WI's planned sequence and move kind, and scheduled sequence 1. It also
	 * creates a QC_MOVE work assignment marked COMPLETED now, plus a PORTALTROLLEYPUT job step
	 * projection whose start and end both lie one day in the past. It must be called inside an
	 * open yard session, as it saves through _hibernateApi.
	 */
	private QcMove createQcMoveArtifact(BasicXrayJobTestData inTestData) {
		WorkInstruction wi = inTestData.getCarryWi();
		QcMove result = new QcMove();
		result.setQcmoveYard(ContextHelper.getThreadYard());
		result.setQcmoveQcGkey(inTestData.getCarryChe().getCheGkey());
		result.setQcmoveWorkInstructionGkey(wi.getWiGkey());
		result.setQcmoveWorkQueueGkey(wi.getWiWorkQueue().getWqGkey());
		result.setQcmovePlannedSequence(wi.getWiSequence());
		result.setQcmoveMoveKindEnum(wi.getWiMoveKind());
		result.setQcmoveScheduledSequence(1L);

		// The work assignment is created pending dispatch and then set to COMPLETED with a last
		// status update of now.
		WorkAssignment wa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(inTestData.getCarryChe(), WaMovePurposeEnum.QC_MOVE);
		wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
		wa.setWorkassignmentLastStatusUpdate(new Date());
		assert(wa != null);
		result.setQcmoveQcWorkAssignmentGkey(wa.getWorkassignmentGkey());
		// Start and end of the projection are both 24 hours before now.
		Date stale = DateUtils.addDays(ArgoUtils.timeNow(), -1);
		JobStepProjection.createOrUpdateJobStepProjection(wa, CheJobStepStateEnum.PORTALTROLLEYPUT, JobExecutionOrderEnum.SINGLE, stale, stale);

		_hibernateApi.save(result);
		return result;
	}

    /**
     * Sets up a second AGV at the waterside origin transfer point and a reposition drive
     * instruction for the first AGV to that point, whose REPOSITIONING step ended 12 hours ago.
     * After a solve, no quarantine events may exist.
     */
    public void testAgvSchedulerForDriveInstructionArtifacts() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		//Create dummy drive instruction so that we are dispatching AGV to somewhere
		ControlTestUtils.setAhtPoolName("AGVQUARANTINE");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();

		startHibernateAtYard1111();
		ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		// Set Agv POW
		assignAgvPoolToPow(pool);
		
		// Create a 2nd AGV
		Che extraAgv = ControlTestUtils.findOrCreateChe("AGV102", CheKindEnum.AGV, pool, null);
		Che agv = _allMoveList.get(0).getCarryChe();
		assert(extraAgv != null);
		assert(agv != null);
		agv.getCheShortName();
		extraAgv.getCheShortName();

		// The origin transfer zone of the only move, resolved as a 20-foot yard position; it must
		// be a waterside transfer point for the scenario to hold.
		LocPosition originTz = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), _allMoveList.get(0).getOriginTzPosition(), null, EquipBasicLengthEnum.BASIC20);
		assert(originTz != null);
		assertTrue(originTz.getPosName() + "Is not a valid waterside TP", originTz.isWatersideTransferPoint());
		//Set the position to where drive instruction has to be dispatched
		extraAgv.setCheLastKnownLocPos(originTz);
		// The extra AGV gets a last-seen time of now and WORKING status at that position.
		extraAgv.setCheLastTime(ArgoUtils.timeNow());
		extraAgv.setCheStatusEnum(CheStatusEnum.WORKING);

		// The first AGV, not the extra one, gets a reposition drive instruction to the same origin
		// transfer point.
		WorkAssignment driveWa = ControlTestUtils.dispatchDriveInstruction(agv.getCheShortName(), originTz, DriveInstructionTypeEnum.REPOSITION);
		assert(driveWa != null);
		driveWa.getWorkassignmentGkey();
		DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(driveWa);
		assert(di != null);
		di.getDiGkey();
		IJobStepManager jsm = (IJobStepManager)Roastery.getBean("jobStepManager");
		// The job step manager writes the projection for the dispatched drive assignment; the
		// single-order REPOSITIONING step is then fetched and its end moved 12 hours back.
		jsm.createOrUpdateJobStepProjection(driveWa, ArgoUtils.timeNow(), JobStepRevisionReasonEnum.WA_DISPATCH);
		JobStepProjection lastStep = JobStepProjection.findJobStepProjection(driveWa.getPrimaryKey(), CheJobStepStateEnum.REPOSITIONING, JobExecutionOrderEnum.SINGLE);
		assert(lastStep != null);
		lastStep.updateEndTime(DateUtils.addHours(ArgoUtils.timeNow(), -12));

		endHibernate();
    	// As in the X-ray test, the solve result is not checked, only the quarantine events
    	// afterwards.
    	ISolveStatusEvent solveStatusEvent = null;
    	try {
    	solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	startHibernateAtYard1111();
    	IAgvSchedulerDbHelper helper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
    	DomainQuery dq = helper.getQuarantineEventsQuery();
		List<Event> results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
    	assertTrue("List of AGV Scheduler quarantine events is not empty", results.isEmpty());
    	endHibernate();
    }
    
    /**
     * Twin discharge onto a waterside transfer zone with a gap: one row of the zone gets a rack
     * transfer-type status across all its columns, and the twins are due in 3 minutes. The solve
     * must return two actions, the first a TwinWATERSIDEAsynchronous type.
     */
    public void testAgvSchedulerForTwinVesselDischargeToCantilever() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    	ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeTwinDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml");
		_allTwinMoveList = testdataProvider.getAllTwinMoveList();
		
		IAhtMove move = null;
		startHibernateAtYard1111();
		// The AHT move is built from the first twin's WI only to find its waterside destination
		// transfer zone.
		move = AgvModelHelper.createAgvMove(_allTwinMoveList.get(0).getCarryWi1());

		IAhtWaypoint wsTZ = (move.getEligibleTransferZonesAtDestination().get(ZoneLocationGroupType.WATERSIDE));

		//Create a hole so that it's not a contiguous space
		StackBlock wsTzBin = StackBlock.hydrate(wsTZ.getGkey());
		// The waypoint gkey is hydrated as a StackBlock; if no block has that gkey, the row update
		// is skipped.
		if (wsTzBin != null)
		{
			// The marked row is minRow + 1, across every column from min to max; a zone with rows
			// 0 to 3 gets row 1 marked.
			YardTestUtils.findOrCreateStackStatusForRange(wsTzBin, wsTzBin.getMinRow() + 1L, wsTzBin.getMinRow() + 1L, wsTzBin.getMinColumn(), wsTzBin.getMaxColumn(), StackStatusUtils.getStatusCharsTransferType("", 'R'));
		}

		Date now = ArgoUtils.timeNow();
		// Both twins are due three minutes after the same now.
		_allTwinMoveList.get(0).getCarryWi1().setEstimatedMoveTime(DateUtils.addMinutes(now, 3));
		_allTwinMoveList.get(0).getCarryWi2().setEstimatedMoveTime(DateUtils.addMinutes(now, 3));
		endHibernate();
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);
		// Only the first action in the collection's iteration order is checked.
		assertTrue("Ths control action type is not twin waterside rack. The  type is [" + controlActions.iterator().next().getControlActionType() + "]", 
				controlActions.iterator().next().getControlActionType().getNameKey().contains("TwinWATERSIDEAsynchronous"));
	
    }

    /**
     * Inter-block move into a cantilever transfer zone. Move kinds allowed are set on the transfer
     * zones of each ASC block that has a cantilever zone, and AGV05 is placed at 01WS. The solve
     * must then return one action that is both a Dispatch and a cantilever action.
     */
    public void testAgvSchedulerForInterBlockCantileverMove() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		changeModelForYard1111("676861");
		ControlTestUtils.setAhtPoolName("AGVIBMOVECANT");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneCantileverMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
		BaseSingleCntrMoveTestData data = _allMoveList.get(0);
		startHibernateAtYard1111();

		//Update TZ to allow certain move kinds - that's important to determine what "kind" of TZ it is
		WiMoveKindEnum[] wsWiMoveKinds = {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		// Waterside zones take vessel discharge and load, landside zones take rail discharge and
		// load, and cantilever zones take yard moves plus vessel discharge and load.
		WiMoveKindEnum[] lsWiMoveKinds = {WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad};
		WiMoveKindEnum[] clWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		TestDataCreator testDataCreator = testdataProvider.getTestDataCreator();
		Set<AscBlockData> ascBlocks = testDataCreator.getAscBlocks();
		// Blocks without a cantilever transfer zone are left as loaded.
		for (AscBlockData ascBlock : ascBlocks) {
			// Only apply for ASCs that have a cantilever TZ
			if (ascBlock.getWsCantileverTzName() != null) {
				Yard thisYard = ContextHelper.getThreadYard();
				assert(thisYard != null);
				// The yard's bin model is downcast so StackBlock can look blocks up by name in it.
				YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
				StackBlock stowageBlock = StackBlock.findStackBlock(yardModel, ascBlock.getAscBlockName());
				List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(stowageBlock.getAbnGkey());
				// Each transfer zone association of the stowage block gets the block's name as its
				// group name.
				for (TransferZoneAssociation transferZoneAssociation : transferZoneAssociations) {
					transferZoneAssociation.setFieldValue(YardField.TZA_GROUP_NAME, ascBlock.getAscBlockName());
				}
				String wsTzName = ascBlock.getWsTzName();
				if (wsTzName != null) {
					StackBlock wsTz = StackBlock.findStackBlock(yardModel, wsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, wsWiMoveKinds);
				}
				String lsTzName = ascBlock.getLsTzName();
				if (lsTzName != null) {
					StackBlock lsTz = StackBlock.findStackBlock(yardModel, lsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(lsTz, lsWiMoveKinds);
				}
				String cantTzName = ascBlock.getWsCantileverTzName();
				if (cantTzName != null) {
					StackBlock clTz = StackBlock.findStackBlock(yardModel, cantTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(clTz, clWiMoveKinds);
				}
				// Pushes this block's changes to the database before the next block is handled.
				HibernateApi.getInstance().flush();
			}
		}

		// Place the AGV at the ASC transfer zone
		Che agv05 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
		// AGV05 is put at the 01WS yard position, resolved as a 20-foot slot.
		LocPosition ascTzPosition = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), "01WS", null, EquipBasicLengthEnum.BASIC20);
		agv05.setCheLastKnownLocPos(ascTzPosition);
		endHibernate();

		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		assertNotNull("The conrol action collection is null", controlActions);
		assertTrue("The size of control actions returned from solve completion event is not 1 {size =" + controlActions.size() + "]", controlActions.size() == 1);
		// Finds the action for this data's unit id among the returned actions.
		IAhtControlAction dispatchAction = AgvTestUtils.findControlActionForMove(controlActions, data.getUnitId());
		// isMatchingAll requires both Dispatch and the cantilever type name to match.
		assertTrue("Inter-block cantilever move is NOT dispatched",
				dispatchAction.getControlActionType().isMatchingAll(Arrays.asList(new String[]{"Dispatch", IAhtControlActionType.CANTILEVER})));
    }

    /**
     * Checks that the eligible transfer zones at origin and destination of an inter-block
     * cantilever move are not landside.
     */
    public void testAgvSchedulerForInterBlockCantileverMoveARGO95655() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    	// Same block setup as the previous test, except that landside and waterside zones also
    	// allow yard moves. No solve runs; only the AHT move built from the carry WI is checked.
    	ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneCantileverMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
        startHibernateAtYard1111();

        //Update TZ to allow certain move kinds - that's important to determine what "kind" of TZ it is
		WiMoveKindEnum[] wsWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		WiMoveKindEnum[] lsWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.RailDisch, WiMoveKindEnum.RailLoad};
		WiMoveKindEnum[] clWiMoveKinds = {WiMoveKindEnum.YardMove, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad};
		TestDataCreator testDataCreator = testdataProvider.getTestDataCreator();
		Set<AscBlockData> ascBlocks = testDataCreator.getAscBlocks();
		for (AscBlockData ascBlock : ascBlocks) {
			// We'll use cantilever specific logic, so only apply for ASCs that have a cantilever TZ
			if (ascBlock.getWsCantileverTzName() != null) {
				Yard thisYard = ContextHelper.getThreadYard();
				assert(thisYard != null);
				YardBinModel yardModel = (YardBinModel) HibernateApi.getInstance().downcast(thisYard.getYrdBinModel(), YardBinModel.class);
				StackBlock stowageBlock = StackBlock.findStackBlock(yardModel, ascBlock.getAscBlockName());
				List<TransferZoneAssociation> transferZoneAssociations = TransferZoneAssociation.findAllTZAssociationsForStowageBin(stowageBlock.getAbnGkey());
				for (TransferZoneAssociation transferZoneAssociation : transferZoneAssociations) {
					transferZoneAssociation.setFieldValue(YardField.TZA_GROUP_NAME, ascBlock.getAscBlockName());
				}
				String lsTzName = ascBlock.getLsTzName();
				if (lsTzName != null) {
					StackBlock lsTz = StackBlock.findStackBlock(yardModel, lsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(lsTz, lsWiMoveKinds);
				}
				String wsTzName = ascBlock.getWsTzName();
				if (wsTzName != null) {
					StackBlock wsTz = StackBlock.findStackBlock(yardModel, wsTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(wsTz, wsWiMoveKinds);
				}
				String cantTzName = ascBlock.getWsCantileverTzName();
				if (cantTzName != null) {
					StackBlock clTz = StackBlock.findStackBlock(yardModel, cantTzName);
					YardTestUtils.createOrUpdateMoveKindsAllowed(clTz, clWiMoveKinds);
				}
				HibernateApi.getInstance().flush();
			}
		}
		
		WorkInstruction wi = _allMoveList.get(0).getCarryWi();
		// The move is built from the carry WI while the session is open, and its eligible transfer
		// zones are read directly.
		IAhtMove move = AgvModelHelper.createAgvMove(wi);
		Map<ZoneLocationGroupType, IAhtWaypoint> startWps = move.getEligibleTransferZonesAtOrigin();
		assertNotNull(startWps);
		// Only the first waypoint in the map's iteration order is compared with LANDSIDE, at
		// origin and again at destination.
		assertNotSame(ZoneLocationGroupType.LANDSIDE, startWps.values().iterator().next().getTransferPositionType());
		Map<ZoneLocationGroupType, IAhtWaypoint> endWps = move.getEligibleTransferZonesAtDestination();
		assertNotNull(endWps);
		assertNotSame(ZoneLocationGroupType.LANDSIDE, endWps.values().iterator().next().getTransferPositionType());

		endHibernate();
    }
	
	/**
	 * Builds a quay zone named pow with one queue at 20 cycles per hour, the given push rate
	 * factor and one QC work queue waypoint. The expected times in testGetEstimatedCompletionTime
	 * equal 3,600,000 ms divided by (20 × factor): factor 1.0 gives 180,000 ms, 0.5 gives 360,000
	 * ms and 1.5 gives 120,000 ms.
	 */
	private static IAhtZone createDummyAgvZoneWithPushRateFactor(double inFactor) {
		AhtZone agvZone = new AhtZone("pow", "pow") ;
		// Some random queue ID - it's not really used:
		String tempQueueNamePostfix = "XYZ";
		// The queue's key is generated by the zone from the XYZ postfix, while the map below files
		// the queue under the bare postfix.
		String agvZoneQueuePrimaryKey = agvZone.generateAgvZoneQueueName(tempQueueNamePostfix);
		AhtZoneQueue zoneQueue = new AhtZoneQueue(agvZoneQueuePrimaryKey,agvZoneQueuePrimaryKey, agvZone);
		zoneQueue.setPushRate(20L);				// cycles/hour
		Map<Serializable, IAhtZoneQueue> defaultQueue = new HashMap<Serializable, IAhtZoneQueue>();
		defaultQueue.put(tempQueueNamePostfix, zoneQueue);
		agvZone.setAgvZoneQueueMap(defaultQueue);
		agvZone.setPushRateFactor(inFactor);
		agvZone.setZoneType(new ZoneType("Quay")); // Needed by getEstimatedCompletionTime()
		agvZone.addTransferZoneWaypoint(new QcWorkQueueAhtWaypoint(0L, "wq", 0L, "pow"));
		return agvZone;
	}
	
	/**
	 * This is a unit test to test AhtDeferralWorker.getEstimatedCompletionTime().
	 */
	public void testGetEstimatedCompletionTime() {
		// Each call builds a new zone; the positive factors check the returned offset from now,
		// and the others check the failure.
		doOneGetEstCompletionTimeTest(1.0, 180000L);
		doOneGetEstCompletionTimeTest(0.5, 360000L);
		doOneGetEstCompletionTimeTest(1.5, 120000L);
		doOneGetEstCompletionTimeTest(0.0, -1L); // pushRateFactor too small
		doOneGetEstCompletionTimeTest(-1.0, -1L); // pushRateFactor too small
	}
	
	/**
	 * Builds a zone for the factor, asks a deferral worker of type LiftAGV for its estimated
	 * completion time, and checks that this time minus a now read just before the call lies
	 * strictly within 100 ms of the expected offset. If a BizFailure is thrown instead, the
	 * expected value must be -1 and the message key PUSH_RATE_FACTOR_NEGATIVE, so a positive
	 * expectation fails on a BizFailure.
	 */
	private static void doOneGetEstCompletionTimeTest(double inPushRateFactor, long inExpectedCompleteTimeMillis) {
		try {
			IAhtZone zone = createDummyAgvZoneWithPushRateFactor(inPushRateFactor);
			IAhtWorker deferralWorker = new AhtDeferralWorker(zone, new AhtDeferralType("LiftAGV"));
			// now is read before the call; the 100 ms band on each side allows for time passing
			// between this read and the one inside the call.
			long nowMillis = (new Date()).getTime();
			Date complete = deferralWorker.getEstimatedCompletionTime();
			assertNotNull("testGetEstimatedCompletionTime(): getEstimatedCompletionTime() returned null", complete);
			long completeMillis = complete.getTime();
			long diffMillis = completeMillis - nowMillis;
			long milliPlusOrMinus = 100L;
			assertTrue("testGetEstimatedCompletionTime(): diffMillis not in range"
					, diffMillis > (inExpectedCompleteTimeMillis - milliPlusOrMinus) 
						&& diffMillis < (inExpectedCompleteTimeMillis + milliPlusOrMinus));
		} catch (BizFailure inBizFailure) {
			assertEquals("testGetEstimatedCompletionTime(): expected INVALID_COMPLETION_TIME", -1L, inExpectedCompleteTimeMillis);
			assertEquals("testGetEstimatedCompletionTime(): BizFailure key not PUSH_RATE_FACTOR_NEGATIVE"
					, ControlPropertyKeys.PUSH_RATE_FACTOR_NEGATIVE, inBizFailure.getMessageKey());
		}
	}
	/**
	 * Vessel load moves of the current test's data, used where a test needs load-specific
	 * accessors such as getUfv or getLocSlotQcTz.
	 */
	private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();

	/**
	 * testAgvSchedulerForQueryPerformanceTestingForLDC: test to make sure that the agv scheduler run with LDC is faster than without.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvSchedulerForQueryPerformanceTestingForLDC() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		// Three runs over the same two XML files: a warm-up, a timed run after the live
		// positionable cache is cleared, and a timed run after it is rebuilt. The rebuilt-cache
		// run must take less total time.
		ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// The yard key is read from the user context inside a transaction and kept for the cache
		// calls below.
		pt.invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				_yardKey = (Long) ContextHelper.getYardKey(ContextHelper.getThreadUserContext());
			}

		});
		// In this class, the provider's first three slots take vessel load, discharge and
		// inter-block files, and the sixth takes twin vessel load files.
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", null, null, null, null,
				null, null);
		_allMoveList = testdataProvider.getAllMoveList();
		// Run a dry run for getting cache loaded first
		CodeTimer ct1 = new CodeTimer(LOGGER);
		runAgvSchedulerWithXmlData();
		ct1.report(Level.INFO, " Test AgvSchedulerWithXmlData Dry Run ");
		// Clearing after the warm-up means the next timed run has no cache.
		YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
		// Each timed run gets a fresh provider over the same files, and with it a newly loaded set
		// of moves.
		ContainerMoveTestDataProvider testdataProvider2 = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", null, null, null, null,
				null, null);
		_allMoveList = testdataProvider2.getAllMoveList();
		CodeTimer ct3 = new CodeTimer(LOGGER);
		runAgvSchedulerWithXmlData();
		ct3.report(Level.INFO, " Test AgvSchedulerWithXmlData without LDC ");
		ContainerMoveTestDataProvider testdataProvider3 = new ContainerMoveTestDataProvider(
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", null, null, null, null,
				null, null);
		_allMoveList = testdataProvider3.getAllMoveList();
		// Rebuilt before the third run so that run has the cache; it is cleared again once timed.
		YardTestUtils.rebuildLivePositionableCacheForYard(_yardKey);
		CodeTimer ct2 = new CodeTimer(LOGGER);
		runAgvSchedulerWithXmlData();
		ct2.report(Level.INFO, " Test AgvSchedulerWithXmlData with LDC");
		YardTestUtils.clearLivePositionableCacheForYard(_yardKey);
		// The rebuilt-cache time is compared with the cleared-cache time; the warm-up time is only
		// logged.
		assertTrue("Running with LDC should be faster", ct2.getTotalMillis() < ct3.getTotalMillis());

	}

	/**
	 * testAgvSchedulerForVesselLoad: This test intended to test the functionality of agv scheduler with one load move.
	 * Expected result: One load move will be returned.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvSchedulerForVesselLoad() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
		// runAgvSchedulerWithXmlData takes the pool from the only move and assigns it to the point
		// of work before solving.
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
		// we expect to get only one load move from this test
		assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);
		// The move kind is compared by equals against a new LOAD MoveKind.
		assertTrue("Ths control action move has a move kind which is not a Load move. The move type is ["
				+ controlActions.iterator().next().getMove().getMoveKind() + "]", controlActions.iterator().next().getMove()
				.getMoveKind().equals(new MoveKind("LOAD")));
	}

	/**
	 * testAgvSchedulerForPluggedInReeferVesselLoad: This test intended to verify that we will skip stacking job that has a reefer container with power on
	 *
	 */
	public void testAgvSchedulerForPluggedInReeferVesselLoad() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		// Sets requires-power and plugs the reefer in within one session, and keeps its unit id
		// for the lookup after the solve.
		ControlTestUtils.setAhtPoolName("AGVLOADVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_allMoveList = testdataProvider.getAllMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();
		String unitId = null;
		// Update the load container to require power and plug it in
		startHibernateAtYard1111();
		try {
			UnitFacilityVisit ufv = _loadList.get(0).getUfv();
			ufv.getUfvUnit().updateRequiresPower(Boolean.TRUE);
			ControlTestUtils.powerOnReefer(ufv);
			unitId = ufv.getUfvUnit().getUnitId();
		} finally {
			endHibernate();
		}

		// The returned actions are not checked; the outcome is read from the work assignments.
		runAgvSchedulerWithXmlData();
		// Load move for reefer with power plugged on should not be created
		startHibernateAtYard1111();
		try {
			// No work assignment for the unit means no stacking job was created for it.
			WorkAssignment workAssignment = getControlFinder().findWorkAssignment(unitId);
			assertNull("WorkAssignment should not be created for unit [" + unitId + "]", workAssignment);
		} finally {
			endHibernate();
		}

	}

	/**
	 * testAgvSchedulerForVesselLoadWithParkingMove: This test intended to test the parking functionality.
	 * One stacking move and one parking move should be created.
	 *
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws BizViolation
	 */
	public void testAgvSchedulerForVesselLoadWithParkingMove() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		// Move TEST0000001 is due in 10 seconds and TEST0000002 in 15 minutes, and AGV01 and AGV02
		// both start at the QC transfer zone.
		setUpDataForTwoLoadMoves("AGVVESSEL", 10, 15*60);
		ISolveStatusEvent solveStatusEvent = null;
		try {
			// A solve exception is only logged; the assertNotNull below then fails the test.
			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		} catch (Exception e) {
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
				.getControlActions();
		// we expect to get two control actions from pre-dispatch
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

		startHibernateAtYard1111();
		try {
			// All work assignments of the yard are counted, so the yard must hold no others from
			// earlier data.
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
					PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));

			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 2", workAssignments.size() == 2);
			int repositionStatusCount = 0;
			int receiveStatusCount = 0;
			for (WorkAssignment workAssignment : workAssignments) {
				// Every assignment must be a pending reposition or receive, and the counters then
				// require exactly one of each.
				assertTrue(
						"The move purpose is not 'ITV_REPOSITION' or 'ITV_RECEIVE' for WA[gkey=" + workAssignment.getWorkassignmentGkey()
								+ "]", WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()
								|| WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
				assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]",
						WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
				if (WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()) {
					repositionStatusCount++;
				} else if (WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum()) {
					receiveStatusCount++;
				}
			}
			// we expect to get one repositioning move because of parking
			assertTrue("The size of 'ITV_REPOSITION' work assignemnts returned from pre-dispatch is not 1",
					repositionStatusCount == 1);
			// we expect to get the stacking move
			assertTrue("The size of 'ITV_RECEIVE' work assignemnts returned from pre-dispatch is not 1", receiveStatusCount == 1);
		} finally {
			endHibernate();
		}
    }

	/**
	 * testAgvSchedulerForArgo53411: two load moves with the same estimated move time are scheduled and their
	 * work assignments are marked as sending; then the estimated move times are moved 30s later and the
	 * scheduler is run twice more.
	 */
	public void testAgvSchedulerForArgo53411() throws InterruptedException, ExecutionException, TimeoutException,
			BizViolation {
		// Both moves are due in 15 minutes for the first solve.
		setUpDataForTwoLoadMoves("AGVVESSEL", 15*60, 15*60);
		ISolveStatusEvent solveStatusEvent = null;
		solveStatusEvent =
						ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
				.getControlActions();
		// we expect to get two control actions from pre-dispatch
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

		startHibernateAtYard1111();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
					PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));

			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 2", workAssignments.size() == 2);
			for (WorkAssignment workAssignment : workAssignments) {
				assertTrue(
						"The move purpose is not 'ITV_REPOSITION' or 'ITV_RECEIVE'for WA[gkey=" + workAssignment.getWorkassignmentGkey()
								+ "]", WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()
								|| WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
				assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]",
						WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
				// Both assignments are set to SENDING before the estimated move times change and
				// the scheduler runs again.
				workAssignment.setWorkassignmentStatusEnum(WaStatusEnum.SENDING);
			}
		} finally {
			endHibernate();
		}
        // update data
		startHibernateAtYard1111();
        try {
            // Only TEST0000001 and TEST0000002 get now plus 30 seconds; any other unit is set to
            // now.
            for (BasicVesselLoadJobTestData moveTestData : _loadList) {
                String unitId = moveTestData.getUnitId();
                WorkInstruction carryWi = moveTestData.getCarryWi();
                Calendar calendar = Calendar.getInstance(); // creates calendar

                // Since the move gets dispatched, so the ETA get increased by 30s
                if ("TEST0000001".equals(unitId) || "TEST0000002".equals(unitId)) {
                    calendar.add(Calendar.SECOND, 30); // adds 30s
				}

                carryWi.setEstimatedMoveTime(calendar.getTime());

            }
		} finally {
			endHibernate();
		}

		// The two further solves are checked only for returning a status event.
		solveStatusEvent =
				ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);

		// we run it again
		solveStatusEvent =
						ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);
	}

	/**
	 * Loads the two-load-move file and assigns the first move's pool to the point of work. In a
	 * second session it sets estimated move times from now: TEST0000001 gets
	 * inMoveTimeOffsetForMove1 seconds, TEST0000002 gets inMoveTimeOffsetForMove2 seconds, and any
	 * other unit gets now. AGV01 and AGV02 are both placed at the QC transfer zone of the first
	 * move. Fills _loadList, _allMoveList and _agvPoolGkey.
	 */
	private void setUpDataForTwoLoadMoves(String inPoolName, int inMoveTimeOffsetForMove1, int inMoveTimeOffsetForMove2){
		ControlTestUtils.setAhtPoolName(inPoolName);
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml");
		// Both lists are filled before assignAgvPoolToPow reads _allMoveList below.
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow(_loadList.get(0).getCarryChe().getChePool());
		endHibernate();

		startHibernateAtYard1111();
		String qcTzName = null;
		String ascTzName = null;
		for (BasicVesselLoadJobTestData moveTestData : _loadList) {
			// The zone names come from the first move; later moves fill them only if the first
			// gave null.
			if (qcTzName == null || ascTzName == null) {
				qcTzName = moveTestData.getLocSlotQcTz();
				ascTzName = moveTestData.getOriginTzPosition();
			}
			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();
			// A new Calendar per move starts at the current time, so each offset counts from about
			// now.
			Calendar calendar = Calendar.getInstance(); // creates calendar

			if ("TEST0000001".equals(unitId)) {
				calendar.add(Calendar.SECOND, inMoveTimeOffsetForMove1); // adds the offset in seconds
			} else if ("TEST0000002".equals(unitId)) {
				calendar.add(Calendar.SECOND, inMoveTimeOffsetForMove2); // adds the offset in seconds
			}
			carryWi.setEstimatedMoveTime(calendar.getTime());

		}
		Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
		Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
		// Resolved as a 20-foot yard position in the thread's yard.
		LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), qcTzName, null, EquipBasicLengthEnum.BASIC20);
		LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), ascTzName, null, EquipBasicLengthEnum.BASIC20);
		agv01.setCheLastKnownLocPos(qcTzPosiion);
		agv02.setCheLastKnownLocPos(qcTzPosiion);

		endHibernate();

	}


	/**
	 * testAgvSchedulerForParkingMove: This test tests a parking case for one load move whose estimated move time
	 * is 15 minutes later; a repositioning work assignment is expected for AGV01, then the scheduler is run again.
	 */
	public void testAgvSchedulerForParkingMove() throws InterruptedException, ExecutionException,
			TimeoutException, BizViolation {
		// One load move due in 15 minutes, with AGV01 at the QC transfer zone. The solve must
		// yield one action and one yard work assignment, and AGV01's assignment must be a pending
		// reposition. The pool is then looked up by name, and a second solve only has to return a
		// status.
		ControlTestUtils.setAhtPoolName("AGVVESSEL");
		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider
				.getVesselLoadDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml");
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		startHibernateAtYard1111();
		ChePool pool = _loadList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
		assignAgvPoolToPow(_loadList.get(0).getCarryChe().getChePool());
		endHibernate();
		// update data
		startHibernateAtYard1111();
		String qcTzName = null;
		String ascTzName = null;
		for (BasicVesselLoadJobTestData moveTestData : _loadList) {
			if (qcTzName == null || ascTzName == null) {
				qcTzName = moveTestData.getLocSlotQcTz();
				ascTzName = moveTestData.getOriginTzPosition();
			}
			String unitId = moveTestData.getUnitId();
			WorkInstruction carryWi = moveTestData.getCarryWi();
			Calendar calendar = Calendar.getInstance(); // creates calendar

			if ("TEST0000001".equals(unitId)) {
				calendar.add(Calendar.MINUTE, 15); // adds 15 minutes
			}
			carryWi.setEstimatedMoveTime(calendar.getTime());

		}
		Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
		LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), qcTzName, null, EquipBasicLengthEnum.BASIC20);
		LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper
				.getThreadYard().getYrdId(), ascTzName, null, EquipBasicLengthEnum.BASIC20);
		agv01.setCheLastKnownLocPos(qcTzPosiion);
		
		endHibernate();

		ISolveStatusEvent solveStatusEvent = null;
		try {
			solveStatusEvent =
					ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		} catch (Exception e) {
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent())
				.getControlActions();
		// we expect to get one control action from pre dispatch
		assertTrue("The size of control actions returned from solve completion event is not 1", controlActions.size() == 1);

		startHibernateAtYard1111();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment").addDqPredicate(
					PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));

			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 1", workAssignments.size() == 1);
			for (WorkAssignment workAssignment : workAssignments) {
				// Only AGV01's assignment is checked; the size check above allows just one.
				if("AGV01".equals(workAssignment.getWorkassignmentChe().getCheShortName())){
					assertTrue(
							"The move purpose is not 'ITV_REPOSITION' for WA[gkey=" + workAssignment.getWorkassignmentGkey()
									+ "]", WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum());
					assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]",
							WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
				}
			}
		} finally {
			endHibernate();
		}

		// Run the pre dispatch again
		startHibernateAtYard1111();
		// The pool gkey is found again by the pool name in a new session.
		_agvPoolGkey = ControlTestUtils.findOrCreateChePool("AGVVESSEL").getPoolGkey();
		endHibernate();

		solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);
	}


	/**
	 * Opens a session and takes the pool of the first entry of _allMoveList, or of
	 * _allTwinMoveList when that list is empty, then stores its gkey and assigns it to the point
	 * of work. It ends the session, runs the advanced scheduler for that pool with the given
	 * listeners, and returns the completion event's control actions. If both lists are empty, the
	 * solve runs for whatever _agvPoolGkey already holds.
	 */
	private Collection<IAhtControlAction> runAgvSchedulerWithXmlData(@Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners) {

    	// find agv pool from move data and assign it to the point of work
		startHibernateAtYard1111();
		if (!_allMoveList.isEmpty()) {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
		} else if (!_allTwinMoveList.isEmpty()) {
			ChePool pool = _allTwinMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
		}
		endHibernate();

		// The solve runs after the session has ended.
		ISolveStatusEvent solveStatusEvent =
				ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, inProblemSolverEventListeners);
		assertNotNull(solveStatusEvent);
		return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
	}

	/**
	 * Same run with no event listeners.
	 */
	private Collection<IAhtControlAction> runAgvSchedulerWithXmlData() {
		return runAgvSchedulerWithXmlData(null);
	}
	/**
	 * Discharge moves of the current test's data.
	 */
	private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();

	public void testAgvSchedulerForTandemDschWithXmlData() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		// Two discharge moves become a tandem pair: the WI of TEST0000005 is tandem with the next
		// and that of TEST0000006 with the previous, and both are due in 15 seconds. The solve
		// must return two actions and the yard two assignments, and those of AGV03 and AGV04 must
		// be pending receives.
		ControlTestUtils.setAhtPoolName("AGVTANDEMVESSEL");

		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoTandems.xml");
		_dschList = testdataProvider.getVesselDischargeMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		startHibernateAtYard1111();

		ChePool pool = _dschList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		assignAgvPoolToPow(_dschList.get(0).getCarryChe().getChePool());

		endHibernate();

		startHibernateAtYard1111();

		WorkInstruction wi1 = null;
		WorkInstruction wi2 = null;
		for (BasicVesselDschOnAgvJobTestData moveTestData : _dschList) {
			String unitId = moveTestData.getUnitId();
			if ("TEST0000005".equals(unitId)) {
				wi1 = moveTestData.getCarryWi();
			} else if ("TEST0000006".equals(unitId)) {
				wi2 = moveTestData.getCarryWi();
			}
		}
		// One Calendar value, now plus 15 seconds, is shared by both WIs so they are due at the
		// same moment.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, 15);
		wi1.setEstimatedMoveTime(calendar.getTime());
		wi2.setEstimatedMoveTime(calendar.getTime());

		wi1.updateWiIsTandemWithNext(true);
		wi2.updateWiIsTandemWithPrevious(true);
		// The flag updates are followed by explicit updates of both WIs in the same session.
		HibernateApi.getInstance().update(wi1);
		HibernateApi.getInstance().update(wi2);
		endHibernate();

		ISolveStatusEvent solveStatusEvent = null;
		try {
			solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		} catch (Exception e) {
			LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
		}
		assertNotNull(solveStatusEvent);
		Collection<IAhtControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
		assertTrue("The size of control actions returned from solve completion event is not 2", controlActions.size() == 2);

		startHibernateAtYard1111();
		try {
			DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
					.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
			List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
			assertTrue("The size of work assignemnts returned from pre-dispatch is not 2", workAssignments.size() == 2);

			for (WorkAssignment workAssignment : workAssignments) {
				// Assignments of other AGVs are skipped, not failed.
				if (!"AGV03".equals(workAssignment.getWorkassignmentChe().getCheShortName())
						&& !"AGV04".equals(workAssignment.getWorkassignmentChe().getCheShortName())) {
					continue;
				}
				assertTrue("The move purpose is not 'ITV_RECEIVE' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum());
				assertTrue("The status is not 'PENDING_DISPATCH' for WA[gkey=" + workAssignment.getWorkassignmentGkey() + "]", WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Verifies that an AGV which has left a parallel buffer on its way to the QC is too late
	 * for an opportunistic itv-cancel.
	 */
	public void testTooLateToCancelAgvOriginatingFromPbToQc() throws BizViolation {
		// An AGV that has left a parallel buffer on its way to the QC. After the travel-to-QC and
		// exited-origin events, an opportunistic ITV cancel of its discharge WI must count as too
		// late, and the AGV's last known position must lie in a yard section.
		changeModelForYard1111("650821");

		startHibernateAtYard1111();

		// Moves and history are purged before the default discharge data is created and reset.
		ControlTestUtils.purgeMovesAndHistory();
		// create a discharge job
		BasicVesselDschOnAgvJobTestData dischargeData = initializeDschTestData();

		dischargeData.reset();
		// The parallel buffer layout must exist before positionAgvAtPb looks up its first section.
		ControlTestUtils.layoutYardWithParallelBuffers();

		positionAgvAtPb(dischargeData.getCarryChe());

		endHibernate();

		startHibernateAtYard1111();
		// The QC move is dispatched in a new session, before the AGV events are processed.
		dischargeData.dispatchQcMove();

		// The carry work assignment is found or created for the carry CHE and WI. The AGV task
		// delegate then processes travel to the QC to load and exit from origin, both at the
		// current time.
		WorkAssignment wa = ControlTestUtils.findOrCreateWorkAssignment(dischargeData.getCarryChe(), dischargeData.getCarryWi());
		IAgvTaskDelegate agvTaskDelegate = (IAgvTaskDelegate) Roastery.getBean("agvTasks");
		agvTaskDelegate.processAhtTravelToQcToLoad(wa, new Date());
		agvTaskDelegate.processAhtExitedOrigin(wa, new Date());

		assertTrue("Should NOT cancel an agv originating from PB to QC to fetch a discharge move; its too late.", ControlUtils.isTooLateForOpportunisticItvCancel(dischargeData.getCarryWi()));
		endHibernate();

		startHibernateAtYard1111();
		LocPosition agvLastPos = dischargeData.getCarryChe().getCheLastKnownLocPos();
		// positionAgvAtPb put the AGV on a stack in the first parallel buffer section, and after
		// the exit the last known position's bin must be a YardSection.
		assertTrue("Agv last position is NOT bumped to PB section.", AbstractBin.isBinInstanceOf(agvLastPos.getPosBin(), YardSection.class));
		endHibernate();

	}

	/**
	 * Two load moves whose work queues are renamed to the same name must both be scheduled.
	 */
	public void testRunSchedulerWithNonUniqueWorkqueues() throws BizViolation {
		changeModelForYard1111("650721");
		String workQueueName = "KRK_LOAD_Q";
		startHibernateAtYard1111();
		// Moves, history and all AGVs are purged in one session, and the test data is loaded in
		// the next.
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		endHibernate();
		startHibernateAtYard1111();

		List<BasicVesselLoadJobTestData> loadJobTestDataList = VesselLoadTestDataProvider.getTestData("testdata/steadystate/LoadToDifferentQc.xml");

		for (BasicVesselLoadJobTestData data : loadJobTestDataList) {
			data.reset(false);
		}

		ControlTestUtils.layoutYardWithParallelBuffers();
		endHibernate();
		startHibernateAtYard1111();
		// The pool key is read from the first move's carry CHE before the loop changes the queues.
		Serializable agvPoolGKey = loadJobTestDataList.get(0).getCarryChe().getChePool().getPrimaryKey();
		for (BasicVesselLoadJobTestData data : loadJobTestDataList) {
			WorkInstruction carryWi = data.getCarryWi();
			WorkQueue wq = carryWi.getWiWorkQueue();
			// Every WI's queue gets the same name, the WI is due now, and its point of work gets
			// the ITV pool.
			wq.setFieldValue(MovesField.WQ_NAME, workQueueName);
			carryWi.setEstimatedMoveTime(new Date());
			AgvTestUtils.assignItvPoolForPow(data);
		}
		endHibernate();
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		assertTrue("Agv scheduler execution failed.", solveStatusEvent.isSuccess());

		startHibernateAtYard1111();
		// The first and second moves must both have an ITV work assignment; further moves in the
		// data are not checked.
		assertNotNull("Work instruction is NOT scheduled", loadJobTestDataList.get(0).getCarryWi().getWiItvWorkAssignment());
		assertNotNull("Work instruction is NOT scheduled", loadJobTestDataList.get(1).getCarryWi().getWiItvWorkAssignment());
		endHibernate();
	}

	// An AGV occupies the only free TP rack while the other TPs are temp-blocked,
	// so the scheduled AGV must stay pending dispatch.
	public void testChePrecendenceForAnOccupiedTp() throws BizViolation {

		// Sequence: a solve, then move 102's AGV occupies the column-1 TP rack while the other
		// stacks are blocked, then the CHE dispatcher runs rather than the scheduler.
		changeModelForYard1111("665941");
		startHibernateAtYard1111();

		ControlTestUtils.purgeAllAhts();
		purgeMovesAndHistory();

		BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "101");
		BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "102");

		data101.reset(false);
		data102.reset(false);

		// Racks are set up on the origin transfer zone block of move 101.
		ControlTestUtils.setupRacks(data101.getOriginAscBlockTzName());

		ControlTestUtils.layoutYardWithParallelBuffers();
		// Move 101's AGV starts in the first parallel buffer and then gets a FULL lift status.
		positionAgvAtPb(data101.getCarryChe());

		Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForPow(data101);
		data101.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		// keep 102 out of the first scheduler run
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.UNAVAIL);

		endHibernate();
		// The first solve runs for the pool while move 102's AGV is unavailable.
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		startHibernateAtYard1111();

		// Move 101's AGV must now hold a pending ITV receive assignment.
		WorkAssignment wa = getControlFinder().findFirstPendingWorkAssignmentForChe(data101.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull(wa);

		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
		StackBlock tzBlock = StackBlock.findStackBlock(data101.getOriginAscBlockTzName());
		assertNotNull(tzBlock);
		Serializable laneGKey = null;
		List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		// For each TP stack of the zone, a rack in column 1 gets move 102's AGV and every stack
		// beyond column 1 is temp-blocked; column-1 stacks that are not racks are left as they
		// are.
		for (AbstractBin tp : tpSlots) {
			YardStack stack = YardStack.downcast(tp);
			if (stack.isRack() && stack.getAstColIndex() == 1l) {
				DriveTimeTestUtils.placeAgvInPosition(data102.getCarryChe(), tp.getAbnName());
			} else if (stack.getAstColIndex() > 1) {
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testChePrecendenceForAnOccupiedTp");
			}
		}

		endHibernate();
		// Only the CHE dispatcher runs here, trying to dispatch move 101's pending assignment.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();

		WorkAssignment agvWa = data101.getCarryWaFromWi();

		// The assignment must stay pending dispatch with no error details recorded.
		assertNull(agvWa.getWorkassignmentErrorDetails());
		assertEquals("Agv should NOT be dispatched as the only availavle TP is occupied by an another Agv",
				WaStatusEnum.PENDING_DISPATCH, agvWa.getWorkassignmentStatusEnum());
		endHibernate();

	}


	/**
	 * Verifies that an idle Agv parked at a TP rack gets a reposition job into the parallel buffer range.
	 *
	 * @throws BizViolation
	 */
	public void testRepositionAgvToPB() throws BizViolation {
		// Lambdas cannot assign locals, so the data, the idle AGV and the pool key leave the
		// session bodies through one-element arrays.
		changeModelForYard1111("665941");
		BasicVesselDschOnAgvJobTestData[] data101 = new BasicVesselDschOnAgvJobTestData[1];
		Che[] idleAgv = new Che[1];
		Serializable[] agvPoolGKey = new Serializable[1];

		// The purge runs in a session of its own, before the data is created.
		sessionForYard1111()
				.invokeRunnable(() -> {
					purgeMovesAndHistory();
					ControlTestUtils.purgeAllAhts();
				}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					data101[0] = BasicVesselDschOnAgvJobTestData.getDefaultData();
					data101[0].reset(false);

					// AGV03 is initialised as the idle AGV; at the end of this session it is set
					// WORKING with an IDLE job step state.
					idleAgv[0] = ControlTestUtils.initAgvChe("AGV03");

					ControlTestUtils.setupRacks(data101[0].getDestinationAscBlockTzName());
					ControlTestUtils.layoutYardWithParallelBuffers();
					positionAgvAtPb(data101[0].getCarryChe());
					agvPoolGKey[0] = AgvTestUtils.assignItvPoolForPow(data101[0]);

					data101[0].getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

					idleAgv[0].setCheStatusEnum(CheStatusEnum.WORKING);
					idleAgv[0].setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
				}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					// Move 101's AGV must start idle before its carry WI is dispatched.
					assertEquals(CheJobStepStateEnum.IDLE, data101[0].getCarryChe().getCheJobStepStateEnum());

					// dispatch the initial carry wi
					data101[0].dispatchCarryWi();
					// The AGV travels to the QC, and the QC move is initiated and completed from
					// vessel onto the AGV via platform. The AGV is then loaded at the QC, and the
					// carry WI must be carry underway.
					data101[0].processAgvTravelToQcToLoad();
					WorkAssignment fetchWa = data101[0].initiateQcMove();
					data101[0].completeQcMoveCtrFromVesselToAgvViaPlatform(fetchWa);
					data101[0].completeAgvLoadedAtQc();
					assertEquals("Move should be carry underway", WiMoveStageEnum.CARRY_UNDERWAY, data101[0].getCarryWi().getWiMoveStage());

					// A laden dispatch is tried, then auto dispatch is suspended on the carry AGV.
					getControlDispatcher().attemptLadenItvDispatch(data101[0].getCarryChe());
					data101[0].getCarryChe().setCheSuspendAutoDispatch(true);

				}).throwIfError();

		sessionForYard1111()
				.invokeRunnable(() -> {
					// The destination transfer zone block of move 101: the idle AGV goes onto its
					// column-1 rack and the carry WI is moved to that same TP.
					StackBlock tzBlock = StackBlock.findStackBlock(data101[0].getDestinationAscBlockTzName());
					assertNotNull(tzBlock);
					Serializable laneGKey = null;
					List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
					LOGGER.info("Found " + tpSlots.size() + " TP slots for TZ " + tzBlock);
					WorkInstruction agvWi = null;
					for (AbstractBin tp : tpSlots) {
						YardStack stack = YardStack.downcast(tp);
						if (stack.isRack() && stack.getAstColIndex() == 1l) {
							DriveTimeTestUtils.placeAgvInPosition(idleAgv[0], tp.getAbnName());
							HibernateApi.getInstance().update(idleAgv[0]);
							// The carry WI is hydrated again by primary key in this session before
							// its position is updated.
							WorkInstruction wi1 = WorkInstruction.hydrate(data101[0].getCarryWi().getPrimaryKey());
							ControlTestUtils.findOrCreateTransferQueue();
							// The new WI position is a 20-foot yard position at the TP's name.
							LocPosition tpPos = LocPosition.createYardPosition(getYrd1111(), tp.getAbnName(), null, EquipBasicLengthEnum.BASIC20, true);
							wi1.updateWiPosition(tpPos);
							HibernateApi.getInstance().update(wi1);
							LOGGER.info("Placed " + idleAgv[0] + " in rack " + stack + ", updated " + wi1.describeWi() + " to the same");
						} else if (stack.getAstColIndex() > 1) {
							// Stacks beyond column 1 are temp-blocked; other column-1 stacks are
							// only logged.
							StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testChePrecendenceForAnOccupiedTp");
							LOGGER.info("Marked temp-blocked " + (stack.isRack() ? "rack " : "non-rack ") + stack);
						} else {
							LOGGER.info("Skipped over " + (stack.isRack() ? "rack " : "non-rack ") + stack);
						}
					}
				}).throwIfError();

		// The solve runs after all sessions have ended, and then the idle AGV must have a parking
		// job into the parallel buffer.
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey[0]);
		assertParkingJobInParallelBufferRange(idleAgv[0]);
	}

	/**
	 * Checks in a new session that inAgv has at least one pending ITV reposition assignment and
	 * that the drive instruction of the first one targets a parallel buffer position.
	 */
	private void assertParkingJobInParallelBufferRange(Che inAgv) throws BizViolation {
		sessionForYard1111()
				.invokeRunnable(() -> {
					List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inAgv, WaMovePurposeEnum.ITV_REPOSITION);
					assertTrue(!waList.isEmpty());

					DriveInstruction di = getControlFinder().findDriveInstructionForWorkAssignment(waList.get(0));
					assertNotNull(di);
					assertTrue(di.getDiPosition().isParallelBuffer());
				}).throwIfError();
	}


	// Test verifies that an idle Agv parked at a TP with a pending claim is evicted by a parking action.
	public void testChePrecendenceIdleAgvOccupyingTpWithPendingClaim() throws BizViolation {

		// Move 101 is scheduled and dispatched first. Move 102's idle AGV is then put on the
		// column-1 rack of move 101's origin zone, with the stacks beyond column 1 blocked, and
		// the next solve must produce a parking action for that AGV.
		changeModelForYard1111("665942");
		startHibernateAtYard1111();

		purgeMovesAndHistory();

		ControlTestUtils.purgeAllAhts();

		BasicVesselLoadJobTestData data101 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "101");
		BasicVesselLoadJobTestData data102 = VesselLoadTestDataProvider.getTestData("testdata/steadystate/VesselLoadTestDataForSmartParking.xml", "102");

		data101.reset(false);
		data102.reset(false);

		ControlTestUtils.setupRacks(data101.getOriginAscBlockTzName());

		ControlTestUtils.layoutYardWithParallelBuffers();
		positionAgvAtPb(data101.getCarryChe());

		Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForPow(data101);
		data101.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		// keep 102 out of the first scheduler run
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.UNAVAIL);

		endHibernate();
		// The first solve runs while move 102's AGV is unavailable.
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);
		startHibernateAtYard1111();
		WorkAssignment wa = getControlFinder().findFirstPendingWorkAssignmentForChe(data101.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
		assertNotNull(wa);

		endHibernate();

		// The dispatcher must move 101's assignment out of pending dispatch.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		startHibernateAtYard1111();
		assertNotSame("Agv is NOT dispatched", WaStatusEnum.PENDING_DISPATCH, data101.getCarryWaFromWi().getWorkassignmentStatusEnum());
		endHibernate();

		// Now place idle agv 102 on a TP slot

		startHibernateAtYard1111();
		// Move 102's AGV returns to WORKING before it is placed on the rack.
		data102.getCarryChe().setCheStatusEnum(CheStatusEnum.WORKING);
		StackBlock tzBlock = StackBlock.findStackBlock(data101.getOriginAscBlockTzName());
		assertNotNull(tzBlock);
		List<AbstractBin> tpSlots = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
		for (AbstractBin tp : tpSlots) {
			YardStack stack = YardStack.downcast(tp);
			if (stack.isRack() && stack.getAstColIndex() == 1l) {
				DriveTimeTestUtils.placeAgvInPosition(data102.getCarryChe(), tp.getAbnName());
			} else if (stack.getAstColIndex() > 1) {
				StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), tp, "testChePrecendenceForAnOccupiedTp");
			}
		}

		endHibernate();
		// Success is asserted first, then AgvTestUtils looks for a parking action naming move
		// 102's carry CHE.
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

		assertTrue("Aht scheduler execution failed", solveStatusEvent.isSuccess());

		assertTrue("Idle Agv parked at the TP which has a pending claim for an incoming production move is NOT evicted", AgvTestUtils.assertParkingControlAction(solveStatusEvent, data102.getCarryCheName()));
	}
  /**
   * Rail load moves of the current test's data.
   */
  private List<BasicRailLoadJobTestData> _railLoadList = new ArrayList<BasicRailLoadJobTestData>();

  /**
   * Test will ensure that opportunistic cancel request is properly generated for twin moves and that the twin
   * work instructions are only redispatched to the new AGV once the original work assignment is rejected.
   */
  public void testOpportunisticCancelForTwins() throws BizViolation {
    // Twin load: the first solve must give the carry AGV one receive assignment holding both twin
    // WIs.
    changeModelForYard1111("667621");
    startHibernateAtYard1111();

    // All AHTs are purged before the twin data is reset.
    ControlTestUtils.purgeAllAhts();
    BasicVesselTwinLoadJobTestData twinLoadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
    twinLoadData.reset();
    ControlTestUtils.layoutYardWithParallelBuffers();
    positionAgvAtPb(twinLoadData.getCarryChe());

    Serializable agvPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);

    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

    startHibernateAtYard1111();
    WorkAssignment originalWa =
        getControlFinder().findFirstPendingWorkAssignmentForChe(twinLoadData.getCarryChe(), WaMovePurposeEnum.ITV_RECEIVE);
    assertNotNull(originalWa);
    // The original assignment's key is kept so it can be hydrated again after the dispatcher run.
    Serializable originalWaGKey = originalWa.getPrimaryKey();
    List<IJobStepModelInstruction> assignedInstructions =
        getControlFinder().findJobStepModelInstructionsForWorkAssignment(originalWa);
    assertEquals("Twin moves are dispatched", 2, assignedInstructions.size());

    //Take the original AGV offline and position another AGV at the origin TZ
    twinLoadData.getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEMAINTENANCE);
    // A second AGV is created and placed at the first origin's transfer zone, while the first AGV
    // is taken offline.
    Che agv667621 = ControlTestUtils.initAhtChe("AGV667621", CheKindEnum.AGV);
    Serializable agv2GKey = agv667621.getPrimaryKey();
    AgvTestUtils.positionAhtAtTz(agv667621, twinLoadData.getOrigin1AscBlockTzName());
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGKey);

    startHibernateAtYard1111();
    //Both work instructions queue for cancel and are NOT reassigned
    assertTrue("No pending opportunistic cancel request for twin move",
               ControlUtils.isN4InitiatedItvCancelInProgress(twinLoadData.getCarryWi1()));
    assertTrue("No pending opportunistic cancel request for twin move",
               ControlUtils.isN4InitiatedItvCancelInProgress(twinLoadData.getCarryWi2()));

    // The new AGV is hydrated again by key in this session.
    agv667621 = Che.hydrate(agv2GKey);
    WorkAssignment redispatchedWa =
        getControlFinder().findFirstPendingWorkAssignmentForChe(agv667621, WaMovePurposeEnum.ITV_RECEIVE);
    assertNotNull(redispatchedWa);

    //All Wi's that are pending cancel retain old intended CHE
    List<WorkInstruction> pendingWis = getControlFinder().findUnladenWisIntendedForADifferentItv(agv667621);
    // findUnladenWisIntendedForADifferentItv must return the two twin WIs for the new AGV, while
    // its pending assignment holds no WIs yet.
    assertEquals("Twis WIs are NOT marked with new Agv as intended carry che.", 2, pendingWis.size());
    List<WorkInstruction> reassignedWis =
        getControlFinder().findWorkInstructionsForWorkAssignment(redispatchedWa);
    assertTrue("Twin work instructions shoult NOT be redispatched before the opportunistic " +
               "cancel request for the original WA is completed", reassignedWis.isEmpty());
    endHibernate();

    //Run the CHE dispatcher
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    startHibernateAtYard1111();
    // After the dispatcher, the original assignment must be REJECTED and the new AGV's active
    // receive assignment must hold both WIs.
    originalWa = WorkAssignment.hydrate(originalWaGKey);
    assertEquals("Original work assignment is not rejected",
                 WaStatusEnum.REJECTED, originalWa.getWorkassignmentStatusEnum());
    redispatchedWa = getControlFinder().findActiveWorkAssignmentForChe(agv667621, WaMovePurposeEnum.ITV_RECEIVE);
    assertNotNull(redispatchedWa);
    reassignedWis = getControlFinder().findWorkInstructionsForWorkAssignment(redispatchedWa);
    assertEquals("Twin work instructions are NOT redispatched", 2, reassignedWis.size());

    endHibernate();
  }

  /**
   * Twin tank load moves from different origin blocks are scheduled and dispatched.
   */
  public void testTwinTankLoadFromDiffOrigin() throws BizViolation {
    // Both twins' primary equipment is switched to the 20T0 type, racks are set up on both origin
    // transfer zones, and the yard uses the bollard layout.
    changeModelForYard1111("691613");
    String eqType20Tank = "20T0";
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    // Load 2 tank moves
    Map<String, BasicVesselTwinLoadJobTestData> testDataMap = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(
        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml");
    // Only the pair under key 102 of the data map is used.
    BasicVesselTwinLoadJobTestData twinLoadJobTestData = testDataMap.get("102");
    twinLoadJobTestData.reset();
    ControlTestUtils.setupRacks(twinLoadJobTestData.getOrigin1AscBlockTzName());
    ControlTestUtils.setupRacks(twinLoadJobTestData.getOrigin2AscBlockTzName());
    // Update Eq Type to tank
    twinLoadJobTestData.getUfv1().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);
    twinLoadJobTestData.getUfv2().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);

    ControlTestUtils.layoutYardWithBollards();
    Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadJobTestData);
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGKey);

    startHibernateAtYard1111();
    WorkAssignment receiveWa = twinLoadJobTestData.getCarryWi1().getWiItvWorkAssignment();
    // The assignment may sit on either twin's WI, so WI2 is checked when WI1 has none.
    receiveWa = receiveWa == null ? twinLoadJobTestData.getCarryWi2().getWiItvWorkAssignment() : receiveWa;
    assertNotNull("Twin tank load moves NOT scheduled", receiveWa);
    Serializable waGKey = receiveWa.getPrimaryKey();
    endHibernate();

    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    startHibernateAtYard1111();
    receiveWa = WorkAssignment.hydrate(waGKey);
    // After the dispatcher run, the status must be UNKNOWN or SENDING.
    assertTrue("Work assignment is NOT dispatched", receiveWa.getWorkassignmentStatusEnum().equals(WaStatusEnum.UNKNOWN) ||
                                                    receiveWa.getWorkassignmentStatusEnum().equals(WaStatusEnum.SENDING));
    endHibernate();
  }

  /**
   * A vessel load move is scheduled for a pool that also holds a rail discharge move.
   */
  public void testSchedulerWithUnsupportedMoveKind() throws BizViolation {
    // A vessel load and a rail discharge share one pool, with the load's queue ordered 1.0 and the
    // rail discharge's 2.0. The load must get an ITV work assignment.
    changeModelForYard1111("718391");
    startHibernateAtYard1111();
    BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
    loadData.reset();
    BasicRailDschJobTestData railDischData = BasicRailDschJobTestData.getDefaultData();
    railDischData.setCarryCheName("AGV09"); //Use a different carry AGV for the rail discharge
    railDischData.reset(false);
    // assignItvPoolForPow takes both data sets and returns the pool key the solve runs for.
    Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForPow(loadData, railDischData);

    ControlTestUtils.layoutYardWithBollards();

    loadData.getCarryWi().getWiWorkQueue().updateWqOrder(1.0);
    railDischData.getCarryWi().getWiWorkQueue().updateWqOrder(2.0);
    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGKey);
    startHibernateAtYard1111();
    assertNotNull("Load move not scheduled", loadData.getCarryWi().getWiItvWorkAssignment());

    endHibernate();
  }

  /**
   * Test for TRANSFER_TYPE_CONFLICT validation on AGV dispatch.
   *
   * (1)Twin receive WA's are scheduled
   * (2)Preferred transfer type for Ufv is set to direct transfer
   * (3)The dispatcher cancels the pre-dispatched receive WA's and the twin is decked to a rack.
   * (4)assert that twins are scheduled again with the rack transfer type.
   */
  public void testTransferTypeConflictValidationForAgvDispatch() throws BizViolation {
    changeModelForYard1111("737581");
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
    loadData.reset();
    // All four door directions are FWD.
    loadData.updateDoorDirections(DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD, DoorDirectionEnum.FWD);
    ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());
    loadData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(loadData);
    ControlTestUtils.layoutYardWithParallelBuffers();

    // The carry AGV starts on the first parallel buffer bin.
    DriveTimeTestUtils.placeAgvInPosition(loadData.getCarryChe(), DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());

    endHibernate();

    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    //Assert twin is pre-dispatched
    startHibernateAtYard1111();
    WorkAssignment receiveWa = loadData.getCarryWi1().getWiItvWorkAssignment();
    assertNotNull("Twin not pre-dispatched", receiveWa);
    // Kept to hydrate the assignment after the dispatcher run.
    Serializable receiveWaGkey = receiveWa.getWorkassignmentGkey();

    //Modify preferred transfer type to be incompatible to Agv
    loadData.getUfv1().setFieldValue(InventoryField.UFV_YARD_STOWAGE_TYPE, YardStowRqmntEnum.TRANSFER_DIRECT);

    endHibernate();

    //Park a dummy AGV on the first non-rack TZ stack and block the other non-rack stacks
    startHibernateAtYard1111();
    StackBlock tzBlock = StackBlock.findStackBlock(loadData.getOrigin1AscBlockTzName());
    // Of the zone's stacks, the first non-rack one gets the dummy AGV and every later non-rack one
    // is temp-blocked; rack stacks are untouched.
    List<YardStack> tpStacks = YardStack.findYardStacksOwnedByBlock(tzBlock.getAbnGkey());
    boolean dummyAgvParked = false;
    Che dummyAgv = ControlTestUtils.initAgvChe("73758");
    // Auto dispatch is suspended on the dummy AGV, which only occupies the stack.
    dummyAgv.setCheSuspendAutoDispatch(true);
    for (YardStack stack : tpStacks) {
      if (!stack.isRack()) {
        if (!dummyAgvParked) {
          DriveTimeTestUtils.placeAgvInPosition(dummyAgv, stack.getAbnName());
          dummyAgvParked = true;
        }  else {
          StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), stack, "testTransferTypeConflictValidationForAgvDispatch");
        }
      }
    }

    endHibernate();

    //At first run, twin WA's get cancelled due to transfer type conflict
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

    startHibernateAtYard1111();

    receiveWa = WorkAssignment.hydrate(receiveWaGkey);
    assertEquals("Twin receive WA is not cancelled", WaStatusEnum.REJECTED, receiveWa.getWorkassignmentStatusEnum());

    //Assert the transfer WI decks the twin to a rack
    WorkInstruction transferWi = loadData.getCarryWi1().getPreviousWorkInstruction();
    // The WI before the carry WI is the ASC transfer; its to-position must be a rack.
    assertNotNull("Asc transfer Wi is null", transferWi);
    assertTrue("Twin is not decked to Rack", transferWi.getWiToPosition().isRack());

    endHibernate();

    //At second run, twins are successfully re-scheduled
    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    startHibernateAtYard1111();
    // The second solve must re-schedule the twin as pending dispatch, and UFV 1's stowage type
    // must now read TRANSFER_RACK.
    receiveWa = loadData.getCarryWi1().getWiItvWorkAssignment();
    assertNotNull("Twin not pre-dispatched after cancelled due to transfer type conflict DV FAIL", receiveWa);
    assertEquals("Twin not pre-dispatched after cancelled due to transfer type conflict DV FAIL",
                 WaStatusEnum.PENDING_DISPATCH, receiveWa.getWorkassignmentStatusEnum());

    //assert that preferred transfer type is changed
    assertEquals("Preferred transfer type is now adapted to Rack as recommended by TZ decker due to DI congestion",
                 YardStowRqmntEnum.TRANSFER_RACK, loadData.getUfv1().getUfvYardStowageType());

    endHibernate();
  }

  /**
   * Twins pre-dispatched to an AGV that goes unavailable are re-scheduled to another AGV and then dispatched.
   */
  public void testRedispatchTwinScheduledForWorkerInLimbo() throws BizViolation {
    changeModelForYard1111("743241");
    startHibernateAtYard1111();

    ControlTestUtils.purgeAllAhts();
    BasicVesselTwinLoadJobTestData twinLoadData =
        BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
    twinLoadData.reset();

    // Both twins' intended CHE is cleared before the first solve.
    twinLoadData.getCarryWi1().updateIntendedChe(null);
    twinLoadData.getCarryWi2().updateIntendedChe(null);
    Serializable ahtPoolGkey = AgvTestUtils.assignItvPoolForTwinMoves(twinLoadData);
    ControlTestUtils.layoutYardWithParallelBuffers();

    endHibernate();

    //1st run scheduler twins are pre-dispatched to the carry AGV
    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    startHibernateAtYard1111();
    Che agv = twinLoadData.getCarryChe();
    assertNotNull("Twin load not pre-dispatched", twinLoadData.getCarryWaFromWi());

    // After the first solve, the carry AGV must be the intended CHE of both WIs.
    assertEquals("Intended che not updated for 1st twin", agv, twinLoadData.getCarryWi1().getWiIntendedChe());
    assertEquals("Intended che not updated for 2nd twin", agv, twinLoadData.getCarryWi2().getWiIntendedChe());
    // The carry AGV goes unavailable, and a new AGV is placed at the second origin's transfer
    // zone.
    agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
    Che myAgv = ControlTestUtils.initAgvChe("743241");
    Serializable myAgvGkey = myAgv.getCheGkey();
    AgvTestUtils.positionAhtAtTz(myAgv, twinLoadData.getOrigin2AscBlockTzName());
    endHibernate();

    //The carry AGV goes unavailable. run scheduler 2nd time
    ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

    startHibernateAtYard1111();
    agv = twinLoadData.getCarryChe();
    // The original AGV is set back to WORKING after the second solve and before the dispatcher
    // runs.
    agv.setCheStatusEnum(CheStatusEnum.WORKING);

    myAgv = Che.hydrate(myAgvGkey);
    // The new AGV must now be the intended CHE of both twins.
    assertEquals("Intended che not updated for 1st twin", myAgv, twinLoadData.getCarryWi1().getWiIntendedChe());
    assertEquals("Intended che not updated for 2nd twin", myAgv, twinLoadData.getCarryWi2().getWiIntendedChe());

    endHibernate();

    //Dispatch is triggered by running the CHE dispatcher, with the original AGV set back to working
    ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
    startHibernateAtYard1111();

    //Expect that twin is dispatched
    assertTrue("Twin move must be dispatched successfully",
               WaStatusEnum.PENDING_DISPATCH != twinLoadData.getCarryWaFromWi().getWorkassignmentStatusEnum());
    endHibernate();
  }

  /**
   * XRay move - Rail Load.
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws TimeoutException
   */
  public void testAgvSchedulerRailLoadXRayMove() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
    // X-ray rail load: the rail load unit is planned to an X-ray block slot, and the single
    // control action must have a destination waypoint whose name starts with XR.
    changeModelForYard1111("45002B");
    startHibernateAtYard1111();
    try {
      // The X-ray block is created in a session of its own.
      final StackBlock xray = ControlTestUtils.initXrayBlock();
      assertNotNull(xray);
    } finally {
      endHibernate();
    }
    ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getRailLoadDataProvider(
        "testdata/integration/single/RailLoadWithXrayTestData.xml");
    _allMoveList = testdataProvider.getAllMoveList();

    _railLoadList = testdataProvider.getRailLoadMoveList();

    startHibernateAtYard1111();

    try {
      ChePool pool = _railLoadList.get(0).getCarryChe().getChePool();
      assertNotNull(pool);
      _agvPoolGkey = pool.getPoolGkey();
      assignAgvPoolToPow(pool);
      // Plan the rail load unit to the XRay block
      final WorkInstruction xrayWi = ControlTestUtils.planUnitYardMove(_railLoadList.get(0).getUyv(), "XR0022.1");
      // The yard move WI to XR0022.1 is given the RailLoad move kind.
      xrayWi.updateWiMoveKind(WiMoveKindEnum.RailLoad);
    } finally {
      endHibernate();
    }

    ISolveStatusEvent solveStatusEvent = null;
    try {
      solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
    } catch (Exception e) {
      LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
    }

    assertNotNull(solveStatusEvent);

    final Collection<IAhtControlAction> controlActions =
        ((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent()).getControlActions();
    assertTrue("The size of control actions returned from solve completion event is not 1",
               controlActions.size() == 1);

    // The first element of the returned collection, cast to AhtControlAction so its destination
    // waypoint can be read.
    final AhtControlAction controlAction = (AhtControlAction)((ArrayList)controlActions).get(0); //get first action

    assertNotNull("AhtControlAction should be not null", controlAction);

    // Verify control action based on rail load WI.
    assertTrue("Control Action destination should be a XRay position.",
               controlAction.getDestinationWaypoint().getNameKey().
                   startsWith("XR"));
  }

  /**
   * Vessel discharge AHT move from the platform, using xml test data. All control actions must have a
   * WATERSIDE transfer zone type at their destination.
   */
  public void testCreateAhtMoveForCtrInPlatformWithXml() throws
                                                         InterruptedException,
                                                         ExecutionException,
                                                         TimeoutException, BizViolation {

    // Single discharge: unless the destination ASC block's name starts with M, the move kinds
    // allowed on its transfer zones' stacks are cleared. Every returned action must then have a
    // WATERSIDE transfer zone type at its destination.
    ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");

    ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider(
        "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
    _dschList = testdataProvider.getVesselDischargeMoveList();
    _allMoveList = testdataProvider.getAllMoveList();

    startHibernateAtYard1111();
    ChePool pool = _dschList.get(0).getCarryChe().getChePool();
    assertNotNull(pool);
    _agvPoolGkey = pool.getPoolGkey();

    assignAgvPoolToPow(_dschList.get(0).getCarryChe().getChePool());
    endHibernate();

    startHibernateAtYard1111();
    final String destinationAscBlockName = _dschList.get(0).getDestinationAscBlockName();
    StackBlock blockBin = YardTestUtils.findStackBlock(destinationAscBlockName);
    if (!blockBin.getAbnName().startsWith("M")) {
      setWatersideTransferZoneMoveKindsAllowed(blockBin);
    }
    endHibernate();

    final Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();

    Iterator<IAhtControlAction> itr = controlActions.iterator();

    while (itr.hasNext()) {
      //verify transfer type at its destination
      assertTrue("TransferZoneType is other than WATERSIDE...",
          ZoneLocationGroupType.WATERSIDE.equals(itr.next().getTransferZoneTypeAtDestination()));
    }

  }

    /**
     * Task handler that testIdleAgvWithContainerByScheduler uses to accept a cancel of the laden
     * dispatch.
     */
    private final AgvTasks _agvTasks = new AgvTasks();

    /**
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    public void testCreateAhtMoveForCtrWhenMkaVslLoadIsAvailable() throws InterruptedException, ExecutionException,
            TimeoutException, BizViolation
    {
        // Set AGV Pool name prefix for importing vessel moves
        ControlTestUtils.setAhtPoolName("AGVDSCHVESSEL");
        // Same setup as the previous test, except the transfer zone stacks are limited to vessel
        // loads; only the first action is checked.
        ContainerMoveTestDataProvider testdataProvider =
            ContainerMoveTestDataProvider.getVesselDischargeDataProvider(
                "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml");
        _dschList = testdataProvider.getVesselDischargeMoveList();
        _allMoveList = testdataProvider.getAllMoveList();
        startHibernateAtYard1111();
        ChePool pool = _dschList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        assignAgvPoolToPow(_dschList.get(0).getCarryChe().getChePool());

        endHibernate();
        startHibernateAtYard1111();
        // get the destination block bin associated with the destination asc
        String destinationAscBlockName = _dschList.get(0).getDestinationAscBlockName();
        StackBlock blockBin = YardTestUtils.findStackBlock(destinationAscBlockName);
        if(!blockBin.getAbnName().startsWith("M")) {
            setVslLoadForWatersideTransferZoneMoveKindsAllowed(blockBin);
        }
        endHibernate();
       // Run the advanced scheduler and get the control actions
       Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData();
       assertTrue("TransferZoneType is other than WATERSIDE...", controlActions.iterator().next().getTransferZoneTypeAtDestination().
               equals(ZoneLocationGroupType.WATERSIDE));
    }

    public void testWaypointEciNames() throws BizViolation
    {
        // We need to set up a parallel buffer area and a TZ, and use them to build up
        // an ECI drive data provider.
        changeModelForYard1111("1030721");
        startHibernateAtYard1111();

        // A load job gets a straddle waterside zone WS01 and a parallel buffer block; the test
        // then checks the ECI names of waypoints loaded by a stubbed drive data provider.
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        // The origin ASC transfer zone name is cleared before the data is reset.
        loadData.setOriginAscBlockTzName(null);
        loadData.reset();
        ControlTestUtils.setupWsTzAsStraddle(loadData.getOriginAscBlockName(), "WS01", loadData.getFetchChe());
        ControlTestUtils.createParallelBuffersBlock(1, 5);

        AbstractBin pbBin = DriveTimeTestUtils.getFirstParallelBufferBin();
        assertNotNull(pbBin);
        // The name of the first parallel buffer bin is the waypoint id checked below.
        String pbNameKey = pbBin.getAbnName();
        endHibernate();

        startHibernateAtYard1111();

        // Build an ECI drive data provider - we set it up to compare with the values that
        // *should* represent that waypoint
        TestPbEnabledEciDriveDataProvider pbEnabledDdp = new TestPbEnabledEciDriveDataProvider();
        Map<String, IAhtWaypoint> waypointMap = new HashMap<String, IAhtWaypoint>();
        // loadWaypoints fills waypointMap, and the stub keeps a reference to it for later lookups.
        pbEnabledDdp.loadWaypoints(getYrd1111().getPrimaryKey(), waypointMap);
        AhtWaypoint waypoint1 = new QcWorkQueueAhtWaypoint(0L, "wq1", 0L, "pow");
        // Lookups for two QC work queue waypoints and an unknown name; the return values are not
        // checked, but an exception would fail the test.
        pbEnabledDdp.getWaypoint(waypoint1.getNameKey());

        AhtWaypoint waypoint2 = new QcWorkQueueAhtWaypoint(0L, "wq2", 0L, "pow");
        pbEnabledDdp.getWaypoint(waypoint2.getNameKey());
        pbEnabledDdp.getWaypoint("fakeName");

        // Do the comparisons
        assertEciName(waypointMap, pbNameKey, "PB.P001");
        // Each waypoint id must be in the map as an ECI-decorated bin waypoint with exactly the
        // given ECI name.
        assertEciName(waypointMap, "W001005", "WSTP.WS01.001");
        assertEciName(waypointMap, "W002001", "WSTP.WS01.002");

        endHibernate();
    }

    /**
     * Twin Wi on Vsl load move where only one Wi has a transfer plan.
     * Scenario : Give the first Wi a TZ location from a rack TP and run the AHT scheduler;
     * only the first Wi gets a work assignment.
     * Then give the second Wi the same TZ location and run the dispatcher.
     * It should fail with Rejection status and assign error - "Transfer type conflict"
     * Running the AHT scheduler again should give both Wi's the same work assignment.
     */
    public void testTwinWiWithOneWaHasTransferTypeConflictError() throws BizViolation {
        // set up the yard layout
        changeModelForYard1111("737581");
        startHibernateAtYard1111();
        // All AHTs are purged before the twin data from different blocks is reset.
        ControlTestUtils.purgeAllAhts();

        BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
        loadData.reset();
        // set up racks for the TZ block of the first origin
        ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());

        loadData.updateDoorDirections(
                DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD,
                DoorDirectionEnum.FWD
        );
        // The carry AGV gets lift status FULL, as in the transfer type conflict dispatch test.
        loadData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);
        Serializable ahtPoolGkey =  AgvTestUtils.assignItvPoolForTwinMoves(loadData);
        // setup parallel buffers, their region and everything
        ControlTestUtils.layoutYardWithParallelBuffers();

        // place the agv at the first parallel buffer
        DriveTimeTestUtils.placeAgvInPosition(loadData.getCarryChe(),
                DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());

        // assign transfer zones to Work instruction
        YardStack rackStack = YardTestUtils.findOneRackTpInTzBlock(loadData.getOrigin1AscBlockTzName());
        // One rack TP in the first origin's zone is the position of both transfer plans.
        assertNotNull("Should setup racks for TZ", rackStack);
        WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
        LocPosition rackPosition = LocPosition.createYardPosition(
                ContextHelper.getThreadYard(),
                rackStack.getAbnName(),
                null,
                EquipBasicLengthEnum.BASIC20,
                true);

        // Only WI1 gets a transfer plan before the first solve.
        TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi1(), transferQueue, rackPosition, true);
        endHibernate();

        // run agv scheduler
       ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

        startHibernateAtYard1111();

        // ensure that work assignment created for the one of the WI and not for second
        assertNotNull("Work Assignment not found for Wi1",loadData.getCarryWi1().getWiItvWorkAssignment());
        assertNull("Work Assignment found for Wi2",loadData.getCarryWi2().getWiItvWorkAssignment());

        // WI2 gets a plan to the same rack position, in the same session where WI1's assignment is
        // checked.
        TransferZoneWorkInstructionProvider.createTransferPlanForWi(loadData.getCarryWi2(), transferQueue, rackPosition, true);

        endHibernate();

        // run dispatcher
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
        startHibernateAtYard1111();

        // the AGV work assignment should be rejected with a transfer type conflict
        WorkAssignment agvWa = loadData.getCarryWi1().getWiItvWorkAssignment();
        assertNotNull(agvWa.getWorkassignmentErrorDetails());
        // The error detail text must be exactly Transfer type conflict.
        assertEquals("Should have thrown Transfer Conflict Violation","Transfer type conflict",agvWa.getWorkassignmentErrorDetails());
        assertEquals("Wa is not rejected due to the transfer type conflict",WaStatusEnum.REJECTED,agvWa.getWorkassignmentStatusEnum());

        endHibernate();

        // run agv scheduler
       ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);

        startHibernateAtYard1111();

        // ensure that work assignment created for the both WI
         assertNotNull("Work Assignment not found for Wi1",loadData.getCarryWi1().getWiItvWorkAssignment());
         assertNotNull("Work Assignment found for Wi2",loadData.getCarryWi2().getWiItvWorkAssignment());
         // After the second solve, both WIs must share one ITV work assignment.
         assertEquals("ITV work assignment is not same for both work instructions", loadData.getCarryWi1().getWiItvWorkAssignment(), loadData.getCarryWi2().getWiItvWorkAssignment());
        endHibernate();
    }

    /**
     * - Dispatch the Single Load work instruction for pow
     * - Complete AGV move to ASC and complete ASC Load move.
     * - Dispatch the laden AGV and cancel it so that single load container is carried on idle AHT.
     * - Assert - Job step state of Che doing idle move is Idle.
     * - Assert - Singe load work instruction is to be carried by the Che doing the idle move.
     * - Assert - That the Che (idle Che) doing the idle move doesn't show in the input to the advanced scheduler.
     * @throws com.talbero.framework.util.BizViolation
     */
    public void testIdleAgvWithContainerByScheduler() throws BizViolation {

        //Set up the work instruction

        BasicVesselLoadJobTestData testData = null;
        // Each step runs in its own session inside try/finally, so the session ends even when an
        // assertion fails.
        try{
            startHibernateAtYard1111();
            testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            testData.reset();
        }
        finally {
            endHibernate();
        }
        //Dispatch by CheDispatcher service
        try {
            startHibernateAtYard1111();
            Che loadChe = testData.getCarryChe();
            // Dispatch carry wi
            WorkAssignment carryWa = testData.dispatchCarryWi();
            // move the AGV to the ASC and have the ASC complete the load
            testData.arriveAgvAtAscToLoad(carryWa);
            testData.completeAscLoadContainerOnAgv(carryWa);
            // A laden dispatch is attempted for the loaded AGV, and its cancel is then processed
            // as accepted.
            WorkAssignment loadWa = getControlDispatcher().attemptLadenItvDispatch(loadChe);
            assertNotNull("dispatch by CheDispatcher", loadWa);
            // The cancel-accepted step uses the test name as reason and the current time.
            _agvTasks.processAhtCancelAccepted(loadWa, "testIdleAgvWithContainerByScheduler", ArgoUtils.timeNow());
        }
        finally {
            endHibernate();
        }
       // Verify the AGV is idle and carries the work instruction
       try {
           startHibernateAtYard1111();

            // The AGV must be IDLE and still carry the load WI.
            Assert.assertEquals("Job Step state of Che should be ", CheJobStepStateEnum.IDLE, testData.getCarryChe().getCheJobStepStateEnum());
            List<WorkInstruction> wiCarriedByChe = getControlFinder().findWorkInstructionsCarriedByItvOrChe(testData.getCarryChe());
            Assert.assertTrue("The work instruction should be carried by the AGV", wiCarriedByChe.contains(testData.getCarryWi()));
        }
       finally {
         endHibernate();
       }
        // Read the AHT model and collect the workers
        try {
            startHibernateAtYard1111();

                // The AHT model is read straight from the database for the carry CHE's pool and
                // given the test configuration, and the worker provider builds the scheduler's
                // workers from it.
                AhtSnapshotReader snapshotReader = new AhtSnapshotReader(testData.getCarryChe().getChePool().getPoolGkey());
                AgvTestConfigurationProvider testConfigurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
                IAhtModel agvModel = snapshotReader.readModelFromDatabase();
                ((AhtProblemSnapshot) agvModel).setConfigurationProvider(testConfigurationProvider);

                AhtWorkerProvider workerProvider = new AhtWorkerProvider();
                Collection<IAhtWorker> workers = workerProvider.provideAgvWorkers(agvModel);

                // Assert that the the idle Che doing the move is not a part of the worker inputs
                for (IAhtWorker worker : workers) {
                    // Any worker with the carry CHE's gkey fails the test.
                    if (worker.getGkey() == testData.getCarryCheGkey()) {
                        Assert.fail("load worker : " + testData.getCarryChe() + " should not be included for scheduling ");
                    }
                }
            }
        finally {
            endHibernate();
         }
    }

    /**
     * Set up two load moves and bypass the first one.
     * Set the LKP of AGV01 to unknown.
     * Check that the remaining move is assigned to AGV02 and that AGV01 gets a ParkIdle control action.
     * @throws BizViolation
    */
    public void testAgvSchedulerWhenCheLKPUnknownAndAgvWithKnownLKPCloseBy() throws BizViolation
    {
        // Both moves are due in 10 seconds, and AGV01 and AGV02 start at the QC transfer zone.
        setUpDataForTwoLoadMoves("AGVVESSEL", 10, 10);

        Serializable ahtPoolGkey = null;
        try {
            // Pick off the move so it doesn't show up for scheduling, and make sure AGV has LKP as unknown.
            startHibernateAtYard1111();

            // Yank the container off the first move.
            WorkInstruction wiSuspend = WorkInstruction.hydrate(_allMoveList.get(0).getCarryWi().getWiGkey());
            // Bypassing the first move leaves one move to schedule.
            wiSuspend.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

           // Set the agv01 Che Last known location position to unknown.
           Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
           // AGV01's position becomes the unknown position, and the pool gkey is taken from AGV01.
           agv01.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
           ahtPoolGkey = agv01.getChePool().getPoolGkey();
         }
         finally {
            endHibernate();
         }

        // assert that Che last known location position is set to Unknown
        try {
           // Get AHT
            startHibernateAtYard1111();
            Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
            Assert.assertEquals("Che Last known location position is not set to unknown", LocPosition.getUnknownPosition(), agv01.getCheLastKnownLocPos());
          }
        finally {
            endHibernate();
        }
         // The solve runs after all sessions are closed; its actions are read before success is
         // asserted.
         ISolveStatusEvent event = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGkey);
         IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent) event.getCompletionEvent();
         Collection<IAhtControlAction>  selectedControlActions = completionEvent.getControlActions();
         Assert.assertTrue(event.isSuccess());
        try {
            startHibernateAtYard1111();

            // The second move's WI must have an assignment held by AGV02.
            WorkAssignment wa = _allMoveList.get(1).getCarryWi().getWiItvWorkAssignment();
           // check the job is assigned to AGV02
            Che agv02 = Che.findCheByShortName("AGV02",ContextHelper.getThreadYard() ) ;
            Assert.assertEquals("Incorrect Agv assigned to do the job ", agv02, wa.getWorkassignmentChe());

            for(IAhtControlAction action : selectedControlActions){
                // The first action found for AGV01 must be ParkIdle; later ones are not checked.
                if(action.getWorker().getNameKey().equals("AGV01")){
                   // Assert that for agv with unknown last known position, idle job should be generated.
                   Assert.assertEquals("Incorrect job assigned to agv with unknown last known location position ", "ParkIdle", action.getControlActionType().getNameKey());
                   // only the first control action of AGV01 is checked
                   break;
                }
            }

        }finally {
            endHibernate();
        }
    }

    /**
     * Set up two load moves and bypass the first one.
     * Set the LKP of AGV01 to unknown and the LKP of AGV02 to a taxiway position far from the move.
     * Check that AGV01 is dispatched for the move and AGV02 gets a ParkIdle control action.
     */
    public void testAgvSchedulerWhenCheLKPUnknownAndAgvWithKnownLKPFarAway() throws BizViolation
    {
        // Set up data
        setUpDataForTwoLoadMoves("AGVVESSEL", 10, 10);

        // Same setup, but AGV02 is placed at 01WS and the solve uses a mock drive time manager.
        Serializable ahtPoolGkey = null;
        IDriveTimeManager driveTimeManager = null;
        try {
            // Pick off the move so it doesn't show up for scheduling, and make sure AGV has LKP as unknown.
             startHibernateAtYard1111();

            // Yank the container off the first move.
            WorkInstruction wiSuspend = WorkInstruction.hydrate(_allMoveList.get(0).getCarryWi().getWiGkey());
            wiSuspend.updateWiSuspendState(WiSuspendStateEnum.BYPASS);

            // Set the agv01 Che Last known location position to unknown.
            Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
            agv01.setCheLastKnownLocPos(LocPosition.getUnknownPosition());
            ahtPoolGkey = agv01.getChePool().getPoolGkey();

            //Set the lkp for agv02 as some taxiway position.
            Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());
            LocPosition tzPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "01WS", null, EquipBasicLengthEnum.BASIC20, true);
            agv02.setCheLastKnownLocPos(tzPosition);

            // setting outer box = 200 sec and taxiway = 300 sec.
            MultiKeyMap driveTimes = new MultiKeyMap();
            // The mock returns 300 from 01WS to the second move's origin zone and 200 for every
            // other pair; the test expects AGV01 to be dispatched for TEST0000002 and AGV02 to
            // park idle.
            driveTimes.put("01WS", _allMoveList.get(1).getOriginTzName(), 300D);
            driveTimeManager = new MockDriveTimeManager(200D, driveTimes);
        }
        finally {
            endHibernate();
        }

        // assert that Che last known location position is set to Unknown
        try {
            // Get AHT
            startHibernateAtYard1111();
            Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
            Assert.assertEquals("Che Last known location position is not set to unknown", LocPosition.getUnknownPosition(), agv01.getCheLastKnownLocPos());
        }
        finally {
            endHibernate();
        }

        // The problem type is loaded here and deleted in the finally block.
        OptimizationTestExtensionManager extManager = _optimizationTestExtensionManager;
        String problemTypeName = "AGV_SCHEDULER_ARGO";
        // Run scheduler
        Collection<IAhtControlAction> selectedControlActions = null;
        try {
            extManager.loadProblemDefinition(new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
                    problemTypeName,
                    IAgvSchedulerSolveCompletionEvent.class.getName(),
                    IAhtSchedulerSolveContext.class.getName());

            // Only push rate and the drive time manager are changed on the test configuration; the
            // solve context carries it together with the pool from AGV01.
            final AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
            configProvider.setUsePushRate(false);
            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            configProvider.setDriveTimeManager(driveTimeManager);
            solveContext.setConfigProviderOverride(configProvider);
            solveContext.setChePoolGkey(ahtPoolGkey);

            selectedControlActions = Preconditions.checkNotNull(runCustomAgvScheduler(problemTypeName, solveContext), "Exception during solve");
            Assert.assertTrue("AGV Scheduler returned empty results", !selectedControlActions.isEmpty());

        } catch (Exception exc) {
            Assert.fail();
        } finally {
            extManager.deleteProblemDefinition(problemTypeName);
        }
        try {
             startHibernateAtYard1111();
            _allMoveList.get(1).getCarryWi().getWiItvWorkAssignment();
            int countAgv01 = 0;
            int countAgv02 = 0;
            StringBuilder listControActions = new StringBuilder();
            for(IAhtControlAction action : selectedControlActions){
                String controlAction = action.getNameKey();
                // Action name keys join worker, move and action type with dots; exactly one must
                // be AGV01's idle single waterside direct dispatch of TEST0000002.
                if ("AGV01.TEST0000002.DispatchIdleSingleWATERSIDEDirect".equals(controlAction)) {
                    countAgv01++;
                }
                // AGV02 must have exactly one action matching both Park and Idle.
                if(action.getControlActionType().isMatchingAll(Arrays.asList("Park", "Idle")) && "AGV02".equals(action.getWorker().getNameKey())){
                     countAgv02++;
                }
                // All action names are collected for the failure messages.
                listControActions.append(controlAction).append(",");
            }

            Assert.assertEquals("AGV01 should be dispatched for TEST0000002. The Control Actions generated " + listControActions, 1, countAgv01);
            Assert.assertEquals("AGV02 should be dispatched for ParkIdle. The Control Actions generated " + listControActions, 1, countAgv02);

        } finally {
            endHibernate();
        }
    }
	/**
	 * This is to test AGV schedule is zone balance in case of discharge moves
	 */
	public void testAgvSchedulerForVesselDischargeZoneBalance() throws BizViolation {

		// Three discharge moves, with AGV03 out of service and a mock drive time manager: a
		// Dispatch action must exist for the move at index 2 of the loaded list.
		ControlTestUtils.setAhtPoolName ("ARGO111614");

		ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselDischargeDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml");
		_allMoveList = testdataProvider.getAllMoveList();

		// CarinaPersistenceCallback bodies run in one transaction; the pool is assigned only when
		// moves were loaded.
		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                if(!_allMoveList.isEmpty()) {
                    ChePool pool = _allMoveList.get(0).getCarryChe().getChePool(); 
                    assertNotNull(pool);
                    _agvPoolGkey = pool.getPoolGkey();                
                    assignAgvPoolToPow(pool);
                }
            }
        });
		
		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Che agv03 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
				agv03.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			}
		});

		MultiKeyMap driveTimes = new MultiKeyMap();
		// Two entries of 40 for the named QC waypoint, one in each direction, over a default of
		// 20.
		driveTimes.put("", "000QC02VV02-dsch-33A", 40.0d);
		driveTimes.put("000QC02VV02-dsch-33A", "", 40.0d);
		IDriveTimeManager	driveTimeManager	= new MockDriveTimeManager(20,driveTimes);


		// This overload turns push rate off and makes the configuration ignore the ASC fetch time
		// before AHT assignment.
		Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager);

		// check for zone balance of AGVs
		boolean foundDispatchForContainer3 = false;
		for(IAhtControlAction action : controlActions) {
			if(action.getMove().getNameKey().equals(_allMoveList.get(2).getUnitId())
					&& action.getControlActionType().isMatchingAny(Arrays.asList("Dispatch"))) {
				foundDispatchForContainer3 = true;
			}
		}
		assertTrue("AGV assignment is not balanced", foundDispatchForContainer3);
	}

    public void testIgnoreAscFetchTimeBeforeAgvAssignment(){
        // Two load moves: move 1 is due in 3 minutes and move 2 in 4, move 2's ASC is busy from
        // 150 to 210 seconds after now, and move 2's carry AGV is out of service. The solve
        // ignores the ASC fetch time before AGV assignment and must dispatch move 1.
        ControlTestUtils.setAhtPoolName ("ARGO128314");
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml", null, null,null,null,null,null,null);
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
        BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

        sessionForYard1111().invokeRunnable(() -> {
            if (!_allMoveList.isEmpty()) {
                ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
                assertNotNull(pool);
                _agvPoolGkey = pool.getPoolGkey();
                assignAgvPoolToPow(pool);
            }

            // All times derive from one now: 180 s and 240 s ahead for the moves, 150 s for the
            // ASC start.
            Date now = new Date();
            //Make AGV#1 as soonest available AGV
            moveData1.getCarryWi().setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES)));
            moveData2.getCarryWi().setEstimatedMoveTime(new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(4, TimeUnit.MINUTES)));

            //Make the ASC of move 2 available later
            Date dispJspStartTime = new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(150, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(dispJspStartTime.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            // A synchronous load ASC assignment and job step projection on move 2's fetch CHE.
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, moveData2.getFetchChe(), moveData2.getCarryWi());

            //Take the carry AGV of move 2 out of service
            moveData2.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
        });

        // A null drive time manager is set on the configuration.
        Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(null);
        boolean isMove1Assigned = false;
        for(IAhtControlAction action : controlActions) {
            // The move's job id is compared with move 1's unit id.
            if(action.getMove().getJobId().equals(moveData1.getUnitId())
                    && action.getControlActionType().isMatchingAny(Arrays.asList("Dispatch"))) {
                isMove1Assigned = true;
                break;
            }
        }
        assertTrue("Dispatch out of sequence.", isMove1Assigned);
    }

    public void testAgvSchedulerZoneBalance() throws BizViolation {

        // Two loads and one discharge. The first load's AGV is idle at its WI's from position,
        // with a pending receive assignment on that WI. Load 1 and the discharge are due in 60
        // seconds, load 2 in 120, and AGV05 is out of service. A Dispatch is expected for the move
        // at index 2 of the loaded list.
        ControlTestUtils.setAhtPoolName("ARGO111614");

        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
                "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml", null, null, null, null, null, null);
        _dschList = testdataProvider.getVesselDischargeMoveList();
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {

                WorkInstruction loadWi1 = _loadList.get(0).getCarryWi();
                //make sure AGV1 is in the same zone
                Che loadChe = _loadList.get(0).getCarryChe();
                loadChe.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
                loadChe.setCheLastKnownLocPos(loadWi1.getWiFromPosition());
                // The pending receive assignment is created directly and attached to load WI 1.
                WorkAssignment itvLoadWa = WorkAssignment.create(loadChe, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.ITV_RECEIVE);
                loadWi1.updateWiItvWorkAssignment(itvLoadWa);

                WorkInstruction loadWi2 = _loadList.get(1).getCarryWi();
                WorkInstruction discWi = _dschList.get(0).getCarryWi();

                Calendar calendar = Calendar.getInstance();
                // The same Calendar is advanced twice: 60 s for load 1 and the discharge, then 60
                // s more for load 2.
                calendar.add(Calendar.SECOND, 60);
                loadWi1.setEstimatedMoveTime(calendar.getTime());
                discWi.setEstimatedMoveTime(calendar.getTime());
                calendar.add(Calendar.SECOND, 60);
                loadWi2.setEstimatedMoveTime(calendar.getTime());
            }
        });

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                if (!_allMoveList.isEmpty()) {
                    ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
                    assertNotNull(pool);
                    _agvPoolGkey = pool.getPoolGkey();
                    assignAgvPoolToPow(pool);
                }
            }
        });

        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                Che agv05 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
                agv05.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
            }
        });

        // An empty map leaves every drive time at the default of 20.
        MultiKeyMap driveTimes = new MultiKeyMap();
        IDriveTimeManager driveTimeManager = new MockDriveTimeManager(20, driveTimes);
        Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager);
        // check for zone balance of AGVs
        boolean foundDispatchForContainer3 = false;
        for (IAhtControlAction action : controlActions) {
            if (action.getMove().getNameKey().equals(_allMoveList.get(2).getUnitId())
                    && action.getControlActionType().isMatchingAny(Arrays.asList("Dispatch"))) {
                foundDispatchForContainer3 = true;
            }
        }
        assertTrue("AGV assignment is not balanced", foundDispatchForContainer3);
    }

	/**
	 * ASC initiated moves should be handled same as initiated twins.
	 * Both twin moves should get the same transfer type.
	 */
	public void testSameTransferTypeForTwinMoves() throws BizViolation {

		// Twin loads run through five scenario loops, each run reloading the data. A loop records
		// a message and stops at its first run whose actions carry more than one transfer type,
		// and one assertion at the end reports all messages.
		int putCraneMoveInterval = 5 * 60;
		// EMT base of 120 seconds: the first loop's i * 10 gives 120 and 130 s, the second's gives
		// 160 and 170 s, and the later loops use i * 5, giving 125 and 130 s, or 125 s alone.
		int emtStartBase = 2 * 60;

		StringBuilder msg = new StringBuilder();
		boolean failed = false;
		int startRun;
		int endRun;


		// base scenario, control test: make sure twins are assigned on the same transfer type
		startRun = 0;
		endRun = 1;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 10;

			// With no ASC initiated moves, exactly two actions are expected.
			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 0, null);

			assertTrue(controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				// The TRANSFER part of each action type goes into a set, so one distinct value
				// means both twins got the same transfer type.
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for twins without ASC initiated moves (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}
		}

		// one ASC initiated twin move
		startRun = 4;
		endRun = 5;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 10;

			// One initiated twin: only the second twin's ASC gets an assignment, starting one put
			// interval (300 s) after the EMT.
			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 1, null);

			assertTrue(controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for twins with one ASC initiated move (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}
		}

		// both twin moves ASC initiated
		startRun = 1;
		endRun = 2;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 5;

			// Both twins are initiated; this loop asserts no action count.
			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 2, null);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for ASC initiated twin moves (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}
		}

		// both twins dispatched during the AGV scheduler run
		startRun = 1;
		endRun = 1;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 5;

			// The listener fires before the solve and creates transfer plans for both twins on a
			// separate thread.
			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 2, Arrays.asList(new ProblemSolverEventListener<IBeforeSolveEvent>(false) {
				@Override
				public void onEvent(IBeforeSolveEvent inEvent) {
					// create transfer plans for both twins
					createTransferPlanForTwinLoad(_allTwinMoveList.get(0), true, true);
				}
			}));

			assertTrue("Need pre-dispatch both twins", controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for ASC initiated twin moves dispatched during the AGV scheduler run (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}

			// Both twins must then hold an ITV work assignment.
			startHibernateAtYard1111();
			try {
				BaseTwinCntrMoveTestData loadData = _allTwinMoveList.get(0);
				assertNotNull("Work Assignment not found for Wi1", loadData.getCarryWi1().getWiItvWorkAssignment());
				assertNotNull("Work Assignment not found for Wi2", loadData.getCarryWi2().getWiItvWorkAssignment());
			} finally {
				endHibernate();
			}
		}


		// update transfer plan before solve
		startRun = 1;
		endRun = 1;

		for (int i = startRun; i <= endRun; i++) {

			int emtFromNow = emtStartBase + i * 5;

			// Only the second twin gets a transfer plan before the solve.
			Collection<IAhtControlAction> controlActions = runAscInitiatedAgvTest(emtFromNow, putCraneMoveInterval, 2, Arrays.asList(new ProblemSolverEventListener<IBeforeSolveEvent>(false) {
				@Override
				public void onEvent(IBeforeSolveEvent inEvent) {
					// create transfer plan for the second twin only
					createTransferPlanForTwinLoad(_allTwinMoveList.get(0), false, true);
				}
			}));

			assertTrue("Need pre-dispatch both twins", controlActions.size() == 2);

			Set<String> transferTypes = new HashSet<>();

			for (IAhtControlAction controlAction : controlActions) {
				transferTypes.add(controlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER));
			}

			if (transferTypes.size() != 1) {
				failed = true;
				msg.append(String.format("Expect same transfer type for ASC initiated twin moves and second twin dispatched during the AGV scheduler run (run: %d, EMT from now: %s, ASC put interval: %d). ", i, emtFromNow, putCraneMoveInterval));
				break;
			}

			startHibernateAtYard1111();
			try {
				BaseTwinCntrMoveTestData loadData = _allTwinMoveList.get(0);
				assertNotNull("Work Assignment not found for Wi1", loadData.getCarryWi1().getWiItvWorkAssignment());
				assertNotNull("Work Assignment not found for Wi2", loadData.getCarryWi2().getWiItvWorkAssignment());
			} finally {
				endHibernate();
			}
		}

		// Fails with all collected messages if any loop failed.
		assertTrue(msg.toString(), !failed);
	}

	/**
	 * empty pre-dispatch before AGV scheduler.
	 * make sure it does not predispatch AGVs with active CheSwap.
	 *
	 */
	public void testSkipPreDispatchAgvWithActiveCheSwap(){
		ControlTestUtils.setAhtPoolName ("123435");
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml", null, null,null,null,null,null,null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		//AGV 1 is the pre-dispatch agv,
		sessionForYard1111().invokeCallable(() -> {
				// WI 1 is due 200 seconds ago and WI 2 now; both carry WIs are dispatched, and AGV
				// 2 arrives at its ASC.
				WorkInstruction wi1 = moveData1.getCarryWi();
				wi1.setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), -200));
				WorkInstruction wi2 = moveData2.getCarryWi();
				wi2.setEstimatedMoveTime(ArgoUtils.timeNow());

				moveData1.dispatchCarryWi();

				WorkAssignment unladenWa2 = moveData2.dispatchCarryWi();
				moveData2.arriveAgvAtAscToLoad(unladenWa2);

			return null;
		});

		sessionForYard1111().invokeCallable(() -> {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
			return null;
		});

		// The solve's completion event is kept so it can be pre-dispatched later, after the swap
		// exists.
		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, null);
		assertTrue(solveStatusEvent.isSuccess());


		//Start a CheSwap between AGV1 and AGV2
		sessionForYard1111().invokeCallable(() -> {
			Che agv1 = moveData1.getCarryChe();
			Che agv2 = moveData2.getCarryChe();
			WorkAssignment agv1OldWa = moveData1.getCarryWaFromWi();
			WorkAssignment agv2OldWa = moveData2.getCarryWaFromWi();
			Che asc1 = moveData1.getFetchChe();
			WorkInstruction wi = moveData1.getCarryWi();
			// The swap links AGV 1 and its assignment, AGV 2 and its assignment, ASC 1 and WI 1.
			CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
			assertNotNull(swap);
			return null;
		});

		int waSize =
				sessionForYard1111().invokeCallable(() -> {
					//pre-dispatch and count the newly created work assignments
					List<WorkAssignment> was = AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());
					return was.size();
				}).getResult();
		assertEquals("No new pending WA should be created for AGVs involved in CheSwap ", 0, waSize);
	}

	public void testSolveStatusHandlerForCheSwap() {
		// Same dispatch setup without the EMT changes and with an extra AGV03 in the pool. After a
		// swap is created, the status handler script must report an active swap for TEST0000001's
		// move.
		ControlTestUtils.setAhtPoolName("123435");
		//given moveData
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		//given dispatched carry work instructions
		sessionForYard1111().invokeCallable(() -> {
			moveData1.dispatchCarryWi();
			final WorkAssignment unladenWa2 = moveData2.dispatchCarryWi();
			moveData2.arriveAgvAtAscToLoad(unladenWa2);

			return null;
		});

		//given AGV pool for pow
		sessionForYard1111().invokeCallable(() -> {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			ControlTestUtils.initAgvChe("AGV03", pool.getPoolName());
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
			return null;
		});

		//when
		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, null);
		assertTrue(solveStatusEvent.isSuccess());

		sessionForYard1111().invokeCallable(() -> {
			Che agv1 = moveData1.getCarryChe();
			Che agv2 = moveData2.getCarryChe();
			WorkAssignment agv1OldWa = moveData1.getCarryWaFromWi();
			WorkAssignment agv2OldWa = moveData2.getCarryWaFromWi();
			Che asc1 = moveData1.getFetchChe();
			WorkInstruction wi = moveData1.getCarryWi();
			CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
			assertNotNull(swap);
			return null;
		});

		//then
		IAhtMove move = (IAhtMove) sessionForYard1111().invokeCallable(() -> {
			final IAgvSchedulerSolveCompletionEvent completionEvent = (IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
			Collection<IAhtControlAction> controlAction = completionEvent.getControlActions();
			// The first action whose name contains TEST0000001; get throws if there is none.
			IAhtMove ahtMove = controlAction
					.stream()
					.filter(c -> c.getNameKey().contains("TEST0000001"))
					.map(IAhtControlAction::getMove)
					.findFirst()
					.get();
			return ahtMove;
		}).getResult();
		CheSwap cheSwapExistsForMove = (CheSwap) sessionForYard1111().invokeCallable(() -> {
			// The status handler script is loaded, and its activeCheSwapExistsForMove method is
			// called with the move; the result is cast to CheSwap.
			GroovyHelper groovyHelper = GroovyHelper.create("extension/system/agv/AgvSchedulerSolveStatusHandler.groovy");
			return groovyHelper.invokeMethod("activeCheSwapExistsForMove", new Object[] {move});
		}).getResult();

		assertNotNull(cheSwapExistsForMove);
	}
	
	public void testSchedulerSkipWisWithActiveCheSwap() {
		// After a swap on the dispatched moves, the data provider script must load a snapshot with
		// no moves other than Park ones.
		ControlTestUtils.setAhtPoolName("123435");
		//given moveData
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		//given dispatched carry work instructions
		sessionForYard1111().invokeCallable(() -> {
			WorkInstruction wi1 = moveData1.getCarryWi();
			wi1.setEstimatedMoveTime(DateUtils.addSeconds(ArgoUtils.timeNow(), -200));
			WorkInstruction wi2 = moveData2.getCarryWi();
			wi2.setEstimatedMoveTime(ArgoUtils.timeNow());
			moveData1.dispatchCarryWi();
			final WorkAssignment unladenWa2 = moveData2.dispatchCarryWi();
			moveData2.arriveAgvAtAscToLoad(unladenWa2);

			return null;
		});

		//given AGV pool for pow
		sessionForYard1111().invokeCallable(() -> {
			ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
			return null;
		});

		//when
		final ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey, null);
		assertTrue(solveStatusEvent.isSuccess());

		sessionForYard1111().invokeCallable(() -> {
			Che agv1 = moveData1.getCarryChe();
			Che agv2 = moveData2.getCarryChe();
			WorkAssignment agv1OldWa = moveData1.getCarryWaFromWi();
			WorkAssignment agv2OldWa = moveData2.getCarryWaFromWi();
			Che asc1 = moveData1.getFetchChe();
			WorkInstruction wi = moveData1.getCarryWi();
			CheSwap swap = CheSwap.create(agv1, agv1OldWa, agv2, agv2OldWa, asc1, wi);
			assertNotNull(swap);
			return null;
		});

		//then
		AhtProblemSnapshot problemSnapshot = (AhtProblemSnapshot) sessionForYard1111().invokeCallable(() -> {
			GroovyHelper groovyHelper = GroovyHelper.create("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy");
			// A solver for the AHT scheduler problem type is built from the database, with the
			// script as data provider and the test configuration; wireComponents runs before the
			// script's loadProblemSnapshot is invoked.
			IProblemSolver solver = IProblemSolver.newBuilderFromDatabase(getTestUserContext(), ControlProblemTypeEnum.AHT_SCHEDULER.getName(), new DefaultAgvSolveContext())
					.setDataProvider((IDataProvider) groovyHelper.as(IDataProvider.class))
					.setConfigProvider(new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED))
					.buildProblemSolver();
			solver.wireComponents();
			// Invoked on the script with no arguments; the result is cast to AhtProblemSnapshot.
			AhtProblemSnapshot snapshot = (AhtProblemSnapshot) groovyHelper.invokeMethod("loadProblemSnapshot", new Object[0]);
			return snapshot;
		}).getResult();
		// Moves other than those with the Park instruction type are counted. With the swap active
		// none are expected in the snapshot.
		long numerOfProductiveMoves = problemSnapshot.getMoves().getCollection().stream().filter(m -> !"Park".equals(m.getInstructionType().getNameKey())).count();

		assertEquals("moves with active che swap should not be included in the AGV scheduler", 0L, numerOfProductiveMoves);
	}

	public void testD2BCancellationWithStuckAgv() {
		// Move 1's AGV is laden at the QC and silent for 200 seconds while pre-dispatched to move
		// 2, whose own AGV is out of service. The solve must cancel move 2's pre-dispatch and
		// raise one PREDISP_TO_BUSY_CANCEL_INITIATED event for AGV 1, and the dispatcher must then
		// reject move 2's assignment.
		ControlTestUtils.setAhtPoolName("124613");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();
		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);

		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				try {
					ArgoUtils.timeNow();

					// Move 1 is dispatched, loaded at the ASC, dispatched laden, and arrives at
					// the QC to unload.
					WorkAssignment unladenWa = moveData1.dispatchCarryWi();
					moveData1.arriveAgvAtAscToLoad(unladenWa);
					moveData1.completeAgvLoadedAtAsc(unladenWa);

					BaseControlTestCase.getControlDispatcher().attemptLadenItvDispatch(moveData1.getCarryChe());
					moveData1.arriveAgvAtQcToUnload();

					// Last time and last job step transition are both set 200 seconds back.
					Date lastUpdateTime = DateUtils.addSeconds(ArgoUtils.timeNow(), -200);
					moveData1.getCarryChe().setCheLastTime(lastUpdateTime);
					moveData1.getCarryChe().setCheLastJobstepTransition(lastUpdateTime);
					// preDispatchAgv gives AGV 1 a pre-dispatch for move 2's WI.
					preDispatchAgv(moveData1.getCarryChe(), moveData2.getCarryWi());
					moveData2.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
				} catch (BizViolation vio) {
					LOGGER.error(vio);
					// A BizViolation during setup fails the test with its message.
					TestCase.fail(vio.getMessage());
				}
			}
		});
		Collection<IAhtControlAction> controlActions = runAgvSchedulerWithXmlData(null);

		assertTrue("D2B should be canceled", !AgvTestUtils.findControlActionForMove(controlActions, moveData2.getUnitId(), Arrays.asList("Cancel")).isEmpty());
		assertServiceEventExists(EventEnum.PREDISP_TO_BUSY_CANCEL_INITIATED, moveData1.getCarryCheName(), 1);

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();
		WorkAssignment agvWa = moveData2.getCarryWaFromWi();
		assertEquals("Pending work assignment should be cancelled.", WaStatusEnum.REJECTED, agvWa.getWorkassignmentStatusEnum());

		endHibernate();
	}

	/*
	 * Tests the Enforce Sequence setting for not dispatching WIs to AGVs
	 * when another WI is dispatched out of sequence
	 */
	public void testOutOfSequenceAssignment() {
		ControlTestUtils.setAhtPoolName("136257");
		// First move due in 1200 s and second in 1260 s, fetch window 700 s, drive times 20 to
		// 01WS and 10 to 02WS with 20 elsewhere. Without enforcement, and with enforcement at a
		// 0.1 penalty, move 2 is expected to be dispatched out of sequence; at a 100 penalty, move
		// 1 is.
		int firstEmtSeconds = 20 * 60;
		int secondEmtSeconds = 21 * 60;
		int fetchWindowSeconds = 700;
		double driveTimeEarly = 20;
		double driveTimeLate = 10;
		double defaultDriveTime = 20;
		double unenforcedSeqPenalty = 10;
		double strictSeqPenalty = 100;
		double laxSeqPenalty = 0.1;
		// Sequence not enforced
		runOutOfSequenceAssignmentTest(firstEmtSeconds, secondEmtSeconds, fetchWindowSeconds, driveTimeEarly, driveTimeLate, defaultDriveTime, false, unenforcedSeqPenalty, true);
		// Sequence enforced with a low penalty
		runOutOfSequenceAssignmentTest(firstEmtSeconds, secondEmtSeconds, fetchWindowSeconds, driveTimeEarly, driveTimeLate, defaultDriveTime, true, laxSeqPenalty, true);
		// Sequence enforced with a high penalty
		runOutOfSequenceAssignmentTest(firstEmtSeconds, secondEmtSeconds, fetchWindowSeconds, driveTimeEarly, driveTimeLate, defaultDriveTime, true, strictSeqPenalty, false);
	}

	/**
	 * Loads two load moves from different blocks, puts move 1's AGV out of service, places move
	 * 2's AGV at its WI's from position, sets the EMTs from now, and moves WI 2 onto WI 1's queue.
	 * The solve uses a fixed fetch window, the enforce sequence calculator and a mock drive time
	 * manager. When inExpectOutOfSequence is true, move 1 must have no Dispatch action and move 2
	 * must have one; when false, the reverse.
	 */
	protected void runOutOfSequenceAssignmentTest(int inFirstMoveEmt, int inSecondMoveEmt, final int inFetchTimeWindow, double inFirstMoveDriveTime, double inSecondMoveDriveTime, double inDefaultDriveTime, boolean inEnableEnforceSequence, double inOutOfSequencePenalty, boolean inExpectOutOfSequence) {
		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml",
				null,
				null,
				null,
				null,
				null,
				null,
				null);
		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		sessionForYard1111().invokeRunnable(() -> {
			final ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();
			assignAgvPoolToPow(pool);
		}).throwIfError();

		// Set up the early-late AHTs

		final BasicVesselLoadJobTestData moveData1 = _loadList.get(0);
		final BasicVesselLoadJobTestData moveData2 = _loadList.get(1);
		sessionForYard1111().invokeRunnable(() -> {
			moveData1.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
			moveData2.getCarryChe().setCheLastKnownLocPos(moveData2.getCarryWi().getWiFromPosition());

			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, inFirstMoveEmt);
			moveData1.getCarryWi().setEstimatedMoveTime(calendar.getTime());
			// The calendar is advanced by the difference, so move 2 lands at inSecondMoveEmt from
			// the start: 1200 plus 60 gives 1260 seconds.
			calendar.add(Calendar.SECOND, inSecondMoveEmt - inFirstMoveEmt);
			moveData2.getCarryWi().setEstimatedMoveTime(calendar.getTime());
			// Both WIs end up in WI 1's work queue.
			moveData2.getCarryWi().updateWiWorkQueue(moveData1.getCarryWi().getWiWorkQueue());
		}).throwIfError();

		// Build and set the TestConfigProvider

		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(false);
		// Push rate is off, and there is no rule to finish the current queue first.
		configProvider.setCompleteCurrentWqBeforeStartingNext(false);
		// The fetch window override ignores the move and action type; 700 seconds become 700,000
		// ms.
		AgvInputCalculatorAgendaGroup4Builder fetchTimeBuilder = new AgvInputCalculatorAgendaGroup4Builder(true) {
			@Override
			protected long getFetchTimeWindowInMilliseconds(IAhtMove inMove, IAhtControlActionType inActionType) {
				return inFetchTimeWindow * 1000;
			}
		};
		configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup4Builder.class, fetchTimeBuilder);

		// Two idle AGVs is the threshold passed to the enforce sequence builder.
		int idleAgvsToEnforceSeq = 2;
		AgvInputCalculatorEnforceSequenceBuilder builder = new AgvInputCalculatorEnforceSequenceBuilder()
				.setOutOfSequencePenalty(inOutOfSequencePenalty)
				.setEnforceSequence(inEnableEnforceSequence)
				.setIdleAgvsToEnforceSequence(idleAgvsToEnforceSeq);
		try {
			// replaceInputCalculator is tried first; if it throws, the builder is appended to the
			// calculator list.
			configProvider.replaceInputCalculator(AgvInputCalculatorEnforceSequenceBuilder.class, builder);
		} catch (Exception ex) {
			// The calculator could not be replaced, so add it instead
			configProvider.getInputCalculatorBuilders().add(builder);
		}

		// Build and set the mock drive time manager

		MultiKeyMap driveTimes = new MultiKeyMap();
		// Drive times ending at 01WS and 02WS; other pairs use inDefaultDriveTime.
		driveTimes.put("", "01WS", inFirstMoveDriveTime);
		driveTimes.put("", "02WS", inSecondMoveDriveTime);

		IDriveTimeManager driveTimeManager = new MockDriveTimeManager(inDefaultDriveTime, driveTimes);
		// The drive time manager goes onto configProvider, which is what the solve below uses.
		configProvider.setDriveTimeManager(driveTimeManager);

		// Call the scheduler

		Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager, configProvider);

		// assert the results
		assertTrue("Expecting first WI to not be dispatched", inExpectOutOfSequence == AgvTestUtils.findControlActionForMove(controlActions, moveData1.getUnitId(), Arrays.asList("Dispatch")).isEmpty());
		assertTrue("Expecting second WI to not be dispatched", inExpectOutOfSequence != AgvTestUtils.findControlActionForMove(controlActions, moveData2.getUnitId(), Arrays.asList("Dispatch")).isEmpty());

	}

	/**
	 * ************
	 * TEST UTILS *
	 * ************
	 **/

	protected Collection<IAhtControlAction> runAscInitiatedAgvTest(int inEmtStart, int inPutCraneInterval, int inNumberInitiatedTwins, @Nullable List<ProblemSolverEventListener> inProblemSolverEventListeners) {
		// Loads the twin load file into the sixth constructor slot and marks both twins' origin
		// transfer positions as racks. It then sets up ASC initiated work assignments for the last
		// inNumberInitiatedTwins twins and runs the scheduler with the listeners.
		ControlTestUtils.setAhtPoolName("ARGO111106");

		ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(null,
				null,
				null,
				null,
				null,
				"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml",
				null,
				null);

		_allTwinMoveList = testdataProvider.getVesselLoadTwinMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		// Only the first twin pair is used.
		BaseTwinCntrMoveTestData loadData = _allTwinMoveList.get(0);

		//update the rack status of both twins' transfer zone positions
		updateRackStatus(loadData.getOrigin1TzPosition());
		updateRackStatus(loadData.getOrigin2TzPosition());

		setupAscInitiatedMoveWas(inEmtStart, inPutCraneInterval, inNumberInitiatedTwins, loadData);

		return runAgvSchedulerWithXmlData(inProblemSolverEventListeners);
	}

	/**
	 * Creates transfer plans to the rack TZ positions of the chosen twins in a new yard session on
	 * a single-thread executor, then blocks until that thread ends, waiting at most one hour. A
	 * BizViolation only prints a stack trace; if twin 1's plan throws, twin 2's is not attempted.
	 */
	protected void createTransferPlanForTwinLoad(final BaseTwinCntrMoveTestData inLoadData, final boolean inCreateTransferPlanForTwin1, final boolean inCreateTransferPlanForTwin2) {
		ExecutorService es = Executors.newSingleThreadExecutor();
		es.execute(new Runnable() {
			@Override
			public void run() {
				sessionForYard1111().invoke(new CarinaPersistenceCallback() {
					@Override
					protected void doInTransaction() {
						try {
							WorkQueue transferQueue = ControlTestUtils.findOrCreateTransferQueue();
							// Create a transfer plan to the rack position of each requested twin's TZ position
							if (inCreateTransferPlanForTwin1) {
								LocPosition rackPosition1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inLoadData.getOrigin1TzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
								TransferZoneWorkInstructionProvider.createTransferPlanForWi(inLoadData.getCarryWi1(), transferQueue, rackPosition1, true); // For Twin1
							}
							if (inCreateTransferPlanForTwin2) {
								LocPosition rackPosition2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), inLoadData.getOrigin2TzPosition(), null, EquipBasicLengthEnum.BASIC20, true);
								TransferZoneWorkInstructionProvider.createTransferPlanForWi(inLoadData.getCarryWi2(), transferQueue, rackPosition2, true); // For Twin2
							}
						} catch (BizViolation inBizViolation) {
							inBizViolation.printStackTrace();
						}
					}
				});
			}
		});
		// shutdown lets the submitted task finish, and awaitTermination then waits for it.
		es.shutdown();
		try {
			es.awaitTermination(1, TimeUnit.HOURS);
		} catch (InterruptedException inE) {
			// An interrupt while waiting is logged, and the method returns.
			LOGGER.error("Error creating transfer plans", inE);
		}
	}

	/**
	 * Sets both twins' EMT to now plus inEmtStart seconds. For twin index i from 0 to 1, it
	 * creates an asynchronous load ASC assignment and job step projection when 2 - i <=
	 * inNumberInitiatedTwins: 0 creates none, 1 only the second twin's, and 2 both. The projection
	 * starts i * inPutCraneInterval seconds after the EMT and lasts 30 seconds, so EMT 160 s with
	 * interval 300 s gives twin 2 a window from 460 to 490 s after now.
	 */
	private void setupAscInitiatedMoveWas(final int inEmtStart, final int inPutCraneInterval,
										  final int inNumberInitiatedTwins, final BaseTwinCntrMoveTestData inLoadData) {

		// now is read once, outside the transaction, so both twins share the same EMT.
		final Date now = ArgoUtils.timeNow();

		sessionForYard1111().invoke(new CarinaPersistenceCallback() {
			@Override
			protected void doInTransaction() {
				Date emt = new Date(now.getTime() + TimeUnit.MILLISECONDS.convert(inEmtStart, TimeUnit.SECONDS));
				
				for (int i = 0; i < 2; i++) {
					Che asc = (i == 0) ? inLoadData.getFetchChe1() : inLoadData.getFetchChe2();
					WorkInstruction ascDispWi = (i == 0) ? inLoadData.getCarryWi1() : inLoadData.getCarryWi2();
					
					ascDispWi.setEstimatedMoveTime(emt);
					
					// Only the last inNumberInitiatedTwins moves get an initiated ASC work assignment
					if (2 - i <= inNumberInitiatedTwins) {
						Date dispJspStartTime = new Date(emt.getTime() + TimeUnit.MILLISECONDS.convert(i *
								inPutCraneInterval, TimeUnit.SECONDS));
						Date dispJspEndTime = new Date(dispJspStartTime.getTime() + TimeUnit.MILLISECONDS.convert(30,
								TimeUnit.SECONDS));
						AgvAdvancedSchedulerTestUtils.createAsynchLoadAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime,
								asc, ascDispWi);
					}
				}
			}
		});
	}
	
	public void testAgvDelayDispatchForDischargeMoves() {
		// Discharge with push rate time as move time source: WI push rate offset 200 s, point of
		// work base offset 0, default drive time 20 s. The pending assignment's IDLE projection
		// must start within 30 s of now + 200 - 20, which is 180 seconds from now.
		ControlTestUtils.setAhtPoolName("AGV");
		ContainerMoveTestDataProvider testdataProvider =
				new ContainerMoveTestDataProvider(null,
						"testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneDschMove.xml", null,
						null, null, null, null, null);
		_dschList = testdataProvider.getVesselDischargeMoveList();

		_allMoveList = testdataProvider.getAllMoveList();

		final long driveTimeInSecs = 20L;
		// will be ADDED to now.
		final long pushrateOffset = 200;

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction dischargeWi = _dschList.get(0).getCarryWi();
			_dschList.get(0).getCarryChe();
			dischargeWi.getWiWorkQueue();
			dischargeWi.getWiUyv();

			dischargeWi.updateWiPushrateTimeOffset(pushrateOffset);
			PointOfWork pow = dischargeWi.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			pow.setPointofworkBasePushrateOffset(0L);

			MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

			}).throwIfError();

		MultiKeyMap driveTimes = new MultiKeyMap();

		// An empty map leaves every drive time at 20, matching driveTimeInSecs.
		IDriveTimeManager driveTimeManager = new MockDriveTimeManager(20.0, driveTimes);
		Collection<IAhtControlAction> controlActions = runAdvancedAgvSchedulerWithCustomizedDriveTimeManager(
                driveTimeManager, true, true);
		assertEquals(1, controlActions.size());

		// This is the current time (now) + the pushrateOffset
		Date pushrate = new Date(ArgoUtils.timeNow().getTime() + TimeUnit.SECONDS.toMillis(pushrateOffset));
		IAhtMove move = null;
		// The last action's move is kept; exactly one action was asserted.
		for (IAhtControlAction controlAction : controlActions) {
			move = controlAction.getMove();
		}

		assertNotNull(move);

		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(_dschList.get(0).getCarryChe(),
					new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH});
			assertEquals(1, waList.size());

			List<JobStepProjection> jobStepProjectionList =
					JobStepProjection.findJobStepProjection(waList.get(0).getWorkassignmentGkey(),
							CheJobStepStateEnum.IDLE);
			assertEquals(jobStepProjectionList.size(), 1);

			// Expect that the startTime == pushrate - drivetime.
			// implicitly we already know: pushrate =  pushrateOffset +  now
			Date expectedResult = new Date(pushrate.getTime() - TimeUnit.SECONDS.toMillis(driveTimeInSecs));

			long diffInMillies = Math.abs(jobStepProjectionList.get(0).getStartTime().getTime() - expectedResult.getTime());

			// accept a start time within 30 seconds of the expected one
			assertTrue(TimeUnit.MILLISECONDS.toSeconds(diffInMillies) <= 30);
		}).throwIfError();
	}

	public void testAgvDelayDispatchForLoadMoves() throws Exception{
		// Load with a split synchronous transfer WI whose ASC assignment runs 35 s, WI offset 250
		// s, drive time 25 s and ASC set time 20 s. The IDLE projection must start within 30 s of
		// now + 250 - (25 + 20 + 35), which is 170 seconds from now.
		ControlTestUtils.setAhtPoolName("AGV");

		ContainerMoveTestDataProvider testdataProvider =
				new ContainerMoveTestDataProvider("testdata/agvdata/dualcycle/AgvD2BSchedulerVesselTestData_oneLoadMove.xml",
						null, null, null, null, null, null, null);

		_loadList = testdataProvider.getVesselLoadMoveList();
		_allMoveList = testdataProvider.getAllMoveList();

		final long driveTimeInSecs = 25L;
		final long ascSetTime = 20L;
		final long ascTravelTimeInSecs = 35L;
		// will be ADDED to now.
		final long pushrateOffset = 250;
		String cheLastKnownPos = (String) sessionForYard1111().invokeCallable(() -> {
			WorkInstruction loadWi = _loadList.get(0).getCarryWi();
			// Transfer zone WI of the synchronous transfer type, split from the load WI.
			WorkInstruction splitLoadWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(
                    loadWi, QueueServerClass.getSynchronousTransferType(), null);
			assertNotNull(splitLoadWi);
			Date ascStartTime = ArgoUtils.timeNow();
			Date ascEndTime = DateUtil.getDateSecondsFromNow(ascTravelTimeInSecs);

			// An accepted TRANSFER_OUT assignment for the fetch ASC: EMPTYTOROW from now to now,
			// then LADENTOROW from now until 35 s ahead.
			WorkAssignment ascWa = WorkAssignment.create(
                    _loadList.get(0).getFetchChe(), WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_OUT);
			JobStepProjection.createOrUpdateJobStepProjection(ascWa, CheJobStepStateEnum.EMPTYTOROW,
                    JobExecutionOrderEnum.SINGLE, ascStartTime, new Date());
			JobStepProjection.createOrUpdateJobStepProjection(
                    ascWa, CheJobStepStateEnum.LADENTOROW, JobExecutionOrderEnum.SINGLE, new Date(), ascEndTime);

			// The split WI is attached to the ASC assignment and flagged for ITV dispatch.
			splitLoadWi.updateWiCheWorkAssignment(ascWa);
			splitLoadWi.updateWiEcStateItvDispatch(true);

			Che loadChe = _loadList.get(0).getCarryChe();
			loadWi.getWiWorkQueue();
			loadWi.getWiUyv();
			loadWi.updateWiPushrateTimeOffset(pushrateOffset);
			PointOfWork pow = loadWi.getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			pow.setPointofworkBasePushrateOffset(0L);

			MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

			return loadChe.getCheLastKnownLocPos().getPosName();
		}).getResult();

		MultiKeyMap driveTimes = new MultiKeyMap();

		// Default drive time 25 s, matching driveTimeInSecs.
		Collection<IAhtControlAction> controlActions =
				runAdvancedAgvSchedulerWithCustomizedDriveTimeManager(new MockDriveTimeManager(25.0, driveTimes),
						true, true);

		assertEquals(1, controlActions.size());

		// This is the current time (now) + the pushrateOffset
		Date pushrate = new Date(ArgoUtils.timeNow().getTime() + TimeUnit.SECONDS.toMillis(pushrateOffset));
		IAhtMove move = null;
		for (IAhtControlAction controlAction : controlActions) {
			move = controlAction.getMove();
		}

		assertNotNull(move);

		sessionForYard1111().invokeRunnable(() -> {
			List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(_loadList.get(0).getCarryChe(),
                    new WaStatusEnum[]{WaStatusEnum.PENDING_DISPATCH});
			assertEquals(waList.size(), 1);

			List<JobStepProjection> jobStepProjectionList =
                    JobStepProjection.findJobStepProjection(waList.get(0).getWorkassignmentGkey(),
                            CheJobStepStateEnum.IDLE);
			assertEquals(1, jobStepProjectionList.size());

			// Expect that the startTime == pushrate - (drivetime  + asc movetime)
			Date expectedResult = new Date(pushrate.getTime() -
                    TimeUnit.SECONDS.toMillis(driveTimeInSecs + ascSetTime + ascTravelTimeInSecs));

			long diffInMillies = Math.abs(jobStepProjectionList.get(0).getStartTime().getTime() - expectedResult.getTime());

			// accept a start time within 30 seconds of the expected one
			assertTrue(TimeUnit.MILLISECONDS.toSeconds(diffInMillies) <= 30);
		}).throwIfError();
	}

	public void testNoCancelActionForItvReceiveFromShipIfAhtAlreadyinPB() {
		// Discharge on queue order 1 and load on order 2, with the load's AGV broken down. The
		// discharge's AGV is sent toward the ship, its WI is suspended, and the AGV is placed in a
		// parallel buffer. With push rate on and the current queue finished first, no Cancel
		// action may appear, any Defer action must be for the load unit, and the load WI must get
		// no assignment.
		ControlTestUtils.setAhtPoolName("AHTMAXPM");
		ContainerMoveTestDataProvider testdataProvider =
				new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
						"testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml",
						null, null, null, null, null, null);

		_dschList = testdataProvider.getVesselDischargeMoveList();
		_loadList = testdataProvider.getVesselLoadMoveList();

		_allMoveList = testdataProvider.getAllMoveList();

		final long pushRate = 60;

		sessionForYard1111().invokeRunnable(() -> {

            ControlTestUtils.layoutYardWithParallelBuffers();

            MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

            _loadList.get(0).getCarryChe().setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);

            WorkInstruction dischWi = _dschList.get(0).getCarryWi();
            WorkInstruction loadWi = _loadList.get(0).getCarryWi();

            WorkQueue dischWq = dischWi.getWiWorkQueue();
            dischWq.updateWqOrder(1.0);
            WorkQueue loadWq = loadWi.getWiWorkQueue();
            loadWq.updateWqOrder(2.0);

            ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();
            assignAgvPoolToPow(pool);

            // Both points of work get push rate 60 and a maximum of 10 PMs, with base offsets 1
            // and 0.
            setPushRateForAllTesting(dischWq.getWqPowViaWorkShift(), pushRate, 1L);
            setPushRateForAllTesting(loadWq.getWqPowViaWorkShift(), pushRate, 0L);

            // The discharge WI's push rate offset is 901 seconds.
            dischWi.updateWiPushrateTimeOffset(901L);
        }).throwIfError();

		sessionForYard1111().invokeRunnable(() -> {

			_dschList.get(0).dispatchCarryWi();
            // The AGV's job step state must then read TOSHIPTOCOLLECTCNTR.
            _dschList.get(0).processAgvTravelToQcLoad();
			_dschList.get(0).getCarryWi().updateWiSuspendState(WiSuspendStateEnum.SUSPEND);

            DriveTimeTestUtils.placeAgvInPosition(_dschList.get(0).getCarryChe(),
                    DriveTimeTestUtils.getFirstParallelBufferBin().getAbnName());
            assertEquals("Wrong AGV JSS ", CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR,
                    _dschList.get(0).getCarryChe().getCheJobStepStateEnum());
		}).throwIfError();

		AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
		configProvider.setUsePushRate(true);
		configProvider.setCompleteCurrentWqBeforeStartingNext(true);
		MultiKeyMap driveTimes = new MultiKeyMap();
		// Drive times of 10 from each QC waypoint to its move's transfer zone, 15 elsewhere.
		driveTimes.put("000QC01ITVV-load-01A", _loadList.get(0).getOriginTzName(), 10.0);
		driveTimes.put("000QC02ITVV-dsch-31A", _dschList.get(0).getDestinationTzName(), 10.0);

		IDriveTimeManager driveTimeManager = new MockDriveTimeManager(15.0, driveTimes);

		configProvider.setDriveTimeManager(driveTimeManager);

		Collection<IAhtControlAction> controlActions = runAdvancedAgvScheduler(driveTimeManager, configProvider);

		Collection<String> relatedControlActionTypeFilter = new ArrayList<String>();
		relatedControlActionTypeFilter.add("Cancel");

		boolean foundCancelControlAction = false;

		for (IAhtControlAction controlAction : controlActions) {
			// The flag stays true once set, so the assertion right after it fails at the first
			// Cancel action.
			if (controlAction.getControlActionType().isMatchingAll(relatedControlActionTypeFilter)) {
				foundCancelControlAction = true;
			}
			assertFalse("There should not be a cancel control action generated", foundCancelControlAction);
			if (controlAction.getControlActionType().isMatchingAll(Arrays.asList("Defer"))) {
				assertTrue("Expecting " + _loadList.get(0).getUnitId() + " to be deferred", controlAction
						.getMove().getNameKey().contains(_loadList.get(0).getUnitId()));
			}
		}

		sessionForYard1111().invokeRunnable(() -> {
			WorkAssignment loaditvWa = _loadList.get(0).getCarryWaFromWi();
			assertNull(loaditvWa);
		}).throwIfError();
	}

	/**
	 * Test that an inter-yard move without a push rate strategy gets scheduled
	 */
	public void testInterYardMoveUsesDeadline() throws Exception {
		// Inter-block move with EMT as move time source. Its WI is created now with a time horizon
		// of 120 and no EMT, and its point of work has no push rate strategy; it must still get an
		// ITV assignment.
		ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");

		MoveTimeTestUtils.setMoveTimeSourceToEmt(getAdminUserContextAtYrd1111());

		ContainerMoveTestDataProvider testDataProvider =
				ContainerMoveTestDataProvider.getInterBlockDataProvider(
						"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml");
		BasicInterBlockJobTestData data = testDataProvider.getInterBlockMoveList().get(0);
		assertNotNull(data);

		sessionForYard1111().invokeRunnable(() -> {
			ChePool pool = data.getCarryChe().getChePool();

			assertNotNull(pool);
			assignAgvPoolToPow(pool);
			_agvPoolGkey = pool.getPoolGkey();

			WorkInstruction wi = data.getCarryWi();
			wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
			wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120);
			wi.setEstimatedMoveTime(null);

			PointOfWork pow = wi.getWiWqShiftPow();
			assertNotNull(pow);
			pow.setPointofworkPushRateStrategyTypeEnum(null);

		}).throwIfError();

		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = data.getCarryWi();
			assertNotNull("Work instruction should be scheduled", wi.getWiItvWorkAssignment());
		}).throwIfError();
	}

	/**
	 * Test that both the vessel load move and the inter-yard move get scheduled when push rate offsets are set
	 */
	public void testLoadInterYardMoveUsesPushRateOffset() throws Exception {
		// With push rate time as move time source, the inter-block WI and a vessel load WI each
		// get offset 120, and both points of work get base offset 120 and the inter-block pool as
		// owner. The inter-block point of work uses the INTERBLOCK strategy, and the load AGV
		// moves into that pool. Both WIs must be scheduled.
		ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");

		MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

		ContainerMoveTestDataProvider testDataProvider =
				new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml",
						null,
						"testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml",
						null, null, null, null, null);

		BasicInterBlockJobTestData interTestData = testDataProvider.getInterBlockMoveList().get(0);
		BasicVesselLoadJobTestData vesselLoadTestData = testDataProvider.getVesselLoadMoveList().get(0);
		assertNotNull(vesselLoadTestData);
		assertNotNull(interTestData);

		sessionForYard1111().invokeRunnable(() -> {
			Che interAgv = interTestData.getCarryChe();
			ChePool pool = interAgv.getChePool();

			assertNotNull(pool);
			_agvPoolGkey = pool.getPoolGkey();

			WorkInstruction wi = interTestData.getCarryWi();
			wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
			wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120);
			wi.setEstimatedMoveTime(null);

			wi.updateWiPushrateTimeOffset(120L);

			PointOfWork pow = wi.getWiWqShiftPow();
			assertNotNull(pow);
			pow.setPointofworkBasePushrateOffset(120L);
			pow.setPointofworkOwnerPool(pool);
			pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

			Che loadAgv = vesselLoadTestData.getCarryChe();
			// The load AGV joins the inter-block pool, so one solve covers both moves.
			loadAgv.setChePool(pool);
			WorkInstruction loadWi = vesselLoadTestData.getCarryWi();
			loadWi.updateWiPushrateTimeOffset(120L);

			PointOfWork qcPow = loadWi.getWiWqShiftPow();
			assertNotNull(qcPow);
			qcPow.setPointofworkBasePushrateOffset(120L);
			qcPow.setPointofworkOwnerPool(pool);
		}).throwIfError().getResult();

		ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
		assertNotNull(solveStatusEvent);

		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction wi = vesselLoadTestData.getCarryWi();
			assertNotNull("Work instruction is NOT scheduled", wi.getWiItvWorkAssignment());
			WorkInstruction interWi = interTestData.getCarryWi();
			assertNotNull("Work instruction is NOT scheduled", interWi.getWiItvWorkAssignment());
		}).throwIfError();
	}

    @SuppressWarnings("unchecked")
    public void testInterYardMoveUsesPushRateOffset() throws Exception {
        // Inter-block move alone, with an INTERBLOCK push rate strategy and offsets of 120 on WI
        // and point of work; it must be scheduled.
        ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");
        MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

        ContainerMoveTestDataProvider testDataProvider = ContainerMoveTestDataProvider.getInterBlockDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml");
        BasicInterBlockJobTestData data = testDataProvider.getInterBlockMoveList().get(0);
        assertNotNull(data);

        sessionForYard1111().invokeRunnable(() -> {
            ChePool pool = data.getCarryChe().getChePool();
            assertNotNull(pool);
            assignAgvPoolToPow(pool);
            _agvPoolGkey = pool.getPoolGkey();

            WorkInstruction wi = data.getCarryWi();
            wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
            wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120); // move time smaller than offset
            wi.setEstimatedMoveTime(null); // so we use the horizon

            wi.updateWiPushrateTimeOffset(120L);
            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);
            pow.setPointofworkBasePushrateOffset(120L);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

        }).throwIfError().getResult();


        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = data.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", wi.getWiItvWorkAssignment());
        }).throwIfError();
    }

    /*
    *   Load move will always be prioritized first even though every load move has same - LOWER priority before interblock move.
    * */
    @SuppressWarnings("unchecked")
    public void testLoadAndYardMoveGivenSamePriority() throws Exception {
        // Two load moves and one inter-block move in one pool. The second load's AGV has auto
        // dispatch suspended, and its WI offset is 240 against 120 for the others. The first load
        // and the inter-block move must be scheduled and the second load not.
        ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");
        MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider("testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml", null, "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml", null, null, null, null, null);
        BasicInterBlockJobTestData interTestData = testDataProvider.getInterBlockMoveList().get(0);
        BasicVesselLoadJobTestData vesselLoadTestData = testDataProvider.getVesselLoadMoveList().get(0);
        BasicVesselLoadJobTestData vesselLoadTestData1 = testDataProvider.getVesselLoadMoveList().get(1);


        assertNotNull(vesselLoadTestData);
        assertNotNull(vesselLoadTestData1);
        assertNotNull(interTestData);

        sessionForYard1111().invokeRunnable(() -> {
            /**
             * prioritize interMove, set wi push rate time, set pow push rate time & strategy
             * Dont mark move as unassigned so it can be held, over the others, as intended
             * build testdata to use when assignming moves will skip anyting marked as unavailable
             */
            Che interAgv = interTestData.getCarryChe();
            ChePool pool = interAgv.getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();

            WorkInstruction wi = interTestData.getCarryWi();
            wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
            wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120); // move time smaller than offset
            wi.setEstimatedMoveTime(null); // so we use the horizon

            wi.updateWiPushrateTimeOffset(120L);
            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);

            pow.setPointofworkBasePushrateOffset(120L);
            pow.setPointofworkOwnerPool(pool);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

            /**
             * VESSEL LOAD MOVE, AGV, PUSHRATE TIME, AND POW. ABOVE USE INTER AGV AS BASELINE
             */
            Che loadAgv = vesselLoadTestData.getCarryChe();
            loadAgv.setChePool(pool);

            Che loadAgv1 = vesselLoadTestData1.getCarryChe();
            loadAgv1.setChePool(pool);
            loadAgv1.setCheSuspendAutoDispatch(true); // make this agv so it's unavail for delivery at this time. will be avail later

            WorkInstruction loadWi = vesselLoadTestData.getCarryWi();
            loadWi.updateWiPushrateTimeOffset(120L);
            WorkInstruction loadWi1 = vesselLoadTestData1.getCarryWi();
            loadWi1.updateWiPushrateTimeOffset(240L);

            PointOfWork qcPow = loadWi.getWiWqShiftPow();
            assertNotNull(qcPow);
            qcPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4); // trigger dymanic dispatch for pow
            qcPow.setPointofworkBasePushrateOffset(120L);
            qcPow.setPointofworkOwnerPool(pool);


        }).throwIfError().getResult();


        // Solves for the inter-block pool, which now owns both points of work.
        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = vesselLoadTestData.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", wi.getWiItvWorkAssignment());
            WorkInstruction interWi = interTestData.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", interWi.getWiItvWorkAssignment());
            WorkInstruction loadWi2 = vesselLoadTestData1.getCarryWi();
            assertNull("Work instruction should not be scheduled", loadWi2.getWiItvWorkAssignment());
        }).throwIfError();
    }

    /*
*   Dischg move will always be prioritized first even though every dischg move has same - LOWER priority before interblock move.
* */
    @SuppressWarnings("unchecked")
    public void testDischAndYardMoveGivenSamePriority() throws Exception {
        // Three discharges and one inter-block move in one pool. Discharge offsets are 120, 240
        // and 360, and the AGVs of the second and third discharges have auto dispatch suspended.
        // Only the first discharge and the inter-block move may be scheduled.
        ControlTestUtils.setAhtPoolName("AGVYARDPUSHRATE");
        MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(getAdminUserContextAtYrd1111());

        // testdata will always yield same 4 unassigned moves (3 dIsch, 1 inter) as shown below
        ContainerMoveTestDataProvider testDataProvider = new ContainerMoveTestDataProvider(null, "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml", "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml", null, null, null, null, null);
        BasicInterBlockJobTestData interTestData = testDataProvider.getInterBlockMoveList().get(0);
        BasicVesselDschOnAgvJobTestData vesselDischTestData1 = testDataProvider.getVesselDischargeMoveList().get(0);
        BasicVesselDschOnAgvJobTestData vesselDischTestData2 = testDataProvider.getVesselDischargeMoveList().get(1);
        BasicVesselDschOnAgvJobTestData vesselDischTestData3 = testDataProvider.getVesselDischargeMoveList().get(2);


        assertNotNull(vesselDischTestData1);
        assertNotNull(vesselDischTestData2);
        assertNotNull(vesselDischTestData3);
        assertNotNull(interTestData);


        sessionForYard1111().invokeRunnable(() -> {
            /**
             * prioritize interMove, set wi push rate time, set pow push rate time & strategy
             * Dont mark move as unassigned so it can be held, over the others, as intended
             * build testdata to use when assignming moves will skip anyting marked as unavailable
             */
            Che interAgv = interTestData.getCarryChe();
            ChePool pool = interAgv.getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();

            WorkInstruction wi = interTestData.getCarryWi();
            wi.setFieldValue(MovesField.WI_TIME_CREATED, ArgoUtils.timeNow());
            wi.setFieldValue(MovesField.WI_EMT_TIME_HORIZON_MIN, 120); // move time smaller than offset
            wi.setEstimatedMoveTime(null); // so we use the horizon

            wi.updateWiPushrateTimeOffset(120L);
            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);

            pow.setPointofworkBasePushrateOffset(120L);
            pow.setPointofworkOwnerPool(pool);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

            /**
             * VESSEL DSCH MOVE, AGV, PUSHRATE TIME, AND POW. ABOVE USE INTER AGV AS BASELINE
             */
            Che dischAgv1 = vesselDischTestData1.getCarryChe();
            dischAgv1.setChePool(pool);

            Che dischAgv2 = vesselDischTestData2.getCarryChe();
            dischAgv2.setChePool(pool);
            dischAgv2.setCheSuspendAutoDispatch(true); // make this agv so it's unavail for delivery at this time. will be avail later

            Che dischAgv3 = vesselDischTestData3.getCarryChe();
            dischAgv3.setChePool(pool);
            dischAgv3.setCheSuspendAutoDispatch(true); // make this agv so it's unavail for delivery at this time. will be avail later

            WorkInstruction dischWi1 = vesselDischTestData1.getCarryWi();
            dischWi1.updateWiPushrateTimeOffset(120L);
            WorkInstruction dischWi2 = vesselDischTestData2.getCarryWi();
            dischWi2.updateWiPushrateTimeOffset(240L);

            WorkInstruction dischWi3 = vesselDischTestData3.getCarryWi();
            dischWi3.updateWiPushrateTimeOffset(360L);

            PointOfWork qcPow = dischWi1.getWiWqShiftPow();
            assertNotNull(qcPow);
            qcPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4); // trigger dymanic dispatch for pow
            qcPow.setPointofworkBasePushrateOffset(120L);
            qcPow.setPointofworkOwnerPool(pool);


        }).throwIfError().getResult();


        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);
        assertNotNull(solveStatusEvent);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction dischWi1 = vesselDischTestData1.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", dischWi1.getWiItvWorkAssignment());
            WorkInstruction interWi = interTestData.getCarryWi();
            assertNotNull("Work instruction is NOT scheduled", interWi.getWiItvWorkAssignment());
            WorkInstruction dischWi2 = vesselDischTestData2.getCarryWi();
            assertNull("Work instruction should not be scheduled", dischWi2.getWiItvWorkAssignment());
            WorkInstruction dischWi3 = vesselDischTestData3.getCarryWi();
            assertNull("Work instruction should not be scheduled", dischWi3.getWiItvWorkAssignment());
        }).throwIfError();
    }



    /**
     * Loads the three advanced scheduler scripts under AGV_ADVANCED_SCHEDULER and solves for
     * _agvPoolGkey with inConfigProvider as override. It requires a non-null, non-empty result,
     * turns any exception into a plain fail(), and deletes the definition in every case. The drive
     * time manager reaches the solve only through inConfigProvider, so callers set it there.
     */
    @SuppressWarnings("WeakerAccess")
    protected Collection<IAhtControlAction> runAdvancedAgvScheduler(IDriveTimeManager inDriveTimeManager, IAgvConfigurationProvider inConfigProvider) {
        String problemTypeName = "AGV_ADVANCED_SCHEDULER";
        Collection<IAhtControlAction> controlActions = null;
        try {
            // Load the problem definition from the scripts
            _optimizationTestExtensionManager.loadProblemDefinition(new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
                    new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"),
                    problemTypeName,
                    IAgvSchedulerSolveCompletionEvent.class.getName(), IAhtSchedulerSolveContext.class.getName());

            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            solveContext.setConfigProviderOverride(inConfigProvider);
            solveContext.setChePoolGkey(_agvPoolGkey);

            controlActions = Preconditions.checkNotNull(
                    runCustomAgvScheduler(problemTypeName, solveContext),
                    "Exception during solve");

            assertTrue("AGV Scheduler returned empty results", !controlActions.isEmpty());
        } catch (Exception exc) {
            fail(); // Fail within the unit test
        } finally {
            _optimizationTestExtensionManager.deleteProblemDefinition(problemTypeName);
        }

        return controlActions;
    }

    /**
     * Wraps the run with a test configuration that ignores the ASC fetch time before AHT
     * assignment, turns push rate off and uses inDriveTimeManager, which may be null.
     */
    protected Collection<IAhtControlAction> runAdvancedAgvScheduler(IDriveTimeManager inDriveTimeManager) {
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED) {
            @SuppressWarnings("WeakerAccess")
            @Override
            public boolean ignoreAscFetchTimeBeforeAhtAssignment() {
                return true;
            }
        };

        configProvider.setUsePushRate(false);
        configProvider.setDriveTimeManager(inDriveTimeManager);

        return runAdvancedAgvScheduler(inDriveTimeManager, configProvider);
    }

    /*
     * UTILITIES
     */
    private static void assertEciName(Map<String, IAhtWaypoint> inAgvWaypointMap, String inWaypointId, String inEciName) {
        // Looks the waypoint up by id and requires an ECI-decorated bin waypoint whose ECI name
        // equals inEciName; any other waypoint type fails with a ClassCastException.
        IAhtWaypoint waypoint;
        waypoint = inAgvWaypointMap.get(inWaypointId);
        assertNotNull(waypoint);
        assertEquals("Eci name is not correct", inEciName, ((AbstractEciDriveDataProvider.EciDecoratedBinBackedWaypoint) waypoint).getEciName());
    }

    /**
     * Drive data provider stub that keeps the waypoint map from loadWaypoints and answers quayside
     * lookups from fixed data instead of a cache.
     */
    private static class TestPbEnabledEciDriveDataProvider extends PbEnabledEciDriveDataProvider {
        /**
         * Empty until loadWaypoints runs; afterwards it is the same map object the caller passed
         * in.
         */
        public Map<String, IAhtWaypoint> _localWaypointMap = new HashMap<>();

        @Override
        protected void loadWaypoints(Serializable inYardKey, Map<String, IAhtWaypoint> inAgvWaypointMap) {
            // The parent fills the map first, and the stub then keeps a reference to it.
            super.loadWaypoints(inYardKey, inAgvWaypointMap);
            _localWaypointMap = inAgvWaypointMap;
        }

        @Override
        protected Map<String, Object> getQuaysideDriveDataFromCache(@NotNull String inFrom, @NotNull String inTo) {
            // For every PB metafield, returns PB.PBJNK when the source name contains wq1 and P001
            // otherwise.
            Map<String, Object> result = new HashMap<>();

            for (String field : QUAYSIDE_RECORD_PB_METAFIELDS) {
                if (inFrom.contains("wq1")) { //simulate different PB data
                    result.put(field, "PB.PBJNK");

                    continue;
                }

                result.put(field, "P001");
            }

            return result;
        }

        @Nullable
        @Override
        protected IAhtWaypoint getWaypointForYardKey(@NotNull Serializable inYardKey, @NotNull String inWaypointName) {
            // Checks run in order: PBJNK names resolve to null and P001 names to the map entry
            // under P001. wq1 and wq2 names resolve to new QC work queue waypoints whose PB record
            // data is PB.PBJNK or P001, and any other name resolves to null.
            if (inWaypointName.contains("PBJNK")) {
                return null;
            }
            if (inWaypointName.contains("P001")) {
                return _localWaypointMap.get("P001");
            }
            if (inWaypointName.contains("wq1")) {
                QcWorkQueueAhtWaypoint qcWqWaypoint = new QcWorkQueueAhtWaypoint(0L, "wq1", 0L, "pow");
                // The PB record data map of the new waypoint is filled in place.
                Map<Serializable, String> pbData = qcWqWaypoint.getAssociatedParallelBufferRecordData();
                for (String pbMetafield : QUAYSIDE_RECORD_PB_METAFIELDS) {
                    pbData.put(pbMetafield, "PB.PBJNK");

                }
                return qcWqWaypoint;
            }
            if (inWaypointName.contains("wq2")) {
                QcWorkQueueAhtWaypoint qcWqWaypoint = new QcWorkQueueAhtWaypoint(0L, "wq2", 0L, "pow");
                Map<Serializable, String> pbData = qcWqWaypoint.getAssociatedParallelBufferRecordData();
                for (String pbMetafield : QUAYSIDE_RECORD_PB_METAFIELDS) {
                    pbData.put(pbMetafield, "P001");

                }
                return qcWqWaypoint;

            }
            return null;
        }

        /**
         * Does nothing, so no cache is refreshed.
         */
        @Override
        protected void refreshQuaysideWaypointCache(@NotNull Map<String, Object> inQuaysideRecord) {
        }

        @Nullable
        @Override
        protected Map<String, Object> getQuaysideDriveDataFromCache(@NotNull String inWpName) {
            // Single-name lookups always get an empty map.
            return new HashMap<>();
        }
    }

    /**
     * Places inAgv on the first ABM_STACK under the first parallel buffer section; both must
     * exist. Runs inside the caller's session.
     */
    private static void positionAgvAtPb(Che inAgv) {
        YardSection pbSection = DriveTimeTestUtils.getFirstParallelBufferBin();
        assertNotNull("Yard has no Parallel Buffers configured", pbSection);
        List<AbstractBin> pbStacks = pbSection.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        assertTrue("Yard has no Parallel Buffers configured", !pbStacks.isEmpty());
        DriveTimeTestUtils.placeAgvInPosition(inAgv, pbStacks.get(0).getAbnName());
    }

    // Clear the move kinds allowed for the Transfer point stacks mapped to the waterside TZ
    private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
        // Clears the move kinds allowed on every ABM_STACK under each transfer zone associated
        // with inTzBlock, storing the string built from an empty kind array. Opens and ends its
        // own session.
        startHibernateAtYard1111();
        List<TransferZoneAssociation> allTZAssociationsForStowageBin = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inTzBlock.getAbnGkey());
        if (allTZAssociationsForStowageBin != null) {
            for (TransferZoneAssociation tpPoint: allTZAssociationsForStowageBin) {
                AbstractBin tzbin = tpPoint.getTzaTransferZoneBin();
                List<AbstractBin> stacks = tzbin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                if (stacks != null) {
                    for (AbstractBin tpoint : stacks) {
                        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[0]);
                        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
                        _hibernateApi.update(mka);
                    }
                }
            }
        }

        endHibernate();
    }

    /*
     * COMMON METHODS
     */
    protected Collection<IAhtControlAction> runAdvancedAgvSchedulerWithCustomizedDriveTimeManager(@NotNull IDriveTimeManager inDriveTimeManager,
                                                                                                  boolean inUsePushrate, boolean inUsePushrateOffset) {
        // Assigns the first move's pool to the point of work in one session, loads the
        // AGV_MAX_PM_TEST definition, then runs the solve inside a second session and returns its
        // control actions. _allMoveList must hold at least one move.
        sessionForYard1111().invokeRunnable(() -> {
            ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
            assertNotNull(pool);
            _agvPoolGkey = pool.getPoolGkey();
            assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());
        }).throwIfError();
        createProblemDefinition();
        return (Collection<IAhtControlAction>) sessionForYard1111().invokeCallable(() -> {
            ISolveStatusEvent solveStatusEvent = null;
            try {
                // A failed solve is logged here and then fails at the null check.
                solveStatusEvent = runAgvSchedulerCustomer(inDriveTimeManager, inUsePushrate, inUsePushrateOffset);
            } catch (Exception e) {
                LOGGER.error("Exception occured while running Agv scheduler: ", e);
            }
            assertNotNull(solveStatusEvent);
            return ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();
        }).getResult();
    }

    /**
     * Builds the advanced test configuration with the push rate flags, the D2B AgendaGroup2
     * calculator and inDriveTimeManager, then runs AGV_MAX_PM_TEST for _agvPoolGkey, waiting up to
     * 480,000 ms (8 minutes). A failure status fails the test.
     */
    private ISolveStatusEvent runAgvSchedulerCustomer(IDriveTimeManager inDriveTimeManager, boolean inUsePushrate, boolean inUsePushrateOffset) {
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configProvider.setUsePushRate(inUsePushrate);
        configProvider.setUsePushRateOffset(inUsePushrateOffset);
        // Replace the input calculator with the D2B version
        configProvider.replaceInputCalculator(AgvInputCalculatorAgendaGroup2Builder.class, new AgvInputCalculatorAgendaGroup2BuilderD2B());
        configProvider.setDriveTimeManager(inDriveTimeManager);
        solveContext.setConfigProviderOverride(configProvider);
        solveContext.setChePoolGkey(_agvPoolGkey);
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(getTestUserContextAtYrd1111(), "AGV_MAX_PM_TEST", solveContext, 480000L);
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    /**
     * Registers AGV_MAX_PM_TEST with four scripts, including the solve status handler, and no
     * solve context class name.
     */
    private void createProblemDefinition() {
        _optimizationTestExtensionManager.loadProblemDefinition(new File("extension/system/agv/advanced/AgvSchedulerAdvancedSolveStrategy.groovy"), new File("extension/system/agv/advanced/AgvSchedulerAdvancedDataProvider.groovy"),
                new File("extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy"), new File("extension/system/agv/AgvSchedulerSolveStatusHandler.groovy"),
                "AGV_MAX_PM_TEST", IAgvSchedulerSolveCompletionEvent.class.getName(), null);
    }

    /**
     * Same as setWatersideTransferZoneMoveKindsAllowed, but the stored move kinds string allows
     * only vessel loads.
     */
    @SuppressWarnings("unchecked")
    private void setVslLoadForWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
        startHibernateAtYard1111();
        List<TransferZoneAssociation> allTZAssociationsForStowageBin = TransferZoneAssociation.findAllTZAssociationsForStowageBin(inTzBlock.getAbnGkey());
        if (allTZAssociationsForStowageBin != null) {
            for (TransferZoneAssociation tpPoint : allTZAssociationsForStowageBin) {
                AbstractBin tzbin = tpPoint.getTzaTransferZoneBin();
                List<AbstractBin> stacks = tzbin.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
                if (stacks != null) {
                    for (AbstractBin tpoint : stacks) {
                        MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                        String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{WiMoveKindEnum.VeslLoad});
                        mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
                        _hibernateApi.update(mka);
                    }
                }
            }
        }
        endHibernate();
    }

//      Initialize test data
    protected BasicVesselDschOnAgvJobTestData initializeDschTestData() {
        // Default discharge test data; fails if none is returned.
        BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        assertNotNull(testData);
        return testData;
    }

    protected BasicVesselLoadJobTestData initializeLoadTestData() {
        // Default vessel load test data; fails if none is returned.
        BasicVesselLoadJobTestData testData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        assertNotNull(testData);
        return testData;
    }

    protected BasicInterBlockJobTestData initializeInterBlockTestData() {
        // Default inter-block test data; fails if none is returned.
        BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
        assertNotNull(testData);
        return testData;
    }

    /**
     * Assigns the ITV pool for the point of work of every move in _allMoveList and
     * _allTwinMoveList, then finds or creates the YARD point of work for inAgvPool. It must run
     * inside a session, and with both lists empty only the YARD point of work is set.
     */
    private void assignAgvPoolToPow(ChePool inAgvPool) {
        // Assign AGV pool for test data jobs
        for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
            AgvTestUtils.assignItvPoolForPow(moveTestData);
        }
        for (BaseTwinCntrMoveTestData moveTestData : _allTwinMoveList) {
            AgvTestUtils.assignItvPoolForTwinMoves(moveTestData);
        }
        ControlTestUtils.findOrCreatePow("YARD", inAgvPool);
    }

    /**
     * Sets the base push rate offset, a maximum of 10 PMs, the push rate, and a last quay or rail
     * access time of now.
     */
    private void setPushRateForAllTesting(PointOfWork inPow, Long inPushRate, Long inBasePushRate) {
        inPow.setPointofworkBasePushrateOffset(inBasePushRate);
        inPow.setPointofworkMaximumPms(10L);
        inPow.setPointofworkPushRate(inPushRate);
        inPow.setPointofworkLastQuayOrRailAccess(ArgoUtils.timeNow());
    }

    /**
     * Looks the ASC move manager bean up by name on each call.
     */
    private IAscMoveManager getAscMoveManager() {
        return (IAscMoveManager) Roastery.getBean("ascMoveManager");
    }

    /**
     * Looks the QC move manager bean up by name on each call.
     */
    private IQcMoveManager getQcMoveManager() {
        return (IQcMoveManager) Roastery.getBean("qcMoveManager");
    }

    /**
     * Reflectively calls the inClass constructor that accepts the snapshot's model and returns the
     * result as an action builder; any reflection or constructor failure is rethrown wrapped in a
     * RuntimeException. The config providers reach it through their control action functions.
     */
    private IAgvControlActionBuilder getControlActionBuilder(IAhtProblemSnapshot inSnapshot, Class inClass) {
        try {
            return (IAgvControlActionBuilder) ConstructorUtils.invokeConstructor(inClass, inSnapshot.getModel());
        } catch (Exception inE) {
            throw new RuntimeException(inE);
        }
    }

    /**
     * XML data set paths; the tests above pass the same paths as string literals.
     */
    private static final String LOAD_DATA_DIFFERENT_QC = "testdata/steadystate/LoadToDifferentQc.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_DIFFERENT_BLK_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMovesDiffBlk.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWIN_LOAD_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMoves.xml";

    private static final String TEST_ADVANCED_SCHEDULER_DISCHARGE_DATA_THREE_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_threeMoves.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_TWIN_CANTILEVER_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twinDischarges_cantilever.xml";
    private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneLoadMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_TANDEM_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerDschTestData_twoTandems.xml";
    private static final String TEST_ADVANCED_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_oneDschMove.xml";

    private static final String TEST_ADVANCED_SCHEDULER_IB_MOVE_DATA_ONE_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneMove.xml";
    private static final String TEST_ADVANCED_SCHEDULER_IB_MOVE_DATA_ONE_CANTILEVER_MOVE_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerInterBlockTestData_oneCantileverMove.xml";

    private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForSmartParking.xml";
    private static final String TWIN_LOAD_FROM_DIFF_ORIGIN = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twinLoadMovesFromDifferentBlocks.xml";

    private static final String TEST_LOAD_DATA_XML = "testdata/integration/single/RailLoadWithXrayTestData.xml";

    private final static String TEST_DATA_XML_ARGO85322 = "testdata/steadystate/InterBlockTestDataForAgvARGO85322.xml";

    static {
        // Sets this class's logger to DEBUG when the class is loaded.
        LOGGER.setLevel(Level.DEBUG);
    }
}
