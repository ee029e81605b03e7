/*
 * Tests the AGV job step planner against persisted data. setUp loads vessel-load test data from an
 * XML file and gives each test move's point of work the pool of the first load move's carry CHE.
 * It then builds a problem snapshot by merging a script-read model configuration with the moves,
 * workers and zones read from the database for that pool. Each test builds control actions from
 * fixed worker and move indexes of the snapshot, runs the planner's estimates and a backward-chain
 * or forward-chain request, and asserts that the expected times are set. Each test method and each
 * phase of setUp opens its own Hibernate session and ends it before returning.
 */
package com.talbero.control.portal.optimization.agv;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.agv.AhtSnapshotReader;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.util.ContainerMoveTestDataProvider;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJsmBackwardChainRequest;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.ZoneType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlCommandType;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *  API test cases for the Job Step Model engine
 */
public class SingleCarryAgvJsmAPISaTestSuite extends BaseControlTestCase {

    /**
     * Resets the workflow rule artifacts, changes the model for yard 1111 and turns on verbose AGV
     * logging, which tearDown switches back off.
     */
    public SingleCarryAgvJsmAPISaTestSuite(String inS) {
        super(inS);
        resetWorkflowRulesArtifacts();
        changeModelForYard1111("41001");
        AgvTestUtils.setMoreVerboseLogging(true);
    }

    protected void setUp() throws Exception {
        super.setUp();

        ControlTestUtils.setAhtPoolName("AGVSINGJSM");

        //
        //Read the test data from the XML file
        //
        ContainerMoveTestDataProvider testdataProvider = ContainerMoveTestDataProvider.getVesselLoadDataProvider(TEST_LOAD_DATA_XML);
        // _loadList supplies the pool, through its first entry's carry CHE, while _allMoveList,
        // which holds every move in the file, decides which points of work get that pool.
        _loadList = testdataProvider.getVesselLoadMoveList();
        _allMoveList = testdataProvider.getAllMoveList();

        //
        //Create and persist the test objects
        //
        startHibernateAtYard1111();

        // The first load move's carry CHE decides the pool for the whole test, and assertNotNull
        // stops setUp early if the data leaves it without one. Its key is what the snapshot reader
        // is later built with.
        ChePool pool = _loadList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();

        //
        //Assign the AGV pool that we want to use for this test to the Point of Work.
        assignAgvPoolToPow();
        // The data and the pool assignment are done in this session, which ends before the
        // snapshot is read in a second one.
        endHibernate();

        //
        //Build current snapshot of the problem
        //
        startHibernateAtYard1111();

        // Kept in a field because every test passes it, together with the snapshot, to the
        // planner's init.
        _agvJobStepProjectionsProvider = (IAhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");
        // The configuration snapshot from the Groovy reader supplies move kinds, zone types, job
        // step models and possibly control actions. The database model read below supplies the
        // actual moves, workers and zones.
        AhtProblemSnapshot snapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(), "AgvModelBasicConfigurationReader", "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy");

        _reader = new AhtSnapshotReader(_agvPoolGkey);
        //Snapshot read from the database for the AGV pool

        IAhtModel modelData = _reader.readModelFromDatabase();
        endHibernate();

        // The merged snapshot takes its time from the database read; the cast requires
        // readModelFromDatabase to return an AhtProblemSnapshot.
        snapshot.setSnapshotTime(((AhtProblemSnapshot)modelData).getSnapshotTime());
        snapshot.setMoves(modelData.getMoves());
        // Moves read from the database carry their own move kind objects. Each one is replaced by
        // the configuration's move kind with the same name key, so the moves refer to the
        // configuration snapshot's kinds.
        for (IAhtMove move : snapshot.getMoves()) {
            move.setMoveKind(snapshot.getMoveKinds().findByNameKey(move.getMoveKind().getNameKey()));
        }
        snapshot.setWorkers(modelData.getWorkers());
        snapshot.setZones(modelData.getZones());
        // Zones are relinked the same way to the configuration's zone types; the casts require
        // each zone to be an AhtZone and each type found to be a ZoneType.
        for (IAhtZone zone : snapshot.getZones()) {
            ((AhtZone) zone).setZoneType((ZoneType)snapshot.getZoneTypes().findByNameKey(zone.getZoneType().getNameKey()));
        }
        // Any control actions from the configuration are removed so the tests start with none; a
        // null list is left as it is.
        if (snapshot.getControlActions() != null) {
            snapshot.getControlActions().clear(); //Start with a clean slate
        }
        _snapshot = snapshot;
        // Built from the snapshot's job step models; getTestAssignment uses it to attach a job
        // step model context to each control action.
        _jobStepConfig = new ControlActionJobStepModelConfigurator(_snapshot.getJobStepModels().getCollection());
    }

