package com.talbero.control.business.agv;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.ScopeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.portal.context.ArgoUserContextProvider;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.portal.dispatch.CheDispatchDataHolder;
import com.talbero.control.portal.dispatch.CheDispatchDataHolderCollection;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.AbstractAgvModelConfigurationReader;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStepModelContext;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.BasicAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.util.AgvExcelFileReader;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.util.excel.CellRangeIterator;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.YardTestScope;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Contains a few mostly manual tests for the AGV scheduler pre-dispatch and the
 * job step projections it creates.
 */
public class AgvSchedulerToProjectionsSaTestSuite extends BaseControlTestCase {
    /**
     * Constructor 
     * @param inS
     */
    public AgvSchedulerToProjectionsSaTestSuite(String inS) {
        super(inS);
        // Raises that package's logger to DEBUG for every run of this suite.
        LOGGER.getLogger("com.talbero.extension.optimization.agv.basic").setLevel(Level.DEBUG);
    }

   
    /**
     * Pre-process stuff for each invocation of @Test method (similar to junit)
     *
     * @throws Exception general exception
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        try {
            // Job step configurations and problem solutions are loaded before the yard and model,
            // which rely on them.
            ControlTestUtils.loadSystemProvidedJobStepConfigurations();
            
            // For Directed Dispatch Problem solver.
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();
            resetWorkflowRulesArtifacts();
            
            // Now, initialize the yard and the test agv model.
            super.changeModelForYard1111("ASTP01");
            String excelFilePath = AgvTestUtils.getAgvModelSpreadsheetName();
            LOGGER.warn("Attempting to load excel file: " + excelFilePath);
            
            // Try to set up the YardTestScope for the model.
            initiateUserContextForEuroMAX();
            
            // Get the AGV Velocity characteristics from the test spreadsheet.
            readAgvVelocities();
            // Failures here are only logged. _snapshot may then stay null, and the tests fail on
            // their empty-list checks.
            try {
                startHibernateWithUser(_userContext);
                AgvExcelFileReader reader = new AgvExcelFileReader(new File(excelFilePath), false);
                
                // Purge moves and move history as well.
                ControlTestUtils.purgeMovesAndHistory();
                
                _snapshot = initializeModelFromExcelAndDb(reader);
                // Built from the snapshot just loaded. The helpers use it to give each control
                // action its job step model context.
                _jobStepConfig = new ControlActionJobStepModelConfigurator(_snapshot.getJobStepModels().getCollection());

                endHibernate();
            } catch (Exception e) {
                LOGGER.error(e);
            }
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Error initializing test yard for EuroMAX.", inBizViolation);
        }
    }
    
    /**
     * Test to exercise PreDispatch() method to see if the move gets
     * added to the database. This test needs more development.
     * 
     * 1) Create a list of WorkAssignments and validate the values using a test
     * written in java.
     * 
     * 2) Dispatch the list of work assignments.
     * 
     */
    public void manualTestPreDispatchForUnitMoves() throws BizViolation {
        // Stays null unless preDispatch returns. The finally block then has nothing to cancel.
        List<WorkAssignment> assignmentList = null;
        try {
            startHibernateWithUser(_userContext);
            
            // Create an input solve completion event to pass to PreDispatch().
            TestAgvSchedulerSolveCompletionEvent result = new TestAgvSchedulerSolveCompletionEvent();
            List<IAhtControlAction> controlActions = getPotentialJobsList();
            assertTrue("No potential jobs available!", !controlActions.isEmpty());
            result.setControlActions(controlActions);
            try {
            	// fail() throws an Error, not an Exception, so the outer catch does not swallow
            	// it. The finally block still cleans up whatever was assigned.
            	assignmentList = AgvTestUtils.preDispatch(result);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception in preDispatch.", e);
                fail(e.getMessage());
            }
            // Closes the session used by preDispatch. The projections are read back in a fresh
            // session below.
            endHibernate();

            // 1) Basic assertions. The result should not have been altered.
            assertTrue(!assignmentList.isEmpty());
            assertNotNull("Solve Completion Event should not be null", result);
            assertFalse("Solve Completion Event should have some jobs to preDispatch", result.getControlActions().isEmpty());

            for (IAhtControlAction action : result.getControlActions()) {
                assertTrue(action.isAssigned());
            }

            // 2) Check that Job step projections should have been created.
            startHibernateWithUser(_userContext);
            // For a unit move, each of these states needs a projection with both a start and an
            // end time.
            ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
            jobStepList.add(CheJobStepStateEnum.IDLE);
            jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
            jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
            jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
            
            for (WorkAssignment wa : assignmentList) {
                Serializable waGkey = wa.getWorkassignmentGkey();
                List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
                assertTrue("No Job step projections created", !projections.isEmpty());
                validateJobStepChecklist(jobStepList, projections);
            }
            endHibernate();
        } catch (Exception e) {
            LOGGER.error("Exception caught.", e);
            fail("Agv Scheduler failed.");
        } finally {
            // Cleanup work assigments at the end
            if (assignmentList != null) {
                for (WorkAssignment workAssignment : assignmentList) {
                    // Runs even when the test failed, and cancels every work assignment that
                    // preDispatch returned.
                    cleanupWorkAsignment(workAssignment.getWorkassignmentGkey());
                }
            }

        }
    }
    
