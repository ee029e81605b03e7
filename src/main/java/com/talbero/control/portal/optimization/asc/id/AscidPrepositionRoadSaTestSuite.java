/*
 * Checks that the scheduler creates preposition moves for road-carrier units that have gate
 * appointments. Each test reads a model from a spreadsheet and writes it to the database, which
 * yields the block gkey used by every later call. It then sets appointment times relative to now
 * on chosen units and runs the scheduler on that block. Finally it counts the preposition moves in
 * the returned model and in the database. Order matters: an appointment must be made before the
 * scheduler run it should affect, and later runs in the same test see the moves and appointments
 * left by earlier ones.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscPrepositionTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Preposition tests for road carriers, driven by gate appointments.
 */
public class AscidPrepositionRoadSaTestSuite extends BaseAscPrepositionTestCase {
    private static final Logger LOGGER = Logger.getLogger(AscidPrepositionRoadSaTestSuite.class);

    /**
     * Passes the string straight to the base test case; this class does not use it itself.
     */
    public AscidPrepositionRoadSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        // Raised before super.setUp() so that any logging through this logger during base setup is
        // already at debug level.
        LOGGER.setLevel(Level.DEBUG);
        super.setUp();
    }

    public void testDetectGateAppointmentPreposition() throws Exception {
        final String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testContainers.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The returned key identifies the block, and every scheduler run and database count below
        // is scoped to it.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Seventy minutes ahead; the single assertion after the first run expects this appointment
        // to produce exactly one preposition.
        final Date apptTime = timeFromNow(70L, TimeUnit.MINUTES);
        makeAppointment(excelModel.getUnits().findByNameKey("M5XY000001"), apptTime);

        IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
        assertPrepositionCount(1, dbModel, blockGkey);

        // Appointments at 80 and 90 minutes are added on top of the first one, so after the second
        // run the expected total is 3, counting the preposition kept from the first run.
        final Date apptTime2 = timeFromNow(80L, TimeUnit.MINUTES);
        makeAppointment(excelModel.getUnits().findByNameKey("M5XY000002"), apptTime2);

        final Date apptTime3 = timeFromNow(90L, TimeUnit.MINUTES);
        makeAppointment(excelModel.getUnits().findByNameKey("M5XY000003"), apptTime3);

        dbModel = runAscidScheduler(blockGkey).getResultsModel();
        assertPrepositionCount(3, dbModel, blockGkey);
    }

    public void testMoveNotCreatedForTruckInYardNotInExchangeLane() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testMoveNotCreatedForTruckInYardNotInExchangeLane.xlsx";
        //load model from Excel
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        //save model to database
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //check that a work instruction was created for every move:
        Collection<IAscMove> moves = excelModel.getMoves().getCollection();
        // Writing the model to the database is expected to stamp each move with a Long work
        // instruction gkey, so this confirms the setup worked before any scheduler run.
        for (IAscMove iAscMove : moves) {
            assertTrue("work instruction should be created for every move on Excel spreadsheet", iAscMove.containsOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY", Long.class));
        }

        final Date apptTime = timeFromNow(70L, TimeUnit.MINUTES);
        makeAppointment(excelModel.getUnits().findByNameKey("04XY000001"), apptTime);

        //exchange lanes are not enabled
        AscTestConfigurationProvider ascidConfigProvider = getAscidConfigProvider();
        // Preposition is switched on here, so a count of zero below comes from the lane condition
        // in the test name rather than from preposition being off.
        ascidConfigProvider.setPrepositionEnabled(true);

        // Same minimum-bays setting as the conflicting-preposition test; only this provider
        // instance is passed to the run below.
        ascidConfigProvider.setPrepositionMinimumBaysForMove(5);
        AscSchedulerTestResults ascSchedulerTestResults = runAscidScheduler(blockGkey, ascidConfigProvider);
        ascSchedulerTestResults.assertSuccess();

        // Counts stored moves with purpose PREPOSITION for this block only; other move purposes
        // are not checked.
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
    }

    /**
     * verify that only one preposition results when the appointments conflict.
     */
    public void testConflictingPrepositions() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testConflictingPrepositions.xlsx";
        //load model from Excel
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        //save model to database
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscTestConfigurationProvider testConfig = getAscidConfigProvider();
        // The window is given in seconds, so 20 and 100 minutes become 1200 and 6000.
        testConfig.setPrepositionTimeFrameStart((int) TimeUnit.MINUTES.toSeconds(20L));
        testConfig.setPrepositionTimeFrameEnd((int) TimeUnit.MINUTES.toSeconds(100L));

        testConfig.setPrepositionMinimumBaysForMove(5);

        // Seventy-five minutes lies inside the 20 to 100 minute window set above, so this
        // appointment is eligible for preposition.
        makeAppointment(excelModel.getUnits().findByNameKey("04XY000001"), timeFromNow(75L, TimeUnit.MINUTES));

        //setup successful, now test only one preposition results from the first solve.
        IAscModel dbModel = runAscidScheduler(blockGkey, testConfig).getResultsModel();
        // The spreadsheet for this test supplies the competing units, so exactly one preposition
        // is expected from the first run.
        assertPrepositionCount(1, dbModel, blockGkey);
    }

    /**
     * when a preposition move is created and the scheduler is run again,
     * the AscMove gkey should remain on the same DB object
     *
     * @throws Exception if error occurs
     */
    public void testAscMoveGkeyDoesNotChange() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testContainers.xlsx";
        //load model from Excel
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        //save model to database
        Serializable blockGkey = writeModelToDatabase(excelModel);


        final Date apptTime = timeFromNow(70L, TimeUnit.MINUTES);
        makeAppointment(excelModel.getUnits().findByNameKey("M5XY000001"), apptTime);

        IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
        // The first move found for the unit is taken to be the preposition, which the next
        // assertion confirms.
        IAscMove move = dbModel.findFirstMoveForUnit("M5XY000001");
        assertEquals("move should be preposition", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());
        assertPrepositionCount(1, dbModel, blockGkey);
        assertAscMoveCountInDatabase(1, blockGkey);

        // Saved before the second run so the gkey can be compared after that run reloads the
        // model.
        Serializable moveGkey = move.getMoveGkey();

        //run again, and the preposition generated should be on the same DB obj (same gkey, etc)
        dbModel = runAscidScheduler(blockGkey).getResultsModel();
        move = dbModel.findFirstMoveForUnit("M5XY000001");
        assertEquals("move should be preposition", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());

        assertPrepositionCount(1, dbModel, blockGkey);
        assertAscMoveCountInDatabase(1, blockGkey);

        // Together with the database count of 1 after both runs, an equal gkey shows the second
        // run reused the stored move and did not replace it.
        assertEquals("AscMove gkey should not change, moves are re-used", moveGkey, move.getMoveGkey());
    }

    public void testDeleteStalePreposition() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionRoadSaTestSuite.testContainers.xlsx";
        //load model from Excel
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        //save model to database
        Serializable blockGkey = writeModelToDatabase(excelModel);

        final Date apptTime = timeFromNow(70L, TimeUnit.MINUTES);
        //make appointment for the next solve
        makeAppointment(excelModel.getUnits().findByNameKey("M5XY000001"), apptTime);

        IAscModel dbModel = runAscidScheduler(blockGkey).getResultsModel();
        IAscMove move = dbModel.findFirstMoveForUnit("M5XY000001");
        assertEquals("move should be preposition", WaMovePurposeEnum.PREPOSITION, move.getMovePurpose());
        assertPrepositionCount(1, dbModel, blockGkey);

        // A null time is how this test takes the appointment off the unit before the second run.
        makeAppointment(excelModel.getUnits().findByNameKey("M5XY000001"), null);

        //run the scheduler again without the appointment; the preposition should be gone
        dbModel = runAscidScheduler(blockGkey).getOriginalModel();
        // Reads the original model instead of the results model, so this checks that no moves at
        // all were found as input, including the earlier preposition.
        assertEquals("no moves should be detected", 0, dbModel.getMoves().size());


        assertPrepositionCount(0, dbModel, blockGkey);
    }
}