    protected void tearDown() throws Exception {
        AgvTestUtils.setMoreVerboseLogging(false);
        super.tearDown();
    }

    /**
     * Checks that forward estimates give both dispatch assignments a completion time. It then
     * checks that a backward-chain request for assignment1's move at the empty-at-origin step sets
     * that move's planned arrival time for the step's drive stage.
     */
    public void testJobStepEstimatorExecution() {
        try {
            startHibernateAtYard1111();
            final IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
            // The planner bean has to be initialised with this test's snapshot before any estimate
            // call.
            jobStepPlanner.init(_agvJobStepProjectionsProvider, _snapshot);

            final List<IAhtControlAction> assignments = new ArrayList<IAhtControlAction>();
            //Just pick some worker-job pair from the snapshot data
            IAhtControlAction assignment1 = getTestAssignment(1, 1, "DispatchIdleSingle");
            assignments.add(assignment1);
            // Only assignment1's move is appended to its worker's next assigned moves, so the two
            // assignments reach the planner with different worker states.
            assignment1.getWorker().addNextAssignedMove(assignment1.getMove()); //Add as last move for worker
            IAhtControlAction assignment2 = getTestAssignment(2, 2, "DispatchIdleSingle");
            assignments.add(assignment2);

            final CodeTimer codeTimer = new CodeTimer(LOGGER);
            codeTimer.reportInterval("Before updating all estimates", true);

            // Fills in each control action's estimated completion time; the assertions below fail
            // if either is still null.
            jobStepPlanner.updateAllEstimates(assignments);

            codeTimer.reportInterval("Total time to update all estimates");

            assertNotNull("Null completion time returned for assignment1: " + assignment1.getWorker() + "-" + assignment1.getMove(), assignment1.getEstimatedCompletionTime());
            assertNotNull("Null completion time returned for assignment2: " + assignment2.getWorker() + "-" + assignment2.getMove(), assignment2.getEstimatedCompletionTime());

            //Add here also test for backward chain estimator
            final AhtJsmBackwardChainRequest backwardRequest = new AhtJsmBackwardChainRequest(assignment1.getMove(),                  //Get agv assignment1 move
                    assignment1.getMove().getEstimatedCraneMoveTime(),
                    AhtJobStepTypeAdapter.EmptyAtOrig,//Test only for empty arrival time
                    null,
                    null);
            final Collection<AhtJsmBackwardChainRequest> requests = new ArrayList<AhtJsmBackwardChainRequest>(1);
            requests.add(backwardRequest);

            // The return value is not used: the assertion reads the planned arrival time back from
            // the request's move instead. The request chains back from that move's estimated crane
            // move time for the EmptyAtOrig step, and its last two arguments are null.
            jobStepPlanner.getBackwardChainReadyTimeEstimateForJob(requests);

            //Now check that planned arrival time attribute of the move is set
            assertNotNull("Null planned time returned for move:" + backwardRequest.getAgvMove(), backwardRequest.getAgvMove().getPlannedArrivalTime(AhtJobStepTypeAdapter.EmptyAtOrig.getDriveStage()));
        } catch (BizViolation bv) {
            // A BizViolation from any planner call becomes a test failure with its message, and
            // the finally block ends the session in every case.
            fail(bv.getMessage());
        } finally {
            endHibernate();
        }
    }

