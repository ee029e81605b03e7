/*
 * Integration test that builds a vessel-load scenario for one AGV pool, hand-dispatches two moves
 * to two AGVs, then runs the advanced AGV scheduler and checks how the stored work assignments
 * were reworked. setUp switches the yard model and loads job-step configurations. The test then
 * loads moves from XML, binds the pool to every point of work, creates drive times, staggers
 * estimated move times, places the two AGVs, pre-dispatches and solves, and finally queries the
 * WorkAssignment rows. The pool gkey and the two move lists are instance state filled by the test,
 * so the private helpers only work after that loading step. Each phase opens and closes its own
 * Hibernate session.
 */
package com.talbero.control.portal.optimization.agv.reassign;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvSnapshotReader;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.TestAgvSchedulerSolveCompletionEvent;
import com.talbero.control.business.api.IControlDispatcher;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.esb.teams.emulation.TeamsDriveTimeEmulationHelperEnhanced;
import com.talbero.control.integration.BaseTeamsEciEmulationTestCase;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAgvJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.model.AgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvControlAction;
import com.talbero.control.portal.optimization.agv.model.IAgvModel;
import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.model.IAgvWorker;
import com.talbero.control.portal.optimization.agv.model.IAgvZone;
import com.talbero.control.portal.optimization.agv.snapshot.AgvProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AgvZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AgvControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * AGV redispatch SA (Model) test suite
 * <p/>
 * Test Data provided in AgvRedispatchVesselLoadTestData.xml
 *
 */
public class AgvRedispatchSaTestSuite extends BaseTeamsEciEmulationTestCase {

