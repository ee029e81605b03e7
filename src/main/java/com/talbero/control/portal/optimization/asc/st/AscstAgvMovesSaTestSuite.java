package com.talbero.control.portal.optimization.asc.st;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.business.asc.reader.st.ShortTermAgvMovesComponent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Used to test the scenarios that are encountered for the ASC ST engine. The main focus of the tests should be when the
 * dispatching of an inbound move is delayed and the AGV needs to make decisions on the outbound move as well.
 */
public class AscstAgvMovesSaTestSuite extends BaseAscDataTestCase {

    public AscstAgvMovesSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Tests the ASC ST engine when an inbound is promoted and has no corresponding outbound. This will result in an
     * AGV move being remove and a new transfer out being created.
     * @throws Exception
     */
    public void testPromotedOutboundAgvMove() throws Exception {
        final String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testPromotedOutboundAgvMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel model = results.getResultsModel();

        // there should be only one move and it should be promoted
        final IAscMove move = model.findFirstMoveForUnit("01XY000001");
        // The ST assertions below depend on GM having promoted this move into an imminent bucket.
        // If either check fails, the later counts are meaningless.
        assertTrue("move must be promoted", move.getBucketAssignment().isPromotion());
        assertTrue("move must be imminent", move.getBucketAssignment().getNewBucket().isImminent());
        Serializable moveGkey = move.getMoveGkey();

        // run the scheduler twice
        for (int i = 0; i < 2; i++) {
            final AscTestConfigurationProvider configProvider = getAscstConfigProvider();
            AscSchedulerTestResults results1 = runAscstScheduler(blockGkey, configProvider);
            assertTrue("short term scheduler should have run", results1.isSchedulingRequired());
            results1.assertSuccess();

            final IAscModel model1 = results1.getResultsModel();
            assertEquals("unexpected number of moves", 1, model1.getMoves().size());
            assertEquals("unexpected number of transfer out", 1, countMoves(model1, WaMovePurposeEnum.TRANSFER_OUT));

            final IAscMove move1 = model1.findFirstMoveForUnit("01XY000001");
            // The second pass must reuse the same AscMove rather than delete and recreate it. A
            // changed gkey means the move was replaced.
            assertEquals("AscMove gkey should not change, the move should be re-used", moveGkey, move1.getMoveGkey());

            assertAscMoveCountInDatabase(1, blockGkey);
            assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

            // Unlike the rehandle tests, the decker is expected once on every pass here.
            // Re-running therefore still decks, but must not add moves or change the move gkey.
            assertEquals("unexpected number of calls to the transfer zone decker", 1,
                    configProvider.getModelReaderComponent(ShortTermAgvMovesComponent.class).getTzDeckerInvocationCount());
        }
    }

    /**
     * Tests situation where an inbound move was (potentially) promoted and the ASC ST engine appears to be operating on
     * an AGV move that should have been converted to a transfer out.
     * @throws Exception
     */
    public void testIgnoreOutboundMoveThatHasNotBeenPromoted() throws Exception {
        final String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testPromotedOutboundAgvMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscSchedulerTestResults results = runAscstScheduler(blockGkey);
        // ST runs here before GM has run. With no promoted move it must report no scheduling and
        // write no AscMove, as the count below checks.
        assertFalse("short term scheduler should not run", results.isSchedulingRequired());
        results.assertSuccess();

        assertAscMoveCountInDatabase(0, blockGkey);

        // run the GM scheduler
        results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        IAscModel model = results.getResultsModel();
        assertEquals("unexpected number of moves", 1, model.getMoves().size());

        // mark the move as NOT promoted
        startHibernateWithAscUser();
        try {
            AscMove move = findMoveForContainer("01XY000001", blockGkey);
            // Both the promoted flag and the time horizon are reset, so the move looks like a
            // candidate again. If only one were changed, the move would still look partly
            // promoted.
            move.setAscmovePromoted(Boolean.FALSE);
            move.setAscmoveTimeHorizon(ControlAscTimeHorizonEnum.CANDIDATE);
        } finally {
            // endHibernate is in finally, so the session is ended even if the lookup or a setter
            // throws.
            endHibernate();
        }

        // run the scheduler, the ASC move should not operate on an unpromoted move
        results = runAscstScheduler(blockGkey);
        // After the reset, the move still exists in the database. ST must skip it instead of
        // treating it as an AGV move to convert.
        assertFalse("short term scheduler should not run", results.isSchedulingRequired());
        results.assertSuccess();
    }

