/*
 * Runs database-backed CARMG scheduler scenarios for seven outbound units split between workers
 * C06XYW and C06XYE. Each test reads an imminent dispatch model from a spreadsheet and writes it
 * to the database to get a block key. In the twin cases, it then pairs the work instructions of
 * 06XY000004 and 06XY000005 inside a Hibernate session before scheduling. The scheduler is run by
 * block key, and the test checks the seven TRANSFER_OUT moves stored, a precedence relation
 * between 005 and 004, each unit's assigned worker and, in the mixed tests, how soon certain moves
 * start. The steps must keep this order, because twinning hydrates work instructions from keys
 * held on the moves, and those keys are read only after the write and its check.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class CarmgMixedRoadAndUtrMoveScenarioSaTestSuite extends BaseAscDataTestCase {

    public CarmgMixedRoadAndUtrMoveScenarioSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Expected Assigned Workers:
     * 06XY000001   C06XYW
     * 06XY000002   C06XYW
     * 06XY000003   C06XYW
     * 06XY000004   C06XYE
     * 06XY000005   C06XYE
     * 06XY000006   C06XYE
     * 06XY000007   C06XYE
     *
     * @throws Exception
     */
    public void testSegregatedRoadAndUtrMoves() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgMixedRoadAndUtrMoveScenarioSaTestSuite.testSegregatedRoadAndUtrMoves.xlsx";
        // Each test reads its own spreadsheet, named after the test method.
        IAscModel model = AscTestUtils.readImminentDispatchModel(excelPath);

        // Having read the model, we should now write it to the database.
        Serializable blockGkey = writeModelToDatabase(model);
        // Checked before twinning, which hydrates work instructions from keys stored on these
        // moves.
        assertWorkInstructionWrittenForEachMove(model);

        // The session opened here is closed in the finally block, so it ends even if hydrating or
        // twinning throws, and the scheduler then runs after it has ended.
        startHibernateWithAscUser();

        try {

            // Twin the work instructions of 004 and 005.
            IAscMove mv4 = model.findFirstMoveForUnit("06XY000004");
            IAscMove mv5 = model.findFirstMoveForUnit("06XY000005");

            // Each move holds the key of its written work instruction as an optional property,
            // which is cast to Serializable for hydrate.
            WorkInstruction wi4 = WorkInstruction.hydrate((Serializable) mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkInstruction wi5 = WorkInstruction.hydrate((Serializable) mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

            ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);

            // Vessel position of the twin container.
            LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
            // Moves wi5 to a slot on the same outbound carrier visit as wi4; the position is built
            // with a fixed slot and an AFT door direction.
            wi5.updateWiPosition(twinVslPos);

        } finally {
            endHibernate();
        }

        // This run uses the overload without a provider, unlike the mixed test, which passes its
        // own time limit.
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);

        // Fails the test at once if the run did not succeed, before any result is read.
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();
        // The database is then expected to hold one TRANSFER_OUT move per unit for this block,
        // seven in all.
        assertNotNull(resultsModel);

        // Validate the number of instructions written to the database.
        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date startDate = new Date();

        // Check the precedence constraints.
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        // Moves are looked up in the results model, while the precedence tree comes from the
        // original snapshot; the relation check passes these result moves to that tree, with 005
        // as the first argument and 004 as the second.
        IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        // These null checks must precede the worker checks, which call getAssignedWorker on each
        // move and would otherwise throw a NullPointerException.
        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        // Validate the predecessor constraints.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));

        // Validate the assignment.
        assertTrue("C06XYW".equals(move000001.getAssignedWorker().getNameKey()));
        // The literal comes first, so a null worker name gives false, but if getAssignedWorker
        // returns null, the call to getNameKey throws.
        assertTrue("C06XYW".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000003.getAssignedWorker().getNameKey()));

        // Units 06XY000004 to 06XY000007, including the twinned pair, must all go to C06XYE.
        assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000007.getAssignedWorker().getNameKey()));
    }

    /**
     * Expected Assigned Workers:
     * 06XY000002   C06XYW
     * 06XY000004   C06XYW
     * 06XY000006   C06XYW
     * 06XY000001   C06XYE
     * 06XY000003   C06XYE
     * 06XY000005   C06XYE
     * 06XY000007   C06XYE
     *
     * @throws Exception
     */
    public void testMixedRoadAndUtrMoves() throws Exception {
        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgMixedRoadAndUtrMoveScenarioSaTestSuite.testMixedRoadAndUtrMoves.xlsx";
        IAscModel model = AscTestUtils.readImminentDispatchModel(excelPath);

        // Having read the model, we should now write it to the database.
        Serializable blockGkey = writeModelToDatabase(model);
        assertWorkInstructionWrittenForEachMove(model);

        // This test builds its own provider with a search engine time limit of 60 and hands it to
        // the scheduler below.
        AscTestConfigurationProvider cfgProvider = getCarmgConfigProvider();
        cfgProvider.setSearchEngineTimeLimit(60);

        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey, cfgProvider);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        // Validate the number of instructions written to the database.
        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date startDate = new Date();

        // Check the precedence constraints.
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        // Validate the predecessor constraints.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));

        // Validate the assignment.
        assertTrue("C06XYW".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000006.getAssignedWorker().getNameKey()));

        // Unlike the segregated case, odd-numbered units go to C06XYE and even-numbered units go
        // to C06XYW.
        assertTrue("C06XYE".equals(move000001.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000007.getAssignedWorker().getNameKey()));

        // The reference time is taken after scheduling and all checks, so the 15-second window is
        // measured from then, and a start time already in the past also passes.
        assertMoveStartsSoon(move000005, new Date(), 15);
    }

    /**
     * Expected Assigned Workers:
     * 06XY000002   C06XYW
     * 06XY000004   C06XYW
     * 06XY000006   C06XYW
     * 06XY000001   C06XYE
     * 06XY000003   C06XYE
     * 06XY000005   C06XYE
     * 06XY000007   C06XYE
     *
     * @throws Exception
     */
    public void testMixedRoadAndUtrMovesWithTwins() throws Exception {
        // Called before the model is read and written, so its setting is in place for the whole
        // scenario.
        setTtSeqForRearLoadingFirst();

        String excelPath = "testdata/ascdata/carmg/singleTestCases/CarmgMixedRoadAndUtrMoveScenarioSaTestSuite.testMixedRoadAndUtrMovesWithTwins.xlsx";
        IAscModel model = AscTestUtils.readImminentDispatchModel(excelPath);

        // Having read the model, we should now write it to the database.
        Serializable blockGkey = writeModelToDatabase(model);
        assertWorkInstructionWrittenForEachMove(model);

        startHibernateWithAscUser();

        try {

            // Twin the work instructions of 004 and 005.
            IAscMove mv4 = model.findFirstMoveForUnit("06XY000004");
            IAscMove mv5 = model.findFirstMoveForUnit("06XY000005");

            WorkInstruction wi4 = WorkInstruction.hydrate((Serializable) mv4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkInstruction wi5 = WorkInstruction.hydrate((Serializable) mv5.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

            ControlTestUtils.orderAndTwinWorkInstructions(wi4, wi5, true);

            // Vessel position of the twin container.
            LocPosition twinVslPos = LocPosition.createVesselPosition(wi4.getWiUfv().getUfvObCv(), "030182", DoorDirectionEnum.AFT.getKey(), true);
            wi5.updateWiPosition(twinVslPos);
        } finally {
            endHibernate();
        }

        // The block key is cast to Long for this runner, so writeModelToDatabase must have
        // returned a Long; any other key type throws ClassCastException here.
        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        // Validate the number of instructions written to the database.
        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date startDate = new Date();

        // Check the precedence constraints.
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree) testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        // Validate the predecessor constraints.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000004));

        // Validate the assignment.
        assertTrue("C06XYW".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000006.getAssignedWorker().getNameKey()));

        assertTrue("C06XYE".equals(move000001.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000007.getAssignedWorker().getNameKey()));

        // Both 06XY000002 and 06XY000005 must start within 15 seconds of the moment these checks
        // run.
        assertMoveStartsSoon(move000002, new Date(), 15);
        assertMoveStartsSoon(move000005, new Date(), 15);
    }

    /**
     * Computes the move's start time minus inNow, reduces it to whole seconds and requires the
     * result to be under the limit. For example, with a limit of 15, a gap of 14999 ms becomes 14
     * s and passes, and 15000 ms becomes 15 s and fails. Any negative gap passes, because the
     * move's start is already before inNow. A move with a null start time throws rather than
     * failing the assertion.
     */
    protected void assertMoveStartsSoon(@NotNull IAscMove inMove, @NotNull Date inNow, int inTimeLimit) {
        long diffInMillis = inMove.getStartTime().getTime() - inNow.getTime();
        // TimeUnit.convert drops the fraction toward zero, so -900 ms converts to 0 s and 1999 ms
        // converts to 1 s.
        long diffInSeconds = TimeUnit.SECONDS.convert(diffInMillis, TimeUnit.MILLISECONDS);

        assertTrue("The start time [" + inMove.getStartTime() + "] for " + inMove + " doesn't begin within " + inTimeLimit + " seconds from " + inNow,
                diffInSeconds < inTimeLimit);
    }
}
