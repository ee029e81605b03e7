/*
 * Exercises the test AGV scheduler against yard data loaded from an XML capture, then checks how
 * many WorkAssignments pre-dispatch leaves in PENDING_DISPATCH and of which kind. setUp loads
 * system problem solutions and job step configurations, then registers a test problem definition
 * built from three Groovy files and a Groovy library extension; tearDown removes both. Each
 * scenario runs resetTestData, optionally changeAgvStatusAndJobStepState, then opens a session,
 * solves, pre-dispatches, queries and classifies the results. resetTestData must run first,
 * because it sets _agvPoolGkey, which both the status change and the solve context read.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Relies on inherited session and finder helpers such as startHibernateAtYard1111, endHibernate,
 * getControlFinder and _hibernateApi.
 */
public class AgvDispatchToBusySaTestSuite extends BaseControlTestCase {
	/**
	 * Primary key of the che pool that owns the carry che of the first loaded record. It stays
	 * null until resetTestData runs.
	 */
	private Serializable _agvPoolGkey;
	/**
	 * Records built from TEST_DATA_XML; only the first element is read, to find the AGV pool.
	 */
	private List<BasicInterBlockJobTestData> _dataList;

	private static final String YARD_MODEL_CODE = "45001H";
	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvDispBusyTest.xml";

	/**
	 * The three Groovy files below are registered together under TEST_PROBLEM_TYPE_ID, and
	 * runAgvScheduler solves by that same id, so the id and the files must stay in step.
	 */
	private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/alldb/AgvDbSolveStrategy.groovy";
	private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/alldb/AgvDbDataProvider.groovy";
	private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/alldb/AgvDbConfigProvider.groovy";
	private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_DB_TEST";

	public AgvDispatchToBusySaTestSuite(String inS) {
		super(inS);
		// log4j loggers are global, so this DEBUG level stays in force for the rest of the JVM,
		// not only for this suite.
		org.apache.log4j.Logger.getLogger(AgendaKnowledgeHelper.class).setLevel(Level.DEBUG);
	}

	@Override
	protected void setUp() throws Exception {
		// Base fixtures come first so the loads below run against an initialised test environment.
		super.setUp();
		OptimizationTestUtils.loadSystemProvidedProblemSolutions();
		resetWorkflowRulesArtifacts();
		ControlTestUtils.loadSystemProvidedJobStepConfigurations();
		// The problem definition must exist before any scenario calls runAgvScheduler with
		// TEST_PROBLEM_TYPE_ID.
		createProblemDefinition();
		createLibraryCodeExtension();
	}


	@Override
	protected void tearDown() throws Exception {
		// Teardown runs in reverse order of setUp, and super.tearDown runs last, after the suite's
		// own extensions are gone.
		deleteProblemDefinition();
		removeLibraryCodeExtension();
		super.tearDown();
	}

	/*
	    Will disabling AGVs as part of the test cause other issues like the AHT not
	    configured correctly for dispatching Dry20s until the AGVs that cannot carry
	    a Dry20 for whatever reason are disabled?
     */
	public void manualTestAllAgvsWorkingIdle() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		resetTestData(); // build the WIs from the data capture and set up ahtPool
		// resetTestData opens and ends its own session, so a fresh session is started for the
		// solve and the queries.
		startHibernateAtYard1111();
		try {
			// false is stored as the isHybrid property of the solve context.
			ISolveStatusEvent solveStatusEvent = runAgvScheduler(false);
			assertNotNull(solveStatusEvent);

			// Execute the pre-dispatch business logic to create WorkAssignments
			AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());

