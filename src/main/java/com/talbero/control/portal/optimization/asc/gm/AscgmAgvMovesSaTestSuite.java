package com.talbero.control.portal.optimization.asc.gm;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;

/**
 * Tests cases regarding how the ASC handles transfer moves for AGVs.
 */
public class AscgmAgvMovesSaTestSuite extends BaseAscDataTestCase {

	public AscgmAgvMovesSaTestSuite(String inS) {
		super(inS);
	}

    public void testInboundMoveImminentNotYetScheduled() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testInboundMoveImminentNotYetScheduled.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // No ascmove rows exist before the first run, so any row found afterwards was written by
        // the scheduler.
        assertAscMoveCountInDatabase(0, blockGkey);

        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        // Index 0 is unambiguous only because the model holds exactly one move, as asserted just
        // above.
        IAscMove move = Iterables.get(resultsModel.getMoves(), 0);
        assertTrue("original bucket should be CANDIDATE", move.getBucketAssignment().getPreviousBucket().isCandidate());
        assertTrue("assigned bucket should be IMMINENT", move.getBucketAssignment().getNewBucket().isImminent());
        // The target bucket must also be IMMINENT, not just the bucket assigned in this run.
        assertTrue("target bucket should be IMMINENT", move.getTargetBucket().isImminent());
        