    /**
     * Test to exercise PreDispatch() method to see if the move gets
     * added to the database. This test needs more development.
     * 
     * 1) Create a list of WorkAssignments and validate the values using a test
     * written in java.
     * 
     * 2) Dispatch the list of work assignments.
     * 
     */
    public void manualTestFullDispatchForUnitMoves() throws BizViolation {
        List<WorkAssignment> assignmentList = null;
        try {
            startHibernateWithUser(_userContext);
            
            // Create an input solve completion event to pass to PreDispatch().
            TestAgvSchedulerSolveCompletionEvent result = new TestAgvSchedulerSolveCompletionEvent();
            result.setControlActions(getPotentialJobsList());
            try {
            	assignmentList = AgvTestUtils.preDispatch(result);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception in preDispatch.", e);
                fail(e.getMessage());
            }
            endHibernate();

            // 1) Basic assertions. The result should not have been altered.
            assertTrue(!assignmentList.isEmpty());
            assertNotNull("Solve Completion Event should not be null", result);
            assertFalse("Solve Completion Event should have some jobs to preDispatch", result.getControlActions().isEmpty());

            for (IAhtControlAction action : result.getControlActions()) {
                assertTrue(action.isAssigned());
            }
            // 2) Call CheDispatch to pick the right che for the assignment.
            List<IAhtControlAction> controlActions = (List<IAhtControlAction>)result.getControlActions();
            // Uses only the first control action's worker and the first work assignment. The
            // dispatcher must hand that CHE exactly that assignment.
            runAndValidateCheDispatcher(controlActions.get(0).getWorker().getGkey(), assignmentList.get(0).getWorkassignmentGkey());
        } catch (Exception e) {
            fail("Agv Scheduler failed: " + e);
        } finally {
            // Cleanup work assigments at the end
            if (assignmentList != null) {
                for (WorkAssignment workAssignment : assignmentList) {
                    cleanupWorkAsignment(workAssignment.getWorkassignmentGkey());
                }
            }

        }
    }
    
    /**
     * Test to exercise PreDispatch() method to see if the move gets
     * added to the database. This test needs more development.
     * 
     * 1) Create a list of WorkAssignments and validate the values using a test
     * written in java.
     * 
     * 2) Dispatch the list of work assignments. 3) Read the database to see if
     * the created work assignments really got created.
     * 
     */
    public void manualTestPreDispatchForDrivingMoves() throws BizViolation {
        List<WorkAssignment> assignmentList = null;
        try {
            startHibernateWithUser(_userContext);
            
            // Create an input solve completion event to pass to PreDispatch().
            TestAgvSchedulerSolveCompletionEvent result = new TestAgvSchedulerSolveCompletionEvent();
            List<IAhtControlAction> controlActions = getPotentialParkingJobsList();
            assertTrue("No potential parking jobs!", !controlActions.isEmpty());
            result.setControlActions(controlActions);
            
            try {
            	LOGGER.warn("Calling preDispatch...");
                assignmentList = AgvTestUtils.preDispatch(result);
                LOGGER.warn("PreDispatch returned: " + assignmentList);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception in preDispatch.", e);
                fail(e.getMessage());
            }
            endHibernate();
            assertTrue("PreDispatch did not create any pending work assignments.", !assignmentList.isEmpty());
            
            for (IAhtControlAction action : result.getControlActions()) {
                assertTrue(action.isAssigned());
            }
            // 2) Validate that the job step list created for each work
            // instruction contains the job steps expected.
            startHibernateWithUser(_userContext);
            ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
            jobStepList.add(CheJobStepStateEnum.IDLE);
            // A parking move is expected to produce only these two job step states.
            jobStepList.add(CheJobStepStateEnum.REPOSITIONING);

            for (WorkAssignment wa : assignmentList) {
                Serializable waGkey = wa.getWorkassignmentGkey();
                List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
                assertTrue("No Job step projections created", !projections.isEmpty());
                validateJobStepChecklist(jobStepList, projections);
            }
            
            endHibernate();
            
        } catch (Exception e) {
            fail("PreDispatch failed: " + e);
        } finally {
            // Cleanup work assigments at the end
            if (assignmentList != null) {
                for (WorkAssignment workAssignment : assignmentList) {
                    cleanupWorkAsignment(workAssignment.getWorkassignmentGkey());
                }
            }
        }
    }

    /**
     * Test to exercise PreDispatch() method to see if the move gets
     * added to the database. This test needs more development.
     * 
     * 1) Create a list of WorkAssignments and validate the values using a test
     * written in java.
     * 
     * 2) Dispatch the list of work assignments.
     * 
     */
    public void manualTestFullDispatchForDrivingMoves() throws BizViolation {
        List<WorkAssignment> assignmentList = null;
        try {
            startHibernateWithUser(_userContext);
            // Create an input solve completion event to pass to PreDispatch().
            TestAgvSchedulerSolveCompletionEvent result = new TestAgvSchedulerSolveCompletionEvent();
            result.setControlActions(getPotentialParkingJobsList());
            try {
            	assignmentList = AgvTestUtils.preDispatch(result);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception in preDispatch.", e);
                fail(e.getMessage());
            }
            endHibernate();
            // 1) Basic assertions. The result should not have been altered.
            assertNotNull("Solve Completion Event should not be null", result);
            assertFalse("Solve Completion Event should have some jobs to preDispatch", result.getControlActions().isEmpty());
            for (IAhtControlAction action : result.getControlActions()) {
                assertTrue(action.isAssigned());
            }
            // 2) Call CheDispatch to pick the right che for the assignment.
            List<IAhtControlAction> controlActions = (List<IAhtControlAction>)result.getControlActions();
            runAndValidateCheDispatcher(controlActions.get(0).getWorker().getGkey(), assignmentList.get(0).getWorkassignmentGkey());
        } catch (Exception e) {
            fail("Agv Scheduler failed: " + e);
        } finally {
            // Cleanup work assigments at the end
            if (assignmentList != null) {
                for (WorkAssignment workAssignment : assignmentList) {
                    cleanupWorkAsignment(workAssignment.getWorkassignmentGkey());
                }
            }
        }
    }

