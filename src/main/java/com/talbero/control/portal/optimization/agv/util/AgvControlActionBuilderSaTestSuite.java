/*
 * Tests how AGV control actions are built from moves, workers and a problem snapshot. The checks
 * cover which moves and workers each action refers to, whether every move is covered, the transfer
 * type, and whether twin, rack or cancel actions appear. Most tests prepare yard data in one
 * session and pass it through an AtomicReference to a later session. That later session creates
 * IAhtMove and IAhtWorker objects from the persisted work instructions and CHEs, then calls a
 * builder backed by the advanced or the basic model configuration. The custom-rule tests instead
 * call runCustomControlActionBuilder, which feeds moves, workers and action types as facts to a
 * DRL rule file and collects what the rules emit.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.DataSourceEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.InterBlockTestDataProvider;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.portal.optimization.agv.model.AhtJobStepType;
import com.talbero.control.portal.optimization.agv.model.AhtMoveStatus;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.optimization.agv.rules.IRulesThreadManagerMutable;
import com.talbero.control.portal.optimization.agv.rules.RulesThreadManagerMutableCollectionWrapper;
import com.talbero.control.portal.optimization.agv.snapshot.AgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.optimization.agv.snapshot.ControlActionJobStepModelConfigurator;
import com.talbero.control.portal.optimization.agv.snapshot.IAgvControlActionBuilder;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZoneQueue;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtDriveStage;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinType;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.util.excel.ExcelHandler;
import com.talbero.util.excel.ExcelHandlerInternal;
import com.talbero.workflow.business.Resources;
import com.talbero.workflow.business.api.IResources;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * There are 3 usecases to test:
 * 1. Retrieve ITV moves and transports from db
 * 2. Build ITV control actions
 * 3. Filter ITV control actions based on agent rules
 */
public class AgvControlActionBuilderSaTestSuite extends BaseControlTestCase {
    /**
     * Class logger. setUp raises it to DEBUG, and runCustomControlActionBuilder uses it to log a
     * BizViolation from a rule run instead of failing.
     */
    private static final Logger LOGGER = Logger.getLogger(AgvControlActionBuilderSaTestSuite.class);
    /**
     * Spreadsheet that readAgvProblemSnapshot reads to build the snapshot for
     * testControlActionCreation. The file name comes from AgvTestUtils and is fixed once, when the
     * class loads.
     */
    public static final File AGV_MODEL_SPREADSHEET = new File(AgvTestUtils.getAgvModelSpreadsheetName());
    /**
     * Inter-block XML data set used only by testActionsForAssignedAgv. That test needs at least
     * two jobs from it.
     */
    private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestData.xml";
    /**
     * XML data set for the three custom Cancel and dispatch-to-busy tests. Each of them asserts
     * that more than two jobs are loaded, because it reads indices 0, 1 or 2, and the last index.
     */
    private static final String TEST_DATA_XML_ARGO85322 = "testdata/steadystate/InterBlockTestDataForAgvARGO85322.xml";
    /**
     * Classpath rule file that runCustomControlActionBuilder registers as a DRL resource for the
     * three custom Cancel and dispatch-to-busy tests.
     */
    private static final String CUSTOM_DRL_ARGO85322 = "testdata/rules/agv/AgvControlActionGeneratorARGO85322.drl";

    /**
     * Passes the given string unchanged to BaseControlTestCase.
     */
    public AgvControlActionBuilderSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    /**
     * Calls super.setUp first, so the base fixture exists before the yard session is used. Then it
     * quiets the Excel handler loggers and verbose AGV logging, and clears the live positionable
     * cache for the current yard.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // INFO level keeps spreadsheet parsing output out of the DEBUG log enabled for this class
        // just below.
        Logger.getLogger(ExcelHandlerInternal.class).setLevel(Level.INFO);
        Logger.getLogger(ExcelHandler.class).setLevel(Level.INFO);
        AgvTestUtils.setMoreVerboseLogging(false);
        LOGGER.setLevel(Level.DEBUG);
        // The cache is cleared inside the yard session because the yard key comes from
        // ContextHelper.getThreadYardKey, which must be a Long for the cast to work. throwIfError
        // is chained on the result so that the outcome of the runnable is checked before any test
        // starts.
        sessionForYard1111().invokeRunnable(() ->
                YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey()))
                .throwIfError();
    }

    /**
     * Builds DispatchBusy, DispatchIdle and Keep actions from the spreadsheet snapshot. It checks
     * each batch separately, then merges them and checks coverage: every move that is not
     * Complete, and every worker, must appear in at least one action.
     */
    public void testControlActionCreation() throws Exception {
        //read problem snapshot
        sessionForYard1111().invokeRunnable(() -> {
            // The snapshot comes from the spreadsheet, not from the database. Its moves and
            // workers are the only references the later containsReference checks accept.
            AhtProblemSnapshot snapshot = readAgvProblemSnapshot();
            assertNotNull(snapshot);
            // The builder keeps only the snapshot model. Moves, workers and the action type are
            // passed on each call, so one builder instance serves all three batches.
            IAgvControlActionBuilder actionBuilder = new AgvControlActionBuilder(snapshot.getModel());
            
            //create DispatchBusy
            Collection<IAhtControlAction> actions = actionBuilder.buildControlActions(snapshot.getMoves().getCollection(),
                                                                                      snapshot.getWorkers().getCollection(),
                                                                                      new AhtControlActionType("DispatchBusy"));
            // Each action must point back at a move and a worker held by the snapshot. Its type is
            // compared by name key with a freshly built AhtControlActionType, so type equality
            // here means equal name keys, not the same instance.
            for (IAhtControlAction action : actions) {
                assertNotNull(action);
                assertTrue(snapshot.getMoves().containsReference(action.getMove()));
                assertTrue(snapshot.getWorkers().containsReference(action.getWorker()));
                assertTrue(action.getControlActionType().getNameKey().equals(new AhtControlActionType("DispatchBusy").getNameKey()));
            }

            //create DispatchIdle
            Collection<IAhtControlAction> idleActions = actionBuilder.buildControlActions(snapshot.getMoves().getCollection(),
                                                                          snapshot.getWorkers().getCollection(),
                                                                          new AhtControlActionType("DispatchIdle"));
            // Same checks as for DispatchBusy, applied to the DispatchIdle batch.
            for (IAhtControlAction action : idleActions) {
                assertNotNull(action);
                assertTrue(snapshot.getMoves().containsReference(action.getMove()));
                assertTrue(snapshot.getWorkers().containsReference(action.getWorker()));
                assertTrue(action.getControlActionType().getNameKey().equals(new AhtControlActionType("DispatchIdle").getNameKey()));
            }

            //create Keep
            Collection<IAhtControlAction> underwayActions = actionBuilder.buildControlActions(snapshot.getMoves().getCollection(),
                                                                          snapshot.getWorkers().getCollection(),
                                                                          new AhtControlActionType("Keep"));
            // Same checks again for the Keep batch, held in underwayActions.
            for (IAhtControlAction action : underwayActions) {
                assertNotNull(action);
                assertTrue(snapshot.getMoves().containsReference(action.getMove()));
                assertTrue(snapshot.getWorkers().containsReference(action.getWorker()));
                assertTrue(action.getControlActionType().getNameKey().equals(new AhtControlActionType("Keep").getNameKey()));
            }

            //merge all returned actions
            actions.addAll(idleActions);
            // The idle and Keep batches are appended into the collection returned for
            // DispatchBusy, so that returned collection must accept addAll. From here on, actions
            // holds all three batches.
            actions.addAll(underwayActions);

            //limited assertions. generic testing
            assertNotNull(actions);
            // Both comparisons are strict. For example, with 5 moves and 3 workers the merged
            // batches must hold at least 6 actions, so a single action per move is not enough to
            // pass.
            assertTrue(actions.size() > snapshot.getMoves().size());
            assertTrue(actions.size() > snapshot.getWorkers().size());
            //every move should at least have 1 action; every ^ should be in list; etc..

            int[] moveCounters = new int[snapshot.getMoves().size()];
            int[] cheCounters  = new int[snapshot.getWorkers().size()];
            // Counts how many merged actions refer to each move and each worker, and re-checks
            // that every action refers only to snapshot members.
            for (IAhtControlAction action : actions) {
                assertNotNull(action);
                assertTrue(snapshot.getMoves().containsReference(action.getMove()));
                assertTrue(snapshot.getWorkers().containsReference(action.getWorker()));
                moveCounters[action.getMove().getZeroBasedIndex()]++;
                cheCounters[action.getWorker().getZeroBasedIndex()]++;
            }

            // Moves whose status name key is "Complete" are exempt from coverage and only counted.
            // For example, with moves at indices 0 to 2 and move 1 Complete, only counters 0 and 2
            // must be above zero. completedMoves ends at 1.
            int completedMoves = 0;
            for (IAhtMove move : snapshot.getMoves()) {
                if (!"Complete".equals(move.getStatus().getNameKey())) {
                    assertTrue(moveCounters[move.getZeroBasedIndex()] > 0);//for the rest, there should be at least 1 action per remaining move
                } else {
                    completedMoves++;
                }
            }

            // Workers have no status exemption: every worker must appear in at least one of the
            // merged actions.
            for (IAhtWorker worker : snapshot.getWorkers()) {
                assertTrue(cheCounters[worker.getZeroBasedIndex()] > 0);
            }
        });
    }

