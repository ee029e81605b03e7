/*
 * Integration tests for how the yard scheduler adds rehandle moves when road deliveries sit
 * stacked in one block. Every test takes the same path: it reads a spreadsheet named in the path
 * map into a model and writes that model to the database, which returns the block gkey. It then
 * checks that each move got a work instruction, runs the scheduler on that block, and counts the
 * resulting moves by purpose, in several tests also checking their sequence indexes. Some tests
 * first shift truck lane-in times through the two private Hibernate helpers, or mark a pair of
 * work instructions as twin-lift suitable. Those edits must happen after the model is written and
 * before the scheduler runs, since they act on work instructions found through gkeys read from the
 * model's moves.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckVisitDetails;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each public test method reads its own spreadsheet and writes it to the database before
 * scheduling, so tests do not depend on one another's data.
 */
public class AscidRehandleRoadMovesSaTestSuite extends BaseAscDataTestCase {
    /**
     * The string is passed straight to the base test case, which uses it to pick the test to run.
     */
    public AscidRehandleRoadMovesSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // The base setup runs first, so the Hibernate and test fixtures it prepares exist before
        // this suite adds its own state.
        super.setUp();
        // Raises this suite's logger to INFO for each test.
        LOGGER.setLevel(Level.INFO);
        // The map is rebuilt in every setUp, so each test starts with a fresh map that holds every
        // key.
        createDataPathMap();
    }

    /**
     * Maps lookup keys to spreadsheet paths, which getDataPathForTest resolves. A key must match
     * the string a test passes exactly. Several keys differ from their test's method name
     * (testRehandleForTwoDeliveriesBadlyStacked looks up
     * "testCreateRehandleForTwoDeliveriesBadlyStacked"), and two keys are each used by two tests:
     * "testTwoDeliveriesRehandleOnFirstUnit" and "testTwoDeliveriesRehandleOnSecondUnit" feed both
     * a twin-lift test and a non-twin test.
     */
    protected void createDataPathMap() {
        // Replaces any map left by the base class or an earlier test rather than adding to it.
        _dataPathMap = new HashMap<String, String>();
        _dataPathMap.put("testCreateRehandleForTwoDeliveriesBadlyStacked", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.TwoDeliveriesBadlyStacked.xlsx");
        _dataPathMap.put("testTwoDeliveriesCorrectlyStacked", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.TwoDeliveriesCorrectlyStacked.xlsx");
        _dataPathMap.put("testTwoDeliveriesToDifferentTrucks", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.TwoDeliveriesToDifferentTrucks.xlsx");
        _dataPathMap.put("testDeliveriesToVesselAndSameTruck", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.DeliveriesToVesselAndSameTruck.xlsx");
        _dataPathMap.put("testThreeStackedDeliveriesToTwoTrucks", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.ThreeStackedDeliveriesToTwoTrucks.xlsx");
        _dataPathMap.put("testThreeBadlyStackedDeliveriesToTwoTrucks", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.ThreeBadlyStackedDeliveriesToTwoTrucks.xlsx");
        _dataPathMap.put("testFourBadlyStackedDeliveriesToTwoTrucks", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.FourBadlyStackedDeliveriesToTwoTrucks.xlsx");
        _dataPathMap.put("testDeliveriesSameTruck", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.DeliveriesToSameTruck.xlsx");
        _dataPathMap.put("testDeliveriesSameTruckAtExchangeLane", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.DeliveriesToSameTruckAtExchangeLane.xlsx");

        // These two spreadsheets hold the same layout with a rehandle over each delivery. The
        // swapped file reverses the truck positions of the two delivered units, as the tests using
        // it assert.
        _dataPathMap.put("testTwoDeliveriesWithRehandleOnBoth", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.testTwoDeliveriesWithRehandleOnBoth.xlsx");
        _dataPathMap.put("testTwoDeliveriesWithRehandleOnBothTransportSeqSwapped", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.testTwoDeliveriesWithRehandleOnBothTransportSeqSwapped.xlsx");

        _dataPathMap.put("testTwoDeliveriesRehandleOnFirstUnit", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.testTwoDeliveriesWithRehandleOnFirstUnit.xlsx");
        _dataPathMap.put("testTwoDeliveriesRehandleOnSecondUnit", "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.testTwoDeliveriesRehandleOnSecondUnit.xlsx");
    }


    /**
     * Two deliveries stacked in the order opposite to the one they are needed in. The scheduler is
     * expected to add one rehandle, giving 1 + 2 transfer-outs = 3 moves.
     */
    public void testRehandleForTwoDeliveriesBadlyStacked() throws Exception {
        String filePath = getDataPathForTest("testCreateRehandleForTwoDeliveriesBadlyStacked");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Checked before scheduling, so a failure here points at the data load and not at the
        // scheduler.
        assertWorkInstructionWrittenForEachMove(excelModel);
        // The scheduler runs against the block gkey returned by the write, so only that block's
        // moves are planned.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        // These counts are read from the database for the block, while the size check below uses
        // the results model. Both must agree on the same total.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 3, dbModel.getMoves().size());
    }

    /**
     * Deliveries going to a vessel and to one truck. The expected total is 1 rehandle + 3
     * transfer-outs = 4 moves.
     */
    public void testRehandleForDeliveriesToVesselAndSameTruck() throws Exception {
        String filePath = getDataPathForTest("testDeliveriesToVesselAndSameTruck");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 4, dbModel.getMoves().size());
    }

    /**
     * With the units already stacked in the order they are needed, no rehandle is expected: 0 + 2
     * transfer-outs = 2 moves.
     */
    public void testTwoDeliveriesCorrectlyStacked() throws Exception {
        String filePath = getDataPathForTest("testTwoDeliveriesCorrectlyStacked");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 2, dbModel.getMoves().size());
    }

    /**
     * The order in which the units are needed comes from truck arrival times, not from the
     * spreadsheet. The truck for unit 04XY000002 arrives now and the one for 04XY000001 arrives
     * 60000 ms (one minute) later. The upper unit is therefore needed first, and no rehandle is
     * expected.
     */
    public void testTwoDeliveriesToDifferentTrucks() throws Exception {
        String filePath = getDataPathForTest("testTwoDeliveriesToDifferentTrucks");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        // The work instruction gkey is stored on the move as an optional property during the
        // database write, so it can only be read after writeModelToDatabase.
        Long wiGkeyBottom = (Long) excelModel.findFirstMoveForUnit("04XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Long wiGkeyTop = (Long) excelModel.findFirstMoveForUnit("04XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        // Each helper call opens and closes its own Hibernate session. An offset of 0 sets the
        // lane-in time to the current time.
        setTruckArrivalTime(wiGkeyTop, 0L);
        setTruckArrivalTime(wiGkeyBottom, 60000L); // 1 min from now
        // Reads both times back in fresh sessions to confirm the new values were stored before the
        // scheduler relies on them.
        assertTrue("The truck for Bottom container arrives before truck for Top container", getTruckArrivalTime(wiGkeyBottom).after(getTruckArrivalTime(wiGkeyTop)));
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        // The result matches the correctly stacked case: 0 rehandles + 2 transfer-outs = 2 moves.
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 2, dbModel.getMoves().size());
    }

    /**
     * Three stacked units, where the truck for the top unit 04XY000003 arrives now and the one for
     * 04XY000001 a minute later. The middle unit's truck time is not changed here. One rehandle is
     * expected, so 1 + 3 transfer-outs = 4 moves.
     */
    public void testThreeStackedDeliveriesToTwoTrucks() throws Exception {
        String filePath = getDataPathForTest("testThreeStackedDeliveriesToTwoTrucks");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        Long wiGkeyBottom = (Long) excelModel.findFirstMoveForUnit("04XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Long wiGkeyTop = (Long) excelModel.findFirstMoveForUnit("04XY000003").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        setTruckArrivalTime(wiGkeyTop, 0L);
        setTruckArrivalTime(wiGkeyBottom, 60000L); // 1 min from now
        assertTrue("The truck for Bottom container arrives before truck for Top container", getTruckArrivalTime(wiGkeyBottom).after(getTruckArrivalTime(wiGkeyTop)));
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 4, dbModel.getMoves().size());
    }

    /**
     * The same three-unit stack, but the arrival times are reversed: 04XY000001's truck arrives
     * now and 04XY000003's a minute later. The unit at the bottom is now needed first, so two
     * rehandles are expected, 2 + 3 transfer-outs = 5 moves.
     */
    public void testThreeBadlyStackedDeliveriesToTwoTrucks() throws Exception {
        String filePath = getDataPathForTest("testThreeBadlyStackedDeliveriesToTwoTrucks");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        Long wiGkeyBottom = (Long) excelModel.findFirstMoveForUnit("04XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Long wiGkeyTop = (Long) excelModel.findFirstMoveForUnit("04XY000003").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        setTruckArrivalTime(wiGkeyTop, 60000L); // 1 min from now
        setTruckArrivalTime(wiGkeyBottom, 0L);
        // Uses before() because the offsets here are reversed relative to the other arrival-time
        // tests.
        assertTrue("The truck for Bottom container arrives after truck for Top container", getTruckArrivalTime(wiGkeyBottom).before(getTruckArrivalTime(wiGkeyTop)));
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        // With the bottom unit needed first, both units above it must be rehandled.
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 5, dbModel.getMoves().size());
    }

    /**
     * Four stacked units, with the truck for 04XY000004 arriving now and the one for 04XY000001 a
     * minute later. The middle two keep their spreadsheet times. The expected total is 2 rehandles
     * + 4 transfer-outs = 6 moves.
     */
    public void testFourBadlyStackedDeliveriesToTwoTrucks() throws Exception {
        String filePath = getDataPathForTest("testFourBadlyStackedDeliveriesToTwoTrucks");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        Long wiGkeyBottom = (Long) excelModel.findFirstMoveForUnit("04XY000001").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        Long wiGkeyTop = (Long) excelModel.findFirstMoveForUnit("04XY000004").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        setTruckArrivalTime(wiGkeyTop, 0L);
        setTruckArrivalTime(wiGkeyBottom, 60000L); // 1 min from now
        assertTrue("The truck for Bottom container arrives after truck for Top container", getTruckArrivalTime(wiGkeyBottom).after(getTruckArrivalTime(wiGkeyTop)));
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(4, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 6, dbModel.getMoves().size());
    }

    /**
     * Deliveries to the same truck, without marking them twin-lift suitable. The expected result
     * is 2 rehandle moves and no transfer-out, 2 moves in all.
     */
    public void testRehandlesOnTwinLiftDelivery() throws Exception {
        String filePath = getDataPathForTest("testDeliveriesSameTruck");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 2, dbModel.getMoves().size());
    }

    /**
     * Same-truck deliveries with the truck at an exchange lane, after marking 04XY000001 and
     * 04XY000002 as twin-lift suitable. One twin transfer-out plus two rehandles gives 3 moves.
     * The single transfer-out is found under unit 04XY000001.
     */
    public void testRehandlesOnTwinLiftDeliveryTruckInExchangeLane() throws Exception {
        String filePath = getDataPathForTest("testDeliveriesSameTruckAtExchangeLane");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        // Runs after the work instructions exist and before scheduling, so the scheduler sees the
        // pair as twin-lift suitable.
        updateWiTwinLiftSuitable(excelModel, "04XY000001", "04XY000002");
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertEquals("unexpected number of moves", 3, dbModel.getMoves().size());
        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(dbMove1);
        assertTwinLiftAscMoveFields(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove2);
        IAscMove dbMove3 = dbModel.findFirstMoveForUnit("04XY000004");
        assertNotNull(dbMove3);
        // Reloads each move by gkey inside a session for the yard, because the sequence index is
        // read from the stored AscMove, not from the results model. The result of invokeRunnable
        // is passed to throwIfError so that an error reported by the runnable reaches the test.
        sessionForYard1111().invokeRunnable(() -> {
            Long twinTransferOutMoveSequence = AscMove.hydrate(dbMove1.getMoveGkey()).getAscmoveSequenceIndex();
            Long rehandleMove1Sequence  =  AscMove.hydrate(dbMove2.getMoveGkey()).getAscmoveSequenceIndex();
            Long rehandleMove2Sequence =  AscMove.hydrate(dbMove3.getMoveGkey()).getAscmoveSequenceIndex();
            // Only requires that the twin transfer-out comes after both rehandles, without fixing
            // the order of the two rehandles.
            assertTrue(twinTransferOutMoveSequence > rehandleMove1Sequence && twinTransferOutMoveSequence > rehandleMove2Sequence);
        }).throwIfError();
    }

    /**
     * Reuses the first-unit rehandle spreadsheet, but pairs 04XY000001 with 04XY000002 as
     * twin-lift suitable. The scheduler should plan one rehandle on 04XY000003 and one twin
     * transfer-out, so 2 moves instead of the 3 expected in the non-twin test on the same file.
     */
    public void testTwinLiftDeliveryWithRehandle() throws Exception {
        String filePath = getDataPathForTest("testTwoDeliveriesRehandleOnFirstUnit");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        updateWiTwinLiftSuitable(excelModel, "04XY000001", "04XY000002");

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        // Two moves means the two deliveries became one twin move and not two separate
        // transfer-outs.
        assertEquals("unexpected number of moves", 2, dbModel.getMoves().size());

        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(dbMove1);
        assertTwinLiftAscMoveFields(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove2);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        sessionForYard1111().invokeRunnable(() -> {
            AscMove twinTransferOutMove = AscMove.hydrate(dbMove1.getMoveGkey());
            AscMove rehandleMove = AscMove.hydrate(dbMove2.getMoveGkey());

            // The rehandle must have sequence index 1 and the twin transfer-out index 2, since the
            // unit blocking the lift is moved first.
            assertEquals(1, rehandleMove.getAscmoveSequenceIndex().longValue());
            assertEquals(2, twinTransferOutMove.getAscmoveSequenceIndex().longValue());
        }).throwIfError();
    }

    /**
     * Mirror of the previous test on the second-unit spreadsheet. The twin pair is given in the
     * order 04XY000002, 04XY000001, and the twin move is expected under 04XY000002.
     */
    public void testTwinLiftDeliveryRehandleOnTwinUnit() throws Exception {
        String filePath = getDataPathForTest("testTwoDeliveriesRehandleOnSecondUnit");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        // Argument order is reversed compared with the first-unit test. The twin transfer-out is
        // then looked up under the first unit named here.
        updateWiTwinLiftSuitable(excelModel, "04XY000002", "04XY000001");

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertEquals("unexpected number of moves", 2, dbModel.getMoves().size());

        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(dbMove1);
        assertTwinLiftAscMoveFields(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove2);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        sessionForYard1111().invokeRunnable(() -> {
            AscMove twinTransferOutMove = AscMove.hydrate(dbMove1.getMoveGkey());
            AscMove rehandleMove = AscMove.hydrate(dbMove2.getMoveGkey());

            // Same order as the first-unit case: the rehandle at index 1 before the twin
            // transfer-out at index 2.
            assertEquals(1, rehandleMove.getAscmoveSequenceIndex().longValue());
            assertEquals(2, twinTransferOutMove.getAscmoveSequenceIndex().longValue());
        }).throwIfError();
    }

    /**
     * Without twin-lift marking, each delivery keeps its own transfer-out: 1 rehandle + 2
     * transfer-outs = 3 moves.
     */
    public void testTwoDeliveriesRehandleOnFirstUnit() throws Exception {
        // This is testing the No Twin Lift Rehandles on the First Unit of a Group.
        String filePath = getDataPathForTest("testTwoDeliveriesRehandleOnFirstUnit");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        IAscMove excelMove1 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(excelMove1);
        IAscMove excelMove2 = excelModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(excelMove2);
        // Confirms the spreadsheet gives 04XY000001 position 1 and 04XY000002 position 3, so the
        // sequence checks below rest on the expected layout.
        assertEquals(1, (int) excelMove1.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        assertEquals(3, (int) excelMove2.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertEquals("unexpected number of moves", 3, dbModel.getMoves().size());

        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(dbMove2);
        IAscMove dbMove3 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove3);

        // Both transfer-outs must stay single moves, with no twin-lift fields set.
        assertNoTwinLiftAscMoveFields(dbMove1);
        assertNoTwinLiftAscMoveFields(dbMove2);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        sessionForYard1111().invokeRunnable(() -> {
            AscMove transferOutMove1 = AscMove.hydrate(dbMove1.getMoveGkey());
            AscMove transferOutMove2 = AscMove.hydrate(dbMove2.getMoveGkey());
            AscMove rehandleMove = AscMove.hydrate(dbMove3.getMoveGkey());

            // The rehandle on 04XY000003 comes first (index 1), then the transfer-out of
            // 04XY000001 (2), then that of 04XY000002 (3).
            assertEquals(1, rehandleMove.getAscmoveSequenceIndex().longValue());
            assertEquals(2, transferOutMove1.getAscmoveSequenceIndex().longValue());
            assertEquals(3, transferOutMove2.getAscmoveSequenceIndex().longValue());
        }).throwIfError();
    }

    /**
     * Here the positions are reversed (04XY000001 at 3, 04XY000002 at 1), and the rehandle is
     * expected between the two transfer-outs rather than before both.
     */
    public void testTwoDeliveriesRehandleOnSecondUnit() throws Exception {
        // This is testing the No Twin Lift Rehandles on the Second Unit of a Group.
        String filePath = getDataPathForTest("testTwoDeliveriesRehandleOnSecondUnit");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        IAscMove excelMove1 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(excelMove1);
        IAscMove excelMove2 = excelModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(excelMove2);
        // The reversed positions decide which transfer-out is planned first in the sequence check.
        assertEquals(3, (int) excelMove1.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        assertEquals(1, (int) excelMove2.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertEquals("unexpected number of moves", 3, dbModel.getMoves().size());

        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(dbMove2);
        IAscMove dbMove3 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove3);

        assertNoTwinLiftAscMoveFields(dbMove1);
        assertNoTwinLiftAscMoveFields(dbMove2);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        sessionForYard1111().invokeRunnable(() -> {
            AscMove transferOutMove1 = AscMove.hydrate(dbMove1.getMoveGkey());
            AscMove transferOutMove2 = AscMove.hydrate(dbMove2.getMoveGkey());
            AscMove rehandleMove = AscMove.hydrate(dbMove3.getMoveGkey());
            // Expected order: transfer-out of 04XY000002 (index 1), rehandle of 04XY000003 (2),
            // transfer-out of 04XY000001 (3).
            assertEquals(1, transferOutMove2.getAscmoveSequenceIndex().longValue());
            assertEquals(2, rehandleMove.getAscmoveSequenceIndex().longValue());
            assertEquals(3, transferOutMove1.getAscmoveSequenceIndex().longValue());
        }).throwIfError();
    }

    /**
     * Both delivered units have a rehandle above them, 04XY000003 and 04XY000004, so 2 rehandles +
     * 2 transfer-outs = 4 moves. Each rehandle is expected directly before its own transfer-out.
     */
    public void testTwoDeliveriesWithRehandlesTransportSeqMaintained() throws Exception {
        // This is testing if the model is not swapped (BIC from first unit get transport seq 1/2)
        String filePath = getDataPathForTest("testTwoDeliveriesWithRehandleOnBoth");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        IAscMove excelMove1 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(excelMove1);
        IAscMove excelMove2 = excelModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(excelMove2);
        // 04XY000001 is at position 1 and 04XY000002 at position 3, which fixes the order traced
        // in the sequence check.
        assertEquals(1, (int) excelMove1.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        assertEquals(3, (int) excelMove2.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        Long wiGkey1 = (Long) excelMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertEquals("unexpected number of moves", 4, dbModel.getMoves().size());

        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(dbMove2);
        IAscMove dbMove3 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove3);
        IAscMove dbMove4 = dbModel.findFirstMoveForUnit("04XY000004");
        assertNotNull(dbMove4);

        assertNoTwinLiftAscMoveFields(dbMove1);
        assertNoTwinLiftAscMoveFields(dbMove2);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        sessionForYard1111().invokeRunnable(() -> {
            AscMove transferOutMove1 = AscMove.hydrate(dbMove1.getMoveGkey());
            AscMove transferOutMove2 = AscMove.hydrate(dbMove2.getMoveGkey());
            AscMove rehandleMove1 = AscMove.hydrate(dbMove3.getMoveGkey());
            AscMove rehandleMove2 = AscMove.hydrate(dbMove4.getMoveGkey());
            // Expected sequence: rehandle 04XY000003 (1), transfer-out 04XY000001 (2), rehandle
            // 04XY000004 (3), transfer-out 04XY000002 (4).
            assertEquals(1, rehandleMove1.getAscmoveSequenceIndex().longValue());
            assertEquals(2, transferOutMove1.getAscmoveSequenceIndex().longValue());
            assertEquals(3, rehandleMove2.getAscmoveSequenceIndex().longValue());
            assertEquals(4, transferOutMove2.getAscmoveSequenceIndex().longValue());
        }).throwIfError();
    }

    /**
     * Same four-move setup as the previous test, but with truck positions swapped (04XY000001 at
     * 3, 04XY000002 at 1). The rehandle-and-transfer pairs are expected in the opposite order.
     */
    public void testTwoDeliveriesWithRehandlesTransportSeqSwapped() throws Exception {
        // This is testing if the model is swapped (BIC from first unit get transport sq 3/4)
        String filePath = getDataPathForTest("testTwoDeliveriesWithRehandleOnBothTransportSeqSwapped");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        IAscMove excelMove1 = excelModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(excelMove1);
        IAscMove excelMove2 = excelModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(excelMove2);
        // The swapped positions are what move the 04XY000002 pair to the front of the sequence.
        assertEquals(3, (int) excelMove1.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        assertEquals(1, (int) excelMove2.getOptionalProperty("POSITION_ON_TRUCK_PROPERTY_KEY"));
        Long wiGkey1 = (Long) excelMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertEquals("unexpected number of moves", 4, dbModel.getMoves().size());

        IAscMove dbMove1 = dbModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(dbMove1);
        IAscMove dbMove2 = dbModel.findFirstMoveForUnit("04XY000002");
        assertNotNull(dbMove2);
        IAscMove dbMove3 = dbModel.findFirstMoveForUnit("04XY000003");
        assertNotNull(dbMove3);
        IAscMove dbMove4 = dbModel.findFirstMoveForUnit("04XY000004");
        assertNotNull(dbMove4);

        assertNoTwinLiftAscMoveFields(dbMove1);
        assertNoTwinLiftAscMoveFields(dbMove2);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        sessionForYard1111().invokeRunnable(() -> {
            AscMove transferOutMove1 = AscMove.hydrate(dbMove1.getMoveGkey());
            AscMove transferOutMove2 = AscMove.hydrate(dbMove2.getMoveGkey());
            AscMove rehandleMove1 = AscMove.hydrate(dbMove3.getMoveGkey());
            AscMove rehandleMove2 = AscMove.hydrate(dbMove4.getMoveGkey());
            // Expected sequence: rehandle 04XY000004 (1), transfer-out 04XY000002 (2), rehandle
            // 04XY000003 (3), transfer-out 04XY000001 (4).
            assertEquals(1, rehandleMove2.getAscmoveSequenceIndex().longValue());
            assertEquals(2, transferOutMove2.getAscmoveSequenceIndex().longValue());
            assertEquals(3, rehandleMove1.getAscmoveSequenceIndex().longValue());
            assertEquals(4, transferOutMove1.getAscmoveSequenceIndex().longValue());
        }).throwIfError();
    }

    /**
     * Static, so it is already set when setUp changes its level.
     */
    private static final Logger LOGGER = Logger.getLogger(AscidRehandleRoadMovesSaTestSuite.class);

    /**
     * Follows work instruction, then truck visit, then truck visit details, then exchange lane,
     * and returns that lane's lane-in time. Runs in its own session, which the finally block
     * closes even when a lookup fails.
     */
    private Date getTruckArrivalTime(Long inWiGkey) throws Exception {
        startHibernateWithAscUser();
        try {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
            // The truck visit is loaded from the gkey held on the work instruction, so the
            // instruction must belong to a truck visit.
            CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, wi.getWiTvGkey());
            TruckVisitDetails tvDtls = (TruckVisitDetails) HibernateApi.getInstance().get(TruckVisitDetails.class, truckVisit.getCvCvd().getCvdGkey());
            ExchangeLane wiExchangeLane = tvDtls.getTvdtlsExchangeLane();
            // Returns the time stored on the exchange lane reached through the truck visit
            // details.
            return wiExchangeLane.getLaneInLaneTime();
        } finally {
            endHibernate();
        }
    }

    /**
     * Takes the same path as getTruckArrivalTime and sets the lane's lane-in time to the current
     * time plus inOffSet milliseconds. For example, an offset of 60000 gives one minute from now.
     */
    private void setTruckArrivalTime(Long inWiGkey, Long inOffSet) throws Exception {
        startHibernateWithAscUser();
        try {
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, inWiGkey);
            CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, wi.getWiTvGkey());
            TruckVisitDetails tvDtls = (TruckVisitDetails) HibernateApi.getInstance().get(TruckVisitDetails.class, truckVisit.getCvCvd().getCvdGkey());
            ExchangeLane wiExchangeLane = tvDtls.getTvdtlsExchangeLane();
            // Based on ArgoUtils.timeNow(), so times set by separate calls are relative to each
            // call's own moment, and a 60000 ms offset always ends up later than a 0 offset set
            // just before.
            Date emt = new Date(ArgoUtils.timeNow().getTime() + inOffSet);
            // The change is made on the entity loaded in this session and is followed by
            // endHibernate. Tests read it back with getTruckArrivalTime before relying on it.
            wiExchangeLane.setLaneInLaneTime(emt);
        } finally {
            endHibernate();
        }
    }
}