    /**
     * Runs the AGV scheduler and validates that the moves look good in the database,
     * by reading them back. 
     * An end-to-end run of the test, with job step projections created.
     * 
     */
    public void manualTestJobStepProjectionCreationViaDefaultAgvScheduler() {
        try
        {
            loadSystemGroovys();
            resetTestData();

            // Blocks until the scheduler finishes or 120000 ms (2 minutes) pass. It needs
            // _agvPoolGkey, which resetTestData sets.
            ISolveStatusEvent statusEvent = runHybridAgvScheduler();

            endHibernate();

            assertTrue("Scheduler execution did not return a success status.", statusEvent.isSuccess());
            startHibernateAtYard1111();
            // Picks up every PENDING_DISPATCH assignment visible in this yard, not only those from
            // this run. An empty result lets the loop below pass without checking anything.
            List<WorkAssignment> pendingWorkAssignments = getPendingWorkAssignments();
            LOGGER.warn("Yard is " +  ContextHelper.getThreadYard().getYrdGkey());
            LOGGER.warn("Pending work assignments: " + pendingWorkAssignments);
            // Every pending work assignment should have job step projections.
            for (WorkAssignment wa: pendingWorkAssignments) {
                Serializable waGkey = wa.getWorkassignmentGkey();
                List<JobStepProjection> projections = JobStepProjection.findAllProjections(waGkey);
                assertTrue("No projections created for WorkAssignment: " + wa, ! projections.isEmpty());
            }
            endHibernate();
        } catch (Exception e) {
            fail("Agv Scheduler failed: " + e);
        }
    }
    

