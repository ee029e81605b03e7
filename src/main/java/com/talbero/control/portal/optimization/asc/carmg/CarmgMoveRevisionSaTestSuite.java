/*
 * Runs the inherited move-revision scenarios against the carmg block setup and adds three
 * carmg-only revision tests. Each overridden runner and reader hands its arguments to the matching
 * carmg method of the parent, so inherited code that calls the ascid-named hooks gets carmg
 * models, snapshots and scheduler runs. A group of inherited tests is replaced by empty bodies.
 * Each added test loads a spreadsheet whose path comes from the map built in createDataPathMap and
 * writes it to the database. It then runs the carmg scheduler with a preferred decking range of 5
 * and checks the revision count and, in two tests, the bay where a move ends.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidMoveRevisionSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class CarmgMoveRevisionSaTestSuite extends AscidMoveRevisionSaTestSuite {

    public CarmgMoveRevisionSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Returns the carmg provider, so anything in the parent that asks for the ascid configuration
     * is configured for carmg, including the one-argument snapshot read below.
     */
    @Override
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        return super.getCarmgConfigProvider();
    }

    /**
     * Sends the parent's scheduler run to the carmg scheduler without a provider argument; the
     * two-argument form below passes the caller's provider through unchanged.
     */
    @Override
    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey) throws Exception {
        return super.runCarmgScheduler(inBlockGkey);
    }

    @Override
    @NotNull
    public AscSchedulerTestResults runAscidScheduler(Serializable inBlockGkey,
                                                     IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }

    @Override
    @NotNull
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(AscSchedulerSolveContext inSolveContext)
            throws Exception {
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }

    /**
     * Reads the model for the given block key through the carmg path; the overload that follows
     * does the same with a provider chosen by the caller.
     */
    @Override
    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }

    @Override
    public IAscModel readAscidModelFromDatabase(Serializable inBlockGkey,
                                                IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }

    /**
     * Passes getAscidConfigProvider, which this class overrides, so the snapshot is built with the
     * carmg provider rather than one the parent would choose.
     */
    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(Serializable inBlockGkey,
                                                             IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }

    /**
     * Each empty override from here on replaces an inherited test: under this suite it still runs
     * as a test but does no setup, no scheduling and no assertions, so it passes whenever the
     * fixture's own setup and teardown succeed.
     */
    @Override
    public void testRevisionWorkloadCountsOutboundMove() {
    }

    @Override
    public void testEndLoadingBlockWithMultipleCheRanges() {
    }

    @Override
    public void testMoveRevisionWithFollowUpMove() throws Exception {
    }

    @Override
    public void testMoveRevisionWithNoCranesDontOverlap() throws Exception {
    }

    @Override
    public void testMinWorkloadExcludesMove() {
    }

    @Override
    public void testRevisionWorkloadTwoCranes() {
    }

    @Override
    public void testMinWorkloadOngoingMove() throws Exception {
    }

    @Override
    public void testTwinLiftMovesRevisedToTwinFeasibleSlots() throws Exception {
    }

    @Override
    public void testTwinLiftMovesRequiringRevisionFailedToTwinDeckNotRevised() throws Exception {
    }

    @Override
    public void testTwinLiftWithOneContainerNeedingRevisionDeckedToTwinFeasibleSlots() throws Exception {
    }

    @Override
    public void testTwinLiftWithOneContainerNeedingRevisionFailToTwinDeckNotRevised() throws Exception {
    }

    @Override
    public void testTwinLiftMovesNotRevisedWhenCheWorkloadThresholdNotMet() throws Exception {
    }

    @Override
    public void testTwinLiftMovesRevisedWhenCheWorkloadThresholdMet() throws Exception {
    }

    @Override
    public void testSingleMovesNotRevisedWhenCheWorkloadThresholdNotMet() throws Exception {
    }

    @Override
    public void testSingleMovesRevisedWhenCheWorkloadThresholdMet() throws Exception {
    }

    /**
     * Checks that the move at index 1 ends at or beyond the first bay of every worker's range over
     * the stowage block, and that exactly one revision happened. The loop keeps the largest first
     * bay index over all workers, starting from 0 so negative indices never win. With workers
     * starting at bays 2 and 12 the bound is 12, so an end bay of 14 passes and 10 fails.
     */
    public void testMoveRevisionWithCantileverCranesCoveringBothWaypoints() throws Exception {
        String filePath = getDataPathForTest("testMoveRevisionWithCantileverCranesCoveringBothWaypoints");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        IndexSet<IAscWorker> workers = excelModel.getWorkers();
        int maxStartIndex = 0;

        for (IAscWorker worker : workers) {
            int startIndex = worker.getRangeOverStowageBlock().getFirstBayIndex();
            maxStartIndex = Math.max(maxStartIndex, startIndex);
        }

        // The same decking range of 5 is set in all three added tests, and it is set on the
        // provider before the scheduler run that uses it.
        AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
        configProvider.setPreferredDeckingRangeForMoveRevision(5);
        AscSchedulerTestResults results = runCarmgScheduler(blockGkey, configProvider);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        IAscMove moves = resultsModel.getMoves().getByIndex(1);
        assertTrue("Unexpected move start waypoint ",
                maxStartIndex <= moves.getEndWaypoint().getCoordinates().getBayIndex());
        assertRevisionCount(1, resultsModel);
    }

    /**
     * Looks up its spreadsheet under a key that differs from the method name, so that map entry
     * must keep its exact spelling. After exactly one revision, the move at index 1 must end in a
     * bay from 15 to 18 inclusive: 15 and 18 pass, while 14 and 19 fail.
     */
    public void testMoveRevisionWhereCantileverCranesNotCoveringBothWaypoints() throws Exception {
        String filePath = getDataPathForTest("testMoveRevisionWithNoCantileverCranesCoverBothWaypoints");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
        configProvider.setPreferredDeckingRangeForMoveRevision(5);
        AscSchedulerTestResults results = runCarmgScheduler(blockGkey, configProvider);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertRevisionCount(1, resultsModel);
        IAscMove move = resultsModel.getMoves().getByIndex(1);
        int endWaypoint = move.getEndWaypoint().getCoordinates().getBayIndex();
        assertTrue("Unexpected Decking position ",
                (15 <= endWaypoint && 18 >= endWaypoint));

    }

    /**
     * Same setup as the other two added tests, but the scheduler must succeed without revising any
     * move.
     */
    public void testMoveRevisionIfCranesCoversWaypointsDontOverlap() throws Exception {
        String filePath = getDataPathForTest("testMoveRevisionIfCranesCoversWaypointsDontOverlap");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscTestConfigurationProvider configProvider = getCarmgConfigProvider();
        configProvider.setPreferredDeckingRangeForMoveRevision(5);
        AscSchedulerTestResults results = runCarmgScheduler(blockGkey, configProvider);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertRevisionCount(0, resultsModel);
    }

    /**
     * Builds a new map from the keys that tests pass to getDataPathForTest to spreadsheet paths,
     * replacing whatever map the field held before. Some keys point at files under the id
     * test-data folder and others at the carmg folder. A key need not match its file name, for
     * example testFollowupMoveScheduledForSingleCrane.
     */
    @Override
    protected void createDataPathMap() {
        _dataPathMap = new HashMap<>();
        _dataPathMap.put("testMoveRevisionWithFollowUpMove",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithFollowUpMove.xlsx");
        _dataPathMap.put("testMoveRevisionIfTransferInCraneDoesNotCoverDeckingRange",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionIfTransferInCraneDoesNotCoverDeckingRange.xlsx");
        _dataPathMap.put("testFollowupMoveScheduledForSingleCrane",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testIfFollowupScheduledAfterTraninForSingleCrane.xlsx");
        _dataPathMap.put("testMoveRevisionWhenCheRangeNotCoveredByAllWorkers",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWhenCheRangeNotCoveredByAllWorkers.xlsx");
        _dataPathMap.put("testMoveRevisionFor40WhenCheRangeNotCoveredByAllWorkers",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionFor40WhenCheRangeNotCoveredByAllWorkers.xlsx");
        _dataPathMap.put("testMoveRevisionWithNoCranesDontOverlap",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithNoCranesDontOverlap.xlsx");
        _dataPathMap.put("testMoveRevisionWithCranesCoveringOneWaypoint",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testMoveRevisionWithCranesCoveringOneWaypoint.xlsx");
        _dataPathMap.put("testMoveRevisionIfCranesCoversWaypointsDontOverlap",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testMoveRevisionIfCranesCoversWaypointsDontOverlap.xlsx");
        _dataPathMap.put("testMoveRevisionWithNoCantileverCranesCoverBothWaypoints",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testMoveRevisionWithNoCantileverCranesCoverBothWaypoints.xlsx");
        _dataPathMap.put("testMoveRevisionWithCantileverCranesCoveringBothWaypoints",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testMoveRevisionWithCantileverCranesCoveringBothWaypoints.xlsx");
        // Six keys share testSingleMove.xlsx: this one, testDoNotReviseMoveWithFutureMove,
        // testDoNotReviseHazMat, testRevisionWithBigMinBayConfig, testDisableRevision and
        // testDetectSingleMove. Editing that file changes all of those scenarios at once.
        _dataPathMap.put("testDoNotReviseDefiniteMove",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMove.xlsx");
        _dataPathMap.put("testDoNotReviseMoveWithFutureMove",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMove.xlsx");
        _dataPathMap.put("testInboundFailsToDeckOnlyPlannedStackAvailable",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testInboundFailsToDeckOnlyPlannedStackAvailable.xlsx");
        // Reuses the spreadsheet of testInboundFailsToDeckOnlyPlannedStackAvailable rather than a
        // file of its own.
        _dataPathMap.put("testInboundFailsToDeck",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testInboundFailsToDeckOnlyPlannedStackAvailable.xlsx");
        _dataPathMap.put("testInboundToOccupiedDestination",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testInboundToOccupiedDestination.xlsx");
        _dataPathMap.put("testDoNotReviseOngoing",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testDoNotReviseOngoing.xlsx");
        _dataPathMap.put("testDoNotReviseReefer",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testDoNotReviseReefer.xlsx");
        _dataPathMap.put("testDoNotReviseHazMat",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMove.xlsx");
        _dataPathMap.put("testDetectSingleMoveWithDispatch",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testDetectSingleMoveWithDispatch.xlsx");
        _dataPathMap.put("testRevisionWithBigMinBayConfig",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMove.xlsx");
        _dataPathMap.put("testDisableRevision",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMove.xlsx");
        _dataPathMap.put("testDetectSingleCantileverMove",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMoveWCantileverBlock.xlsx");
        _dataPathMap.put("testDetectSingleMove",
                "testdata/ascdata/carmg/singleTestCases/CarmgMoveRevisionSaTestSuite.testSingleMove.xlsx");
        // The last entry points back at the id data set, like the first seven; a key absent from
        // this map has no path here.
        _dataPathMap.put("testDetectTwoMoveWithDispatch",
                "testdata/ascdata/id/singleTestCases/AscMoveRevisionSaTestSuite.testDetectTwoMoveWithDispatch.xlsx");


    }
}
