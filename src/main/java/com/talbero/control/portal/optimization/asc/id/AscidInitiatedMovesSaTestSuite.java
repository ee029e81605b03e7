package com.talbero.control.portal.optimization.asc.id;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.agv.AgvSchedulerDbHelper;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.business.asc.reader.AscInitiatedMoveComponent;
import com.talbero.control.business.asc.reader.AscSchedulerAgvUtil;
import com.talbero.control.business.asc.reader.AscidWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelCompareAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.LifeCycleStateEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;
import com.talbero.yard.business.model.NonStackBlock;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardBinModel;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test suite for testing opportunistic, or ASC-initiated moves.
 *
 */
public class AscidInitiatedMovesSaTestSuite extends BaseAscDataTestCase {

    public AscidInitiatedMovesSaTestSuite(final String inS) {
        super(inS);
    }

    /**
     * Raises the dispatcher, manager, TZ provider, decker and extension loggers to DEBUG, and
     * AgvModelHelper to TRACE, so each run's scheduling decisions appear in the test log.
     */
    @Override
    public void setUp() throws Exception {
        super.setUp();
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
        Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
        Logger.getLogger(AgvModelHelper.class).setLevel(Level.TRACE);
        Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
    }

    /**
     * Base teardown runs first, then the listed loggers go back to WARN so later suites do not
     * inherit the verbose output.
     */
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.WARN);
        Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.WARN);
        Logger.getLogger(AgvModelHelper.class).setLevel(Level.WARN);
        ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
    }

    /**
     * Every call returns a fresh provider from the base with the frame set to 20 minutes, cast to
     * int: 20 × 60 = 1200 seconds. Tests that change the frame start from this value. Examples are
     * 35 minutes (2100 s) and 10 seconds. The window-sensitive expectations below assume 1200
     * seconds.
     */
    @Override
    protected AscTestConfigurationProvider getAscidConfigProvider() {
        AscTestConfigurationProvider config = super.getAscidConfigProvider();
        // use a 20 minute time frame for ASC-initiated moves
        config.setOpportunisticTimeFrame((int) TimeUnit.MINUTES.toSeconds(20));
        return config;
    }

    public void testDoNotRehandleSameStackMovesWithSameEmt() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testDoNotRehandleSameStackMovesWithSameEmt.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // Unit ids from the sheet. The top unit sits on the bottom unit in one stack.
        final String topContainer = "M6XY000001";
        final String bottomContainer = "M6XY000002";

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // top is transfer out, bottom is deliver. Bottom should not be scheduled.

        assertNotNull("top container should be scheduled", results.getResultsModel().findFirstMoveForUnit(topContainer));
        // The assertNotNull above guarantees this lookup is non-null before getMovePurpose is
        // called.
        assertEquals("top container move should be a TRANSFER_OUT", WaMovePurposeEnum.TRANSFER_OUT, results.getResultsModel().findFirstMoveForUnit(topContainer).getMovePurpose());
        assertNull("bottom container should not be scheduled", results.getResultsModel().findFirstMoveForUnit(bottomContainer));
    }

    public void testDetectAscInitiatedMove() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();
        // Checks both the results model and the database for this block.
        assertInitiatedMoveCount(1, results.getResultsModel(), blockGkey);
    }

    public void testDetectAscInitiatedMovePlannedToFdec() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // this container is an imminent dispatch move scheduled to block 01 row 3 in the asc example moves file
        final IAscMove move = excelModel.findFirstMoveForUnit("M6XY000001");
        assertNotNull("An AscMove should exist for unit ", move);
        // This key is what lets the override below pick this one wi out of all the candidates the
        // scheduler reads. It is read from the sheet model after the model has been written to the
        // database.
        final Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        // create the FDEC logical block: the wi is planned to go to the FDEC, but more importantly, the initiated move
        // detection must check if the other endpoint (the origin) is not a logical block
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC)).throwIfError();

        // update the wi: set the destination to FDEC, and set the estimated move time so it falls within our crane planning window
        sessionForYard1111().invokeRunnable(() -> {
            final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull(wi);
            final LocPosition fdecPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC);
            wi.updateWiPosition(fdecPos);
            // 15 minutes is 900 seconds, inside the 1200-second opportunistic frame from
            // getAscidConfigProvider. On timing alone the move would qualify. Only the FDEC
            // destination is left to exclude it.
            final Date newEmt = DateUtil.getDateSecondsFromNow(TimeUnit.MINUTES.toSeconds(15));
            wi.setEstimatedMoveTime(newEmt);
        }).throwIfError();

        // An event for when the ascWorkInstruction provider propagates the candidate information to the CandidateMove
        // we want to assert on to verify that it should not be marked as eligible for an initiated move.
        final AtomicBoolean eligibleForInitiatedMove = new AtomicBoolean(true);

        // event will propagate a boolean declaring if the candidate is eligible for being an ascInitiated move
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.replaceComponent(AscidWorkInstructionComponent.class,
                new AscidWorkInstructionComponent() {
                    @Override
                    protected void categorizeAndExclude(ICandidateMove inMove, Collection<ICandidateMove> inCandidateMoves)
                    {
                        // The base categorization runs first, so the eligibility property is read
                        // after the component has had its chance to set it.
                        super.categorizeAndExclude(inMove, inCandidateMoves);
                        if (wiGkey.equals(inMove.getWorkInstructionGkey())) {
                            final Object objEligible = inMove.getOptionalProperty("ELIGIBLE_INITIATED_MOVE_FLAG");
                            // This is a reference comparison. Only the Boolean.TRUE instance
                            // records true. A missing property (null) or any other object records
                            // false. The check runs only for the wi this test changed, so other
                            // candidates cannot overwrite the flag.
                            eligibleForInitiatedMove.set(Boolean.TRUE == objEligible);
                        }
                    }
                });

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();

        // verify the behavior that is the whole point of this test
        assertFalse("Move should not be marked as eligible for initiated move", eligibleForInitiatedMove.get());

        // verify more practical outcome: no opportunistic moves should have been found
        assertInitiatedMoveCount(0, results.getResultsModel(), blockGkey);
    }

    public void testDetectTwinAscInitiatedMoves() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testTwinMoves.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // find the corresponding work instructions and twin them
        startHibernateWithAscUser();
        Serializable wiKey1, wiKey2;
        try {
            // The moves at indexes 1 and 2 of the sheet model are the pair to twin. Their wi gkeys
            // are read after the model was written to the database.
            wiKey1 = (Serializable)excelModel.getMoves().getByIndex(1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            wiKey2 = (Serializable)excelModel.getMoves().getByIndex(2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            final WorkInstruction loadWi1 = WorkInstruction.hydrate(wiKey1);
            final WorkInstruction loadWi2 = WorkInstruction.hydrate(wiKey2);

            // twin the work instructions, it doesn't matter which one is first
            ControlTestUtils.twinUpPlans(loadWi2, loadWi1);
        } finally {
            endHibernate();;
        }

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and opportunistic moves exist
        results.assertSuccess();
        assertInitiatedMoveCount(2, results.getResultsModel(), blockGkey);
    }

    public void testTwinDifferentBlocksTwinAllowedAsync() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testTwinMoves.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // find the corresponding work instructions and twin them
        startHibernateWithAscUser();
        try {
            final Serializable wiKey1 = (Serializable)excelModel.getMoves().getByIndex(1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            final Serializable wiKey2 = (Serializable)excelModel.getMoves().getByIndex(2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            final WorkInstruction loadWi1 = WorkInstruction.hydrate(wiKey1);
            final WorkInstruction loadWi2 = WorkInstruction.hydrate(wiKey2);

            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // move the first unit to a position in a different block
            final UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(loadWi1.getWiUfv().getUfvGkey());
            LocPosition locPosition = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(),
                    "GE0011.1",
                    "", // empty slot name as needed by LocPosition.createYardPosition(..)
                    ufv1.getBasicLength(),
                    true);
            ufv1.correctPosition(locPosition, false);

            // twin the work instructions
            loadWi1.updateWiSequence(1L);
            loadWi2.updateWiSequence(2L);
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        } finally {
            endHibernate();;
        }

        // run cidfw to get the filewatcher to run the schedulers

        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.replaceComponent(AscInitiatedMoveComponent.class,
                new AscInitiatedMoveComponent() {
                    @Override
                    protected boolean mustFetchDirectAsSecondTwin(@NotNull final ICandidateMove inMove, @NotNull final WorkInstruction inWi, @NotNull final WorkInstruction inTwinWi) {
                        // Returning false means the second twin is never forced to be fetched
                        // directly. The twin still in this block can then be detected, and exactly
                        // one initiated move is expected. Compare with the test that returns true
                        // and expects zero.
                        return false;
                    }
                });
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

        // simply assert that scheduler runs successfully and opportunistic moves exist
        results.assertSuccess();

        // only one of the twins is found as an ASC-initiated move for this block
        assertInitiatedMoveCount(1, results.getResultsModel(), blockGkey);
    }

    // the data may be jumbled from a valid model twin, but should still be considered a twin
    public void testDetectTwinAscInitiatedMovesComingFromDifferentBlocks() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testTwinMoves.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // find the corresponding work instructions and twin them
        startHibernateWithAscUser();
        Serializable wiKey1, wiKey2;
        try {
            wiKey1 = (Serializable)excelModel.getMoves().getByIndex(1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            wiKey2 = (Serializable)excelModel.getMoves().getByIndex(2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            final WorkInstruction loadWi1 = WorkInstruction.hydrate(wiKey1);
            final WorkInstruction loadWi2 = WorkInstruction.hydrate(wiKey2);
            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // update second wi to set same position as the yard (row 3 on block 00 as per asc example data file)
            // this mimics a twin coming form a different block: twin it and you will force next block fetch in AscPlans
            final UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(loadWi2.getWiUfv().getUfvGkey());
            LocPosition locPosition = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(),
                    "GE0011.1",
                    "", // empty slot name as needed by LocPosition.createYardPosition(..)
                    ufv2.getBasicLength(),
                    true);
            ufv2.correctPosition(locPosition, false);

            // twin the work instructions
            loadWi1.updateWiSequence(1L);
            loadWi2.updateWiSequence(2L);
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        } finally {
            endHibernate();;
        }

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and opportunistic moves exist
        results.assertSuccess();

        // should have found one of the twins for an ASC-initiated move
        assertInitiatedMoveCount(1, results.getResultsModel(), blockGkey);
    }

    // the data may be jumbled from a valid model twin, but should still be considered a twin
    public void testDetectTwinAscInitiatedMovesComingFromDifferentBlocksSecondTwin() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testTwinMoves.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // find the corresponding work instructions and twin them
        startHibernateWithAscUser();
        Serializable wiKey1, wiKey2;
        try {
            wiKey1 = (Serializable)excelModel.getMoves().getByIndex(1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            wiKey2 = (Serializable)excelModel.getMoves().getByIndex(2).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            final WorkInstruction loadWi1 = WorkInstruction.hydrate(wiKey1);
            final WorkInstruction loadWi2 = WorkInstruction.hydrate(wiKey2);

            assertNotNull(loadWi1);
            assertNotNull(loadWi2);

            // In this variant the first wi's unit is moved out, leaving the second twin in the
            // block. The override below decides whether that twin may still be initiated.
            final UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(loadWi1.getWiUfv().getUfvGkey());
            final UnitFacilityVisit ufv2 = UnitFacilityVisit.hydrate(loadWi2.getWiUfv().getUfvGkey());

            // update first wi to set same position as the yard (row 3 on block 00 as per asc example data file)
            // this mimics a twin coming from a different block: twin it and you will force next block fetch in AscPlans
            LocPosition locPosition = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(),
                    "GE0011.1",
                    "", // empty slot name as needed by LocPosition.createYardPosition(..)
                    ufv1.getBasicLength(),
                    true);
            ufv1.correctPosition(locPosition, false);

            // twin the work instructions
            loadWi1.updateWiSequence(1L);
            loadWi2.updateWiSequence(2L);
            ControlTestUtils.twinUpPlans(loadWi1, loadWi2);
        } finally {
            endHibernate();;
        }

        // run cidfw to get the filewatcher to run the schedulers

        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.replaceComponent(AscInitiatedMoveComponent.class,
                new AscInitiatedMoveComponent() {
                    @Override
                    protected boolean mustFetchDirectAsSecondTwin(@NotNull final ICandidateMove inMove, @NotNull final WorkInstruction inWi, @NotNull final WorkInstruction inTwinWi) {
                        // Forcing the second twin to be fetched directly keeps it from being
                        // treated as initiated. With the first twin's unit already moved out of
                        // the block, no initiated move is left.
                        return true;
                    }
                });
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

        // simply assert that scheduler runs successfully
        results.assertSuccess();

        // when the second twin must be fetched direct, no ASC-initiated move should be found
        assertInitiatedMoveCount(0, results.getResultsModel(), blockGkey);
    }

    /**
     * Twin WI from different blocks for vessel load. Both come from alongside, so the ASC scheduler generates
     * one initiated move per block.
     *
     * @throws Exception
     */
    public void testTwinLoadFromDiffBlockBothAreAscInitiatedMoves() throws Exception {

        // An array lets the lambda store both block gkeys. Index 0 is origin block 1 and index 1
        // is origin block 2.
        final Serializable[] blockGkey = new Serializable[2];

        final BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getTwinLoadDataFromDiffBlocks();
        assertNotNull(testData);


        // we need flipped doordir for the twinning
        // block 1 wi door dir AFT, ufv door dir FWD
        // block 2 wi door dir FWD, ufv door dir AFT
        sessionForYard1111().invokeRunnable(() -> {
            testData.purgeMovesAndHistory();
            testData.initYardAndChes();
            testData.initUnits();

            final StackBlock block1 = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin1AscBlockName());
            final StackBlock block2 = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin2AscBlockName());

            blockGkey[0] = block1.getAbnGkey();
            blockGkey[1] = block2.getAbnGkey();

            testData.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.AFT);
            testData.getCarryWi1().getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.FWD);

            testData.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.FWD);
            testData.getCarryWi2().getWiUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);

        }).throwIfError();

        // Each block is scheduled in its own run. Each run must find exactly one initiated move,
        // counted against its own block gkey.
        AscSchedulerTestResults results1 = runAscidScheduler(blockGkey[0]);
        results1.assertSuccess();
        assertInitiatedMoveCount(1, results1.getResultsModel(), blockGkey[0]);

        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey[1]);
        results2.assertSuccess();
        assertInitiatedMoveCount(1, results2.getResultsModel(), blockGkey[1]);
    }

    /**
     * Run the scheduler on single initiated move, run che dispatcher and assert that wa is planned as desired
     *
     * @throws Exception
     */
    public void testDispatchSingleInitiatedMove() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // run che dispatcher and verify wa planned
        runCheDispatcher();

        // verify wa exist and status as desired
        final Serializable moveGkeyForDispatch = results.getResultsModel().findFirstMoveForUnit("M6XY000001").getMoveGkey();
        assertWaStatusForAscMove(moveGkeyForDispatch, WaStatusEnum.UNKNOWN);
    }

    /**
     * Set end of planning slot as cantileverEl. Run the scheduler on single initiated move, run che dispatcher and assert that wa is planned as desired
     *
     * @throws Exception
     */
    public void testDispatchSingleInitiatedMoveWithCantileverBlock() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMoveWCantileverBlock.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // run che dispatcher and verify wa planned
        runCheDispatcher();

        // verify wa exist and status as desired
        final IAscMove m = results.getResultsModel().findFirstMoveForUnit("M6XY000001");
        assertNotNull(m);
        final Serializable moveGkeyForDispatch = m.getMoveGkey();
        // The sheet puts a cantilever block at the end of the planning slot. The initiated move
        // must still end outside it.
        assertTrue("The move must be planned to a rack", !m.getEndWaypoint().isInCantileverBlock());
        assertWaStatusForAscMove(moveGkeyForDispatch, WaStatusEnum.UNKNOWN);
    }

    /**
     * run the scheduler on single initiated moves with scheduler identifying/ and structuring them as ASC initiated,
     * result in 4 Asc move and 1 as ASC initiated
     *
     * @throws Exception
     */
    public void testSingleVesselLoad() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleVesselLoad.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // assert that one of the moves is inititated
        assertInitiatedMoveCount(1, results.getResultsModel(), blockGkey);

        // assert that four moves exist in the DB
        assertAscMoveCountInDatabase(4, blockGkey);
    }

    /**
     * run the scheduler on an initiated move, then complete preceding moves of the initiated move manually,
     * run the che dispatcher and check the wa status of the initiated move
     *
     * @throws Exception
     */
    public void testVesselLoadPrecededByManuallyCompletedWi() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // assert that one of the moves is inititated
        assertInitiatedMoveCount(1, results.getResultsModel(), blockGkey);
        // update the wi: complete the preceding move of initiated move
        Long initiatedMoveGkey = null;
        startHibernateWithAscUser();
        try {
            // "heap" does not exist yet in our yard layout.  if not there, we'll add.
            final NonStackBlock heapBlock = YardTestUtils.findOrCreateHeapBlock("AIHEAP");
            final AscMove initiatedMove = findMoveForContainer("M6XY000001", blockGkey);
            initiatedMoveGkey = initiatedMove.getAscmoveGkey();
            final WorkInstruction initiatedWi = initiatedMove.getAscmoveWorkInstruction();
            final UnitYardVisit initiatedUyv = initiatedMove.getAscmoveUyv();
            final UnitFacilityVisit initiatedUfv = initiatedMove.getUfv();
            //create the che
            final Che tt = Che.findOrCreateChe("AITT", ContextHelper.getThreadYard(), true);
            tt.updateCheKindEnum(CheKindEnum.ITV);
            //creatinf the wa
            final WorkAssignment ttWa = getWorkAssignmentManager().createWorkAssignment(tt, WaMovePurposeEnum.ITV_DELIVER);
            // The ITV wa is already completed, so the preceding move carries no live AGV
            // assignment when the dispatcher runs.
            ttWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
            // The heap-to-block wi targets the slot where the unit now sits, so the completed
            // chain ends where the initiated move starts.
            String initiatedUfvPosition = initiatedUfv.getUfvLastKnownPosition().getPosSlot();
            // plan move from initiated block to other block
            final WorkInstruction heapToAscBlockWi = ControlTestUtils.planUnitYardMove(initiatedUyv, initiatedUfvPosition);
            // The new wi gets a move number just before the initiated wi, so it counts as that
            // wi's predecessor.
            heapToAscBlockWi.updateWiMoveNumber(initiatedWi.calculateNewWiMoveNumberPrev());
            heapToAscBlockWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
            heapToAscBlockWi.updateWiEcStateDispatch(false);
            heapToAscBlockWi.updateWiItvWorkAssignment(ttWa);
            final WorkInstruction yardToHeapBlockWi = ControlTestUtils.planUnitYardMove(initiatedUyv, heapBlock.getAbnName());
            // Numbered before heapToAscBlockWi. This gives the completed chain yard to heap, heap
            // to block, then the initiated move.
            yardToHeapBlockWi.updateWiMoveNumber(heapToAscBlockWi.calculateNewWiMoveNumberPrev());
            yardToHeapBlockWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);
        } finally {
            endHibernate();
        }
        // run che dispatcher
        runCheDispatcher();
        assertWaStatusForAscMove(initiatedMoveGkey, WaStatusEnum.UNKNOWN);
    }

    /**
     * run the scheduler on multiple initiated moves with scheduler identifying/ and structuring them as ASC initiated ,
     * result in 8 ASC structured move and 5 ASC initiated moves
     *
     * @throws Exception
     */
    public void testMultipleVesselLoads() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testMultipleVesselLoads.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // assert that five moves of stowage move are inititated
        assertInitiatedMoveCount(5, results.getResultsModel(), blockGkey);

        // verify that initiated moves have different end points
        assertInitiatedMovesHaveDifferentEndpoints(results.getResultsModel(), blockGkey);

        // most moves should go to H1XY, AGVs tend to do moves around the same block.
        assertInitiatedMoveDestinationBlock(4, "H1XY", blockGkey);

        // assert that eight moves exist in the DB
        assertAscMoveCountInDatabase(8, blockGkey);
    }

    /**
     * Test data for a stack where an ASC-initiated move is covered by a move twinned with a move from a different block.
     */
    class CoveredMoveData{
        // initiated move
        final public String _topCntrId = "TEST0000011";
        final public String _bottomCntrId = "TEST0000001";
        final public String _block1Id = "01";
        final public String _block2Id = "03";
        /**
         * Appending a tier number to this stack prefix gives a slot in the same stack. "1" is the
         * ground tier used for the bottom unit, "2" is the top twinned unit, and addExtraMove(…,
         * 3, …) builds "010111.3".
         */
        final public String _origStackString = "010111.";

        private BasicVesselTwinLoadJobTestData _twinLoadJobTestData;
        private BasicVesselLoadJobTestData _buriedMoveTestData;

        // work instruction gkeys for moves, in tier order
        private Map<Integer, Serializable> _wiGkeysByTier;

        /**
         * Adding the same tier twice replaces the earlier gkey. The map is created only by
         * setupAscInitiatedCoveredByTwinnedInitiatedMove, so calling this or getWiGkey before
         * setup throws a NullPointerException.
         */
        protected void addWiGkey(final Serializable inWiGkey, final int inTier){
            _wiGkeysByTier.put(inTier, inWiGkey);
        }

        /**
         * Returns null for a tier that was never added.
         */
        public Serializable getWiGkey(final int inTier){
            return _wiGkeysByTier.get(inTier);
        }

        /**
         * Builds a two-tier stack in block 01. Tier 2 holds unit 1 of a twin load whose partner is
         * in block 03. Tier 1 holds a single vessel load under it. Both units are fetched by the
         * same crane, so the top unit covers the bottom one.
         */
        public void setupAscInitiatedCoveredByTwinnedInitiatedMove() throws Exception{

            _wiGkeysByTier = new HashMap<>();

            _twinLoadJobTestData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
            assertNotNull(_twinLoadJobTestData);
            final String fetchCheName1 = "ASC01";
            final String ascBlockName1 = "01ASC";
            final String ascWstzBlockName1 = "01WS";
            final String ascWstzSlot1 = "010421.1";
            final String origin1 = _origStackString + "2";

            _twinLoadJobTestData.setFetchChe1Name(fetchCheName1);
            _twinLoadJobTestData.setOrigin1(origin1);
            _twinLoadJobTestData.setOrigin1AscBlockName(ascBlockName1);
            _twinLoadJobTestData.setOrigin1AscBlockTzName(ascWstzBlockName1);
            _twinLoadJobTestData.setOrigin1TzPosition(ascWstzSlot1);
            _twinLoadJobTestData.setUnit1Id(_topCntrId);

            // Stowage block - south side
            final String fetchCheName2 = "ASC03";
            final String ascStowageBlockName2 = "03ASC";
            final String ascWstzBlockName2 = "03WS";
            final String ascWstzSlot2 = "030421.1";
            final String origin2 =  "030133.1";


            _twinLoadJobTestData.setFetchChe2Name(fetchCheName2);
            _twinLoadJobTestData.setOrigin2(origin2);
            _twinLoadJobTestData.setOrigin2AscBlockName(ascStowageBlockName2);
            _twinLoadJobTestData.setOrigin2AscBlockTzName(ascWstzBlockName2);
            _twinLoadJobTestData.setOrigin2TzPosition(ascWstzSlot2);

            // setup buried twin data
            _buriedMoveTestData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            assertNotNull(_buriedMoveTestData);
            final String burriedOrigin = _origStackString + "1";
            final String burriedTzPos = "010422.1";

            _buriedMoveTestData.setUnitId(_bottomCntrId);
            // The buried move reuses data set 1's block, transfer zone block and fetch che. This
            // keeps both units in the same stack and served by the same crane.
            _buriedMoveTestData.setOriginAscBlockName(_twinLoadJobTestData.getOrigin1AscBlockName());
            _buriedMoveTestData.setOriginAscBlockTzName(_twinLoadJobTestData.getOrigin1AscBlockTzName());
            _buriedMoveTestData.setOrigin(burriedOrigin); // tier 1 ground level
            _buriedMoveTestData.setOriginTzPosition(burriedTzPos);
            _buriedMoveTestData.setFetchCheName(_twinLoadJobTestData.getFetchChe1Name());

            startHibernateWithAscUser();
            try {
                // Both purges run before either data set is initialised, and all yard and che
                // setup runs before any unit setup. This keeps a purge or yard init from running
                // after the other data set's units already exist.
                _twinLoadJobTestData.purgeMovesAndHistory();
                _buriedMoveTestData.purgeMovesAndHistory();

                _buriedMoveTestData.initYardAndChes();
                _twinLoadJobTestData.initYardAndChes();

                _twinLoadJobTestData.initUnits();
                _buriedMoveTestData.initUnits();

                // Gkeys are stored by tier. The tests read tier 2 as the top wi and tier 1 as the
                // bottom wi.
                addWiGkey(_twinLoadJobTestData.getCarryWi1Gkey(), 2);
                addWiGkey(_buriedMoveTestData.getCarryWiGkey(), 1);

            } finally {
                endHibernate();

            }
        }

        // adds one more vessel load move in the same stack at the given tier
        protected void addExtraMove(String inUnitId, int inTier, String inTzLoc ) throws  Exception{
            final BasicVesselLoadJobTestData newMoveTestData= BasicVesselLoadJobTestData.getVesselLoadJobTestData();
            assertNotNull(newMoveTestData);
            final String newMoveOrig = _origStackString + Integer.toString(inTier);
            // The TZ location gets the block prefix "01". For example, "0423.1" becomes
            // "010423.1".
            final String newMoveTzPos = "01" + inTzLoc;

            newMoveTestData.setUnitId(inUnitId);
            newMoveTestData.setOriginAscBlockName(_twinLoadJobTestData.getOrigin1AscBlockName());
            newMoveTestData.setOriginAscBlockTzName(_twinLoadJobTestData.getOrigin1AscBlockTzName());
            newMoveTestData.setOrigin(newMoveOrig);
            newMoveTestData.setOriginTzPosition(newMoveTzPos);
            newMoveTestData.setFetchCheName(_twinLoadJobTestData.getFetchChe1Name());
            newMoveTestData.setPutCheGkey(_twinLoadJobTestData.getPutChe1Gkey());
            newMoveTestData.setFetchCheGkey(_twinLoadJobTestData.getFetchChe1Gkey());

            startHibernateWithAscUser();
            try {
                newMoveTestData.initUnits();
                addWiGkey(newMoveTestData.getCarryWiGkey(), inTier);
            } finally {
                endHibernate();

            }
        }

    }

    public void testMultipleVesselLoadsSameStackWithDiffBlockTwin30Min() throws Exception {

        CoveredMoveData moveData = new CoveredMoveData();
        moveData.setupAscInitiatedCoveredByTwinnedInitiatedMove();

        Serializable blockGkey = null;

        startHibernateWithAscUser();
        try {
            // Must change the EMTs so that our time windows for ASC-initiated moves identify both moves


            Calendar calendar = Calendar.getInstance();
            // Calendar.add is cumulative. The top wi gets now + 30 minutes and the bottom wi gets
            // now + 30 − 30 = now. With the 1200-second frame the top move is outside the window.
            // The expected result is 2 ASC moves, one of them a rehandle.
            calendar.add(Calendar.MINUTE, 30);
            WorkInstruction topWi = WorkInstruction.hydrate(moveData.getWiGkey(2));
            topWi.setEstimatedMoveTime(calendar.getTime());

            calendar.add(Calendar.MINUTE, -30);
            WorkInstruction bottomWi = WorkInstruction.hydrate(moveData.getWiGkey(1));
            bottomWi.setEstimatedMoveTime(calendar.getTime());

            LOGGER.debug("Top WI EMT: " + topWi.getWiEstimatedMoveTime());
            LOGGER.debug("Bottom WI EMT: " + bottomWi.getWiEstimatedMoveTime());

            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), moveData._block1Id + "ASC");

            blockGkey = block.getAbnGkey();

        } finally {
            endHibernate();
        }

        rebuildLivePositionableCacheForYard();

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        final IAscModel model = results.getResultsModel();

        // run cidfw to get the filewatcher to run the schedulers
        assertTrue("Should have scheduled something", results.isSchedulingRequired());
        // the two lines below assumes the initiated move came from a different block, see ASC model in excel doc
        final IAscMove moveTop = model.findFirstMoveForUnit(moveData._topCntrId);
        // getMovePurpose is called on the result of findFirstMoveForUnit. If the top unit got no
        // move, this line throws a NullPointerException, so it also acts as a check that the top
        // unit was scheduled.
        LOGGER.debug("Top tier container move type: " + moveTop.getMovePurpose().getName());

        // assert that two ASC moves exist in the DB
        assertAscMoveCountInDatabase(2, blockGkey);

        // Verify rehandle occurred
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    }

    public void testMultipleVesselLoadsSameStackWithDiffBlockTwin15Min() throws Exception {

        CoveredMoveData moveData = new CoveredMoveData();
        moveData.setupAscInitiatedCoveredByTwinnedInitiatedMove();

        Serializable blockGkey = null;

        startHibernateWithAscUser();
        try {
            // Must change the EMTs so that our time windows for ASC-initiated moves identify both moves


            Calendar calendar = Calendar.getInstance();
            // Cumulative offsets: the top wi is at now + 20 minutes and the bottom at now + 20 −
            // 15 = now + 5 minutes. The expected result is 3 ASC moves with one rehandle, compared
            // with 2 moves in the 30-minute case.
            calendar.add(Calendar.MINUTE, 20);
            WorkInstruction topWi = WorkInstruction.hydrate(moveData.getWiGkey(2));
            topWi.setEstimatedMoveTime(calendar.getTime());

            calendar.add(Calendar.MINUTE, -15);
            WorkInstruction bottomWi = WorkInstruction.hydrate(moveData.getWiGkey(1));
            bottomWi.setEstimatedMoveTime(calendar.getTime());

            LOGGER.debug("Top WI EMT: " + topWi.getWiEstimatedMoveTime());
            LOGGER.debug("Bottom WI EMT: " + bottomWi.getWiEstimatedMoveTime());

            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), moveData._block1Id + "ASC");

            blockGkey = block.getAbnGkey();

        } finally {
            endHibernate();
        }

        rebuildLivePositionableCacheForYard();

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        final IAscModel model = results.getResultsModel();

        // run cidfw to get the filewatcher to run the schedulers
        assertTrue("Should have scheduled something", results.isSchedulingRequired());
        // the two lines below assumes the initiated move came from a different block, see ASC model in excel doc
        final IAscMove moveTop = model.findFirstMoveForUnit(moveData._topCntrId);
        LOGGER.debug("Top tier container move type: " + moveTop.getMovePurpose().getName());

        // assert that three ASC moves exist in the DB
        assertAscMoveCountInDatabase(3, blockGkey);

        // Verify rehandle occurred
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    }

    public void testMultipleVesselLoadsSameStackWithDiffBlockTwin2Min() throws Exception {

        CoveredMoveData moveData = new CoveredMoveData();
        moveData.setupAscInitiatedCoveredByTwinnedInitiatedMove();

        Serializable blockGkey = null;

        startHibernateWithAscUser();
        try {
            // Must change the EMTs so that our time windows for ASC-initiated moves identify both moves


            Calendar calendar = Calendar.getInstance();
            // Cumulative offsets: the top wi is at now + 3 minutes and the bottom at now + 3 − 2 =
            // now + 1 minute. Both are well inside the 1200-second frame. The expected result is 3
            // ASC moves, one of them a rehandle.
            calendar.add(Calendar.MINUTE, 3);
            WorkInstruction topWi = WorkInstruction.hydrate(moveData.getWiGkey(2));
            topWi.setEstimatedMoveTime(calendar.getTime());

            calendar.add(Calendar.MINUTE, -2);
            WorkInstruction bottomWi = WorkInstruction.hydrate(moveData.getWiGkey(1));
            bottomWi.setEstimatedMoveTime(calendar.getTime());

            LOGGER.debug("Top WI EMT: " + topWi.getWiEstimatedMoveTime());
            LOGGER.debug("Bottom WI EMT: " + bottomWi.getWiEstimatedMoveTime());

            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), moveData._block1Id + "ASC");

            blockGkey = block.getAbnGkey();

        } finally {
            endHibernate();
        }

        rebuildLivePositionableCacheForYard();

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        final IAscModel model = results.getResultsModel();

        // run cidfw to get the filewatcher to run the schedulers
        assertTrue("Should have scheduled something", results.isSchedulingRequired());
        // the two lines below assumes the initiated move came from a different block, see ASC model in excel doc
        final IAscMove moveTop = model.findFirstMoveForUnit(moveData._topCntrId);
        LOGGER.debug("Top tier container move type: " + moveTop.getMovePurpose().getName());

        // assert that three ASC moves exist in the DB
        assertAscMoveCountInDatabase(3, blockGkey);

        // Verify rehandle occurred
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    }

    public void testMultipleVesselLoadsSameStackWithDiffBlockTwin() throws Exception {

        CoveredMoveData moveData = new CoveredMoveData();
        moveData.setupAscInitiatedCoveredByTwinnedInitiatedMove();

        Serializable blockGkey = null;

        startHibernateWithAscUser();
        try {
            // Unlike the timed variants, the EMTs come straight from the test data and are only
            // logged. This is the only case in the group that expects no rehandle and just 2 ASC
            // moves.
            WorkInstruction topWi = WorkInstruction.hydrate(moveData.getWiGkey(2));
            WorkInstruction bottomWi = WorkInstruction.hydrate(moveData.getWiGkey(1));

            LOGGER.debug("Top WI EMT: " + topWi.getWiEstimatedMoveTime());
            LOGGER.debug("Bottom WI EMT: " + bottomWi.getWiEstimatedMoveTime());

            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), moveData._block1Id + "ASC");

            blockGkey = block.getAbnGkey();

        } finally {
            endHibernate();
        }

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        final IAscModel model = results.getResultsModel();

        // run cidfw to get the filewatcher to run the schedulers
        assertTrue("Should have scheduled something", results.isSchedulingRequired());
        // the two lines below assumes the initiated move came from a different block, see ASC model in excel doc
        final IAscMove moveTop = model.findFirstMoveForUnit(moveData._topCntrId);
        LOGGER.debug("Top tier container move type: " + moveTop.getMovePurpose().getName());

        // We should only need two moves because we have flagged our Asc initated move
        assertAscMoveCountInDatabase(2, blockGkey);

        // When flagged as Asc initiated move, there should be no re-handles here.
        assertAscMoveCountInDatabase(0, WaMovePurposeEnum.REHANDLE, blockGkey);
    }

    /**
     * Test utilizing underlying model developed for twin loads:
     * adding a third move for third tier
     * working through interesting combinations of timing holds
     * @throws Exception
     */
    public void testMultipleVesselLoadsThreeInSameStackDiffEmt() throws Exception{

        CoveredMoveData moveData = new CoveredMoveData();

        moveData.setupAscInitiatedCoveredByTwinnedInitiatedMove();
        // Add extra move on tier 3
        moveData.addExtraMove("TEST0000030", 3, "0423.1");

        Serializable blockGkey = null;
        startHibernateWithAscUser();
        try {

            // Cumulative offsets: tier 3 is at now + 2 minutes, tier 2 at now + 6, and tier 1 at
            // now + 4. The middle unit is therefore due last, after the tier 1 unit beneath it.
            // The expected result is 4 ASC moves with exactly one rehandle.
            Calendar calendar = Calendar.getInstance();

            WorkInstruction wi3 = WorkInstruction.hydrate(moveData.getWiGkey(3));
            calendar.add(Calendar.MINUTE, 2);
            wi3.setEstimatedMoveTime(calendar.getTime());
            LOGGER.debug("Top WI EMT: " + wi3.getWiEstimatedMoveTime());


            WorkInstruction wi2 = WorkInstruction.hydrate(moveData.getWiGkey(2));
            calendar.add(Calendar.MINUTE, 4);
            wi2.setEstimatedMoveTime(calendar.getTime());
            LOGGER.debug("2nd WI EMT: " + wi2.getWiEstimatedMoveTime());

            WorkInstruction wi1 = WorkInstruction.hydrate(moveData.getWiGkey(1));
            calendar.add(Calendar.MINUTE, -2);
            wi1.setEstimatedMoveTime(calendar.getTime());
            LOGGER.debug("Bottom WI EMT: " + wi1.getWiEstimatedMoveTime());


            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), moveData._block1Id + "ASC");

            blockGkey = block.getAbnGkey();

        } finally {
            endHibernate();
        }

        rebuildLivePositionableCacheForYard();

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        final IAscModel model = results.getResultsModel();

        assertTrue("Should have scheduled something", results.isSchedulingRequired());
        // the two lines below assumes the initiated move came from a different block, see ASC model in excel doc
        final IAscMove moveTop = model.findFirstMoveForUnit(moveData._topCntrId);
        LOGGER.debug("Middle tier container move type: " + moveTop.getMovePurpose().getName());

        // There should be four ASC moves
        assertAscMoveCountInDatabase(4, blockGkey);

        // There should be one rehandle
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
    }

    /**
     * Checks the number of scheduled moves against the configured maximum opportunistic move count
     *
     * @throws Exception
     */
    public void testMaximumMoveCount() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleVesselLoad.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final AscTestConfigurationProvider testConfig = getAscidConfigProvider();
        // This uses the same sheet as testSingleVesselLoad, which produces 4 ASC moves with 1
        // initiated. A cap of 3 gives 3 moves and no initiated move, and a cap of 4 gives 4 moves
        // with 1 initiated. By these numbers the cap limits the total moves for the block, and the
        // initiated move is the one that needs the fourth slot.
        testConfig.setMaximumOpportunisticMoveCount(3);

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, testConfig);
        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // assert that ZERO moves are initiated
        assertInitiatedMoveCount(0, results.getResultsModel(), blockGkey);

        // assert that three moves exist in the DB
        assertAscMoveCountInDatabase(3, blockGkey);

        // now allow four moves
        final AscTestConfigurationProvider testConfig1 = getAscidConfigProvider();
        // The second run starts from a fresh 20-minute provider and writes to the same block, so
        // the database counts reflect this run.
        testConfig1.setMaximumOpportunisticMoveCount(4);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results2 = runAscidScheduler(blockGkey, testConfig1);
        // simply assert that scheduler runs successfully and schedules moves
        results2.assertSuccess();

        // assert that ONE move is initiated
        assertInitiatedMoveCount(1, results2.getResultsModel(), blockGkey);

        // assert that four moves exist in the DB
        assertAscMoveCountInDatabase(4, blockGkey);
    }

    /**
     * In continuation of testMaximumMoveCount, with multiple moves.
     * @throws Exception
     */
    public void testMaximumMoveCountWithMultipleMoves() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testMultipleVesselLoads.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final AscTestConfigurationProvider testConfig = getAscidConfigProvider();
        // On the 8-move sheet, a cap of 5 leaves 5 moves, of which 2 are initiated. The two named
        // units must be among the moves kept.
        testConfig.setMaximumOpportunisticMoveCount(5);

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, testConfig);
        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // assert that two moves are initiated
        assertInitiatedMoveCount(2, results.getResultsModel(), blockGkey);

        // assert that five moves exist in the DB
        assertAscMoveCountInDatabase(5, blockGkey);
        final IAscModel resultsModel = results.getResultsModel();
        assertNotNull("should have included move for unit 01XY122987", resultsModel.findFirstMoveForUnit("01XY122987"));
        assertNotNull("should have included move for unit 01XY000007", resultsModel.findFirstMoveForUnit("01XY000007"));
    }

    /**
     * Test that a move with an emt >30 mins from the scheduler should not be included in the ASC snapshot.
     *
     * @throws Exception
     */
    public void testInitiatedMoveTimeWindow() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        // 30 minutes is 1800 seconds, beyond the default 1200-second frame, so the first run must
        // schedule nothing. The second run widens the frame to 35 minutes (2100 s), which takes in
        // this EMT and yields exactly one initiated move.
        final Date thirtyMinutesFromNow = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30));
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath, thirtyMinutesFromNow, true);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();

        // assert that no moves are scheduled
        assertFalse("no moves should be scheduled", results.isSchedulingRequired());

        // now make the window larger: expect an initiated move now
        final AscTestConfigurationProvider testConfig = getAscidConfigProvider();
        testConfig.setOpportunisticTimeFrame((int) TimeUnit.MINUTES.toSeconds(35));

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey, testConfig);
        results2.assertSuccess();

        // assert that ONE move is initiated
        assertInitiatedMoveCount(1, results2.getResultsModel(), blockGkey);
    }

    /**
     * Test that a move identified as an ASC move by the first scheduler run is deleted once it becomes stale.
     *
     * @throws Exception
     */
    public void testDeleteStaleMove() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // first run: normal config
        IAscModel model1 = runAscidScheduler(blockGkey).getResultsModel();
        // assert that ONE move is initiated
        assertInitiatedMoveCount(1, model1, blockGkey);

        // second run: change configuration such that the time frame becomes short: the read in move becomes stale
        final AscTestConfigurationProvider testConfig = getAscidConfigProvider();
        // Dropping the frame from 1200 to 10 seconds makes the move found by the first run fall
        // outside the window. The second run must remove it, leaving zero initiated moves both in
        // the model and in the database for this block.
        testConfig.setOpportunisticTimeFrame(10); // only 10 seconds

        // run cidfw to get the filewatcher to run the schedulers
        IAscModel model2 = runAscidScheduler(blockGkey, testConfig).getResultsModel();
        // verify that no moves are initiated now
        assertInitiatedMoveCount(0, model2, blockGkey);
        // we've tested that the move is deleted

        // we don't test that the move is rescheduled: this scheduler invocation
        // is async so rescheduling happens on subsequent runs
    }

    /**
     * Tests that repeated reads from the database produce the same model.
     *
     * @throws Exception
     */
    public void testRepeatedReads() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testMultipleVesselLoads.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // repeated reads from the database should be the same

        final IAscModel modelOne = readAscidModelFromDatabase(blockGkey);
        final IAscModel modelTwo = readAscidModelFromDatabase(blockGkey);

        final AscModelCompareAssertions asserter = new AscModelCompareAssertions(modelOne, modelTwo);
        asserter.doAssert();
    }

    /**
     * Initiated move detection for a vessel move in a model without racks.
     *
     * @throws Exception
     */
    public void testVesselMoveNoRacks() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testVesselMoveNoRacks.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        IAscModel model = runAscidScheduler(blockGkey).getResultsModel();

        // assert that ONE move is initiated
        assertInitiatedMoveCount(1, model, blockGkey);
    }

    public void testEarliestMoveDispatched() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testEarliestMoveDispatched.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            ControlTestUtils.layoutYardWithParallelBuffers();
        } finally {
            endHibernate();
        }

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and schedules moves
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        assertInitiatedMoveCount(5, resultsModel, blockGkey);

        // dispatcher run to verify that lowest ETT move is dispatched first
        runCheDispatcher();
        final IAscMove moveToDispatch = resultsModel.findFirstMoveForUnit("01XY122987");
        assertWaStatusForAscMove(moveToDispatch.getMoveGkey(), WaStatusEnum.UNKNOWN);
    }

    public void testTransferTimesProperlySet() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testEarliestMoveDispatched.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        final List<IAscMove> sortedMoves = Lists.newArrayList(dbModel.getMoves());
        Collections.sort(sortedMoves, new Comparator<IAscMove>() {
            @Override
            public int compare(final IAscMove inMove1, final IAscMove inMove2) {
                // The comparator throws a NullPointerException if any move has no transport
                // interchange time.
                return inMove1.getTransportInterchangeTime().compareTo(inMove2.getTransportInterchangeTime());
            }
        });
        // The count is checked before the loop. With more than 5 moves in the sheet, get(i) would
        // throw.
        assertEquals("unexpected number of moves", 5, sortedMoves.size());

        int i = 0;
        // The sheet's move order must already be chronological by transfer time, because each
        // sheet move is matched against the sorted database move at the same position.
        for (final IAscMove move : excelModel.getMoves()) {
            final IAscMove otherMove = sortedMoves.get(i++);
            assertEquals("transfer times should be in the same chronological order", move.getUnit().getUnitId(), otherMove.getUnit().getUnitId());
        }
    }

    // no ASC moves here - just checks that negative transfer times are not returned for any opportunistic moves
    public void testInitiatedMovesWhenNoActiveAgvs() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testInitiatedMovesWhenNoActiveAgvs.xlsx";
        final IAscModel model = AscTestUtils.readImminentDispatchModel(filepath);
        writeModelToDatabase(model);

        // This runs in its own session before the fetch-time session, so the AGVs are already
        // obsolete when the fetch time is computed.
        obsoleteAllChes();

        // the fetch time must still be computed when no active AGVs are found
        startHibernateWithAscUser();
        try {
            final IAscMove move = model.findFirstMoveForUnit("01XY122987");
            final Long wiGkey = (Long) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
            final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);

            final Date wiEmt = wi.getWiEstimatedMoveTime();
            final Date fetchTime = new AscSchedulerAgvUtil().getAgvPlannedFetchTime(wi, wiEmt);
            assertNotNull("null fetch time", fetchTime);
            // With no active AGV left, the fetch time must still be computed. It must be non-null
            // and strictly earlier than the wi EMT. An equal time fails.
            assertTrue("fetch time should be before wiEmt", fetchTime.before(wiEmt));
        } finally {
            endHibernate();
        }
    }

    public void testAscInitiatedConvertedToRehandle() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testAscInitiatedConvertedToRehandle.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final IAscModel model = runAscidScheduler(blockGkey).getResultsModel();
        assertInitiatedMoveCount(0, model, blockGkey);

        // The move from the sheet becomes a rehandle instead of an initiated move.
        final int rehandleCount = countMoves(model, WaMovePurposeEnum.REHANDLE);
        assertTrue("Should be one rehandle", 1 == rehandleCount);

        // one for the ASC-initiated move, one for the rehandle
        assertAscMoveCountInDatabase(2, blockGkey);
    }

    /**
     * Test for deck plan when direct transfer is false.
     *
     * @throws Exception
     */
    public void testDeckingForVesselTwinLoadFromDifferentBlock() throws Exception {
        final BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        assertNotNull(testData);

        // Stowage block - south side
        final String fetchCheName2 = "ASC03";
        final String ascStowageBlockName2 = "03ASC";
        final String ascWstzBlockName2 = "03WS";
        final String ascWstzSlot2 = "030421.1";
        // Origin 2 is in block 03, so the twin partner comes from a different block than origin 1.
        final String origin2 =  "030133.1";

        testData.setFetchChe2Name(fetchCheName2);
        testData.setOrigin2(origin2);
        testData.setOrigin2AscBlockName(ascStowageBlockName2);
        testData.setOrigin2AscBlockTzName(ascWstzBlockName2);
        testData.setOrigin2TzPosition(ascWstzSlot2);

        Serializable blockGkey = null;
        LOGGER.debug("Instantiate the data - the TZ will be direct transfer");
        startHibernateWithAscUser();
        try {
            testData.purgeMovesAndHistory();
            testData.initYardAndChes();
            testData.initUnits();
            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin1AscBlockName());
            blockGkey = block.getAbnGkey();
        } finally {
            endHibernate();
        }

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // The first run uses the transfer zone as direct transfer. The second run, after the TZ
        // stacks become racks, must still schedule a move.
        assertTrue("Should have scheduled a move", results.isSchedulingRequired());

        LOGGER.debug("Update the TZ stacks to be racks - decker will require direct transfer slot, so will FTD");
        startHibernateWithAscUser();
        try {
            LOGGER.trace("all transfer points will be racks for " + testData.getOrigin1AscBlockTzName());
            final StackBlock tzBlock = AscTestUtils.findBlockByName(testData.getOrigin1AscBlockTzName());
            ControlTestUtils.updateTzBlockRackStatus(tzBlock, true);
        } finally {
            endHibernate();
        }
        // run again
        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
        assertTrue("Should have scheduled a move", results2.isSchedulingRequired());
    }

    /**
     * Test for deck plan when direct transfer is false.
     *
     * @throws Exception
     */
    public void testDeckingForVesselTwinLoadFromSameBlock() throws Exception {
        final BasicVesselTwinLoadJobTestData testData = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();
        assertNotNull(testData);

        Serializable blockGkey = null;
        LOGGER.debug("Instantiate the data - the TZ will be direct transfer");
        startHibernateWithAscUser();
        try {
            testData.purgeMovesAndHistory();
            testData.initYardAndChes();
            testData.initUnits();
            // No origin 2 override here, so both twins come from the default test data.
            final StackBlock block = StackBlock.findOrCreateStackBlock(YardBinModel.getContextYardBinModel(), testData.getOrigin1AscBlockName());
            blockGkey = block.getAbnGkey();
        } finally {
            endHibernate();
        }

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        assertTrue("Should have scheduled something", results.isSchedulingRequired());

        LOGGER.debug("Update the TZ stacks to be racks - decker will still NOT require direct transfer slot");
        startHibernateWithAscUser();
        try {
            LOGGER.trace("all transfer points will be racks for " + testData.getOrigin1AscBlockTzName());
            final StackBlock tzBlock = AscTestUtils.findBlockByName(testData.getOrigin1AscBlockTzName());
            ControlTestUtils.updateTzBlockRackStatus(tzBlock, true);
        } finally {
            endHibernate();
        }
        // run again
        AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
        assertTrue("Should have scheduled something", results2.isSchedulingRequired());
    }

    public void testSplitWiWithoutDispatchedAgv() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSplitWiWithoutDispatchAgv.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        Long wiGkey;
        startHibernateWithAscUser();
        try {
            final List<AscMove> ascMoveList = getAscMoveManager().findMoves(blockGkey);
            assertTrue("The asc move list should only contain one entry [reported size=" + ascMoveList.size() + "]", ascMoveList.size() == 1);

            final AscMove ascMove = ascMoveList.get(0);
            final WorkInstruction ascWi = ascMove.getAscmoveWorkInstruction();
            assertNotNull("The asc move should have an associated work instruction", ascWi);
            final WorkInstruction agvWi = ascWi.getNextWorkInstruction();
            assertNotNull("There must exist an next work instruction for the asc work instruction", agvWi);
            // Held outside the session so the second session can rehydrate the wi and unsuspend
            // it.
            wiGkey = agvWi.getWiGkey();
            // Setting EMT to that of the ASC ensures sort order does not change when WiWuccSeq() is called.
            // we remove some randomness from the test.
            agvWi.setEstimatedMoveTime(ascWi.getWiEstimatedMoveTime()); // hmmm should not have to resort to this
            // test sets up a scenario where the AGV work assignment is cancelled and AGV WI suspended
            final WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("cannot find agv wa", agvWa);
            _agvTasks.processAhtCancelAccepted(agvWa, "setting up a test", new Date());
        } finally {
            endHibernate();
        }
        // bottom tier container has something TT can connect to so an initiated move will be found
        final IAscModel model = runAscidScheduler(blockGkey).getResultsModel();
        // The first run sees the AGV wi suspended and the second sees it unsuspended. The count
        // must stay at 1 both times, not grow to 2.
        assertInitiatedMoveCount(1, model, blockGkey);

        // we now unsuspend the wi and the scheduler should pick up on that
        startHibernateWithAscUser();
        try {
            final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            wi.updateWiSuspendState(WiSuspendStateEnum.NONE);

        } finally {
            endHibernate();
        }
        final IAscModel model2 = runAscidScheduler(blockGkey).getResultsModel();
        assertInitiatedMoveCount(1, model2, blockGkey);
    }

    // the related AGV wa is in PENDING_DISPATCH state
    public void testRelatedAgvWaPendingDispatch() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSplitWiWithoutDispatchAgv.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        Serializable agvWiGkey;
        startHibernateWithAscUser();
        try {
            final List<AscMove> ascMoveList = getAscMoveManager().findMoves(blockGkey);
            assertEquals("unexpected number of asc moves", 1, ascMoveList.size());

            final AscMove ascMove = ascMoveList.get(0);
            assertNotNull("cannot locate ascWi", ascMove.getAscmoveWorkInstruction());

            // The move must not be initiated before the scheduler runs, so an initiated flag
            // afterwards comes from this run.
            assertFalse("ascMove should not be marked initiated", ascMove.isInitiated());

            final WorkInstruction agvWi = ascMove.getAscmoveWorkInstruction().getNextWorkInstruction();
            assertNotNull("cannot locate agvWi", agvWi);

            // Setting EMT to that of the ASC ensures sort order does not change when WiWuccSeq() is called.
            // we remove some randomness from the test.
            agvWi.setEstimatedMoveTime(ascMove.getAscmoveWorkInstruction().getWiEstimatedMoveTime()); // hmmm should not have to resort to this

            // to have a PENDING DISPATCH AGV, marking ECSTATDISP = NO is a way to remove ambiguity
            agvWi.updateWiEcStateItvDispatch(false);

            agvWiGkey = agvWi.getWiGkey();
            final WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("cannot locate agvWa", agvWa);
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.PENDING_DISPATCH);
        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        try {
            // A fresh session reads the pending-dispatch wa after the first session ended. The
            // finder must see it as active before the scheduler runs.
            WorkInstruction agvWi = WorkInstruction.hydrate(agvWiGkey);
            // verify the pending dispatch wa is found as active
            WorkAssignment agvWa = getControlFinder().findActiveItvWorkAssignment(agvWi);
            assertNotNull("controlFinder.findActiveItvWorkAssignment should find the wa", agvWa);

        } finally {
            endHibernate();
        }

        final IAscModel model = runAscidScheduler(blockGkey).getResultsModel();
        assertInitiatedMoveCount(1, model, blockGkey);
    }

    public void testRelatedAgvWaAbortedInbound() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testRelatedAgvWaAbortedInbound.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            final List<AscMove> ascMoveList = getAscMoveManager().findMoves(blockGkey);
            assertEquals("unexpected number of asc moves", 1, ascMoveList.size());

            final AscMove ascMove = ascMoveList.get(0);
            assertNotNull("cannot locate ascWi", ascMove.getAscmoveWorkInstruction());

            assertFalse("ascMove should not be marked initiated", ascMove.isInitiated());

            // For the inbound case the AGV wi precedes the ASC wi. The outbound and interstack
            // cases use the next wi instead.
            final WorkInstruction agvWi = ascMove.getAscmoveWorkInstruction().getPreviousWorkInstruction();
            assertNotNull("cannot locate agvWi", agvWi);
            final WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("cannot locate agvWa", agvWa);

            // set this to movable
            final UnitFacilityVisit ufv = agvWi.getWiUfv();
            LocPosition locPosition = LocPosition.createYardPosition(
                    ContextHelper.getThreadYard(),
                    "GE0011.1",
                    "", // empty slot name as needed by LocPosition.createYardPosition(..)
                    ufv.getBasicLength(),
                    true);
            ufv.correctPosition(locPosition, false);

            // test sets up a scenario where the AGV work assignment is aborted & the AGV Wi not suspended
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            // Tell yard ops to use this AGV for a rehandle = unsuspending that Wi
            agvWi.updateWiSuspendState(WiSuspendStateEnum.NONE);

            // link the aborted AGV wa to the ASC wi
            ascMove.getAscmoveWorkInstruction().updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // no exceptions
        results.assertSuccess();

        final IAscModel resultsModel = results.getResultsModel();
        // the scheduler should not plan any move
        assertNull("ASC Scheduler should not plan any move", resultsModel);
    }

    public void testAbortedAgvWiReachedInboundTPGetScheduled() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testRelatedAgvWaAbortedInbound.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            final List<AscMove> ascMoveList = getAscMoveManager().findMoves(blockGkey);
            assertEquals("unexpected number of asc moves", 1, ascMoveList.size());

            final AscMove ascMove = ascMoveList.get(0);
            assertNotNull("cannot locate ascWi", ascMove.getAscmoveWorkInstruction());

            assertFalse("ascMove should not be marked initiated", ascMove.isInitiated());

            final WorkInstruction agvWi = ascMove.getAscmoveWorkInstruction().getPreviousWorkInstruction();
            assertNotNull("cannot locate agvWi", agvWi);
            final WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("cannot locate agvWa", agvWa);

            // test sets up a scenario where the AGV work assignment is aborted & the AGV Wi for fetching not suspended
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            // Tell yard ops to use this AGV for a rehandle = unsuspending that Wi
            agvWi.updateWiSuspendState(WiSuspendStateEnum.NONE);

            // move the unit to the position of the AGV wi
            final UnitFacilityVisit ufv = agvWi.getWiUfv();
            // The unit is placed at the AGV wi position. This is what separates this test from the
            // aborted-inbound test, where the unit goes to GE0011.1 and nothing is planned.
            ufv.updateLastKnownPositionForCargo(agvWi.getWiPosition());

            ascMove.getAscmoveWorkInstruction().updateWiItvWorkAssignment(agvWa);
            _hibernateApi.flush();
        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // no exceptions
        results.assertSuccess();

        final IAscModel resultsModel = results.getResultsModel();
        // the scheduler should plan the move
        assertNotNull("ASC Scheduler should planned the move", resultsModel);
    }

    public void testRelatedAgvWaAbortedInterstack() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testRelatedAgvWaAbortedInterstack.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // interstack move to 02XY - delete any existing asc schedule
        final String filepath02 = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        final IAscModel model02 = AscTestUtils.readImminentDispatchModel(filepath02);
        // Block 02 is written with every move removed, so it has no ASC schedule for the
        // interstack destination.
        AscSnapshotTestUtils.deleteAllMoves(model02);
        writeModelToDatabase(model02);

        startHibernateWithAscUser();
        try {
            final List<AscMove> ascMoveList = getAscMoveManager().findMoves(blockGkey);
            assertEquals("unexpected number of asc moves", 1, ascMoveList.size());

            final AscMove ascMove = ascMoveList.get(0);
            assertNotNull("cannot locate ascWi", ascMove.getAscmoveWorkInstruction());

            assertFalse("ascMove should not be marked initiated", ascMove.isInitiated());

            final WorkInstruction agvWi = ascMove.getAscmoveWorkInstruction().getNextWorkInstruction();
            assertNotNull("cannot locate agvWi", agvWi);
            // move the AGV wi destination to another block
            final LocPosition position = LocPosition.createYardPosition(ascMove.getAscmoveWorkInstruction().getWiUyv().getUyvYard(),
                    "M20041.1", null, ascMove.getAscmoveWorkInstruction().getWiUyv().getUyvUfv().getBasicLength(), true);
            agvWi.updateWiPosition(position);

            final WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("cannot locate agvWa", agvWa);

            // test sets up a scenario where the AGV work assignment is aborted & the AGV Wi for fetching not suspended
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            // Tell yard ops to use this AGV for a rehandle = unsuspending that Wi
            agvWi.updateWiSuspendState(WiSuspendStateEnum.NONE);

            // link the aborted AGV wa to the ASC wi
            ascMove.getAscmoveWorkInstruction().updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // no exceptions
        results.assertSuccess();

        final IAscModel resultsModel = results.getResultsModel();
        // the scheduler should not plan any move
        assertNull("ASC Scheduler should not plan any move", resultsModel);
    }

    public void testRelatedAgvWaAbortedOutbound() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testRelatedAgvWaAbortedOutbound.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateWithAscUser();
        try {
            final List<AscMove> ascMoveList = getAscMoveManager().findMoves(blockGkey);
            assertEquals("unexpected number of asc moves", 1, ascMoveList.size());

            final AscMove ascMove = ascMoveList.get(0);
            assertNotNull("cannot locate ascWi", ascMove.getAscmoveWorkInstruction());

            assertFalse("ascMove should not be marked initiated", ascMove.isInitiated());

            final WorkInstruction agvWi = ascMove.getAscmoveWorkInstruction().getNextWorkInstruction();
            assertNotNull("cannot locate agvWi", agvWi);

            // Setting EMT to that of the ASC ensures sort order does not change when WiWuccSeq() is called.
            // we remove some randomness from the test.
            agvWi.setEstimatedMoveTime(ascMove.getAscmoveWorkInstruction().getWiEstimatedMoveTime()); // hmmm should not have to resort to this

            final WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
            assertNotNull("cannot locate agvWa", agvWa);

            // test sets up a scenario where the AGV work assignment is aborted & the AGV Wi for moving not suspended
            agvWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            // Tell yard ops to use this AGV for a rehandle = unsuspending that Wi
            agvWi.updateWiSuspendState(WiSuspendStateEnum.NONE);

            // link the aborted AGV wa to the ASC wi
            ascMove.getAscmoveWorkInstruction().updateWiItvWorkAssignment(agvWa);

        } finally {
            endHibernate();
        }

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        // no exceptions
        results.assertSuccess();
        final IAscModel resultsModel = results.getResultsModel();
        // Exactly one move must come back, and it must be initiated even though its AGV wa was
        // aborted.
        assertEquals("Unexpected number of moves", 1, resultsModel.getMoves().size());
        final IAscMove move = resultsModel.getMoves().iterator().next();
        assertTrue("Move is not initiated", move.isAscInitiatedMove());
    }

    public void testAgvIsDispatchedBeforeAscInitiatedMove() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscidInitiatedMovesSaTestSuite.testAgvIsDispatchedBeforeAscInitiatedMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();


        final IAscModel resultsModel = results.getResultsModel();

        final Serializable ascMoveGkey;
        final Serializable ascWaGkey;
        startHibernateWithAscUser();
        try {
            final IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
            assertNotNull("cannot find move for 04XY000001", move);
            ascMoveGkey = move.getMoveGkey();
            final AscMove moveEntity = AscMove.get(ascMoveGkey);
            ascWaGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            // The crane assignment is cleared and the destination stack is temp-blocked. The ASC
            // wi then cannot be dispatched, which leaves the AGV to be dispatched first.
            moveEntity.setAssignedCrane(null, null);

            // prevent the ASC scheduler from dispatching the ASC wi by marking the destination temp blocked
            final YardStack yardStack = YardStack.hydrate(moveEntity.getAscmoveDestYardStackGkey());
            StackStatusUtils.markStackTempBlocked(ContextHelper.getThreadYard(), yardStack, getTestName());
        } finally {
            endHibernate();
        }

        final Serializable agvWiGkey;
        final Serializable agvWaGkey;
        startHibernateWithAscUser();
        try {
            final Che agv = findIdleAht();
            final Serializable agvGkey = agv.getCheGkey();

            final AscMove move = AscMove.hydrate(ascMoveGkey);
            // The key passed to predispatchAgvReceive is the ASC move's work instruction gkey. The
            // same key is hydrated later as agvWi.
            agvWiGkey = move.getAscmoveWorkInstructionGkey();
            final WorkAssignment agvWa = predispatchAgvReceive(agvGkey, agvWiGkey, new Date());
            agvWaGkey = agvWa.getWorkassignmentGkey();
        } finally {
            endHibernate();
        }

        final ISolveStatusEvent cheSolveStatus = runCheDispatcher();
        Map<Serializable, Serializable> disps = getCheToWaDispatchMap(cheSolveStatus);
        // The first dispatcher run must dispatch the predispatched AGV wa while the ASC side is
        // still held back.
        assertTrue("work assignment should be dispatched " + agvWaGkey, disps.containsValue(agvWaGkey));

        startHibernateWithAscUser();
        try {
            final IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");

            final AscMove moveEntity = AscMove.get(ascMoveGkey);
            // The assigned crane is restored from the results model. The worker gkey must be a
            // Long or the cast fails.
            moveEntity.setAssignedCrane((Long) move.getAssignedWorker().getGkey(), 1L);
            moveEntity.setAscmoveStartTime(new Date()); // just so it is set
            // The later call wins, so the effective start time is 1000 ms after now.
            moveEntity.setAscmoveStartTime(new Date(System.currentTimeMillis() + 1000L));

            // the ASC move destination should not yet match the origin of the AGV wi
            final WorkInstruction agvWi = WorkInstruction.hydrate(agvWiGkey);
            final LocPosition fromPos = agvWi.getWiFromPosition();
            // Before the crane is released, the ASC destination must differ from the bin the AGV
            // wi starts from. The final check then shows that the dispatcher aligned them.
            assertFalse("transfer zone locations should not match", moveEntity.getAscmoveDestYardStackGkey().equals(fromPos.getPosBin().getAbnGkey()));

            final WorkAssignment wa = WorkAssignment.hydrate(agvWaGkey);
            getControlManager().registerEcEvent("EXOR", ArgoUtils.timeNow(), wa);
        } finally {
            endHibernate();
        }

        final ISolveStatusEvent cheSolveStatus1 = runCheDispatcher();
        disps = getCheToWaDispatchMap(cheSolveStatus1);
        // After the crane is restored and the EXOR event is registered, the second dispatcher run
        // must dispatch the ASC wa.
        assertTrue("work assignment should be dispatched " + ascWaGkey, disps.containsValue(ascWaGkey));

        // verify transfer zone location assignments
        startHibernateWithAscUser();
        try {
            final WorkInstruction agvWi = WorkInstruction.hydrate(agvWiGkey);
            WorkInstruction ascWi = agvWi.getPreviousWorkInstruction();
            assertNotNull("cannot locate asc work instruction", ascWi);
            // After both dispatches, the AGV wi must start where the ASC wi ends.
            assertEquals("transfer zone locations should match",agvWi.getWiFromPosition(), ascWi.getWiToPosition());
        } finally {
            endHibernate();
        }
    }


    public void testPredispatchedAgv() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscidInitiatedMovesSaTestSuite.testAgvIsDispatchedBeforeAscInitiatedMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final Serializable agvGkey;
        startHibernateWithAscUser();
        try {
            final Che agv = findIdleAht();
            // The AGV is parked at E40011.1 before the first run. The first run must still choose
            // a different TP, and only the predispatch makes the rerun pick E40011.
            final LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E40011.1", null,  EquipBasicLengthEnum.BASIC20, true);
            agv.setCheLastKnownLocPos(position);
            agvGkey = agv.getCheGkey();
        } finally {
            endHibernate();
        }

        // run cidfw to get the filewatcher to run the schedulers
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        Serializable tpKey = null;

        startHibernateWithAscUser();
        final Serializable ascMoveGkey;
        try {
            final IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
            assertNotNull("cannot find move for 04XY000001", move);
            tpKey = move.getEndWaypoint().getBinGkey();
            final YardStack theTP = YardStack.hydrate(tpKey);
            assertFalse(("E40011".equals(theTP.getAbnName())));
            ascMoveGkey = move.getMoveGkey();

        } finally {
            endHibernate();
        }

        startHibernateWithAscUser();
        try {
            final Che agv = Che.hydrate(agvGkey);
            // change position of the agv so that the TP of the mnove is closest to it after the first ascScheduler run
            final LocPosition position = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "E40011.1", null,  EquipBasicLengthEnum.BASIC20, true);
            agv.setCheLastKnownLocPos(position);


            final AscMove move = AscMove.hydrate(ascMoveGkey);
            final Serializable agvWiGkey = move.getAscmoveWorkInstructionGkey();
            predispatchAgvReceive(agvGkey, agvWiGkey, new Date());
        } finally {
            endHibernate();
        }

        // now rerun the AscScheduler
        results = runAscidScheduler(blockGkey);
        resultsModel = results.getResultsModel();

        // now we expect the TP to have changed to an AGV in our vicinity
        startHibernateWithAscUser();
        try {
            final IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
            tpKey = move.getEndWaypoint().getBinGkey();
            final YardStack theTP = YardStack.hydrate(tpKey);
            // After the predispatch, the rerun must move the TP to the stack where the AGV stands.
            assertTrue(("E40011".equals(theTP.getAbnName())));

        } finally {
            endHibernate();
        }
    }

    /**
     * Check if overdischarge unit is first move in ascscheduler
     * @throws Exception
     */
    public void testMultipleInitiatedMovesOverDischarge() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testMultipleInitiatedMovesOverDischarge.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // give the search engine more time
        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // Gives the search engine a longer time limit for this larger model.
        configProvider.setSearchEngineTimeLimit(60);

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();

        // assert that four of the moves of stowage move are inititated
        assertInitiatedMoveCount(4, results.getResultsModel(), blockGkey);

        // assert that five moves exist in the DB
        assertAscMoveCountInDatabase(5, blockGkey);

        // Find the over-discharged unit
        final IAscMove firstMoveForUnit = results.getResultsModel().findFirstMoveForUnit("01XY850333");
        assertNotNull("should have picked up asc move for 01XY850333", firstMoveForUnit);

        // Valid test: check if over-discharge unit is first move
        final int assignedSequence = firstMoveForUnit.getAssignedSequence();
        // The over-discharged unit must get assigned sequence 1 among the 5 moves, 4 of which are
        // initiated.
        assertEquals("Discharge is not the first move...", 1, assignedSequence);
    }

    public void testBlockAscInitiatedMoveWithHold() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        startHibernateAtYard1111();

        try {
            ControlTestUtils.createHoldForUnit(EventEnum.UNIT_LOAD.getKey(), "M6XY000001");
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();

        try {
            // The hold is checked in a separate session from the one that created it.
            assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_LOAD.getKey(), "M6XY000001"));
        } finally {
            endHibernate();
        }

        // verify move kind cannot be made
        startHibernateAtYard1111();

        try {
            UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
            Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer("M6XY000001"));
            // A UNIT_LOAD hold must block VeslLoad. The scheduler run below must then find no
            // initiated move.
            boolean moveKindAllowed = InventoryUtil.isMoveKindAllowed(WiMoveKindEnum.VeslLoad, unit, null);

            assertFalse("Move kind should not be allowed", moveKindAllowed);
        } finally {
            endHibernate();
        }

        // Check that no opportunistic moves get found.
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        results.assertSuccess();

        assertInitiatedMoveCount(0, results.getResultsModel(), blockGkey);
    }

    /**
     * The AscWorkInstructionComponent would actually construct searchEngine work list items with an EMT used when sorting
     * the moves, as well as an EMT when constructing the unit location object used
     */
    public void testInitiatedMoveSortUsesCachedWiEmt() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testMultipleVesselLoads.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.replaceComponent(AscInitiatedMoveComponent.class,
                new AscInitiatedMoveComponent(){
                    @Override
                    protected void beforeProcess(final IAscModelReaderContext inContext) {
                        final ICandidateMoveCollection candidateMoves = inContext.getCandidateMoves();
                        // The raw Predicate is applied per candidate, so only candidates that pass
                        // the component's ASC-initiated filter have their EMT moved.
                        final Predicate ascInitiatedFilter = getAscInitiatedFilter();
                        // cache the wi EMT on the candidate and clear it on the wi, so only the cached EMT is available
                        for (final ICandidateMove m : candidateMoves.filter(candidate -> ascInitiatedFilter.apply(candidate))) {
                            // The wi EMT is copied onto the candidate and then cleared on the wi
                            // before the base processing runs. Any step that still read the wi EMT
                            // would see null. The same 5 initiated out of 8 moves as
                            // testMultipleVesselLoads therefore shows that sorting and location
                            // building use the cached value.
                            m.setWiEstimatedMoveTime(m.getWorkInstruction().getWiEstimatedMoveTime());
                            m.getWorkInstruction().setEstimatedMoveTime(null);
                        }
                        super.beforeProcess(inContext);
                    }
                });

        // run cidfw to get the filewatcher to run the schedulers
        final IAscModel model = runAscidScheduler(blockGkey, configProvider).getResultsModel();

        // assert that five move of stowage are inititated
        assertInitiatedMoveCount(5, model, blockGkey);

        assertAscMoveCountInDatabase(8, blockGkey);
    }

    /**
     * When the AGV planned fetch time cannot be computed, the adjusted EMT is three minutes before the candidate EMT.
     */
    public void testAgvFetchTimeException() throws Exception {

        // AGV util that throws an exception when getAgvPlannedFetchTime is called
        AscSchedulerAgvUtil ahtUtilMock = new AscSchedulerAgvUtil() {
            @Override
            @Nullable
            public Date getAgvPlannedFetchTime(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Date inEstimatedMoveTime) throws BizViolation {
                // Any call to this util fails at once, so the component has to take its fallback
                // path and cannot use a real AGV fetch time.
                throw new RuntimeException();
            }
        };

        // inject it into the component using reflection
        AscInitiatedMoveComponent component = new AscInitiatedMoveComponent();
        // Reflection ties this test to the private names "_ahtUtil" and
        // "getAdjustedEmtForFailedAgvPlanFetchTime". Renaming either in AscInitiatedMoveComponent
        // makes the lookup throw NoSuchFieldException or NoSuchMethodException, not an assertion
        // failure. setAccessible is needed because both are not public.
        final Field ahtUtil = AscInitiatedMoveComponent.class.getDeclaredField("_ahtUtil");
        ahtUtil.setAccessible(true);
        ahtUtil.set(component, ahtUtilMock);

        // call getAdjustedEmtForFailedAgvPlanFetchTime of the AscInitiatedMoveComponent and check the return is
        // three minutes less than the candidate EMT
        final Date date = new Date();
        final ICandidateMove moveMock = EasyMock.createMock(ICandidateMove.class);
        // The mock is not strict, but every call the component makes must be expected. The EMT
        // getter may be called any number of times. containsOptionalProperty and
        // getWorkInstruction are each expected once. An extra or unexpected call makes EasyMock
        // throw. The reflective invoke then wraps that in an InvocationTargetException.
        EasyMock.expect(moveMock.getWiEstimatedMoveTime()).andReturn(date).anyTimes();
        EasyMock.expect(moveMock.containsOptionalProperty("ASC_INITIATED_MOVE_AGV_WI", WorkInstruction.class)).andReturn(false);
        EasyMock.expect(moveMock.getWorkInstruction()).andReturn(new WorkInstruction());
        EasyMock.replay(moveMock);
        final Method getAdjustedEmtForFailedAgvPlanFetchTimeMethod = AscInitiatedMoveComponent.class.getDeclaredMethod("getAdjustedEmtForFailedAgvPlanFetchTime", ICandidateMove.class);
        getAdjustedEmtForFailedAgvPlanFetchTimeMethod.setAccessible(true);
        // Method.invoke wraps anything thrown inside the method in an InvocationTargetException. A
        // failure inside the component therefore shows up as that wrapper, not as the original
        // exception.
        final Date adjustedDate = (Date)getAdjustedEmtForFailedAgvPlanFetchTimeMethod.invoke(component, moveMock);
        // The expected value is exact to the millisecond. With the fetch-time lookup throwing, the
        // adjusted EMT must be the candidate EMT minus 3 minutes, which is 180000 ms. If the
        // component added any other offset or rounding, this equality would fail.
        assertTrue("Unexpected Time ", adjustedDate.getTime() == date.getTime() - TimeUnit.MINUTES.toMillis(3));
    }

    /**
     * Test successful identification of initiated move based on predicted due time instead of planned due time.
     * @throws Exception
     */
    public void testDetectAscInitiatedMoveUsesPushRateTime() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        // this container is an imminent dispatch move scheduled to block 01 row 3 in the asc example moves file
        final IAscMove move = excelModel.findFirstMoveForUnit("M6XY000001");
        assertNotNull("An AscMove should exist for unit ", move);
        final Serializable wiGkey = (Serializable) move.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        // create and lay out the XRAY block
        sessionForYard1111().invokeRunnable(() -> {
            YardTestUtils.initXrayBlock();
            YardTestUtils.layoutXrayBlock();
        }).throwIfError();

        // update the wi: set destination to XRAY and set a pushrate offset
        sessionForYard1111().invokeRunnable(() -> {
            // The move time source is switched to pushrate time for the thread's user context
            // before the wi is changed.
            MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());

            final WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull(wi);
            final LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "XRY", null, EquipBasicLengthEnum.BASIC20, true);
            wi.updateWiMoveKind(WiMoveKindEnum.YardMove);
            wi.updateWiPosition(pos);
            // 15 minutes is 900 seconds of pushrate offset, inside the 1200-second frame. The move
            // can only be detected if its due time comes from the pushrate.
            wi.updateWiPushrateTimeOffset(TimeUnit.MINUTES.toSeconds(15));

            // set the POW alongside, so when determining time, it uses the wi pushrate
            // otherwise, it uses pow shift, since the wi-pushrate is not >0
            final PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);
            // A zero base offset with the INTERBLOCK strategy makes the time come from the wi
            // pushrate, as the comment above states.
            pow.setPointofworkBasePushrateOffset(0L);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);
        }).throwIfError();

        // run cidfw to get the filewatcher to run the schedulers
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        // simply assert that scheduler runs successfully and opportunistic moves exist
        results.assertSuccess();
        assertInitiatedMoveCount(1, results.getResultsModel(), blockGkey);
    }

    // ----------------------------------------------------------------------------------------------------------------
    // helper methods
    // ----------------------------------------------------------------------------------------------------------------

    private List<Serializable> obsoleteAllChes() {
        final List<Serializable> cheGkey = new ArrayList<Serializable>();
        startHibernateWithAscUser();
        try {
            List<Che> agvs = new AgvSchedulerDbHelper().listChes(null, Arrays.asList(CheKindEnum.AGV));
            for (Che agv : agvs) {
                if (LifeCycleStateEnum.ACTIVE.equals(agv.getLifeCycleState())) {
                    agv.setLifeCycleState(LifeCycleStateEnum.OBSOLETE);
                    HibernateApi.getInstance().save(agv);
                    cheGkey.add(agv.getCheGkey());
                }
            }
        } finally {
            endHibernate();
        }
        return cheGkey;
    }

    /**
     * Checks the count in the results model first, then the database count for the block. The two
     * must agree. A null model counts as zero initiated moves.
     */
    protected void assertInitiatedMoveCount(final int inExpected, final IAscModel inModel, final Serializable inBlockGkey) {
        assertEquals("unexpected number of initiated moves", inExpected, countInitiatedMoves(inModel));
        assertInitiatedMoveCountInDatabase(inExpected, inBlockGkey);
    }

    /**
     * Validates that all initiated moves in the database for the block are for different bins
     *
     * @param inModel
     */
    protected void assertInitiatedMovesHaveDifferentEndpoints(final IAscModel inModel, final Serializable inBlockGkey) {
        final Set<Long> endPointBinKeys = new HashSet<Long>();

        startHibernateWithAscUser();
        try {
            final List<AscMove> initiatedMoves = findInitiatedMoves(inBlockGkey);

            for (AscMove ascMove : initiatedMoves) {
                // Set.add returns false for a bin gkey already seen, so two initiated moves ending
                // in the same stack fail the assertion. Two null gkeys also count as a duplicate.
                boolean setModified = endPointBinKeys.add(ascMove.getAscmoveDestYardStackGkey());
                assertTrue("duplicate bin gkey detected for move " + ascMove, setModified);
            }
        } finally {
            endHibernate();
        }
    }

    /**
     * Returns the number of ASC moves whose <code>isInitiated</code> flag is true from the passed in <code>IAscModel</code>.
     * Can pass in null.
     *
     * @param inModel asc model
     * @return count of opportunistic ASC moves
     */
    protected static int countInitiatedMoves(final IAscModel inModel) {
        // A null model gives 0 rather than an exception. The aborted-wa tests get a null results
        // model when nothing is planned.
        int count = 0;
        if (inModel != null) {
            for (IAscMove move : inModel.getMoves()) {
                if (move.isAscInitiatedMove()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Asserts that there are the right number of moves in the database with the initiated flag set.
     *
     * @param inExpected non-negative
     */
    protected void assertInitiatedMoveCountInDatabase(final int inExpected, final Serializable inBlockGkey) {
        startHibernateWithAscUser();
        try {
            List<AscMove> initiatedMoves = findInitiatedMoves(inBlockGkey);
            assertEquals("unexpected number of initiated moves in database", inExpected, initiatedMoves.size());
        } finally {
            endHibernate();
        }
    }

    /**
     * Asserts that the destination of the <code>inMoveNumber</code>th initiated move in the database belongs to
     * the expected TZ block.
     *
     * @param inMoveNumber
     * @param inExpectedTzName
     */
    protected void assertInitiatedMoveDestinationBlock(final int inMoveNumber, final String inExpectedTzName, final Serializable inBlockGkey) {
        // inMoveNumber is a zero-based index into the list from findInitiatedMoves, in the order
        // that query returns. 4 means the fifth initiated move. An index past the end makes
        // List.get throw before assertNotNull is reached.
        startHibernateWithAscUser();
        try {
            final List<AscMove> initiatedMoves = findInitiatedMoves(inBlockGkey);
            final AscMove theMove = initiatedMoves.get(inMoveNumber);
            assertNotNull(theMove);

            final YardStack yardStack = YardStack.hydrate(theMove.getAscmoveDestYardStackGkey());
            assertNotNull(yardStack);

            final StackBlock theTz = yardStack.getOwningBlock();

            assertEquals(inExpectedTzName, theTz.getBlockName());
        } finally {
            endHibernate();
        }
    }

    /**
     * Must be called inside an open session. Every caller here wraps it in
     * startHibernateWithAscUser and endHibernate. Only moves with the initiated flag set on the
     * given block are returned, so moves on other blocks never affect the counts.
     */
    protected List<AscMove> findInitiatedMoves(final Serializable inBlockGkey) {
        DomainQuery query = QueryUtils.createDomainQuery(AscMove.class.getSimpleName());
        query.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_IS_INITIATED, Boolean.TRUE));
        query.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_BLOCK_GKEY, inBlockGkey));

        return HibernateApi.getInstance().findEntitiesByDomainQuery(query);
    }

    private StackBlock getOwningBlock(final LocPosition inPos) {
        return AscSchedulerUtils.getOwningBlock(inPos.getPosBin());
    }

    // ----------------------------------------------------------------------------------------------------------------

    private final AgvTasks _agvTasks = new AgvTasks();

    // ----------------------------------------------------------------------------------------------------------------
    // Class Constants
    // ----------------------------------------------------------------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(AscidInitiatedMovesSaTestSuite.class);
}
