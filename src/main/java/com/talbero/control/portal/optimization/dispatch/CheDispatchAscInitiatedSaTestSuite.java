package com.talbero.control.portal.optimization.dispatch;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.StackStatusTestUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.moves.XpwWorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.TransferZoneAssociation;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * End to end tests for dispatch solver to verify that legal dispatches are made.
 *
 */
public class CheDispatchAscInitiatedSaTestSuite extends BaseAscDispatchTestCase {

    // Temp blocked status
    static final String STACK_STATUS_TEMPBLOCK_DIC = "X     D";

    public CheDispatchAscInitiatedSaTestSuite(@NotNull final String inS) {
        super(inS);
    }

    /*
     * Dispatch work instruction to rack.
     */
    public void testSuccessfulDispatchToRack() throws Exception {
        // The same workbook is used by testSuccessfulDispatchToRackWithPriorCompletedPlans and
        // testSuccessfulDispatchToRackInitiatedWithSplit. Changing it affects all three tests.
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testSuccessfulDispatchToRack.xlsx";

        // Write the input model to the database
        final Serializable blockGkey = writeModelAndAssert(filePath);

        // Run the ASC solver
        IAscModel resultsModel = runAscSchedulerAndAssert(blockGkey);

        // Grab the UYV we expect to be dispatched to the CHE
        final IndexSet<IAscMove> ascModelMoves = resultsModel.getMoves();

        // Takes the move at the base index of the solved model. This assumes the solver produced
        // at least one move.
        final Serializable uyvGkey = getUyvGkeyFromAscMove(ascModelMoves.getByIndex(ascModelMoves.getBaseIndex()).getMoveGkey());

        final WaMovePurposeEnum unitMovePurpose = WaMovePurposeEnum.TRANSFER_OUT;
        final Serializable cheGkey = findCheGkeyByName("C04XYE");

        // Run dispatch logic
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure there is a dispatch for the UYV
        assertOnCheUnitDispatchAction(dispatchActions, unitMovePurpose, uyvGkey, cheGkey);

    }

    public void testUnsuccessfulDispatchToDirect() throws Exception {
        // Shared with testUnsuccessfulDispatchToDirectWithPriorUncompletedPlans.
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testUnsuccessfulDispatchToDirect.xlsx";

        // Write the input model to the database
        final Serializable blockGkey = writeModelAndAssert(filePath);

        // Set busy signal for both ASCs so they should not receive the move
        final Serializable c04xywGkey = findCheGkeyByName("C04XYW");
        final Serializable c04xyeGkey = findCheGkeyByName("C04XYE");
        // Set after the model is written and before the solver runs, so both the ASC solve and the
        // dispatch see a zero workload.
        setCheWorkload(c04xywGkey, 0);
        setCheWorkload(c04xyeGkey, 0);

        // Run the ASC solver
        runAscSchedulerAndAssert(blockGkey);

        // Run dispatch logic
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure no CHEs received any dispatches
        assertNoDispatchForChe(dispatchActions, c04xywGkey);
        // Both ASCs are checked, so a dispatch to either one fails the test.
        assertNoDispatchForChe(dispatchActions, c04xyeGkey);

    }

