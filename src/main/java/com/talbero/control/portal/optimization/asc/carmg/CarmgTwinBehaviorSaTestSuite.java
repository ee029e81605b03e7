/*
 * Exercises the CARMG scheduler on pairs of twinned work instructions loaded from spreadsheet
 * fixtures. Each test reads a model from an xlsx file and writes it to the database to get a block
 * gkey. Where needed, it then links two carry work instructions as twins inside a Hibernate
 * session, runs the scheduler, and asserts on the resulting moves, their purposes or their
 * lateness penalty offsets. doTwinTest adds a second phase: it dispatches and lifts the first work
 * assignment, reschedules, and checks the remaining twin's offset. The configuration override
 * zeroes every configured lateness offset, so the baseline expectation for any move is an offset
 * of 0.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.google.common.collect.Iterables;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.query.common.api.QueryResult;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.TwinWithEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Tests twin related behavior
 */
public class CarmgTwinBehaviorSaTestSuite extends BaseAscDataTestCase {

    /**
     * Shared by all instances; the constructor raises its level to DEBUG, so every test in the
     * suite logs the twin descriptions written in twinUpCarryWorkInstructions.
     */
    private static final Logger LOGGER = Logger.getLogger(CarmgTwinBehaviorSaTestSuite.class);

    /**
     * Lateness offset if SA should not allow the two twin pairs to be dual dispatchable.
     */
    static final int EXPECT_LATENESS_OFFSET = 2 * 100;

    /**
     * Lateness offset if SA allows the two twin pairs to be dual dispatchable.
     */
    static final int NO_LATENESS_OFFSET = 0;

    /**
     * Passes the test name to the base case and sets the static logger's level, which affects the
     * class logger for the whole run, not just this instance.
     */
    public CarmgTwinBehaviorSaTestSuite(String inS) {
        super(inS);
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Same-bay outbound road twins: after the first twin is lifted, the second is expected to
     * carry EXPECT_LATENESS_OFFSET (2 * 100 = 200).
     */
    public void testOutboundRoadTwinMoves() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testOutboundRoadTwinMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Road fixtures are passed straight to doTwinTest; unlike the UTR variants, no carry work
        // instructions are twinned in the database first.
        doTwinTest(blockGkey, EXPECT_LATENESS_OFFSET);
    }

