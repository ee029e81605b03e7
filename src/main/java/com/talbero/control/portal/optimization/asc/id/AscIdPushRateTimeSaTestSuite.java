/*
 * Tests the ASC imminent-dispatch path when move times come from push rate offsets. Each test
 * reads a spreadsheet model and writes it to the database. It then uses separate yard sessions to
 * edit work instruction sequences, push rate offsets and point-of-work settings. Finally it either
 * runs the scheduler or builds a candidate move against a mocked reader context. Assertions
 * compare estimated move times, intrastack deadlines, target times and stored move sequences with
 * the snapshot time shifted by the configured offsets. Work instructions and equipment are
 * hydrated again by gkey in each session, and values made inside a session leave it through atomic
 * holders or a field.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.PowPushRateStrategyTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.agv.AgvModelHelper;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscidWorkInstructionComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.eci.EciPosition;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModelMutator;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.MoveTimeTestUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.decking.TransferZoneDeckerInvoker;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each test builds its own data from a spreadsheet, so tests do not depend on each other's
 * database state beyond what setUp creates.
 */
public class AscIdPushRateTimeSaTestSuite extends BaseAscDataTestCase {

    /**
     * Gkey of the AGV created in setUp. It is filled inside a session by initAgvChe and read later
     * by findOrCreateTransferZoneWi, so setUp must have run before any transfer zone instruction
     * is made.
     */
    private Long _cheGkey;
    /**
     * Name of the AGV that setUp creates for every test.
     */
    private static final String AGV01 = "AGV01" ;


    public AscIdPushRateTimeSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * The base setUp runs first so the yard session used below exists before the move time source
     * is switched and the AGV is created.
     */
    public void setUp() throws Exception {

        super.setUp();

        // Raises logging for dispatch, transfer zone and decking classes so scheduler decisions
        // show up in test output; AgvModelHelper is set to the finer TRACE level.
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(TransferZoneWorkInstructionProvider.class).setLevel(Level.DEBUG);
        Logger.getLogger(TransferZoneDeckerInvoker.class).setLevel(Level.DEBUG);
        Logger.getLogger(AgvModelHelper.class).setLevel(Level.TRACE);
        Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);

        ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();

        // Switches the move time source to push rate time for the whole test, so every candidate
        // move time below is derived from push rate offsets.
        usePushRateTime(true);

