/*
 * Integration tests that check which work queue the work instructions of an ASC move land in once
 * the move is dispatched. Every test follows the same order: read a spreadsheet model, write it to
 * the database for one block, usually run the ASCID scheduler and check the move purpose, run the
 * CHE dispatcher, then open a session as the ASC user and inspect the work instructions tied to
 * the move's work assignment. The split tests go on to the second leg. They reach it through
 * getNextWorkInstruction, relocate it, complete the first assignment, and dispatch the second leg
 * by hand in a fresh session before checking its queue.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscIntraMovesWorkQueueSaTestSuite  extends BaseAscDataTestCase{

    public AscIntraMovesWorkQueueSaTestSuite(String testName) {
        super(testName);

    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Raises logging for this suite, the task handler package and the dispatcher and manager
        // classes so that dispatch steps are traced. This runs after the base setup has finished.
        LOGGER.setLevel(Level.INFO);
        LogUtils.setLogLevel("com.talbero.control.business.taskhandlers", Level.DEBUG);

        //controller logging
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
    }

    @Override
    public void tearDown() throws Exception {
        // Logger levels are global and outlive the test, so they are reset here, before the base
        // teardown. They go to WARN, not to whatever level was in force before setUp.
        LogUtils.setLogLevel("com.talbero.control.business.taskhandlers", Level.WARN);

        //controller logging
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
        super.tearDown();
    }

    /**
     * Expects the scheduler to plan a PREPOSITION move for the container and, after dispatch,
     * every work instruction on its work assignment to sit in the background work queue.
     */
    public void testWorkQueueForPrepositionMove() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscIntrastackDoorDirectionSaTestSuite.testPrepositionWithDoorDirection.xlsx";
        //parse excel, save to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The returned key identifies the block, which the scheduler run and the move-count
        // assertions are scoped to.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        String prepositionCtr = "04XY000001";

        IAscUnit unit = excelModel.getUnits().findByNameKey(prepositionCtr);
        Long ufvGkey = (Long) unit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");

        // Passes the default ASCID config provider explicitly, where the other tests use the
        // overload without one.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, AscTestUtils.getDefaultAscidConfigProvider());

        //verify move will be created
        IAscMove move = results.getResultsModel().findFirstMoveForUnit(prepositionCtr);
        assertNotNull("scheduler should have included a preposition for " + prepositionCtr, move);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());

        // Dispatch turns pending moves into work assignments. This is why the status below is
        // UNKNOWN, while the intra-split test shows PENDING_DISPATCH before dispatch.
        runCheDispatcher();

        //verify Wa status after dispatch
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
        // Hydrating the move and walking from work assignment to work instruction to queue all
        // happen inside this session. The finally closes it even when an assertion fails.
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction
                    .findAssociatedWorkInstruction(wa.getWorkassignmentGkey());

            // If no work instruction is associated with the assignment, the loop runs zero times
            // and nothing about the queue is checked.
            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate SplitWi", wi);
                assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, wi.getWiWorkQueue().getWqName());
            }

        } finally {
            endHibernate();
        }
    }

    /**
     * Same flow as the preposition test, but for a REHANDLE move read from a different model. The
     * config-less scheduler overload is used here.
     */
    public void testWorkQueueForRehandleMove() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx";

        //parse excel, save to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        String rehandleCtr = "01XY000002";

        //runs scheduler and verify move was created
        IAscModel results = runAscidScheduler(blockGkey).getResultsModel();
        // There is no null check on the move, so a missing move fails with an exception at
        // getMovePurpose rather than an assertion message.
        IAscMove move = results.findFirstMoveForUnit("01XY000002");
        assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, move.getMovePurpose());

        runCheDispatcher();

        //verify Wa status after dispatch
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction
                    .findAssociatedWorkInstruction(wa.getWorkassignmentGkey());

            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate SplitWi", wi);
                assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, wi.getWiWorkQueue().getWqName());
            }

        } finally {
            endHibernate();
        }
    }


    /**
     * No scheduler run here: the dispatcher works directly on the single HOUSEKEEPING move that
     * writeModelToDatabase stored from the spreadsheet.
     */
    public void testWorkQueueForHousekeepingMove() throws Exception {
        String ctrId = "07HK000001";
        String filePath = "testdata/ascdata/grandmodel/AscgmHousekeepingSaTestSuite.testSingleImminentHousekeepingMove.xlsx";

        //parse excel, save to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);
        // writeModelToDatabase records the new database key of each move as an optional property
        // on the in-memory model, which is how the test finds the stored move.
        Serializable move1Gkey = (Serializable) excelModel.findFirstMoveForUnit("07HK000001")
                .getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

        //reconcile moves
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.HOUSEKEEPING, blockGkey);

        // Stamps the move's start time with the current time in its own short session before
        // dispatch. There is no try/finally here, unlike the later sessions.
        startHibernateWithAscUser();
        AscMove move1 = (AscMove) HibernateApi.getInstance().load(AscMove.class, move1Gkey);
        move1.setAscmoveStartTime(new Date());
        endHibernate();

        //dispatch
        runCheDispatcher();

        assertWaStatusForAscMove(move1Gkey, WaStatusEnum.UNKNOWN);
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            AscMove ascMove = AscMove.hydrate(move1Gkey);
            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction
                    .findAssociatedWorkInstruction(wa.getWorkassignmentGkey());

            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate SplitWi", wi);
                assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, wi.getWiWorkQueue().getWqName());
            }

        } finally {
            endHibernate();
        }
    }

    /**
     * Walks an intrastack move through a split. The model has one INTRASTACK move, and the
     * scheduler adds a SPLIT_INTRASTACK move for the same unit. Dispatching handles only the first
     * of the two. A second scheduler run keeps one move of each purpose. The first leg is then
     * completed and the second leg is dispatched manually, and both legs are checked for the
     * background queue.
     */
    public void testWorkQueueForIntraSplitMove() throws Exception {
        String ctrId = "01XY001008";
        // Carries the key of the second-leg work instruction out of the first session into the
        // second one. It stays 0 until the loop sets it.
        Long wiGkey = 0L;

        String filePath01 = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testDispatchAndCompletionOfMoveSplit.xlsx";

        //parse excel, save to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //reconcile moves
        assertAscMoveCountInDatabase(1, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

        Serializable move1Gkey = (Serializable) excelModel.findFirstMoveForUnit("01XY001008")
                .getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        // Before any scheduling or dispatch, the stored move is still PENDING_DISPATCH.
        assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);

        // --------   run scheduler  -------------
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        // Two moves exist
        assertAscMoveCountInDatabase(2, blockGkey);

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

        IAscModel ascModel = results.getResultsModel();
        List<IAscMove> list = ascModel.getUnits().findByNameKey(ctrId).getMoves();

        // Takes the first two moves in the order getMoves returns them. The status checks after
        // dispatch expect index 0 to be dispatched first and index 1 to wait.
        move1Gkey = list.get(0).getMoveGkey();
        Serializable move2Gkey = list.get(1).getMoveGkey();

        assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);
        assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);

        runCheDispatcher();

        //verify Wa status after dispatch
        assertWaStatusForAscMove(move1Gkey, WaStatusEnum.UNKNOWN);
        // Only one of the two moves is dispatched in this pass. The split move stays
        // PENDING_DISPATCH.
        assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);

        // --------   run scheduler again  -------------
        AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
        results11.assertSuccess();

        // Two moves exist
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

        ascModel = results11.getResultsModel();
        list = ascModel.getUnits().findByNameKey(ctrId).getMoves();
        // After the second scheduler run, the unit's first move is treated as the one this
        // dispatch should pick up.
        Serializable move3Gkey = list.get(0).getMoveGkey();
        
        //dispatch
        runCheDispatcher();

        //verify Wa status after dispatch
        assertWaStatusForAscMove(move3Gkey, WaStatusEnum.UNKNOWN);
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            AscMove ascMove1 = AscMove.hydrate(move1Gkey);
            WorkAssignment wa = ascMove1.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction
                    .findAssociatedWorkInstruction(wa.getWorkassignmentGkey());

            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate SplitWi", wi);
                // The second leg is reached through the next-instruction link of each first-leg
                // instruction. With several instructions, wiGkey keeps only the last one.
                WorkInstruction nextWi = wi.getNextWorkInstruction();
                wiGkey = nextWi.getWiGkey();
                // Gives the second-leg instruction a fixed position in yard 1111, so the manual
                // dispatch below has a concrete position to dispatch from.
                LocPosition newLoc = LocPosition.createYardPosition(getYrd1111(), "M10451.2", null, null, true);

                nextWi.updateWiPosition(newLoc);

                assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, wi.getWiWorkQueue().getWqName());
                // Completes the first-leg work assignment once per work instruction in the list,
                // after that instruction's queue has been checked.
                AscTestUtils.completeWorkAssignmentTestsOnly(ascMove1);
            }

        } finally {
            endHibernate();
        }

        // A fresh session is used so that the second leg is loaded again by key, after the first
        // session has ended.
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            String cheGkey = Che.findCheByShortName("01XYHW", ContextHelper.getThreadYard()).getCheGkey().toString();
            assertNotNull(cheGkey);
            WorkInstruction nextWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
            List<CheUnitAssignment> dispatch = new ArrayList<CheUnitAssignment>();
            // The manual dispatch is built from one unit assignment: the second leg's unit yard
            // visit key paired with the position set above.
            CheUnitAssignment second = new CheUnitAssignment(nextWi.getWiUyv().getUyvGkey(), nextWi.getWiPosition());
            dispatch.add(second);
            // Dispatches to the CHE found by short name with purpose SPLIT_INTRASTACK. The
            // returned assignment is then attached to the instruction.
            WorkAssignment agvWa = getControlDispatcher().dispatch(dispatch , cheGkey, WaMovePurposeEnum.SPLIT_INTRASTACK);
            nextWi.updateWiItvWorkAssignment(agvWa);
            // Reloads the instruction by key before reading its queue, so the check uses the state
            // held in the session after the assignment was attached.
            nextWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
            assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, nextWi.getWiWorkQueue().getWqName());
        } finally {
            endHibernate();
        }
    }

    /**
     * For an outbound split, each first-leg work instruction is expected in the background queue,
     * and its next instruction in the XYASC transfer queue.
     */
    public void testWorkQueueForAscOutboundMoveSplit() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testOutboundMoveSplit.xlsx";

        //parse excel, save to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        String splitCtr = "01XYSPLIT1";

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);

        //verify split move will be created
        IAscModel resultsModel = testResults.getResultsModel();
        IAscMove move = resultsModel.findFirstMoveForUnit(splitCtr);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.SPLIT_INTRASTACK, move.getMovePurpose());

        runCheDispatcher();

        //verify Wa status after dispatch
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            String transferWq = "XYASC";
            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction
                    .findAssociatedWorkInstruction(wa.getWorkassignmentGkey());

            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate SplitWi", wi);
                assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, wi.getWiWorkQueue().getWqName());
                WorkInstruction ascWi = wi.getNextWorkInstruction();
                assertNotNull("could main Wi", ascWi);
                assertEquals("expecting Transfer work queue XYASC", transferWq,
                        ascWi.getWiWorkQueue().getWqName());
            }

        } finally {
            endHibernate();
        }
    }

    /**
     * For an inbound split, the scheduler's first move for the unit is TRANSFER_IN. The block then
     * holds two moves: one SPLIT_INTRASTACK and no SPLIT_TRANSFER_IN. The first leg is checked
     * against XYASC, and the manually dispatched second leg against the background queue.
     */
    public void testWorkQueueForAscInboundMoveSplit() throws Exception {
        Long wiGkey = 0L;
        String filePath = "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testInboundUtrWithMoveSplit.xlsx";

        //parse excel, save to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //run ascid scheduler
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel dbModel = results.getResultsModel();
        IAscMove move = dbModel.findFirstMoveForUnit("04XY000001");
        assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_IN, move.getMovePurpose());

        //reconcile moves
        assertAscMoveCountInDatabase(2, blockGkey);
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_TRANSFER_IN, blockGkey);
        assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_IN, move.getMovePurpose());
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
        // Sets the TRANSFER_IN move's work instruction to the PLANNED stage before running the
        // dispatcher.
        updateWorkInstructionMoveStage(move.getWiGkey(), WiMoveStageEnum.PLANNED);

        //dispatch
        runCheDispatcher();

        //verify Wa status after dispatch
        assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
        startHibernateWithAscUser();
        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            String transferWq = "XYASC";

            AscMove ascMove = AscMove.hydrate(move.getMoveGkey());
            WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
            List<WorkInstruction> workInstructions = WorkInstruction
                    .findAssociatedWorkInstruction(wa.getWorkassignmentGkey());

            for (WorkInstruction wi : workInstructions) {
                assertNotNull("could not locate SplitWi", wi);
                WorkInstruction nextWi = wi.getNextWorkInstruction();
                assertNotNull("could not locate SplitWi", nextWi);
                wiGkey = nextWi.getWiGkey();
                // Moves the second leg to a fixed position in yard 1111 before the first
                // assignment is completed, mirroring the intra-split test.
                LocPosition newLoc = LocPosition.createYardPosition(getYrd1111(), "M40201.2", null, null, true);

                nextWi.updateWiPosition(newLoc);

                // Unlike the outbound split, the first-leg instruction here is compared with the
                // XYASC queue name, not the background queue.
                assertEquals("expecting Background work queue XYASC", transferWq,
                        wi.getWiWorkQueue().getWqName());
                AscTestUtils.completeWorkAssignmentTestsOnly(ascMove);
            }

        } finally {
            endHibernate();
        }
        startHibernateWithAscUser();

        try {
            String backgroundWq = WorkQueue.getBackgroundWqName();
            // The second leg is dispatched to the CHE with short name C04XYE, looked up in the
            // thread's current yard.
            String cheGkey = Che.findCheByShortName("C04XYE", ContextHelper.getThreadYard()).getCheGkey().toString();
            assertNotNull(cheGkey);
            WorkInstruction nextWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
            List<CheUnitAssignment> dispatch = new ArrayList<CheUnitAssignment>();
            CheUnitAssignment second = new CheUnitAssignment(nextWi.getWiUyv().getUyvGkey(), nextWi.getWiPosition());
            dispatch.add(second);
            WorkAssignment agvWa = getControlDispatcher().dispatch(dispatch , cheGkey, WaMovePurposeEnum.SPLIT_INTRASTACK);
            nextWi.updateWiItvWorkAssignment(agvWa);
            nextWi = (WorkInstruction) _hibernateApi.load(WorkInstruction.class, wiGkey);
            assertEquals("expecting Background work queue " + backgroundWq, backgroundWq, nextWi.getWiWorkQueue().getWqName());
        } finally {
            endHibernate();
        }
    }
    /**
     * Static, so the logger exists before setUp changes its level.
     */
    private static final Logger LOGGER = Logger.getLogger(AscIntraMovesWorkQueueSaTestSuite.class);
}
