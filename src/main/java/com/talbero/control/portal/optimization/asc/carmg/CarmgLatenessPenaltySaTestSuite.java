/*
 * Checks, with spreadsheet scenarios, how the CARMG scheduler sequences the moves of worker
 * C03XYW. Each test reads an .xlsx model, passes it through shuffleMoves and then
 * runCarmgScheduler, and inspects the results model of the returned solution. Most tests assert a
 * move count and that the worker's list is ordered by the shared TRANSFER_TIME key; the penalty
 * tests instead assert an exact order of units. Changes to move categories, penalty offsets, the
 * penalty table or a calculator are made on the model or the configuration provider before the
 * scheduler runs, since only then can they affect the sequence.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.BaseAscSchedulerIlogTest;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.Date;
import java.util.List;

public class CarmgLatenessPenaltySaTestSuite extends BaseAscSchedulerIlogTest {

    /**
     * Sequences the moves of one worker and checks that they are ordered by transfer time.
     *
     * @throws Exception
     */
    public void testOutboundMoveSequence() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testOutboundMoveSequence.xlsx";

        IAscModel model = readExcelModel(excelPath);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model));

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();
        // The count is checked first because isOrdered returns true for an empty or one-element
        // list, so the ordering check alone would pass if the worker received too few moves.
        assertEquals("unexpected number of moves", 9, assignedMoves.size());
        // Passes when each move's interchange time is not after the next one's, and equal times
        // count as ordered. A move with no interchange time makes the natural ordering throw a
        // NullPointerException rather than fail the assertion.
        assertTrue("moves should be scheduled according to transfer time", Ordering.natural().onResultOf(TRANSFER_TIME).isOrdered(assignedMoves));
    }

    /**
     * Same check as above with the worker already busy.
     *
     * @throws Exception
     */
    public void testOutboundMoveSequenceWhenBusy() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testOutboundMoveSequenceWhenBusy.xlsx";

        IAscModel model = readExcelModel(excelPath);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model));

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();
        assertEquals("unexpected number of moves", 9, assignedMoves.size());
        assertTrue("moves should be scheduled according to transfer time", Ordering.natural().onResultOf(TRANSFER_TIME).isOrdered(assignedMoves));
    }

    /**
     * Moves that are very late should still be scheduled according to transfer time.
     *
     * @throws Exception
     */
    public void testExtremelyLateMoves() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testExtremelyLateMoves.xlsx";

        IAscModel model = readExcelModel(excelPath);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model));

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();
        assertEquals("unexpected number of moves", 9, assignedMoves.size());
        assertTrue("moves should be scheduled according to transfer time", Ordering.natural().onResultOf(TRANSFER_TIME).isOrdered(assignedMoves));
    }

    /**
     * Two late moves close together should be scheduled according to transfer time.
     *
     * @throws Exception
     */
    public void testTwoLateMovesCloseTogether() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testTwoLateMovesCloseTogether.xlsx";

        IAscModel model = readExcelModel(excelPath);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model));

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();
        // With only two moves, the ordering check comes down to a single comparison between them.
        assertEquals("unexpected number of moves", 2, assignedMoves.size());
        assertTrue("moves should be scheduled according to transfer time", Ordering.natural().onResultOf(TRANSFER_TIME).isOrdered(assignedMoves));
    }

    /**
     * A mix of late moves and moves in the future should be scheduled according to transfer time.
     *
     * @throws Exception
     */
    public void testMixOfLateAndFutureMoves() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testMixOfLateAndFutureMoves.xlsx";

        IAscModel model = readExcelModel(excelPath);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model));

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();
        assertEquals("unexpected number of moves", 6, assignedMoves.size());
        assertTrue("moves should be scheduled according to transfer time", Ordering.natural().onResultOf(TRANSFER_TIME).isOrdered(assignedMoves));
    }

    /**
     * Gives the first three moves categories with lateness penalties of 10, 20 and 30; the move with the highest
     * penalty is expected first.
     *
     * @throws Exception
     */
    public void testMoveDelayPenalty() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testMoveDelayPenalty.xlsx";

        IAscModel model = readExcelModel(excelPath);

        IAscMoveCategory mv1 = addCategory(model, "category1", CheInstructionTypeEnum.ASC_OUTBOUND);
        IAscMoveCategory mv2 = addCategory(model, "category2", CheInstructionTypeEnum.ASC_OUTBOUND);
        IAscMoveCategory mv3 = addCategory(model, "category3", CheInstructionTypeEnum.ASC_OUTBOUND);

        AscTestConfigurationProvider configurationProvider = getAscidConfigProvider();

        Table<String, ControlHorizTransferTypeEnum, Number> penalties = configurationProvider.getLatenessPenalties();
        // Clearing the table returned by the provider leaves only the three SYNC_SOFT entries
        // below in what is handed back to setLatenessPenalties.
        penalties.clear();

        // Penalties are keyed by category name and transfer type, and category3 gets the largest
        // weight, 30.
        penalties.put(mv1.getNameKey(), ControlHorizTransferTypeEnum.SYNC_SOFT, 10);
        penalties.put(mv2.getNameKey(), ControlHorizTransferTypeEnum.SYNC_SOFT, 20);
        penalties.put(mv3.getNameKey(), ControlHorizTransferTypeEnum.SYNC_SOFT, 30);

        configurationProvider.setLatenessPenalties(penalties);

        // Categories are attached by iteration position before shuffling, so the expected order
        // below assumes that positions 0, 1 and 2 hold units 03XY000001, 03XY000002 and
        // 03XY000003.
        Iterables.get(model.getMoves(), 0).getMutator().setMoveCategory(mv1);
        Iterables.get(model.getMoves(), 1).getMutator().setMoveCategory(mv2);
        Iterables.get(model.getMoves(), 2).getMutator().setMoveCategory(mv3);

        // The edited provider is passed in so that the penalty table set above takes part in this
        // run.
        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model), configurationProvider);

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();

        // The highest penalty comes first: 03XY000003 (30), then 03XY000002 (20), then 03XY000001
        // (10).
        assertEquals("unexpected sequence", "03XY000003", assignedMoves.get(0).getUnit().getNameKey());
        assertEquals("unexpected sequence", "03XY000002", assignedMoves.get(1).getUnit().getNameKey());
        assertEquals("unexpected sequence", "03XY000001", assignedMoves.get(2).getUnit().getNameKey());

    }

    /**
     * Reuses the penalty spreadsheet without categories and instead gives the first three moves
     * lateness penalty offsets of 0, 30 and -30. The expected order puts the +30 move (03XY000002)
     * first, the 0 move (03XY000001) second and the -30 move (03XY000003) last, so a larger offset
     * is expected to pull a move earlier.
     */
    public void testLatenessOffsets() throws Exception {
        // we can recycle the previous test
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testMoveDelayPenalty.xlsx";

        IAscModel model = readExcelModel(excelPath);

        Iterables.get(model.getMoves(), 0).getMutator().setLatenessPenaltyOffset(0);
        Iterables.get(model.getMoves(), 1).getMutator().setLatenessPenaltyOffset(30);
        Iterables.get(model.getMoves(), 2).getMutator().setLatenessPenaltyOffset(-30);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model));

        List<IAscMove> assignedMoves = solution.getResultsModel().getWorkers().findByNameKey("C03XYW").getAssignedMoves();

        assertEquals("unexpected sequence", "03XY000002", assignedMoves.get(0).getUnit().getNameKey());
        assertEquals("unexpected sequence", "03XY000001", assignedMoves.get(1).getUnit().getNameKey());
        assertEquals("unexpected sequence", "03XY000003", assignedMoves.get(2).getUnit().getNameKey());
    }

    /**
     * With time based precedence constraints enabled, unit 03XY000008 is expected first in the sequence.
     *
     * @throws Exception
     */
    public void testBadSequencingArgo85168() throws Exception {
        // Enable the time based precedence constraints for this test.
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgLatenessPenaltySaTestSuite.testArgo85168.xlsx";
        IAscModel model = readExcelModel(excelPath);
        // The WI move kind is set to Other on the model before scheduling.
        setWiMoveKind(model, WiMoveKindEnum.Other);

        AscTestConfigurationProvider configurationProvider = getAscidConfigProvider();
        // The precedence calculator is looked up on the same provider that is later passed to the
        // scheduler, so enabling time-based constraints here applies to this run.
        AscMovePrecedenceTree precedenceTree = configurationProvider.findCalculator(AscMovePrecedenceTree.class);
        precedenceTree.setTimeBasedConstraintsEnabled(true);

        IAscSchedulerSolution solution = runCarmgScheduler(shuffleMoves(model), configurationProvider);

        IAscModel results = solution.getResultsModel();
        // Counts moves across the whole results model, not just one worker's list, and then
        // requires unit 03XY000008 to carry assigned sequence 1.
        assertEquals("unexpected number of moves", 11, results.getMoves().size());
        assertEquals("unexpected sequence number", 1, results.findFirstMoveForUnit("03XY000008").getAssignedSequence());


    }

    /**
     * Shared sort key for the ordering assertions: it maps a move to its transport interchange
     * time, which is then compared by Date's natural ordering.
     */
    public static final Function<IAscMove, Date> TRANSFER_TIME = new Function<IAscMove, Date>() {
        @Override
        public Date apply(IAscMove inMove) {
            return inMove.getTransportInterchangeTime();
        }

    };
}
