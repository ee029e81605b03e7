/*
 * Builds a twin-aware AGV planning problem and checks the job step planner's estimates on it.
 * setUp reads twin vessel load data from XML and seeds the yard across several short Hibernate
 * sessions. It then publishes a Groovy library extension that returns a configured
 * AhtProblemSnapshot, and copies into that snapshot the moves, workers, zones and snapshot time
 * that AhtSnapshotReader reads from the database. The test pairs control actions per worker as
 * first and second twin, runs forward estimates and a backward chain request, and asserts on the
 * times written back. Fields filled in setUp (_snapshot, _jobStepConfig,
 * _agvJobStepProjectionsProvider) are what the test reads, so setUp's order of steps must hold.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockTwinJobTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.provider.TwinCntrMoveDataProvider;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtJobStep;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.handler.IExtensionContext;
import com.talbero.extension.handler.IExtensionResponse;
import com.talbero.extension.invocation.dynamiccode.IExtension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.extension.portal.IExtensionService;
import com.talbero.external.framework.EExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.ExtensionLanguageEnum;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.test.TestFileUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.yard.YardPropertyKeys;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TwinAgvJsmAPISaTestSuite extends BaseControlTestCase {

    /**
     * Besides the base setup, this resets workflow rules artifacts and raises this class's logger
     * to INFO, so INFO messages from LOGGER, such as the library source in
     * createLibraryCodeExtension, are written.
     */
    public TwinAgvJsmAPISaTestSuite(String inS) {
        super(inS);
        resetWorkflowRulesArtifacts();
        org.apache.log4j.Logger.getLogger(TwinAgvJsmAPISaTestSuite.class).setLevel(Level.INFO);
    }

    /**
     * Order matters here: readXmlData fills the lists that initTestData seeds from, and the
     * library must be published before readAgvModelConfiguration looks it up by name, or the
     * lookup throws a BizViolation. The session started below stays open through the database read
     * and is closed after it.
     */
    protected void setUp() throws Exception {
        super.setUp();
        //Seed test data
        readXmlData();
        initTestData();
        startHibernateAtYard1111();
        // Fetched once here and handed to the planner's init in each test.
        _agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");

        //AGV SNAPSHOT PREPARATION
        ControlTestUtils.setAhtPoolName("AGVTWINJSM");

        //Publish library and generate source with Agv twin configuration
        createLibraryCodeExtension();

        //_snapshot is being filled with object model representing AGV twins
        AhtProblemSnapshot agvSnapshot = readAgvModelConfiguration();


        //Normal AGV test data from database
        _reader = new AhtSnapshotReader(_agvPoolGkey);
        // The reader is keyed on the AGV pool gkey that initTestData stored, so it reads the
        // moves, workers and zones of the seeded pool.
        IAhtModel agvSnapshotFromDb = _reader.readModelFromDatabase();
        endHibernate();

        // The configured snapshot takes its time from the database read, so the snapshot and the
        // moves copied next share one reference time.
        agvSnapshot.setSnapshotTime(((AhtProblemSnapshot) agvSnapshotFromDb).getSnapshotTime());

        //Porting moves from the snapshot read from database
        agvSnapshot.setMoves(agvSnapshotFromDb.getMoves());

        // Each copied move has its kind replaced by the kind with the same name key from the
        // configured snapshot, so moves refer to the library's move kinds rather than the ones
        // built by the database reader.
        for (IAhtMove move : agvSnapshot.getMoves()) {
            move.setMoveKind(agvSnapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
        }

        agvSnapshot.setWorkers(agvSnapshotFromDb.getWorkers());
        agvSnapshot.setZones(agvSnapshotFromDb.getZones());
        // Zones get the same treatment for their zone types; the cast to AhtZone is needed because
        // the setter is on the concrete class.
        for (IAhtZone zone : agvSnapshot.getZones()) {
            ((AhtZone) zone).setZoneType((ZoneType) agvSnapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
        }

        // Any control actions from the configuration are dropped so the test builds its own; the
        // null check covers a configuration that leaves the collection unset.
        if (agvSnapshot.getControlActions() != null) {
            agvSnapshot.getControlActions().clear();
        }

        _snapshot = agvSnapshot;
        // The configurator is built from the configured snapshot's job step models;
        // getTestAssignment uses it to attach a job step model to each control action.
        _jobStepConfig = new ControlActionJobStepModelConfigurator(_snapshot.getJobStepModels().getCollection());
    }


    protected void tearDown() throws Exception {
        super.tearDown();
    }

    @SuppressWarnings("unchecked")
    private void readXmlData() {

        // The loaded items go into both lists: _twinLoadList drives load-specific seeding, and
        // _allTwinMoveList is the combined list used for CHE names, gkeys, units and point-of-work
        // setup. The non-empty assertion matters because later steps read element 0.
        _twinLoadList.addAll(TwinCntrMoveDataProvider.getVesselTwinLoadTestData(TEST_TWIN_LOAD_DATA_XML).values());
        assertTrue("The load list is empty", !_twinLoadList.isEmpty());
        _allTwinMoveList.addAll(_twinLoadList);
    }

    /**
     * Tests only set up data
     *
     * @throws BizViolation
     */
    @SuppressWarnings({"ConstantConditions", "ConstantConditions"})
    private void initTestData() throws BizViolation {
        // The first session purges moves, history and the yard path model and is ended before
        // seeding, so the seeding session starts from the purged state.
        startHibernateAtYard1111();
        YardBinModel binModel = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        YardTestUtils.purgeYardPathModel(binModel);
        endHibernate();
        startHibernateAtYard1111();

        // populateSeedData only gathers CHE names, ASC blocks and QCs into the creator; the data
        // itself is made by resetTestData further down.
        _testDataCreator = populateSeedData();
        // A vessel class with a bin model is set up once per distinct destination carrier visit
        // id; blank ids are skipped and _cvIds stops a repeated id from being set up twice. Each
        // new one is flushed straight away.
        for (BasicVesselTwinLoadJobTestData basicVesselTwinLoadJobTestData : _twinLoadList) {
            String cvId = basicVesselTwinLoadJobTestData.getDest1CvId();
            if (!StringUtils.isBlank(cvId)) {
                if (!_cvIds.contains(cvId)) {
                    _cvIds.add(cvId);
                    ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                    _hibernateApi.flush();
                }
            }
        }

        // Same as above for the origin carrier visits of discharge items.
        for (BasicVesselTwinDschJobTestData basicVesselTwinDschJobTestData : _twinDischargeList) {
            String cvId = basicVesselTwinDschJobTestData.getOrigin1CvId();
            if (!StringUtils.isBlank(cvId)) {
                if (!_cvIds.contains(cvId)) {
                    _cvIds.add(cvId);
                    ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                    _hibernateApi.flush();
                }
            }
        }

        // After the creator builds the seed data, its CHE name-to-gkey map is copied onto each
        // move's CHE slots before the session is closed.
        _testDataCreator.resetTestData();
        populateCheGkeysIfNeeded(_testDataCreator.getCheNameGkeyMap());
        endHibernate();                             // remove all objects from session
        // Units are initialised in a fresh session, after the CHE gkeys have been set on the move
        // data.
        startHibernateAtYard1111();
        for (BaseTwinCntrMoveTestData moveData : _allTwinMoveList) {
            moveData.initUnits();
        }
        endHibernate();
        startHibernateAtYard1111();

        // The yard layout with bollards is done in its own session before the pool and
        // point-of-work setup.
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();
        startHibernateAtYard1111();

        // The pool of the first load item's carry CHE is taken as the AGV pool; its gkey is what
        // setUp passes to AhtSnapshotReader.
        ChePool cp = _twinLoadList.get(0).getCarryChe().getChePool();
        assertNotNull(cp);
        _agvPoolGkey = cp.getPoolGkey();
        assignAgvPoolToPow();

        // ASC moves are deleted before the session ends, so the AGV snapshot is read without them.
        IAscMoveManager moveManager = AscTestUtils.getAscMoveManager();
        moveManager.deleteMoves();
        endHibernate();
    }

    /**
     * Gathers what the creator needs from the test data: every carry CHE name, the ASC block and
     * transfer zone of each twin leg with its CHE, and the QC with its transfer point. Each list
     * is checked with contains before adding, so repeats collapse to one entry by equals; for
     * example two load items sharing a first origin block, transfer zone and fetch CHE give a
     * single AscBlockData.
     */
    private TestDataCreator populateSeedData() {

        TestDataCreator creator = new TestDataCreator();
        for (BaseTwinCntrMoveTestData baseTwinCntrMoveTestData : _allTwinMoveList) {

            if (!creator.getAgvCheNames().contains(baseTwinCntrMoveTestData.getCarryCheName())) {
                creator.getAgvCheNames().add(baseTwinCntrMoveTestData.getCarryCheName());
            }
        }

        for (BasicVesselTwinLoadJobTestData basicVesselTwinLoadJobTestData : _twinLoadList) {

            // A twin load has two origins, so both the first and the second origin block are
            // registered, each with its own fetch CHE.
            AscBlockData ascBlockData = new AscBlockData(basicVesselTwinLoadJobTestData.getOrigin1AscBlockName(), basicVesselTwinLoadJobTestData.getOrigin1AscBlockTzName(), null, basicVesselTwinLoadJobTestData.getFetchChe1Name());
            if (!creator.getAscBlocks().contains(ascBlockData)) {
                creator.getAscBlocks().add(ascBlockData);
            }

            ascBlockData = new AscBlockData(basicVesselTwinLoadJobTestData.getOrigin2AscBlockName(), basicVesselTwinLoadJobTestData.getOrigin2AscBlockTzName(), null, basicVesselTwinLoadJobTestData.getFetchChe2Name());
            if (!creator.getAscBlocks().contains(ascBlockData)) {
                creator.getAscBlocks().add(ascBlockData);
            }

            // Both containers of a twin load must be put by the same QC, since only the first put
            // CHE and the first destination QC transfer point make the QcData entry.
            assertTrue("The put ches, that is QC, for twin load are different. First put che name [" +  basicVesselTwinLoadJobTestData.getPutChe1Name() + "] Second put che name ["
                    + basicVesselTwinLoadJobTestData.getPutChe2Name() + "]",basicVesselTwinLoadJobTestData.getPutChe1Name().equals(basicVesselTwinLoadJobTestData.getPutChe2Name()));
            QcData qcData = new QcData(basicVesselTwinLoadJobTestData.getPutChe1Name(), basicVesselTwinLoadJobTestData.getDest1QcTp());
            if (!creator.getQcData().contains(qcData)) {
                creator.getQcData().add(qcData);
            }
        }

        for (BasicVesselTwinDschJobTestData basicVesselTwinDschJobTestData : _twinDischargeList) {

            // Mirror of the load rule: both containers of a twin discharge must be fetched by the
            // same QC, and the QcData uses the first fetch CHE and first origin QC transfer point.
            assertTrue("The fetch ches, that is QC, for twin discharge are different. First fetch che name [" +  basicVesselTwinDschJobTestData.getFetchChe1Name() + "] Second fetch che name ["
                    + basicVesselTwinDschJobTestData.getFetchChe2Name() + "]",basicVesselTwinDschJobTestData.getFetchChe1Name().equals(basicVesselTwinDschJobTestData.getFetchChe2Name()));
            QcData qcData = new QcData(basicVesselTwinDschJobTestData.getFetchChe1Name(), basicVesselTwinDschJobTestData.getOrigin1QcTp());
            if (!creator.getQcData().contains(qcData)) {
                creator.getQcData().add(qcData);
            }

            // A twin discharge has two destinations, so both destination blocks are registered,
            // each with its own put CHE.
            AscBlockData ascBlockData = new AscBlockData(basicVesselTwinDschJobTestData.getDest1AscBlockName(), basicVesselTwinDschJobTestData.getDest1AscBlockTzName(), null, basicVesselTwinDschJobTestData.getPutChe1Name());
            if (!creator.getAscBlocks().contains(ascBlockData)) {
                creator.getAscBlocks().add(ascBlockData);
            }

            ascBlockData = new AscBlockData(basicVesselTwinDschJobTestData.getDest2AscBlockName(), basicVesselTwinDschJobTestData.getDest2AscBlockTzName(), null, basicVesselTwinDschJobTestData.getPutChe2Name());
            if (!creator.getAscBlocks().contains(ascBlockData)) {
                creator.getAscBlocks().add(ascBlockData);
            }
        }
        return creator;
    }

    @SuppressWarnings("ConstantConditions")
    private void populateCheGkeysIfNeeded(Map<String, Serializable> inCheNameGkeyMap) {
        for (BaseTwinCntrMoveTestData moveTestData : _allTwinMoveList) {
            if (!StringUtils.isBlank(moveTestData.getFetchChe1Name())) {
                moveTestData.setFetchChe1Gkey(inCheNameGkeyMap.get(moveTestData.getFetchChe1Name()));
            }

            if (!StringUtils.isBlank(moveTestData.getFetchChe2Name())) {
                moveTestData.setFetchChe2Gkey(inCheNameGkeyMap.get(moveTestData.getFetchChe2Name()));
            }
            moveTestData.setCarryCheGkey(inCheNameGkeyMap.get(moveTestData.getCarryCheName()));

            if (!StringUtils.isBlank(moveTestData.getPutChe1Name())) {
                moveTestData.setPutChe1Gkey(inCheNameGkeyMap.get(moveTestData.getPutChe1Name()));
            }

            if (!StringUtils.isBlank(moveTestData.getPutChe2Name())) {
                moveTestData.setPutChe2Gkey(inCheNameGkeyMap.get(moveTestData.getPutChe2Name()));
            }
        }
    }



    /**
     * For both work instructions of every twin move, the point of work reached through the work
     * queue's work shift gets the AGV pool as owner and the A4 dispatch mode. The pool is taken
     * the same way as in initTestData, from the first load item's carry CHE.
     */
    private void assignAgvPoolToPow() {

        ChePool agvPool = _twinLoadList.get(0).getCarryChe().getChePool();
        for (BaseTwinCntrMoveTestData baseTwinCntrMoveTestData : _allTwinMoveList) {

            PointOfWork pow = baseTwinCntrMoveTestData.getCarryWi1().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);

            pow = baseTwinCntrMoveTestData.getCarryWi2().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
    }


    /**
     * Needs the snapshot and projections provider from setUp; the session opened here is closed in
     * the finally block whether the test passes or fails.
     */
    public void testJobStepEstimatorExecution() {
        try {
            startHibernateAtYard1111();

            // The planner must be initialised with the provider and snapshot before any estimate
            // or backward chain call.
            IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
            jobStepPlanner.init(_agvJobStepProjectionsProvider, _snapshot);

            List<IAhtControlAction> assignmentList = new ArrayList<IAhtControlAction>();

            //TODO: avoid numeric indexes in tests, they break when the test data changes. Use names instead.
            AhtControlAction assignment1 = getTestAssignment(jobStepPlanner, 1, 1, "DispatchIdleFirstTwin");
            // Worker 1 is given moves 1 and 2 and worker 2 moves 3 and 4, each pair as first and
            // second twin of a dispatch from idle.
            assignmentList.add(assignment1);
            AhtControlAction assignment2 = getTestAssignment(jobStepPlanner, 1, 2, "DispatchIdleSecondTwin");
            assignmentList.add(assignment2);

            // Each pair is linked both ways so the planner can find a twin's partner from either
            // action.
            assignment1.setRelatedAction(assignment2);
            assignment2.setRelatedAction(assignment1);

            AhtControlAction assignment3 = getTestAssignment(jobStepPlanner, 2, 3, "DispatchIdleFirstTwin");
            assignmentList.add(assignment3);
            AhtControlAction assignment4 = getTestAssignment(jobStepPlanner, 2, 4, "DispatchIdleSecondTwin");
            assignmentList.add(assignment4);

            assignment3.setRelatedAction(assignment4);
            assignment4.setRelatedAction(assignment3);

            // test update all estimates
            CodeTimer timer = new CodeTimer(LOGGER);
            // The timer logs the time taken by the single estimate call between this interval and
            // the next.
            timer.reportInterval("Before updating all estimates", true);

            // One call fills in estimates for all four actions; the assertions below require a
            // completion time on each.
            jobStepPlanner.updateAllEstimates(assignmentList);

            timer.reportInterval("Time to update all estimates");
            assertNotNull("Null completion time returned for assignment1: " + assignment1.getWorker() + "-" + assignment1.getMove(), assignment1.getEstimatedCompletionTime());
            assertNotNull("Null completion time returned for assignment2: " + assignment2.getWorker() + "-" + assignment2.getMove(), assignment2.getEstimatedCompletionTime());
            assertNotNull("Null completion time returned for assignment3: " + assignment3.getWorker() + "-" + assignment3.getMove(), assignment3.getEstimatedCompletionTime());
            assertNotNull("Null completion time returned for assignment4: " + assignment4.getWorker() + "-" + assignment4.getMove(), assignment4.getEstimatedCompletionTime());


            IAhtJobStep autoStartJobstep;
            Date jobStartTime = null;
            Date jobEndTime = null;
            // Walks the job step sequence of worker 1's second twin and takes the first
            // TOROWTOCOLLECTCNTR step that has an estimate; if none has one, both times stay null
            // and the assertNotNull checks fail.
            for (IAhtJobStepType jsTp : assignment2.getJobStepModelContext().getJobStepSequence()) {
                // Driving to origin
                if (jsTp.getEnum().equals(CheJobStepStateEnum.TOROWTOCOLLECTCNTR)) {

                    autoStartJobstep = assignment2.getJobStepEstimate(jsTp);
                    if (autoStartJobstep != null) {
                        jobStartTime = autoStartJobstep.getStartTime();
                        jobEndTime = autoStartJobstep.getEndTime();
                        break;
                    }
                }
            }

            assertNotNull("The start time for estimate for job step type " + CheJobStepStateEnum.TOROWTOCOLLECTCNTR + "for second twin is null", jobStartTime);
            assertNotNull("The end time for estimate for job step type " + CheJobStepStateEnum.TOROWTOCOLLECTCNTR + "for second twin is null", jobEndTime);
            // For this second twin the step is expected to start and end at the same time.
            assertTrue("The start and end time for estimate for job step type " + CheJobStepStateEnum.TOROWTOCOLLECTCNTR + "for second twin is not same", jobEndTime.equals(jobStartTime));


            // Reset so the times found for assignment2 cannot satisfy the checks for assignment4.
            jobStartTime = null;
            jobEndTime = null;
            for (IAhtJobStepType jsTp : assignment4.getJobStepModelContext().getJobStepSequence()) {
                // Driving to origin
                if (jsTp.getEnum().equals(CheJobStepStateEnum.TOROWTOCOLLECTCNTR)) {

                    autoStartJobstep = assignment4.getJobStepEstimate(jsTp);
                    if (autoStartJobstep != null) {
                        jobStartTime = autoStartJobstep.getStartTime();
                        jobEndTime = autoStartJobstep.getEndTime();
                        break;
                    }
                }
            }

            assertNotNull("The start time for estimate for job step type " + CheJobStepStateEnum.TOROWTOCOLLECTCNTR + "for second twin is null", jobStartTime);
            assertNotNull("The end time for estimate for job step type " + CheJobStepStateEnum.TOROWTOCOLLECTCNTR + "for second twin is null", jobEndTime);
            // Unlike assignment2, worker 2's second twin is expected to spend time on this step,
            // so start and end must differ.
            assertFalse("The start and end time for estimate for job step type " + CheJobStepStateEnum.TOROWTOCOLLECTCNTR + "for second twin is same", jobEndTime.equals(jobStartTime));

            // test backwards execution
            AhtJsmBackwardChainRequest backwardTime1 = new AhtJsmBackwardChainRequest(assignment1.getMove(), assignment1.getMove().getEstimatedCraneMoveTime(), AhtJobStepTypeAdapter.EmptyAtOrig, assignment1.getControlActionType(), null);
            AhtJsmBackwardChainRequest backwardTime4 = new AhtJsmBackwardChainRequest(assignment4.getMove(), assignment4.getMove().getEstimatedCraneMoveTime(), AhtJobStepTypeAdapter.EmptyAtOrig, assignment4.getControlActionType(), null);

            Collection<AhtJsmBackwardChainRequest> backwardRequests = new ArrayList<AhtJsmBackwardChainRequest>(4);
            backwardRequests.add(backwardTime1);
            backwardRequests.add(backwardTime4);
            // Results are written onto the moves rather than returned, so the loop below reads
            // each move's planned arrival time for the EmptyAtOrig drive stage.
            jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(backwardRequests);

            for (AhtJsmBackwardChainRequest aRequest : backwardRequests) {
                assertNotNull("Null planned time returned for move:" + aRequest.getAgvMove(), aRequest.getAgvMove().getPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage()));
            }

        } catch (BizViolation bv) {
            // A BizViolation from the planner is turned into a test failure with its message.
            fail(bv.getMessage());
        } finally {
            endHibernate();
        }
    }


    /**
     * Builds a control action for the worker and move at the given IndexSet positions with a
     * control action type made from the given name. It then attaches the job step model the
     * configurator finds for that action; the test later reads that model's job step sequence.
     */
    private AhtControlAction getTestAssignment(IAhtJobStepPlanner inAgvJobStepPlanner, int inTestWorkerIndex, int inTestMoveIndex, String inControlActionType) throws BizViolation {
        IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
        IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();
        AhtControlAction agvControlAction = new AhtControlAction(agvWorkers.getByIndex(inTestWorkerIndex),
                agvMoves.getByIndex(inTestMoveIndex),
                new AhtControlActionType(inControlActionType));

        agvControlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(agvControlAction));
        return agvControlAction;
    }

    /**
     * Takes the library instance and calls its readAgvModelConfiguration only when it is an
     * AbstractAgvModelConfigurationReader; any other result, including null, gives null.
     */
    private AhtProblemSnapshot readAgvModelConfiguration() throws BizViolation {

        Object libraryObj = getAgvModelConfigurationReaderLibrary();

        if (libraryObj instanceof AbstractAgvModelConfigurationReader) {
            AbstractAgvModelConfigurationReader library = (AbstractAgvModelConfigurationReader) libraryObj;

            return library.readAgvModelConfiguration();
        }
        return null;
    }

    /**
     * Returns null when the thread has no user context. Otherwise it looks up the library by
     * READ_CONFIGURATION_LIBRARY and returns an instance of its class, or throws
     * NO_ACTIVE_EXTENSION naming the library when no library of that name is found.
     */
    private Object getAgvModelConfigurationReaderLibrary() throws BizViolation {
        UserContext userContext = ContextHelper.getThreadUserContext();
        if (userContext == null) {
            return null;
        }

        IExtensionService<IExtensionContext, EExtensionCallback, IExtensionResponse> extensionService = (IExtensionService) PortalApplicationContext
                .getBean("extensionService");

        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        IExtension extension = extensionService.findLibraryByName(userContext, messageCollector, READ_CONFIGURATION_LIBRARY);

        if (extension != null) {
            IExtensionClassProvider extensionClassProvider = (IExtensionClassProvider) PortalApplicationContext
                    .getBean("extensionClassProvider");

            return extensionClassProvider.getExtensionClassInstance(extension);
        }
        throw BizViolation.create(YardPropertyKeys.NO_ACTIVE_EXTENSION, null, READ_CONFIGURATION_LIBRARY);
    }

    /**
     * Reads the Groovy source from LIBRARY_FILE, logs it, and creates or updates a LIBRARY
     * extension in the global scope under READ_CONFIGURATION_LIBRARY, the same name
     * getAgvModelConfigurationReaderLibrary searches for. It uses the test user context, while the
     * lookup uses the thread's user context.
     */
    private void createLibraryCodeExtension() {
        UserContext userContext = getTestUserContext();

        //Save and Compile new library with all the defined twins
        String libraryGroovySource = TestFileUtils.getFileContentsAsString(LIBRARY_FILE);
        LOGGER.info(libraryGroovySource);

        ExtensionTestUtils.createOrUpdateExtension(userContext,
                "LIBRARY",
                ExtensionLanguageEnum.GROOVY,
                READ_CONFIGURATION_LIBRARY,
                libraryGroovySource,
                ScopeCoordinates.GLOBAL_SCOPE);
    }



    private AhtSnapshotReader _reader = null;
    /**
     * Configured snapshot with database moves, workers and zones copied in; set at the end of
     * setUp and read by the test and getTestAssignment.
     */
    private AhtProblemSnapshot _snapshot = null;
    /**
     * Built from _snapshot's job step models in setUp.
     */
    private ControlActionJobStepModelConfigurator _jobStepConfig;
    private List<BasicVesselTwinLoadJobTestData> _twinLoadList = new ArrayList<BasicVesselTwinLoadJobTestData>();
    private List<BasicVesselTwinDschJobTestData> _twinDischargeList = new ArrayList<BasicVesselTwinDschJobTestData>();
    private List<BasicInterBlockTwinJobTestData> _twinInterBlockMoveList = new ArrayList<BasicInterBlockTwinJobTestData>();
    /**
     * Combined list of all twin moves, used for CHE names, gkeys, units and point-of-work setup.
     */
    private List<BaseTwinCntrMoveTestData> _allTwinMoveList = new ArrayList<BaseTwinCntrMoveTestData>();
    /**
     * Carrier visit ids already given a vessel class in initTestData, used to skip repeats.
     */
    private Set<String> _cvIds = new HashSet<String>();


    /**
     * Gkey of the AGV pool found in initTestData and passed to AhtSnapshotReader.
     */
    private Serializable _agvPoolGkey;
    private TestDataCreator _testDataCreator;
    private IAhtJobStepProjectionsProvider _agvJobStepProjectionsProvider;
    private static final Logger LOGGER = Logger.getLogger(TwinAgvJsmAPISaTestSuite.class);
    private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadJsmTestData.xml";
    private static final String TEST_TWIN_DISCHARGE_DATA_XML = "testdata/integration/twin/VesselTwinDischargeTestData.xml";
    private static final String TEST_TWIN_INTER_BLOCK_DATA_XML = "testdata/integration/twin/InterBlockTwinTransferTestData.xml";
    /**
     * Library name shared by createLibraryCodeExtension, which publishes it, and
     * getAgvModelConfigurationReaderLibrary, which looks it up.
     */
    private final String READ_CONFIGURATION_LIBRARY = "AgvModelConfigurationReaderWithTwins";
    private static final String LIBRARY_FILE = "testdata/groovy/agv/twins/AgvModelConfigurationReaderWithTwins.groovy";
}
