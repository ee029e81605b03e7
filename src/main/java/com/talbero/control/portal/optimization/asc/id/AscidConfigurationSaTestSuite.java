/*
 * Tests how the scheduler run by runAscidScheduler orders the moves in one block. Most tests read
 * a spreadsheet model and write it to the database to get a block gkey. They then change work
 * instructions (move kind or estimated move time) and record AGV arrivals in separate Hibernate
 * sessions, run the scheduler, and check each unit's assigned sequence in the results model. The
 * database is the shared state, so the model must be written before any update, and every update
 * must happen before the scheduler runs. The last test touches no database and only compares crane
 * kinematic constants read from two spreadsheets against the default configuration provider.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.calculators.IMoveTimeCalculator;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.id.ilog.AscidIlogTranslator;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Calls writeModelToDatabase, runAscidScheduler, getAscidConfigProvider, the arriveAgv helpers,
 * findMoveForContainer and the Hibernate session methods without qualifying them, so they come
 * from BaseAscDataTestCase. The two protected helpers at the bottom are the only database-editing
 * code defined in this class.
 */
public class AscidConfigurationSaTestSuite extends BaseAscDataTestCase {

    /**
     * Hands the string unchanged to the base class constructor and keeps no state of its own.
     */
    public AscidConfigurationSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Turns housekeeping on for a block that holds a vessel load for 07XY000001 and a housekeeping
     * candidate 07HK000001. It expects the vessel load at sequence 1 and the housekeeping move at
     * sequence 2.
     */
    public void testVesselLoadPlannedBeforeHousekeeping() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testVesselLoadPlannedBeforeHousekeeping.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // The returned key is cast to Long because every later lookup
        // (updateWiMoveKindForContainerMove, findFirstMoveForUnit via the run) is scoped to this
        // block gkey.
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        // The vessel load is expected to be executed first even if a housekeeping move is attached to the block
        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);

        // The flags are set on the provider object that is then passed to runAscidScheduler.
        // Setting them after the run would have no effect on this result.
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.setHousekeepingEnabled(true);
        configProvider.setModelLoggingEnabled(true);

        // This overload takes the customised provider. Tests that call
        // runAscidScheduler(blockGkey) alone use whatever configuration the base class supplies.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        // Sequences are checked as exact values, so 1 means first in the schedule. A third move
        // placed between these two would fail the == 2 check.
        IAscMove hkMove = resultsModel.findFirstMoveForUnit("07HK000001");
        assertNotNull("A housekeeping move should have been created for '07HK000001'", hkMove);
        assertTrue("The housekeeping move for '07HK000001' should be second in the sequence", hkMove.getAssignedSequence() == 2);

        IAscMove outMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", outMove);
        assertTrue("The move for '07XY000001' should first in the sequence", outMove.getAssignedSequence() == 1);
    }

    /**
     * Both units get an AGV arrival at the snapshot time, so the only difference set up here is
     * the move kind: VeslLoad for 07XY000001 and RailLoad for 07XY000002. It expects the vessel
     * load at sequence 1.
     */
    public void testPriorityVesselLoadPlannedBeforePriorityRailLoad() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testPriorityVesselLoadPlannedBeforePriorityRailLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);
        this.updateWiMoveKindForContainerMove("07XY000002", blockGkey, WiMoveKindEnum.RailLoad);

        // Uses the snapshot time of the spreadsheet model rather than the current clock, so
        // arrival times stay consistent with the rest of the model data.
        this.arriveAgvForOutboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());
        this.arriveAgvForOutboundMove("07XY000002", blockGkey, excelModel.getSnapshotTime());

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A housekeeping move should have been created for '07XY000002'", secondMove);
        assertTrue("The move for '07XY000002' should be second in the sequence", secondMove.getAssignedSequence() == 2);

        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("The move for '07XY000001' should first in the sequence", firstMove.getAssignedSequence() == 1);
    }

    /**
     * Both units are vessel loads, but only 07XY000001 has an AGV arrival recorded. The expected
     * order (07XY000001 at 1, 07XY000002 at 2) therefore depends on that single arrival.
     */
    public void testPriorityVesselLoadPlannedBeforeNonpriorityVesselLoad() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testPriorityVesselLoadPlannedBeforeNonpriorityVesselLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);
        this.updateWiMoveKindForContainerMove("07XY000002", blockGkey, WiMoveKindEnum.VeslLoad);

        this.arriveAgvForOutboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A housekeeping move should have been created for '07XY000002'", secondMove);
        assertTrue("The move for '07XY000002' should be second in the sequence", secondMove.getAssignedSequence() == 2);

        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("The move for '07XY000001' should first in the sequence", firstMove.getAssignedSequence() == 1);
    }

    /**
     * Raises the translator logger and the solve-strategy logger to DEBUG before the run. Log4j
     * loggers are shared across the JVM, so these levels stay in force for any test that runs
     * afterwards in the same process.
     */
    public void testArrivedAgvVesselLoadDirectTransferPlannedBeforeInitiatedVesselLoadToRack() throws Exception {
        Logger translatorLogger = Logger.getLogger(AscidIlogTranslator.class);
        translatorLogger.setLevel(Level.DEBUG) ;

        LogUtils.setLogLevel("com.talbero.external.optimization.AscidSchedulerIlogSolveStrategy", Level.DEBUG );

        // The spreadsheet path is written out in full here and does not follow the method-name
        // pattern the other tests use.
        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testArrivedAgvVesselLoadPlannedBeforeInitiatedVesselLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);


        //update wimove move kind to vessel load move
        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);


        // Uses the five-argument overload with offsets -300 and -60 relative to the snapshot time
        // instead of the default arrival used elsewhere. The exact meaning of each offset lies in
        // the base class helper.
        this.arriveAgvForOutboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime(), -300, -60);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        // 07XY000002 gets no move-kind or arrival update here, so its move comes only from the
        // spreadsheet data.
        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A housekeeping move should have been created for '07XY000002'", secondMove);

        // Only the relative order is asserted, so the test still passes if other moves take
        // sequence numbers between or before these two.
        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("'07XY000001' should have a lower sequence than '07XY000002'",
                firstMove.getAssignedSequence() < secondMove.getAssignedSequence());
    }

    /**
     * The reverse of the first test: with housekeeping enabled and a laden move factor of 1.00, it
     * expects housekeeping for 07HK000001 at sequence 1 and the vessel load for 07XY000001 at
     * sequence 2.
     */
    public void testOpportunisticHousekeepingPlannedBeforeVesselLoad() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testOpportunisticHousekeepingPlannedBeforeVesselLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        // For this test, we want the optimizer to choose to schedule the housekeeping move before the vessel load move.
        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.setHousekeepingEnabled(true);

        // getByName must return a DistanceBasedMoveTimeCalculator, or the cast throws
        // ClassCastException. The factor is changed on the calculator held by the provider, which
        // is why it reaches the scheduler run below.
        DistanceBasedMoveTimeCalculator calculator = (DistanceBasedMoveTimeCalculator)configProvider.getCalculators().getByName(IMoveTimeCalculator.NAME_KEY);
        calculator.setHousekeepingLadenMoveFactor(1.00d);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove hkMove = resultsModel.findFirstMoveForUnit("07HK000001");
        assertNotNull("A housekeeping move should have been created for '07HK000001'", hkMove);
        assertTrue("The housekeeping move for '07HK000001' should be second in the sequence", hkMove.getAssignedSequence() == 1);

        IAscMove outMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", outMove);
        assertTrue("The move for '07XY000001' should first in the sequence", outMove.getAssignedSequence() == 2);
    }

    /**
     * Uses the same steps as the priority vessel-load test (two VeslLoad moves, an AGV only for
     * 07XY000001) but reads its own spreadsheet. The expected result is again 07XY000001 at 1 and
     * 07XY000002 at 2.
     */
    public void testDeliveryToRackPlannedBeforeDeliveryToDirect() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testDeliveryToRackPlannedBeforeDeliveryToDirect.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);
        this.updateWiMoveKindForContainerMove("07XY000002", blockGkey, WiMoveKindEnum.VeslLoad);

        this.arriveAgvForOutboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A housekeeping move should have been created for '07XY000002'", secondMove);
        assertTrue("The move for '07XY000002' should be second in the sequence", secondMove.getAssignedSequence() == 2);

        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("The move for '07XY000001' should first in the sequence", firstMove.getAssignedSequence() == 1);
    }

    /**
     * Makes 07XY000001 a YardMove and 07XY000002 a VeslDisch, with inbound AGV arrivals for both
     * at the same snapshot time. It expects the yard move at sequence 1.
     */
    public void testInboundReeferPlannedBeforeVesselDischargeOnRack() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testInboundReeferPlannedBeforeVesselDischargeOnRack.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.YardMove);
        this.updateWiMoveKindForContainerMove("07XY000002", blockGkey, WiMoveKindEnum.VeslDisch);
        this.arriveAgvForInboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());
        this.arriveAgvForInboundMove("07XY000002", blockGkey, excelModel.getSnapshotTime());

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("The move for '07XY000001' should first in the sequence", firstMove.getAssignedSequence() == 1);

        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A move should have been created for '07XY000002'", secondMove);
        assertTrue("The move for '07XY000002' should be second in the sequence", secondMove.getAssignedSequence() == 2);
    }

    /**
     * Mixes directions: an outbound arrival for the vessel load 07XY000001 and an inbound arrival
     * for the discharge 07XY000002. The load is expected at sequence 1 and the discharge at 2.
     */
    public void testVesselLoadPlannedBeforeVesselDischarge() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testVesselLoadPlannedBeforeVesselDischarge.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);
        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);
        this.updateWiMoveKindForContainerMove("07XY000002", blockGkey, WiMoveKindEnum.VeslDisch);

        // The outbound and inbound helpers are chosen to match each unit's move kind set just
        // above.
        this.arriveAgvForOutboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());
        this.arriveAgvForInboundMove("07XY000002", blockGkey, excelModel.getSnapshotTime());
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A Vessel Discharge move should have been created for '07XY000002'", secondMove);
        assertTrue("The move for '07XY000002' should be second in the sequence", secondMove.getAssignedSequence() == 2);

        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("The move for '07XY000001' should first in the sequence", firstMove.getAssignedSequence() == 1);
    }

    /**
     * Makes 07XY000001 and 07XY000003 discharges with inbound arrivals, but asserts on 07XY000002
     * and 07XY000003. It expects them at sequences 2 and 3, and the sequence of 07XY000001 is not
     * checked.
     */
    public void testVesselLoadVsDischargeOnRack() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testVesselLoadPlannedBeforeVesselDischargeOnRack.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);
        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslDisch);
        this.updateWiMoveKindForContainerMove("07XY000003", blockGkey, WiMoveKindEnum.VeslDisch);

        this.arriveAgvForInboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());
        this.arriveAgvForInboundMove("07XY000003", blockGkey, excelModel.getSnapshotTime());
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        IAscMove outboundMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A move should have been created for '07XY000002'", outboundMove);
        assertTrue("The move for '07XY000002' should first in the sequence", outboundMove.getAssignedSequence() == 2);

        IAscMove inboundMove = resultsModel.findFirstMoveForUnit("07XY000003");
        assertNotNull("A Vessel Discharge move should have been created for '07XY000003'", inboundMove);
        assertTrue("The move for '07XY000003' should be second in the sequence", inboundMove.getAssignedSequence() == 3);
    }

    /**
     * Both units are vessel loads with AGVs arrived at the same time, so only their estimated move
     * times differ. It expects the earlier one first.
     */
    public void testTwoVesselLoadWithDiffQCEmt() throws Exception {

        String filepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testTwoVesselLoadWithDiffQCEmt.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);

        this.updateWiMoveKindForContainerMove("07XY000001", blockGkey, WiMoveKindEnum.VeslLoad);
        this.updateWiMoveKindForContainerMove("07XY000002", blockGkey, WiMoveKindEnum.VeslLoad);

        // getAbsoluteTime shifts the snapshot time by the given offset. -90 yields a time earlier
        // than -70, so 07XY000001's EMT precedes 07XY000002's by the 20-unit gap between the
        // offsets.
        Date earlierEmt = AscSchedulerUtils.getAbsoluteTime(-90, excelModel.getSnapshotTime());
        Date laterEmt = AscSchedulerUtils.getAbsoluteTime(-70, excelModel.getSnapshotTime());
        // Written in its own Hibernate session through updateWiEmtForContainerMove. This must
        // happen before runAscidScheduler reads the block.
        this.updateWiEmtForContainerMove("07XY000001", blockGkey, earlierEmt);
        this.updateWiEmtForContainerMove("07XY000002", blockGkey, laterEmt);

        this.arriveAgvForOutboundMove("07XY000001", blockGkey, excelModel.getSnapshotTime());
        this.arriveAgvForOutboundMove("07XY000002", blockGkey, excelModel.getSnapshotTime());
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);

        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        IAscMove secondMove = resultsModel.findFirstMoveForUnit("07XY000002");
        assertNotNull("A Vessel Discharge move should have been created for '07XY000002'", secondMove);
        assertTrue("The move for '07XY000002' should be second in the sequence", secondMove.getAssignedSequence() == 2);

        IAscMove firstMove = resultsModel.findFirstMoveForUnit("07XY000001");
        assertNotNull("A move should have been created for '07XY000001'", firstMove);
        assertTrue("The move for '07XY000001' should first in the sequence", firstMove.getAssignedSequence() == 1);
    }
    /**
     * Uses no database: it reads two spreadsheets and compares one worker from each with the
     * default provider. The end-loading worker C07XYW must match getKinematicsForEndLoadingCrane,
     * and the side-loading worker CM6XYW must match getKinematicsForSideLoadingCrane.
     */
    public void testVerifyKinematicConstantsForSideAndEndLoadingCranes() throws Exception {

    	String endLoadingFilepath = "testdata/ascdata/id/singleTestCases/AscidConfigurationSaTestSuite.testVesselLoadPlannedBeforeHousekeeping.xlsx";
        IAscModel endLoadingExcelModel = AscTestUtils.readImminentDispatchModel(endLoadingFilepath);
        IAscWorker worker1 = endLoadingExcelModel.getWorkers().findByNameKey("C07XYW");
        // One default provider serves both comparisons, so the end-loading and side-loading
        // kinematics come from the same configuration instance.
        IAscConfigurationProvider defaultAscidConfigProvider = AscTestUtils.getDefaultAscidConfigProvider();
        
        assertFalse("Asc block is not a end loading", worker1.isSideLoadingCrane());
        assertNotNull("worker 2 not found", worker1);
        assertNotNull("KinematicConstants for worker 2 not found", worker1.getKinematicConstants());
        // Both values are boxed so that assertEquals(Object, Object) uses Double.equals, which
        // compares exactly with no tolerance. For example, 0.0 and -0.0 would not be equal, and
        // two NaNs would be.
        assertEquals(Double.valueOf(worker1.getKinematicConstants().getAverageUnladenGantryVelocity()), 
        		Double.valueOf(defaultAscidConfigProvider.getKinematicsForEndLoadingCrane().getAverageUnladenGantryVelocity()));
        
        // Reads a spreadsheet that belongs to another suite's test case to get a side-loading
        // (cantilever) block.
        String sideLoadingFilepath = "testdata/ascdata/id/singleTestCases/AscInitiatedMovesSaTestSuite.testSingleMoveWCantileverBlock.xlsx";
        IAscModel sideLoadingExcelModel = AscTestUtils.readImminentDispatchModel(sideLoadingFilepath);
        IAscWorker worker2 = sideLoadingExcelModel.getWorkers().findByNameKey("CM6XYW");

        assertTrue("Asc block is not a side (Cantilever) loading", worker2.isSideLoadingCrane());
        assertNotNull("worker 2 not found", worker2);
        assertNotNull("KinematicConstants for worker 2 not found", worker2.getKinematicConstants());

        assertEquals(Double.valueOf(worker2.getKinematicConstants().getAverageUnladenGantryVelocity()), 
        		Double.valueOf(defaultAscidConfigProvider.getKinematicsForSideLoadingCrane().getAverageUnladenGantryVelocity()));

    }
    
    /**
     * Opens a Hibernate session as the ASC user, finds the stored move for the container in the
     * given block, and sets the move kind on its work instruction. The finally block ends the
     * session even when one of the assertions throws, so a failed lookup does not leave the
     * session open for the next call.
     */
    protected void updateWiMoveKindForContainerMove(@NotNull String inContainerId, @NotNull Long inBlockGkey, @NotNull WiMoveKindEnum inMoveKind) {

        startHibernateWithAscUser();
        try {
            // Returns null when no move was written for this container in this block, which the
            // assertion turns into a test failure with the container id in the message.
            AscMove move = findMoveForContainer(inContainerId, inBlockGkey);
            assertNotNull("A move should have been written for '" + inContainerId + "'", move);

            // The move kind lives on the work instruction, not on the move itself, so a move
            // without a work instruction fails the test here rather than later in the scheduler
            // run.
            WorkInstruction wi = move.getAscmoveWorkInstruction();
            assertNotNull("A work instruction should be referenced by " + move + " for '" + inContainerId + "'", wi);
            wi.updateWiMoveKind(inMoveKind);
        } finally {
            endHibernate();
        }
    }

    /**
     * Follows the same session and lookup pattern as updateWiMoveKindForContainerMove but calls
     * setEstimatedMoveTime with the given date. Tests use it to order moves by EMT.
     */
    protected void updateWiEmtForContainerMove(@NotNull String inContainerId, @NotNull Long inBlockGkey, @NotNull Date inEmt) {

        startHibernateWithAscUser();
        try {
            AscMove move = findMoveForContainer(inContainerId, inBlockGkey);
            assertNotNull("A move should have been written for '" + inContainerId + "'", move);

            WorkInstruction wi = move.getAscmoveWorkInstruction();
            assertNotNull("A work instruction should be referenced by " + move + " for '" + inContainerId + "'", wi);
            // The date is set as given. Callers build it relative to the model's snapshot time so
            // it lines up with the rest of the spreadsheet data.
            wi.setEstimatedMoveTime(inEmt);
        } finally {
            endHibernate();
        }
    }
}