    /*
     * Dispatch work instruction to rack.
     *
     * Prior completed plans at yard 1111
     */
    public void testSuccessfulDispatchToRackWithPriorCompletedPlans() throws Exception {
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testSuccessfulDispatchToRack.xlsx";

        // Write the input model to the database
        final Serializable blockGkey = writeModelAndAssert(filePath);

        // Run the ASC solver
        IAscModel resultsModel = runAscSchedulerAndAssert(blockGkey);

        // Grab the UYV we expect to be dispatched to the CHE
        final IndexSet<IAscMove> ascModelMoves = resultsModel.getMoves();


        // The move lookup and entity navigation need an open session. endHibernate sits in finally
        // so the session is closed even when an assertion throws.
        startHibernateAtYard1111();

        try {
            // Create a prior work instruction for the unit of the written move
            Collection<AscMove> onlyMoveColl = AscTestUtils.getAscMoveManager().findMoves(blockGkey);
            assertNotNull("One move shold have been written to the database [collection is null]", onlyMoveColl);
            assertFalse("One move shold have been written to the database [collection is empty]", onlyMoveColl.isEmpty());

            // The collection's order is not defined. This relies on exactly one move being
            // written, but the assertions above only prove that it is not empty.
            AscMove onlyMove = (AscMove) onlyMoveColl.toArray()[0];
            // The prior move starts at the origin of the ASC move
            LocPosition moveOrigin = onlyMove.createAscmoveOriginLocPosition();
            UnitYardVisit uyv = onlyMove.getAscmoveUyv();
            WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();
            // The move number comes from the ASC move's own work instruction, so the new
            // instruction is numbered relative to it for the same unit.
            Double priorMoveNumber = onlyMove.getAscmoveWorkInstruction().calculateNewWiMoveNumberPrev();
            WorkInstruction priorWi = WorkInstruction.createWorkInstruction(uyv, priorMoveNumber, wq, 3, moveOrigin);
            assertNotNull("The prior yard move could not be created", priorWi);
            // This stage is what sets the test apart from
            // testUnsuccessfulDispatchToDirectWithPriorUncompletedPlans, which builds the same
            // prior instruction but leaves it PUT_UNDERWAY and expects no dispatch at all.
            priorWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

        } finally {
            endHibernate();
        }

        // Grab the UYV we expect to be dispatched to the CHE
        final Serializable uyvGkey = getUyvGkeyFromAscMove(ascModelMoves.getByIndex(ascModelMoves.getBaseIndex()).getMoveGkey());

        final WaMovePurposeEnum unitMovePurpose = WaMovePurposeEnum.TRANSFER_OUT;
        // Same input file as testSuccessfulDispatchToRack, which expects C04XYE. Here the
        // completed prior instruction is the only added step, and the dispatch is expected on
        // C04XYW instead.
        final Serializable cheGkey = findCheGkeyByName("C04XYW");

        // Run dispatch logic
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure dispatched
        assertFalse("At least one dispatch action should have been found", dispatchActions.isEmpty());

        // Make sure there is a dispatch for the UYV
        assertOnCheUnitDispatchAction(dispatchActions, unitMovePurpose, uyvGkey, cheGkey);

    }

    /*
     * Prior, uncompleted plans at direct yard 1111
     *
     */
    public void testUnsuccessfulDispatchToDirectWithPriorUncompletedPlans() throws Exception {
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testUnsuccessfulDispatchToDirect.xlsx";

        // Write the input model to the database
        final Serializable blockGkey = writeModelAndAssert(filePath);

        // Set busy signal for both ASCs so they should not receive the move
        final Serializable c04xywGkey = findCheGkeyByName("C04XYW");
        final Serializable c04xyeGkey = findCheGkeyByName("C04XYE");
        setCheWorkload(c04xywGkey, 0);
        setCheWorkload(c04xyeGkey, 0);

        // Run the ASC solver
        runAscSchedulerAndAssert(blockGkey);

        // As in the rack test, the prior instruction is written after the ASC solve and before
        // dispatch. The solver therefore never sees it; only the dispatch problem does.
        startHibernateAtYard1111();

        try {
            // Create a prior work instruction for the unit of the written move
            Collection<AscMove> onlyMoveColl = AscTestUtils.getAscMoveManager().findMoves(blockGkey);
            assertNotNull("One move shold have been written to the database [collection is null]", onlyMoveColl);
            assertFalse("One move shold have been written to the database [collection is empty]", onlyMoveColl.isEmpty());

            AscMove onlyMove = (AscMove) onlyMoveColl.toArray()[0];
            // The prior move starts at the origin of the ASC move
            LocPosition moveOrigin = onlyMove.createAscmoveOriginLocPosition();
            UnitYardVisit uyv = onlyMove.getAscmoveUyv();
            WorkQueue wq = ControlTestUtils.findOrCreateTransferQueue();
            Double priorMoveNumber = onlyMove.getAscmoveWorkInstruction().calculateNewWiMoveNumberPrev();
            WorkInstruction priorWi = WorkInstruction.createWorkInstruction(uyv, priorMoveNumber, wq, 3, moveOrigin);
            assertNotNull("The prior yard move could not be created", priorWi);
            // Leaving the prior instruction PUT_UNDERWAY rather than COMPLETE is what keeps both
            // ASCs from receiving the move.
            priorWi.updateWiMoveStage(WiMoveStageEnum.PUT_UNDERWAY);

        } finally {
            endHibernate();
        }

        // Run dispatch logic
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure no CHEs received any dispatches
        assertNoDispatchForChe(dispatchActions, c04xywGkey);
        assertNoDispatchForChe(dispatchActions, c04xyeGkey);

    }

