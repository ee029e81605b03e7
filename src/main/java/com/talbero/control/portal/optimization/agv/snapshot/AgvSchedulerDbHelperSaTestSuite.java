/*
 * Tests an AGV scheduling problem whose data is read from the database, using fixtures loaded from
 * XML for yard 11.11. setUp switches the yard model, registers a problem definition whose
 * completion event class is CompareSolveCompletionEvent, and installs a global Groovy library
 * extension; tearDown removes the definition and the extension. Each test first calls
 * resetTestData, which stores the AGV pool gkey that the database helper queries and
 * runAgvScheduler both need. Hibernate sessions are opened and closed around each database phase,
 * and the solver runs while no session is open.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvSchedulerDbHelper;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.optimization.agv.AgvTestConfigurationProvider;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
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
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.YardStowRqmntEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The test class for testing a scheduling algorithm reading test data directly from the database
 * In addition, there is another test is to run 2 scheduling algorithms, with one reading db and the other reading excel file
 * and then comparing each resulting object for the correctness of the db-readers
 *
 * TODO: this test class needs more refactoring/optimization!
 *
 */
public class AgvSchedulerDbHelperSaTestSuite extends BaseControlTestCase {

    public AgvSchedulerDbHelperSaTestSuite(String inS) {
        super(inS);

        // Turns on debug logging for the rules helper and the "agv.alldb" logger; both settings
        // are global and stay in effect after the test finishes.
        org.apache.log4j.Logger agvRules = org.apache.log4j.Logger.getLogger(AgendaKnowledgeHelper.class);
        agvRules.setLevel(Level.DEBUG);

        LogUtils.setLogLevel("agv.alldb", Level.DEBUG);

    }

    /**
     * Gkey of the carry CHE pool from the first fixture record; it is null until resetTestData has
     * run.
     */
    private Serializable _agvPoolGkey;
    private List<BasicInterBlockJobTestData> _dataList;

    private static final String YARD_MODEL_CODE = "45001H";
    private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";

    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/alldb/AgvDbSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/alldb/AgvDbDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/alldb/AgvDbConfigProvider.groovy";
    private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_DB_TEST";

    private static final String LIBRARY_FILE = "testdata/groovy/agv/alldb/AgvModelConfigurationReaderOld.groovy";
    private static final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderOld";

    /**
     * Created lazily by getExtensionManager and used only to create the library extension.
     */
    private OptimizationTestExtensionManager _extensionManager;
    /**
     * Obtained in setUp with the test user context at cpx11; it creates and deletes the problem
     * definition.
     */
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        // Must happen before the problem definition is loaded, so that the fixtures and transfer
        // zones match this model.
        changeModelForYard1111(YARD_MODEL_CODE);

