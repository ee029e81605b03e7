package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Date;

/**
 * Each test checks which transfer zone the scheduler picks as a move's end block, or that it fails
 * when no crane can reach one.
 */
public class CarmgClosestTransferPointSaTestSuite extends BaseAscDataTestCase {

    public CarmgClosestTransferPointSaTestSuite(String s) {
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


    public void testCarmgNoTzCoverage() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgClosestTransferPointSaTestSuite.testCarmgNoTzCoverage.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        // Work instructions must exist for every move before scheduling, or the scheduler has
        // nothing to plan.
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        // No che range covers a transfer zone, so the solve must report failure with this message
        // instead of throwing.
        assertTrue("expecting failure",testResults.getSolveStatusEvent().isFailure());
        assertTrue("unexpected failure message",testResults.getSolveStatusEvent().getMessages().toString().contains("none of the cranes have a che range over a transfer zone"));
    }

    // left block N6XY. Right Block is N6XY
    // Cranes are arranged [.. C06XYW 9 10 11 12 C06XYE N6XY 2S 2N 3S .. N6XY 30S 30N 31S .. S6XY 33S C06XYE 34N C06XYW 35N .. S6XY 56S C06XYE 57N C06XYW 58N ..]
    // Unit 06XY000005 is stowed  C06XYW 9S 06XY000005 N6XY TRANSFER. Result should have an an end point of N6XY 2N
    // Unit 06XY000006 is stowed  C06XYE 33S 06XY000006 N6XY TRANSFER. Result should have an an end point of N6XY 2N
    public void testCarmgOneTzCovered() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgClosestTransferPointSaTestSuite.testCarmgOneTzCovered.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        Date queryTimeRange = new Date();
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);
        IAscMove move1= resultsModel.findFirstMoveForUnit("06XY000005");
        IAscMove move2= resultsModel.findFirstMoveForUnit("06XY000006");
        // With one transfer zone covered, both units go to the same crane.
        assertTrue(move1.getAssignedWorker().getNameKey().equals(move2.getAssignedWorker().getNameKey()));
        // Only the block name of the end waypoint is checked, not its row.
        assertEquals("Incorrect End point for unit " + move1.getUnit().getUnitId(), "N6XY", move1.getEndWaypoint().getCoordinates().getBlockName());
        assertEquals("Incorrect End point for unit " + move2.getUnit().getUnitId(), "N6XY", move2.getEndWaypoint().getCoordinates().getBlockName());
    }

    // left block N6XY. Right Block is N6XY
    // Cranes are arranged [.. C06XYW 9 10 11 12 C06XYE N6XY 2S 2N 3S .. S6XY 30S 30N 31S .. N6XY 33S C06XYE 34N C06XYW 35N .. S6XY 56S C06XYE 57N C06XYW 58N ..]
    // Unit 06XY000005 is stowed  C06XYW 9S 06XY000005 N6XY TRANSFER. Result should have an an end point of S6XY 30N
    // Unit 06XY000006 is stowed  C06XYE 33S 06XY000006 N6XY TRANSFER. Result should have an an end point of N6XY 33N
    public void testCarmgTwoTzsCovered() throws Exception {
        String fn = "testdata/ascdata/carmg/singleTestCases/CarmgClosestTransferPointSaTestSuite.testCarmgTwoTzsCovered.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(fn);
        Serializable blockGkey =  writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        Date queryTimeRange = new Date();
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);
        IAscMove move1= resultsModel.findFirstMoveForUnit("06XY000005");
        IAscMove move2= resultsModel.findFirstMoveForUnit("06XY000006");
        // With two transfer zones covered, the units must go to different cranes and end in
        // different blocks, S6XY and N6XY.
        assertFalse(move1.getAssignedWorker().getNameKey().equals(move2.getAssignedWorker().getNameKey()));
        assertEquals("Incorrect End point for unit " + move1.getUnit().getUnitId(), "S6XY", move1.getEndWaypoint().getCoordinates().getBlockName());
        assertEquals("Incorrect End point for unit " + move2.getUnit().getUnitId(), "N6XY", move2.getEndWaypoint().getCoordinates().getBlockName());
    }

}