    /**
     * Tests that an AGV move should not be converted to transfer out if another move has already been created for the
     * outbound side of the unit.
     * @throws Exception
     */
    public void testOutboundMoveAlreadySplit() throws Exception {
        final String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testOutboundMoveAlreadySplit.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // run the scheduler twice
        for (int i = 0; i < 2; i++) {
            // This test has no GM run; the spreadsheet already holds the split outbound move, and
            // ST is expected to schedule from it directly.
            final AscTestConfigurationProvider configProvider = getAscstConfigProvider();
            AscSchedulerTestResults results = runAscstScheduler(blockGkey, configProvider);
            assertTrue("short term scheduler should run", results.isSchedulingRequired());
            results.assertSuccess();

            IAscModel model = results.getResultsModel();
            assertEquals("unexpected number of moves", 1, model.getMoves().size());
            assertEquals("unexpected number of transfer out", 1, countMoves(model, WaMovePurposeEnum.TRANSFER_OUT));
            assertAscMoveCountInDatabase(1, blockGkey);
            assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

            // The outbound side already has its move, so the decker must not be called on either
            // pass.
            assertEquals("transfer zone decker should not be called", 0,
                    configProvider.getModelReaderComponent(ShortTermAgvMovesComponent.class).getTzDeckerInvocationCount());
        }
    }

