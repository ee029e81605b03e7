/*
 * Integration tests that run an AGV scheduler problem end to end for twin container moves: vessel
 * loads, vessel discharges and inter-block transfers. setUp loads system problems, rules and job
 * step configurations, reads the three twin data sets from XML, and registers a test problem type
 * and a Groovy library extension; tearDown removes both. Each test passes one data set to
 * resetTestData, which purges moves and rebuilds the yard, CHEs, units and work queues. It then
 * solves against the pool whose gkey activateAgvAutoDispatch stored in _agvPoolGkey,
 * pre-dispatches the result and inspects the pending-dispatch work assignments. Each stage runs in
 * its own session, opened by startHibernateAtYard1111 and closed by endHibernate.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * AGV scheduler test suite for twin AGVs.
 *
 */
public class AgvDispatchTwinSaTestSuite extends BaseControlTestCase {

    /**
     * Created on first use by getExtensionManager with an empty name; the overload that takes a
     * user context rebinds this single shared instance.
     */
    private OptimizationTestExtensionManager _extensionManager;

    /**
     * Holds entities gkeys.
     */
    private Serializable _agvPoolGkey;

    /**
     * Holds the list of data holder POJO objects to conveniently query created entities/persistables.
     */
    private Map<String, BasicVesselTwinLoadJobTestData> _dataListTwinLoads;
    /**
     * Discharge and inter-block transfer holders keyed by name, filled in setUp; each test hands
     * exactly one of the three maps to resetTestData.
     */
    private Map<String, BasicVesselTwinDschJobTestData> _dataListTwinDschs;
    private Map<String, BasicInterBlockTwinJobTestData> _dataListTwinShuffles;

    /**
     * Bin model code that changeModelForYard1111 applies to the test yard in setUp.
     */
    private static final String YARD_MODEL_CODE = "45001H"; //yard1111
    /**
     * XML sources read by TwinCntrMoveDataProvider in setUp, one file per data map.
     */
    private static final String TEST_DATA_LOADS_XML = "testdata/integration/twin/VesselTwinLoadTestData.xml";
    private static final String TEST_DATA_DSCHS_XML = "testdata/integration/twin/VesselTwinDischargeTestData.xml";
    private static final String TEST_DATA_SHUFFLES_XML = "testdata/integration/twin/InterBlockTwinTransferTestData.xml";

    //Groovy files to be used for problem extension creation
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/twins/AgvTwinSolveStrategy.groovy";
    /**
     * Data and configuration providers loaded with the solve strategy under TEST_PROBLEM_TYPE_ID
     * by createProblemDefinition.
     */
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/twins/AgvTwinDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/twins/AgvTwinConfigProvider.groovy";
    private static final String RESULTS_HANDLER_FILE = "testdata/groovy/agv/twins/AgvSchedulerSolveStatusHandler.groovy";
    /**
     * The library extension is created under LIBRARY_EXT_NAME in setUp and deleted by the same
     * name in tearDown, so the two calls must keep using this one name.
     */
    private static final String LIBRARY_FILE = "testdata/groovy/agv/twins/AgvModelConfigurationReaderWithTwins.groovy";
    private static final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderWithTwins";

    //Solve problem type ids
    private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_TWIN_TEST";

    //Estimated move time offset in minutes
    private static final int EST_MOVE_TIME = 2;

    /**
     * Bound in setUp to the CPX test user context; used to load and later delete the problem
     * definition for TEST_PROBLEM_TYPE_ID.
     */
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;

    public AgvDispatchTwinSaTestSuite(String inS) {
        // The level set below stays on the shared log4j logger for AgendaKnowledgeHelper after
        // this suite finishes.
        super(inS);

        // Only enable debug level for AgendaKnowledgeHelper
        Logger.getLogger(AgendaKnowledgeHelper.class).setLevel(Level.DEBUG);
    }

    @Override
    protected void setUp() throws Exception {
        // The order matters below: problems, rules and job steps are loaded before the test
        // problem type is defined on top of them. The data maps must be filled before the loop
        // that reads destination vessel ids from the load data.
        super.setUp();
        //Load Problems
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        // Load Standard event handlers and scope rules - all at CPX level
        resetWorkflowRulesArtifacts();
        // Load Job step configuration
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();

        // Customize YARD with a model
        changeModelForYard1111(YARD_MODEL_CODE);

        //Init test data
        _dataListTwinLoads = TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_DATA_LOADS_XML);
        _dataListTwinDschs = TwinCntrMoveDataProvider.getVesselTwinDischargeTestData(TEST_DATA_DSCHS_XML);
        _dataListTwinShuffles = TwinCntrMoveDataProvider.getInterBlockTwinTestData(TEST_DATA_SHUFFLES_XML);