    /**
     * Same scenario with the twins in different bays, where the second twin's expected offset
     * after the lift is NO_LATENESS_OFFSET (0).
     */
    public void testOutboundRoadTwinMovesDiffBays() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testOutboundRoadTwinMovesDiffBays.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Only the fixture and the expected offset differ from the same-bay road test; the
        // doTwinTest sequence is identical.
        doTwinTest(blockGkey, NO_LATENESS_OFFSET);
    }

    public void testInboundRoadTwinMoves() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testInboundRoadTwinMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        doTwinTest(blockGkey, EXPECT_LATENESS_OFFSET);
    }

    public void testInboundRoadTwinMovesDiffBays() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testInboundRoadTwinMovesDiffBays.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        doTwinTest(blockGkey, NO_LATENESS_OFFSET);
    }

    /**
     * UTR variant of the same-bay outbound case, expecting the 200 offset on the second twin.
     */
    public void testOutboundUtrTwinMoves() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testOutboundUtrTwinMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Must run after writeModelToDatabase, because it queries the work instructions that call
        // created and requires exactly two with an ITV work assignment.
        twinUpCarryWorkInstructions();
        doTwinTest(blockGkey, EXPECT_LATENESS_OFFSET);
    }

    public void testOutboundUtrTwinMovesDiffBays() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testOutboundUtrTwinMovesDiffBays.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        // Twinning happens before doTwinTest so that the scheduler's first run already sees the
        // pair linked as NEXT/PREV.
        twinUpCarryWorkInstructions();
        doTwinTest(blockGkey, NO_LATENESS_OFFSET);
    }

    public void testInboundUtrTwinMoves() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testInboundUtrTwinMoves.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        twinUpCarryWorkInstructions();
        // Inbound UTR twins in the same bay share the outbound expectation of a 200 offset.
        doTwinTest(blockGkey, EXPECT_LATENESS_OFFSET);
    }

    public void testInboundUtrTwinMovesDiffBays() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testInboundUtrTwinMovesDiffBays.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        twinUpCarryWorkInstructions();
        // Inbound UTR twins in different bays expect no offset, mirroring the outbound
        // different-bay case.
        doTwinTest(blockGkey, NO_LATENESS_OFFSET);
    }

    /**
     * Twin up two non-split CARRY moves. No penalties should result.
     */
    public void testOutboundNotSplit() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testOutboundNotSplit.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        startHibernateWithAscUser();
        try {
            // Maps each model move to the work-instruction gkey stored by writeModelToDatabase,
            // hydrates it, and sorts by sequence so the pair reaches twinUpCarryWorkInstructions
            // in ascending order, as its sequential check needs.
            List<WorkInstruction> wis = excelModel.getMoves().getCollection().stream().map(m -> (Long)m.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"))
                    .map(k -> WorkInstruction.hydrate(k)).sorted(Comparator.comparing(WorkInstructionHbr::getWiSequence)).collect(Collectors.toList());
            twinUpCarryWorkInstructions(wis);
        } finally {
            // Ends the session in finally so it closes even when a twinning assertion fails; the
            // scheduler below runs after this session has ended.
            endHibernate();
        }

        final AscSchedulerTestResults results = runCarmgScheduler(blockGkey).assertSuccess();
        // Both twins must appear as scheduled moves, and assertNoOffsets then requires each to
        // have an offset of 0.
        assertEquals(2, results.getResultsModel().getMoves().size());
        assertNoOffsets(results.getResultsModel());
    }

    /**
     * Reuses the testOutboundNotSplit fixture and twins the same pair, then adds a planned
     * background yard move for the first twin's unit before scheduling.
     */
    public void testTwinMoveWithIntrastackPreviousWi() throws Exception {
        final String filepath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgTwinBehaviorSaTestSuite.testOutboundNotSplit.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        startHibernateWithAscUser();
        try {
            List<WorkInstruction> wis = excelModel.getMoves().getCollection().stream().map(m -> (Long)m.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"))
                    .map(k -> WorkInstruction.hydrate(k)).sorted(Comparator.comparing(WorkInstructionHbr::getWiSequence)).collect(Collectors.toList());
            twinUpCarryWorkInstructions(wis);

            Yard yard = ContextHelper.getThreadYard();
            WorkInstruction wi0 = wis.get(0);
            UnitYardVisit uyv = wi0.getWiUyv();
            // Looks up the gkey of the stack at row 4, column 2 of the block written above, then
            // loads the stack entity for that gkey.
            Long stackGkey = (Long) YardStack.getStackGkeyByRowAndColumn(blockGkey, 4L, 2L);
            YardStack stack = (YardStack) HibernateApi.getInstance().get(YardStack.class, stackGkey);
            // Builds the target yard position in that stack with an empty string argument, a
            // 20-foot basic length and 1L as the last argument.
            LocPosition yardPosition = LocPosition.createYardPosition(yard, stack, "", EquipBasicLengthEnum.BASIC20, 1L);
            // Takes the move number from calculateNewWiMoveNumberPrev on the first twin, so the
            // added instruction is numbered relative to wi0.
            Double moveNumber = wi0.calculateNewWiMoveNumberPrev();
            WorkQueue backgroundWq = WorkQueue.findOrCreateWorkQueue(yard.getYrdGkey(), WorkQueue.getBackgroundWqName());
            // Creates a PLANNED YardMove for wi0's unit in the yard's background work queue, found
            // or created by name.
            InventoryTestUtils.createWorkInstruction(uyv, backgroundWq, WiMoveKindEnum.YardMove, WiMoveStageEnum.PLANNED, yardPosition, moveNumber);

        } finally {
            endHibernate();
        }

        final AscSchedulerTestResults results = runCarmgScheduler(blockGkey).assertSuccess();
        // Expects three moves, the two twins plus the added yard move, and still no lateness
        // offset on any of them.
        assertEquals(3, results.getResultsModel().getMoves().size());
        assertNoOffsets(results.getResultsModel());
    }

    /**
     * Twins two outbound UTR moves with the TRKSSQ parameter set to 1 and expects no dispatch results.
     *
     * @throws Exception
     */
    public void testTwinOutboundUtrMovesNotDispatchedIfTransportSeq1IsExcluded() throws Exception {
        // The fixture file is named after CarmgBasicScenariosSaTestSuite and is shared with the
        // next test; only the in-session setup differs between the two.
        final String filePath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgBasicScenariosSaTestSuite.testOutboundTwinUtrMovesWithOneMoveIncluded.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Confirms every move got a work instruction written, since the lambda below hydrates
        // instructions from the NEW_WORK_INSTRUCTION_GKEY_PROPERTY of two of them.
        assertWorkInstructionWrittenForEachMove(excelModel);

        // configure test case
        IAscMove transferMove1 = excelModel.findFirstMoveForUnit("06XY000004");
        // Units 06XY000004 and 06XY000005 provide the two transfer moves that are twinned below.
        IAscMove transferMove2 = excelModel.findFirstMoveForUnit("06XY000005");
        // Runs the setup in a session for the yard; throwIfError rethrows any failure from the
        // lambda so the test stops before scheduling.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable)transferMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkInstruction wi2 = WorkInstruction.hydrate((Serializable)transferMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

            // now twin the two together with the first in the list as the primary
            wi1.updateWiSequence(1L);
            // Sequences 1 and 2 give the consecutive order that makes wi1 the primary of the pair.
            wi2.updateWiSequence(2L);
            ControlTestUtils.twinUpPlans(wi1, wi2);

            // give the first move a modified time and estimated move time; move the second to a vessel position with no modified time
            wi1.updateWiTimeModified(wi1.getWiWorkQueue().getWqLastActivationChange());
            // Only wi1 gets an estimated move time; wi2's modified time is cleared a few lines
            // below.
            wi1.setEstimatedMoveTime(new Date());
            CarrierVisit carrierVisit = wi2.getWiUfv().getUfvObCv();
            // Creates a vessel position on wi2's outbound carrier visit with slot "030122" and the
            // AFT door direction, then applies it to wi2.
            LocPosition vesselPos = LocPosition.createVesselPosition(carrierVisit, "030122", DoorDirectionEnum.AFT.getKey(), true);
            wi2.updateWiPosition(vesselPos);
            wi2.updateWiTimeModified(null);

            // clear the UTR's last known position
            Che agv = Che.findCheByShortNameProxy("UTR003");
            // Clears the last known position of the che named UTR003.
            agv.setCheLastKnownLocPos(null);

            // set the TRKSSQ 1 parameter
            ArgoTestUtil.setTRKSSQEcParameter("1");
        }).throwIfError();

        // run SA
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey).assertSuccess();
        // With TRKSSQ set to 1 and this setup, the scheduler must still succeed but return no
        // results model.
        assertNull(testResults.getResultsModel());
    }

    /**
     * Twins two outbound UTR moves with the TRKSSQ parameter set to 1 and validates that both moves
     * of the twin pair are in the results, the first as a rehandle and the second as a transfer out.
     *
     * @throws Exception
     */
    public void testTwinOutboundUtrMoveWithTransportSeq1AloneIncluded() throws Exception {
        // Same fixture and twinning as the previous test, but the modified and estimated times are
        // moved from the first instruction to the second, which changes the expected outcome from
        // no results to two moves.
        final String filePath = "testdata/ascdata/carmg/singleTestCases" +
                                "/CarmgBasicScenariosSaTestSuite.testOutboundTwinUtrMovesWithOneMoveIncluded.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        assertWorkInstructionWrittenForEachMove(excelModel);

        // configure test case
        IAscMove transferMove1 = excelModel.findFirstMoveForUnit("06XY000004");
        IAscMove transferMove2 = excelModel.findFirstMoveForUnit("06XY000005");
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable)transferMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkInstruction wi2 = WorkInstruction.hydrate((Serializable)transferMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

            // now twin the two together with the first in the list as the primary
            wi1.updateWiSequence(1L);
            wi2.updateWiSequence(2L);
            // Twins with wi1 as primary, exactly as in the previous test; the setup differs only
            // in the steps after this one.
            ControlTestUtils.twinUpPlans(wi1, wi2);

            // set the TRKSSQ 1 parameter
            ArgoTestUtil.setTRKSSQEcParameter("1");

            // clear the modified time of the first move
            wi1.updateWiTimeModified(null);

            // give the second move a modified time and estimated move time and move it to a vessel position
            wi2.updateWiTimeModified(wi1.getWiWorkQueue().getWqLastActivationChange());
            // wi2's modified time comes from wi1's work queue activation change and its estimated
            // time is set to now, the reverse of the previous test where wi1 had these values.
            wi2.setEstimatedMoveTime(new Date());
            CarrierVisit carrierVisit = wi2.getWiUfv().getUfvObCv();
            LocPosition vesselPos = LocPosition.createVesselPosition(carrierVisit, "030122", DoorDirectionEnum.AFT.getKey(), true);
            wi2.updateWiPosition(vesselPos);


            // clear the UTR's last known position
            Che agv = Che.findCheByShortNameProxy("UTR003");
            // Clears UTR003's last known position here too, so the two tests differ only in which
            // instruction holds the modified and estimated times.
            agv.setCheLastKnownLocPos(null);

        }).throwIfError();

        // run SA
        AscSchedulerTestResults testResults = runCarmgScheduler(blockGkey).assertSuccess();

        // assert results: expecting both moves
        assertNotNull(testResults.getResultsModel());
        assertEquals(2, testResults.getResultsModel().getMoves().size());
        // The first twin, whose modified time was cleared, must come back as a REHANDLE.
        assertEquals(WaMovePurposeEnum.REHANDLE, testResults.getResultsModel().findFirstMoveForUnit("06XY000004").getMovePurpose());
        // The second twin, moved to the vessel position, must come back as a TRANSFER_OUT.
        assertEquals(WaMovePurposeEnum.TRANSFER_OUT, testResults.getResultsModel().findFirstMoveForUnit("06XY000005").getMovePurpose());
    }

    @Override
    protected AscTestConfigurationProvider getCarmgConfigProvider() {
        // Starts from the base configuration and edits its lateness offset map in place before
        // writing it back.
        AscTestConfigurationProvider configProvider = super.getCarmgConfigProvider();
        Map<String, Number> offsets = configProvider.getLatenessOffsets();
        // Sets every configured offset entry to 0, so any non-zero offset found in results cannot
        // come from this configuration.
        offsets.entrySet().forEach(e -> e.setValue(0));
        configProvider.setLatenessOffsets(offsets);
        // Revision is turned off in the configuration returned for every test in the suite.
        configProvider.setRevisionEnabled(false);
        return configProvider;
    }

    void assertNoOffsets(IAscModel inModel) {
        // Fails on the first move whose lateness penalty offset is not 0, using a fixed message.
        inModel.getMoves().forEach(m -> assertEquals("expecting no lateness offsets", 0, m.getLatenessPenaltyOffset()));
    }

    /**
     * Queries AscMove rows whose sequence index is 1, requires exactly one such row, and returns
     * its work assignment gkey from the first result row; the query has no block predicate.
     */
    Long findFirstWorkAssignment(Serializable inBlockGkey) {
        startHibernateWithAscUser();
        try {
            DomainQuery dq = QueryUtils.createDomainQuery("AscMove");
            dq.addDqPredicate(PredicateFactory.eq(ControlField.ASCMOVE_SEQUENCE_INDEX, 1L));
            dq.addDqField(ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY);
            final QueryResult result = HibernateApi.getInstance().findValuesByDomainQuery(dq);
            assertEquals("expecting one result", 1, result.getTotalResultCount());
            // Row index 0 is the only row, since the previous assertion fixed the total count at
            // one.
            return (Long) result.getValue(0, ControlField.ASCMOVE_WORK_ASSIGNMENT_GKEY);
        } finally {
            endHibernate();
        }
    }

    void doTwinTest(Serializable inBlockGkey, int inExpectedOffset) throws Exception {
        // First scheduler pass: both twins must be scheduled with no offset before any dispatch
        // happens.
        final AscSchedulerTestResults results = runCarmgScheduler(inBlockGkey).assertSuccess();
        assertEquals(2, results.getResultsModel().getMoves().size());
        assertNoOffsets(results.getResultsModel());

        // Reads the first work assignment after the first pass, then runs the che dispatcher
        // before advancing that assignment to lifted; this order puts the second pass in the state
        // with the first twin already lifted.
        Long firstWaGkey = findFirstWorkAssignment(inBlockGkey);
        runCheDispatcher();
        advanceWorkAssignmentToLifted(firstWaGkey);

        // Second scheduler pass, run after the lift, whose results hold the remaining twin.
        final AscSchedulerTestResults results1 = runCarmgScheduler(inBlockGkey).assertSuccess();
        // Takes the first worker in the results and expects exactly one planned move assigned to
        // it.
        List<IAscMove> plannedMoves = ((IAscWorker) Iterables.get(
                results1.getResultsModel().getWorkers(), 0)).getAssignedPlannedMoves();
        assertEquals("unexpected number of planned moves", 1, plannedMoves.size());
        int offset = plannedMoves.get(0).getLatenessPenaltyOffset();
        // For example, same-bay fixtures pass 200 and require the remaining twin's offset to be
        // 200, while different-bay fixtures pass 0.
        assertEquals("unexpected lateness offset for second twin", inExpectedOffset, offset);
    }

    /**
     * Selects all work instructions that have an ITV work assignment, sorted by ascending
     * sequence, and twins them; the overload below fails unless exactly two are found.
     */
    void twinUpCarryWorkInstructions() {
        startHibernateWithAscUser();
        try {
            DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction");
            dq.addDqPredicate(PredicateFactory.isNotNull(MovesField.WI_ITV_WORK_ASSIGNMENT));
            dq.addDqOrdering(Ordering.asc(MovesField.WI_SEQUENCE));
            List<WorkInstruction> wis = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
            twinUpCarryWorkInstructions(wis);
        } finally {
            endHibernate();
        }
    }

    /**
     * Requires exactly two instructions with consecutive sequences, the same work queue and the
     * same move kind; only then does it link the pair and mark both as carried together.
     */
    void twinUpCarryWorkInstructions(List<WorkInstruction> inWorkInstructions) {
        assertEquals("unexpected number of carry work instructions", 2, inWorkInstructions.size());
        WorkInstruction wi0 = inWorkInstructions.get(0);
        WorkInstruction wi1 = inWorkInstructions.get(1);
        LOGGER.info("twin0: " + wi0.describeWi());
        LOGGER.info("twin1: " + wi1.describeWi());
        // The later sequence must be exactly one more than the earlier, so sequences 5 and 6 pass
        // while 5 and 7, or 6 and 5 in reversed order, fail.
        assertEquals("twinCarry wi must be in sequential order", 1L, wi1.getWiSequence() - wi0.getWiSequence());
        assertEquals("twinCarry wi must be in same queue", wi0.getWiWorkQueue(), wi1.getWiWorkQueue());
        assertEquals("twinCarry wi must have same move kind", wi0.getWiMoveKind(), wi1.getWiMoveKind());
        // link the pair as twins and mark both as intended to be carried together
        wi0.updateWiTwinWith(TwinWithEnum.NEXT);
        // wi0 points forward to wi1 and wi1 points back to wi0, so the first in the list becomes
        // the leading twin.
        wi1.updateWiTwinWith(TwinWithEnum.PREV);
        wi0.updateWiTwinIntendedCarry(true);
        wi1.updateWiTwinIntendedCarry(true);
    }
}