        // let's also make sure the AscMove entity has been correctly marked for imminent
        startHibernateWithAscUser();
        try {
            Serializable gkey = move.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            // Promotion is recorded by the promoted flag, not by the time horizon. The entity is
            // expected to keep CANDIDATE even though the scheduler moved it to the IMMINENT
            // bucket.
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
        
        // if we run the ASC again, we should detect an imminent move
        AscSchedulerTestResults results1 = runAscgmScheduler(blockGkey);
        results1.assertSuccess();

        // On the second run the promoted flag alone makes the move count as imminent. Nothing is
        // left to promote, so scheduling is skipped and the run still reports success.
        assertFalse("scheduler should not have run", results1.isSchedulingRequired());
        IAscModel inputModel = results1.getOriginalModel();
        // This reads the input model of the second run, to check how the stored promoted move is
        // interpreted on reload.
        IAscMove move1 = Iterables.get(inputModel.getMoves(), 0);
        assertTrue("the promoted move should be interpreted as imminent", move1.isImminent());
        
        // let's also make sure the entity has not been mutated
        startHibernateWithAscUser();
        try {
            Serializable gkey = move1.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            // The second run must leave the entity as it was: still promoted, horizon still
            // CANDIDATE.
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
    }

    public void testInboundMoveImminentAlreadyScheduled() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testInboundMoveImminentAlreadyScheduled.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
       
        // Before we run the scheduler, let's check that the move, wi and ascmove gkeys were
        // initialized correctly.
        
        assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

        // The expected ascmove gkey comes from an optional property of unit 01XY000004's first
        // move in the spreadsheet model. The later getByKey checks depend on it.
        Serializable moveGkey = (Serializable) excelModel.findFirstMoveForUnit("01XY000004").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        
        // scheduling should not start since the ASC only needs to promote an existing candidate move,
        // which is not really necessary, and the ASC never promotes moves that are already imminent 
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        // The move is already imminent and the scheduler never promotes imminent moves, so no
        // scheduling is required.
        assertFalse("scheduler should not run", results.isSchedulingRequired());
        
        // make sure the linkages did not break due to running of the scheduler (particularly
        // the hibernate session flushing done when the scheduler is run)
        // we do this first with the results model which came directly from memory, and then
        // with a model freshly read from the database
        
        IAscModel grandModel = results.getOriginalModel();
        assertEquals("unexpected move count", 1, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 1, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        // The ascmove count stays at 1, so the run neither creates a second row nor deletes the
        // existing one.
        assertAscMoveCountInDatabase(1, blockGkey);
        // Looking up the gkey captured before the run checks that the move keeps the same ascmove
        // key after the session flush.
        assertNotNull("expected to find move with gkey=" + moveGkey, grandModel.getMoves().getByKey(moveGkey));
        
        // This re-reads the model from the database, so the move count, the imminent count and the
        // gkey lookup are checked against persisted state, not only the in-memory model.
        grandModel = readAscgmModelFromDatabase(blockGkey);
        assertEquals("unexpected move count", 1, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 1, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        assertAscMoveCountInDatabase(1, blockGkey);
        assertNotNull("expected to find move with gkey=" + moveGkey, grandModel.getMoves().getByKey(moveGkey));
    }
    
    public void testOutboundMoveImminentNotYetScheduled() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testOutboundMoveImminentNotYetScheduled.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertAscMoveCountInDatabase(0, blockGkey);

        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        IAscMove move = Iterables.get(resultsModel.getMoves(), 0);
        assertTrue("original bucket should be CANDIDATE", move.getBucketAssignment().getPreviousBucket().isCandidate());
        assertTrue("assigned bucket should be IMMINENT", move.getBucketAssignment().getNewBucket().isImminent());
        
        // let's also make sure the AscMove entity has been correctly marked for imminent
        startHibernateWithAscUser();
        try {
            Serializable gkey = move.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
        
        // if we run the ASC again, we should detect a pending imminent move
        AscSchedulerTestResults results1 = runAscgmScheduler(blockGkey);
        results1.assertSuccess();

        assertFalse("scheduler should not have run", results1.isSchedulingRequired());
        IAscModel inputModel = results1.getOriginalModel();
        IAscMove move1 = Iterables.get(inputModel.getMoves(), 0);
        assertTrue("the promoted move should be interpreted as imminent", move1.isImminent());
        
        // let's also make sure the entity has not been mutated
        startHibernateWithAscUser();
        try {
            Serializable gkey = move1.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
    }

    public void testOutboundMoveImminentAlreadyScheduled() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testOutboundMoveImminentAlreadyScheduled.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
       
        // Before we run the scheduler, let's check that the move, wi and ascmove gkeys were
        // initialized correctly.
        
        assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

        Serializable moveGkey = (Serializable) excelModel.findFirstMoveForUnit("01XY000004").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        
        // scheduling should not start since the ASC only needs to promote an existing candidate move,
        // which is not really necessary, and the ASC never promotes moves that are already imminent 
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        // Same as the inbound already-scheduled case. The outbound move is already imminent, so
        // there is nothing to promote.
        assertFalse("scheduler should not run", results.isSchedulingRequired());
        
        // make sure the linkages did not break due to running of the scheduler (particularly
        // the hibernate session flushing done when the scheduler is run)
        // we do this first with the results model which came directly from memory, and then
        // with a model freshly read from the database
        
        IAscModel grandModel = results.getOriginalModel();
        assertEquals("unexpected move count", 1, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 1, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        assertAscMoveCountInDatabase(1, blockGkey);
        assertNotNull("expected to find move with gkey=" + moveGkey, grandModel.getMoves().getByKey(moveGkey));

        // This repeats the checks on a fresh database read, so a flush during the run could not
        // have broken the gkey linkage.
        grandModel = readAscgmModelFromDatabase(blockGkey);
        assertEquals("unexpected move count", 1, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 1, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        assertAscMoveCountInDatabase(1, blockGkey);
        assertNotNull("expected to find move with gkey=" + moveGkey, grandModel.getMoves().getByKey(moveGkey));
    }
    
    public void testOutboundMoveImminentOngoing() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testOutboundMoveImminentOngoing.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
       
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultModel = results.getResultsModel();

        IAscMove ongoingMove = resultModel.findFirstMoveForUnit("01XY000001");
        // The in-progress move must already sit in the IMMINENT bucket when the run starts, not be
        // promoted by it.
        assertTrue("expected move to be ongoing", ongoingMove.isMoveInProgress());
        assertEquals("ongoing move should start in imminent bucket",
            ControlAscTimeHorizonEnum.IMMINENT,
            ongoingMove.getBucketAssignment().getPreviousBucket().getHorizonEnum());

        // Two moves are expected: the ongoing one for 01XY000001 and one for 01XY000002. Both end
        // imminent.
        assertEquals("unexpected move count", 2, resultModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 2, countMoves(resultModel, IAscMove.IMMINENT_PREDICATE));
        assertNotNull("expected to find move for unit 01XY000001=", resultModel.findFirstMoveForUnit("01XY000001"));
        assertNotNull("expected to find move for unit 01XY000002=", resultModel.findFirstMoveForUnit("01XY000002"));

        // The same counts are repeated on a model read back from the database, so both moves
        // persist as imminent.
        IAscModel grandModel = readAscgmModelFromDatabase(blockGkey);
        assertEquals("unexpected move count", 2, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 2, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        assertNotNull("expected to find move for unit 01XY000001=", grandModel.findFirstMoveForUnit("01XY000001"));
        assertNotNull("expected to find move for unit 01XY000002=", grandModel.findFirstMoveForUnit("01XY000002"));
    }
    
    public void testInboundMoveImminentOngoing() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testInboundMoveImminentOngoing.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
       
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultModel = results.getResultsModel();

        // Same checks as the outbound ongoing case, using units 01XY000004 and 01XY000005.
        IAscMove ongoingMove = resultModel.findFirstMoveForUnit("01XY000004");
        assertTrue("expected move to be ongoing", ongoingMove.isMoveInProgress());
        assertEquals("ongoing move should start in imminent bucket",
            ControlAscTimeHorizonEnum.IMMINENT,
            ongoingMove.getBucketAssignment().getPreviousBucket().getHorizonEnum());

        assertEquals("unexpected move count", 2, resultModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 2, countMoves(resultModel, IAscMove.IMMINENT_PREDICATE));
        assertNotNull("expected to find move for unit 01XY000004=", resultModel.findFirstMoveForUnit("01XY000004"));
        assertNotNull("expected to find move for unit 01XY000005=", resultModel.findFirstMoveForUnit("01XY000005"));

        IAscModel grandModel = readAscgmModelFromDatabase(blockGkey);
        assertEquals("unexpected move count", 2, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 2, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        assertNotNull("expected to find move for unit 01XY000004=", grandModel.findFirstMoveForUnit("01XY000004"));
        assertNotNull("expected to find move for unit 01XY000005=", grandModel.findFirstMoveForUnit("01XY000005"));
    }
    
    public void testInboundMoveCandidate() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testInboundMoveCandidate.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        // The database starts with no ascmoves. A single candidate WI must then get one ascmove,
        // promoted but still marked CANDIDATE.
        assertAscMoveCountInDatabase(0, blockGkey);
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        IAscMove move = (IAscMove) Iterables.get(resultsModel.getMoves(), 0);
        assertTrue("original bucket should be CANDIDATE", move.getBucketAssignment().getPreviousBucket().isCandidate());
        assertTrue("assigned bucket should be IMMINENT", move.getBucketAssignment().getNewBucket().isImminent());
        
        // let's also make sure the AscMove entity has been correctly marked for imminent
        startHibernateWithAscUser();
        try {
            Serializable gkey = move.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
        
        // if we run the ASC again, we should detect a pending imminent move
        AscSchedulerTestResults results1 = runAscgmScheduler(blockGkey);
        results1.assertSuccess();

        assertFalse("scheduler should not have run", results1.isSchedulingRequired());
        IAscModel inputModel = results1.getOriginalModel();
        IAscMove move1 = (IAscMove) Iterables.get(inputModel.getMoves(), 0);
        assertTrue("the promoted move should be interpreted as imminent", move1.isImminent());
        
        // let's also make sure the entity has not been mutated
        startHibernateWithAscUser();
        try {
            Serializable gkey = move1.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
    }
    
    public void testOutboundMoveCandidate() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testOutboundMoveCandidate.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        assertAscMoveCountInDatabase(0, blockGkey);
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        IAscMove move = (IAscMove) Iterables.get(resultsModel.getMoves(), 0);
        assertTrue("original bucket should be CANDIDATE", move.getBucketAssignment().getPreviousBucket().isCandidate());
        assertTrue("assigned bucket should be IMMINENT", move.getBucketAssignment().getNewBucket().isImminent());
        
        // let's also make sure the AscMove entity has been correctly marked for imminent
        startHibernateWithAscUser();
        try {
            Serializable gkey = move.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
        
        // if we run the ASC again, we should detect a pending imminent move
        AscSchedulerTestResults results1 = runAscgmScheduler(blockGkey);
        results1.assertSuccess();

        assertFalse("scheduler should not have run", results1.isSchedulingRequired());
        IAscModel inputModel = results1.getOriginalModel();
        IAscMove move1 = (IAscMove) Iterables.get(inputModel.getMoves(), 0);
        assertTrue("the promoted move should be interpreted as imminent", move1.isImminent());
        
        // let's also make sure the entity has not been mutated
        startHibernateWithAscUser();
        try {
            Serializable gkey = move1.getMoveGkey();
            AscMove moveEntity = AscMove.get(gkey);
            assertTrue("move entity should be marked as promoted", moveEntity.isPromoted());
            assertEquals("move entity should be marked as CANDIDATE", ControlAscTimeHorizonEnum.CANDIDATE, moveEntity.getAscmoveTimeHorizon());
        } finally {
            endHibernate();
        }
    }
    
    public void testInboundMoveFarAhead() throws Exception {
        // This reuses a spreadsheet from the beginner suite that holds one far-ahead transfer-in
        // move.
        String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testOneFarAheadMoveTransferIn.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel inputModel = results.getOriginalModel();
        assertEquals("unexpected number of moves", 1, inputModel.getMoves().size());
        // The move starts in the far-ahead bucket and must end imminent in one run, without first
        // passing through candidate.
        assertEquals("all moves should have started in the far ahead bucket",
            1, countMoves(inputModel, IAscMove.FAR_AHEAD_PREDICATE));

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("all moves should be promoted to imminent",
            1, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
    }

    public void testOutboundMoveFarAhead() throws Exception {
        // This is the transfer-out counterpart, also taken from the beginner suite spreadsheets.
        String filepath = "testdata/ascdata/grandmodel/AscgmBeginnerSaTestSuite.testOneFarAheadMoveTransferOut.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel inputModel = results.getOriginalModel();
        assertEquals("unexpected number of moves", 1, inputModel.getMoves().size());
        assertEquals("all moves should have started in the far ahead bucket",
            1, countMoves(inputModel, IAscMove.FAR_AHEAD_PREDICATE));

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("all moves should be promoted to imminent",
            1, countMoves(resultsModel, IAscMove.IMMINENT_PREDICATE));
    }
    
    /**
     * Sets up a test case with existing asc moves, some of which will be promoted and some
     * which will not (and hence stay candidate). Special attention is paid to using the
     * promoted status of a move to determine promotion. The imminent \ candidate status of a move
     * should ideally only represent the actual promoted status of a move. 
     */
    public void testCombinationAgvMoves() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testCombinationAgvMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        // before we run ASC, let's make sure there are already 2 promoted moves in the database,
        // which should be ignored by ASC
        assertAscMoveCountInDatabase(2, blockGkey);
        
        // After running the ASC, the WI should be promoted, but the corresponding move should stay candidate.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        // The original model is used on purpose. Its counts show how the input was read: promoted
        // moves are read as imminent and the rest as candidate. They do not show what this run
        // assigned.
        IAscModel grandModel = results.getOriginalModel();
        
        // Of 4 moves, the 2 already promoted in the database read as imminent and the other 2 stay
        // candidate. A move counts as imminent only when it is actually promoted.
        assertEquals("unexpected move count", 4, grandModel.getMoves().size());
        assertEquals("unexpected number of imminent moves", 2, countMoves(grandModel, IAscMove.IMMINENT_PREDICATE));
        assertEquals("unexpected number of candidate moves", 2, countMoves(grandModel, IAscMove.CANDIDATE_PREDICATE));
    }

    public void testDeleteStaleMove() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testDeleteStaleMove.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        // Before we run the scheduler, let's check that the move, wi and ascmove gkeys were
        // initialized correctly.
        
        assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

        Serializable moveGkey = (Serializable) excelModel.findFirstMoveForUnit("01XY000004").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

        // Before we run the ASC, let's mark the WI as complete so that the ASC will delete it.
        // (note the move is still pending, although it wouldn't make a difference)
        startHibernateWithAscUser();
        try {
            AscMove moveEntity = AscMove.hydrate(moveGkey);
            WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
            // The move itself is not touched; only the WI stage changes.
            wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        } finally {
            endHibernate();
        }
        
        // Let's make sure the ascmove is in the database at the beginning.
        assertAscMoveCountInDatabase(1, ControlAscTimeHorizonEnum.CANDIDATE, blockGkey);
        
        // Once we run the ASC, the WI should be released, so the ascmove will get deleted by ASC + DE.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel inputModel = results.getOriginalModel();

        // A move whose WI is COMPLETE is left out of the input model entirely, so zero moves reach
        // the scheduler.
        assertEquals("unexpected number of moves", 0, inputModel.getMoves().size());
        assertFalse("scheduler should not run", results.isSchedulingRequired());
        
        // The candidate ascmove row of the completed WI is gone after the run. Compare the
        // imminent case below, where the row must remain.
        assertAscMoveCountInDatabase(0, blockGkey);
    }

    public void testDeleteStaleMoveImminent() throws Exception {
        // This reuses the outbound already-scheduled spreadsheet, so the ascmove starts in the
        // IMMINENT horizon, as the count check below requires.
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testOutboundMoveImminentAlreadyScheduled.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        
        Serializable moveGkey = (Serializable) excelModel.findFirstMoveForUnit("01XY000004").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

        // Before we run the ASC, let's mark the WI as complete so that the ASC will delete it.
        // (note the move is still imminent, that is the move is marked as promoted, although it
        // wouldn't make a difference)
        startHibernateWithAscUser();
        try {
            AscMove moveEntity = AscMove.hydrate(moveGkey);
            WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
            wi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        } finally {
            endHibernate();
        }
        
        // Let's make sure the ascmove is in the database at the beginning.
        assertAscMoveCountInDatabase(1, ControlAscTimeHorizonEnum.IMMINENT, blockGkey);
        
        // The imminent ascmove must still be in the database after running the ASC;
        // if ASC cleaned up the move because it hasn't done an imminent promotion in a while, things 
        // would break.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel inputModel = results.getOriginalModel();

        // Even with its WI complete and its move gone from the input model, the imminent ascmove
        // must survive the run. This is the opposite of the candidate case in testDeleteStaleMove.
        assertEquals("unexpected number of moves", 0, inputModel.getMoves().size());
        assertFalse("scheduler should not run", results.isSchedulingRequired());
        
        startHibernateWithAscUser();
        try {
            // The row is looked up directly by the gkey read before the run. A null here means the
            // scheduler removed an imminent ascmove.
            assertNotNull("cannot find AscMove in db gkey=" + moveGkey, AscMove.get(moveGkey));
        } finally {
            endHibernate();
        }
    }

    /**
     * Since ASC has the intelligence to determine that an AGV transfer move should move to another transfer point if it's
     * available, check that ASC marks a move with a different transfer point whenever needed.
     */
    public void testFindMostLikelyTransferPoint() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testFindMostLikelyTransferPoint.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertAscMoveCountInDatabase(0, blockGkey);
        // Exactly one move is expected for unit 01XY000004. Its transfer point comes from the
        // scheduler's own choice, not only from the spreadsheet.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, resultsModel.getMoves().size());
        IAscMove move = resultsModel.findFirstMoveForUnit("01XY000004");

        assertNotNull("Move should be created for unit 01XY000004", move);

        // The check reads the block name of the move's start waypoint, which must be E1XY.
        assertEquals("The move end way point should be E1XY.", "E1XY", move.getStartWaypoint().getCoordinates().getBlockName());
    }

    /**
     * Checks that the scheduler does not run when no suitable transfer point can be found.
     */
    public void testCannotFindMostLikelyTransferPoint() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmAgvMovesSaTestSuite.testCannotFindMostLikelyTransferPoint.xlsx";
        IAscModel excelModel = AscTestUtils.readGrandModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertAscMoveCountInDatabase(0, blockGkey);
        // The run must still report success even though no transfer point is found.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        // When no suitable transfer point exists, no scheduling is required, and the run ends
        // without scheduling anything.
        assertFalse("scheduler should not run", results.isSchedulingRequired());
    }
}