			// Query to get all predispatched WorkAssignments
			DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
			domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
			List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);

			// The query sees only WorkAssignments that preDispatch created or moved to
			// PENDING_DISPATCH.
			int resultsSize = predispatchResults.size();
			LOGGER.warn("Size of predispatched WAs is " + resultsSize);

			assertTrue(resultsSize + " WAs predispatched when 3 was expected in this test", resultsSize == 3);

			int countDirect = 0;
			int countRack = 0;
			int countPark = 0;

			// Assert based on criteria
			for (WorkAssignment wa : predispatchResults) {
				// Repositioning WAs count as parking. Every other WA is classified by the yard
				// stowage type of its first work instruction's unit, and types other than
				// TRANSFER_DIRECT and TRANSFER_RACK are counted nowhere, so the three counters can
				// sum to less than resultsSize.
				if (wa.getWorkassignmentMovePurposeEnum().equals(WaMovePurposeEnum.ITV_REPOSITION)) {
					countPark++;
				} else if (true){
					// get(0) throws if a WA has no work instructions, and only the first
					// instruction decides the category.
					WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);

					if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_DIRECT)) {
						countDirect++;
					} else if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_RACK)) {
						countRack++;
					}
					continue;
				}
			}

			LOGGER.debug("Number of Parking WAs = " + countPark);
			LOGGER.debug("Number of dispatches = " + countDirect);
			LOGGER.debug("Number of dispatch to racks = " + countRack);

			// Expected split 0 + 2 + 1 = 3, which matches the size asserted above. For example,
			// three WAs with two direct units and one rack unit pass.
			assertTrue("0 parking WAs in this test", countPark == 0);
			assertTrue("2 dispatches to direct in this test", countDirect == 2);
			assertTrue("1 dispatch to rack in this test", countRack == 1);
		} finally {
			// The session is ended even when an assertion above fails.
			endHibernate();
		}
	}

	/**
	 * Declares no steps, so it passes whenever setUp and tearDown succeed.
	 */
	public void testAgvSchedulerDispatchToBusy() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
	}

	/*
        With all AGV's marked as out of service for the test we want to ensure:
        1. We don't obtain any predispatch results
     */
	public void manualTestAllAgvsOutOfService() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		resetTestData();
		// Every AGV in the pool becomes OUTOFSERVICE with an IDLE job step state.
		changeAgvStatusAndJobStepState(AgvStatusRequest.ALL_OUT_OF_SERVICE, CheJobStepStateEnum.IDLE);
		startHibernateAtYard1111();
		ISolveStatusEvent solveStatusEvent = runAgvScheduler(false);
		assertNotNull(solveStatusEvent);
		AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());

		// Query to get all predispatched WorkAssignments
		final DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
		domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
		List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);

		int resultsSize = predispatchResults.size();
		LOGGER.warn("Size of predispatched WAs is " + resultsSize);

		// With zero results the loop body never runs, so all three counters stay 0 and the checks
		// below hold trivially.
		assertTrue(resultsSize + " WAs predispatched when 0 was expected in this test", resultsSize == 0);

		int countDirect = 0;
		int countRack = 0;
		int countPark = 0;

		// Assert based on criteria
		for (WorkAssignment wa : predispatchResults) {
			if (wa.getWorkassignmentMovePurposeEnum().equals(WaMovePurposeEnum.ITV_REPOSITION)) {
				countPark++;
			} else if (true){
				WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);

				if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_DIRECT)) {
					countDirect++;
				} else if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_RACK)) {
					countRack++;
				}
				continue;
			}
		}

		LOGGER.debug("Number of Parking WAs = " + countPark);
		LOGGER.debug("Number of dispatches = " + countDirect);
		LOGGER.debug("Number of dispatch to racks = " + countRack);

		assertTrue("0 parking WAs in this test", countPark == 0);
		assertTrue("0 dispatches to direct in this test", countDirect == 0);
		assertTrue("0 dispatch to rack in this test", countRack == 0);
		endHibernate();
	}

	/*
		With one AGV marked as WORKING for the test we want to ensure:
		2. We are asigning only the movables that the one working AGV can.
	 */
	public void manualTestOneAgvWorkingIdle() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		resetTestData();
		// The first AGV returned by listChes becomes WORKING and every other one OUTOFSERVICE, all
		// IDLE.
		changeAgvStatusAndJobStepState(AgvStatusRequest.ONE_WORKING,  CheJobStepStateEnum.IDLE);
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runAgvScheduler(false);
			assertNotNull(solveStatusEvent);

			// Execute the pre-dispatch business logic to create WorkAssignments
			AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());

			// Query to get all predispatched WorkAssignments
			DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
			domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
			List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);

			int resultsSize = predispatchResults.size();
			LOGGER.warn("Size of predispatched WAs is " + resultsSize);

			// One working AGV yields exactly one WA, which must be a direct transfer (0 parking, 1
			// direct, 0 rack).
			assertTrue(resultsSize + " WAs predispatched when 1 was expected in this test", resultsSize == 1);

			int countDirect = 0;
			int countRack = 0;
			int countPark = 0;

			// Assert based on criteria
			for (WorkAssignment wa : predispatchResults) {
				if (wa.getWorkassignmentMovePurposeEnum().equals(WaMovePurposeEnum.ITV_REPOSITION)) {
					countPark++;
				} else if (true){
					WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);

					if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_DIRECT)) {
						countDirect++;
					} else if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_RACK)) {
						countRack++;
					}
					continue;
				}
			}

			LOGGER.debug("Number of Parking WAs = " + countPark);
			LOGGER.debug("Number of dispatches = " + countDirect);
			LOGGER.debug("Number of dispatch to racks = " + countRack);

			assertTrue("0 parking WAs in this test", countPark == 0);
			assertTrue("1 dispatches to direct in this test", countDirect == 1);
			assertTrue("0 dispatch to rack in this test", countRack == 0);
		} finally {
			endHibernate();
		}
	}

	/*
		When one AGV has a laden movable at the front of the row, the movables that are dispatchable at all
		existing race paths should be able to be assigned to to available AGVs.
	 */
	public void manualTestOneAgvWorkingLadenAtRow() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
		resetTestData();
		// LADENATROW is applied to every AGV, including the out-of-service ones. If that state
		// maps to the LadenToDest adapter, their active instructions are also set to
		// CARRY_UNDERWAY.
		changeAgvStatusAndJobStepState(AgvStatusRequest.ONE_WORKING,  CheJobStepStateEnum.LADENATROW);
		startHibernateAtYard1111();
		try {
			ISolveStatusEvent solveStatusEvent = runAgvScheduler(false);
			assertNotNull(solveStatusEvent);

			// Execute the pre-dispatch business logic to create WorkAssignments
			AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());

			// Query to get all predispatched WorkAssignments
			DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
			domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
			List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);

			int resultsSize = predispatchResults.size();
			LOGGER.warn("Size of predispatched WAs is " + resultsSize);

			// Same expectation as the idle single-AGV case: one direct dispatch.
			assertTrue(resultsSize + " WAs predispatched when 1 was expected in this test", resultsSize == 1);

			int countDirect = 0;
			int countRack = 0;
			int countPark = 0;

			// Assert based on criteria
			for (WorkAssignment wa : predispatchResults) {
				if (wa.getWorkassignmentMovePurposeEnum().equals(WaMovePurposeEnum.ITV_REPOSITION)) {
					countPark++;
				} else if (true){
					WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);

					if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_DIRECT)) {
						countDirect++;
					} else if (wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_RACK)) {
						countRack++;
					}
					continue;
				}
			}

			LOGGER.debug("Number of Parking WAs = " + countPark);
			LOGGER.debug("Number of dispatches = " + countDirect);
			LOGGER.debug("Number of dispatch to racks = " + countRack);

			assertTrue("0 parking WAs in this test", countPark == 0);
			assertTrue("1 dispatches to direct in this test", countDirect == 1);
			assertTrue("0 dispatch to rack in this test", countRack == 0);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Rebuilds the scenario data inside its own session and records the AGV pool key for the later
	 * steps.
	 */
	private void resetTestData() throws BizViolation {
		startHibernateAtYard1111();
		String defaultAgvChePoolName = ControlTestUtils.getAhtPoolName();
		// The pool name is switched only while the XML data is built and restored at the end. If
		// setUpDataFromXml throws, the default name is not restored.
		ControlTestUtils.setAhtPoolName("AGVDTB");

		_dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);
		// Requires a non-empty data list whose first record has a carry che with a pool; the
		// assertion stops the test otherwise.
		ChePool pool = _dataList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();

		IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
		// Clean up old moves in the yard
		ascMoveManager.deleteMoves();

		ControlTestUtils.setAhtPoolName(defaultAgvChePoolName);

		endHibernate();
	}

	/**
	 * Traces by request: ALL_OUT_OF_SERVICE sets every AGV OUTOFSERVICE; ONE_WORKING sets the
	 * first WORKING and the rest OUTOFSERVICE; ALL_WORKING leaves each status as loaded. In every
	 * case the given job step state is set on each AGV.
	 */
	private void changeAgvStatusAndJobStepState(final AgvStatusRequest inStatusRequest, final CheJobStepStateEnum inJobStepStateRequest) {
		// ALL_WORKING with IDLE returns at once and keeps the data exactly as loaded, without
		// opening a transaction.
		if (AgvStatusRequest.ALL_WORKING.equals(inStatusRequest) && CheJobStepStateEnum.IDLE.equals(inJobStepStateRequest)) {
			return;
		}
		PersistenceTemplate pt = new PersistenceTemplate(getTestUserContextAtYrd1111());
		// All changes happen inside one persistence transaction under the Yrd1111 test user
		// context.
		pt.invoke(new CarinaPersistenceCallback() {
			protected void doInTransaction() {
				IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper)Roastery.getBean("agvDbHelper");
				// Only ches of kind AGV in the recorded pool are changed; _agvPoolGkey must
				// already be set.
				List<Che> agvList = dbHelper.listChes(_agvPoolGkey, Arrays.asList(new CheKindEnum[]{CheKindEnum.AGV}));
				boolean firstAgv = true;
				for (Che agv :  agvList) {
					// firstAgv turns false after the first match, so exactly one AGV (the first in
					// list order) becomes WORKING.
					if (AgvStatusRequest.ONE_WORKING.equals(inStatusRequest) && firstAgv){
						agv.setCheStatusEnum(CheStatusEnum.WORKING);
						firstAgv = false;
					} else if (!AgvStatusRequest.ALL_WORKING.equals(inStatusRequest)) {
						agv.setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);
					}
					agv.setCheJobStepStateEnum(inJobStepStateRequest);
					// Active in-progress instructions are looked up for every AGV but changed only
					// in the laden-to-destination case below.
					List<WorkInstruction> wis = getControlFinder().findActiveInProgressWisDispatchedToItvOrChe(agv);
					if (AhtJobStepTypeAdapter.LadenToDest.equals(AhtJobStepTypeAdapter.getAdapter(inJobStepStateRequest))) {
						for (WorkInstruction wi : wis) {
							wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);
						}
					}
					// The qualified outer this reaches the suite's Hibernate API from inside the
					// anonymous callback.
					AgvDispatchToBusySaTestSuite.this._hibernateApi.saveOrUpdate(agv);
				}
				// A single flush after the loop writes all AGV and instruction updates before the
				// transaction ends.
				AgvDispatchToBusySaTestSuite.this._hibernateApi.flush();
			}
		});

	}

	/**
	 * Runs the standard CHE_DISPATCHER problem with the test dispatch configuration and turns a
	 * failed solve status into a test failure.
	 */
	private ISolveStatusEvent runCheDispatcher() {
		ISolveStatusEvent solveStatusEvent;
		// Timeout is 2 * 60 * 1000 = 120000 ms, i.e. two minutes.
		solveStatusEvent = OptimizationTestUtils.runProblemSolver(
				getTestUserContextAtYrd1111(),
				ControlProblemTypeEnum.CHE_DISPATCHER.getId(),
				new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider()),
				2 * 60 * 1000L);

		if (solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}

		return solveStatusEvent;
	}


	/**
	 * Solves the registered test problem for the recorded AGV pool and returns the status event,
	 * whose completion event feeds preDispatch.
	 */
	private ISolveStatusEvent runAgvScheduler(boolean inIsHybrid) throws BizViolation, InterruptedException, ExecutionException, TimeoutException {
		ISolveStatusEvent solveStatusEvent;

		DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
		// Restricts the solve to the pool found by resetTestData; this is null if that step was
		// skipped.
		solveContext.setChePoolGkey(_agvPoolGkey);
		solveContext.setProperty("isHybrid", inIsHybrid);

		// Waits up to 120000 ms for the solve to finish; the declared TimeoutException,
		// ExecutionException and InterruptedException cover that wait.
		solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(
				getTestUserContextAtYrd1111(),
				TEST_PROBLEM_TYPE_ID,
				solveContext,
				2 * 60 * 1000L);

		// A failed status ends the test here instead of being returned to the caller.
		if (solveStatusEvent.isFailure()) {
			fail("Problem solver returned with a failed status");
		}

		return solveStatusEvent;
	}

	/**
	 * Registers strategy, data provider and config provider Groovy files under
	 * TEST_PROBLEM_TYPE_ID, with CompareSolveCompletionEvent as the completion event class, using
	 * the Cpx11 test user context.
	 */
	private void createProblemDefinition() {
		// A throwaway base test case is created only to reach its extension manager.
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		OptimizationTestExtensionManager optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
		optimizationTestExtensionManager.loadProblemDefinition(
				new File(SOLVE_STRATEGY_FILE),
				new File(DATA_PROVIDER_FILE),
				new File(CONFIG_PROVIDER_FILE),
				TEST_PROBLEM_TYPE_ID,
				CompareSolveCompletionEvent.class.getName(),
				null);
	}

	private void deleteProblemDefinition() {
		OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
		OptimizationTestExtensionManager optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
		try {
			// Exceptions are caught and logged so tearDown still removes the library extension and
			// calls super.tearDown.
			optimizationTestExtensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
		} catch (Exception e) {
			LOGGER.error("Probably System Seeded Extensions are being used, it is normal to see exceptions since those can not be deleted!");
		}
	}

	/**
	 * Sets the push rate on the YARD point of work, creating it if it is not found, and flushes so
	 * the next query sees the value.
	 */
	private void resetYardPowPushRateToGetDispatchToBusy(Long inPushRate) {
		PointOfWork yardPOW = ControlTestUtils.findOrCreatePow("YARD", null);
		yardPOW.setPointofworkPushRate(inPushRate);
		_hibernateApi.flush();
	}

	private void createLibraryCodeExtension() {
		// Uses the suite's own shared extension manager, not the one that created the problem
		// definition.
		UserContext userContext = getExtensionManager().getTestUserContext();
		String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
		LOGGER.info(groovy);
		// Registers the library Groovy source globally under LIBRARY_EXT_NAME;
		// removeLibraryCodeExtension deletes it by that same name.
		ExtensionTestUtils.createOrUpdateExtension(userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY,
				LIBRARY_EXT_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
	}

	private void removeLibraryCodeExtension() {
		ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
	}

	/**
	 * Lazily creates a single manager on first call and reuses it afterwards.
	 */
	public OptimizationTestExtensionManager getExtensionManager() {
		if(_extensionManager == null) {
			_extensionManager = new OptimizationTestExtensionManager("");
		}
		return _extensionManager;
	}

	/**
	 * Changes the user context of the shared instance, so every later caller sees the context set
	 * most recently.
	 */
	public OptimizationTestExtensionManager getExtensionManager(UserContext inUserContext) {
		getExtensionManager();
		_extensionManager.setUserContext(inUserContext);
		return _extensionManager;
	}

	private static final Logger LOGGER = Logger.getLogger(AgvDispatchToBusySaTestSuite.class);
	private static final String LIBRARY_FILE = "testdata/groovy/agv/alldb/AgvModelConfigurationReaderOld.groovy";
	private static final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderOld";
	private OptimizationTestExtensionManager _extensionManager;

	/**
	 * Selects which AGVs changeAgvStatusAndJobStepState marks WORKING or OUTOFSERVICE.
	 */
	private enum AgvStatusRequest {
		ALL_WORKING, ALL_OUT_OF_SERVICE, ONE_WORKING;
	}
}
