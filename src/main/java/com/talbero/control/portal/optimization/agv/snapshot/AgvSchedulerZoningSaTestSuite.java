/*
 * Integration test that runs a Groovy-defined AGV scheduling problem against yard 1111 and checks
 * that its result can be pre-dispatched. setUp seeds solutions, workflow rules and job step
 * configurations, switches the yard model, uploads the problem definition and a library extension,
 * and clears the live positionable cache; tearDown removes both extensions. In the test,
 * resetTestData must run before runAgvScheduler, because it fills _dataListShuffles and sets
 * _agvPoolGkey, which the solve context needs. Pass requires a successful solve and at least one
 * work assignment left in PENDING_DISPATCH after pre-dispatch.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.IAhtSchedulerSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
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
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardBinModel;

import java.io.File;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/** Test suite for the AGV scheduler using a transfer zone association group (zoning) configuration.
 *
 *  Inter-block shuffle WIs are loaded from test data, their POWs are put under the AGV pool in
 *  'A4' dispatch mode, transfer zone associations without a group get one, and the scheduler is
 *  run. The result is pre-dispatched and the test checks that WAs are pending dispatch.
 */

public class AgvSchedulerZoningSaTestSuite extends BaseControlTestCase {

    public AgvSchedulerZoningSaTestSuite(String inS) {
        super(inS);
    }


    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Load system seeded problem solutions too.
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();

        // Switches yard 1111 to model "45001DB"; assignTzAssociationGroup later reads transfer
        // zone associations from the thread yard's bin model, so it sees this model.
        changeModelForYard1111(YARD_MODEL_CODE);