    /**
     * Test to exercise PreDispatch() method to see if the move gets added to the
     * database. This test needs more development.
     * 
     * Special case for a move taking a unit to a cantilever-type TZ. In this case,
     * validate that the preferred transfer location of the work instruction and
     * unit are both set.
     *
     * 1) Create a list of WorkAssignments and validate the values using a test written in java.
     * 
     * 2) Dispatch the list of work assignments.
     * 3) Read the database to see if the created work assignments really got created.
     * 
     */ 
    public void testPreDispatchForUnitMovesToCantileverTZs() throws BizViolation {
        List<WorkAssignment> assignmentList = null;
        try {
            // Must run before initializeAscBlocksFromSpreadsheet, which writes through the cached
            // _ascTestCase.
            prepareAndReturnBaseAscTestCase();
            IAscModel dbModel1 = initializeAscBlocksFromSpreadsheet(TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK1);
            IAscModel dbModel2 = initializeAscBlocksFromSpreadsheet(TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK2);
            
            ArrayList<IAscBlock> globalBlocks = new ArrayList<IAscBlock>();
            globalBlocks.addAll(dbModel1.getASCLayout().getBlocks());
            globalBlocks.addAll(dbModel2.getASCLayout().getBlocks());
            
            HashMap<String, Map<TZBlockAssociationEnum, AbstractBin>> ascBlocks = new HashMap<String, Map<TZBlockAssociationEnum, AbstractBin>>();
            List<AbstractBin> tzBlocks = new ArrayList<AbstractBin>();
            startHibernateAtYard1111();
            for (IAscBlock block : globalBlocks) {
                String blockName = block.getBlockName();
                LOGGER.debug("Block found: " + block + " which is a TZ? " + block.isTransferZone());
                AbstractBin blockBin = YardTestUtils.findStackBlock(blockName);
                LOGGER.debug("Bin " + blockBin + " found for Block: " + block + " which is a TZ? "
                        + block.isTransferZone());
                // Only blocks whose names do not start with "M" get the waterside move kinds set
                // on their stacks.
                if (!blockBin.getAbnName().startsWith("M")) {
                    setWatersideTransferZoneMoveKindsAllowed(blockBin);
                }
                // Block names may look like C01NV14, C01NV15 etc for containers,
                // or just "C01NV" for TZs. Default is to have TZs only.
                String key = blockName;
                if (!blockName.endsWith(TEST_NAME_FRAGMENT)) {
                    // Strips everything after the test name fragment so that all rows of one block
                    // share a key. For example, "C01NV14" gives indexOf("NV") = 3, plus length 2,
                    // so substring(0, 5) = "C01NV". A name already ending in "NV" is kept as is. A
                    // name without "NV" gives indexOf -1, so only its first character is kept.
                    key = blockName.substring(0, blockName.indexOf(TEST_NAME_FRAGMENT) + TEST_NAME_FRAGMENT.length());
                }
                // Get the pair of TP values for this block.
                Map<TZBlockAssociationEnum, AbstractBin> bins = ascBlocks.get(key);
                if (bins == null) {
                    bins = new HashMap<TZBlockAssociationEnum, AbstractBin>();
                    ascBlocks.put(key, bins);
                }
                // A transfer zone is stored under its own TZ association and a plain block under
                // NONE. A second block with the same key and association replaces the first.
                if (blockBin != null) {
                    if (block.isTransferZone()) {
                        TZBlockAssociationEnum associationEnum = block.getTzAssociation();
                        tzBlocks.add(blockBin);
                        bins.put(associationEnum, blockBin);
                    } else {
                        bins.put(TZBlockAssociationEnum.NONE, blockBin);
                    }
                } else {
                    LOGGER.error("No bin found for block: " + block);
                }
            }
            endHibernate();
            
            // For Cantilever container movess, we expect only these job steps.
            ArrayList<CheJobStepStateEnum> jobStepList = new ArrayList<CheJobStepStateEnum>();
            jobStepList.add(CheJobStepStateEnum.IDLE);
            jobStepList.add(CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
            jobStepList.add(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            jobStepList.add(CheJobStepStateEnum.TOROWTODROPCNTR);
            jobStepList.add(CheJobStepStateEnum.ATROWTODROPCNTR);
            
            startHibernateAtYard1111();
            Che agvChe = ControlTestUtils.initAhtChe(TEST_CAN_AGV_ID, CheKindEnum.AGV);
            assertNotNull("AgvChe is null.", agvChe);
            ArrayList<Che> agvList = new ArrayList<Che>();
            agvList.add(agvChe);

            // The last parameters are x, y location values of the agv.
            ControlTestUtils.layoutBlocks(ascBlocks, agvList, 10.0, 10.0);
            
            endHibernate();
            startHibernateAtYard1111();
            
            // Create an input solve completion event to pass to PreDispatch().
            TestAgvSchedulerSolveCompletionEvent result = new TestAgvSchedulerSolveCompletionEvent();
    
            IAhtWorker worker = AgvModelHelper.createAgvWorker(agvChe);
            Container ctr = Container.findOrCreateContainer(TEST_CAN_CTR_ID, "2200", DataSourceEnum.TESTING);
            // The thread data source applies to the unit and work instruction created after this
            // line. The container above was created as TESTING.
            ContextHelper.setThreadDataSource(DataSourceEnum.AUTOMATION);
            // The unit starts at the block 1 cell position, and the work instruction below moves
            // it to the block 2 position.
            UnitFacilityVisit ufv = getUnitManager().createYardBornUnit(ContextHelper.getThreadFacility(), ctr, CAN_BLOCK_1_CELL_POS, null);
            LocPosition wsAscTzPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), CAN_BLOCK_2_CELL_POS, null, EquipBasicLengthEnum.BASIC20, true);
            WorkInstruction wi = createTestWorkInstruction(ufv, WiMoveKindEnum.YardMove, wsAscTzPos);
            // Kept so the work instruction can be hydrated again in the later session.
            Serializable wiGkey = wi.getWiGkey();
            IAhtMove move = AgvModelHelper.createAgvMove(wi);
            
            // Control action of the cantilever dispatch type.
            IAhtControlAction controlAction = new AhtControlAction(worker, move, new AhtControlActionType("DispatchIdle" 
                    + AhtControlActionType.CANTILEVER));
            // Marked assigned before preDispatch, the same way the other helpers prepare their
            // actions.
            controlAction.markAssigned();
            List<IAhtControlAction> controlActions = new ArrayList<IAhtControlAction>();
        
            controlActions.add(controlAction);
            result.setControlActions(controlActions);
            
            // Call PreDispatch.
            try {
                assignmentList = AgvTestUtils.preDispatch(result);
            } catch (BizViolation inBizViolation) {
                fail(inBizViolation.getMessage());
            } catch (Exception e) {
                LOGGER.error("Exception in preDispatch.", e);
                fail(e.getMessage());
            }

            for (WorkAssignment wa : assignmentList) {
                wa.getWorkassignmentGkey();
                // Get job step projections for the driving and tiering operation
                Set<JobStepProjection> projections = wa.getWorkassignmentJobStepProjections();
                assertTrue("No Job step projections created", !projections.isEmpty());
                validateJobStepChecklist(jobStepList, projections);
            }
            
            endHibernate();
            
            // This is a cantilever move. Validate the preferred transfer location of the wi and ufv.
            startHibernateAtYard1111();
            // Re-read by gkey, because the instance from the earlier session is not used across
            // sessions.
            wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull("Preferred transfer location has not been set for WorkInstruction", wi.getWiPreferredTransferLocation());
            assertNotNull("Preferred transfer location has not been set for UnitFacilityVisit", wi.getWiUfv().getUfvPreferredTransferLocation());
            
            endHibernate();
            
            // 1) Basic assertions. The result should not have been altered.
            assertTrue(!assignmentList.isEmpty());
            
            endHibernate();
            
        } catch (Exception e) {
            LOGGER.error("Exception caught.", e);
            fail("Agv Scheduler failed.");
        } finally {
            // Cleanup work assigments at the end
            if (assignmentList != null) {
                for (WorkAssignment workAssignment : assignmentList) {
                    cleanupWorkAsignment(workAssignment.getWorkassignmentGkey());
                }
            }
        }
    }
   
    
    /**
     * Creates a PLANNED work instruction for the unit's yard visit, with its estimated move time
     * set to now.
     */
    private WorkInstruction createTestWorkInstruction(UnitFacilityVisit inUfv, 
            WiMoveKindEnum inMoveKindEnum, LocPosition inPosition) throws BizViolation {
        // The move to cantilever will be child of AGV_WQ2.
        WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("AGV_WQ2", WqTypeEnum.YARD);
        WorkInstruction wi = InventoryTestUtils.createWorkInstruction(
            inUfv.getUyvForYard(ContextHelper.getThreadYard()), wq, inMoveKindEnum, 
            WiMoveStageEnum.PLANNED, inPosition);
        wi.setEstimatedMoveTime(new Date());
        // Flushes so the new instruction is written out before its gkey is read and before later
        // queries in this session.
        _hibernateApi.flush();
        return wi;
    }

    /**
     * Allows VeslDisch, VeslLoad and YardMove on every ABM_STACK descendant of the block. It opens
     * and ends its own session, and a null descendant list is skipped.
     */
    private void setWatersideTransferZoneMoveKindsAllowed(AbstractBin inTzBlock) {
        startHibernateWithUser(_userContext);

        List<AbstractBin> tpoints = inTzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        if (tpoints != null) {
            for (AbstractBin tpoint : tpoints) {
                MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(tpoint);
                String moveKindsAllowedString = StackStatusUtils.getMoveKindAllowedString(new WiMoveKindEnum[]{
                    WiMoveKindEnum.VeslDisch, WiMoveKindEnum.VeslLoad, WiMoveKindEnum.YardMove});
                mka.setMovekindallowedMoveKinds(moveKindsAllowedString);
                _hibernateApi.update(mka);
                LOGGER.warn("Set MoveKindsAllowed for " + tpoint.getAbnName() 
                        + "/" + tpoint.getAbnNameAlt() + " to " + moveKindsAllowedString);
            }
        }
        endHibernate();
    }
    
    
    /**
     * Reloads problem solutions, workflow rule artifacts and job step configurations, in the same
     * order setUp uses.
     */
    private void loadSystemGroovys() {
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        resetWorkflowRulesArtifacts();

        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
    }   