        // A throwaway OptimizationBaseTestCase is constructed only to obtain its extension
        // manager.
        final OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());
        createProblemDefinition();
        createLibraryCodeExtension();
    }

    @Override
    public void tearDown() throws Exception {
        // The library extension is removed even if deleting the definition fails, because that
        // method catches its own exceptions.
        deleteProblemDefinition();
        removeLibraryCodeExtension();
        super.tearDown();
    }



    /**
     * The 1st test is to test all db-readers and run the corresponding algorithm at yard 11.11
     *
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws BizViolation
     */
    public void testReadTestDataFromDBAndRunAGVScheduler() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        // Opens and closes its own session, so the session opened on the next line is a new one.
        resetTestData();

        startHibernateAtYard1111();

		IAgvSchedulerDbHelper dbHelper = (IAgvSchedulerDbHelper) Roastery.getBean("agvDbHelper");
		// Points of work for the pool, turned into a gkey array in list order because
		// listWorkInstructions takes keys, not entities.
		List<PointOfWork> pows = dbHelper.listPointOfWorks(_agvPoolGkey);
		Serializable[] powPrimaryKeys = listPointOfWorkGKeys(pows);
        // Redundant with the next line's check, but it gives a clearer failure when the helper
        // returns null.
        assertNotNull("PointOfWork list is empty!", pows);
        assertTrue("PointOfWork list is empty!", !pows.isEmpty());

        // The advanced scheduler type with push rate turned off decides which work instructions
        // the helper returns.
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configProvider.setUsePushRate(false);
        List<WorkInstruction> wiList = dbHelper.listWorkInstructions(powPrimaryKeys, configProvider);
        assertNotNull("WorkInstruction list is empty!", wiList);
        assertTrue("WorkInstruction list is empty!", !wiList.isEmpty());

        List<Che> agvList = dbHelper.listChes(_agvPoolGkey, Arrays.asList(CheKindEnum.AGV));
        assertNotNull("Che (Agv) list is empty!", agvList);
        assertTrue("Che (Agv) list is empty!", !agvList.isEmpty());

        List<TransferZoneAssociation> wsTzList = dbHelper.listAscWaterSideTransferZones();
        assertNotNull("Water Side TZ list is empty!", wsTzList);
        assertTrue("Water Side TZ list is empty!", !wsTzList.isEmpty());


        // The session is closed before solving; runAgvScheduler waits on the solver without
        // opening one.
        endHibernate();

        ISolveStatusEvent solveStatusEvent = runAgvScheduler(false);
        assertNotNull(solveStatusEvent);

        //STEP 1, Predispatch WAs
        startHibernateAtYard1111(); //Ensure the hibernate has been started here
        // The session reopened just above is required because pre-dispatch writes work
        // assignments.
        AgvTestUtils.preDispatch( (IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent() );


        //STEP 2, Check
        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
        // Selects all work assignments now in PENDING_DISPATCH, which is the state that
        // pre-dispatch leaves them in.
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));

        List<WorkAssignment> predispatchResults = HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
        int resultsSize = predispatchResults.size();
        LOGGER.warn("Size of predispatched WAs is " + resultsSize);
        // The message mentions four AGVs, but the check only needs at least two assignments.
        assertTrue(resultsSize+" WAs predispatched to 4 CHE AGVs in this test", predispatchResults.size() >= 2);
        int countDirect = 0;
        int countRack = 0;
        int countPark = 0;
        for(WorkAssignment wa : predispatchResults) {
            // Repositioning moves count as parking; any other assignment is classified by the yard
            // stowage type of its first work instruction.
            if(wa.getWorkassignmentMovePurposeEnum().equals(WaMovePurposeEnum.ITV_REPOSITION)) {
                countPark++;
            } else {
                // Assumes every non-parking assignment has at least one work instruction; get(0)
                // throws if the list is empty.
                WorkInstruction wi = getControlFinder().findWorkInstructionsForWorkAssignment(wa).get(0);
                if(wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_DIRECT)) {
                    countDirect++;
                } else if(wi.getWiUfv().getUfvYardStowageType().equals(YardStowRqmntEnum.TRANSFER_RACK)) {
                    countRack++;
                }
            }
        }
        // The scheduler must produce no parking moves for this data, and at least one move must go
        // directly to a transfer zone.
        assertTrue("0 parking WAs in this test", countPark==0);
        assertTrue("At least "+1+" dispatch to direct in this test", countDirect >= 1);
        

        endHibernate();
    }


    /**
     * To test the hybird scheduler
     */
    public void manualTestCompareDbVsHybrid() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {
        // Each run starts from freshly loaded data, so both solves see the same input; the hybrid
        // run goes first.
        resetTestData();
        ISolveStatusEvent solveStatusEvent = runAgvScheduler(true);
        CompareSolveCompletionEvent hybridSolveCompletionEvent = (CompareSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        assertNotNull(hybridSolveCompletionEvent);

        resetTestData();
        solveStatusEvent = runAgvScheduler(false);
        CompareSolveCompletionEvent dbSolveCompletionEvent = (CompareSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        assertNotNull(dbSolveCompletionEvent);

        // Only the objective values are compared, so two different plans with equal cost still
        // pass.
        assertEquals("Two Solution Completion Event's results should be same!", hybridSolveCompletionEvent.getObjectiveValue(), dbSolveCompletionEvent.getObjectiveValue());
    }

    //************************************* Some Help Functions *****************************
    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();

        String defaultAgvChePoolName = ControlTestUtils.getAhtPoolName();
        // The pool name is changed only while the XML fixtures load and is restored further down,
        // so other tests keep the default pool.
        ControlTestUtils.setAhtPoolName("AGVSDH");
        _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);

        _dataList.get(0).getOriginTzPosition();
        // Takes the block that holds the origin transfer zone of the first fixture record, then
        // marks its first ABM_STACK bin as a rack.
        AbstractBin tzBlock = StackBlock.findStackBlock(_dataList.get(0).getOriginAscBlockTzName());

        List<AbstractBin> tpStacks = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        AbstractBin rackBin = tpStacks.get(0);
        StackStatus status = YardTestUtils.findOrCreateStackStatus(rackBin);
        StackStatusUtils.updateRackStatus(status, true);

        ChePool pool = _dataList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);

        // The gkey is read while the session is open; the pool entity itself is not kept.
        _agvPoolGkey = pool.getPoolGkey();

        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        // Clears ASC moves left over from earlier runs so that the solver sees only the data just
        // loaded.
        ascMoveManager.deleteMoves();
        ControlTestUtils.setAhtPoolName(defaultAgvChePoolName);

        endHibernate();
    }


    /**
     * Runs the AGV scheduler and waits for it to complete
     * @return the solve status event
     */
    private ISolveStatusEvent runAgvScheduler(boolean inIsHybrid) throws BizViolation, InterruptedException, ExecutionException, TimeoutException {
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        // A pool gkey of null here means resetTestData was not called first.
        solveContext.setChePoolGkey(_agvPoolGkey);
        // Read by the Groovy strategy to choose between the hybrid and the database-only data
        // path.
        solveContext.setProperty("isHybrid", inIsHybrid);
        solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");

        // Blocks for at most 120 * 1000 in the utility's timeout unit; a failed status then fails
        // the test, and any other status is returned to the caller.
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 120*1000);
        if(solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    /**
     * Collects the gkeys of the given points of work
     * @param inPowList the points of work
     * @return their gkeys, in list order
     */
    private Serializable[] listPointOfWorkGKeys(List<PointOfWork> inPowList) {
        // The array has the same size and order as the input list, so index i matches the i-th
        // point of work.
        Serializable[] gKeys = new Serializable[inPowList.size()];
        int i = 0;
        for (PointOfWork pow : inPowList) {
            gKeys[i++] = pow.getPointofworkGkey();
        }
        return gKeys;
    }
    //************************************* Help Functions about Alg *****************************
    private void createProblemDefinition() {
        // The context class argument is null, unlike the cancel suite, which passes the solve
        // context interface.
        _optimizationTestExtensionManager.loadProblemDefinition(
				new File(SOLVE_STRATEGY_FILE),
				new File(DATA_PROVIDER_FILE),
				new File(CONFIG_PROVIDER_FILE),
				TEST_PROBLEM_TYPE_ID,
                CompareSolveCompletionEvent.class.getName(),
                null);
    }

    private void deleteProblemDefinition() {
        // Exceptions are swallowed so that tearDown can still remove the library extension and
        // call super.tearDown.
        try {
            _optimizationTestExtensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
        } catch(Exception e) {
            LOGGER.error("Probably System Seeded Extensions are being used, it is normal to see exceptions since those can not be deleted!");
        }

    }

    private void createLibraryCodeExtension() {
        // Uses the lazily built manager's user context, not the cpx11 context used for the problem
        // definition.
        UserContext userContext = getExtensionManager().getTestUserContext();
        String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
        LOGGER.info(groovy);
        // The Groovy source is stored as a global LIBRARY extension under LIBRARY_EXT_NAME, which
        // is the name removeLibraryCodeExtension deletes.
        ExtensionTestUtils.createOrUpdateExtension(userContext,"LIBRARY", ExtensionLanguageEnum.GROOVY,
                LIBRARY_EXT_NAME,
                groovy,
                ScopeCoordinates.GLOBAL_SCOPE);
    }

    private void removeLibraryCodeExtension() {
        ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
    }

    /**
     * Builds the manager on first use and returns that same instance on later calls.
     */
    public OptimizationTestExtensionManager getExtensionManager() {
        if (_extensionManager == null) {
            _extensionManager = new OptimizationTestExtensionManager("");
        }

        return _extensionManager;
    }

    /**
     * Sets the user context on the shared instance, so later calls without an argument also see
     * this context.
     */
    public OptimizationTestExtensionManager getExtensionManager(final UserContext inUserContext) {
        getExtensionManager();
        _extensionManager.setUserContext(inUserContext);

        return _extensionManager;
    }

    
    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerDbHelperSaTestSuite.class);
}
