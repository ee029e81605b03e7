/*
 * Integration test that loads two spreadsheet-defined block models with transfer zones into the
 * yard database and builds an AGV with its pool and point of work. It then plans one yard move
 * between two cells, runs the AGV scheduler problem defined by Groovy scripts, and checks that
 * predispatch produces pending work assignments with job step projections for five expected
 * states. setUp registers the problem definition and a Groovy library extension before any test
 * runs. Each test step runs in its own start/end Hibernate session. The test AGV helper must run
 * before solving, because it stores the pool key the solve context reads and the point of work the
 * planned move uses. The ASC helper case is cached in a static field and shared across test
 * instances.
 */
package com.talbero.control.business.agv;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.portal.optimization.agv.snapshot.CompareSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestExtensionManager;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AgvSchedulerCantileverSaTestSuite extends BaseControlTestCase {

    // This test case is solving tests for the Transfer zone

    public AgvSchedulerCantileverSaTestSuite(@NotNull String inS) {
        super(inS);
        // Log4j loggers are global, so this raises that category to DEBUG for every later test in
        // the same JVM, not just this instance.
        Logger.getLogger("com.talbero.extension.optimization.agv.basic").setLevel(Level.DEBUG);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Any exception while loading configurations or switching the yard model fails the test
        // with its message instead of propagating; the "SCAN01" model set here is replaced by
        // "SCHCAN1" at the start of the test method.
        try {
            ControlTestUtils.loadSystemProvidedJobStepConfigurations();
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
            resetWorkflowRulesArtifacts();

            changeModelForYard1111("SCAN01");
        } catch (Exception e) {
            fail(e.getMessage());
        }

        // A throwaway OptimizationBaseTestCase is built only to obtain an extension manager bound
        // to the Cpx11 test user context; createProblemDefinition dereferences this field, so the
        // assignment must come first.
        OptimizationBaseTestCase optimizationBaseTestCase = new OptimizationBaseTestCase("Test");
        _optimizationTestExtensionManager = optimizationBaseTestCase.getExtensionManager(getTestUserContextAtCpx11());

        createProblemDefinition();
        createLibraryCodeExtension();

    }

    /**
     * Restricts the solve to the pool whose key getTestAgvChe stored; if that has not run, the
     * pool key is still null. Blocks for at most 120000 ms (two minutes), and a failure status
     * ends the test here, so callers only ever receive a non-failed event.
     */
    private ISolveStatusEvent runTwinAgvScheduler() {

        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        solveContext.setChePoolGkey(_agvPoolGkey);
        solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");

        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(
                getTestUserContextAtYrd1111(),
                TEST_PROBLEM_TYPE_ID,
                solveContext,
                120000L); // maxTimeout

        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }

        return solveStatusEvent;
    }

    public void testUnitMovesToCantileverTZsViaScheduler() throws BizViolation {
        // The yard model is switched before any block, unit or equipment is created, so everything
        // below is built against "SCHCAN1".
        changeModelForYard1111("SCHCAN1");
        List<WorkAssignment> pendingWorkAssignments = null;
        try {
            prepareAndReturnBaseAscTestCase();
            // Each spreadsheet must yield exactly three blocks, so globalBlocks ends up with six
            // after both have been loaded.
            String[] blockDefinitionSpreadsheets = new String[] {TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK1, TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK2};
            ArrayList<IAscBlock> globalBlocks = new ArrayList<>();
            for (String testSpreadSheet : blockDefinitionSpreadsheets) {
                IAscModel dbModel = initializeAscBlocksFromSpreadsheet(testSpreadSheet);
                Collection<IAscBlock> blocks = dbModel.getASCLayout().getBlocks();
                assertTrue("Unexpected number of blocks: " + blocks.size(), blocks.size() == 3);
                globalBlocks.addAll(blocks);
            }
            HashMap<String, List<AbstractBin>> ascBlocks = new HashMap<>();
            List<AbstractBin> tzBlocks = new ArrayList<>();
            for (IAscBlock block : globalBlocks) {
                //Map Testsuite IAscBlock to Navis OX Block
                String blockName = block.getBlockName();
                LOGGER.debug("Block found: " + block + " which is a TZ? " + block.isTransferZone());
                // Each block lookup and stack-status initialisation gets its own short session,
                // because the helper below opens and closes a session of its own.
                startHibernateAtYard1111();
                StackBlock blockBin = YardTestUtils.findStackBlock(blockName);
                YardTestUtils.initializeStackStatusForBlock(blockBin);
                endHibernate();
                LOGGER.debug("Bin " + blockBin + " found for Block: " + block + " which is a TZ? " + block.isTransferZone());
                // Only bins whose name does not start with "M" have their stacks opened for
                // waterside move kinds.
                if (!blockBin.getAbnName().startsWith("M")) {
                    setWatersideTransferZoneMoveKindsAllowed(blockBin);
                }
                String key = blockName;
                // Names not ending in "NV" are cut just after the first "NV"; for example "AB1NVX"
                // gives indexOf 3, plus 2, so the key is "AB1NV". A name with no "NV" at all gets
                // indexOf -1 and keeps only its first character.
                if (!blockName.endsWith("NV")) {
                    key = blockName.substring(0, blockName.indexOf("NV") + "NV".length());
                }
                if(block.isTransferZone()) {
                    block.getTzAssociation();
                    tzBlocks.add(blockBin);
                }
                // The cast holds because every list stored in this map is created as an ArrayList
                // on the line below; the list is re-put each time, so a newly created one is
                // stored.
                ArrayList<AbstractBin> bins = (ArrayList<AbstractBin>) ascBlocks.get(key);
                if (bins == null) {
                    bins = new ArrayList<>();
                }
                if (blockBin == null) {
                        LOGGER.error("No bin found for block: " + block);
                    }
                bins.add(blockBin);
                ascBlocks.put(key, bins);
            }

            // getTestAgvChe fills _agvPoolGkey and _agvOwnedPow, which the solve context and the
            // planned move below depend on, and the yard is laid out in the same session.
            startHibernateAtYard1111();
            getTestAgvChe();
            LOGGER.warn("Laying out blocks");
            ControlTestUtils.layoutYard();
            endHibernate();

            startHibernateAtYard1111();
            Container ctr = Container.findOrCreateContainer(TEST_CAN_CTR_ID, "2200", DataSourceEnum.TESTING);
            // The container is created under the TESTING source, but the thread source is switched
            // to AUTOMATION before the unit and its planned move are created.
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
            // The unit is born at the block 1 cell; the block 2 position is created explicitly so
            // the planned yard move has a target, queued in "CANTEST" and owned by the AGV pool's
            // point of work.
            UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, CAN_BLOCK_1_CELL_POS, null);
            LocPosition.createYardPosition(ContextHelper.getThreadYard(), CAN_BLOCK_2_CELL_POS, null, EquipBasicLengthEnum.BASIC20, true);
            WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("CANTEST", WqTypeEnum.YARD);
            ControlTestUtils.planUnitYardMove(ufv.getUyvForYard(ContextHelper.getThreadYard()), CAN_BLOCK_2_CELL_POS, wq, _agvOwnedPow);
            endHibernate();

            startHibernateAtYard1111();
            ISolveStatusEvent statusEvent = runTwinAgvScheduler();
            endHibernate();
            assertTrue("Scheduler execution did not return a success status.", statusEvent.isSuccess());

            // The completion event is cast for predispatch; if its class differs, the resulting
            // ClassCastException lands in the generic catch below and fails the test.
            LOGGER.warn("Completion event is: " + statusEvent.getCompletionEvent().getClass().getName());
            startHibernateAtYard1111();
            List<WorkAssignment> assignmentList = null;
            try {
                // A BizViolation fails with its own message, and any other exception is logged
                // with its stack trace first. Because fail throws, the emptiness check below is
                // only reached with a non-null list.
                assignmentList = AgvTestUtils.preDispatch((IAgvSchedulerSolveCompletionEvent)statusEvent.getCompletionEvent());
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception in preDispatch.", e);
                fail(e.getMessage());
            }
            endHibernate();
            assertTrue("No assignments generated by predispatch.", !assignmentList.isEmpty());

            startHibernateAtYard1111();
            // The pending list is also what the finally block cancels, so it is fetched in its own
            // session right after predispatch.
            pendingWorkAssignments = getPendingWorkAssignments();
            endHibernate();

            assertTrue("No pending workassignments created after scheduler run.", !pendingWorkAssignments.isEmpty());

            ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<>();
            jobStepList.add(CheJobStepStateEnum.IDLE);
            jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
            jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
            jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);

            // These numbers are in seconds and are positionally aligned with the five states
            // above.
            int[] expectedDurations = new int[]{2, 14, 9, 89, 7};

            List<JobStepProjection> projections = new ArrayList<JobStepProjection>();
            // Every pending assignment found must carry projections, with start and end times, for
            // all five states.
            for (WorkAssignment wa : pendingWorkAssignments) {
                Serializable waGkey = wa.getWorkassignmentGkey();
                startHibernateAtYard1111();
                projections = JobStepProjection.findAllProjections(waGkey);
                endHibernate();

                assertTrue("No Job step projections created", !projections.isEmpty());
                validateJobStepChecklist(jobStepList, projections, expectedDurations);
            }
        } catch (Exception e) {
            LOGGER.error("Exception caught.", e);
            fail("Agv Scheduler failed.");
        } finally {
            // Cleanup runs even when the test fails, but only if the pending query was reached.
            // Each assignment is cancelled in its own session, so no PENDING_DISPATCH assignment
            // from this run is left behind.
            if (pendingWorkAssignments != null) {
                for (WorkAssignment workAssignment : pendingWorkAssignments) {
                    cleanupWorkAsignment(workAssignment.getWorkassignmentGkey());
                }
            }
        }

    }

    /**
     * Must run inside an open session. It creates the AGV in the pool, makes the pool own a point
     * of work with dispatch mode A4, and flushes so later queries in the same session see these
     * rows. It then keeps the pool key and point of work in fields for the solve and the move
     * planning.
     */
    private Che getTestAgvChe() {
        Che agvChe = ControlTestUtils.initAhtChe(TEST_CAN_AGV_ID, CheKindEnum.AGV, AGV_POOLNAME);
        assertNotNull("AgvChe is null.", agvChe);
        ChePool agvPool = ControlTestUtils.findOrCreateChePool(AGV_POOLNAME);
        _agvPoolGkey = agvPool.getPoolGkey();
        PointOfWork pow = ControlTestUtils.findOrCreatePow(ASC_POWNAME,agvPool);
        pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        pow.setPointofworkOwnerPool(agvPool);
        HibernateApi.getInstance().flush();
        _agvOwnedPow = pow;
        return agvChe;
    }

    /**
     * Opens and ends its own session, so callers must not hold one open. Every ABM_STACK
     * descendant of the block gets a move-kind record allowing vessel discharge, vessel load and
     * yard moves, encoded as one string. A null descendant list leaves the block unchanged.
     */
    private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
        startHibernateAtYard1111();
        List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        if (tpoints != null) {
            for (AbstractBin tpoint : tpoints) {
                MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[] {WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
                mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
                _hibernateApi.update(mka);
                LOGGER.warn("Set MoveKindsAllowed for " + tpoint.getAbnName() + "/" + tpoint.getAbnNameAlt() + " to " + moveKindsAllowedString);
            }
        }
        endHibernate();
    }

    /**
     * The helper case lives in a static field, so the unit, AGV and test-block purges run only the
     * first time in a JVM. Later test instances reuse the cached case without purging again. A
     * purge failure for test blocks is logged and the setup continues.
     */
    private BaseAscDataTestCase prepareAndReturnBaseAscTestCase() {
        if (_ascTestCase != null) {
            return _ascTestCase;
        }

        startHibernateAtYard1111();
        // The yard key must be read while the session is open; it is handed to the helper case
        // after the session ends.
        Serializable yardGkey = ContextHelper.getThreadYard().getYrdGkey();
        ControlTestUtils.purgeUnit("06NV000001");
        ControlTestUtils.purgeUnit("08NV000001");
        ControlTestUtils.purgeUnit(TEST_CAN_CTR_ID);
        ControlTestUtils.purgeChe(TEST_CAN_AGV_ID);
        endHibernate();

        BaseAscDataTestCase ascTestCase = new BaseAscDataTestCase("ASCDUMMY2");
        ascTestCase.setYardAndUserContext(yardGkey);
        AscTestUtils.setLogsMoreVerbose();
        try {
            ascTestCase.purgeTestBlocks(TEST_NAME_FRAGMENT);
        } catch (Exception e) {
            LOGGER.error("Exception purging test data.", e);
        }

        _ascTestCase = ascTestCase;
        return _ascTestCase;
    }

    /**
     * Requires prepareAndReturnBaseAscTestCase to have filled _ascTestCase; otherwise the write
     * below throws a NullPointerException. Purge errors are only logged. The spreadsheet model is
     * written to the database and read back by the returned block key, so callers get the
     * persisted version rather than the spreadsheet copy.
     */
    private IAscModel initializeAscBlocksFromSpreadsheet(String inFileName) throws Exception {
        try {
            startHibernateAtYard1111();
            purgeMovesAndHistory();
            ControlTestUtils.purgeAllAgvs();
            ControlTestUtils.purgeChes("C01NV", "C02NV", "C03NV");
            ControlTestUtils.purgeChes("C04NV", "C05NV", "C06NV");
            ControlTestUtils.purgeChes("C07NV", "C08NV", "C09NV");
            ControlTestUtils.purgeChes("C10NV", "C11NV", "C12NV");
            endHibernate();
        } catch (Exception e) {
            LOGGER.error("Error purging test blocks with name fragment: " + TEST_NAME_FRAGMENT, e);
        }

        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFileName);
        Serializable blockGkey = _ascTestCase.writeModelToDatabase(excelModel);
        return _ascTestCase.readAscidModelFromDatabase(blockGkey);
    }

    /**
     * Plans a PLANNED work instruction in queue "AGV_WQ2" to the given position, with its
     * estimated move time set to now. The flush makes the new instruction visible to later queries
     * in the same session.
     */
    private WorkInstruction createTestWorkInstruction(UnitFacilityVisit inUfv, WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
        //create work queue
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("AGV_WQ2", WqTypeEnum.YARD);

        //now plan YARD work instruction directly to test work assignments
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(
                inUfv.getUyvForYard(ContextHelper.getThreadYard()),
                wq, inMoveKindEnum,
                WiMoveStageEnum.PLANNED, inPosition);
        wi.setEstimatedMoveTime(new Date());
        _hibernateApi.flush();

        return wi;

    }

    /**
     * Must run inside a session. It returns every work assignment in PENDING_DISPATCH status, not
     * only those created by this test, so unrelated pending assignments would also be validated
     * and cancelled.
     */
    private List<WorkAssignment> getPendingWorkAssignments() {
        DomainQuery domainQuery = QueryUtils.createDomainQuery(WorkAssignment.class.getSimpleName());
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
        return HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
    }

    /**
     * Counts a state as present only if at least one projection for it has both start and end
     * times; repeated projections of one state collapse into one key. All absent states are
     * gathered and reported in a single failure, so an empty projection list reports all five.
     */
    private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList,
                                          List<JobStepProjection> inProjections,
                                          int[] inExpectedDurations) {
        HashMap<com.talbero.argo.business.atoms.CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<com.talbero.argo.business.atoms.CheJobStepStateEnum, Boolean>();
        for (JobStepProjection projection : inProjections) {
            if (projection.getStartTime()!= null && projection.getEndTime() != null) {
                jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
            }
        }

        // then validate only for existence
        ArrayList<com.talbero.argo.business.atoms.CheJobStepStateEnum> missingEstimates = new ArrayList<com.talbero.argo.business.atoms.CheJobStepStateEnum>();
        for (CheJobStepStateEnum jobStep : inJobStepList) {
            if (!jobStepChecklist.containsKey(jobStep)) {
                LOGGER.error("No JobStepProjection created for jobStep: " + jobStep);
                missingEstimates.add(jobStep);
            }
        }

        if (!missingEstimates.isEmpty()) {
            fail("Estimates are missing for the following JobSteps: " + missingEstimates);
        }
    }

    /**
     * Both times must be non-null. The millisecond difference is divided by 1000 with truncation,
     * so a 89500 ms span gives 89 seconds.
     */
    private int getProjectionDurationInSecs(JobStepProjection inProjection) {
        int projectionDuration = (int) ((inProjection.getEndTime().getTime() - inProjection.getStartTime().getTime()) / 1000);
        LOGGER.info("projection duration for state: " + inProjection.getJspJobStepState() + " is " + projectionDuration);
        return projectionDuration;
    }

    /**
     * Opens its own session and cancels the dispatch as of now, then requires the assignment to
     * end up REJECTED. When called from the finally block, a failure here replaces any earlier
     * test failure.
     */
    private void cleanupWorkAsignment(Serializable inWorkassignmentGkey) throws BizViolation {
        startHibernateAtYard1111();

        WorkAssignment workAssignment = (WorkAssignment)_persister.loadEntity(WorkAssignment.class.getSimpleName(), inWorkassignmentGkey);
        ControlDispatcherPea dispatcher = new ControlDispatcherPea();
        dispatcher.cancelDispatch(workAssignment, null, new Date());

        assertEquals(workAssignment.getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED);

        endHibernate();
    }


    /**
     * Registers the problem type from the strategy, data provider and config provider scripts,
     * naming CompareSolveCompletionEvent as its completion event class; runTwinAgvScheduler solves
     * by this same type id.
     */
    private void createProblemDefinition() {
        _optimizationTestExtensionManager.loadProblemDefinition(
            new File(SOLVE_STRATEGY_FILE),
            new File(DATA_PROVIDER_FILE),
            new File(CONFIG_PROVIDER_FILE), TEST_PROBLEM_TYPE_ID, CompareSolveCompletionEvent.class.getName(), null);
    }

    /**
     * Deletion errors are logged and swallowed, so teardown code calling this never fails on them.
     */
    private void deleteProblemDefinition() {
        try {
            _optimizationTestExtensionManager.deleteProblemDefinition(TEST_PROBLEM_TYPE_ID);
        } catch (Exception e) {
            LOGGER.error("Probably System Seeded Extensions are being used, it is normal to see exceptions since those can not be deleted!");
        }
    }

    /**
     * Reads the Groovy library from the test file, logs its source and installs it at global scope
     * under LIBRARY_EXT_NAME. It uses the lazily created manager's user context, not the Cpx11
     * manager used for the problem definition.
     */
    private void createLibraryCodeExtension() {
        UserContext userContext = getExtensionManager().getTestUserContext();
        String groovy = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
        LOGGER.info(groovy);
        ExtensionTestUtils.createOrUpdateExtension(
                userContext,
                "LIBRARY",
                ExtensionLanguageEnum.GROOVY,
                LIBRARY_EXT_NAME,
                groovy,
                ScopeCoordinates.GLOBAL_SCOPE);
    }

    private void removeLibraryCodeExtension() {
        ExtensionTestUtils.deleteExtension(LIBRARY_EXT_NAME);
    }

    /**
     * Created on first call and reused afterwards; this manager is separate from
     * _optimizationTestExtensionManager.
     */
    public OptimizationTestExtensionManager getExtensionManager() {
        if (_extensionManager == null) {
            _extensionManager = new OptimizationTestExtensionManager("");
        }
        return _extensionManager;
    }


    // Static attributes
    //----------------------------------------------------------------------------
    private static BaseAscDataTestCase _ascTestCase = null;

    /**
     * Each of these workbooks must define exactly three blocks, as the test asserts after loading
     * it.
     */
    private static final String TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK1 = "testdata/dtm/Disp_AscMultiBlockCantileverTZOnly_Block1.xlsx";
    private static final String TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK2 = "testdata/dtm/Disp_AscMultiBlockCantileverTZOnly_Block2.xlsx";

    /**
     * The first cell is where the test unit is born, the second is the target of its planned yard
     * move.
     */
    private static final String CAN_BLOCK_1_CELL_POS = "M90244.1";
    private static final String CAN_BLOCK_2_CELL_POS = "M00304.1";
    /**
     * Used to purge test blocks; the block-key derivation in the test uses the same "NV" text as a
     * literal.
     */
    private static final String TEST_NAME_FRAGMENT = "NV";

    /**
     * Purged during the one-time helper setup and recreated by getTestAgvChe.
     */
    private static final String TEST_CAN_AGV_ID = "AGVCAN2";
    private static final String TEST_CAN_CTR_ID= "CANU22000010";

    /**
     * The pool that owns both the AGV and the point of work, and whose key limits the solve.
     */
    private static final String AGV_POOLNAME = "AGVPOOLCAN";
    private static final String ASC_POWNAME = "ASCPOW";

    /**
     * Set by getTestAgvChe and read by runTwinAgvScheduler; still null until the former has run.
     */
    private Serializable _agvPoolGkey;

    /**
     * The point of work passed when planning the yard move, owned by the AGV pool.
     */
    private PointOfWork _agvOwnedPow = null;

    /**
     * Filled on demand by getExtensionManager.
     */
    private OptimizationTestExtensionManager _extensionManager;

    /**
     * Scripts handed to loadProblemDefinition to define the scheduler problem under
     * TEST_PROBLEM_TYPE_ID.
     */
    private static final String SOLVE_STRATEGY_FILE     = "testdata/groovy/agv/twins/AgvTwinSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE      = "testdata/groovy/agv/twins/AgvTwinDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE    = "testdata/groovy/agv/twins/AgvTwinConfigProvider.groovy";
    private static final String RESULTS_HANDLER_FILE    = "testdata/groovy/agv/twins/AgvSchedulerSolveStatusHandler.groovy";

    /**
     * The Groovy source read by createLibraryCodeExtension and the extension name it is stored
     * under, which removeLibraryCodeExtension deletes by.
     */
    private static final String LIBRARY_FILE        = "testdata/groovy/agv/twins/AgvModelConfigurationReaderWithTwins.groovy";
    private static final String LIBRARY_EXT_NAME    = "AgvModelConfigurationReaderWithTwins";


    /**
     * Shared by problem registration, the solver run and deletion, so all three address the same
     * definition.
     */
    private static final String TEST_PROBLEM_TYPE_ID = "AGV_SCHEDULER_TWIN_TEST";

    /**
     * Assigned in setUp from the Cpx11 context and used to load and delete the problem definition.
     */
    private OptimizationTestExtensionManager _optimizationTestExtensionManager;

    //----------------------------------------------------------------------------
    private static Logger LOGGER = LogManager.getLogger(AgvSchedulerCantileverSaTestSuite.class);
    //----------------------------------------------------------------------------

}