    /**
     * Like the first test, but assignment2 cancels an idle single. After the estimates it asks for
     * a forward-chain completion time for the worker at index 2 under a CANCEL command and expects
     * that worker to get one.
     */
    public void manualTestForwardChainCompletionForCancelControlActionType() {
        try {
            startHibernateAtYard1111();
            final IAhtJobStepPlanner jobStepPlanner = (IAhtJobStepPlanner) PortalApplicationContext.getBean("agvJobStepPlanner");
            jobStepPlanner.init(_agvJobStepProjectionsProvider, _snapshot);

            final List<IAhtControlAction> assignments = new ArrayList<IAhtControlAction>();
            IAhtControlAction assignment1 = getTestAssignment(1, 1, "DispatchIdleSingle");
            assignments.add(assignment1);
            IAhtControlAction assignment2 = getTestAssignment(2, 2, "CancelIdleSingle");
            assignments.add(assignment2);
            // Here the cancelled assignment's move is appended to the next moves of its worker,
            // which sits at the same index 2 that is queried below.
            assignment2.getWorker().addNextAssignedMove(assignment2.getMove()); //Add as last move for worker

            final CodeTimer codeTimer = new CodeTimer(LOGGER);
            codeTimer.reportInterval("Before updating all estimates", true);

            jobStepPlanner.updateAllEstimates(assignments);

            codeTimer.reportInterval("Total time to update all estimates");

            assertNotNull("Null completion time returned for assignment1: " + assignment1.getWorker() + "-" + assignment1.getMove(), assignment1.getEstimatedCompletionTime());
            assertNotNull("Null completion time returned for assignment2: " + assignment2.getWorker() + "-" + assignment2.getMove(), assignment2.getEstimatedCompletionTime());

            //Forward chain completion estimate for a cancel of the second worker
            IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
            final List<IAhtWorker> agvWorkerList = new ArrayList<IAhtWorker>();
            final IAhtWorker agvWorker = agvWorkers.getByIndex(2);
            agvWorkerList.add(agvWorker);

            // The estimate is written onto the worker itself, so the assertion reads the worker's
            // completion time rather than a return value.
            jobStepPlanner.getForwardChainCompletionTimeEstimateForChe(agvWorkerList, ControlCommandType.CANCEL);

            assertNotNull("Null completion time estimate returned for worker2[ " + agvWorker + "]", agvWorker.getEstimatedCompletionTime());
        } catch (BizViolation bv) {
            fail(bv.getMessage());
        } finally {
            endHibernate();
        }
    }

    /**
     * @param inTestWorkerIndex   Index of worker to use in indexed set
     * @param inTestMoveIndex     Index of move to use in indexed set
     * @param inControlActionCode Control action code
     * @return Control action built with given worker-move pair and for given control code type
     */
    private IAhtControlAction getTestAssignment(int inTestWorkerIndex, int inTestMoveIndex, String inControlActionCode) {
        IndexSet<IAhtWorker> agvWorkers = _snapshot.getWorkers();
        IndexSet<IAhtMove> agvMoves = _snapshot.getMoves();
        // Worker and move are taken by index from the snapshot's indexed sets, so every index a
        // test passes must exist in the snapshot built from the test data.
        final AhtControlAction agvControlAction = new AhtControlAction(agvWorkers.getByIndex(inTestWorkerIndex), agvMoves.getByIndex(inTestMoveIndex), new AhtControlActionType(inControlActionCode));
        // The job step model context has to be set before the action reaches the planner; the
        // configurator picks it by looking at the action.
        agvControlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(agvControlAction));
        return agvControlAction;
    }

    /**
     * Take the pool of the first load move's carry CHE and assign it as owner pool to all points of work in test data.
     */
    private void assignAgvPoolToPow() {
        // Takes the pool from the first load move, as setUp does; a point of work shared by
        // several moves is simply set more than once.
        ChePool agvPool = _loadList.get(0).getCarryChe().getChePool();
        PointOfWork pow;

        for (BaseSingleCntrMoveTestData moveTestData : _allMoveList) {
            // The point of work is reached through the carry work instruction's work queue and
            // that queue's work shift.
            pow = moveTestData.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
    }

    //Hibernate instances
    private AhtSnapshotReader _reader = null;
    /**
     * Rebuilt in each setUp and then changed by the tests through worker next moves and the
     * estimates written onto it.
     */
    private AhtProblemSnapshot _snapshot = null;
    private ControlActionJobStepModelConfigurator _jobStepConfig;

    private IAhtJobStepProjectionsProvider _agvJobStepProjectionsProvider;

    //These are the workflow objects that will be persisted for each test method
    private List<BasicVesselLoadJobTestData> _loadList = new ArrayList<BasicVesselLoadJobTestData>();
    private List<BaseSingleCntrMoveTestData> _allMoveList = new ArrayList<BaseSingleCntrMoveTestData>();
    private Serializable _agvPoolGkey;

    //Test data in XMLs
    private static final String TEST_LOAD_DATA_XML = "testdata/integration/single/VesselLoadTestData.xml";
    /**
     * Holds the same library name as the literal passed to readAgvModelConfiguration in setUp;
     * that call does not read this field, so changing it alone has no effect.
     */
    private final String READ_CONFIGURATION_LIBRARY = "AgvModelBasicConfigurationReader";
    private static final String LIBRARY_FILE = "extension/system/agv/basic/AgvModelBasicConfigurationReader.groovy";
    private static final Logger LOGGER = Logger.getLogger(SingleCarryAgvJsmAPISaTestSuite.class);
}
