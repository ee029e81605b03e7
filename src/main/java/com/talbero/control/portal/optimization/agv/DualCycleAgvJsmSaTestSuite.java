/*
 * Tests AGV dual-cycle scheduling. Load and discharge vessel moves from two XML data files are
 * persisted, and their points of work are bound to the AGV pool in A4 dispatch mode. A problem
 * snapshot is then read through a Groovy library extension that setUp installs. populateSnapshot
 * fills that snapshot with job step models, zones, moves and workers from Spring beans, and the
 * tests act on the shared _snapshot field. Each test runs separate Hibernate sessions in turn: one
 * to persist test data, one to build the snapshot, and one to work with it.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.IAgvJobStepModelContextBuilder;
import com.talbero.control.business.agv.IAhtWorkerProvider;
import com.talbero.control.business.agv.IAhtZoneProvider;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.model.IAhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.util.AgvAssertionCollector;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This test suit is for the AGV jobstep projection and simulated annealing optimizer test cases for the Dual Cycling requirement.
 *
 */
public class DualCycleAgvJsmSaTestSuite extends BaseControlTestCase {

    /**
     * setUp switches the yard model again, to YARD_MODEL_CODE, before each test, so the tests run
     * against that model and not the one chosen here.
     */
    public DualCycleAgvJsmSaTestSuite(@NotNull final String inS) {
        super(inS);
        resetWorkflowRulesArtifacts();
        
        changeModelForYard1111("41005");
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    /**
     * The order matters: the extension installed last is the one getDualCycleConfigurationReader
     * later finds by name. Without it, that method throws a BizViolation with NO_ACTIVE_EXTENSION.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        changeModelForYard1111(YARD_MODEL_CODE);
        resetWorkflowRulesArtifacts();
        ControlTestUtils.loadSystemProvidedJobStepConfigurations();
        OptimizationTestUtils.loadSystemProvidedProblemSolutions();
        createAgvModelConfigurationCodeExtension();
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    /**
     * Verbose logging is switched off before the superclass tear-down, so the setting turned on in
     * setUp does not carry over into later tests.
     */
    @Override
    protected void tearDown() throws Exception {
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    /**
     * Each call builds a new advanced-scheduler provider with push rate disabled.
     * testAgvDualCycleMoves builds the same configuration inline instead of calling this.
     */
    @NotNull
    private IAgvConfigurationProvider getConfigurationProvider() {
        AgvTestConfigurationProvider configurationProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configurationProvider.setUsePushRate(false);
        return configurationProvider;
    }
    
    /**
     * Verifies the precedence between a carried discharge move and a load move sharing the same ASC, and that a load
     * action is only created for a dispatch filter that includes asynchronous dispatch.
     * @throws com.talbero.framework.util.BizViolation
     */
    public void testCyclingPrecedenceDeadlock() throws BizViolation {
        // 0. set up
        ControlTestUtils.setAhtPoolName("AGVDUALCYCLE");
        // Only the first two slots get data files, one load move and one discharge move. The other
        // six sources are passed as null.
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
                TEST_DUAL_CYCLE_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
                TEST_DUAL_CYCLE_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
                null,
                null,
                null,
                null,
                null,
                null);

        _dschList = testdataProvider.getVesselDischargeMoveList();
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();
        startHibernateAtYard1111();

        // The load's origin transfer-zone position is resolved to a yard bin. Its stack status is
        // then fetched or created and updated, and flushed so the change reaches the database
        // within this session.
        String ws1Name = _loadList.get(0).getOriginTzPosition();
        AbstractBin wsTp1 = ContextHelper.getThreadYard().getYrdBinModel().findDescendantBinFromInternalSlotString(ws1Name, null);
        StackStatus status = YardTestUtils.findOrCreateStackStatus(wsTp1);
        StackStatusUtils.updateRackStatus(status, true);
        HibernateApi.getInstance().flush();

        ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);

        _agvPoolGkey = pool.getPoolGkey();
        // The load's fetch CHE serves as the ASC. Its key is later set as the intended crane of
        // both moves at both drive stages, so that both moves share one crane.
        Serializable ascKey = _loadList.get(0).getFetchChe().getPrimaryKey();

        Che agv = _dschList.get(0).getCarryChe();
        Serializable agv1Key = agv.getPrimaryKey();
        Serializable loadWiKey = _loadList.get(0).getCarryWi().getPrimaryKey();
        Serializable dschWiKey = _dschList.get(0).getCarryWi().getPrimaryKey();

        // Make sure all POWs are set up to dispatch on A4.
        assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

        // Put the discharge EMT one second after the load EMT
        _dschList.get(0).getCarryWi().setEstimatedMoveTime(DateUtils.addSeconds(_loadList.get(0).getCarryWi().getWiEstimatedMoveTime(),1));

        // This session only persists the test data. The snapshot is read in a fresh session, so it
        // sees the pool, POW and estimated move time changes made above.
        endHibernate();

        startHibernateAtYard1111();
        IAgvModelConfigurationReader configurationReader = getDualCycleConfigurationReader();
        _agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

        _snapshot = configurationReader.readAgvModelConfiguration();
        _snapshot.setAgvPoolKey(_agvPoolGkey);
        // use advanced configuration
        _snapshot.setConfigurationProvider(getConfigurationProvider());
        populateSnapshot(_snapshot, configurationReader);
        endHibernate();
        // Any control actions the reader or populateSnapshot produced are dropped, so the only
        // actions in play are the ones this test creates.
        if (_snapshot.getControlActions() != null) {
            _snapshot.getControlActions().clear();
        }

        startHibernateAtYard1111();
        // get worker
        IAhtWorker agv1 = _snapshot.getWorkers().getByKey(agv1Key);
        // The worker is given a job step type as if it were already at the ship to drop a
        // container. This matches the carried discharge assigned to it below.
        agv1.setJobStepType(new AhtJobStepType("ATSHIPTODROPCNTR"));

        assertNotNull(agv1);

        // get moves
        IAhtMove load = _snapshot.getMoves().getByKey(loadWiKey);
        assertNotNull(load);
        IAhtMove dsch = _snapshot.getMoves().getByKey(dschWiKey);
        // The discharge is marked as carried, with asynchronous delivery, ASC work area active and
        // the AGV en route or arrived. This makes it an in-progress move that competes with the
        // load for the same ASC.
        AhtMoveStatus AHTAssignedMoveStatus = new AhtMoveStatus("Carried");
        dsch.setStatus(AHTAssignedMoveStatus);
        dsch.setAscWaActive(true);
        dsch.setAsynchDeliver(true);
        dsch.setAgvEnrouteOrArrivedAtAsc(true);

        assertNotNull(dsch);
        // Each move's single estimated crane time is copied to its other drive stage, so both
        // moves have a time at both stages. If L is the load time and D the discharge time, the
        // load then has L at both stages and the discharge has D at both.
        Date originalLoadEMT = load.getEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE);
        Date originalDschEMT = dsch.getEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE);
        load.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, originalLoadEMT);
        dsch.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, originalDschEMT);
        load.setIntendedCraneGkey(AhtDriveStage.RECEIVE_STAGE, ascKey);
        dsch.setIntendedCraneGkey(AhtDriveStage.DELIVER_STAGE, ascKey);

        // These assertions expect the load to precede the discharge at both stages, given the
        // one-second gap set earlier between their estimated move times.
        assertTrue(load.isPreceeding(dsch, AhtDriveStage.RECEIVE_STAGE));
        assertTrue(load.isPreceeding(dsch, AhtDriveStage.DELIVER_STAGE));
        // After this swap, both moves hold L at the receive stage and D at the deliver stage. The
        // times tie at each stage, and the assertions below expect the carried discharge to come
        // first in that case.
        load.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, originalDschEMT);
        dsch.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, originalLoadEMT);
        assertTrue(dsch.isPreceeding(load, AhtDriveStage.RECEIVE_STAGE));
        assertTrue(dsch.isPreceeding(load, AhtDriveStage.DELIVER_STAGE));

        // The discharge is queued as agv1's next assigned move before any action is created, so
        // action creation sees the worker already committed to it.
        agv1.addNextAssignedMove(dsch);

        // Create the load action with an inclusive dispatch filter
        List<String> dispatchFilter = Arrays.asList("Dispatch", "Asynchronous");
        // A filter listing "Asynchronous" must yield an action. Repeating the call with "Direct"
        // in its place must yield null.
        IAhtControlAction loadAction = _snapshot.createActionWithInclusiveFilter(agv1, load, dispatchFilter);
        assertNotNull(loadAction);

        dispatchFilter = Arrays.asList("Dispatch", "Direct");
        loadAction = _snapshot.createActionWithInclusiveFilter(agv1, load, dispatchFilter);
        assertNull(loadAction);

        endHibernate();
    }

    /**
     * Links two assignments of the same worker into a dual cycle and checks the job step planner's
     * forward and backward estimates for them. It also checks that the second cycle does not start
     * before the first completes.
     */
    public void testAgvDualCycleMoves() throws BizViolation {
        // 0. set up
        ControlTestUtils.setAhtPoolName("AGVDUALCYCLE");
        ContainerMoveTestDataProvider testdataProvider = new ContainerMoveTestDataProvider(
                TEST_DUAL_CYCLE_SCHEDULER_LOAD_DATA_ONE_MOVE_XML,
                TEST_DUAL_CYCLE_SCHEDULER_DSCH_DATA_ONE_MOVE_XML,
                null,
                null,
                null,
                null,
                null,
                null);

        _dschList = testdataProvider.getVesselDischargeMoveList();
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();
        startHibernateAtYard1111();

        ChePool pool = _allMoveList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);

        _agvPoolGkey = pool.getPoolGkey();

        // Make sure all POWs are set up to dispatch on A4.
        assignAgvPoolToPow(_allMoveList.get(0).getCarryChe().getChePool());

        endHibernate();

        startHibernateAtYard1111();
        IAgvModelConfigurationReader configurationReader = getDualCycleConfigurationReader();
        _agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

        _snapshot = configurationReader.readAgvModelConfiguration();
        _snapshot.setAgvPoolKey(_agvPoolGkey);

        // SettingUpConfiguration
        AgvTestConfigurationProvider configProvider = new AgvTestConfigurationProvider(AhtSchedulerTypeEnum.AGV_ADVANCED);
        configProvider.setUsePushRate(false);

        _snapshot.setConfigurationProvider(configProvider);

        populateSnapshot(_snapshot, configurationReader);

        if (_snapshot.getControlActions() != null) {
            _snapshot.getControlActions().clear();
        }

        endHibernate();

        // this is the initializiation of the job step model
        _jobStepConfig = new ControlActionJobStepModelConfigurator(_snapshot.getJobStepModels().getCollection());
        
        // The finally block closes the session even when an assertion fails. A BizViolation
        // becomes a test failure carrying its message.
        try {
        startHibernateAtYard1111();
        // The planner is bound to the projections provider and the snapshot before any estimate
        // call.
        IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
        jobStepPlanner.init(_agvJobStepProjectionsProvider, _snapshot);

        List<IAhtControlAction> assignments = new ArrayList<IAhtControlAction>();
        // Both assignments use worker index 3, first on move index 2, then on move index 3. These
        // indices depend on the order populateSnapshot adds moves and workers. Moves 2 and 3 are
        // treated below as the discharge and the load.
        IAhtControlAction assignment1 = getTestAssignment(3, 2, "DispatchIdleFirstCycle");
        assignments.add(assignment1);
        IAhtControlAction assignment2 = getTestAssignment(3, 3, "DispatchIdleSecondCycle");
        assignments.add(assignment2);

        IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();
        // Manually create cycling link
        AhtMove dischargeMove = (AhtMove)agvMoves.getByIndex(2);
        AhtMove loadMove = (AhtMove)agvMoves.getByIndex(3);

        // The cycle is linked both ways at both levels: each move records the other's key, and
        // each action points to the other as its related action.
        dischargeMove.addRelatedMoveKey(loadMove.getMoveGkey());
        loadMove.addRelatedMoveKey(dischargeMove.getMoveGkey());

        assignment1.setRelatedAction(assignment2);
        assignment2.setRelatedAction(assignment1);

        // Verify that the cycle setup is good
        final CodeTimer codeTimer = new CodeTimer(LOGGER);
        codeTimer.reportInterval("Before updating all estimates", true);
        jobStepPlanner.updateAllEstimates(assignments);
        codeTimer.reportInterval("Total time to update all estimates");

        assertNotNull("Null completion time returned for assignment1: " + assignment1.getWorker() + "-" + assignment1.getMove(), assignment1.getEstimatedCompletionTime());
        assertNotNull("Null start time returned for assignment2: "  + assignment2.getWorker() + "-" + assignment2.getMove(), assignment2.getEstimatedStartTime());

        // The backward chain starts from the first move's estimated crane time at the
        // empty-at-origin step. The last two request arguments are null. The call is expected to
        // write a planned arrival time onto the move for that step's drive stage.
        AhtJsmBackwardChainRequest backwardRequest = new AhtJsmBackwardChainRequest(assignment1.getMove(), assignment1.getMove().getEstimatedCraneMoveTime(), AhtJobStepTypeAdapter.EmptyAtOrig, null, null);
        Collection<AhtJsmBackwardChainRequest> requests = new ArrayList<AhtJsmBackwardChainRequest>(1);
        requests.add(backwardRequest);
        jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(requests);
        assertNotNull("Null planned time returned for move:" + backwardRequest.getAgvMove(), backwardRequest.getAgvMove().getPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage()));

        // Equal times pass. For example, a completion at 10:05:00 with a start at 10:05:00 passes,
        // but a start at 10:04:59 fails.
        assertTrue("The start time of the assignment 2[StartTime=" + assignment2.getEstimatedStartTime() + ", EndTime=" + assignment2.getEstimatedCompletionTime() +
                   "] is not later than the completion time of assignment 1 [StarTime=" + assignment1.getEstimatedStartTime() + ", EndTime=" + assignment1.getEstimatedCompletionTime() + "]",
                assignment2.getEstimatedStartTime().after(assignment1.getEstimatedCompletionTime()) ||
                        assignment2.getEstimatedStartTime().equals(assignment1.getEstimatedCompletionTime()));

        } catch(BizViolation bv) {
            fail(bv.getMessage());
        } finally {
            endHibernate();
        }

    }


    /**
     * Convenience method to populate for not cloning tests.
     *
     * @param inSnapshot       Snapshot being populated.
     * @param inConfigurationReader Configuration reader.
     */
    private void populateSnapshot(AhtProblemSnapshot inSnapshot, IAgvModelConfigurationReader inConfigurationReader) throws BizViolation {
        // The order of the additions sets the indices that getTestAssignment uses. Per zone,
        // parking moves come first, followed by queue moves. Deferral workers come before the
        // provider's workers.
        IAhtModel agvModel = inSnapshot.getModel();

        inSnapshot.getJobStepModels().addAll(getJsmBuilder().buildRegisteredJobStepModelContexts(agvModel));
        inSnapshot.getZones().addAll(getZoneProvider().provideAgvZones(agvModel));
        
        List<IAhtMove> result = new ArrayList<IAhtMove>();
        List<IAhtMove> moves = new ArrayList<IAhtMove>();
        for(IAhtZone zone : agvModel.getZones()) {
            result.addAll(zone.createAgvParkingMoves(agvModel.getParkingTypes().getCollection()));
            for(IAhtZoneQueue queue : zone.getAgvZoneQueueMap().values()) {
                for(IAhtMove move : queue.getMoveQueue()) {
                    // A move found in several zone queues is added only once. Duplicates are
                    // detected with equals through contains.
                    if(!moves.contains(move)) {
                        moves.add(move);
                    }
                }
            }
        }
        // Queue moves are appended after the parking moves of every zone, not interleaved zone by
        // zone.
        result.addAll(moves);
        inSnapshot.getMoves().addAll(result);

        List<IAhtWorker> workers = new ArrayList<IAhtWorker>();
        for(IAhtZone zone : agvModel.getZones()) {
            // Deferral workers are created per zone from the model's deferral types, before the
            // regular AGV workers are appended.
            workers.addAll(zone.createAgvDeferralWorkers(agvModel.getDeferralTypes().getCollection()));
        }
        workers.addAll(getWorkerProvider().provideAgvWorkers(agvModel));
        inSnapshot.getWorkers().addAll(workers);

    }

    /**
     * Installs a custom AGV model configuration code extension. Operates in the context of a Groovy library.
     */
    private void createAgvModelConfigurationCodeExtension(){
        // The Groovy source is read from the test data file and logged at debug level. It is then
        // registered as a global-scope library under the name that getDualCycleConfigurationReader
        // looks up.
        final UserContext userContext = getTestUserContext();

        final String groovy = TestFileUtils.getFileContentsAsString(READ_CONFIGURATION_LIBRARY_FILE);
        LOGGER.debug(groovy);

        ExtensionTestUtils.createOrUpdateExtension(userContext,
                "LIBRARY", //type
                ExtensionLanguageEnum.GROOVY,
                AGV_DUALCYCLE_MODEL_CONFIGURATION_READER, //id
                groovy, //technicalString
                ScopeCoordinates.GLOBAL_SCOPE);
    }



    /**
     * Must run inside an open Hibernate session, since it changes persisted POWs. A POW shared by
     * several moves is simply set to the same pool and mode again.
     */
    private void assignAgvPoolToPow(ChePool inAgvPool) {
        for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
            // Each move's POW is reached through its carry work instruction's work queue, via the
            // work shift.
            PointOfWork pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();

            pow.setPointofworkOwnerPool(inAgvPool);

            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }

        // Set up POW YARD for ASC moves.
        PointOfWork ascPow = ControlTestUtils.findOrCreatePow("YARD", null);
        ascPow.updatePointofworkOwnerPool(inAgvPool);
        ascPow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
    }

    /**
     * Looks up the dual-cycle library by name for the thread's user context and instantiates its
     * class. It returns null when there is no user context or when the instance does not implement
     * the reader interface. It throws a BizViolation when no library with that name exists.
     */
    private IAgvModelConfigurationReader getDualCycleConfigurationReader() throws BizViolation {
        // The bean is cast to the generic extension service type without a type check.
        IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse>) PortalApplicationContext.getBean("extensionService");

        final MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        UserContext userContext = ContextHelper.getThreadUserContext();
        if (userContext == null)
            return null;

        IExtension extension = extensionService.findLibraryByName(userContext, mc, AGV_DUALCYCLE_MODEL_CONFIGURATION_READER);
        Object extensionClassInstance = null;
        if (extension != null) {
            IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");

            extensionClassInstance = extensionClassProvider.getExtensionClassInstance(extension);

            if (extensionClassInstance instanceof IAgvModelConfigurationReader) {

                return (IAgvModelConfigurationReader) extensionClassInstance;
            }
        } else {
            throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, AGV_DUALCYCLE_MODEL_CONFIGURATION_READER);
        }

        return null;
    }

    /**
     * The provider beans are looked up again on each call, not cached in fields.
     */
    private IAhtZoneProvider getZoneProvider() {
        return (IAhtZoneProvider) Roastery.getBean("agvZoneProvider");
    }

    private IAhtWorkerProvider getWorkerProvider() {
        return (IAhtWorkerProvider) Roastery.getBean("agvWorkerProvider");
    }

    private IAgvJobStepModelContextBuilder getJsmBuilder() {
        return (IAgvJobStepModelContextBuilder) Roastery.getBean("agvJobStepModelContextBuilder");
    }

    /**
     * Builds an action for the worker and move at the given snapshot indices, with the given
     * action type name. It needs _snapshot populated and _jobStepConfig set. It then attaches the
     * job step model the configurator finds for that action.
     */
    private IAhtControlAction getTestAssignment(int inTestWorkerIndex, int inTestMoveIndex, String inControlActionType) {
        IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
        IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();

        AhtControlAction agvControlAction = new AhtControlAction(
                agvWorkers.getByIndex(inTestWorkerIndex),
                agvMoves.getByIndex(inTestMoveIndex),
                new AhtControlActionType(inControlActionType));

        agvControlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(agvControlAction));

        return agvControlAction;
    }

    /**
     * The lists start empty, and each test replaces them with the moves loaded from its data
     * provider.
     */
    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
    private List<BasicVesselDschOnAgvJobTestData> _dschList = new ArrayList<BasicVesselDschOnAgvJobTestData>();
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
    /**
     * The two test data files each hold one move: one discharge and one load.
     */
    private static final String TEST_DUAL_CYCLE_SCHEDULER_DSCH_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvDualCycleSchedulerVesselTestData_oneDschMove.xml";
    private static final String TEST_DUAL_CYCLE_SCHEDULER_LOAD_DATA_ONE_MOVE_XML = "testdata/agvdata/dualcycle/AgvDualCycleSchedulerVesselTestData_oneLoadMove.xml";
    /**
     * Serves both as the extension id when the library is installed and as the name used to look
     * it up.
     */
    private static final String AGV_DUALCYCLE_MODEL_CONFIGURATION_READER = "AgvDualCycleModelConfigurationReader";
    private static final String READ_CONFIGURATION_LIBRARY_FILE = "testdata/groovy/agv/dualcycle/AgvDualCycleModelConfigurationReader.groovy";
    public static final String CONFIG_PROVIDER = "extension/system/agv/advanced/AgvSchedulerAdvancedConfigProvider.groovy";
    /**
     * Pool key of the first move's carry CHE. It is copied into the snapshot as its AGV pool key.
     */
    private Serializable _agvPoolGkey;

    
    /**
     * Yard model applied in setUp before every test.
     */
    private static final String YARD_MODEL_CODE = "45003DuCJ";

    /**
     * Shared between each test and getTestAssignment. It is rebuilt by every test.
     */
    private AhtProblemSnapshot _snapshot = null;

    /**
     * Set only in testAgvDualCycleMoves. getTestAssignment needs it before being called.
     */
    private ControlActionJobStepModelConfigurator _jobStepConfig;

    private IAhtJobStepProjectionsProvider _agvJobStepProjectionsProvider;
    private AgvAssertionCollector _assertionCollector = new AgvAssertionCollector();

    /**
     * Used for the Groovy debug output and by the code timer in testAgvDualCycleMoves.
     */
    private static final Logger LOGGER = Logger.getLogger(DualCycleAgvJsmSaTestSuite.class);


}