    /**
     * Tests that an AGV move should be converted to a rehandle for an outbound move if the ASC ST engine has access to
     * an available crane.
     * @throws Exception
     */
    public void testOutboundAgvMoveConversionToRehandle() throws Exception {
        final String filepath =
                "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testOutboundAgvMoveConversionToRehandle.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        // there should be only one move and it should be promoted
        IAscModel model = results.getResultsModel();
        final IAscMove move = model.findFirstMoveForUnit("M6XY000001");
        assertTrue("move must be promoted", move.getBucketAssignment().isPromotion());
        assertTrue("move must be imminent", move.getBucketAssignment().getNewBucket().isImminent());
        move.getMoveGkey();

        // run the scheduler twice
        for (int i = 0; i < 2; i++) {
            final AscTestConfigurationProvider configProvider = getAscstConfigProvider();
            AscSchedulerTestResults results1 = runAscstScheduler(blockGkey, configProvider);
            assertTrue("short term scheduler should have run", results1.isSchedulingRequired());
            results1.assertSuccess();

            final IAscModel model1 = results1.getResultsModel();
            // Two moves are expected: the transfer out and a rehandle for the outbound AGV move.
            // The database counts below must match the results model.
            assertEquals("unexpected number of moves", 2, model1.getMoves().size());
            assertEquals("unexpected number of transfer out", 1, countMoves(model1, WaMovePurposeEnum.TRANSFER_OUT));

            assertAscMoveCountInDatabase(2, blockGkey);
            assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
            assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);

            // the second time the method is invoked it should short circuit before invoking the da method
            assertEquals("unexpected number of calls to the transfer zone decker", 1 - i,
                    configProvider.getModelReaderComponent(ShortTermAgvMovesComponent.class).getTzDeckerInvocationCount());
        }
    }

    /**
     * Tests that an AGV move should not be converted to transfer out if another move has already been created for the
     * outbound side of the unit and in initiated or fetched status. In this scenario ASC engine would have to create two
     * transfer outs per AGV move for the same lane.
     * @throws Exception
     */
    public void testOutboundAgvMoveNoConversionCoveringAnotherInitiatedMove() throws Exception {
        final String filepath =
                "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testOutboundAgvMoveNoConversionCoveringAnotherInitiatedMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        // there should be only one move and it should be promoted
        IAscModel model = results.getResultsModel();
        final IAscMove move = model.findFirstMoveForUnit("M6XY000001");
        assertTrue("move must be promoted", move.getBucketAssignment().isPromotion());
        assertTrue("move must be imminent", move.getBucketAssignment().getNewBucket().isImminent());
        move.getMoveGkey();

        // run the scheduler twice
        for (int i = 0; i < 2; i++) {
            final AscTestConfigurationProvider configProvider = getAscstConfigProvider();
            AscSchedulerTestResults results1 = runAscstScheduler(blockGkey, configProvider);
            assertTrue("short term scheduler should have run", results1.isSchedulingRequired());
            results1.assertSuccess();

            final IAscModel model1 = results1.getResultsModel();
            // Three transfer outs and no rehandle are expected. Because the other outbound move is
            // initiated or fetched, the AGV move is not converted.
            assertEquals("unexpected number of moves", 3, model1.getMoves().size());
            assertEquals("unexpected number of transfer out", 3, countMoves(model1, WaMovePurposeEnum.TRANSFER_OUT));

            assertAscMoveCountInDatabase(3, blockGkey);
            assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
            assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);

            // The decker is called three times on both passes, not just the first. The count
            // matches the three transfer outs.
            assertEquals("unexpected number of calls to the transfer zone decker", 3,
                    configProvider.getModelReaderComponent(ShortTermAgvMovesComponent.class).getTzDeckerInvocationCount());
        }
    }

    /**
     * Tests where an AGV move has been decked by the ASC engine to a TZ stack. That stack was covered by an outbound
     * move for another lane. The outbound move was FTDed, so the ASC engine had an opportunity to create a transfer out
     * for the first lane. In this case a number of operations are expected from the ASC ST engine:
     * <ul>
     * <li>the AGV move is expected to remain</li>
     * <li>a FTD transfer out should be created</li>
     * <li>a new (rehandle) move should be created on the newly covered outbound unit</li>
     * </ul>
     * @throws Exception
     */
    public void testSingleDeliveryExchangeLaneCoveredByInitiated() throws Exception {
        final String filePath =
                "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testSingleDeliveryExchangeLaneCoveredByInitiated.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

        // there should be only one move and it should be promoted
        IAscModel model = results.getResultsModel();
        final IAscMove move = model.findFirstMoveForUnit("04XY000002");
        assertTrue("move must be promoted", move.getBucketAssignment().isPromotion());
        assertTrue("move must be imminent", move.getBucketAssignment().getNewBucket().isImminent());
        move.getMoveGkey();

        // run the scheduler twice
        for (int i = 0; i < 2; i++) {
            final AscTestConfigurationProvider configProvider = getAscstConfigProvider();
            AscSchedulerTestResults results1 = runAscstScheduler(blockGkey, configProvider);
            assertTrue("short term scheduler should have run", results1.isSchedulingRequired());
            results1.assertSuccess();

            // the outbound move generated for the lane with the FTD status should be converted to a rehandle
            // a new move for the rehandle should be generated for the AGV move decked on the original outbound move

            final IAscModel model1 = results1.getResultsModel();
            assertEquals("unexpected number of moves", 2, model1.getMoves().size());
            assertEquals("unexpected number of transfer out", 1, countMoves(model1, WaMovePurposeEnum.TRANSFER_OUT));

            assertAscMoveCountInDatabase(2, blockGkey);
            assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
            assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);

            // the second time the method is invoked it should short circuit before invoking the da method
            assertEquals("unexpected number of calls to the transfer zone decker", 1 - i,
                    configProvider.getModelReaderComponent(ShortTermAgvMovesComponent.class).getTzDeckerInvocationCount());
        }
    }

    /**
     * Test that asc decking is run twice and clears the two slots when called immediately after the other. Note that
     * the timestamps of the transfer out created as a result will be different for VTWIN. For a single lift, the
     * timestamps for the transfer outs will be the same; for that case, the same decker will just be called twice and
     * the unit assigned to different slot.
     */
    public void testDeckingForVesselTwinLoadFromDifferentBlock() throws Exception {
        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        assertNotNull(testData);

        // These values configure a second origin in block 03ASC, separate from origin 1's block.
        // This is what makes the twin load come from different blocks.
        final String FETCH_CHE_NAME_2 = "ASC03";
        final String ASC_STOWAGE_BLOCK_NAME_2 = "03ASC";
        final String ASC_WSTZ_BLOCK_NAME_2 = "03WS";
        final String ASC_WSTZ_SLOT_2 = "030421.1";
        final String ORIGIN_2 = "030133.1";

        // set up the second origin parameters here, rather than in the test data
        testData.setFetchChe2Name(FETCH_CHE_NAME_2);
        testData.setOrigin2(ORIGIN_2);
        testData.setOrigin2AscBlockName(ASC_STOWAGE_BLOCK_NAME_2);
        testData.setOrigin2AscBlockTzName(ASC_WSTZ_BLOCK_NAME_2);
        testData.setOrigin2TzPosition(ASC_WSTZ_SLOT_2);

        // The gkey is assigned inside the session below. If the setup throws, the test ends before
        // the null value is used.
        Serializable blockGkey = null;
        LOGGER.debug("Instantiate the data - the TZ will be direct transfer");
        startHibernateWithAscUser();
        try {
            testData.reset();
            StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin1AscBlockName());
            blockGkey = block.getAbnGkey();

            LOGGER.trace("all transfer points will be racks for " + testData.getOrigin1AscBlockTzName());
            StackBlock tzBlock = AscTestUtils.findBlockByName(testData.getOrigin1AscBlockTzName());
            // The TZ block status is set to false here and set to true before the second ST run.
            // The two ST results are compared across that change.
            AscTestUtils.updateTzBlockRackStatus(tzBlock, false);
            // The flush writes the pending updates before the session ends, so the schedulers run
            // against the updated TZ block.
            _hibernateApi.flush();
        } finally {
            endHibernate();
        }

        // invoke the GM scheduler
        AscSchedulerTestResults gmResults = runAscgmScheduler(blockGkey);
        gmResults.assertSuccess();

        // there should be only one move and it should be promoted
        IAscModel model = gmResults.getResultsModel();
        final IAscMove move = model.findFirstMoveForUnit(testData.getUnit1Id());
        assertTrue("move must be promoted", move.getBucketAssignment().isPromotion());
        assertTrue("move must be imminent", move.getBucketAssignment().getNewBucket().isImminent());
        move.getMoveGkey();

        AscSchedulerTestResults results = runAscstScheduler(blockGkey);
        // Only the scheduling flag is checked; this result is not passed to assertSuccess.
        assertTrue("Should have scheduled something", results.isSchedulingRequired());

        LOGGER.debug("Update the TZ stacks to be racks - decker will require direct transfer slot, so will FTD");
        startHibernateWithAscUser();
        try {
            LOGGER.trace("all transfer points will be racks for " + testData.getOrigin1AscBlockTzName());
            StackBlock tzBlock = AscTestUtils.findBlockByName(testData.getOrigin1AscBlockTzName());
            AscTestUtils.updateTzBlockRackStatus(tzBlock, true);
            _hibernateApi.flush();
        } finally {
            endHibernate();
        }

        // In the different-block case, the second ST run after the status change must schedule
        // nothing. The same-block test expects the opposite outcome at the same step.
        AscSchedulerTestResults results2 = runAscstScheduler(blockGkey);
        assertTrue("Should have scheduled NOTHING", !results2.isSchedulingRequired());
    }

    /**
     * Test that asc decking is run twice and clears the two slots when called immediately after the other. In this test
     * both TZPoints are DTs and the origin blocks are the same.  Note that the timestamps of the transfer out created as
     * a result will be different for VTWIN. For a single lift, the  timestamps for the transfer outs will be the same;
     * for that case, the same decker will just be called twice and the unit assigned to different slot.  Without the
     * manifest periods, there should not be a planned moves from the offsetting of one as a result of the current
     * planned position of the other, even with a DT TZ decker.
     */
    public void testDeckingForVesselTwinLoadFromSameBlock() throws Exception {
        BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        assertNotNull(testData);

        Serializable blockGkey = null;
        LOGGER.debug("Instantiate the data - the TZ will be direct transfer");
        startHibernateWithAscUser();
        try {
            testData.reset();
            StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin1AscBlockName());
            blockGkey = block.getAbnGkey();

            LOGGER.trace("all transfer points will be racks for " + testData.getOrigin1AscBlockTzName());
            StackBlock tzBlock = AscTestUtils.findBlockByName(testData.getOrigin1AscBlockTzName());
            AscTestUtils.updateTzBlockRackStatus(tzBlock, false);
            _hibernateApi.flush();
        } finally {
            endHibernate();
        }

        // invoke the GM scheduler
        AscSchedulerTestResults gmResults = runAscgmScheduler(blockGkey);
        gmResults.assertSuccess();

        // there should be only one move and it should be promoted
        IAscModel model = gmResults.getResultsModel();
        final IAscMove move = model.findFirstMoveForUnit(testData.getUnit1Id());
        assertTrue("move must be promoted", move.getBucketAssignment().isPromotion());
        assertTrue("move must be imminent", move.getBucketAssignment().getNewBucket().isImminent());
        move.getMoveGkey();

        AscSchedulerTestResults results = runAscstScheduler(blockGkey);
        assertTrue("Should have scheduled something", results.isSchedulingRequired());

        LOGGER.debug("Update the TZ stacks to be racks - decker will still NOT require direct transfer slot");
        startHibernateWithAscUser();
        try {
            LOGGER.trace("all transfer points will be racks for " + testData.getOrigin1AscBlockTzName());
            StackBlock tzBlock = AscTestUtils.findBlockByName(testData.getOrigin1AscBlockTzName());
            AscTestUtils.updateTzBlockRackStatus(tzBlock, true);
            _hibernateApi.flush();
        } finally {
            endHibernate();
        }

        // In the same-block case, scheduling is still expected after the status change. This is
        // the point where the two twin-load tests differ.
        AscSchedulerTestResults results2 = runAscstScheduler(blockGkey);
        assertTrue("Should have scheduled something", results2.isSchedulingRequired());
    }

    /**
     * Tests that an outbound move is not processed if the corresponding work instruction is at carry complete.
     * @throws Exception
     */
    public void testFilterCarryCompleteWorkInstruction() throws Exception {
        // This reuses the spreadsheet from testOutboundMoveAlreadySplit, where ST does schedule.
        // The only difference here is the work instruction stage set below.
        final String filepath = "testdata/ascdata/shortterm/AscstAgvMovesSaTestSuite.testOutboundMoveAlreadySplit.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            // the move that will be split should have a work instruction associated with it
            final IAscMove move = excelModel.findFirstMoveForUnit("01XY000001");
            // The work instruction gkey is read as an optional property of the spreadsheet model,
            // after writeModelToDatabase. A null value fails the assertion that follows.
            final Serializable wiGkey = (Serializable)move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

            assertNotNull("work instruction should have been created for 01XY000001", wiGkey);
            final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull("cannot locate work instruction: " + wiGkey, wi);

            // workaround the workflow and set the state to carry complete
            wi.updateWiMoveStage(WiMoveStageEnum.CARRY_COMPLETE);
        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscstScheduler(blockGkey);
        // With the work instruction at carry complete, ST must not pick up the outbound move. The
        // same data schedules normally when the stage is left unchanged.
        assertFalse("scheduler should not have detected any moves", results.isSchedulingRequired());
    }

    /**
     * This static logger is used by the twin-load tests for debug and trace output around each
     * setup session.
     */
    private static final Logger LOGGER = Logger.getLogger(AscstAgvMovesSaTestSuite.class);
}