        // Prepare extension manager looking at CPX
        OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        // The definition is created with the CPX user context, so it is registered at that scope
        // rather than at the yard scope used when solving.
        _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
        createProblemDefinition();
        createLibraryCodeExtension();

        // Set up the vessel classes of the load destinations with a bin model
        startHibernateAtYard1111();
        // Each load holder's destination vessel class gets a bin model, and the session is flushed
        // after each one.
        for (BasicVesselTwinLoadJobTestData basicVesselVlTwinJobTestData : _dataListTwinLoads.values()) {
            ControlTestUtils.setUpVesselClassWithBinModel(basicVesselVlTwinJobTestData.getDest1CvId());
            _hibernateApi.flush();
        }
        endHibernate();

        // Clear live positionables from the cache.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
    }

    @Override
    public void tearDown() throws Exception {
        // deleteProblemDefinition swallows its own exceptions, so the library extension is still
        // removed and super.tearDown still runs.
        deleteProblemDefinition();
        removeLibraryCodeExtension();

        super.tearDown();
    }

    public void testTwinLoadAgvJobScheduling() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        // Rebuilds the yard and work queues for the twin load data only, replacing whatever an
        // earlier test left.
        resetTestData(_dataListTwinLoads);

        startHibernateAtYard1111();
        // Set up racks on the yard
        for (BaseTwinCntrMoveTestData baseTwinCntrMoveTestData : _dataListTwinLoads.values()) {
            // Racks are set up for both origin ASC blocks of every twin pair, because the two
            // containers of a pair may come from different blocks.
            ControlTestUtils.setupRacks(baseTwinCntrMoveTestData.getOrigin1AscBlockTzName());
            ControlTestUtils.setupRacks(baseTwinCntrMoveTestData.getOrigin2AscBlockTzName());
        }
        endHibernate();

        // The rack session is closed before the solver runs, so the solver reads the flushed
        // state.
        ISolveStatusEvent solveStatusEvent = runAgvScheduler();

        assertNotNull(solveStatusEvent);
        assertTrue(solveStatusEvent.isSuccess());
        startHibernateAtYard1111();
        // Make dispatch
        AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent());

        // PENDING_DISPATCH work assignments are the ones pre-dispatch created from the solver's
        // completion event.
        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));

        List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
        int resultsSize = predispatchResults.size();
        LOGGER.warn("Size of predispatched WAs is " + resultsSize);
        // Expects exactly one work assignment per twin load entry; for example, three entries must
        // yield three pending assignments.
        assertTrue(resultsSize + "WAs predispatched to CHE AGVs in this test", resultsSize == _dataListTwinLoads.size());
        boolean diffBlock =false;
        boolean sameBlock =false;
        // An assignment with two WIs counts as a pair served from the same block, and one with a
        // single WI counts as a split pair. The flags are ORed, so one matching assignment per
        // case is enough.
        for (WorkAssignment wa : predispatchResults) {
            List<WorkInstruction> wiList = ControlTestUtils.getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            assertFalse("Pre-disapcther WI list should be non-empty for WA: " + wa.getPrimaryKey(), wiList.isEmpty());
            sameBlock = sameBlock || (wiList.size() == 2);
            diffBlock = diffBlock || (wiList.size() == 1);
        }
        assertTrue("Some twin pairs must be dispatched from the same yard block", sameBlock);
        assertTrue("Some of the twin pairs must be dispatched from different yard blocks", diffBlock);

        endHibernate();
    }

    /**
     * Same flow as the load test but with discharge data and no rack setup step.
     */
    public void testTwinDischargeAgvJobScheduling() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        resetTestData(_dataListTwinDschs);
        ISolveStatusEvent solveStatusEvent = runAgvScheduler();
        assertNotNull(solveStatusEvent);
        assertTrue(solveStatusEvent.isSuccess());

        startHibernateAtYard1111();
        // Make dispatch
        AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent());

        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));

        List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
        int resultsSize = predispatchResults.size();
        LOGGER.warn("Size of predispatched WAs is " + resultsSize);
        // One pending assignment is expected per discharge entry.
        assertTrue(resultsSize + "WAs predispatched to CHE AGVs in this test", predispatchResults.size() == _dataListTwinDschs.size());
        boolean diffBlock =false;
        boolean sameBlock =false;
        for (WorkAssignment wa : predispatchResults) {
            List<WorkInstruction> wiList = ControlTestUtils.getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            assertFalse("Pre-disapcther WI list should be non-empty for WA: " + wa.getPrimaryKey(), wiList.isEmpty());
            sameBlock = sameBlock || (wiList.size() == 2);
            diffBlock = diffBlock || (wiList.size() == 1);
        }
        // Only the same yard block case is asserted for discharges
        assertTrue("Some twin pairs must be dispatched from the same yard block", sameBlock);

        endHibernate();
    }

    /**
     * Same flow for inter-block transfers, but a single pending assignment is expected whatever
     * the data size.
     */
    public void testTwinShufflesAgvJobScheduling() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        resetTestData(_dataListTwinShuffles);
        ISolveStatusEvent solveStatusEvent = runAgvScheduler();

        assertNotNull(solveStatusEvent);
        assertTrue(solveStatusEvent.isSuccess());

        startHibernateAtYard1111();
        // Make dispatch
        AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent());

        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));

        List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
        int resultsSize = predispatchResults.size();
        LOGGER.warn("Size of predispatched WAs is " + resultsSize);
        assertTrue(resultsSize + "WAs predispatched to CHE AGVs in this test", resultsSize == 1);
        boolean diffBlock =false;
        boolean sameBlock =false;
        for (WorkAssignment wa : predispatchResults) {
            List<WorkInstruction> wiList = ControlTestUtils.getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            assertFalse("Pre-disapcther WI list should be non-empty for WA: " + wa.getPrimaryKey(), wiList.isEmpty());
            sameBlock = sameBlock || (wiList.size() == 2);
            diffBlock = diffBlock || (wiList.size() == 1);
        }
        // Only the split-block case is checked for transfers; the same-block flag is computed but
        // not asserted.
        assertTrue("Some of the twin pairs must be dispatched from different yard blocks", diffBlock);

        endHibernate();
    }

    /**
     * Performs data reset needed before any twin test suite run.
     * @throws BizViolation
     */
    private void resetTestData(Map inData) throws BizViolation {
        // First session: clears earlier moves, history, AHTs, the yard path model and ASC moves,
        // so each test starts from an empty move state.
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();
        // The thread yard's bin model is downcast to YardBinModel because purgeYardPathModel takes
        // that type.
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        YardTestUtils.purgeYardPathModel(model);

        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();

        ascMoveManager.deleteMoves();
        endHibernate();

        //Adjust configurations using provided test data
        startHibernateAtYard1111();
        // Manually set AHT pool to CHEs indicated by test data artifacts
        ControlTestUtils.getAhtPoolName();
        // activateAgvAutoDispatch later finds or creates its pool by
        // ControlTestUtils.getAhtPoolName(), so the name set here decides which pool is used.
        ControlTestUtils.setAhtPoolName("AGVTWIN");

        //Configure routes of the yard per test data
        for (BaseTwinCntrMoveTestData data : (Collection<BaseTwinCntrMoveTestData>)inData.values()) {
            // Every entry's yard routes and CHEs are configured first, and units are created in a
            // separate loop afterwards.
            data.initYardAndChes();
        }
        //Init test data
        for (BaseTwinCntrMoveTestData data : (Collection<BaseTwinCntrMoveTestData>)inData.values()) {
            // Units are created only after all entries have their yard and CHEs, because this loop
            // starts only once the loop above has finished.
            data.initUnits();
        }
        endHibernate();

        // Third session: assigns pools and sets move times. It also sets _agvPoolGkey, which
        // runAgvScheduler depends on.
        startHibernateAtYard1111();
        // By default, work queues are assigned to AhtPool and activated for auto dispatch
        activateAgvAutoDispatch(inData);
        // Set estimated DT for all WIs on planned stage to now plus EST_MOVE_TIME minutes
        updateWiEstimatedMoveTime();
        endHibernate();

        startHibernateAtYard1111();
        // Bollard layout is applied last, in its own session, after all units and work queues
        // exist.
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();
    }

    /**
     * Executes the AGV problem solver.
     *
     * @throws BizViolation
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     */
    private ISolveStatusEvent runAgvScheduler() throws BizViolation, InterruptedException, ExecutionException, TimeoutException {
        // The solve context carries only the AGV pool gkey set by activateAgvAutoDispatch, so
        // resetTestData must run before this method.
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        solveContext.setChePoolGkey(_agvPoolGkey);

        // Solves TEST_PROBLEM_TYPE_ID with the yard user context and a wait limit of 120000 ms,
        // which is two minutes.
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(
                getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 120000L);

        // A failed status ends the test here; callers still check isSuccess separately.
        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }


    /**
     * Copies the point of work gkeys into an array of the same length, in list order; an empty
     * list gives an empty array.
     */
    private Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
        Serializable[] gKeys = new Serializable[inPowList.size()];
        int i = 0;
        for(PointOfWork pow : inPowList) {
            gKeys[i++] = pow.getPointofworkGkey();
        }
        return gKeys;
    }

    /**
     * Updates all the planned WIs with latest estimated DT for AGV prioritization.
     */
    private void updateWiEstimatedMoveTime() {
        // Bring all planned WIs to a common start window
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));

        // Only WIs in the PLANNED move stage are selected.
        List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);

        // The time is computed once, so every selected WI gets the same estimate: now plus
        // EST_MOVE_TIME minutes. For example, a run at 10:00 sets 10:02 on all of them.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, EST_MOVE_TIME);
        for (WorkInstruction wi : workInstructions) {
            wi.setEstimatedMoveTime(calendar.getTime());
        }
    }

    /**
     * Creates the extension rules and other required data
     */
    private void createProblemDefinition() {
        // Registers the three Groovy providers under TEST_PROBLEM_TYPE_ID and names
        // CompareSolveCompletionEvent as the completion event class; the last argument is passed
        // as null.
        _optimizationTestExtensionManager.loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                new File(CONFIG_PROVIDER_FILE),
                TEST_PROBLEM_TYPE_ID,
                CompareSolveCompletionEvent.class.getName(), null);
    }

    /**
     * Deletes the extension rules and other data
     */
    private void deleteProblemDefinition() {
        // A delete failure is only logged, so tearDown continues to the library removal and the
        // base teardown.
        try {
            _optimizationTestExtensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
        } catch (Exception e) {
            LOGGER.error("Probably System Seeded Extensions are being used, it is normal to see exceptions since those can not be deleted!");
        }
    }

    private void createLibraryCodeExtension() {
        // The user context comes from the lazily created extension manager rather than from
        // _optimizationTestExtensionManager.
        UserContext userContext = getExtensionManager().getTestUserContext();
        String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
        LOGGER.info(groovy);
        // Create-or-update at global scope means an extension left over with the same name is
        // replaced rather than causing an error; the Groovy source is logged above at info level.
        ExtensionTestUtils.createOrUpdateExtension(
                userContext, "LIBRARY", ExtensionLanguageEnum.GROOVY, LIBRARY_EXT_NAME, groovy, ScopeCoordinates.GLOBAL_SCOPE);
    }

    private void removeLibraryCodeExtension() {
        ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
    }

    public OptimizationTestExtensionManager getExtensionManager() {
        // Created lazily, so both overloads share one instance.
        if (_extensionManager == null) {
            _extensionManager = new OptimizationTestExtensionManager("");
        }
        return _extensionManager;
    }

    public OptimizationTestExtensionManager getExtensionManager(final UserContext inUserContext) {
        getExtensionManager();
        // The user context is set on the shared instance, so later calls to the no-argument getter
        // return a manager bound to this context.
        _extensionManager.setUserContext(inUserContext);
        return _extensionManager;
    }

    /**
     * Assigns the work queues of the test data to the AGV pool and activates them for auto dispatch.
     *
     * @param inData test data holders keyed by name
     */
    private void activateAgvAutoDispatch(Map inData) {
        ChePool agvPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
        // The pool is found or created by the currently configured AHT pool name, and its gkey is
        // kept for runAgvScheduler.
        _agvPoolGkey = agvPool.getPoolGkey();

        // Give the point of work of the first carry WI to the AGV pool in A4 dispatch mode and activate its work queue
        for (BaseTwinCntrMoveTestData twinCntrMoveTestData : (Collection<BaseTwinCntrMoveTestData>)inData.values()) {
            // For each holder, the point of work of its first carry WI's work queue is given to
            // the AGV pool in A4 dispatch mode, and that work queue is activated.
            PointOfWork pow = twinCntrMoveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            WorkQueue wq = twinCntrMoveTestData.getCarryWi1().getWiWorkQueue();
            wq.setActive(true);
        }

        // Flushes these updates before updateWiEstimatedMoveTime runs its query in the same
        // session.
        _hibernateApi.flush();
    }

    private static final Logger LOGGER = Logger.getLogger(AgvDispatchTwinSaTestSuite.class);

}