    /**
     * Twin load taken from two different ASC blocks, with both doors FWD and racks on both origin
     * transfer zones. The rack (SecondTwin plus Asynchronous) action must exist for the second
     * twin's move and must not exist for the first.
     */
    public void testTwinRackActionForSameDoorDirection() throws BizViolation {
        // The model is switched before any session opens, so the setup and the build below both
        // run under the model selected by this key.
        changeModelForYard1111("598931");

        // A lambda can only capture effectively final locals. The AtomicReference lets the setup
        // session hand the twin data to the session that builds actions.
        AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // Both twins start from different blocks and face the same door direction. Rack setup
            // follows for each origin transfer-zone block.
            BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD,
                                                                                      DoorDirectionEnum.FWD);

            //setup rack
            ControlTestUtils.layoutYardWithBollards();
            // Racks go on both origin transfer zones, so any missing rack action below cannot be
            // put down to a missing rack.
            ControlTestUtils.setupRacks(twinData.getOrigin1AscBlockTzName());
            ControlTestUtils.setupRacks(twinData.getOrigin2AscBlockTzName());
            testData.set(twinData);
        });

        // A second session builds moves and the worker from the data the first session persisted.
        sessionForYard1111().invokeRunnable(() -> {
            //given a set of receive and deliver moves and trucks
            IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
            IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());

            //when building control actions
            Collection<IAhtControlAction> actions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2),
                                                                                         Arrays.asList(worker));

            //then all control actions are feasible
            assertNotNull(actions);

            //Twin Rack action is allowed for deliver wi at position2 of the twin pair
            assertSecondTwinRackActionExists(actions, move2.getNameKey());

            //Twin rack action is not allowed for receive wi at position1 of the twin pair
            assertSecondTwinRackActionDoesNotExist(actions, move1.getNameKey());
        });
    }

    /**
     * Works through the custom rule file with moves that are not yet dispatched. First,
     * dispatch-to-busy (DispatchBusySingleWatersideDirect) for another move onto a laden AGV must
     * yield nothing. Then Cancel must be produced for an assigned move with a job key, and
     * second-cycle dispatch must be produced for the last job.
     */
    public void testCustomCancelAndDispatchToBusyControlActionsForNonDispatchedMoves() throws BizViolation {
        changeModelForYard1111("85322");

        // Clean up data from other tests
        startHibernateAtYard1111();
        // The purge runs in its own session and is closed before the XML load, so the new data
        // starts without moves or AGVs left by earlier tests.
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        endHibernate();
        startHibernateAtYard1111();

        // This data load and the index reads run in a session that is ended before the third job
        // is dispatched.
        List<BasicInterBlockJobTestData> testDataList =
                new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML_ARGO85322);
        // More than two jobs guarantees indices 0, 1 and 2 exist. With exactly three jobs,
        // lastData is the same object as thirdData.
        assertTrue(testDataList.size() > 2);

        BasicInterBlockJobTestData firstData = testDataList.get(0);
        BasicInterBlockJobTestData secondData = testDataList.get(1);
        BasicInterBlockJobTestData thirdData = testDataList.get(2);
        BasicInterBlockJobTestData lastData = testDataList.get(testDataList.size() - 1);
        endHibernate();

        startHibernateAtYard1111();
        // The order matters: dispatch, arrival at the ASC, then load completion. This leaves the
        // third job's container on its AGV before the worker and moves are built from that state.
        thirdData.dispatchCarryWi();
        thirdData.arriveAgvAtAscToLoad();
        thirdData.completeAscLoadContainerOnAgv();
        IAhtWorker worker3 = AgvModelHelper.createAgvWorker(thirdData.getCarryChe());
        IAhtMove move3 = AgvModelHelper.createAgvMove(thirdData.getCarryWi());
        IAhtMove move2 = AgvModelHelper.createAgvMove(secondData.getCarryWi());
        // Assigning move3 as worker3's next move marks the worker as busy with a laden job when
        // the rule runs.
        worker3.addNextAssignedMove(move3);

        //create the zone for delivery location of the move
        AhtZone zone4 = new AhtZone("zone4", "zone4");
        AhtZoneQueue queue4 = new AhtZoneQueue("queue4", "queue4", zone4);
        queue4.setPushRate(30L);
        zone4.getAgvZoneQueueMap().put(queue4.getGkey(), queue4);
        IAhtDriveStage stage = AhtDriveStage.DELIVER_STAGE;
        // setAssociatedZone is on the concrete AhtMove, hence the cast. move4 is the same object
        // as move3, so the cast fails if createAgvMove returns another IAhtMove type.
        AhtMove move4 = (AhtMove) move3;
        move4.setAssociatedZone(stage, zone4);
        // move3 is enqueued first and move2 second, both in the deliver stage of queue4, so move2
        // queues behind the move the worker already carries.
        queue4.enqueueMove(move3, stage, false);

        ((AhtMove) move2).setAssociatedZone(stage, zone4);
        queue4.enqueueMove(move2, stage, false);

        // The rule run receives only move2, worker3 and this one action type as facts. An empty
        // result means the rules emitted no dispatch-to-busy action for that pair.
        IAhtControlActionType dispatchToBusyControlAction = new AhtControlActionType("DispatchBusySingleWatersideDirect");
        //Asserting D2B not allowed for non dual-cycling ITVs
        Collection<IAhtControlAction> actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move2),
                                                                              Arrays.asList(worker3),
                                                                              Arrays.asList(dispatchToBusyControlAction));
        assertTrue("D2B is allowed for non-dual-cycling", actions.isEmpty());
        // This phase's session is closed. The next phase opens a fresh one and builds new moves
        // and a new worker.
        endHibernate();

        // ********D2B with Pending WA Cancel check**********
        startHibernateAtYard1111();
        IAhtMove finalMove = AgvModelHelper.createAgvMove(lastData.getCarryWi());
        AgvModelHelper.createAgvMove(secondData.getCarryWi());
        IAhtMove move = AgvModelHelper.createAgvMove(firstData.getCarryWi());
        // Giving the first job's move a job key makes it look as if it already has a work
        // assignment. That is the pending-assignment case in which Cancel is expected to be
        // produced.
        move.setJobGKey("waGkey");
        IAhtWorker worker = AgvModelHelper.createAgvWorker(firstData.getCarryChe());
        worker.addNextAssignedMove(move);

        // Cancel is evaluated for the first job's move and its own worker. A non-empty result is
        // expected.
        IAhtControlActionType cancelControlAction = new AhtControlActionType("Cancel");
        //Assert Cancel control action is allowed for move going to rack
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move), Arrays.asList(worker),
                                                Arrays.asList(cancelControlAction));
        assertTrue("pending WA cancel is not allowed", !actions.isEmpty());

        // With the same worker still holding the keyed move, second-cycle dispatch for the last
        // job is expected to produce actions.
        IAhtControlActionType dispatchToBusySecondCycleControlAction = new AhtControlActionType("DispatchBusySecondCycleWatersideDirect");
        //assert(!cancelAction && D2BiC2Rack) not allowed if pending WA cancel
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(finalMove), Arrays.asList(worker),
                                                Arrays.asList(dispatchToBusySecondCycleControlAction));
        assertTrue("D2B2C is not allowed after pending cancel", !actions.isEmpty());
        endHibernate();
    }

    /**
     * Runs the custom rules against a dispatched move. It varies the estimated crane move times
     * for the receive and deliver stages, first while the AGV is idle and then after it reaches
     * the ASC, and checks when Cancel and second-cycle dispatch are produced.
     */
    public void testCustomCancelAndDispatchToBusyControlActionsForDispatchedMoves() throws BizViolation {
        changeModelForYard1111("85322");

        // Clean up data from other tests
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        endHibernate();
        startHibernateAtYard1111();

        List<BasicInterBlockJobTestData> testDataList =
                new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML_ARGO85322);
        assertTrue(testDataList.size() > 2);

        BasicInterBlockJobTestData firstData = testDataList.get(0);
        BasicInterBlockJobTestData lastData = testDataList.get(testDataList.size() - 1);
        endHibernate();
        // The action types are built once, outside any session, and reused by every rule run in
        // this test.
        IAhtControlActionType cancelControlAction = new AhtControlActionType("Cancel");
        IAhtControlActionType dispatchToBusySecondCycleControlAction = new AhtControlActionType("DispatchBusySecondCycleWatersideDirect");

        //Assert cancel not allowed (C) after WI is flowed
        startHibernateAtYard1111();
        // The worker is built from the CHE of the returned work assignment, so it is the AGV the
        // job was actually dispatched to.
        WorkAssignment wa = firstData.dispatchCarryWi();
        IAhtMove move = AgvModelHelper.createAgvMove(firstData.getCarryWi());
        IAhtWorker worker = AgvModelHelper.createAgvWorker(wa.getWorkassignmentChe());
        // IDLE job step with the dispatched move as next assignment: the worker has the job but
        // has not started it.
        worker.setJobStepType(new AhtJobStepType("IDLE"));
        worker.addNextAssignedMove(move);
        IAhtMove finalMove = AgvModelHelper.createAgvMove(lastData.getCarryWi());

        // Expected results while idle: Cancel is produced when the receive crane time is null and
        // when it is 11 minutes ahead, and none is produced when it is the current time.
        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, null);
        Collection<IAhtControlAction> actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                                              Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertFalse(actions.isEmpty());

        // A receive crane time of the current moment is the case in which no Cancel is expected.
        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, new Date());
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertTrue(actions.isEmpty());

        //Assert (!cancelAction && D2B2C) is not allowed if previous ITV WI is pick-bound
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(finalMove),
                                                Arrays.asList(worker), Arrays.asList(dispatchToBusySecondCycleControlAction));
        assertTrue(actions.isEmpty());

        // DateUtils.addMinutes returns a new Date 11 minutes after now. This is the far case, in
        // which Cancel is expected again.
        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, DateUtils.addMinutes(new Date(), 11));
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertFalse(actions.isEmpty());
        endHibernate();

        // ********When the move has entered the Preload Staging Area**********

        startHibernateAtYard1111();
        // The AGV's arrival at the ASC is persisted. The worker object from the earlier phase is
        // reused, with its job step moved to ATROWTOCOLLECTCNTR to match.
        firstData.arriveAgvAtAscToLoad();
        worker.setJobStepType(new AhtJobStepType("ATROWTOCOLLECTCNTR"));
        worker.getJobStepType().getEnum();
        // Confirms that an AhtJobStepType built from the string maps to the matching
        // CheJobStepStateEnum constant.
        assertTrue(CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(worker.getJobStepType().getEnum()));
        endHibernate();

        startHibernateAtYard1111();
        // The move is rebuilt from the work instruction after arrival. Both stage times are then
        // cleared, so each case below sets only the time it tests.
        move = AgvModelHelper.createAgvMove(firstData.getCarryWi());
        move.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, null);
        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, null);
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertFalse(actions.isEmpty());

        // After arrival, the receive cases match the idle phase: null gives Cancel, now gives
        // none, and 11 minutes ahead gives Cancel.
        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, new Date());
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertTrue(actions.isEmpty());

        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, DateUtils.addMinutes(new Date(), 11));
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertFalse(actions.isEmpty());

        // The receive time is reset to null, because the 11-minute value from the previous case
        // would otherwise still apply to the deliver-stage cases.
        move.setEstimatedCraneMoveTime(AhtDriveStage.RECEIVE_STAGE, null);
        move.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, null);
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertFalse(actions.isEmpty());

        // The deliver-stage cases expect no Cancel at 9 minutes ahead and Cancel at 11 minutes
        // ahead, with the receive time left null.
        move.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, DateUtils.addMinutes(new Date(), 9));
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertTrue(actions.isEmpty());

        move.setEstimatedCraneMoveTime(AhtDriveStage.DELIVER_STAGE, DateUtils.addMinutes(new Date(), 11));
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(move),
                                                Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertFalse(actions.isEmpty());
        endHibernate();
    }

    /**
     * Covers dual-cycling. A second pending move on the worker with a job key must still allow
     * Cancel but block second-cycle dispatch. With both moves queued in one zone, dispatch-to-busy
     * must be produced. With a single-cycling worker it must not be. With the AGV driving to a
     * racked destination block, it must be produced again.
     */
    public void testCustomCancelAndDispatchToBusyControlActionsForComplexSituations() throws BizViolation {
        changeModelForYard1111("85322");

        // Clean up data from other tests
        startHibernateAtYard1111();
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        endHibernate();
        startHibernateAtYard1111();

        List<BasicInterBlockJobTestData> testDataList = new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML_ARGO85322);
        assertTrue(testDataList.size() > 2);

        BasicInterBlockJobTestData firstData = testDataList.get(0);
        BasicInterBlockJobTestData secondData = testDataList.get(1);
        BasicInterBlockJobTestData lastData = testDataList.get(testDataList.size() - 1);
        endHibernate();

        IAhtControlActionType cancelControlAction = new AhtControlActionType("Cancel");
        IAhtControlActionType dispatchToBusySecondCycleControlAction = new AhtControlActionType("DispatchBusySecondCycleWatersideDirect");

        //*******Assert (!CancelAction && D2B2C) is not allowed in case of pending cancel*******
        startHibernateAtYard1111();
        // The first job is dispatched, and the worker comes from that assignment's CHE.
        WorkAssignment wa = firstData.dispatchCarryWi();
        IAhtMove move = AgvModelHelper.createAgvMove(firstData.getCarryWi());
        IAhtWorker worker = AgvModelHelper.createAgvWorker(wa.getWorkassignmentChe());
        worker.addNextAssignedMove(move);
        IAhtMove finalMove = AgvModelHelper.createAgvMove(lastData.getCarryWi());

        // The second job's move is added as the worker's second assigned move, and a job key marks
        // its work assignment as pending. This is the dual-cycle case.
        IAhtMove dualCycleCompanion = AgvModelHelper.createAgvMove(secondData.getCarryWi());
        worker.addNextAssignedMove(dualCycleCompanion);
        dualCycleCompanion.setJobGKey("waGkey1");
        // Cancel is evaluated for the companion move on the dual-cycling worker and is expected to
        // produce actions.
        Collection<IAhtControlAction> actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(dualCycleCompanion),
                                                                              Arrays.asList(worker), Arrays.asList(cancelControlAction));
        assertTrue("pending WA cancel is not allowed", !actions.isEmpty());

        //AgvControlActionGeneratorARGO85322.drl Assert D2B2CRack not allowed If WA Cancel Is Pending for previous move
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(finalMove), Arrays.asList(worker), Arrays.asList(dispatchToBusySecondCycleControlAction));
    	// Second-cycle dispatch for the last job must yield nothing while the companion's
    	// assignment is pending.
    	assertTrue("D2B2C is allowed after pending complex cancel", actions.isEmpty());
        // The same companion object is reused in later phases, so its job key is cleared to remove
        // the pending state.
        dualCycleCompanion.setJobGKey(null);
        endHibernate();
        
        
        startHibernateAtYard1111();
        // The first job's container is loaded onto the AGV. The worker and move are then rebuilt
        // from that persisted state.
        firstData.arriveAgvAtAscToLoad();
        firstData.completeAscLoadContainerOnAgv();
        worker = AgvModelHelper.createAgvWorker(wa.getWorkassignmentChe());
        move = AgvModelHelper.createAgvMove(firstData.getCarryWi());
        worker.addNextAssignedMove(move);
        // One hand-built zone and queue hold both moves: the carried move in the deliver stage and
        // the companion in the receive stage.
        AhtZone zone = new AhtZone("zone", "zone");
        AhtZoneQueue queue = new AhtZoneQueue("queue", "queue", zone);
        queue.setPushRate(30L);
        zone.getAgvZoneQueueMap().put(queue.getGkey(), queue);

        IAhtDriveStage stage = AhtDriveStage.DELIVER_STAGE;
        ((AhtMove)move).setAssociatedZone(stage, zone);
        queue.enqueueMove(move, stage, false);

        stage = AhtDriveStage.RECEIVE_STAGE;
        AhtMove move2 = (AhtMove)dualCycleCompanion;
        move2.setAssociatedZone(stage, zone);
        queue.enqueueMove(dualCycleCompanion, stage, false);

        // Dispatch-to-busy for the companion on the worker with the laden first move is expected
        // to produce actions.
        IAhtControlActionType dispatchToBusyControlAction = new AhtControlActionType("DispatchBusySingleWatersideDirect");
        //Asserting D2B not allowed for dual-cycling ITVs
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(dualCycleCompanion), Arrays.asList(worker),
                                                Arrays.asList(dispatchToBusyControlAction));
        assertTrue("D2B is not allowed for dual-cycling", !actions.isEmpty());
        endHibernate();
        // ********Check D2B allowed for Single cycling ITVs**********
        startHibernateAtYard1111();
        // The last job is dispatched and loaded onto its own AGV. finalWorker holds only that
        // move, giving a single-cycling worker with no shared zone.
        WorkAssignment finalWa = lastData.dispatchCarryWi();
        lastData.arriveAgvAtAscToLoad();
        lastData.completeAscLoadContainerOnAgv();
        finalMove = AgvModelHelper.createAgvMove(lastData.getCarryWi());
        IAhtWorker finalWorker = AgvModelHelper.createAgvWorker(finalWa.getWorkassignmentChe());
        finalWorker.addNextAssignedMove(finalMove);
        // The companion is offered to finalWorker. The assertion just below expects no action.
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(dualCycleCompanion), Arrays.asList(finalWorker),
                                                Arrays.asList(dispatchToBusyControlAction));

        //singe cycling so all be false
        assertTrue("D2B is allowed for single-cycling", actions.isEmpty());
        endHibernate();
        // ********Check D2B not allowed for the 2nd move if the previous move is delivering to a stack with Rack**********
        startHibernateAtYard1111();
        // The destination transfer-zone block of the last job is marked as racked, and its carry
        // CHE is set to TOROWTODROPCNTR. This is done in a separate session so the rebuilt worker
        // sees the change.
        StackBlock dest = StackBlock.findStackBlock(lastData.getDestinationAscBlockTzName());
        assertNotNull(dest);
        ControlTestUtils.updateTzBlockRackStatus(dest, true);

        lastData.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.TOROWTODROPCNTR);
        endHibernate();

        startHibernateAtYard1111();
        // All objects are rebuilt from persisted data. The companion is created fresh, so it has
        // no job key and no zone from the earlier phases.
        dualCycleCompanion = AgvModelHelper.createAgvMove(secondData.getCarryWi());
        finalMove = AgvModelHelper.createAgvMove(lastData.getCarryWi());
        finalWorker = AgvModelHelper.createAgvWorker(lastData.getCarryChe());
        finalWorker.addNextAssignedMove(finalMove);
        actions = runCustomControlActionBuilder(CUSTOM_DRL_ARGO85322, Arrays.asList(dualCycleCompanion), Arrays.asList(finalWorker),
                                                Arrays.asList(dispatchToBusyControlAction));
        // With the laden AGV heading to a racked destination, dispatch-to-busy for the companion
        // is expected to produce actions.
        assertTrue("D2B is not allowed for laden AGV going to Rack", !actions.isEmpty());
        endHibernate();
    }

    /**
     * Twin load from the same origin block, with racks on the first origin transfer zone only and
     * both doors set to AFT. The rack (SecondTwin plus Asynchronous) action must exist for both
     * moves.
     */
    public void testControlActionsForTwinFromSameBlock() throws BizViolation {
        changeModelForYard1111("598932");

        AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // The shared default twin data is reset, with no origin overrides, so both twins keep
            // their default origins.
            BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            twinData.reset();
            ControlTestUtils.layoutYardWithBollards();
            ControlTestUtils.setupRacks(twinData.getOrigin1AscBlockTzName());

            testData.set(twinData);
        });
        // Door direction is set on both work instructions and on both units' current door in a
        // separate session. This is persisted before the moves are built in the next session.
        sessionForYard1111().invokeRunnable(() -> {
            testData.get().getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.AFT);
            testData.get().getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.AFT);
            testData.get().getCarryWi1().getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
            testData.get().getCarryWi2().getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
        });
        sessionForYard1111().invokeRunnable(() -> {
            //given a set of receive and deliver moves and trucks
            IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
            IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());

            //when building control actions
            Collection<IAhtControlAction> actions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2),
                                                                                         Arrays.asList(worker));

            //then all control actions are feasible
            assertNotNull(actions);

            //Twin Rack action is allowed for both wis of the twin pair
            assertSecondTwinRackActionExists(actions, move1.getNameKey());
            assertSecondTwinRackActionExists(actions, move2.getNameKey());
        });
    }

    /**
     * Twin load from different blocks with doors AFT then FWD, and racks on both origins. No
     * SecondTwin action for move 1 and no FirstTwin action for move 2 are allowed, but a rack
     * action for move 2 must exist.
     */
    public void testTwinRackActionForDiffDoorDirection() throws BizViolation {
        changeModelForYard1111("598932");
        AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // The door directions differ, first AFT and second FWD. This is the one difference
            // from the same-direction test apart from the model key.
            BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.AFT,
                                                                                      DoorDirectionEnum.FWD);
            

            ControlTestUtils.layoutYardWithBollards();
            ControlTestUtils.setupRacks(twinData.getOrigin1AscBlockTzName());
            ControlTestUtils.setupRacks(twinData.getOrigin2AscBlockTzName());
            testData.set(twinData);
        });
        sessionForYard1111().invokeRunnable(() -> {
            //given a set of receive and deliver moves and trucks
            IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
            IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());

            //when building control actions
            Collection<IAhtControlAction> actions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2),
                                                                                         Arrays.asList(worker));

            //then all control actions are feasible
            assertNotNull(actions);

            //Rack action is not allowed for deliver wi at position1 of the twin pair
            assertControlActionDoesNotExist(actions, move1.getNameKey(), "SecondTwin");

            //Rack action is not allowed for receive wi at position2 of the twin pair
            assertControlActionDoesNotExist(actions, move2.getNameKey(), "FirstTwin");

            //Asynchronous action is allowed for deliver wi at position2 of the twin pair
            assertSecondTwinRackActionExists(actions, move2.getNameKey());
        });
    }

    /**
     * Twin load from different blocks with doors FWD and AFT, without bollard layout or rack
     * setup. No rack action of any twin kind is expected for either move.
     */
    public void testInfeasibleTwinRackAction() throws BizViolation {
        changeModelForYard1111("598933");
        AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            // Only the twin load and the door directions are set up here; this test skips
            // layoutYardWithBollards and setupRacks.
            BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD,
                                                                                      DoorDirectionEnum.AFT);
            testData.set(twinData);
        });
        //No facility for Asynchronous action on either block
        sessionForYard1111().invokeRunnable(() -> {
            //given a set of receive and deliver moves and trucks
            IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
            IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());

            //when building control actions
            Collection<IAhtControlAction> actions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2),
                                                                                         Arrays.asList(worker));

            //then all control actions are feasible
            assertNotNull(actions);
            //Rack action is not allowed for deliver wi at position1 of the twin pair
            assertControlActionDoesNotExist(actions, move1.getNameKey(), "SecondTwin");

            //Rack action is not allowed for receive wi at position2 of the twin pair
            assertControlActionDoesNotExist(actions, move2.getNameKey(), "FirstTwin");

            //Asynchronous action is not allowed for deliver wi at position1 of the twin pair
            assertSecondTwinRackActionDoesNotExist(actions, move1.getNameKey());

            //Asynchronous action is not allowed for deliver wi at position2 of the twin pair
            assertSecondTwinRackActionDoesNotExist(actions, move2.getNameKey());
        });
    }

	/**
	 * Builds actions for the same-direction twin case, then runs the advanced scheduler. The
	 * scheduler must give the first twin's work instruction dispatch order 1 and the second's
	 * order 2.
	 */
	public void testTwinRackControlActionSequence() throws BizViolation {
		changeModelForYard1111("601731");
		AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
		AtomicReference<Serializable> agvPoolGkey = new AtomicReference<>();

		sessionForYard1111().invokeRunnable(() -> {
			BasicVesselTwinLoadJobTestData twinData = setupTwinLoadFromDifferentBlock(DoorDirectionEnum.FWD,
                                                                                      DoorDirectionEnum.FWD);

			ControlTestUtils.layoutYardWithBollards();
			ControlTestUtils.setupRacks(twinData.getOrigin1AscBlockTzName());
			ControlTestUtils.setupRacks(twinData.getOrigin2AscBlockTzName());
			testData.set(twinData);
			// The pool's primary key is captured inside the setup session, so the scheduler can be
			// started later from outside any session lambda.
			agvPoolGkey.set(twinData.getCarryChe().getChePool().getPrimaryKey());
		});
		sessionForYard1111().invokeRunnable(() -> {
			// given a set of receive and deliver moves and trucks
			IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
			IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
			IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());

			// when building control actions
			Collection<IAhtControlAction> actions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2),
                                                                                         Arrays.asList(worker));

			// then all control actions are feasible
			assertNotNull(actions);
			//Rack action is not allowed for deliver wi at position1 of the twin pair
            assertControlActionDoesNotExist(actions, move1.getNameKey(), "SecondTwin");

			//Rack action is not allowed for receive wi at position2 of the twin pair
			assertControlActionDoesNotExist(actions, move2.getNameKey(), "FirstTwin");

		});
		// The scheduler runs with the test user context for yard 1111, between sessions. Its
		// results are read in the next session.
		ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), agvPoolGkey.get());

		// The dispatch orders are read from the persisted work instructions, as values of type
		// Long: 1 for the first twin and 2 for the second.
		sessionForYard1111().invokeRunnable(() -> {
			assertEquals("Agv should be dispatced to collect First twin move as second twin.",
                         Long.valueOf(2L), testData.get().getCarryWi2().getWiItvDispatchOrder());
			assertEquals("Agv should be dispatced to collect Second twin move as first twin.",
                         Long.valueOf(1L), testData.get().getCarryWi1().getWiItvDispatchOrder());
		});
	}

	/**
	 * Double-ended block variant. Each origin block gets its own transfer zone, named by the two
	 * strings below, and racks are set up by the helper instead of setupRacks. The rack action
	 * must exist for the second twin only.
	 */
	public void testTwinRackActionForSameDoorDirectionForDoubleEndedBlock() throws BizViolation {
		String lsTzName1 = "01LS";
		String lsTzName2 = "02LS";

		changeModelForYard1111("620161");
		AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
		sessionForYard1111().invokeRunnable(() -> {
			// setupTwinLoadWithDoubleEndedBlock creates both transfer zones and racks the first
			// row of each, so this test calls no separate rack setup.
			BasicVesselTwinLoadJobTestData twinData = setupTwinLoadWithDoubleEndedBlock(lsTzName1,
                                                                                        lsTzName2,
                                                                                        DoorDirectionEnum.FWD,
                                                                                        DoorDirectionEnum.FWD);
			ControlTestUtils.layoutYardWithBollards();
			testData.set(twinData);
		});

		// The moves and the worker are built in a new session, after the transfer zones and doors
		// are persisted.
		sessionForYard1111().invokeRunnable(() -> {
			// given a set of receive and deliver moves and trucks
			IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
			IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
			IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());

			// when building control actions
			Collection<IAhtControlAction> actions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2),
                                                                                         Arrays.asList(worker));

			// then all control actions are feasible
			assertNotNull(actions);

			// Twin Rack action is allowed for deliver wi at position2 of the twin pair
			assertSecondTwinRackActionExists(actions, move2.getNameKey());

			// Twin rack action is not allowed for receive wi at position1 of the twin pair
			assertSecondTwinRackActionDoesNotExist(actions, move1.getNameKey());
		});
	}


    /**
     * Builds with the basic model for a TLS inter-block job. Only the first action returned is
     * checked, and its TRANSFER category must be "Asynchronous".
     */
    public void testDispatchSingleMoveGroundedControlAction() throws BizViolation {
        changeModelForYard1111("631411");
        startHibernateAtYard1111();
        TlsInterblockJobTestData interBlockJobTestData = TlsInterblockJobTestData.getTestData();
        interBlockJobTestData.reset();
        endHibernate();
        startHibernateAtYard1111();
        IAhtMove agvMove = AgvModelHelper.createAgvMove(interBlockJobTestData.getCarryWi());
        IAhtWorker worker = AgvModelHelper.createAgvWorker(interBlockJobTestData.getCarryChe());
        Collection<IAhtControlAction> actions = buildControlActionsWithBasicModel(Arrays.asList(agvMove),
                                                                                  Arrays.asList(worker));
        assertTrue("No control actions generated", !actions.isEmpty());
        // Only the first action in iteration order is checked, so the result depends on the order
        // of the collection the builder returns.
        IAhtControlAction agvControlAction = actions.iterator().next();
        String transferType = agvControlAction.getControlActionType().getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER);
        assertTrue("Control action with invalid transfer type", "Asynchronous".equals(transferType));
        endHibernate();
    }

    /**
     * Vessel load with the default layout: both the basic and the advanced model must yield
     * "Direct" as the first action's transfer type.
     */
    public void testBuildDirectTransferControlAction() throws BizViolation {
        changeModelForYard1111("655311");
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        startHibernateAtYard1111();
        loadData.reset();
        ControlTestUtils.layoutYardWithBollards();
        // Assigns an ITV pool for the load data before the session ends, so the builder can find
        // the carry CHE's pool.
        AgvTestUtils.assignItvPoolForPow(loadData);
        endHibernate();
        buildAndAssertControlActionTransferType(loadData, "Direct");
    }

    /**
     * The same vessel load, but every ABM_STACK bin in the origin transfer-zone block gets a rack
     * first. Both models must then yield "Asynchronous".
     */
    public void testBuildAsynchronousTransferControlAction() throws BizViolation {
        changeModelForYard1111("655312");
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        startHibernateAtYard1111();
        loadData.reset();
        ControlTestUtils.layoutYardWithBollards();
        AgvTestUtils.assignItvPoolForPow(loadData);
        endHibernate();
        startHibernateAtYard1111();
        // The block is looked up by the origin transfer-zone name. assertNotNull fails the test
        // before the loop if the block is missing.
        StackBlock tzBlock = StackBlock.findStackBlock(loadData.getOriginAscBlockTzName());
        assertNotNull(tzBlock);
        List<AbstractBin> tzSlotBins = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK"));
        // Each ABM_STACK descendant of the transfer-zone block is racked, so the block has no
        // unracked slot.
        for (AbstractBin bin : tzSlotBins) {
            ControlTestUtils.setupRackForBin(bin);
        }
        endHibernate();
        buildAndAssertControlActionTransferType(loadData, "Asynchronous");
    }

    /**
     * The twin load is made to share the carry CHE of a discharge job. After the scheduler and
     * dispatcher run, the AGV's current assignment is still undispatched while it sits at the drop
     * row. No action may then offer the first twin's move to that AGV.
     */
    public void testBuildTwinActionForCorruptedAgv() throws BizViolation {
        changeModelForYard1111("669171");
        BasicVesselDschOnAgvJobTestData dschData = BasicVesselDschOnAgvJobTestData.getDefaultData();
        BasicVesselTwinLoadJobTestData twinLoadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

        //Try to create a corrupted scenario for ITV with current move not Dispatched.
        //The same ITV can be proposed for a future move as Rack Feasibility: updateSuspendSTATUS()
        twinLoadData.setCarryCheName(dschData.getCarryCheName());

        startHibernateAtYard1111();

        // All AHTs are purged before both data sets are reset, so the shared CHE is created
        // without state from earlier tests.
        ControlTestUtils.purgeAllAhts();
        twinLoadData.reset();
        dschData.reset(false);

        ControlTestUtils.layoutYardWithBollards();

        // The twin work instructions are set to BYPASS for the scheduler run and set back to NONE
        // afterwards.
        ControlTestUtils.updateSuspendStatus(WiSuspendStateEnum.BYPASS, twinLoadData.getCarryWi1(), twinLoadData.getCarryWi2());
        Serializable ahtPoolGKey = AgvTestUtils.assignItvPoolForPow(dschData);
        endHibernate();

        // The scheduler runs outside any session, using the pool key returned by
        // assignItvPoolForPow.
        ControlTestUtils.runAdvancedAgvScheduler(getTestUserContextAtYrd1111(), ahtPoolGKey);

        startHibernateAtYard1111();
        // The discharge job's work instruction must hold an ITV work assignment after the
        // scheduler run.
        assertNotNull("Move not yet scheduled.", dschData.getCarryWi().getWiItvWorkAssignment());

        ControlTestUtils.updateSuspendStatus(WiSuspendStateEnum.NONE, twinLoadData.getCarryWi1(), twinLoadData.getCarryWi2());
        endHibernate();

        // The CHE dispatcher runs after the twins are released. The assertion that follows expects
        // the discharge assignment status to still be UNKNOWN.
        ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

        startHibernateAtYard1111();
        assertEquals("Worker's current move is NOT dispatched", WaStatusEnum.UNKNOWN, dschData.getCarryWi().getWiItvWorkAssignment().getWorkassignmentStatusEnum());

        // The CHE is placed at the drop row while its current assignment is undispatched. This is
        // the state under test.
        dschData.getCarryChe().setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTODROPCNTR);
        endHibernate();

        startHibernateAtYard1111();
        // Actions are built from the basic model for the whole pool, not from hand-picked moves.
        Collection<IAhtControlAction> controlActions = AgvTestUtils.buildControlActionsWithBasicModel(ahtPoolGKey);
        assertTrue("No control actions generated", !controlActions.isEmpty());
        endHibernate();

        // Looks up the action for the first twin's unit with no type filter. A null result means
        // no action offers that move.
        IAhtControlAction controlAction = AgvTestUtils.findControlActionForMove(controlActions, twinLoadData.getUnit1Id());
        assertNull("Twin move should NOT be dispatched to the busy Agv as its NOT yet Laden with current move", controlAction);
    }

    /**
     * A single vessel load whose unit's primary equipment is upgraded to the type in eqType20Tank,
     * with racks on the origin transfer zone. The advanced model must produce actions, but none
     * with Asynchronous transfer for that unit.
     */
    public void testNoRackControlActionForTanks() throws BizViolation {
        changeModelForYard1111("691611");
        AtomicReference<BasicVesselLoadJobTestData> testData = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            String eqType20Tank = "20T0";
            BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            loadData.setUnitId("KRKW6916124");
            loadData.reset();
            ControlTestUtils.setupRacks(loadData.getOriginAscBlockTzName());
            // The equipment type change is recorded with the USER_DBA data source, inside the
            // setup session, before the move is built.
            loadData.getUfv().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);
            testData.set(loadData);
        });
        sessionForYard1111().invokeRunnable(() -> {
            // The move and the worker are built in a new session, after the equipment type change
            // is persisted.
            IAhtMove move = AgvModelHelper.createAgvMove(testData.get().getCarryWi());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());
            Collection<IAhtControlAction> controlActions = buildControlActionsWithAdvancedModel(Arrays.asList(move),
                                                                                                Arrays.asList(worker));
            assertTrue("No actions generated", !controlActions.isEmpty());
            Collection<IAhtControlAction> filteredActions = AgvTestUtils.findControlActionForMove(controlActions,
                                                                                                  testData.get().getUnitId(),
                                                                                                  Arrays.asList("Asynchronous"));
            assertTrue("Asynchronous transfer should NOT be considered for tank moves", filteredActions.isEmpty());
        });
    }

    /**
     * Twin variant of the tank test: both units get the eqType20Tank type and racks are set up on
     * both origins. Neither unit may get an Asynchronous action.
     */
    public void testNoRackActionForTwinTanks() throws BizViolation {
        changeModelForYard1111("691612");
        AtomicReference<BasicVesselTwinLoadJobTestData> testData = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            String eqType20Tank = "20T0";
            BasicVesselTwinLoadJobTestData loadData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            loadData.setUnit1Id("KRKW6916124");
            loadData.setUnit2Id("KRKW6916134");

            loadData.reset();
            ControlTestUtils.setupRacks(loadData.getOrigin1AscBlockTzName());
            ControlTestUtils.setupRacks(loadData.getOrigin2AscBlockTzName());
            // Both twin units are changed, so a rack action for either move would break the
            // assertions below.
            loadData.getUfv1().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);
            loadData.getUfv2().getUfvUnit().getPrimaryEq().upgradeEqType(eqType20Tank, DataSourceEnum.USER_DBA);
            testData.set(loadData);
        });
        sessionForYard1111().invokeRunnable(() -> {
            IAhtMove move1 = AgvModelHelper.createAgvMove(testData.get().getCarryWi1());
            IAhtMove move2 = AgvModelHelper.createAgvMove(testData.get().getCarryWi2());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(testData.get().getCarryChe());
            Collection<IAhtControlAction> controlActions = buildControlActionsWithAdvancedModel(Arrays.asList(move1, move2), Arrays.asList(worker));
            assertTrue("No actions generated", !controlActions.isEmpty());
            Collection<IAhtControlAction> filteredActions = AgvTestUtils.findControlActionForMove(controlActions,
                                                                                                  testData.get().getUnit1Id(),
                                                                                                  Arrays.asList("Asynchronous"));
            assertTrue("Asynchronous transfer should NOT be considered for tank moves", filteredActions.isEmpty());
            // The same check is repeated for the second unit's id.
            filteredActions = AgvTestUtils.findControlActionForMove(controlActions, testData.get().getUnit2Id(), Arrays.asList("Asynchronous"));
            assertTrue("Asynchronous transfer should NOT be considered for tank moves", filteredActions.isEmpty());
        });
    }

    /**
     * An assigned, idle worker must be offered Cancel for its move. After that move is marked
     * Carried and the worker is at the drop row, a Dispatch action must exist for a second,
     * Planned move.
     */
    public void testActionsForAssignedAgv() throws BizViolation {
        changeModelForYard1111("101700");
        AtomicReference<BasicInterBlockJobTestData> testData1 = new AtomicReference<>();
        AtomicReference<BasicInterBlockJobTestData> testData2 = new AtomicReference<>();
        sessionForYard1111().invokeRunnable(() -> {
            List<BasicInterBlockJobTestData> jobTestDataList =
                    new InterBlockTestDataProvider().setUpDataFromXml(TEST_DATA_XML);
            assertTrue("Not enough moves.", jobTestDataList.size() >= 2);
            testData1.set(jobTestDataList.get(0));
            testData2.set(jobTestDataList.get(1));
        });
        sessionForYard1111().invokeRunnable(() -> {
            // The first job is dispatched, and the worker is built from the assignment's CHE, as
            // in the custom dispatched-move test.
            WorkAssignment wa = testData1.get().dispatchCarryWi();

            IAhtMove agvMove = AgvModelHelper.createAgvMove(testData1.get().getCarryWi());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(wa.getWorkassignmentChe());
            worker.setJobStepType(new AhtJobStepType("IDLE"));
            worker.addNextAssignedMove(agvMove);

            Collection<IAhtControlAction> controlActions = buildControlActionsWithAdvancedModel(Arrays.asList(agvMove),
                                                                                                Arrays.asList(worker));
            assertNotNull(controlActions);
            // Actions are matched by the move's job id with type "Cancel".
            Collection<IAhtControlAction> filteredActions = AgvTestUtils.findControlActionForMove(controlActions,
                                                                                                  agvMove.getJobId(),
                                                                                                  Arrays.asList("Cancel"));
            assertTrue("Cancel action should be allowed for assigned move", !filteredActions.isEmpty());
            IAhtMove secondMove = AgvModelHelper.createAgvMove(testData2.get().getCarryWi());
            // The worker and first move are changed in place to the laden, at-drop-row state, and
            // the second move is marked Planned. Then actions are rebuilt for both moves.
            worker.setJobStepType(new AhtJobStepType("ATROWTODROPCNTR"));
            agvMove.setStatus(new AhtMoveStatus("Carried"));
            secondMove.setStatus(new AhtMoveStatus("Planned"));
            controlActions = buildControlActionsWithAdvancedModel(Arrays.asList(agvMove, secondMove), Arrays.asList(worker));
            assertNotNull(controlActions);
            filteredActions = AgvTestUtils.findControlActionForMove(controlActions,
                                                                    secondMove.getJobId(),
                                                                    Arrays.asList("Dispatch"));
            assertTrue("Dispatch to busy action should be allowed for assigned move", !filteredActions.isEmpty());
        });
    }

    /**
     * Shared by the Direct and Asynchronous tests. It builds actions for the carry work
     * instruction and CHE, first with the basic and then with the advanced model. Each time, the
     * first action's TRANSFER category must equal the expected string.
     */
    private void buildAndAssertControlActionTransferType(BasicVesselLoadJobTestData inLoadData,
                                                         String inTransferType) throws BizViolation {

        sessionForYard1111().invokeRunnable(() -> {
            IAhtMove agvMove = AgvModelHelper.createAgvMove(inLoadData.getCarryWi());
            IAhtWorker worker = AgvModelHelper.createAgvWorker(inLoadData.getCarryChe());
            Collection<IAhtControlAction> actions = buildControlActionsWithBasicModel(Arrays.asList(agvMove), Arrays.asList(worker));
            assertTrue("No control actions generated", !actions.isEmpty());
            IAhtControlAction dispatchAction = actions.iterator().next();
            // The structured representation maps categories to strings. A missing TRANSFER entry
            // gives null, which fails assertEquals with the given message.
            String transferType = dispatchAction.getControlActionType()
                                                .getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER);
            assertEquals("Control action generated with wrong transfer type", inTransferType, transferType);

            // The same move and worker are reused for the advanced build, so any difference in
            // transfer type comes from the model alone.
            actions = buildControlActionsWithAdvancedModel(Arrays.asList(agvMove), Arrays.asList(worker));
            assertTrue("No control actions generated", !actions.isEmpty());
            dispatchAction = actions.iterator().next();
            transferType = dispatchAction.getControlActionType()
                                         .getStructuredRepresentation().get(ControlActionTypeCategory.TRANSFER);
            assertEquals("Control action generated with wrong transfer type", inTransferType, transferType);
        });
    }

    /**
     * Passes the types "SecondTwin" and "Asynchronous" and requires that the lookup returns
     * nothing for the move.
     */
    private static void assertSecondTwinRackActionDoesNotExist(Collection<IAhtControlAction> inActions,
                                                               String inMoveId) {
        assertControlActionDoesNotExist(inActions, inMoveId, "SecondTwin", "Asynchronous");
    }

    /**
     * Counterpart of the method above: the same two types must yield at least one action for the
     * move.
     */
    private static void assertSecondTwinRackActionExists(Collection<IAhtControlAction> inActions,
                                                         String inMoveId) {
        assertControlActionExists(inActions, inMoveId, "SecondTwin", "Asynchronous");
    }

    /**
     * Calls assertControlAction with exists set to true.
     */
    private static void assertControlActionExists(Collection<IAhtControlAction> inActions,
                                                  String inMoveId,
                                                  String... inActionTypes) {
        assertControlAction(inActions, inMoveId, true, inActionTypes);
    }

    /**
     * Calls assertControlAction with exists set to false.
     */
    private static void assertControlActionDoesNotExist(Collection<IAhtControlAction> inActions,
                                                        String inMoveId,
                                                        String... inActionTypes) {
        assertControlAction(inActions, inMoveId, false, inActionTypes);
    }

    /**
     * Matches actions with AgvTestUtils.findControlActionForMove by move id and the given type
     * strings, then asserts the result is non-empty or empty depending on inExists. The failure
     * message includes the move id and the type list.
     */
    private static void assertControlAction(Collection<IAhtControlAction> inActions,
                                            String inMoveId,
                                            boolean inExists,
                                            String... inActionTypes) {
        Collection<IAhtControlAction> actions = AgvTestUtils.findControlActionForMove(inActions, inMoveId,
                                                                                      Arrays.asList(inActionTypes));
        // Either branch names the move and the types in its message, so a failing test shows which
        // lookup failed.
        if (inExists) {
            assertTrue(String.format("Expecting a control action for %s of action types %s", inMoveId,
                                     Arrays.asList(inActionTypes)), !actions.isEmpty());
        } else {
            assertTrue(String.format("Not expecting any control action for %s of action types %s", inMoveId,
                                     Arrays.asList(inActionTypes)), actions.isEmpty());
        }
    }

	/**
	 * Second origin is set to block 02ASC, transfer zone 02WS and fetch CHE ASC02. reset comes
	 * after these setters so that the data it builds uses them, and the door directions are
	 * applied to the reset work instructions.
	 */
	private BasicVesselTwinLoadJobTestData setupTwinLoadFromDifferentBlock(DoorDirectionEnum inDirectionOfFirstTwin,
                                                                           DoorDirectionEnum inDirectionOfSecondTwin)
            throws BizViolation {
		BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
		twinData.setFetchChe2Name("ASC02");
		twinData.setOrigin2("020111.1");
		twinData.setOrigin2AscBlockName("02ASC");
		twinData.setOrigin2AscBlockTzName("02WS");
		twinData.setOrigin2TzPosition("020421.1");
		twinData.setAutoDbPos2Origin("YARD.02ASC.1.011.1");
		twinData.setAutoDbPosOrigin2WsTzSlot("WSTP.02WS.1");

		// Clean up data from other tests
		twinData.reset();

		twinData.getCarryWi1().updateWiDoorDirection(inDirectionOfFirstTwin);
		twinData.getCarryWi2().updateWiDoorDirection(inDirectionOfSecondTwin);

		return twinData;
	}

    /**
     * Sets both origins to their first-row positions and purges moves. It then initializes the
     * yard and CHEs, creates one transfer zone per origin block, clears move kinds on the WS
     * transfer zones, and only after that creates units and sets door directions.
     */
    private BasicVesselTwinLoadJobTestData setupTwinLoadWithDoubleEndedBlock(String inLsTzName1,
                                                                             String inLsTzName2,
                                                                             DoorDirectionEnum inDirectionOfFirstTwin,
                                                                             DoorDirectionEnum inDirectionOfSecondTwin)
            throws BizViolation {
		BasicVesselTwinLoadJobTestData twinData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();

		twinData.setFetchChe2Name("ASC02");
		twinData.setOrigin2("020011.1");
		twinData.setOrigin2AscBlockName("02ASC");
		twinData.setOrigin2AscBlockTzName("02WS");
		twinData.setOrigin2TzPosition("020421.1");
		twinData.setAutoDbPos2Origin("YARD.02ASC.1.001.1");
		twinData.setAutoDbPosOrigin2WsTzSlot("WSTP.02WS.1");

		// Only the first origin's position and DB position are overridden here. Its block and
		// transfer zone keep their defaults.
		twinData.setOrigin1("010011.1");
		twinData.setAutoDbPos1Origin("YARD.01ASC.1.001.1");

		// Clean up data from other tests
		ControlTestUtils.purgeMovesAndHistory();
		twinData.initYardAndChes();

		initLsTzWithWsMoveKindsAllowed(twinData.getOrigin1AscBlockName(), twinData.getFetchChe1(), inLsTzName1);
		initLsTzWithWsMoveKindsAllowed(twinData.getOrigin2AscBlockName(), twinData.getFetchChe2(), inLsTzName2);

		// To reset the stale bins if already initialized in previous tests
		StackBlock originTzBlock1 = StackBlock.findStackBlock(twinData.getOrigin1AscBlockTzName());
		ControlTestUtils.resetMoveKindAllowedForBin(originTzBlock1);
		StackBlock originTzBlock2 = StackBlock.findStackBlock(twinData.getOrigin2AscBlockTzName());
		ControlTestUtils.resetMoveKindAllowedForBin(originTzBlock2);

		// Units are created only after the transfer zones and bins are set up, and the door
		// directions are then applied to the new work instructions.
		twinData.initUnits();

		twinData.getCarryWi1().updateWiDoorDirection(inDirectionOfFirstTwin);
		twinData.getCarryWi2().updateWiDoorDirection(inDirectionOfSecondTwin);

		return twinData;
	}

    /**
     * Prepares one transfer zone for a block. It finds or creates the transfer-zone block, purges
     * units and CHEs that reference it, builds sections and stacks, and links it to the origin
     * block as ROWLOW. It then allows vessel load, vessel discharge and yard moves, initializes
     * stack status, racks every stack of row 1 and gives the fetch CHE a zone over the same range.
     */
    private static void initLsTzWithWsMoveKindsAllowed(String inAscBlockName, Che inFetchChe,
                                                       String inTzName) {
        StackBlock originBlock1 = StackBlock.findStackBlock(inAscBlockName);
        assertNotNull(originBlock1);
        StackBlock lsTz = YardTestUtils.findOrCreateStackBlock(inTzName, YardTestUtils.getDefaultWheeledTZBlockFieldChanges());
        assertNotNull(lsTz);

        // Clean up data from other tests
        YardTestUtils.purgeUnitsReferencingBins(Arrays.asList(new Serializable[]{lsTz.getAbnGkey()}));
        YardTestUtils.clearChesReferencingBins(Arrays.asList(new Serializable[]{lsTz.getAbnGkey()}));
        // The numbers 1, 2, 1 and 5 match the BlockRange given to the CHE zone at the end,
        // followed by 0, 0 there, so the CHE zone covers the range just built.
        YardTestUtils.createOrUpdateSectionsAndStacks(lsTz, 1, 2, 1, 5,
                YardTestUtils.getDefaultWheeledTZSectionFieldChanges(), true);
        // Confirms that ABM_SECTION bins were created before the section lookup below depends on
        // them.
        assertTrue(lsTz.descendantsOfBinTypeExist(BinType.findBinType("ABM_SECTION")));

        TransferZoneAssociation association = YardTestUtils.findOrCreateTransferZoneAssociation(originBlock1, lsTz,
                        TZBlockAssociationEnum.ROWLOW);
        assertNotNull(association);
        YardTestUtils.createOrUpdateMoveKindsAllowed(lsTz, new WiMoveKindEnum[] {
                WiMoveKindEnum.VeslLoad, WiMoveKindEnum.VeslDisch, WiMoveKindEnum.YardMove });

        YardTestUtils.initializeStackStatusForBlock(lsTz);

        // Only the section at row index 1 is racked. Every stack it owns is hydrated from its gkey
        // and racked.
        YardSection rackSection = YardSection.findYardSectionFromBlockAndRowIndex(lsTz, 1L);
        assertNotNull(rackSection);
        Serializable[] stackGKeys = YardStack.findAllYardStacksOwnedBySection(rackSection.getAbnGkey());

        for (Serializable stackGKey : stackGKeys) {
            YardStack stack = YardStack.hydrate(stackGKey);
            ControlTestUtils.setupRackForBin(stack);
        }
        ControlTestUtils.findOrCreateCheZone(inFetchChe, new BlockRange(lsTz, 1, 2, 1, 5, 0, 0));
    }

    /**
     * Runs a DRL file through AgendaKnowledgeHelper and returns the actions the rules emit. It
     * reads the advanced model in its own start/end session, even when the caller already has one
     * open. Moves, workers and types are the facts, and a job-step configurator is the only
     * global.
     */
    private Collection<IAhtControlAction> runCustomControlActionBuilder(String inDrlFilePath,
                                                                        Collection<IAhtMove> inMoves,
                                                                        Collection<IAhtWorker> inWorkers,
                                                                        Collection<IAhtControlActionType> inTypes) throws BizViolation {
        startHibernateAtYard1111();
        AhtProblemSnapshot problemSnapshot = AgvTestUtils.readAdvancedAgvModelConfiguration();
        endHibernate();
        IAgvControlActionBuilder builder = new AgvControlActionBuilder(problemSnapshot.getModel());
        // The rules write into this list through the wrapper, and the method returns the same
        // list.
        Collection<IAhtControlAction> results = new ArrayList<>();
        // Resource map from the DRL path to the rule resource type name, loaded from the
        // classpath.
        Map<String, String> resources = new HashMap<>();
        resources.put(inDrlFilePath, "org.drools.builder.ResourceType.DRL");
        // The resource set is named after the DRL path, so each rule file has its own name.
        Resources workflowResources = new Resources("CUSTOM_AGV_CONTROL_ACTION_BUILDER_RESOURCES:" + inDrlFilePath,
                                                    IResources.ExecutionType.CLASSPATH, resources);
        IRulesThreadManagerMutable mutableCollectionWrapper = new RulesThreadManagerMutableCollectionWrapper(results);
        Map<String, Object> globalMap = new HashMap<>();
        // The global key "jobStepModelConfig" carries a configurator built from the snapshot's
        // job-step models. This key is the only global passed to the rule run.
        globalMap.put("jobStepModelConfig", new ControlActionJobStepModelConfigurator(problemSnapshot.getJobStepModels()));

        // Facts are added in the order moves, workers, action types, and only what the caller
        // passes is inserted.
        List<Object> facts = new ArrayList<>();
        facts.addAll(inMoves);
        facts.addAll(inWorkers);
        facts.addAll(inTypes);

        AgendaKnowledgeHelper agendaKnowledgeHelper = new AgendaKnowledgeHelper(workflowResources,
                                                                                mutableCollectionWrapper,
                                                                                null,
                                                                                this.getClass().getSimpleName());
        // A BizViolation is logged, not rethrown. The caller then gets whatever was collected
        // before the failure, which may be an empty list.
        try {
            agendaKnowledgeHelper.runRules(globalMap, facts);
        } catch (BizViolation inBizViolation) {
            LOGGER.error("Issue building control actions: [" + inBizViolation.toString() + "]");
        }
        return results;
    }

    /**
     * Reads the full model from the spreadsheet file. Unlike the other builders, it does not read
     * from the database.
     */
    protected AhtProblemSnapshot readAgvProblemSnapshot() throws Exception {
        AgvExcelFileReader reader = new AgvExcelFileReader(AGV_MODEL_SPREADSHEET);
        return reader.readAgvModel();
    }

    /**
     * The advanced model is read through the named Groovy configuration reader in the thread's
     * user context, then passed to the shared builder with the given moves and AGVs.
     */
    private static Collection<IAhtControlAction> buildControlActionsWithAdvancedModel(Collection<IAhtMove> inMoves,
                                                                                      Collection<IAhtWorker> inAgvs) throws BizViolation {
        AhtProblemSnapshot problemSnapshot = AgvTestUtils.readAgvModelConfiguration(ContextHelper.getThreadUserContext(),
                                                                                    "AgvModelAdvancedConfigurationReader",
                                                                                    "extension/system/agv/advanced/AgvModelAdvancedConfigurationReader.groovy");
        return AgvTestUtils.buildControlActionsWithModel(inMoves, inAgvs, problemSnapshot);
    }

    /**
     * Same as the advanced variant but with the basic model configuration, so the two can be
     * compared on the same inputs.
     */
    private static Collection<IAhtControlAction> buildControlActionsWithBasicModel(Collection<IAhtMove> inMoves,
                                                                                   Collection<IAhtWorker> inAgvs) throws BizViolation {
        AhtProblemSnapshot problemSnapshot = AgvTestUtils.readBasicAgvModelConfiguration();
        return AgvTestUtils.buildControlActionsWithModel(inMoves, inAgvs, problemSnapshot);
    }

    /**
     * @param inBlockName the block name
     * @return Block abnGkey of <code>inBlockName</code>, or Serializable(-1) if the block is not found.
     */
    @NotNull
    private static Serializable getBlockGKey(String inBlockName) {
        // The not-found key is boxed as Long -1, so a caller must compare it as a Long to detect a
        // missing block.
        StackBlock block = StackBlock.findStackBlock(inBlockName);
        return block != null ? block.getPrimaryKey() : Long.valueOf(-1L);
    }
}