    /**
     * Loads the solver's native libraries in the constructor, so they are present before any test
     * method reaches the scheduler solve.
     */
    public AgvRedispatchSaTestSuite(@NotNull String inS) {
        super(inS);
        CplexTestUtil.loadNeededLibraries();
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        // Runs after the base setUp and before the workflow-rule reset and the job-step
        // configuration load, so those later steps see the switched yard model.
        changeModelForYard1111(YARD_MODEL_CODE);

        resetWorkflowRulesArtifacts();

        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        // Turned on here and turned off again in tearDown, so verbose AGV logging does not stay on
        // after this suite.
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    @Override
    protected void tearDown() throws Exception {
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    public void testAgvRedispatch() throws InterruptedException, ExecutionException, TimeoutException, BizViolation {

        // Without ECI emulation the test returns early and counts as passed, not as failed.
        if(!isEciInitialized()) {
            LOGGER.debug("EciNotInitialized....skipping");
            return;
        }


        // The pool name is set before the XML test data is read.
        ControlTestUtils.setAgvChePoolName("AGVREDISPATCH");

        // initialize test data
        ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_REDISPATCH_LOAD_DATA_XML);
        // The load list drives the pool lookup and the move-time loop. The all-move list is used
        // only to give each move's point of work to the pool.
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        startHibernateAtYard1111();

        // The pool comes from the first load move's carry CHE, so the XML must yield at least one
        // load move; an empty list throws on get(0).
        ChePool pool = _loadList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        // assign agvPool to the POW of each move
        assignAgvPoolToPow();

        // Pool and point-of-work changes are closed in their own session before the drive times
        // are created in a fresh one.
        endHibernate();
        // add the drive times
        startHibernateAtYard1111();
        TeamsDriveTimeEmulationHelperEnhanced dteh = new TeamsDriveTimeEmulationHelperEnhanced();
        // Creates drive times for every AGV and work instruction of the pool, for the solver to
        // read later.
        dteh.createDriveTimesForAllAgvsAndWis(_agvPoolGkey);

        endHibernate();

        startHibernateAtYard1111();

        String qcTzName = null;
        String ascTzName = null;

        // Both transfer-zone names are read from the first move and re-read from later moves only
        // while either one is still null.
        for (Object aLoadList : _loadList) {
            BasicVesselLoadJobTestData moveTestData = (BasicVesselLoadJobTestData) aLoadList;
            if (qcTzName == null || ascTzName == null) {
                qcTzName = moveTestData.getLocSlotQcTz();
                ascTzName = moveTestData.getOriginTzPosition();
            }
            String unitId = moveTestData.getUnitId();
            WorkInstruction carryWi = moveTestData.getCarryWi();

            // TEST0000001 is due 10 seconds from now, TEST0000002 is due 15 minutes from now, and
            // any other unit is due now. This makes TEST0000001 the earlier of the two, which the
            // AGV02 receive check below depends on.
            Calendar calendar = Calendar.getInstance();
            if ("TEST0000001".equals(unitId)) {
                calendar.add(Calendar.SECOND, 10);
            } else if ("TEST0000002".equals(unitId)) {
                calendar.add(Calendar.MINUTE, 15);
            }
            carryWi.setEstimatedMoveTime(calendar.getTime());
        }

        Che agv01 = Che.findCheByShortName("AGV01", ContextHelper.getThreadYard());
        Che agv02 = Che.findCheByShortName("AGV02", ContextHelper.getThreadYard());

        // Both positions are resolved as 20-foot yard slots in the thread's yard, from the names
        // taken in the loop.
        LocPosition qcTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), qcTzName, null, EquipBasicLengthEnum.BASIC20);
        LocPosition ascTzPosiion = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), ascTzName, null, EquipBasicLengthEnum.BASIC20);

        // AGV01 starts at the QC transfer zone and AGV02 at the ASC transfer zone. The solver's
        // choices and the per-AGV checks below depend on this placement.
        agv01.setCheLastKnownLocPos(qcTzPosiion);

        agv02.setCheLastKnownLocPos(ascTzPosiion);

        endHibernate();

        // Creates two pending-dispatch work assignments before the scheduler runs, so the solve
        // starts from assignments that already exist.
        preDispatchBothMoves();

        ISolveStatusEvent solveStatusEvent = null;
        // Exceptions from the solve are only logged, and the assertNotNull below then fails if no
        // event came back. The fail() inside runAdvancedAgvScheduler raises an assertion error
        // rather than an Exception, so it is not caught here.
        try {
            solveStatusEvent = runAdvancedAgvScheduler();
        } catch (Exception e) {
            LOGGER.error("AgvScheduler will be completed, so far we are not failing the test: ", e);
        }

        assertNotNull(solveStatusEvent);

        // The completion event is cast to the AGV scheduler event, and the solve must return
        // exactly four control actions.
        Collection<IAgvControlAction> controlActions = ((IAgvSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent()).getControlActions();

        assertTrue("The size of control actions returned from solve completion event is not 4", controlActions.size() == 4);

        startHibernateAtYard1111();
        try {
            // Reads every work assignment in the thread's yard. These are the ones made by
            // pre-dispatch plus the ones the scheduler changed or added.
            DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
                    .addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_YARD, ContextHelper.getThreadYardKey()));
            List<WorkAssignment> workAssignments = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);

            // The expected four are worked out as one AGV02 receive still pending, one AGV01 park,
            // and two rejected assignments (1 + 1 + 2 = 4).
            assertTrue("The size of work assignemnts returned from pre-dispatch is not 4", workAssignments.size() == 4);

            int rejectedWAsCount = 0;
            int parkWAsCount = 0;
            for (WorkAssignment workAssignment : workAssignments) {

                // For AGV02 only ITV_RECEIVE assignments are checked. A pending one must carry
                // exactly one work instruction, for TEST0000001, and a rejected one adds to the
                // rejected count.
                if ("AGV02".equals(workAssignment.getWorkassignmentChe().getCheShortName()) &&
                        WaMovePurposeEnum.ITV_RECEIVE == workAssignment.getWorkassignmentMovePurposeEnum()) {
                    if (WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum()) {
                        List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(workAssignment);
                        assertNotNull("The work instructions for workAssignment[gkey=" + workAssignment.getWorkassignmentGkey() + "] are null",
                                workInstructions);

                        assertTrue("The size of work instructions for workAssignment[gkey=" + workAssignment.getWorkassignmentGkey() + "] is not 1",
                                workInstructions.size() == 1);

                        WorkInstruction workInstruction = workInstructions.get(0);
                        assertEquals("The work instruction primary equipment[unitId=" + workInstruction.getPrimaryEqId() + "] " +
                                "does not match 'TEST0000001' ", "TEST0000001", workInstruction.getPrimaryEqId());

                    } else if (WaStatusEnum.REJECTED == workAssignment.getWorkassignmentStatusEnum()) {
                        rejectedWAsCount++;
                    }
                } else if ("AGV01".equals(workAssignment.getWorkassignmentChe().getCheShortName())) {

                    if (WaStatusEnum.PENDING_DISPATCH == workAssignment.getWorkassignmentStatusEnum() &&
                            WaMovePurposeEnum.ITV_REPOSITION == workAssignment.getWorkassignmentMovePurposeEnum()) {
                        parkWAsCount++;
                    } else if (WaStatusEnum.REJECTED == workAssignment.getWorkassignmentStatusEnum()) {
                        rejectedWAsCount++;
                    }
                }
            }
            // The rejected count is shared by both AGVs, so two rejections on either AGV, or one
            // on each, all pass.
            assertTrue("The size of rejected work assignemnts is not 2", rejectedWAsCount == 2);
            assertTrue("The size of park work assignemnts is not 1", parkWAsCount == 1);
        } finally {
            endHibernate();
        }

    }

    /**
     * Gives every test move's point of work the pool as owner with dispatch mode A4, and does the
     * same for a YARD point of work found or created here. It must run inside an open session, and
     * _loadList must already be filled.
     */
    private void assignAgvPoolToPow() {
        ChePool agvPool = _loadList.get(0).getCarryChe().getChePool();
        for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
            PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }

        // add YARD POW owned by agvPool
        PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
        ascPow.updatePointofworkOwnerPool(agvPool);
        ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);


    }

    /**
     * Single-move version of preDispatchBothMoves. It returns the one pending work assignment, or
     * null after a BizViolation.
     */
    private WorkAssignment preDispatchFirstMove() {
        startHibernateAtYard1111();

        IAgvJobStepProjectionsProvider agvJobStepProjectionsProvider = (IAgvJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

        AgvProblemSnapshot snapshot = null;
        try {
            // Builds the snapshot from the configured Groovy reader, then swaps in the moves,
            // workers and zones read from the database for the pool.
            snapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(), READ_CONFIGURATION_LIBRARY_NAME, READ_CONFIGURATION_LIBRARY_FILE);

            AgvSnapshotReader _reader = new AgvSnapshotReader(_agvPoolGkey);
            IAgvModel modelData = _reader.readModelFromDatabase();

            // The session is closed here, so the relinking steps that follow work on objects
            // already in memory.
            endHibernate();

            snapshot.setSnapshotTime(modelData.getSnapshotTime());
            snapshot.setMoves(modelData.getMoves());
            // Each database move's kind is replaced by the configured move kind that has the same
            // name key.
            for (IAgvMove move : snapshot.getMoves()) {
                move.setMoveKind((IMoveKind) snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
            }

            snapshot.setWorkers(modelData.getWorkers());

            snapshot.setZones(modelData.getZones());
            for (IAgvZone zone : snapshot.getZones()) {
                ((AgvZone) zone).setZoneType((ZoneType) snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
            }

            // Clears any control actions the configuration put in, so only the hand-built action
            // reaches pre-dispatch.
            if (snapshot.getControlActions() != null)
                snapshot.getControlActions().clear();

            ControlActionJobStepModelConfigurator jobStepConfig = new ControlActionJobStepModelConfigurator(snapshot.getJobStepModels().getCollection());

            TestAgvSchedulerSolveCompletionEvent agvSolveCompletionEvent = new TestAgvSchedulerSolveCompletionEvent();

            startHibernateAtYard1111();

            IAgvJobStepPlanner jobStepPlanner = (IAgvJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
            jobStepPlanner.init(agvJobStepProjectionsProvider, snapshot);

            List<IAgvControlAction> controlActionsList = new ArrayList<IAgvControlAction>();

            IndexSet<IAgvWorker> agvWorkers = snapshot.getWorkers();
            IndexSet<IAgvMove> agvMoves = snapshot.getMoves();

            // Worker index 1 and move index 1 are chosen by position in the IndexSets, so which
            // AGV and which move are used depends on the reader's order.
            AgvControlAction agvControlAction = new AgvControlAction(agvWorkers.getByIndex(1),
                    agvMoves.getByIndex(1) , new AgvControlActionType("DispatchIdleSingle"));

            // The job-step model is looked up for this worker, move and action type before the
            // action is marked assigned.
            agvControlAction.setJobStepModelContext(jobStepConfig.findJobStepModel(agvControlAction));

            agvControlAction.markAssigned();

            controlActionsList.add(agvControlAction);

            // Records the move as the worker's next assigned move, so the worker state matches the
            // action handed to pre-dispatch.
            agvControlAction.getWorker().addNextAssignedMove(agvControlAction.getMove());

            agvSolveCompletionEvent.setControlActions(controlActionsList);

            IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");

            // Pre-dispatch turns the event's actions into work assignments. Exactly one is
            // expected, pending dispatch, on the CHE whose gkey is the worker's gkey.
            List<WorkAssignment> workAssignments = AgvTestUtils.preDispatch(agvSolveCompletionEvent);

            assertNotNull("The null workassignment list returned by predispatch", workAssignments);

            assertTrue("The size of workassignment list returned by predispatch is != 1", workAssignments.size() == 1);

            WorkAssignment workAssignment = workAssignments.get(0);

            assertTrue("The status of wa1 is not pending dispatch[waStatus=" + workAssignment.getWorkassignmentStatusEnum() + "]",
                    workAssignment.getWorkassignmentStatusEnum() == WaStatusEnum.PENDING_DISPATCH);

            Che che1 = (Che) HibernateApi.getInstance().get(Che.class, agvControlAction.getWorker().getGkey());

            assertTrue("The che for WA[cheName=" + workAssignment.getWorkassignmentChe().getCheShortName() + "] is different from intended che[name=" +
                    che1.getCheShortName() + "]",
                    workAssignment.getWorkassignmentChe().getCheGkey().equals(che1.getCheGkey()));

            endHibernate();

            return workAssignment;
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Eror while reading configuration");
            inBizViolation.printStackTrace();
        }
        return null;
    }


    /**
     * Like preDispatchFirstMove but with a second action (worker 2, move 2). It expects two
     * pending assignments and returns the second one, or null after a BizViolation.
     */
    private WorkAssignment preDispatchBothMoves() {
        startHibernateAtYard1111();

        IAgvJobStepProjectionsProvider agvJobStepProjectionsProvider = (IAgvJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

        AgvProblemSnapshot snapshot = null;
        try {
            snapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(), READ_CONFIGURATION_LIBRARY_NAME, READ_CONFIGURATION_LIBRARY_FILE);

            AgvSnapshotReader _reader = new AgvSnapshotReader(_agvPoolGkey);
            IAgvModel modelData = _reader.readModelFromDatabase();

            endHibernate();

            snapshot.setSnapshotTime(modelData.getSnapshotTime());
            snapshot.setMoves(modelData.getMoves());
            for (IAgvMove move : snapshot.getMoves()) {
                move.setMoveKind((IMoveKind) snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
            }

            snapshot.setWorkers(modelData.getWorkers());

            snapshot.setZones(modelData.getZones());
            for (IAgvZone zone : snapshot.getZones()) {
                ((AgvZone) zone).setZoneType((ZoneType) snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
            }

            if (snapshot.getControlActions() != null)
                snapshot.getControlActions().clear();

            ControlActionJobStepModelConfigurator jobStepConfig = new ControlActionJobStepModelConfigurator(snapshot.getJobStepModels().getCollection());

            TestAgvSchedulerSolveCompletionEvent agvSolveCompletionEvent = new TestAgvSchedulerSolveCompletionEvent();

            startHibernateAtYard1111();

            IAgvJobStepPlanner jobStepPlanner = (IAgvJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
            jobStepPlanner.init(agvJobStepProjectionsProvider, snapshot);

            List<IAgvControlAction> controlActionsList = new ArrayList<IAgvControlAction>();

            IndexSet<IAgvWorker> agvWorkers = snapshot.getWorkers();
            IndexSet<IAgvMove> agvMoves = snapshot.getMoves();

            AgvControlAction agvControlAction = new AgvControlAction(agvWorkers.getByIndex(1),
                    agvMoves.getByIndex(1), new AgvControlActionType("DispatchIdleSingle"));

            agvControlAction.setJobStepModelContext(jobStepConfig.findJobStepModel(agvControlAction));

            agvControlAction.markAssigned();

            controlActionsList.add(agvControlAction);

            agvControlAction.getWorker().addNextAssignedMove(agvControlAction.getMove());

            // The second action uses index 2 for both worker and move, paired with the first
            // action's index 1, so each worker gets a different move.
            AgvControlAction agvControlAction2 = new AgvControlAction(agvWorkers.getByIndex(2),
                    agvMoves.getByIndex(2), new AgvControlActionType("DispatchIdleSingle"));

            agvControlAction2.setJobStepModelContext(jobStepConfig.findJobStepModel(agvControlAction2));

            agvControlAction2.markAssigned();

            controlActionsList.add(agvControlAction2);

            agvControlAction2.getWorker().addNextAssignedMove(agvControlAction2.getMove());


            agvSolveCompletionEvent.setControlActions(controlActionsList);

            IControlDispatcher controlDispatcher = (IControlDispatcher) Roastery.getBean("controlDispatcher");

            List<WorkAssignment> workAssignments = AgvTestUtils.preDispatch(agvSolveCompletionEvent);

            assertNotNull("The null workassignment list returned by predispatch", workAssignments);

            // Assignment 0 is checked against the first action's worker and assignment 1 against
            // the second's, so the checks assume pre-dispatch returns assignments in action order.
            assertTrue("The size of workassignment list returned by predispatch is != 2", workAssignments.size() == 2);

            WorkAssignment workAssignment = workAssignments.get(0);

            assertTrue("The status of wa1 is not pending dispatch[waStatus=" + workAssignment.getWorkassignmentStatusEnum() + "]",
                    workAssignment.getWorkassignmentStatusEnum() == WaStatusEnum.PENDING_DISPATCH);

            Che che1 = (Che) HibernateApi.getInstance().get(Che.class, agvControlAction.getWorker().getGkey());

            assertTrue("The che for WA1[cheName=" + workAssignment.getWorkassignmentChe().getCheShortName() + "] is different from intended che[name=" +
                    che1.getCheShortName() + "]",
                    workAssignment.getWorkassignmentChe().getCheGkey().equals(che1.getCheGkey()));

            workAssignment = workAssignments.get(1);

            assertTrue("The status of wa2 is not pending dispatch[waStatus=" + workAssignment.getWorkassignmentStatusEnum() + "]",
                    workAssignment.getWorkassignmentStatusEnum() == WaStatusEnum.PENDING_DISPATCH);

            Che che2 = (Che) HibernateApi.getInstance().get(Che.class, agvControlAction2.getWorker().getGkey());

            assertTrue("The che for WA2[cheName=" + workAssignment.getWorkassignmentChe().getCheShortName() + "] is different from intended che[name=" +
                    che2.getCheShortName() + "]",
                    workAssignment.getWorkassignmentChe().getCheGkey().equals(che2.getCheGkey()));

            // Closes the session opened before the planner was set up. On the BizViolation path
            // this line is skipped.
            endHibernate();
            return workAssignment;
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Eror while reading configuration");
            inBizViolation.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the advanced scheduler for the pool under the yard-1111 test user context and fails the
     * test on a failure status. A null event would throw on isFailure().
     */
    private ISolveStatusEvent runAdvancedAgvScheduler() {

        ISolveStatusEvent solveStatusEvent = ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), _agvPoolGkey);

        if (solveStatusEvent.isFailure()) {
            fail("Problem solver returned with a failed status");
        }

        return solveStatusEvent;

    }

    /**
     * Library name and Groovy file path handed to the configuration reader in both pre-dispatch
     * helpers.
     */
    private final String READ_CONFIGURATION_LIBRARY_NAME = "AgvModelAdvancedConfigurationReader";
    private final static String READ_CONFIGURATION_LIBRARY_FILE =
            "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy";

    /**
     * Set in testAgvRedispatch from the first load move's pool, and read by the snapshot reader
     * and the scheduler run.
     */
    private Serializable _agvPoolGkey;

    //file name containing the vessel load move test data
    private static final String TEST_REDISPATCH_LOAD_DATA_XML =
            "testdata/integration/single/AgvRedispatchVesselLoadTestData.xml";

    /**
     * Filled from the XML provider in testAgvRedispatch. The empty lists here only hold until that
     * happens.
     */
    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();

    /**
     * Model code passed to changeModelForYard1111 in setUp.
     */
    private static final String YARD_MODEL_CODE = "45004D";
    private static final Logger LOGGER = Logger.getLogger(AgvRedispatchSaTestSuite.class);

}