        // The base test case named "Test" is built only to obtain an extension manager bound to
        // the cpx11 user context, which is kept in _optimizationTestExtensionManager for setUp and
        // tearDown.
        OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());

        // Must follow the extension manager assignment above, since createProblemDefinition and
        // createLibraryCodeExtension both go through getExtensionManager.
        createProblemDefinition();

        createLibraryCodeExtension();

        // Runs inside a yard 1111 session so that ContextHelper.getThreadYardKey returns that
        // yard's key; throwIfError rethrows any failure from the runnable and fails setUp.
        sessionForYard1111().invokeRunnable(new Runnable() {
            @Override
            public void run() {
                YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey());
            }
        }).throwIfError();
    }


    public void tearDown() throws Exception {
        // deleteProblemDefinition catches and logs its own exceptions, so a failed delete still
        // lets the library extension removal and the base tearDown run.
        deleteProblemDefinition();
        removeLibraryCodeExtension();
        super.tearDown();
    }

    public void testShufflesSchedulingWithZoningConfiguration() throws InterruptedException, ExecutionException,
            TimeoutException, BizViolation {
        // reset test data and move times
        resetTestData();
        // Run the solver
        ISolveStatusEvent solveStatusEvent = runAgvScheduler();
        assertNotNull(solveStatusEvent);
        assertTrue(solveStatusEvent.isSuccess());
        // Opens the session used by pre-dispatch and the work assignment query; endHibernate below
        // closes it.
        startHibernateAtYard1111();
        // Pre-dispatch WIs so that the result can be validated.
        AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent());
        // check whether WAs have been predispatched
        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
        // Filters on status alone, so any work assignment in PENDING_DISPATCH in the yard counts
        // toward the check below.
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
        List<WorkAssignment> predispatchResults = _hibernateApi.findEntitiesByDomainQuery(domainQuery);
        assertTrue("No WAs have been predispatched to CHE AGVs in this test", !predispatchResults.isEmpty());
        endHibernate();
    }

    private void resetTestData() throws BizViolation {

        // Set first because activateAgvAutoDispatch finds or creates the pool by
        // ControlTestUtils.getAhtPoolName.
        ControlTestUtils.setAhtPoolName("AGVZONING");
        startHibernateAtYard1111();

        final String TEST_DATA_SHUFFLES_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";

        InterBlockTestDataProvider interBlockTestDataProvider = new InterBlockTestDataProvider();
        // The loaded records are kept in _dataListShuffles; activateAgvAutoDispatch walks them and
        // updateWiEstimatedMoveTime uses their count.
        _dataListShuffles = interBlockTestDataProvider.setUpDataFromXml(TEST_DATA_SHUFFLES_XML);

        // Both steps flush their changes within the session opened above, before endHibernate
        // closes it.
        activateAgvAutoDispatch();
        assignTzAssociationGroup();

        updateWiEstimatedMoveTime();

        endHibernate();

    }

    private ISolveStatusEvent runAgvScheduler() throws BizViolation, InterruptedException, ExecutionException,
            TimeoutException {

        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        // _agvPoolGkey is set by activateAgvAutoDispatch during resetTestData; without that call
        // it is still null here.
        solveContext.setChePoolGkey(_agvPoolGkey);

        solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");

        // Runs under the yrd1111 user context with the problem type loaded in setUp; the wait
        // limit 1200 * 100L evaluates to 120000.
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(this.getTestUserContextAtYrd1111(), TEST_PROBLEM_TYPE_ID, solveContext, 1200 * 100L);

        ISolveStatusEvent isse = solveStatusEvent;
        // Only an explicit failure status fails here; the caller's isSuccess assertion catches any
        // other non-success outcome.
        if (isse.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    // Estimated move time is set for the planned WIs beyond the first half of the test data count.
    private void updateWiEstimatedMoveTime() {
        DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction")
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));

        // Every work instruction in the PLANNED move stage is returned, not just those from the
        // shuffle data.
        List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);

        Calendar calendar = Calendar.getInstance();
        // One target time, now plus EST_MOVE_TIME (5) minutes, is shared by every updated work
        // instruction.
        calendar.add(Calendar.MINUTE, EST_MOVE_TIME);

        int counter = 0;
        for (WorkInstruction wi : workInstructions) {
            counter++;
            // The threshold uses integer division of the data list size: with 10 records, 10 / 2 =
            // 5, so the 6th and later instructions in query order are updated; with 7 records, 7 /
            // 2 = 3, so the 4th onward.
            if (counter > _dataListShuffles.size() / 2) {
                wi.setEstimatedMoveTime(calendar.getTime());
                _hibernateApi.update(wi);
            }
        }
    }

    // Upload solver scripts
    private void createProblemDefinition() {

        // These locals hold the same values as the static constants of the same names and shadow
        // them inside this method.
        String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/zoning/AgvZoningSolveStrategy.groovy";
        String DATA_PROVIDER_FILE = "testdata/groovy/agv/zoning/AgvZoningDataProvider.groovy";
        String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/zoning/AgvZoningConfigProvider.groovy";

        // ...and load them.
        getExtensionManager().loadProblemDefinition(
                new File(SOLVE_STRATEGY_FILE),
                new File(DATA_PROVIDER_FILE),
                new File(CONFIG_PROVIDER_FILE),
                TEST_PROBLEM_TYPE_ID,
                IAgvSchedulerSolveCompletionEvent.class.getName(),
                IAhtSchedulerSolveContext.class.getName());
    }

    private void deleteProblemDefinition() {
        try {
            getExtensionManager().deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
        } catch(Exception e) {
            // Any exception is logged and swallowed, so a missing or undeletable definition never
            // fails tearDown.
            LOGGER.error("Probably System Seeded Extensions are being used, it is normal to see exceptions since those can not be deleted!");
        }
    }

    private void createLibraryCodeExtension() {
        UserContext userContext = getExtensionManager().getTestUserContext();

        final String LIBRARY_FILE = "testdata/groovy/agv/zoning/AgvModelConfigurationReaderZoning.groovy";
        final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderZoning";

        // The script text is logged at info level and then created or updated at global scope, so
        // a leftover extension from an earlier run is overwritten.
        String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
        LOGGER.info(groovy);
        ExtensionTestUtils.createOrUpdateExtension(
                userContext,
                "LIBRARY",
                ExtensionLanguageEnum.GROOVY,
                LIBRARY_EXT_NAME,
                groovy,
                ScopeCoordinates.GLOBAL_SCOPE
        );
    }

    private void removeLibraryCodeExtension() {
        final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderZoning";
        // Uses the same extension name as createLibraryCodeExtension.
        ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
    }

    public OptimizationTestExtensionManager getExtensionManager() {
        // Returns null until setUp has assigned the field.
        return _optimizationTestExtensionManager;
    }

    // Puts the POWs of the carry WIs under the AGV pool in 'A4' dispatch mode and activates their work queues.
    private void activateAgvAutoDispatch() {
        ChePool agvPool = ControlTestUtils.findOrCreateChePool(ControlTestUtils.getAhtPoolName());
        // The pool key is stored for runAgvScheduler to put into the solve context.
        _agvPoolGkey = agvPool.getPoolGkey();
        for (BasicInterBlockJobTestData data : _dataListShuffles) {
            // The point of work is reached through the carry instruction's work queue and its work
            // shift; records sharing a queue simply reapply the same pool and mode.
            PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            WorkQueue wq = data.getCarryWi().getWiWorkQueue();
            wq.setActive(true);
        }
        // Flushes the pool, dispatch mode and active queue changes so the database holds them
        // before the solver reads them.
        _hibernateApi.flush();
    }

    private void assignTzAssociationGroup() {
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<TransferZoneAssociation> associations = TransferZoneAssociation.findAllTransferZoneAssociationsForYardModel(model);
        for (TransferZoneAssociation tza : associations) {
            // Associations that already have a group name are left as they are, including their
            // transfer zone block type.
            if (tza.getTzaGroupName() == null) {
                tza.getTzaTransferZoneBin().setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.TRANSFER_ZONE_STRADDLE);
                // Each ungrouped association is given its stowage bin's name as its group name, so
                // associations that share a stowage bin end up in the same group.
                tza.setFieldValue(YardField.TZA_GROUP_NAME, tza.getTzaStowageBin().getAbnName());
            }
        }
        // Pushes the block type and group name changes to the database before the solver runs.
        _hibernateApi.flush();
    }

    private void setupQcBlockAndAssociation(BasicVesselLoadJobTestData inLoadJobTestData) {
        YardBinModel binModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        NonStackBlock qcBlock = NonStackBlock.findOrCreateNonStackBlock(binModel, "QUAY");
        assertNotNull(qcBlock);

        qcBlock.setFieldValue(YardField.AYBLK_BLOCK_TYPE, YardBlockTypeEnum.HEAP);
        StackBlock qcTz = StackBlock.findStackBlock(binModel, inLoadJobTestData.getLocSlotQcTz());
        assertNotNull(qcBlock);
        TransferZoneAssociation association =
        YardTestUtils.findOrCreateTransferZoneAssociation(qcBlock, qcTz, inLoadJobTestData.getLocSlotQcTz(), TZBlockAssociationEnum.ROWLOW, 0L, 0L);
        assertNotNull(association);
    }

    private void updateCheIdForQcPow(BasicVesselLoadJobTestData inLoadJobTestData) {
        PointOfWork pow = PointOfWork.findPointOfWorkByName(inLoadJobTestData.getPutCheName(), ContextHelper.getThreadYard());
        Che qc = Che.findCheByShortName(inLoadJobTestData.getPutCheName(), ContextHelper.getThreadYard());
        if (pow != null && qc != null) {
            pow.setPointofworkCheId(qc.getCheId());
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
    }


    /**
     * Filled by resetTestData from the shuffle XML and read by activateAgvAutoDispatch and
     * updateWiEstimatedMoveTime.
     */
    private List<BasicInterBlockJobTestData> _dataListShuffles;
    private OptimizationTestExtensionManager _extensionManager;
    /**
     * Set in activateAgvAutoDispatch and passed to the solve context in runAgvScheduler.
     */
    private Serializable _agvPoolGkey;

    /**
     * Yard model code applied in setUp through changeModelForYard1111.
     */
    private static final String YARD_MODEL_CODE = "45001DB";
    private static final String TEST_DATA_SHUFFLES_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";

    // Problem solver scripts
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/zoning/AgvZoningSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/zoning/AgvZoningDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/zoning/AgvZoningConfigProvider.groovy";
    private static final String LIBRARY_FILE = "testdata/groovy/agv/zoning/AgvModelConfigurationReaderZoning.groovy";
    private static final String LIBRARY_EXT_NAME = "AgvModelConfigurationReaderZoning";
    /**
     * Links the definition loaded in setUp, the solver run and the deletion in tearDown.
     */
    private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_ZONING_TEST";
    /**
     * Minutes added to the current time in updateWiEstimatedMoveTime.
     */
    private static final int EST_MOVE_TIME = 5;

    /**
     * Assigned in setUp and returned by getExtensionManager.
     */
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;

    /**
     * Used for the library script dump and the tearDown deletion message.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerZoningSaTestSuite.class);

}
