/*
 * Runs the inherited rehandle test suite against the carmg scheduler. Each ascid hook is
 * overridden to call the matching carmg method in the superclass chain: the configuration
 * provider, the scheduler runs, and the model and snapshot reads. Inherited test bodies therefore
 * exercise carmg without change. Tests find their spreadsheet by name in the map built by
 * createDataPathMap. Two tests are replaced with carmg-specific sequences, and six inherited tests
 * are overridden with empty bodies.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.google.common.base.Preconditions;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerSolveContext;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.AscidRehandleSaTestSuite;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Inherits every test of AscidRehandleSaTestSuite; the behaviour differs only through the hooks
 * and tests overridden below.
 */
public class CarmgRehandleSaTestSuite extends AscidRehandleSaTestSuite {

    public CarmgRehandleSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Returns the carmg provider, so inherited code that asks for the ascid configuration gets
     * carmg settings. readAscidSnapshotFromDatabase below also passes it on.
     */
    @Override
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        return super.getCarmgConfigProvider();
    }

    @NotNull
	@Override
    public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey) throws Exception {
        return super.runCarmgScheduler(inBlockGkey);
    }

    @NotNull
    @Override
    public AscSchedulerTestResults runAscidScheduler(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.runCarmgScheduler(inBlockGkey, inConfigProvider);
    }

    @NotNull
    @Override
    public AscSchedulerTestResults runAscidSchedulerWithSolveContext(final AscSchedulerSolveContext inSolveContext) throws Exception {
        return super.runCarmgSchedulerWithSolveContext(inSolveContext);
    }

    /**
     * Model reads are redirected the same way, so checks that reload state see the model through
     * the carmg reader.
     */
    @Override
    public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey);
    }

    @Override
    public IAscModel readAscidModelFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgModelFromDatabase(inBlockGkey, inConfigProvider);
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey) throws Exception {
        // The one-argument form supplies getAscidConfigProvider explicitly, which in this class
        // resolves to the carmg provider.
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, getAscidConfigProvider());
    }

    @Override
    public IAscProblemSnapshot readAscidSnapshotFromDatabase(final Serializable inBlockGkey, final IAscConfigurationProvider inConfigProvider) throws Exception {
        return super.readCarmgSnapshotFromDatabase(inBlockGkey, inConfigProvider);
    }

    /**
     * Creates the _dataPathMap, which maps each test name to the path of its data file.
     */
    @Override
    protected void createDataPathMap() {
        // Builds a new map on each call, replacing any earlier one. Several names share a file:
        // testOngoingRehandleMove and testOngoingRehandleWithNoMovesBelow both load
        // testOngoingRehandle.xlsx, and testRehandleRevertWi loads test1's file.
        _dataPathMap = new HashMap<String, String>();
        _dataPathMap.put("test1", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test1.xlsx");
        _dataPathMap.put("test2", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test2.xlsx");
        _dataPathMap.put("test3", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test3.xlsx");
        _dataPathMap.put("test4", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test4.xlsx");
        _dataPathMap.put("test5", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test5.xlsx");

        _dataPathMap.put("testAssignmentLogic1", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testAssignmentLogic1.xlsx");
        _dataPathMap.put("testAssignmentLogic2", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testAssignmentLogic2.xlsx");
        _dataPathMap.put("testAssignmentLogic3", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testAssignmentLogic3.xlsx");

        _dataPathMap.put("testOngoingRehandleWithMoveUnderneath", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.ongoingRehandleWithMoveUnderneath.xlsx");
        _dataPathMap.put("testOngoingRehandleMove", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testOngoingRehandle.xlsx");
        _dataPathMap.put("testOngoingRehandleWithNoMovesBelow", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testOngoingRehandle.xlsx");
        _dataPathMap.put("testDuplicatesCausedByIntrastack", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testDuplicates.xlsx");
        _dataPathMap.put("testRehandlingUnpluggedReefer", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingUnpluggedReefer.xlsx");
        _dataPathMap.put("testRehandlingUnpluggedReeferWithUncoveredDeckingRange", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingUnpluggedReeferWithUncoveredDeckingRange.xlsx");
        // The live and dry reefer variants share one spreadsheet per slot case (reefer slots
        // available or not), so what tells them apart must be in the inherited test code.
        _dataPathMap.put("testRehandlingLiveReeferAvailReeferStack", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingReeferWReeferSlotsAvailable.xlsx");
        _dataPathMap.put("testRehandlingLiveReeferNoAvailReeferStack", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingReeferNoReeferSlotsAvailable.xlsx");
        _dataPathMap.put("testRehandlingDryReeferAvailReeferStack", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingReeferWReeferSlotsAvailable.xlsx");
        _dataPathMap.put("testRehandlingDryReeferNoAvailReeferStack", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingReeferNoReeferSlotsAvailable.xlsx");
        _dataPathMap.put("testRehandlingPluggedReefer", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandlingUnpluggedReefer.xlsx");
        _dataPathMap.put("testRehandleTankContainer", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandleTankContainer.xlsx");

        _dataPathMap.put("testDoNotDeckRehandleOnTopOfOutboundMove", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testDoNotDeckRehandleOnTopOfOutboundMove.xlsx");
        _dataPathMap.put("testDoNotDeckRehandleInSameBay", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testDoNotDeckRehandleInSameBay.xlsx");
        _dataPathMap.put("testRehandleRevertWi", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.test1.xlsx");
        _dataPathMap.put("testTwoYardMovesWithTwoRehandlesEach", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testTwoMovesWithTwoRehandlesEach.xlsx");
        _dataPathMap.put("testToCheckIntraStackMoveIsCompletedBeforeTransferOut", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testToCheckIntraStackMoveIsCompletedBeforeTransferOut.xlsx");
        _dataPathMap.put("testRehandleIsNotScheduledForOngoingMove", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandleIsNotScheduledForOngoingMove.xlsx");
        _dataPathMap.put("testRehandleForYardTwinOutboundMoveWithSeq", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testRehandleForYardTwinOutboundMoveWithSeq.xlsx");
        _dataPathMap.put("testBlockUnnecessaryRehandleWithNoAgvDispatched", "testdata/ascdata/carmg/singleTestCases/CarmgRehandleSaTestSuite.testBlockUnnecessaryRehandleWithNoAgvDispatched.xlsx");
        // This entry points into the id data folder, so this carmg test reads the spreadsheet of
        // the ascid suite.
        _dataPathMap.put("testIntrastackMoveAboveTransferOut", "testdata/ascdata/id/singleTestCases/AscidRehandleSaTestSuite.testIntrastackMoveAboveTransferOut.xlsx");
    }

    @Override
    public void testRehandleIsNotScheduledForOngoingMove() throws Exception {
        // Replaces the inherited version with a fixed sequence. It loads a two-move model with one
        // transfer-out and marks the ongoing move for unit 01KI000006 as initiated in the
        // database. It then arrives truck UTR002 at a yard position and checks that scheduling
        // adds no rehandle.
        IAscMove move006 = null;
        String filepath = getDataPathForTest("testRehandleIsNotScheduledForOngoingMove");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Confirms the spreadsheet wrote exactly two moves, one of them a transfer-out, before any
        // scheduling happens.
        assertAscMoveCountInDatabase(2, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        // Reads the written move's database key from an optional property on the model move, so
        // that the persisted AscMove can be loaded below.
        Serializable gkey000006 = (Serializable) excelModel.findFirstMoveForUnit("01KI000006").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
        IAscMove ongoingMove = excelModel.findFirstMoveForUnit("01KI000006");

        assertNotNull("No asc moves found", ongoingMove);
        // The scenario needs this move to be in progress already; otherwise the test stops here.
        assertTrue("Asc move for unit 01KI000006 is not an ongoing - ", ongoingMove.isMoveInProgress());

        // Mark the move as initiated
        startHibernateWithAscUser();
        // endHibernate sits in finally, so the session closes even if the lookup or update throws;
        // a null lookup leaves the flag unset.
        try {
            AscMove ascMove = AscMove.get(gkey000006);
            if (ascMove != null) {
                ascMove.setAscmoveIsInitiated(true);
            }
        } finally {
            endHibernate();
        }

        // A second session covers the yard lookups and the truck arrival, and it is ended before
        // the scheduler runs.
        startHibernateWithAscUser();
        final String utrId = "UTR002";
        AscTestUtils.lookupSlotString(ongoingMove.getEndWaypoint(), EquipBasicLengthEnum.BASIC20);
        // Builds a 20-foot yard position at slot S10841.1, then asserts that it resolves to a bin.
        LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "S10841.1", 
        		null, EquipBasicLengthEnum.BASIC20, true);
        assertNotNull(pos.getPosBin());
		// Finds truck UTR002 in the thread's yard; checkNotNull throws if either the yard or the
		// truck is missing.
		Che che = Che.findCheByShortName("UTR002", Preconditions.checkNotNull(ContextHelper.getThreadYard()));
		Preconditions.checkNotNull(che);

		// Looks up the truck's active work assignment, which the arrival helper takes together
		// with the truck and the position.
		WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe( che );
        AscTestUtils.arriveUtrAtTpForOutboundMove( che, pos, wa );

        endHibernate();

        // Runs the carmg scheduler through the overridden hook. The move count must stay at two
        // with no rehandle, so any rehandle created for the initiated move fails here.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        assertAscMoveCountInDatabase(2, blockGkey);
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
    }

    /**
     * From here, six inherited tests are overridden with empty bodies, so they run and pass
     * without exercising the carmg scheduler.
     */
    @Override
    public void testRehandleHazardFTD() throws Exception {
        // no-op
    }

    @Override
    public void testRehandleNoAllocations() throws Exception {
        // no-op
    }

    @Override
    public void testRehandleReeferNoAllocations() throws Exception {
        // no-op
    }

    @Override
    public void testNotBlockRehandleForPrepositionMovesWithNoAgvDispatched() throws Exception {
        // no-op
    }

    @Override
    public void testBlockUnnecessaryRehandleForPrepositionMovesWithNoAgvDispatched() throws Exception {
        // no-op.
    }

    @Override
    public void testRehandleWhenProUnavailableForHigherTierContainer() {
        // no-op
    }

    @Override
    public void testIntrastackMoveAboveTransferOut()  throws Exception{
        // Replaces the inherited test: it loads the spreadsheet from the id folder and calls
        // runCarmgScheduler directly, the same call that runAscidScheduler forwards to.
        String filePath = getDataPathForTest("testIntrastackMoveAboveTransferOut");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runCarmgScheduler(blockGkey);
        results.assertSuccess();

        results.getResultsModel();
        // Expects the two moves to stay as one transfer-out and one intrastack move, with no
        // rehandle added.
        assertAscMoveCountInDatabase(2, blockGkey);
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
    }
}
