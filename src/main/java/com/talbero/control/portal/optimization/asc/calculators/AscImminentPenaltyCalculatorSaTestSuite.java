/*
 * These tests check AscImminentPenaltyCalculator against a model read from a spreadsheet fixture.
 * Each test loads the model, changes some of its moves or the penalty tables of the test
 * configuration provider, and builds a fresh calculator. It then asserts the values that
 * calculator returns. Three tests call init with the model and provider. testAdjustedTargetTime
 * only assigns the snapshot time. Moves are changed in place, so within a test each later
 * assertion sees every earlier change to the same move objects.
 */
package com.talbero.control.portal.optimization.asc.calculators;

import com.google.common.collect.Table;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.BaseAscSchedulerIlogTest;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;

/**
 * This class is used to test specific scenarios with the {@code AscImminentPenaltyCalculator}.
 * In particular, it reads the scenarios from an {@code .xlsx} file and feeds them to
 * the calculator to verify its behavior.
 */

public class AscImminentPenaltyCalculatorSaTestSuite extends BaseAscSchedulerIlogTest {

	// =============================================================================================================
	// The following test methods are for the AscImminentPenaltyCalculator class:
    // =============================================================================================================

    /**
     * Tests the AscImminentPenaltyCalculator's getMoveDelayPenalty() method using
     * data from an .xlsx file.
     */
    public void testMoveDelayPenalty() throws Exception {
        // Ensure our test setup
        String filePath = "testdata/ascdata/id/singleTestCases/AscImminentPenaltyCalculatorSaTestSuite.testSetup.xlsx";
        // Each test reads the fixture again, so changes to moves made in one test do not reach the
        // model of another.
        IAscModel excelModel = readExcelModel(filePath);
        IAscMove move = excelModel.findFirstMoveForUnit("03XY000001");
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        Table<String, ControlHorizTransferTypeEnum, Number> mlPlannerMap = configProvider.getLatenessPenalties();
        // The penalty is keyed by the category name key and the transfer type enum of the same
        // move that is later queried. This makes the expected 18.2 come straight from this entry.
        mlPlannerMap.put(move.getMoveCategory().getNameKey(), move.getTransferType().getEnum(), 18.2);
        configProvider.setLatenessPenalties(mlPlannerMap);

        // Ensure the proper delays penalty is returned
        AscImminentPenaltyCalculator calc = new AscImminentPenaltyCalculator();
        // init runs after the lateness table has been written back to the provider, so the
        // calculator is initialized with the 18.2 entry already in place.
        calc.init(excelModel, configProvider);
        assertEquals("unexpected move delays penalty",
          18.2D, calc.getMoveDelayPenalty(move.getMoveCategory(), move.getTransferType()));
    }

