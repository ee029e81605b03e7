/*
 * Tests how ASC worker discovery turns ches, their che zones and che state in the database into
 * workers and block ranges. Most tests load a spreadsheet model and write it to the database,
 * which returns the block gkey used from then on. They then open a session as the ASC user, change
 * che or che zone entities, and end the session in a finally block. After that they either read
 * the model back from the database or run the scheduler and inspect its results model. The order
 * matters: the changes are made between starting and ending the session, and reading or scheduling
 * comes only after the session has ended.
 */
package com.talbero.control.portal.optimization.asc;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.block.BlockRange;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Each test builds its own block from a spreadsheet, so the tests share no data beyond what the
 * base test case provides.
 */
public class AscCheFinderSaTestSuite extends BaseAscDataTestCase {

    public AscCheFinderSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Che zones widened by one row and column on each side must not stop the scheduler.
     *
     * @throws Exception
     */
    public void testCheRangesExtendBeyondBlock() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheRangesExtendBeyondBlock.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The returned block gkey identifies the written block for the later scheduler run or
        // model read.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            // The che is looked up by short name in the current thread's yard, so the spreadsheet
            // must define a che with this name.
            Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
            for (CheZone z : AscSchedulerUtils.getCheZones(che)) {
                // Bounds are read as ints and written back as longs. Each zone grows by one on
                // every side, so rows 3 to 8 become rows 2 to 9, and a zone starting at row 0 gets
                // a first row of -1, beyond the block edge.
                int minRow = z.getChezoneOrdFirstRow().intValue();
                int maxRow = z.getChezoneOrdLastRow().intValue();
                int minCol = z.getChezoneOrdFirstColumn().intValue();
                int maxCol = z.getChezoneOrdLastColumn().intValue();
                z.setChezoneOrdFirstRow((long) (minRow - 1));
                z.setChezoneOrdLastRow((long) (maxRow + 1));
                z.setChezoneOrdFirstColumn((long) (minCol - 1));
                z.setChezoneOrdLastColumn((long) (maxCol + 1));
            }
        } finally {
            // Ending the session in finally closes it even if the lookup or a bound change throws.
            endHibernate();
        }
        // The test passes only if the scheduler finishes successfully with the widened zones. No
        // other result is checked.
        runAscidScheduler(blockGkey).assertSuccess();
    }

    /**
     * Che zones on E4XY that are reduced to a single row must not be detected as worker ranges.
     *
     * @throws Exception
     */
    public void testCheRangesOutsideBlock() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheRangesExtendBeyondBlock.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
            for (CheZone z : AscSchedulerUtils.getCheZones(che)) {
                // Only zones on block E4XY are changed. Zones on other blocks keep their bounds.
                if (z.getChezoneSelBlock().equals("E4XY")) {
                    // Setting the first and last row to the same value, 2, collapses the zone to a
                    // single row.
                    z.setChezoneOrdFirstRow(2L);
                    z.setChezoneOrdLastRow(2L);
                }
            }
        } finally {
            endHibernate();
        }
        // The model is read directly after the session ends, without running the scheduler, so
        // only the reader's range detection is tested.
        IAscModel model = readAscidModelFromDatabase(blockGkey);
        IAscWorker worker = model.getWorkers().findByNameKey("C04XYW");
        // Each range is checked on its own, so the test fails on the first E4XY range found,
        // whatever the worker's other ranges are.
        for (IAscBlockRange r : worker.getRanges()) {
            assertFalse("should not detect any che ranges on E4XY", r.getBlockName().equals("E4XY"));
        }
    }


    /**
     * The crane's start waypoint lies outside of its che zone bounds; the crane must still get a move assigned.
     *
     * @throws Exception
     */
    public void testCheStartWaypointOutsideCheRange() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRange.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // The block name comes from the spreadsheet model, so only the zone on the test's own
        // block is narrowed.
        String blockName = excelModel.getBlockName();

        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
            for (CheZone z : AscSchedulerUtils.getCheZones(che)) {
                if (z.getChezoneSelBlock().equals(blockName)) {
                    // The zone is narrowed to rows 10 through 20, which puts the crane's start
                    // waypoint outside it.
                    z.setChezoneOrdFirstRow(10L);
                    z.setChezoneOrdLastRow(20L);
                }
            }
        } finally {
            endHibernate();
        }
        // The results object both reports success and exposes the model the scheduler produced.
        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        IAscWorker worker = resultsModel.getWorkers().findByNameKey("C04XYW");
        assertNotNull("A worker should have been created for 'C04XYW'", worker);
        List<IAscMove> assignedMoves = worker.getAssignedMoves();
        // Only a non-null, non-empty list is required, so any number of assigned moves above zero
        // passes.
        assertNotNull("'C04XYW' should have one assigned move (assigned move list is null)", assignedMoves);
        assertFalse("'C04XYW' should have one assigned move (assigned move list is empty)", assignedMoves.isEmpty());
    }


    /**
     * Checks the location of a crane in a two crane block and that it still gets a move assigned.
     *
     * @throws Exception
     */
    public void testCheStartWaypointOutsideCheRangeTwoCranes() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRangeTwoCranes.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            Che c04xye = Che.findCheByShortName("C04XYE", ContextHelper.getThreadYard());
            // This checks the fixture position read from the database before scheduling, so any
            // later failure cannot come from a wrong starting location.
            assertEquals("The last known position for 'C04XYE' is not correct", "Y-YRD1111-M40131.1",
                    c04xye.getCheLastKnownLocPos().getPosName());
        } finally {
            endHibernate();
        }
        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        IAscWorker worker = resultsModel.getWorkers().findByNameKey("C04XYE");
        assertNotNull("A worker should have been created for 'C04XYE'", worker);
        List<IAscMove> assignedMoves = worker.getAssignedMoves();
        assertNotNull("'C04XYE' should have one assigned move (assigned move list is null)", assignedMoves);
        assertFalse("'C04XYE' should have one assigned move (assigned move list is empty)", assignedMoves.isEmpty());
    }

    /**
     * Che zones whose block name has trailing spaces must still be detected as worker ranges.
     *
     * @throws Exception
     */
    public void testCheZoneWithTrailingSpaces() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testCheStartWaypointOutsideCheRange.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
            for (CheZone z : AscSchedulerUtils.getCheZones(che)) {
                // Two spaces are appended to the block name of every zone of this che, not just
                // one block's zone.
                String blockname = z.getChezoneSelBlock();
                z.setChezoneSelBlock(blockname + "  ");
            }
        } finally {
            endHibernate();
        }
        IAscModel model = readAscidModelFromDatabase(blockGkey);
        IAscWorker worker = model.getWorkers().findByNameKey("C04XYW");
        assertNotNull("did not find expected worker", worker);
        // The count of three is the number of zones this che has in the fixture, so if padding
        // stopped any zone from matching its block, fewer ranges would be found.
        assertEquals("unexpected number of che zones", 3, worker.getRanges().size());
    }

    // a che without a last known position should be placed at its home waypoint
    public void testNullCheLastKnownPosition() throws Exception {
        // The default model is used because this test needs no special layout, only ches with
        // zones in the block.
        IAscModel excelModel = AscTestUtils.readDefaultImminentDispatchModel();
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            StackBlock mainStackBlock = StackBlock.hydrate(blockGkey);
            // Every che with a zone in the main block loses its position, not just one crane.
            Collection<Che> ches = getControlFinder().findChesWithZonesInBlock(mainStackBlock);
            for (Che c : ches) {
                c.setCheLastKnownLocPos(null);
            }
        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        // confirm that all workers are set to their home positions
        for (IAscWorker worker : results.getResultsModel().getWorkers()) {
            assertTrue("last known position should match home waypoint",
                    worker.getHomeWaypoint().isSameCoordinate(worker.getLastKnownWaypoint()));
        }
    }

    /**
     * An idle worker whose che job step state is not idle must be read as idle.
     *
     * @throws Exception
     */
    public void testInconsistentCheStateForIdleCrane() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscCheFinderSaTestSuite.testInconsistentCheStateForIdleCrane.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            Che che = Che.findCheByShortName("C04XYW", ContextHelper.getThreadYard());
            assertNotNull("che cannot be null", che);
            // The che is given a non-idle state (empty to row) while the fixture gives it no work,
            // which is the mismatch the reader has to resolve.
            che.setCheJobStepStateEnum(CheJobStepStateEnum.EMPTYTOROW);
        } finally {
            endHibernate();
        }

        // The model is read without scheduling, so the idle state must come from the reader alone.
        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);

        IAscWorker myWorker = dbModel.getWorkers().findByNameKey("C04XYW");
        // Reading must replace the stored state with IDLE, so the expected value differs from the
        // EMPTYTOROW set above.
        assertEquals("unexpected che job step state", CheJobStepStateEnum.IDLE, myWorker.getJobStepState());
    }

    /**
     * An AGV given a che zone on the ASC block must not be picked up as a worker, because a che
     * zone alone does not qualify a che to be a worker.
     */
    public void testAgvWithAssociatedCheZoneFiltered() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscBasicModelsSaTestSuite.test1.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // add an associated AGV to the che zones for the worker
        startHibernateWithAscUser();
        try {
            StackBlock ascBlock = (StackBlock) HibernateApi.getInstance().get(StackBlock.class, blockGkey);
            assertNotNull("ASC block cannot be found in the database", ascBlock);
            // A new AGV named CFTS is created so that it has a che zone in the same block as the
            // cranes.
            Che agv = ControlTestUtils.initAhtChe("CFTS", CheKindEnum.AGV);

            // create a block range associated to the AGV
            // note the AGV bays do not have to match the bays assigned to the rail mounted crane or vice versa.
            BlockRange blockRange = new BlockRange(ascBlock, 2, 20, 1, 8, 0, 0);
            // findOrCreateChe zone links the AGV to the block range. The assertion ensures the
            // filtering below is tested against a zone that really exists.
            CheZone cheZone = ControlTestUtils.findOrCreateCheZone(agv, blockRange);
            assertNotNull("Could not create a che zone for the AGV", cheZone);
        } finally {
            endHibernate();
        }

        // verify that the AGV is not identified as a worker
        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        // A null lookup by name key means the AGV was filtered out while workers were found.
        IAscWorker agvWorker = dbModel.getWorkers().findByNameKey("CFTS");
        assertNull("An AGV was included as a valid worker based upon an associated che zone", agvWorker);
    }

    /**
     * Verify that the twin-lift capability flag is set on the workers of a block
     * @throws Exception
     */
    public void testAscTwinLiftCapability() throws Exception {
        String filePath = "testdata/ascdata/id/twinLiftTestCases/AscCheFinderSaTestSuite.testAscTwinLiftCapability.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IndexSet<IAscWorker> workers = results.getResultsModel().getWorkers();
        // The non-empty check comes first, so an empty worker set fails with a clear assertion
        // instead of the lookups below returning null.
        assertTrue(!workers.isEmpty() );
        // The optional property is cast to Boolean and unboxed. One worker is expected to be true
        // and the other false, which shows the flag is set per worker and not once for the whole
        // block.
        assertTrue("The ASC twinLift optional flag should be set to true ", ((Boolean)
                workers.findByNameKey("02XYLW").getOptionalProperty("ASC_TWIN_LIFT_CAPABLE")));
        assertFalse("The ASC twinLift optional flag should be set to false ", ((Boolean)
                workers.findByNameKey("02XYHW").getOptionalProperty("ASC_TWIN_LIFT_CAPABLE")));
    }

    private static final Logger LOGGER = Logger.getLogger(AscCheFinderSaTestSuite.class);
}
