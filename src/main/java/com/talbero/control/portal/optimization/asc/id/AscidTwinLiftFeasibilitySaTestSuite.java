/*
 * Tests that the ASC ID scheduler pairs work instructions into twin lifts on a yard whose model is
 * switched to TWINLIFT, using spreadsheet scenarios registered under string keys. setUp must run
 * before each test: it builds the key-to-file map that getDataPathForTest reads and raises
 * control-package logging to DEBUG. Simple tests pass the resolved file to a base-class helper
 * that runs the scheduler and asserts twin or no-twin results. The others write the moves to the
 * database, which fills the inherited _excelModel. They then change entities inside
 * sessionForYard1111 runnables, run runAscidScheduler on the returned block gkey, and check ASC
 * move counts, the two-way candidate companion links and the twin fields on ASC moves.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscTwinLiftDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.RoadField;
import com.talbero.road.business.model.TruckTransaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Level;

public class AscidTwinLiftFeasibilitySaTestSuite extends BaseAscTwinLiftDataTestCase {

    /**
     * Passes the test name straight through to the base test case; no state of its own is set
     * here.
     */
    public AscidTwinLiftFeasibilitySaTestSuite(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        // Runs the base fixture setup first, so the yard model change and the data map below are
        // applied on top of it rather than overwritten by it.
        super.setUp();

        // Switch the yard model to TWINLIFT
        changeModelForYard1111("TWINLIFT");

        // Must run before any test body, because every test resolves its spreadsheet through
        // getDataPathForTest, which reads the map built here.
        createDataPathMap();
        // Raises logging for the whole control business package, so scheduler decisions about
        // pairing show up in the test output.
        LogUtils.setLogLevel("com.talbero.control.business", Level.DEBUG);
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Replaces _dataPathMap with a fresh map on every call, so each test sees only these entries.
     * Tests refer to the map keys, not the file names, and the two need not match:
     * "testSuccessfulTwinDeliveryRowLow" resolves to the testDispatchingOfTwinDeliveryMoves
     * workbook. Because this is a HashMap, putting the same key twice would keep only the later
     * path.
     */
    protected void createDataPathMap() {

        _dataPathMap = new HashMap<>();
        _dataPathMap.put("twinLiftDeliveryMoves",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftDeliveryMoves.xlsx");

        _dataPathMap.put("twinLiftVesselDischargeFromAgv",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromAgv.xlsx");

        _dataPathMap.put("twinLiftVesselDischargeFromRack",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischargeFromRack.xlsx");

        _dataPathMap.put("twinLiftDeliveryAndVesselDischMoves",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftDeliveryAndVesselDischMoves.xlsx");

        _dataPathMap.put("testNoTwinLiftVesselDischarge",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.testNoTwinLiftVesselDischarge.xlsx");

        _dataPathMap.put("twinLiftVesselDischWithExistingAscMoves",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.twinLiftVesselDischWithExistingAscMoves.xlsx");

        _dataPathMap.put("testNoTwinLiftForYardMoves",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinFeasibilityComponentSaTestSuite.testNoTwinLiftForYardMoves.xlsx");
        

        // From this entry on, the workbooks use the AscTwinLiftFeasibilitySaTestSuite prefix
        // instead of the component-suite prefix above; only the key is visible to the tests.
        _dataPathMap.put("testTwinLiftFloatingContainersDroppedToValidTier",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testFloatingContainersDroppedToValidTier.xlsx");

        _dataPathMap.put("testTwinLiftContainersToOccupiedSlotBumpedUpToValidTier",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinContainersToOccupiedSlotBumpedUpToValidTier.xlsx");

        _dataPathMap.put("testTwinLiftFloatingContainersDroppedToPartiallyOccupiedTier",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testFloatingContainersDroppedToPartiallyOccupiedTier.xlsx");

        _dataPathMap.put("testTwinLiftUnitsCannotRefineOnMixedUnitStack",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinLiftUnitsCannotRefineOnMixedUnitStack.xlsx");

        _dataPathMap.put("testTwinLiftUnitsCannotRefineOnFullyOccupiedStack",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinLiftUnitsCannotRefineOnFullyOccupiedStack.xlsx");

        _dataPathMap.put("testDefaultWiLiftModeIsNull",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDefaultWiLiftModeIsNull.xlsx");

        _dataPathMap.put("testWiLiftModeIsNullWhenSchedulingAsTwinFails",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testWiLiftModeIsNullWhenSchedulingAsTwinFails.xlsx");

        _dataPathMap.put("testDeliveryMisalignedOrientationRowhigh",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDeliveryMisalignedOrientationRowhigh.xlsx");

        _dataPathMap.put("testDeliveryMisalignedOrientationRowlow",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDeliveryMisalignedOrientationRowlow.xlsx");

        _dataPathMap.put("testSuccessfulTwinDeliveryRowHigh",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testSuccesfulTwinDeliveryRowhigh.xlsx");

        // This key is shared by five tests below: the plain row-low success case, plus the cases
        // that first remove the truck transaction, null the truck position, zero both positions,
        // or set positions 1 and 5.
        _dataPathMap.put("testSuccessfulTwinDeliveryRowLow",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDispatchingOfTwinDeliveryMoves.xlsx");

        _dataPathMap.put("testSuccessfulTwinDeliveryRowLowOrderReversed",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testDispatchingOfTwinDeliveryMovesOrderChanged.xlsx");

        _dataPathMap.put("testTwinDeliveryMisalignedOrientationRowlowReversed",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinDeliveryMisalignedOrientationRowlowReversed.xlsx");

        _dataPathMap.put("testSuccessfulTwinDeliveryRowHighOrderReversed",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testSuccesfulTwinDeliveryRowhighMoveOrderChanged.xlsx");

        _dataPathMap.put("testTwinDeliveryIncorrectMisalignedRowhighReversed",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinDeliveryIncorrectMisalignedRowhighReversed.xlsx");

        _dataPathMap.put("testTwinDeliveryMoveWithInvalidTruckPosition",
                "testdata/ascdata/id/twinLiftTestCases/AscTwinLiftFeasibilitySaTestSuite.testTwinDeliveryMoveWithInvalidTruckPosition.xlsx");

    }


    /**
     * The delivery scenario is checked entirely by the base helper, which runs the scheduler and
     * asserts that twin lift moves come out.
     */
    public void testTwinLiftDeliveryMoves() throws Exception {
        String filePath = getDataPathForTest("twinLiftDeliveryMoves");
        runAndAssertAscSchedulerTwinLiftMoves(filePath);
    }

    public void testTwinLiftVesselDischargeFromAgv() throws Exception {
        String filePath = getDataPathForTest("twinLiftVesselDischargeFromAgv");
        runAndAssertAscSchedulerTwinLiftMoves(filePath);
    }

    public void testTwinLiftVesselDischargeFromRack() throws Exception {
        String filePath = getDataPathForTest("twinLiftVesselDischargeFromRack");
        runAndAssertAscSchedulerTwinLiftMoves(filePath);
    }

    public void testTwinLiftVesselDischargeWithExistingAscMoves() throws Exception {
        String filePath = getDataPathForTest("twinLiftVesselDischWithExistingAscMoves");
        runAndAssertAscSchedulerTwinLiftMoves(filePath);
    }

    /**
     * Same discharge pattern as the twin cases, but its data is expected to yield no twin lift, so
     * the no-twin helper is used.
     */
    public void testNoTwinLiftWhenAssignedCheIsNotTwinLiftCapable() throws Exception {
        String filePath = getDataPathForTest("testNoTwinLiftVesselDischarge");
        runAndAssertAscSchedulerNoTwinLiftMoves(filePath);
    }

    public void testNoTwinLiftForYardMoves() throws Exception {
        String filePath = getDataPathForTest("testNoTwinLiftForYardMoves");
        runAndAssertAscSchedulerNoTwinLiftMoves(filePath);
    }

    public void testTwinLiftFloatingContainersDroppedToValidTier() throws Exception {
        String filePath = getDataPathForTest("testTwinLiftFloatingContainersDroppedToValidTier");
        // The helper returns the scheduler's result model, so the test can check where the single
        // merged move ends on top of the twin assertions.
        IAscModel resultModel = runAndAssertAscSchedulerTwinLiftMoves(filePath);

        IndexSet<IAscMove> ascMoves = resultModel.getMoves();

		// One ASC move for the floating pair shows the two containers were merged into a single
		// twin lift.
		assertEquals("Result model should have one move ", 1, ascMoves.size());

		// Index 1 is used once the size is asserted as 1, so it addresses the only move in the
		// set.
		IAscMove ascMove = ascMoves.getByIndex(1);
		// A tier index of 1 means the floating containers were lowered to the first tier rather
		// than left at their planned height.
		assertEquals("Move for unit [05XY000001] should be planned on tier 1.", 1, ascMove.getEndWaypoint().getCoordinates().getTierIndex());
    }

    public void  testTwinLiftUnitsPlannedToOccupiedSlotRefinedOnSameStack() throws Exception {
        String filePath = getDataPathForTest("testTwinLiftContainersToOccupiedSlotBumpedUpToValidTier");
        // Writes the spreadsheet moves to the database and returns the block gkey that each later
        // scheduler run is given; it also fills _excelModel for this test.
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

        // change the stacking factors for 05XY000003,05XY000004 to STKFCT20
        updateUfvStackingFactor("05XY000003","STKFCT20");
        // Both stacking factors must be updated before the scheduler runs, because the scheduler
        // reads them from the database during that run.
        updateUfvStackingFactor("05XY000004","STKFCT20");

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IndexSet<IAscMove> ascMoves = results.getResultsModel().getMoves();

        assertEquals("There should be one ascmove created ", 1, ascMoves.size());

        IAscMove ascMove = ascMoves.getByIndex(1);
        // Tier 2 shows the move was refined upward on the same stack, because the planned slot was
        // occupied.
        assertEquals("Move for unit [05XY000001] should be planned on tier 2.", 2, ascMove.getEndWaypoint().getCoordinates().getTierIndex());

        // Copied into a list so the two candidates can be picked by position in the order the
        // collection's stream yields them.
        List<ICandidateMove> candidateMoves = results.getCandidateMoves().stream().collect(Collectors.toList());
        assertEquals("unexpected number of candidate moves", 2, candidateMoves.size());

        ICandidateMove wiMove1 = candidateMoves.get(0);
        ICandidateMove wiMove2 = candidateMoves.get(1);
        // Companion links are checked in both directions; a pairing set on only one side would
        // fail one of these two asserts.
        assertEquals("Expected the twin reference to the candidate move2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected the twin reference to the candidate move1 ", wiMove1, wiMove2.getTwinLiftCompanion());

        // The twin fields are checked on the one ASC move that both paired candidates were folded
        // into.
        assertTwinLiftAscMoveFields(ascMove);
    }

    /**
     * Floating containers dropped onto a partially occupied tier should not be scheduled as a twin lift.
     * @throws Exception
     */
    public void testTwinLiftFloatingContainersDroppedToPartiallyOccupiedTier() throws Exception {
        String filePath = getDataPathForTest("testTwinLiftFloatingContainersDroppedToPartiallyOccupiedTier");
        runAndAssertAscSchedulerNoTwinLiftMoves(filePath);
    }

    public void testTwinLiftUnitsCannotRefinedToFullyOccupiedStack() throws Exception {
        String filePath = getDataPathForTest("testTwinLiftUnitsCannotRefineOnFullyOccupiedStack");
        runAndAssertAscSchedulerNoTwinLiftMoves(filePath);
    }

    public void testTwinLiftUnitsCannotRefineOnMixedUnitStack() throws Exception {
        String filePath = getDataPathForTest("testTwinLiftUnitsCannotRefineOnMixedUnitStack");
        runAndAssertAscSchedulerNoTwinLiftMoves(filePath);
    }

    public void testTwinLiftAscMovesScheduledAsSingleMovesWhenCheIsNotTwinLiftCapable() throws Exception {
        String filePath = getDataPathForTest("twinLiftVesselDischargeFromAgv");
        // Reuses the AGV discharge data to run the same block twice: first with a twin-capable
        // crane, then after the capability is cleared.
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

        AscSchedulerTestResults results1 = runAscidScheduler(blockGkey);
        results1.assertSuccess();

        IndexSet<IAscMove> ascMoves1 = results1.getResultsModel().getMoves();

        // One ASC move is expected here because the two candidates below are merged into a single
        // twin lift.
        assertEquals("There should be two ascmoves created ", 1, ascMoves1.size());

        List<ICandidateMove> candidateMoves = results1.getCandidateMoves().stream().collect(Collectors.toList());
        assertEquals("unexpected number of candidate moves", 2, candidateMoves.size());

        ICandidateMove wiMove1 = candidateMoves.get(0);
        ICandidateMove wiMove2 = candidateMoves.get(1);
        assertEquals("Expected the twin reference to the candidate move2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected the twin reference to the candidate move1 ", wiMove1, wiMove2.getTwinLiftCompanion());

        IAscMove ascMove = ascMoves1.getByIndex(1);
        // Confirms the first run produced a twin-lift ASC move, so the second run has a twin
        // result to undo.
        assertTwinLiftAscMoveFields(ascMove);

        // Make Che not twin lift capable
        sessionForYard1111().invokeRunnable(() -> {

            // The crane is found by short name in the thread's yard inside a yard session, and the
            // flag is changed there so that the second scheduler run reads the new value.
            Che che =  Che.findCheByShortName("C05XYE", ContextHelper.getThreadYard());
            assertNotNull(che);
            che.setCheTwinLiftCapable(false);

        }).throwIfError();

        // Rescheduling the same block after the capability change must still succeed and produce
        // moves.
        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
        results2.assertSuccess();

        sessionForYard1111().invokeRunnable(() -> {
            List<AscMove> ascMoves = (List<AscMove>) AscTestUtils.findAscMovesInDatabase(blockGkey);
        }).throwIfError();

        IndexSet<IAscMove> ascMoves2 = results2.getResultsModel().getMoves();

        // make sure none of the twin fields are set
        for (IAscMove move :ascMoves2) {
            assertNoTwinLiftAscMoveFields(move);
        }
    }

    public void testDefaultWiLiftModeIsNull() throws Exception {
        String filepath = getDataPathForTest("testDefaultWiLiftModeIsNull");
        // No scheduler run happens in this test: it only checks the work instructions that writing
        // the moves created.
        writeMovesToDBAndMakeUnitTwinLiftable(filepath);
        sessionForYard1111().invokeRunnable(() -> {
           IAscMove inExcelMove1 = _excelModel.findFirstMoveForUnit("05XY000001");
           assertNotNull(inExcelMove1);
           IAscMove inExcelMove2 = _excelModel.findFirstMoveForUnit("05XY000002");
           assertNotNull(inExcelMove2);

            // The optional property stores the gkey of the work instruction created when the
            // spreadsheet move was written. Hydrating that gkey inside the session loads the saved
            // instruction, whose lift mode preference must still be unset.
            Long wiGkey1 = ((Long) inExcelMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertNull(wi1.getWiLiftModePreference());

            Long wiGkey2 = ((Long) inExcelMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
            assertNull(wi2.getWiLiftModePreference());
            }
        ).throwIfError();
    }

    public void testWiLiftModeIsNullWhenSchedulingAsTwinFails() throws Exception {
        String filePath = getDataPathForTest("testWiLiftModeIsNullWhenSchedulingAsTwinFails");
        // The model is read and written with writeModelToDatabase instead of
        // writeMovesToDBAndMakeUnitTwinLiftable, so this test does not take that helper's
        // twin-liftable step.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();


        // Two ASC moves for the two units show they were scheduled as separate moves rather than
        // as one twin lift.
        assertAscMoveCountInDatabase(2, blockGkey);

        // Only the work-instruction gkeys from these result moves are used inside the session
        // below, where the instructions are hydrated.
        IAscMove move1 = results.getResultsModel().findFirstMoveForUnit("05XY000001");

        IAscMove move2 = results.getResultsModel().findFirstMoveForUnit("05XY000002");

        sessionForYard1111().invokeRunnable(() -> {

            // Unlike the test above, the gkey here comes from the scheduled move's
            // work-instruction reference, not from the spreadsheet property.
            Long wiGkey1 = ((Long) move1.getWiGkey());
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertNull(wi1.getWiLiftModePreference());

            Long wiGkey2 = ((Long) move2.getWiGkey());
            WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
            assertNull(wi2.getWiLiftModePreference());
        }).throwIfError();
    }

    public void testTwinLiftDeliveryAndVesselDischMoves() throws Exception {

        String filePath = getDataPathForTest("twinLiftDeliveryAndVesselDischMoves");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
        // Moves 3 and 4 of the spreadsheet model form the second pair. Their instruction gkeys are
        // read from the property set when the moves were written.
        IAscMove m3 = _excelModel.getMoves().getByIndex(3);
        IAscMove m4 = _excelModel.getMoves().getByIndex(4);

        Serializable wiGkey3 = (Serializable) m3.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey3);
        Serializable wiGkey4 = (Serializable) m4.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        assertNotNull(wiGkey4);

        // Marks the second pair's work instructions as twin-lift suitable before scheduling,
        // alongside the pair prepared by the write helper.
        updateWiTwinLiftSuitable(m3, wiGkey3, wiGkey4);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IndexSet<IAscMove> moves = results.getResultsModel().getMoves();
        // Four candidates collapsing into two ASC moves means each pair became one twin lift.
        assertEquals("There should be two ascmoves created ", 2, moves.size());

        ICandidateMoveCollection candidateMoves = results.getCandidateMoves();
        assertEquals("unexpected number of candidate moves", 4, candidateMoves.size());

        // _wiGkey1 and _wiGkey2 are inherited fields holding the first pair's work-instruction
        // gkeys, so all four candidates are found by gkey rather than by position.
        ICandidateMove wiMove1 = candidateMoves.findByWiGkey(_wiGkey1);
        ICandidateMove wiMove2 = candidateMoves.findByWiGkey(_wiGkey2);
        ICandidateMove wiMove3 = candidateMoves.findByWiGkey(wiGkey3);
        ICandidateMove wiMove4 = candidateMoves.findByWiGkey(wiGkey4);

        assertEquals("Expected the twin reference to the candidate move2 ", wiMove2, wiMove1.getTwinLiftCompanion());
        assertEquals("Expected the twin reference to the candidate move1 ", wiMove1, wiMove2.getTwinLiftCompanion());

        // The second pair must be linked only to each other; a link across pairs would fail these
        // asserts.
        assertEquals("Expected the twin reference to the candidate move4 ", wiMove4, wiMove3.getTwinLiftCompanion());
        assertEquals("Expected the twin reference to the candidate move3 ", wiMove3, wiMove4.getTwinLiftCompanion());

        assertTwinLiftAscMoveFields(moves.getByIndex(1));
        assertTwinLiftAscMoveFields(moves.getByIndex(2));
    }

    public void testSuccessfulTwinDeliveryRowlow() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowLow");
        // An expected TRANSFER_OUT count of 1 means the two deliveries were merged into one twin
        // move.
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 1);
    }

    public void testRowlowTwinDeliveryScheduledAsSinglesWhenOrientationMisaligned() throws Exception {
        String filePath = getDataPathForTest("testDeliveryMisalignedOrientationRowlow");
        // An expected count of 2 means the misaligned pair was kept as two single deliveries.
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 2);
    }

    public void testSuccessfulTwinDeliveryRowhigh() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowHigh");
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 1);
    }

    public void testRowhighTwinDeliveryScheduledAsSinglesWhenOrientationMisaligned() throws Exception {
        String filePath = getDataPathForTest("testDeliveryMisalignedOrientationRowhigh");
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 2);
    }

    /**
     * Same row-low success case with the move order reversed in the data; the result must still be
     * one merged delivery, so pairing does not depend on input order.
     */
    public void testSuccessfulRowlowTwinDeliveryWithDiffOrder() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowLowOrderReversed");
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 1);
    }

    public void testRowlowTwinDeliveryWithDiffOrderScheduledAsSinglesWhenOrientationMisaligned() throws Exception {
        String filePath = getDataPathForTest("testTwinDeliveryMisalignedOrientationRowlowReversed");
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 2);
    }

    public void testSuccessfulRowhighTwinDeliveryWithDiffOrder() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowHighOrderReversed");
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 1);
    }

    /**
     * With the row-high order reversed and the orientation misaligned, the deliveries must stay as
     * two separate moves.
     */
    public void testRowhighTwinDeliveryWithDiffOrderScheduledAsSinglesWhenOrientationMisaligned() throws Exception {
        String filePath = getDataPathForTest("testTwinDeliveryIncorrectMisalignedRowhighReversed");
        assertTransferOutMoveCountAfterSuccessfulSchedulerRun(filePath, 2);
    }

    public void testTwinDeliveryWithoutTruckTransaction() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowLow");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
        // Only the first spreadsheet move's work instruction is changed; the second keeps its
        // truck transaction.
        IAscMove move = _excelModel.getMoves().getByIndex(1);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            assertNotNull(wi1);
            // Clearing the transaction gkey unlinks this instruction from its truck transaction
            // before the scheduler runs.
            wi1.setFieldValue(MovesField.WI_TRAN_GKEY, null);
        }).throwIfError();

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        // Even with the missing transaction, one TRANSFER_OUT move is expected for the pair.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    }

    public void testTwinDeliveryWithNullContainerTruckPosition() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowLow");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
        IAscMove move = _excelModel.getMoves().getByIndex(1);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            assertNotNull(wi1);
            // The truck transaction is reached through the instruction's transaction gkey. Only
            // this one transaction's container position is set to null; the second stays as
            // loaded.
            TruckTransaction truckTran = TruckTransaction.findTruckTransactionByGkey(wi1.getWiTranGkeyOrNull());
            assertNotNull(truckTran);
            truckTran.setFieldValue(RoadField.TRAN_CTR_TRUCK_POSITION, null);
        }).throwIfError();

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        // A null position on one side still leaves one TRANSFER_OUT move for the pair.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    }

    public void testTwinDeliveryWithContainerTruckPositionZero() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowLow");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
        IAscMove move1 = _excelModel.getMoves().getByIndex(1);
        IAscMove move2 = _excelModel.getMoves().getByIndex(2);

        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            assertNotNull(wi1);
            WorkInstruction wi2 = WorkInstruction.hydrate((Serializable) move2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            assertNotNull(wi2);
            TruckTransaction truckTran1 = TruckTransaction.findTruckTransactionByGkey(wi1.getWiTranGkeyOrNull());
            assertNotNull(truckTran1);
            // Both transactions are set to position 0, so the two positions are equal.
            truckTran1.setFieldValue(RoadField.TRAN_CTR_TRUCK_POSITION, 0);
            TruckTransaction truckTran2 = TruckTransaction.findTruckTransactionByGkey(wi2.getWiTranGkeyOrNull());
            assertNotNull(truckTran2);
            truckTran2.setFieldValue(RoadField.TRAN_CTR_TRUCK_POSITION, 0);
        }).throwIfError();

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        // With both positions at 0 the pair is still merged into one TRANSFER_OUT move.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    }

    public void testTwinDeliveryWithInfeasibleContainerTruckPositionDiff() throws Exception {
        String filePath = getDataPathForTest("testSuccessfulTwinDeliveryRowLow");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);

        sessionForYard1111().invokeRunnable(() -> {
            //Find the ascmove entity using the container ID
            AscMove move1 = findMoveForContainer("05XY000002", blockGkey);
            assertNotNull(move1);

            WorkInstruction wi1 = WorkInstruction.hydrate(move1.getAscmoveWorkInstructionGkey());
            assertNotNull(wi1);
            TruckTransaction truckTran1 = TruckTransaction.findTruckTransactionByGkey(wi1.getWiTranGkeyOrNull());
            assertNotNull(truckTran1);
            // Positions are set to 1 for 05XY000002 and 5 for 05XY000001, a difference of 4,
            // unlike the equal zeros in the test above.
            truckTran1.setFieldValue(RoadField.TRAN_CTR_TRUCK_POSITION, 1);

            //Find the ascmove entity using the container ID
            AscMove move2 = findMoveForContainer("05XY000001", blockGkey);
            assertNotNull(move2);

            WorkInstruction wi2 = WorkInstruction.hydrate(move2.getAscmoveWorkInstructionGkey());
            assertNotNull(wi2);
            TruckTransaction truckTran2 = TruckTransaction.findTruckTransactionByGkey(wi2.getWiTranGkeyOrNull());
            assertNotNull(truckTran2);
            truckTran2.setFieldValue(RoadField.TRAN_CTR_TRUCK_POSITION, 5);
        }).throwIfError();

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        // With positions 1 and 5 the scheduler keeps two TRANSFER_OUT moves, so the pair is not
        // merged.
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
    }

    public void testBlockedMoveNotTwinned() throws Exception {
        String filePath = getDataPathForTest("twinLiftDeliveryMoves");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
        IAscMove move1 = _excelModel.findFirstMoveForUnit("05XY000001");

        sessionForYard1111().invokeRunnable(() -> {
            Long wiGkey = (Long) move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull(wi);

            // The stack marked below is the bin of the work instruction's from position for unit
            // 05XY000001.
            LocPosition destPosition = wi.getWiFromPosition();
            // Marking that stack as men working leaves only one delivery among the TRANSFER_OUT
            // moves counted after scheduling.
            StackStatusUtils.markStackAsMenWorking(destPosition.getPosBin());
        }).throwIfError();
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        IAscMove m2 = results.getResultsModel().findFirstMoveForUnit("05XY000002");
        // The remaining move for 05XY000002 must carry no twin fields, since its partner was not
        // scheduled with it.
        assertNoTwinLiftAscMoveFields(m2);
    }

    public void testTwinDeliveryMoveWithInvalidTruckPosition() throws Exception {
        String filePath = getDataPathForTest("testTwinDeliveryMoveWithInvalidTruckPosition");
        // This data has an invalid truck position, and the no-twin helper asserts that no twin
        // lift is formed.
        runAndAssertAscSchedulerNoTwinLiftMoves(filePath);
    }

    public void testNpeNotThrownForOngoingTwinLiftDeliveryMove() throws Exception {
        String filePath = getDataPathForTest("twinLiftDeliveryMoves");
        Serializable blockGkey = writeMovesToDBAndMakeUnitTwinLiftable(filePath);
        // Schedule and dispatch run in this order, so the twin delivery is already dispatched when
        // the scheduler runs again.
        runAscidScheduler(blockGkey).assertSuccess();
        runCheDispatcher();

        // Rescheduling after dispatch of the twin lift delivery move must succeed
        runAscidScheduler(blockGkey).assertSuccess();

        // Exactly one ASC move must remain after rescheduling, which also makes the get(0) below
        // refer to it.
        assertAscMoveCountInDatabase(1, blockGkey);

        sessionForYard1111().invokeRunnable(() -> {
            List<AscMove> dbMove = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.TRANSFER_OUT);
            // The single stored TRANSFER_OUT move is checked by its gkey, so the twin fields must
            // still be present after the second scheduler run.
            assertTwinLiftAscMoveFields(dbMove.get(0).getAscmoveGkey());
        }).throwIfError();
    }
}