    @SuppressWarnings("unchecked")
    private void resetTestData() throws BizViolation {
        startHibernateAtYard1111();

        _dataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);
        ChePool pool = _dataList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        
        endHibernate();
    }
    
    // For regular unit moves: builds the control actions for the snapshot's dispatch moves
    // and returns the first one, marked as assigned.
    private List<IAhtControlAction> getPotentialJobsList() throws BizViolation {
        
        // With no snapshot this returns an empty list. The callers' emptiness assertions then fail
        // the test.
        if (_snapshot == null) {
            return new ArrayList<IAhtControlAction>();
        }
        
        IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
        Collection<IAhtWorker> workers = new ArrayList<IAhtWorker>();
        for (IAhtWorker worker : agvWorkers) {
            workers.add(worker);
        }
        
        assertTrue("No workers available!", !workers.isEmpty());
        IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();
        Collection<IAhtMove> moves = new ArrayList<IAhtMove>();
        for (IAhtMove move : agvMoves) {
            // Only moves whose instruction type name key is "Dispatch" take part.
            if ("Dispatch".equals(move.getInstructionType().getNameKey())) {
                moves.add(move);
            }
        }
        assertTrue("No unit moves available!", !moves.isEmpty());
        
        ArrayList<IAhtControlAction> potentialJobs = new ArrayList<IAhtControlAction>();
        
        // The type of the control actions to be created can be anything.
        BasicAgvControlActionBuilder builder = new BasicAgvControlActionBuilder(_snapshot.getJobStepModels().getCollection());
        Collection<IAhtControlAction> controlActions = builder.buildControlActions(moves, workers, 
                new AhtControlActionType("DispatchIdle"));
        if (controlActions.isEmpty()) {
            fail("No potential unit jobs available.");
        }
        LOGGER.warn("Potential " + controlActions.size() + " jobs.");
        
        // Only one action is submitted: the first in the collection's iteration order.
        IAhtControlAction controlAction = (IAhtControlAction)controlActions.toArray()[0];
        // Attaches the job step model context found for this action by the configurator built in
        // setUp.
        controlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(controlAction));
        controlAction.markAssigned();
        potentialJobs.add(controlAction);
        return potentialJobs;
    }
    
    
    // For regular unit moves: builds the control actions for the snapshot's dispatch moves
    // and returns the first one, marked as assigned.
    private List<IAhtControlAction> getPotentialJobsListForCantileverTest() throws BizViolation {
        
        if (_snapshot == null) {
            return new ArrayList<IAhtControlAction>();
        }
        
        IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
        Collection<IAhtWorker> workers = new ArrayList<IAhtWorker>();
        for (IAhtWorker worker : agvWorkers) {
            workers.add(worker);
        }
        
        assertTrue("No workers available!", !workers.isEmpty());
        IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();
        Collection<IAhtMove> moves = new ArrayList<IAhtMove>();
        for (IAhtMove move : agvMoves) {
            if ("Dispatch".equals(move.getInstructionType().getNameKey())) {
                moves.add(move);
            }
        }
        assertTrue("No unit moves available!", !moves.isEmpty());
        
        ArrayList<IAhtControlAction> potentialJobs = new ArrayList<IAhtControlAction>();
        
        // The type of the control actions to be created can be anything.
        BasicAgvControlActionBuilder builder = new BasicAgvControlActionBuilder(_snapshot.getJobStepModels().getCollection());
        Collection<IAhtControlAction> controlActions = builder.buildControlActions(moves, workers, 
                new AhtControlActionType("DispatchIdle"));
        if (controlActions.isEmpty()) {
            fail("No potential unit jobs available.");
        }
        LOGGER.warn("Potential " + controlActions.size() + " jobs.");
        
        IAhtControlAction controlAction = (IAhtControlAction)controlActions.toArray()[0];
        controlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(controlAction));
        controlAction.markAssigned();
        potentialJobs.add(controlAction);
        return potentialJobs;
    }
    
    
    private ArrayList<IAhtControlAction> getPotentialParkingJobsList() throws BizViolation {
        if (_snapshot == null) {
            return new ArrayList<IAhtControlAction>();
        }
        
        IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
        Collection<IAhtWorker> workers = new ArrayList<IAhtWorker>();
        for (IAhtWorker worker : agvWorkers) {
            workers.add(worker);
        }
        assertTrue("No workers available!", !workers.isEmpty());
        // fail() throws, so the code below runs only with a non-null, non-empty set of special
        // moves.
        if (_specialAgvMoves == null || _specialAgvMoves.isEmpty()) {
            LOGGER.error("Special moves not available.");
            fail("Special moves not available.");
        }
        LOGGER.debug("Found " + _specialAgvMoves.size() + " parking moves.");
        Collection<IAhtMove> moves = new ArrayList<IAhtMove>();
        for (IAhtMove move : _specialAgvMoves) {
            // Keeps only the moves of the PARKING_AT_WATERSIDE_ASC instruction type.
            if (IAhtInstructionType.PARKING_AT_WATERSIDE_ASC.equals(move.getInstructionType().getNameKey())) {
                moves.add(move);
            }
        }
        assertTrue("No parking moves available!", !moves.isEmpty());
        
        ArrayList<IAhtControlAction> potentialJobs = new ArrayList<IAhtControlAction>();
        // Takes the worker at index 1, the second one, so the snapshot needs at least two workers.
        // The emptiness check above only proves there is one.
        IAhtWorker worker = agvWorkers.getByIndex(1);
        // The action is built from the first move of the filtered parking list above.
        IAhtMove move = moves.iterator().next();
        IAhtControlAction controlAction = new AhtControlAction(worker, move, new AhtControlActionType("Park"));
        IAhtJobStepModelContext context = _jobStepConfig.findJobStepModel(controlAction);
        LOGGER.warn("Setting ControlAction context: " + context);
        controlAction.setJobStepModelContext(context);
        LOGGER.warn("Adding a single ControlAction: " + controlAction + " to potential jobs.");
        controlAction.markAssigned();
        potentialJobs.add(controlAction);
        return potentialJobs;
    }
    
            
    /**
     * The order matters. POWs and special moves are read from the spreadsheet, the model is
     * persisted, and only then is it read back from the database. Database data (time, moves,
     * workers, zones) is merged into the snapshot built by the configuration library.
     */
    public AhtProblemSnapshot initializeModelFromExcelAndDb(AgvExcelFileReader inReader) throws Exception {
        inReader.readPOWs();
        _specialAgvMoves = inReader.readSpecialMoves();
        AgvTestUtils.persistAgvModelFromExcel();

        // First read in the model from the database, and use the
        // entity model to populate some fields of the  
        // AhtSnapshot read from the spreadsheet.
        AhtSnapshotReader snapshotReader = new AhtSnapshotReader(AgvTestUtils.getAgvChePool().getPoolGkey());
        IAhtModel model =  snapshotReader.readModelFromDatabase();
        // Now complete the model by copying some required fields.
        _snapshot = readAgvModelConfiguration();
        AgvTestUtils.getAgvChePool();
        // Copy the snapshot time signature and some relevant fields.
        _snapshot.setSnapshotTime(((AhtProblemSnapshot) model).getSnapshotTime());
        // The AhtMove (todolist) in the snapshot must have a corresponding move
        // kind entry in the snapshot.
        _snapshot.setMoves(model.getMoves());
        // Make sure we have at most 1 instance of a move kind in the model.
        for (IAhtMove move : _snapshot.getMoves()) {
            // Replaces each move's kind with the snapshot instance of the same name key. Moves
            // sharing a kind name then share one object.
            move.setMoveKind(_snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
        }
        _snapshot.setWorkers(model.getWorkers());
        _snapshot.setZones(model.getZones());
        for (IAhtZone zone : _snapshot.getZones()) {
          ((AhtZone) zone).setZoneType((ZoneType) _snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
        }

        // Clean up old control actions (work assignments) from the previous run.
        if (_snapshot.getControlActions() != null) {
            // Clears any control actions the configuration snapshot already holds, so the tests
            // start with none.
            _snapshot.getControlActions().clear();
        }

        LOGGER.debug("Snapshot has " + _snapshot.getWorkers().size() + " Workers.");
        LOGGER.debug("Snapshot has " + _snapshot.getMoves().size() + " Moves.");
        LOGGER.debug("Snapshot has " + _snapshot.getJobStepModels().size() + " JobStepModels.");
        return _snapshot;
    }
    
    
    /**
     * Reads velocities from the named ranges of the model spreadsheet. Row i of DriveOperations
     * matches row i of the SpeedCharacteristics matrix.
     */
    private void readAgvVelocities() throws BizViolation {
        ExcelHandler handler = ExcelHandler.open(AGV_MODEL_SPREADSHEET.getPath());

        CellRangeIterator opIter = handler.readRange("DriveOperations");
        CellRangeIterator  stgIter = handler.readRange("CarryStages");
        CellRangeIterator  valIter = handler.readRange("SpeedCharacteristics");
        int row = 0;
        Double[][] maneuverValues = valIter.createDoubleMatrix();
        stgIter.nextString().equalsIgnoreCase("empty");
        // This is part of the artificial parameterization. We must have atleast
        // one Empty state and one Laden state, as well as one Driving state and 1 Maneuvering state.
        while (opIter.hasNext()) {
            String opName = opIter.nextString();
            // The first operation starting with "Drive" wins. Column 0 is unladen and column 1 is
            // laden. For example, with operations "Maneuver", "DriveStraight", row 1 is used. If
            // no such row exists, both velocities stay -1.0.
            if (opName.startsWith("Drive")) {
                _agvUnladenVelocity = maneuverValues[row][0];
                _agvLadenVelocity = maneuverValues[row][1];
                break;
            }
            row++;
        }
    }
        
        
    /**
     * Builds the test yard scope from the yard file, then a system user context scoped to that
     * yard. startHibernateWithUser needs this context.
     */
    private void initiateUserContextForEuroMAX() throws BizViolation {
        YardTestScope yts = YardTestUtils.initYardTestScopeWithYardModel(AGV_YARD_ID, AGV_YARD_FILE);
        ArgoUserContextProvider contextProvider = (ArgoUserContextProvider)PortalApplicationContext.getBean("userContextProvider");
        _userContext = contextProvider.getSystemUserContextForScope(ScopeEnum.YARD, yts.getYrdGkey(), Roastery.getBeanFactory());
    }

    
    private ISolveStatusEvent runHybridAgvScheduler() {
       
        DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
        solveContext.setChePoolGkey(_agvPoolGkey);
        // Solver data files for this run go under build/testresults/opl.
        solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolverWaitForCompletion(
                getTestUserContextAtYrd1111(),
                ControlProblemTypeEnum.AHT_SCHEDULER.getId(), solveContext, 120000L);

        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        return solveStatusEvent;
    }

    /**
     * Passes only if the dispatcher returns a holder for the given CHE, and every holder for that
     * CHE carries the given work assignment in status UNKNOWN.
     */
    private void runAndValidateCheDispatcher(Serializable inAgvCheGkey, Serializable inWorkassignmentGkey) throws Exception {
        startHibernateWithUser(_userContext);
        ISolveStatusEvent solveStatusEvent = OptimizationTestUtils.runProblemSolver(_userContext,
                ControlProblemTypeEnum.CHE_DISPATCHER.getId(), new DefaultCheDispatchSolveContext(new TestCheDispatchConfigurationProvider()), 6 * 60 * 1000L);

        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }
        CheDispatchSolveCompletionEvent completionEvent = (CheDispatchSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
        CheDispatchDataHolderCollection cheDispatchDataHolderCollection = completionEvent.getCheDispatchDataHolderCollection();
        List<CheDispatchDataHolder> cheDispatchDataHolderList = cheDispatchDataHolderCollection.getCheDispatchDataHolderList();
        boolean foundTestAgv = false;
        for (CheDispatchDataHolder cheDispatchDataHolder : cheDispatchDataHolderList) {
            Serializable dispatchCheGkey = cheDispatchDataHolder.getCheGkey();
            // All holders are scanned; more than one holder for the same CHE is checked each time.
            if (inAgvCheGkey.equals(dispatchCheGkey)) {
                foundTestAgv = true;
                assertEquals(inAgvCheGkey, dispatchCheGkey);
                Serializable waGkey = (Serializable)cheDispatchDataHolder.getProperty("WORK_ASSIGNMENT_GKEY");
                WorkAssignment dispatchWorkAssignment = (WorkAssignment)HibernateApi.getInstance().get(WorkAssignment.class, waGkey);
                Serializable dispatchWorkassignmentGkey = dispatchWorkAssignment.getWorkassignmentGkey();
                assertEquals(inWorkassignmentGkey, dispatchWorkassignmentGkey);
                assertEquals(dispatchWorkAssignment.getWorkassignmentStatusEnum(), WaStatusEnum.UNKNOWN);
            }
        }
        if (!foundTestAgv) {
            fail("The Che to be dispatched not found in the list ");
        }
        endHibernate();
    }

    
    /**
     * Loads the assignment in its own session and cancels its dispatch as of now. It fails the
     * test unless the status ends up REJECTED.
     */
    private void cleanupWorkAsignment(Serializable inWorkassignmentGkey) throws BizViolation {

        startHibernateWithUser(_userContext);

        WorkAssignment workAssignment = (WorkAssignment)_persister.loadEntity(WorkAssignment.class.getSimpleName(),
                inWorkassignmentGkey);

        ControlDispatcherPea dispatcher = new ControlDispatcherPea();

        dispatcher.cancelDispatch(workAssignment, null, new Date());
        assertEquals(workAssignment.getWorkassignmentStatusEnum(), WaStatusEnum.REJECTED);
        endHibernate();
    }
    
    /**
     * Generates an Agv snapshot model using the AgvModelConfigurationReader extension library.
     */
    AhtProblemSnapshot readAgvModelConfiguration() throws BizViolation {
        Object readConfigurationLibrary = getAgvModelConfigurationReaderLibrary();
        LOGGER.warn("ReadConfigurationLibrary class: " + readConfigurationLibrary.getClass().getName());
        if (readConfigurationLibrary instanceof AbstractAgvModelConfigurationReader) {
            AhtProblemSnapshot snapshot = ((AbstractAgvModelConfigurationReader)readConfigurationLibrary).readAgvModelConfiguration();
            LOGGER.warn("Read snapshot with workers: " + snapshot.getWorkers().size() + " and moves: " + snapshot.getMoves().size());
            
            return snapshot;
        }
        return null;
    }
    
    /**
     * Needs a thread user context and returns null without one. It throws NO_ACTIVE_EXTENSION when
     * no library of that name is found.
     */
    private Object getAgvModelConfigurationReaderLibrary() throws BizViolation {
        @SuppressWarnings("unchecked")
        IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService =
                (IExtensionService)PortalApplicationContext.getBean("extensionService");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        UserContext userContext = ContextHelper.getThreadUserContext();
        if (userContext == null) {
            return null;
        }
        IExtension extension = extensionService.findLibraryByName(userContext, mc, READ_CONFIGURATION_LIBRARY);
        if (extension != null) {
            IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider)PortalApplicationContext.getBean("extensionClassProvider");
            return extensionClassProvider.getExtensionClassInstance(extension);
        } else {
            throw BizViolation.create(
                 YardPropertyKeys.NO_ACTIVE_EXTENSION, null, READ_CONFIGURATION_LIBRARY);
        }
    }

    /**
     * A state counts only if at least one of its projections has both a start and an end time.
     * States that are not in the list are ignored. All missing states are reported in one failure.
     * An empty list always passes.
     */
    private void validateJobStepChecklist(List<CheJobStepStateEnum> inJobStepList, 
            Collection<JobStepProjection> inProjections) {
        HashMap<CheJobStepStateEnum, Boolean> jobStepChecklist = new HashMap<CheJobStepStateEnum, Boolean>();
        
        for (JobStepProjection projection : inProjections) {
            if (projection.getStartTime() != null && projection.getEndTime() != null) {
                jobStepChecklist.put(projection.getJspJobStepState(), Boolean.TRUE);
            }
        }
        ArrayList<CheJobStepStateEnum> missingEstimates = new ArrayList<CheJobStepStateEnum>();
        for (CheJobStepStateEnum jobStep : inJobStepList) {
            if (!(jobStepChecklist.containsKey(jobStep))) {
                LOGGER.error("No JobStepProjection created for jobStep: " +jobStep);
                missingEstimates.add(jobStep);
            }
        }
        if (!missingEstimates.isEmpty()) {
            fail("Estimates are missing for the following JobSteps: " + missingEstimates);
        }
    }

    /**
     * Returns every work assignment in PENDING_DISPATCH status that the current session can see.
     */
    private List<WorkAssignment> getPendingWorkAssignments() {
        DomainQuery domainQuery = QueryUtils.createDomainQuery("WorkAssignment");
        domainQuery.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_STATUS_ENUM, WaStatusEnum.PENDING_DISPATCH));
        return HibernateApi.getInstance().findEntitiesByDomainQuery(domainQuery);
    }

    /**
     * Prefers the first work instruction of the assignment, and falls back to its drive
     * instruction when there are none.
     */
    private IJobStepModelInstruction getJobStepInstructionType(WorkAssignment inWa) {
        List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(inWa);
        if (!wiList.isEmpty()) {
            return wiList.get(0);
        }
        return getControlFinder().findDriveInstructionForWorkAssignment(inWa);
    }
    
    private BaseAscDataTestCase prepareAndReturnBaseAscTestCase() {
        // The instance is cached in a static field. Purging and setup therefore run once per class
        // loader, not once per test instance.
        if (_ascTestCase != null) {
            return _ascTestCase;
        }

        startHibernateAtYard1111();
        // The yard gkey is read inside the session and used after it ends.
        Serializable yardGkey = ContextHelper.getThreadYard().getYrdGkey();
        ControlTestUtils.purgeUnit("06NV000001");
        ControlTestUtils.purgeUnit("08NV000001");
        ControlTestUtils.purgeUnit(TEST_CAN_CTR_ID);
        ControlTestUtils.purgeChe(TEST_CAN_AGV_ID);
        endHibernate();
    
        BaseAscDataTestCase ascTestCase = new BaseAscDataTestCase("ASCDUMMY2");
        ascTestCase.setYardAndUserContext(yardGkey);
        AscTestUtils.setLogsMoreVerbose();

        // Ensure containers do not interfere with the scheduler in any way.
        try {
            // A purge failure is only logged, and setup continues.
            ascTestCase.purgeTestBlocks(TEST_NAME_FRAGMENT);
        } catch (Exception e) {
            LOGGER.error("Exception purging test data.", e);
        }
        _ascTestCase = ascTestCase;
        return _ascTestCase;
    }
    
    private IAscModel initializeAscBlocksFromSpreadsheet(String inFileName) throws Exception {
        // Before proceeding, remove any test block="NV" carries previously present in the
        // system that can potentially interfere with our tests.
        // The test blocks starting with "C" must handle all our test cases.
        try {
            startHibernateAtYard1111();
            // Runs on every call, so loading two spreadsheets purges all AGVs and the C01NV to
            // C12NV CHEs twice.
            ControlTestUtils.purgeAllAgvs();
            ControlTestUtils.purgeChes("C01NV", "C02NV", "C03NV");
            ControlTestUtils.purgeChes("C04NV", "C05NV", "C06NV");
            ControlTestUtils.purgeChes("C07NV", "C08NV", "C09NV");
            ControlTestUtils.purgeChes("C10NV", "C11NV", "C12NV");
            endHibernate();
        } catch (Exception e) {
            LOGGER.error("Error purging test blocks with name fragment: " + TEST_NAME_FRAGMENT, e);
        }

        // This reads the spreadsheet
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(inFileName);
        // This writes the imminent dispatch data to the database
        Serializable blockGkey = _ascTestCase.writeModelToDatabase(excelModel);
        // Also for making sure that each query arrives at the same moment of time, we read
        // the database after writing to it, to get the absolute most recent times.
        return _ascTestCase.readAscidModelFromDatabase(blockGkey);
    }

    
    private static final String AGV_YARD_FILE = new String("testdata/EuromaxYard/emax_all_blks_ig_eg_laid.nyd");
    private static final String AGV_YARD_ID = new String("STW24");
    private UserContext _userContext;
    // Model data
    private static final String AGV_MODEL_SPREADSHEET_NAME = "testdata/ilog/AGV_Scheduler/AGV_Data_Input.xlsm";
    private static final File AGV_MODEL_SPREADSHEET = new File(AGV_MODEL_SPREADSHEET_NAME);
    private static final String READ_CONFIGURATION_LIBRARY = "AgvModelConfigurationReader";
    /**
     * Static so the cached ASC test case survives across test instances.
     */
    private static BaseAscDataTestCase _ascTestCase = null;
    private static final String TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK1 = 
            "testdata/dtm/Disp_AscMultiBlockCantileverTZOnly_Block1.xlsx";
    private static final String TEST_SPREADSHEET_FOR_CANTILEVER_TEST_BLOCK2 = 
            "testdata/dtm/Disp_AscMultiBlockCantileverTZOnly_Block2.xlsx";
    private static final String CAN_BLOCK_1_CELL_POS = "M90242.1";
    private static final String CAN_BLOCK_2_CELL_POS = "M00302.1";
    private static final String TEST_NAME_FRAGMENT = "NV";
    
    private static final String TEST_CAN_AGV_ID = "AGVCAN2";
    private static final String TEST_CAN_CTR_ID = "CANU22000010";

    /**
     * -1.0 marks a velocity not yet read from the spreadsheet.
     */
    private Double _agvLadenVelocity  = -1.0;
    private Double _agvUnladenVelocity = -1.0;
    private IndexSet<IAhtMove> _specialAgvMoves = null;
    private ControlActionJobStepModelConfigurator _jobStepConfig = null;
    private AhtProblemSnapshot _snapshot = null;

    // Private fields for tests that execute AHT problem solver
    private Serializable _agvPoolGkey;
    private List<BasicInterBlockJobTestData> _dataList;
    private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestDataForAgvIntTest.xml";
    
    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger(AgvSchedulerToProjectionsSaTestSuite.class);

}
