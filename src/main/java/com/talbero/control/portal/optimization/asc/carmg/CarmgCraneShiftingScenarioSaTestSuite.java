package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Date;

/**
 * Each test checks that the scheduler shifts crane windows, via which crane gets each unit and how
 * soon the moves start.
 */
public class CarmgCraneShiftingScenarioSaTestSuite extends BaseAscDataTestCase {

    public CarmgCraneShiftingScenarioSaTestSuite(String s) {
        super(s);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }


    // N6XY 3S 3N 4S. Row 4 points to the hatch and there are 3 cranes
    //   C06XYW 5 6 7  C06XYE 8 9 10. C06XYW has unit 06XY000001 at 5S. Unit 06XY000002 is waiting at the land side in 8S (C06XYE) at north crane park.
    //                                                                                      in virtual slot,  - see if he will shift it
    // Then C06XYW moves to 8S(C06XYW NORTH CRANE PARK). It shifts crane windows - one move will be marked as southbound and one as north
    public void testBasicCraneShift() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgCraneShiftingScenarioSaTestSuite.testBasicCraneShift.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        // Sets the stored work instruction of 06XY000002 to VeslDisch after writing the model and
        // before scheduling, so it is planned as a discharge. This matches the single transfer-in
        // counted below.
        updateWorkInstructionMoveKind("06XY000002", (Long)blockGkey, WiMoveKindEnum.VeslDisch);
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);
        // One transfer-in for the discharge and two transfer-outs; other move kinds are not
        // counted here.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN,blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT,blockGkey);
        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000003");
        // Units 01 and 03 going to C06XYE while 02 goes to C06XYW shows the windows were shifted.
        assertTrue("C06XYE".equals(move1.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move3.getAssignedWorker().getNameKey()));
        IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000002");
        assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
        // Taken after the solve, so the 15 second limits below also absorb the scheduling time.
        Date now = new Date();
        assertMoveStartsWithinThreshold(move1,now, 15); // if it doesn't get done within 15 seconds of 'now' then a window shift wasn't done on C06XYE (Note - time is assuming 1sec/row)
        assertMoveStartsWithinThreshold(move2,now, 15);
    }

    // N6XY 3S 3N 4S. Row 4 points to the hatch and there are 3 cranes
    //   C06XYW 5 6 7  C06XYE 8 9 10. C06XYW has unit 06XY000001 at 4S. Unit 06XY000002 is waiting to westbound at the water side in 6S (C06XYE) in virtual slot.
    // The C06XYE waits for C06XYW to drop his unit, then shifts the window so that his window controls 4, C06XYW goes to 10N(north crane park) .
    public void testBasicCraneShiftSameSocket() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgCraneShiftingScenarioSaTestSuite.testBasicCraneShiftSameSocket.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        updateWorkInstructionMoveKind("06XY000002", (Long)blockGkey, WiMoveKindEnum.VeslDisch);
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN,blockGkey);  // Technically, the second move should be a Crane Shift, but those aren't written to the database
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT,blockGkey);
        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move3 = resultsModel.findFirstMoveForUnit("06XY000003");
        IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000002");
        assertTrue("C06XYW".equals(move1.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move3.getAssignedWorker().getNameKey()));
        // In the same-socket case all three units stay with C06XYW.
        assertTrue("C06XYW".equals(move2.getAssignedWorker().getNameKey()));
        Date now = new Date();
        assertMoveStartsWithinThreshold(move2,now, 15); // if the move doesn't get done within 15 seconds of 'now' then a window shift wasn't done on C06XYE
    }

    // C06XYW 5 6 7  C06XYE 8 9 10.  North Crane park has 2 rows
    //                                      Hatch
    // 30W 30S      05DO
    // 31W 31S      06DO
    // 32W 32S      07DO
    // 33E 33S  06DI 08DO
    // 34E 34S  06DI 09DO
    // 35E 35S  06DI 10DO
    // Crane C06XYE should be to 33E and waiting to handle an IMPORT
    // C06XYW has 06XY000011 south. Assigned a reserved IMPORT to 34E.

    // This implementation of carmg did not attempt to shift cranes. It appeared the crane that had 6DO won the crane fight and C06XYW left. When the dispatch engine got
    // its turn, it appeared to be a dwell decision - \"C06XYW parks at north crane park - row 9. C06XYE can't move unit 06XY000011 to tz, 34 E (reserved for it) due to traffic policy\""
    public void testBasicCraneShiftTwoRowsLoad() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgCraneShiftingScenarioSaTestSuite.testBasicCraneShiftTwoRowsLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN,blockGkey);
        // Four transfer-outs and one transfer-in are expected from this spreadsheet; adding rows
        // to it changes these counts.
        assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT,blockGkey);
        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move11 = resultsModel.findFirstMoveForUnit("06XY000011");
        assertTrue("C06XYE".equals(move11.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move1.getAssignedWorker().getNameKey()));
        Date now = new Date();
        // Both cranes must start within 15 seconds, so neither may wait out the other.
        assertMoveStartsWithinThreshold(move1,now, 15);
        assertMoveStartsWithinThreshold(move11,now, 15);
    }

    // C06XYW 5 6 7  C06XYE 8 9 10.  North Crane park has 2 rows
    //                                      Hatch
    // 30W 30S      05DO 01DI
    // 31W 31S      06DO 02DI
    // 32W 32S      07DO 03DI
    // 33E 33S  06DI 08DO 04DI
    // 34E 34S  06DI 09DO 05DI
    // 35E 35S  06DI 10DO 06DI

    // Crane C06XYE should be to 33E and waiting to handle an IMPORT or west bound
    // C06XYW has 06XY000011 south. Assigned a reserved IMPORT to 34E.

    // This implementation of carmg attempted a number of shifts for c06xyw, but it chose 8S as the end point in all cases.
    public void testBasicCraneShiftTwoRowsLoadWithExtra() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgCraneShiftingScenarioSaTestSuite.testBasicCraneShiftTwoRowsLoadWithExtra.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN,blockGkey);
        // The extra discharge rows raise the transfer-out count to five.
        assertAscMoveCountInDatabase(5, WaMovePurposeEnum.TRANSFER_OUT,blockGkey);
        IAscMove move1 = resultsModel.findFirstMoveForUnit("06XY000001");
        IAscMove move2 = resultsModel.findFirstMoveForUnit("06XY000002");
        IAscMove move11 = resultsModel.findFirstMoveForUnit("06XY000011");
        IAscMove move16 = resultsModel.findFirstMoveForUnit("06XY000016");
        assertTrue("C06XYE".equals(move16.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move11.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move1.getAssignedWorker().getNameKey()));
        Date now = new Date();
        // Either 06XY000001 or 06XY000002 may be the first one C06XYW starts; only one has to
        // begin within 15 seconds.
        assertEitherMoveStartsWithinThreshold(move1,move2,now, 15);
        assertMoveStartsWithinThreshold(move16, now, 15);
    }
}
