/*
 * Checks how the ascst scheduler treats preposition moves for a road unit with an appointment.
 * Each test loads an imminent-dispatch model from a spreadsheet, writes it to the database to get
 * a block gkey and books an appointment for one unit. Most tests first run the ASCGM scheduler to
 * create a preposition move, then run ASCST and assert on the results model and on AscMove rows
 * counted by block. Running ASCST without a prior ASCGM run is expected to find nothing to
 * schedule. Because all runs share the block gkey, later runs see what earlier runs wrote.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscPrepositionTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AscstPrepositionRoadSaTestSuite extends BaseAscPrepositionTestCase {

	public AscstPrepositionRoadSaTestSuite(final String inS) {
		super(inS);
	}

  /**
   * An appointment 70 minutes out is what makes the ASCGM run plan a preposition move for
   * M5XY000001.
   */
  public void testPromoteSingleMove() throws Exception {
    final String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testContainers.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final IAscUnit unit = excelModel.getUnits().findByNameKey("M5XY000001");
    makeAppointment(unit, timeFromNow(70L, TimeUnit.MINUTES));
    //First Run as ASCGM
    final AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    final IAscMove move = resultsModel.findFirstMoveForUnit("M5XY000001");
    assertNotNull("cannot find move for unit M5XY000001", move);
    assertEquals("move should be preposition", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());
    assertPrepositionCount(1, resultsModel, blockGkey);
    assertAscMoveCountInDatabase(1, blockGkey);

    //Then Run as ASCST 2 times
    for (int i = 0; i < 2; i ++) {
      // Each ASCST pass must keep exactly one preposition move and one AscMove row, so repeated
      // runs neither drop nor duplicate the move ASCGM created.
      final AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
      results1.assertSuccess();
      final IAscModel resultsModel1 = results1.getResultsModel();

      final IAscMove move1 = resultsModel1.findFirstMoveForUnit("M5XY000001");
      assertNotNull("cannot find move for unit M5XY000001", move1);
      assertEquals("move should be preposition", WaMovePurposeEnum.PREPOSITION, move1.getMovePurpose());
      assertPrepositionCount(1, resultsModel1, blockGkey);
      assertAscMoveCountInDatabase(1, blockGkey);
    }
  }

  /**
   * Same fixture and appointment as above but no ASCGM run, so no preposition move exists before
   * ASCST runs.
   */
  public void testDoNotDetectPreposition() throws Exception {
    final String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testContainers.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final IAscUnit unit = excelModel.getUnits().findByNameKey("M5XY000001");
    makeAppointment(unit, timeFromNow(70L, TimeUnit.MINUTES));

    final AscSchedulerTestResults results = runAscstScheduler(blockGkey);
    results.assertSuccess();

    // ASCST reports no scheduling needed and writes no AscMove, showing it does not create a
    // preposition on its own.
    assertFalse("scheduler should not run", results.isSchedulingRequired());
    assertAscMoveCountInDatabase(0, blockGkey);
  }

  public void testPrepositionTimeFrameExpiresAfterPromotion() throws Exception {
    final String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testContainers.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    final IAscUnit unit = excelModel.getUnits().findByNameKey("M5XY000001");
    makeAppointment(unit, timeFromNow(70L, TimeUnit.MINUTES));

    //Create the preposition move with the grand model scheduler
    final AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    final IAscMove move = resultsModel.findFirstMoveForUnit("M5XY000001");
    assertNotNull("cannot find move for unit M5XY000001", move);
    assertEquals("move should be preposition", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());

    //Now test promoting the unit if the preposition area we have in mind happens "soon"
    final IAscUnit unit1 = excelModel.getUnits().findByNameKey("M5XY000001");
    // The appointment is moved from 70 to 3 minutes out after ASCGM has created the preposition.
    makeAppointment(unit1, timeFromNow(3L, TimeUnit.MINUTES));

    final AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
    results1.assertSuccess();

    // With the appointment that close, ASCST reports no scheduling and the database holds no
    // AscMove for the block, so the earlier preposition move is gone.
    assertFalse("scheduler should not run", results1.isSchedulingRequired());
    assertAscMoveCountInDatabase(0, blockGkey);
  }

  public void testMoveNotCreatedForTruckInYardNotInExchangeLane() throws Exception {
    final String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testMoveNotCreatedForTruckInYardNotInExchangeLane.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);


    final Serializable blockGkey = writeModelToDatabase(excelModel);

    //just a sanity check to make sure the excel fixture is doing the correct thing
    for (final IAscMove move : excelModel.getMoves()) {
      // Every move in the spreadsheet must carry a Long NEW_WORK_INSTRUCTION_GKEY_PROPERTY before
      // the scheduler runs are meaningful.
      assertTrue("work instruction should be created for every move on Excel spreadsheet", move.containsOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY", Long.class));
    }

    //create an appt to cause a plan & promote to preposition move
    final Date apptTime = timeFromNow(70L, TimeUnit.MINUTES);
    final IAscUnit unit = excelModel.getUnits().findByNameKey("04XY000001");
    makeAppointment(unit, apptTime);

    // Preposition is enabled with a minimum of 5 bays on the ASCGM provider, and the same two
    // settings are applied to the ASCST provider below, so both runs use the same preposition
    // rules.
    final AscTestConfigurationProvider gmConfigProvider = getAscgmConfigProvider();
    gmConfigProvider.setPrepositionEnabled(true);
    gmConfigProvider.setPrepositionMinimumBaysForMove(5);

    final AscSchedulerTestResults results = runAscgmScheduler(blockGkey, gmConfigProvider);
    results.assertSuccess();

    //verify that an AscMove was created
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);


    final AscTestConfigurationProvider configProvider = getAscstConfigProvider();
    configProvider.setPrepositionEnabled(true);
    configProvider.setPrepositionMinimumBaysForMove(5);

    // ASCGM left exactly one preposition AscMove; this ASCST run must leave none for the block.
    final AscSchedulerTestResults results1 = runAscstScheduler(blockGkey, configProvider);
    results1.assertSuccess();

    //verify that no preposition move remains
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
  }
}