    /**
     * Intrastack Move that must be split into pickup and drop
     *
     */
    public void testSuccessfulSplitDispatch() throws Exception {

        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testSuccessfulSplitDispatch.xlsx";

        // Write the input model to the database
        final Serializable blockGkey = writeModelAndAssert(filePath);
        // Allow up to 2 ASCs in order to allow a split
        runAscSchedulerAndAssert(blockGkey, 2);

        // Run dispatch logic
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Find the first move for C04XYE
        final Serializable cheGkey = findCheGkeyByName("C04XYE");
        assertNotNull("C04XYE was not found in the database", cheGkey);

        // Declared outside the session so the values survive endHibernate. Only the gkey is
        // carried out, not the entity.
        AscMove c04xyeAscMove = null;
        Serializable c04xyeUyvGkey = null;

        startHibernateAtYard1111();

        try {
            // The lookup runs inside the session because the unit visit is read from the returned
            // move.
            c04xyeAscMove = findFirstAscMoveForWorker(blockGkey, cheGkey);

            assertNotNull("No move was found for C04XYE", c04xyeAscMove);
            UnitYardVisit uyv = c04xyeAscMove.getAscmoveUyv();
            // The null check lets a missing unit visit fail on the assertion below rather than
            // with a NullPointerException inside the session.
            if (uyv != null) {
                c04xyeUyvGkey = uyv.getUyvGkey();
            }
        } finally {
            endHibernate();
        }

        assertNotNull("A uyv should be associated with this AscMove", c04xyeUyvGkey);

        // Make sure there is a dispatch for the UYV
        assertOnCheUnitDispatchAction(dispatchActions, WaMovePurposeEnum.SPLIT_INTRASTACK, c04xyeUyvGkey, cheGkey);

        // Now let's have the ASC problem solve, and show that it will perform an intrastack move
        IAscModel resultsModel = runAscSchedulerAndAssert(blockGkey, 2);

        // The second solve, after the dispatch, must leave C04XYW with an intrastack current move.
        // That is the other half of the split.
        final IAscWorker worker = resultsModel.getWorkers().findByNameKey("C04XYW");
        final IAscMove currentMove = worker.getCurrentMove();
        assertNotNull("There is no current move for C04XYW", currentMove);
        assertTrue("The move should be an intrastack", currentMove.isIntraStackMove());

    }   /* testSuccessfulSplitDispatch */

    /*
     * Both ASCs busy; the transfer zone destination of the move is checked before
     * all row high transfer points are blocked and the dispatch problem is run.
     */
    public void testUnsuccessfulDispatchToDirectTzDeckerChangesDest() throws Exception {

        // Purge all relevant data
        purgeAllRelevantData();

        // Gkeys are held as Long here because tempBlockTransferPoints takes a Long block gkey. The
        // casts assume the helpers return Long.
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testUnsuccessfulDispatchToDirectTzDeckerChangesDest.xlsx";

        // Write the input model to the database
        final Long blockGkey = (Long)writeModelAndAssert(filePath);

        // Set busy signal for both ASCs so they should not receive the move
        final Long cheGkey = (Long)findCheGkeyByName("C04XYE");
        setCheWorkload(cheGkey, 0);
        final Long che2Gkey = (Long)findCheGkeyByName("C04XYW");
        setCheWorkload(che2Gkey, 0);

        // Temporarily block rows 14 to 20 of the column high transfer zone
        tempBlockTransferPoints(blockGkey, TZBlockAssociationEnum.COLHIGH, 14, 20);

        // Run the ASC solver
        runAscSchedulerAndAssert(blockGkey, 1);

        // The destination is checked here, after the column high rows were blocked before the
        // solve, and before the row high points are blocked.
        startHibernateAtYard1111();

        try {
            // Find the move for the container; its destination should be transfer zone E4XY
            AscMove ascMove = findMoveForContainer("04XY000004", blockGkey);
            assertNotNull("An asc move should have been created for container 04XY000004", ascMove);

            LocPosition destination = ascMove.createAscmoveDestinationLocPosition();
            assertTrue("The destination should be a transfer zone", destination.isTransferZone());
            assertEquals("The destination should be in transfer zone 'E4XY'", "E4XY", destination.getBlockName());
        } finally{
            endHibernate();
        }

        // Blocked only after the solver has fixed the E4XY destination, so the dispatch runs
        // against a destination chosen while these points were still open.
        tempBlockAllTransferPoints(blockGkey, TZBlockAssociationEnum.ROWHIGH);

        // Run dispatch logic with all row high transfer points blocked
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure there is no dispatch for the first ASC
        assertNoDispatchForChe(dispatchActions, cheGkey, 1);

    }   /* testUnsuccessfulDispatchToDirectTzDeckerChangesDest */