    /**
     * Tests the AscImminentPenaltyCalculator's getAdjustedTargetTime() method using
     * data from an .xlsx file.
     */
    public void testAdjustedTargetTime() throws Exception {
        // Ensure our test setup
        String filePath = "testdata/ascdata/id/singleTestCases/AscImminentPenaltyCalculatorSaTestSuite.testSetup.xlsx";
        IAscModel excelModel = readExcelModel(filePath);
        IAscMove move1 = excelModel.findFirstMoveForUnit("03XY000001");
        IAscMove move2 = excelModel.findFirstMoveForUnit("03XY000002");
        IAscMove move3 = excelModel.findFirstMoveForUnit("03XY000003");
        // Three moves cover three interchange cases: no time, a time after the snapshot and a time
        // before it.
        move1.getMutator().setTransportInterchangeTime(null);
        // The offsets are given in the units getAbsoluteTime takes, and the asserts below expect
        // them back in those same units.
        move2.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(+14, excelModel.getSnapshotTime()));
        move3.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(-44, excelModel.getSnapshotTime()));

        // Ensure no penalty offsets are correctly handled
        AscImminentPenaltyCalculator calc = new AscImminentPenaltyCalculator();
        // The snapshot time is assigned directly instead of calling init, so getAdjustedTargetTime
        // is exercised without any configuration provider.
        calc._snapshotTime = excelModel.getSnapshotTime();
        // A move with no interchange time is expected to yield 0, whatever its offset.
        assertEquals(0, calc.getAdjustedTargetTime(move1));
        assertEquals( 14, calc.getAdjustedTargetTime(move2));
        assertEquals(-44, calc.getAdjustedTargetTime(move3));

        // Test adjusted target time with a positive penalty offset
        AscImminentPenaltyCalculator calc1 = new AscImminentPenaltyCalculator();
        calc1._snapshotTime = excelModel.getSnapshotTime();

        // The offset is subtracted: 14 - 10 = 4 and -44 - 10 = -54, while the move without a time
        // stays at 0.
        move1.getMutator().setLatenessPenaltyOffset(+10);
        move2.getMutator().setLatenessPenaltyOffset(+10);
        move3.getMutator().setLatenessPenaltyOffset(+10);
        assertEquals(0, calc1.getAdjustedTargetTime(move1));
        assertEquals(  4, calc1.getAdjustedTargetTime(move2));
        assertEquals(-54, calc1.getAdjustedTargetTime(move3));

        // Test adjusted target time with a negative penalty offset
        AscImminentPenaltyCalculator calc2 = new AscImminentPenaltyCalculator();
        calc2._snapshotTime = excelModel.getSnapshotTime();

        // These calls replace the +10 offsets on the same move objects. Subtracting -10 gives 14 +
        // 10 = 24 and -44 + 10 = -34.
        move1.getMutator().setLatenessPenaltyOffset(-10);
        move2.getMutator().setLatenessPenaltyOffset(-10);
        move3.getMutator().setLatenessPenaltyOffset(-10);
        assertEquals(0, calc2.getAdjustedTargetTime(move1));
        assertEquals( 24, calc2.getAdjustedTargetTime(move2));
        assertEquals(-34, calc2.getAdjustedTargetTime(move3));
    }

    /**
     * Tests the AscImminentPenaltyCalculator's getExcessLatenessPenalty() method using
     * data from an .xlsx file.
     */
    public void testExcessLatenessPenalty() throws Exception {
        // Ensure our test setup
        String filePath = "testdata/ascdata/id/singleTestCases/AscImminentPenaltyCalculatorSaTestSuite.testSetup.xlsx";
        IAscModel excelModel = readExcelModel(filePath);
        // The provider keeps its default penalty tables here, so every expected value below comes
        // from those defaults.
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        IAscMove move = excelModel.findFirstMoveForUnit("03XY000001");
        AscImminentPenaltyCalculator calc = new AscImminentPenaltyCalculator();
        calc.init(excelModel, configProvider);

        // Test the expectations
        move.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(0, excelModel.getSnapshotTime()));
        // An interchange time equal to the snapshot time yields the same 0.5 as 270 units late, so
        // 0.5 acts as the floor in these cases.
        assertEquals("unexpected excess lateness penalty", 0.5D, calc.getExcessLatenessPenalty(move).doubleValue(), 0.000001);
        move.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(-270, excelModel.getSnapshotTime()));
        assertEquals("unexpected excess lateness penalty", 0.5D, calc.getExcessLatenessPenalty(move).doubleValue(), 0.000001);
        // -1935 lies midway between -270 and -3600, and 4.25 lies midway between 0.5 and 8.0,
        // which matches a linear rise between those two points.
        move.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(-1935, excelModel.getSnapshotTime()));
        double expected = 4.25D;
        assertEquals("unexpected excess lateness penalty", expected, calc.getExcessLatenessPenalty(move).doubleValue(), 0.000001);
        // Both -3600 and -3601 yield 8.0, so the penalty does not grow beyond that point.
        move.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(-3600, excelModel.getSnapshotTime()));
        assertEquals("unexpected excess lateness penalty", 8.0D, calc.getExcessLatenessPenalty(move).doubleValue(), 0.000001);
        move.getMutator().setTransportInterchangeTime(AscSchedulerUtils.getAbsoluteTime(-3601, excelModel.getSnapshotTime()));
        assertEquals("unexpected excess lateness penalty", 8.0D, calc.getExcessLatenessPenalty(move).doubleValue(), 0.000001);
    }

    /**
     * Tests the AscImminentPenaltyCalculator's getOperationalPenalty() method using
     * data from an .xlsx file.
     */
    public void testOperationalPenalty() throws Exception {
        // Ensure our test setup
        String filePath = "testdata/ascdata/id/singleTestCases/AscImminentPenaltyCalculatorSaTestSuite.testSetup.xlsx";
        IAscModel excelModel = readExcelModel(filePath);
        // The returned category supplies the row key of the timing table, so the lookup later uses
        // exactly this category.
        IAscMoveCategory category = addCategory(excelModel, "MYCATEGORY", CheInstructionTypeEnum.ASC_OUTBOUND);
        // The operation type named Idle must already exist in the fixture for its name key to
        // serve as the column key.
        IAscOperationType operationType = excelModel.getOperationTypes().findByNameKey("Idle");
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        Table<String, String, Number> mlPlannerTable = configProvider.getTimingPenalties();
        // The value is stored under the category and operation name keys, written back to the
        // provider, and only then read by init.
        mlPlannerTable.put(category.getNameKey(), operationType.getNameKey(), 4903);
        configProvider.setTimingPenalties(mlPlannerTable);

        // Ensure the expected penalty value is returned
        AscImminentPenaltyCalculator calc = new AscImminentPenaltyCalculator();
        calc.init(excelModel, configProvider);
        // The stored 4903 is expected back unchanged for the same category and operation type
        // pair.
        assertEquals("unexpected penalty", Integer.valueOf(4903), calc.getOperationalPenalty(category, operationType));
    }
}