        // Creates the AGV whose gkey is kept in _cheGkey for later transfer zone work
        // instructions.
        initAgvChe(AGV01);

    }

    /**
     * Runs the base tearDown first, then puts the loggers listed here back to WARN and reduces
     * code extension logging again.
     */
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
     * Checks that the work instruction component computes each candidate move's estimated time as
     * snapshot time plus the instruction's push rate offset less the point of work base offset.
     */
    public void testUsePushRateOffsetTime() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testSingleVesselLoad.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        Long wiGkey1 = getWiGkey(excelModel, 1);
        Long wiGkey2 = getWiGkey(excelModel, 2);
        // Base offset shared by both instructions. Instruction 1 gets offset 120 and instruction 2
        // gets 240, so the expected shifts are 120 - 120 = 0 and 240 - 120 = 120 seconds.
        final long powBasePro = 120L ;

        // Both calls write 120 as the base offset, so the base is 120 whether or not the two
        // instructions reach the same point of work.
        updateSeqAndWiPushRateOffset(wiGkey1, 1L, powBasePro, powBasePro);
        updateSeqAndWiPushRateOffset(wiGkey2, 2L, (powBasePro * 2), powBasePro);

        // Gives each instruction a transfer zone instruction tied to the AGV from setUp before the
        // scheduler runs.
        findOrCreateTransferZoneWi(wiGkey1);
        findOrCreateTransferZoneWi(wiGkey2);

        // Atomic holders let the replacement component, which runs inside the scheduler, hand the
        // estimated times back to the test thread after the run.
        final AtomicReference<Date> wi1Emt = new AtomicReference<>();
        final AtomicReference<Date> wi2Emt = new AtomicReference<>();

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // Replaces the standard work instruction component with a subclass. The subclass runs the
        // normal reading first, then captures both candidate moves' estimated times. A missing
        // candidate fails the assertion inside the scheduler run.
        configProvider.replaceComponent(AscidWorkInstructionComponent.class, new AscidWorkInstructionComponent() {
            protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

                super.doRun(inContext);

                ICandidateMove move1 = inContext.getCandidateMoves().findByWiGkey(wiGkey1);
                assertNotNull("Candidate move should not be null", move1);

                wi1Emt.set(move1.getWiEstimatedMoveTime());

                ICandidateMove move2 = inContext.getCandidateMoves().findByWiGkey(wiGkey2);
                assertNotNull("Candidate move should not be null", move2);

                wi2Emt.set(move2.getWiEstimatedMoveTime());

            }
        });

        // assertSuccess must pass before the captured times are checked; if the component never
        // ran, the holders stay null and the equality checks fail.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();

        // Instruction 1 is expected at the snapshot time itself (0 s), instruction 2 at snapshot
        // plus 120 s.
        assertEquals("Expecting the estimated move time to be ", DateUtils.addSeconds(results.getSnapshotTime(), 0), wi1Emt.get());
        assertEquals("Expecting the estimated move time to be ", DateUtils.addSeconds(results.getSnapshotTime(), (int)powBasePro), wi2Emt.get());

    }

    /**
     * Runs the same offset arithmetic as testUsePushRateOffsetTime, but builds candidate moves
     * directly against a mocked reader context instead of running the scheduler. No transfer zone
     * instructions are created.
     */
    public void testCandidateMove() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testSingleVesselLoad.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        writeModelToDatabase(excelModel);

        Long wiGkey1 = getWiGkey(excelModel, 1);
        Long wiGkey2 = getWiGkey(excelModel, 2);
        final long powBasePro = 120L ;

        updateSeqAndWiPushRateOffset(wiGkey1, 1L, powBasePro, powBasePro);
        updateSeqAndWiPushRateOffset(wiGkey2, 2L, (powBasePro * 2), powBasePro);


        // assert candidate move pushrate move time
        sessionForYard1111().invokeRunnable(() -> {

            // The current time stands in as the snapshot time returned by the mocked model, so
            // expected and computed times share one base.
            Date snapShotTime = ArgoUtils.timeNow();

            // No related AGV instruction is passed. Expected shifts are 120 - 120 = 0 seconds for
            // instruction 1 and 240 - 120 = 120 seconds for instruction 2.
            assertCandidateMovePushRateMoveTimeMatches(wiGkey1, null, snapShotTime, 0L);
            assertCandidateMovePushRateMoveTimeMatches(wiGkey2, null, snapShotTime, powBasePro);

        }).throwIfError();

    }

    /**
     * Checks that a candidate move whose unit already has an ITV receive work assignment still
     * takes its time from the snapshot plus the push rate offset difference.
     */
    public void testCandidateMoveUsesItvWiForMoveTime() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testSingleVesselLoad.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        writeModelToDatabase(excelModel);

        final Long wiGkey1 = getWiGkey(excelModel, 1);
        // Carries the AGV gkey from the session that creates it into the session that assigns it.
        final AtomicLong agvGkey = new AtomicLong();


        // Offset 120 and base 120, so the expected shift is 0 seconds.
        updateSeqAndWiPushRateOffset(wiGkey1, 1L, 120L, 120L);


        // The AGV is created in its own session, and the next session hydrates it again by gkey.
        sessionForYard1111().invokeRunnable(() -> {

            Che agv = ControlTestUtils.initAgvChe("AGV234042");
            agvGkey.set(agv.getCheGkey());

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {

            Che agv = Che.hydrate(agvGkey.get());
            WorkInstruction itvWi = WorkInstruction.hydrate(wiGkey1) ;

            // Links the AGV to the instruction with an ITV receive purpose, so the instruction has
            // an AGV-side role for the candidate move to relate to.
            ControlTestUtils.findOrCreateWorkAssignment(agv, itvWi, WaMovePurposeEnum.ITV_RECEIVE);

        }).throwIfError();


        // assert pushrate time is based from the snapshot time and not the committed move emt
        sessionForYard1111().invokeRunnable(() -> {

            Date snapShotTime = ArgoUtils.timeNow();

            WorkInstruction itvWi = WorkInstruction.hydrate(wiGkey1) ;
            assertNotNull(itvWi);

            // The ASC move is the instruction before the ITV one. The candidate is built on it,
            // with the ITV instruction returned as the related AGV instruction.
            WorkInstruction ascWi = itvWi.getPreviousWorkInstruction() ;
            assertNotNull(ascWi);

            assertCandidateMovePushRateMoveTimeMatches(ascWi.getWiGkey(), itvWi.getWiGkey(), snapShotTime, 0L);


        }).throwIfError();

    }

    /**
     * Checks a dual cycle target time when a yard move for one unit carries a push rate offset and
     * an estimated time. An AGV for a second unit has already arrived at the ASC.
     */
    public void testFindDualCycleTargetTimeUsesPushRateOffset() throws Exception {

        String filepath1 = "testdata/ascdata/id/singleTestCases/AscTargetTimeComponentSaTestSuite.testFindDualCycleTargetTime.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath1);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Also loads an empty block model into the database alongside the dual cycle model.
        final String emptyBlockPath = "testdata/ascdata/id/singleTestCases/AscTransferZoneMovesSaTestSuite.emptyBlock.xlsx";
        final IAscModel emptyBlockModel = AscTestUtils.readImminentDispatchModel(emptyBlockPath);
        writeModelToDatabase(emptyBlockModel);

        // Drops the milliseconds, for example 1234567 ms becomes 1234000 ms. The expected target
        // time at the end is then a whole number of seconds.
        final Date emt1 = new Date((System.currentTimeMillis() / 1000) * 1000);

        sessionForYard1111().invokeRunnable( () ->  {

            // Reads the facility visit gkey recorded on the spreadsheet unit when the model was
            // written, then plans a yard move for that unit to the given slot.
            Long ufvGkey1 = (Long)excelModel.getUnits().findByNameKey("M6XY000001").getOptionalProperty("NEW_UFV_GKEY_PROPERTY") ;
            UnitFacilityVisit ufv1 = UnitFacilityVisit.hydrate(ufvGkey1) ;
            UnitYardVisit uyv1 = ufv1.getUyvForYard(ContextHelper.getThreadYard()) ;
            WorkInstruction yardMoveWi1 = ControlTestUtils.planUnitYardMove(uyv1, "M30041.1") ;

            // set wi push rate
            yardMoveWi1.updateWiPushrateTimeOffset(120L) ;

            yardMoveWi1.setEstimatedMoveTime(emt1);

            // The second unit's instruction gkey comes from its first move in the spreadsheet. Its
            // previous instruction is the AGV leg, whose work assignment is used below.
            Long wiGkey2 = (Long)excelModel.findFirstMoveForUnit("M6XY000002").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY") ;
            WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2) ;
            WorkInstruction agvWi2 = wi2.getPreviousWorkInstruction() ;
            WorkAssignment agvWa2 = agvWi2.getWiItvWorkAssignment() ;

            // update time the agv arrives at wi position
            final AgvTasks agvTasks = new AgvTasks();
            // Records the AGV as having arrived now at the AGV instruction's destination position
            // for unloading at the ASC.
            agvTasks.processAhtAtAscToUnload(agvWa2, new EciPosition(ContextHelper.getThreadUserContext(), agvWi2.getWiToPosition()), new Date());


        }).throwIfError();

        final AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        IAscMove move2 = results.getResultsModel().findFirstMoveForUnit("M6XY000002") ;
        // The second unit's move is expected to target emt1 minus three minutes, that is emt1 -
        // 180000 ms.
        assertEquals("Invalid Target Time ", move2.getTargetTime().getTime(), (emt1.getTime() - TimeUnit.MINUTES.toMillis(3)));


    }

    /**
     * Checks intrablock push rate handling. Three intrastack moves get deadlines equal to snapshot
     * plus their offsets, and they are resequenced so the earliest deadline comes first.
     */
    public void testIntraMoveUsesPushRateTime() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testIntrablockMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscMove move1 = excelModel.findFirstMoveForUnit("M6XY000001");
        assertNotNull("An AscMove should exist for unit ", move1);
        Long wiGkey1 = (Long) move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move2 = excelModel.findFirstMoveForUnit("M6XY000002");
        assertNotNull("An AscMove should exist for unit ", move2);
        Long wiGkey2 = (Long) move2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move3 = excelModel.findFirstMoveForUnit("M6XY000003");
        assertNotNull("An AscMove should exist for unit ", move3);
        Long wiGkey3 = (Long) move3.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        //Update sequencies

        final long numWi1 = 1;
        final long numWi2 = 2;
        final long numWi3 = 3;

        updateSeqAndWiPushRateOffset(wiGkey1, numWi1, 240L, 0L);
        updateSeqAndWiPushRateOffset(wiGkey2, numWi2, 120L, 0L);
        updateSeqAndWiPushRateOffset(wiGkey3, numWi3, 0L, 0L);

        usePushRateTime(true);


        sessionForYard1111().invokeRunnable(() -> {


            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertNotNull(wi1);

            PointOfWork pow = wi1.getWiWqShiftPow();
            assertNotNull(pow);
            
            // The INTRABLOCK strategy and rate 60 are set only on the point of work reached from
            // the first instruction's shift.
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTRABLOCK);
            pow.setPointofworkPushRate(60L);

        }).throwIfError();

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        // The run must leave exactly three intrastack ASC moves stored for the block.
        assertAscMoveCountInDatabase(3, WaMovePurposeEnum.INTRASTACK, blockGkey);

        IAscMove candidateMove1 = results.getResultsModel().findFirstMoveForUnit("M6XY000001");
        IAscMove candidateMove2 = results.getResultsModel().findFirstMoveForUnit("M6XY000002");
        IAscMove candidateMove3 = results.getResultsModel().findFirstMoveForUnit("M6XY000003");

        assertNotNull(candidateMove1);
        assertNotNull(candidateMove2);
        assertNotNull(candidateMove3);

        Date snapShotTime = results.getSnapshotTime() ;

        // With a base of 0 each deadline is snapshot plus the instruction's own offset, for
        // example instruction 1 gets snapshot + 240 s.
        assertEquals("Expecting the intra stack move time matches the push rate time ", DateUtils.addSeconds(snapShotTime, 240), results.getCandidateMoveForWi(wiGkey1).getSnapshotMove().getIntrastackDeadline());
        assertEquals("Expecting the intra stack move time matches the push rate time ", DateUtils.addSeconds(snapShotTime, 120), results.getCandidateMoveForWi(wiGkey2).getSnapshotMove().getIntrastackDeadline());
        assertEquals("Expecting the intra stack move time matches the push rate time ", DateUtils.addSeconds(snapShotTime, 0), results.getCandidateMoveForWi(wiGkey3).getSnapshotMove().getIntrastackDeadline());



        // Earlier push rate times are sequenced first
        assertEquals("Expecting the sequence to be ", (int)numWi1, candidateMove3.getAssignedSequence());
        // Move 3 has offset 0 and gets sequence 1, move 2 with 120 keeps 2, and move 1 with 240
        // goes from 1 to 3.
        assertEquals("Expecting the sequence to be ", (int)numWi2, candidateMove2.getAssignedSequence());
        assertEquals("Expecting the sequence to be ", (int)numWi3, candidateMove1.getAssignedSequence());


    }


    /**
     * Same setup as testIntraMoveUsesPushRateTime but with offsets of 8, 12 and 20 minutes. It
     * checks that deadlines still equal snapshot plus offset when they lie well ahead of the
     * snapshot; sequence is not asserted.
     */
    public void testIntraMovePushRateTimeFarInFuture() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testIntrablockMove.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        IAscMove move1 = excelModel.findFirstMoveForUnit("M6XY000001");
        assertNotNull("An AscMove should exist for unit ", move1);
        Long wiGkey1 = (Long) move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move2 = excelModel.findFirstMoveForUnit("M6XY000002");
        assertNotNull("An AscMove should exist for unit ", move2);
        Long wiGkey2 = (Long) move2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move3 = excelModel.findFirstMoveForUnit("M6XY000003");
        assertNotNull("An AscMove should exist for unit ", move3);
        Long wiGkey3 = (Long) move3.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        //Update sequencies
        final long numWi1 = 1;
        final long numWi2 = 2;
        final long numWi3 = 3;


        // Base offset 0, so the expected deadlines are snapshot + 480, + 720 and + 1200 seconds.
        updateSeqAndWiPushRateOffset(wiGkey1, numWi1, 480L, 0L);
        updateSeqAndWiPushRateOffset(wiGkey2, numWi2, 720L, 0L);
        updateSeqAndWiPushRateOffset(wiGkey3, numWi3, 1200L, 0L);

        usePushRateTime(true);


        sessionForYard1111().invokeRunnable(() -> {


            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertNotNull(wi1);

            PointOfWork pow = wi1.getWiWqShiftPow();
            assertNotNull(pow);

            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTRABLOCK);
            pow.setPointofworkPushRate(60L);

        }).throwIfError();

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        assertAscMoveCountInDatabase(3, WaMovePurposeEnum.INTRASTACK, blockGkey);

        IAscMove candidateMove1 = results.getResultsModel().findFirstMoveForUnit("M6XY000001");
        IAscMove candidateMove2 = results.getResultsModel().findFirstMoveForUnit("M6XY000002");
        IAscMove candidateMove3 = results.getResultsModel().findFirstMoveForUnit("M6XY000003");

        assertNotNull(candidateMove1);
        assertNotNull(candidateMove2);
        assertNotNull(candidateMove3);

        Date snapShotTime = results.getSnapshotTime() ;

        assertEquals("Expecting the intra stack move time matches the push rate time ", DateUtils.addSeconds(snapShotTime, 480), results.getCandidateMoveForWi(wiGkey1).getSnapshotMove().getIntrastackDeadline());
        assertEquals("Expecting the intra stack move time matches the push rate time ", DateUtils.addSeconds(snapShotTime, 720), results.getCandidateMoveForWi(wiGkey2).getSnapshotMove().getIntrastackDeadline());
        assertEquals("Expecting the intra stack move time matches the push rate time ", DateUtils.addSeconds(snapShotTime, 1200), results.getCandidateMoveForWi(wiGkey3).getSnapshotMove().getIntrastackDeadline());

    }


    /**
     * Checks that a vessel load AHT move linked to a quay crane point of work is sequenced ahead
     * of ordinary AHT moves. None of the three stored moves may be initiated.
     */
    public void testBufferedVesselLoadGetsPriority() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testMultipleOutboundMoves.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);


        IAscMove move1 = excelModel.findFirstMoveForUnit("M6XY000001");
        assertNotNull("An AscMove should exist for unit ", move1);
        Serializable wiGkey1 = (Serializable) move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move2 = excelModel.findFirstMoveForUnit("M6XY000002");
        assertNotNull("An AscMove should exist for unit ", move2);
        Serializable wiGkey2 = (Serializable) move2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move3 = excelModel.findFirstMoveForUnit("M6XY000003");
        assertNotNull("An AscMove should exist for unit ", move3);
        Serializable wiGkey3 = (Serializable) move3.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        // AHT instruction gkeys are found inside the session and carried out in atomic longs for
        // the offset updates that follow.
        final AtomicLong ahtWiGkey1 = new AtomicLong();
        final AtomicLong ahtWiGkey2 = new AtomicLong();
        final AtomicLong ahtWiGkey3 = new AtomicLong();

        final long numWi1 = 1;
        final long numWi2 = 2;
        final long numWi3 = 3;

        sessionForYard1111().invokeRunnable(() -> {

            // Find the next AHT move from wiGkey1
            WorkInstruction wi1 = WorkInstruction.hydrate(wiGkey1);
            assertNotNull(wi1);
            assertNotNull(wi1.getNextWorkInstruction());
            // The AHT leg of each unit is the instruction after its yard-side instruction. The
            // offsets and sequences below are written on these AHT instructions.
            WorkInstruction ahtWi1 = wi1.getNextWorkInstruction();
            ahtWiGkey1.set(ahtWi1.getWiGkey());

            WorkInstruction wi2 = WorkInstruction.hydrate(wiGkey2);
            assertNotNull(wi2);
            assertNotNull(wi2.getNextWorkInstruction());
            WorkInstruction ahtWi2 = wi2.getNextWorkInstruction();
            ahtWiGkey2.set(ahtWi2.getWiGkey());

            WorkInstruction wi3 = WorkInstruction.hydrate(wiGkey3);
            assertNotNull(wi3);

            // update the wi move kind to make it a buffered move
            wi3.updateWiMoveKind(WiMoveKindEnum.VeslLoad);

            // The third unit's AHT instruction is the only AHT instruction turned into a vessel
            // load.
            assertNotNull(wi3.getNextWorkInstruction());
            WorkInstruction ahtWi3 = wi3.getNextWorkInstruction();

            // update the wi move kind to make it a buffered move
            ahtWi3.updateWiMoveKind(WiMoveKindEnum.VeslLoad);

            ahtWiGkey3.set(ahtWi3.getWiGkey());

        }).throwIfError();

        usePushRateTime(true);

        // The AHT for unit 1 gets sequence 1 and offset 120; the AHT for unit 2 gets sequence 2
        // and offset 0; both have base 0.
        updateSeqAndWiPushRateOffset(ahtWiGkey1.get(), numWi1, 120L, 0L);
        updateSeqAndWiPushRateOffset(ahtWiGkey2.get(), numWi2, 0L, 0L);


        // This aht work instruction from wi3 will be treated as new buffered move
        linkToQcPow(ahtWiGkey3.get());
        // The buffered AHT shares sequence 1 with unit 1's AHT. It gets offset 0 and a base of
        // 120.
        updateSeqAndWiPushRateOffset(ahtWiGkey3.get(), numWi1, 0L, 120L);

        sessionForYard1111().invokeRunnable(() -> {

            WorkInstruction wi = WorkInstruction.hydrate(ahtWiGkey1.get());
            assertNotNull(wi);

            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);

            // Sets the first AHT's point of work to INTERBLOCK with rate 60 and base 0. This runs
            // after the offset updates, so base 0 is what that point of work holds when the
            // scheduler runs.
            pow.setPointofworkBasePushrateOffset(0L);
            pow.setPointofworkPushRate(60L);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

        }).throwIfError();


        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        // Expected stored order: unit 3 first, unit 2 second, unit 1 last, with no move initiated.
        assertAscMoveIsInitiatedAndSeq(blockGkey,"M6XY000001", false, 3l);
        assertAscMoveIsInitiatedAndSeq(blockGkey,"M6XY000002", false, 2l);
        assertAscMoveIsInitiatedAndSeq(blockGkey,"M6XY000003", false, 1l);

    }


    /**
     * Checks that ASC-initiated yard moves into the xray block are sequenced by push rate offset
     * rather than by instruction sequence.
     */
    public void testAscInitiatedMoveUsesPushRateTime() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscIdPushRateTimeSaTestSuite.testInitiatedMoveMultipleMoves.xlsx";
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);


        IAscMove move1 = excelModel.findFirstMoveForUnit("M6XY000001");
        assertNotNull("An AscMove should exist for unit ", move1);
        Serializable wiGkey1 = (Serializable) move1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move2 = excelModel.findFirstMoveForUnit("M6XY000002");
        assertNotNull("An AscMove should exist for unit ", move2);
        Serializable wiGkey2 = (Serializable) move2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        IAscMove move3 = excelModel.findFirstMoveForUnit("M6XY000003");
        assertNotNull("An AscMove should exist for unit ", move3);
        Serializable wiGkey3 = (Serializable) move3.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");


        sessionForYard1111().invokeRunnable(() -> {

            // The xray block is created and laid out before instructions are moved to it.
            YardTestUtils.initXrayBlock();
            YardTestUtils.layoutXrayBlock();

        }).throwIfError();


        final long numWi1 = 1;
        final long numWi2 = 2;
        final long numWi3 = 3;

        usePushRateTime(true);

        // Each instruction becomes a yard move to a 20-foot position in the XRY block.
        updateWiPositionToXrayBlock(wiGkey1);
        updateWiPositionToXrayBlock(wiGkey2);
        updateWiPositionToXrayBlock(wiGkey3);

        // Sequences 1, 2, 3 get offsets 120, 0 and 60 with base 0. Ordering by offset gives unit 2
        // first, then unit 3, then unit 1.
        updateSeqAndWiPushRateOffset(wiGkey1, numWi1, 120L, 0L);
        updateSeqAndWiPushRateOffset(wiGkey2, numWi2, 0L, 0L);
        updateSeqAndWiPushRateOffset(wiGkey3, numWi3, 60L, 0L);


        sessionForYard1111().invokeRunnable(() -> {

            WorkInstruction wi = WorkInstruction.hydrate(wiGkey3);
            assertNotNull(wi);

            PointOfWork pow = wi.getWiWqShiftPow();
            assertNotNull(pow);

            // INTERBLOCK strategy, rate 60 and base 0 are set on the point of work reached from
            // the third instruction's shift.
            pow.setPointofworkBasePushrateOffset(0L);
            pow.setPointofworkPushRate(60L);
            pow.setPointofworkPushRateStrategyTypeEnum(PowPushRateStrategyTypeEnum.INTERBLOCK);

        }).throwIfError();


        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();


        // All three moves must be initiated, with stored sequences 3, 1 and 2 matching the offset
        // order traced above.
        assertAscMoveIsInitiatedAndSeq(blockGkey,"M6XY000001", true, 3l);
        assertAscMoveIsInitiatedAndSeq(blockGkey,"M6XY000002", true, 1l);
        assertAscMoveIsInitiatedAndSeq(blockGkey,"M6XY000003", true, 2l);


    }


    /**
     * Looks up the stored ASC move for a container in a block and checks its initiated flag and
     * sequence index. The expected values are boxed, so each equality check uses equals on
     * objects, and a Long expected value matches only a Long actual value.
     */
    private void assertAscMoveIsInitiatedAndSeq(Serializable inBlockGkey, String inCtrId, final Boolean inIsInitiated, final Long inExpectedSeq) {

        sessionForYard1111().invokeRunnable(() -> {

            AscMove ascMove = findMoveForContainer(inCtrId, inBlockGkey ) ;
            assertNotNull(ascMove);
            assertEquals("Expecting the move to be initiated ", inIsInitiated, ascMove.getAscmoveIsInitiated());
            assertEquals("Expecting the sequence for " +  inCtrId + " to be ", inExpectedSeq, ascMove.getAscmoveSequenceIndex());

        }).throwIfError();

    }


    /**
     * Moves a work instruction to a 20-foot yard position in the XRY block and marks it as a yard
     * move, all in one session.
     */
    private void updateWiPositionToXrayBlock(Serializable inWiGkey) {
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);

            LocPosition pos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "XRY", null, EquipBasicLengthEnum.BASIC20, true);
            wi.updateWiMoveKind(WiMoveKindEnum.YardMove);
            wi.updateWiPosition(pos);
        }).throwIfError();

    }

    /**
     * Creates a quay crane and finds its point of work. It then gives the PUSHRATE work queue a
     * first related shift on that point of work, starting now.
     */
    private void linkToQcPow(@NotNull final Long inWiGkey) {

        sessionForYard1111().invokeRunnable(() ->{

            Che qcChe = ControlTestUtils.initQcChe("XYQ1", "XYQCTP");
            assertNotNull(qcChe);

            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());
            assertNotNull(pow);


            // Update the WQ to make sure there is a shift
            WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYardKey(), "PUSHRATE");
            WorkShift ws = InventoryTestUtils.findOrCreateWorkShift("PUSHRATE", pow, ArgoUtils.timeNow(), 0L);
            assertNotNull(ws);
            wq.updateWqFirstRelatedShift(ws);
        }).throwIfError();
    }


    /**
     * Builds a candidate move for a work instruction against a mocked reader context and asserts
     * its estimated time is the snapshot time plus the offset in seconds. It hydrates entities, so
     * it must be called inside a yard session.
     */
    private static void assertCandidateMovePushRateMoveTimeMatches(Serializable inWiGkey, @Nullable final Serializable inItvWiGkey, final @NotNull Date inSnapShotTime, final long inOffset){

        // Nice mocks return default values for calls that have no expectation. Only the snapshot
        // time, the model and the imminent dispatch flag are set, each for any number of calls.
        IAscModelMutator model = EasyMock.createNiceMock(IAscModelMutator.class);
        EasyMock.expect(model.getSnapshotTime()).andReturn(inSnapShotTime).anyTimes();

        IAscModelReaderContext context = EasyMock.createNiceMock(IAscModelReaderContext.class);
        EasyMock.expect(context.getModel()).andReturn(model).anyTimes();
        EasyMock.expect(context.isImminentDispatch()).andReturn(true).anyTimes();


        // Both mocks must be switched to replay before the candidate move uses them, or they would
        // still be recording.
        EasyMock.replay(model, context);

        WorkInstruction wi = WorkInstruction.hydrate(inWiGkey) ;
        assertNotNull(wi);

        // The anonymous subclass fixes the related AGV instruction. It returns the hydrated ITV
        // instruction when a gkey is given, and null otherwise.
        ICandidateMove move = new BasicCandidateMove(wi, "test") {
            @Override
            public WorkInstruction getRelatedAgvWi () {
                return inItvWiGkey != null ? WorkInstruction.hydrate(inItvWiGkey) : null;
            }
        };

        move.setModelReaderContext(context);

        // The offset is cast to int for DateUtils.addSeconds; the offsets used here are at most
        // 120.
        assertEquals("Expecting the estimated move time to be ", DateUtils.addSeconds(inSnapShotTime, (int)inOffset), move.getWiEstimatedMoveTime());

    }


    /**
     * Reads the new work instruction gkey recorded on the model move at the given index. The
     * AtomicReference carries the value out of the session lambda.
     */
    private Long getWiGkey(IAscModel inModel, int inIndex) {

        AtomicReference<Long> wiGkey = new AtomicReference<>();

        sessionForYard1111().invokeRunnable(() -> {

            wiGkey.set((Long) inModel.getMoves().getByIndex(inIndex).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));

        }).throwIfError();

        return wiGkey.get();
    }

    /**
     * Finds or creates a synchronous transfer zone instruction for the given instruction, using
     * the AGV from setUp, so _cheGkey must already be set.
     */
    private void findOrCreateTransferZoneWi(@NotNull Serializable inWiGkey) {

        sessionForYard1111().invokeRunnable(() -> {

            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);

            Che agv = Che.hydrate(_cheGkey) ;
            WorkInstruction transferWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(wi, QueueServerClass.getSynchronousTransferType(), agv);

            assertNotNull(transferWi);

        }).throwIfError();

    }


    /**
     * Writes a work instruction's sequence and push rate offset. It then writes the base offset
     * onto the point of work reached through the instruction's work queue and its shift.
     * Instructions that share that point of work share the last base value written.
     */
    private void updateSeqAndWiPushRateOffset(@NotNull Serializable inWiGkey, final long inSeq, Long inPushRateOffset, Long inPointofworkBasePushrateOffset) {

        sessionForYard1111().invokeRunnable(() -> {

            WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
            assertNotNull(wi);

            wi.updateWiSequence(inSeq);
            wi.updateWiPushrateTimeOffset(inPushRateOffset);

            // Asserts the point of work exists, because the base offset has nowhere to go without
            // it. The read-back afterwards confirms the base is non-null.
            PointOfWork pow = wi.getWiWorkQueue().getWqPowViaWorkShift() ;
            assertNotNull(pow);
            pow.setPointofworkBasePushrateOffset(inPointofworkBasePushrateOffset);
            assertNotNull(pow.getPointofworkBasePushrateOffset());


        }).throwIfError();


    }


    /**
     * Creates the AGV inside a session and keeps its gkey in the field for later sessions.
     */
    private void initAgvChe(@NotNull String inCheName) {

        sessionForYard1111().invokeRunnable(() -> {
            _cheGkey = ControlTestUtils.initAgvChe(inCheName).getCheGkey();
        }).throwIfError();

    }

    /**
     * True switches the user context's move time source to push rate time; false resets it to the
     * default setting.
     */
    private void usePushRateTime(boolean inEnable) {
        sessionForYard1111().invokeRunnable(() -> {

            if (inEnable) {
                MoveTimeTestUtils.setMoveTimeSourceToPushrateTime(ContextHelper.getThreadUserContext());
            } else {
                MoveTimeTestUtils.resetToDefaultSetting(ContextHelper.getThreadUserContext());
            }

        }).throwIfError();
    }


}