    /*
     * As above, with an AGV work assignment pending dispatch assigned to the move's
     * work instruction before the dispatch problem is run.
     */
    public void testUnsuccessfulDispatchToDirectTzDeckerChangesDestAgvPreDispatched() throws Exception {

        // Same input file as the previous test, without the purge. The extra step is the AGV work
        // assignment attached before dispatch.
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testUnsuccessfulDispatchToDirectTzDeckerChangesDest.xlsx";

        // Write the input model to the database
        final Long blockGkey = (Long)writeModelAndAssert(filePath);

        // Set busy signal for both ASCs so they should not receive the move
        final Long cheGkey = (Long)findCheGkeyByName("C04XYE");
        setCheWorkload(cheGkey, 0);
        final Long che2Gkey = (Long)findCheGkeyByName("C04XYW");
        setCheWorkload(che2Gkey, 0);

        // Temporarily block rows 14 to 20 of the column high transfer zone
        tempBlockTransferPoints(blockGkey, TZBlockAssociationEnum.COLHIGH, 14, 20);

        // Run the ASC solver
        runAscSchedulerAndAssert(blockGkey, 1);

        // Only the gkey is kept between sessions. The move is fetched again by gkey in the next
        // session rather than reusing the object from the closed one.
        Long ascMoveGkey = null;

        startHibernateAtYard1111();

        try {
            // Find the move for the container; its destination should be transfer zone E4XY
            AscMove ascMove = findMoveForContainer("04XY000004", blockGkey);
            ascMoveGkey = ascMove.getAscmoveGkey();
            assertNotNull("An asc move should have been created for container 04XY000004", ascMoveGkey);

            LocPosition destination = ascMove.createAscmoveDestinationLocPosition();
            assertTrue("The destination should be a transfer zone", destination.isTransferZone());
            assertEquals("The destination should be in transfer zone 'E4XY'", "E4XY", destination.getBlockName());
        } finally{
            endHibernate();
        }

        tempBlockAllTransferPoints(blockGkey, TZBlockAssociationEnum.ROWHIGH);

        // Assign a pre-dispatched AGV to the move's work instruction
        startHibernateAtYard1111();

        try {
            AscMove ascMove = (AscMove)HibernateApi.getInstance().get(AscMove.class, ascMoveGkey);
            WorkInstruction wi = ascMove.getAscmoveWorkInstruction();
            assertNotNull("The asc move should be associated with a work instruction", wi);
            // Creates an AGV and a pending-dispatch ITV_RECEIVE work assignment, then attaches it
            // to the move's work instruction as its ITV work assignment. The ASC must still
            // receive no dispatch.
            Che agv = ControlTestUtils.initAhtChe("D-AGV", CheKindEnum.AGV);
            WorkAssignment agvWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(agv, WaMovePurposeEnum.ITV_RECEIVE);
            assertNotNull("A work assignment pending dispatch should have been created", agvWa);
            wi.updateWiItvWorkAssignment(agvWa);
        } finally{
            endHibernate();
        }

        // Run dispatch logic with all row high transfer points blocked
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure there is no dispatch for the first ASC
        assertNoDispatchForChe(dispatchActions, cheGkey, 1);

    }   /* testUnsuccessfulDispatchToDirectTzDeckerChangesDestAgvPreDispatched */

    /*
     * Dispatch to rack where the ASC work instruction is planned ahead of the move's
     * work instruction.
     */
    public void testSuccessfulDispatchToRackInitiatedWithSplit() throws Exception {
        final String filePath = "testdata/ascdata/dispatcher/CheDispatchAscInitiatedSaTestSuite.testSuccessfulDispatchToRack.xlsx";

        // Write the input model to the database
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // Reads the model with readImminentDispatchModel and writes it directly, instead of going
        // through writeModelAndAssert as the other tests do.
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // Run the ASC solver
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        results.getResultsModel();

        Serializable uyvGkey = null;

        startHibernateAtYard1111();

        try {
            // The move is located in the solved model by container id. Its work instruction gkey
            // is then used to load the database entity.
            IAscMove move = results.getResultsModel().findFirstMoveForUnit("04XY000004");
            assertNotNull(move);
            Serializable wiGkey = move.getWiGkey();
            assertNotNull(wiGkey);
            WorkInstruction agvWi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
            assertNotNull("The asc move should have an associated work instruction", agvWi);

            // Plan a yard move for the same unit and order it before the existing work instruction
            WorkInstruction ascWi = ControlTestUtils.planUnitYardMove(agvWi.getWiUyv(), "W40011.1");
            // The gkey is read from the new yard move. It is the same unit as agvWi, so the
            // dispatch asserted below belongs to that unit.
            uyvGkey = ascWi.getWiUyv().getUyvGkey();
            // The lower move number comes first: 0.5 on the new yard move places it ahead of the
            // existing instruction at 1.0. Any pair keeps this test valid as long as the yard
            // move's number is the smaller.
            agvWi.updateWiMoveNumber(1.0);
            new XpwWorkInstruction(ContextHelper.getThreadYardKey(), agvWi);
            ascWi.updateWiMoveNumber(0.5);
            _hibernateApi.save(agvWi);
            _hibernateApi.save(ascWi);
        } finally {
            endHibernate();
        }

        assertNotNull(uyvGkey);

        final WaMovePurposeEnum unitMovePurpose = WaMovePurposeEnum.TRANSFER_OUT;
        final Serializable cheGkey = findCheGkeyByName("C04XYW");

        // Rebuilt after the session holding the new plan has ended and before dispatch runs, so
        // the dispatch problem is built after the reordering.
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getTestUserContextAtYrd1111()));

        // Run dispatch logic
        final CheDispatchSolveCompletionEvent cheDispatchSolveCompletionEvent = runCheDispatchProblem();

        // Get the dispatch actions from the event
        final Map<Serializable, CheDispatchJobData> dispatchActions = getUnitDispatchActions(cheDispatchSolveCompletionEvent);

        // Make sure dispatched
        assertFalse("At least one dispatch action should have been found", dispatchActions.isEmpty());

        // Make sure there is a dispatch for the UYV
        assertOnCheUnitDispatchAction(dispatchActions, unitMovePurpose, uyvGkey, cheGkey);

    }

    /*
     * Marks the stacks in column 1 of rows inStartRow to inEndRow of the transfer zone
     * block associated with the stowage block as temporarily blocked.
     */
    private void tempBlockTransferPoints(Long inStowageBlockGkey, TZBlockAssociationEnum inTZBlockAssociationEnum, 
            long inStartRow, long inEndRow) {
        startHibernateAtYard1111();
        try {
            StackBlock mainStowageBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, inStowageBlockGkey);

            List<TransferZoneAssociation> tzAssocColl = TransferZoneAssociation.
                    findAllTransferZoneAssociationsReferencingBin(mainStowageBlock, inTZBlockAssociationEnum);
            // Exactly one association of the given kind is required. Zero associations fail here
            // as well, whichever association kind is passed.
            assertTrue("More than one row high tz association was found", tzAssocColl.size() == 1);
            TransferZoneAssociation tzAssoc = tzAssocColl.get(0);
            // TZA will point to either a TZ ISO or a TZ block
            AbstractBin theTz = tzAssoc.getTzaTransferZoneBin();
            // The cast assumes the transfer zone is a block, because the loop below looks up
            // sections by row index within it.
            StackBlock theTzBlock = (StackBlock)StackBlock.downcast(theTz);

            // Both ends are inclusive: rows 14 to 20 block 7 stacks.
            for (long row = inStartRow ; row <= inEndRow ; row++) {
                final YardSection sect = YardSection.findYardSectionFromBlockAndRowIndex(theTzBlock, row);
                // Only column 1 of each row is blocked.
                YardStack stk = YardStack.findYardStackFromSectionAndColumnIndex(sect, 1L);
                // Does not have to go through the interceptor check
                StackStatusTestUtils.setStackStatus(stk.getAbnName(), STACK_STATUS_TEMPBLOCK_DIC);
            }
        } finally {
            endHibernate();
        }
    }

}  /* class CheDispatchAscInitiatedSaTestSuite */
