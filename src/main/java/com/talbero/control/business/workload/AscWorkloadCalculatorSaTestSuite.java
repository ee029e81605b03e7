package com.talbero.control.business.workload;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.FreightKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.GeneralReference;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Test;

/*A sprinkling of unit tests for workload*/
public class AscWorkloadCalculatorSaTestSuite extends BaseAscDataTestCase {

    private static final Logger LOGGER = Logger.getLogger(AscWorkloadCalculatorSaTestSuite.class);
    private static final String LS_CHE = "C01XYL";
    private static final String WS_CHE = "C01XYW";
    private static final String TWIN_CNTR_1 = "01XY000001";
    private static final String TWIN_CNTR_2 = "01XY000002";

    // ------------------------------------------------------------
    @SuppressWarnings("WeakerAccess")
    public AscWorkloadCalculatorSaTestSuite(final String inS)
    {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
        // TRACE for the workload business package and DEBUG for the extension workload package,
        // applied before every test in the suite.
        LogUtils.setLogLevel("com.talbero.control.business.workload", Level.TRACE);
        LogUtils.setLogLevel("com.talbero.extension.control.workload", Level.DEBUG);
        // Deletes the ASC_WORKLOAD_FILTER entries before every test. testWorkloadParameters leaves
        // EXCLUDE_EMT_LATER_THAN at "40" and EXCLUDE_DISCHARGE_ON_VESSEL at "TRUE" behind, and
        // without this step the other tests would count workloads with those filters still on.
        clearParamValues();
    }

    //---------------------------------------------------------
    //Vessel load, dispatch and assign Asc, then lift the container
    @Test
    public void testVesselLoad() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselLoad.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselLoad.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // The move kind is overwritten in the database after the model is written. This must
        // therefore follow writeModelToDatabase and come before the first scheduler run. Both twin
        // containers are given the same kind.
        updateWorkInstructionMoveKind(TWIN_CNTR_1, (Long) blockGkey, WiMoveKindEnum.VeslLoad);
        updateWorkInstructionMoveKind(TWIN_CNTR_2, (Long) blockGkey, WiMoveKindEnum.VeslLoad);

        // -------------------->
        // Running ascid will result in one move being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        // The load spreadsheet gives 7 candidate moves, against 5 for the discharge and gate
        // spreadsheets.
        assertEquals("unexpected number of candidate moves", 7, results.getCandidateMoves().size());

        // Workloads are read inside a yard session because findCheAndGetWorkload looks the CHE up
        // in the thread's yard.
        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });


        // ------------------------------------------------------------
        // Dispatch the move that was generated
        // Test results class has no notion of work assignment and de facto wish to be minimally coupled.
        IAscMove move = results.getResultsModel().findFirstMoveForUnit(TWIN_CNTR_1);
        assertNotNull("cannot find move for " + TWIN_CNTR_1, move);

        // ------------------------------------------------------------
        // Dispatch the move
        Serializable waGkey;
        startHibernateWithAscUser();

        try {
            AscMove moveEntity = AscMove.get(move.getMoveGkey());
            assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
            AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);

            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

            // Only the key leaves this session. Each later step rehydrates the work assignment in
            // its own session instead of reusing this entity.
            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            // First step of the status chain UNKNOWN, SENDING, SENT. Each later call passes, as
            // its from-status, the status set by the previous call.
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        } finally {
            // Ended in finally, so a failed assertion inside the block does not leave the session
            // open for the next step.
            endHibernate();
        }

        // Run Ascid...another move request.
        results = runAscidScheduler(blockGkey).assertSuccess();

        // Dispatching the move and setting it to SENDING leaves both counts where they were.
        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
            assertEquals(1, findCheAndGetWorkload(LS_CHE));
            assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Move the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);

            // The work assignment reaches SENT before the ASC is reported as moving to lift the
            // container.
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            _ascTasks.processAscMovingToLiftContainer(wa, new Date());
        } finally {
            endHibernate();
        }

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Move the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);
            Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
        } finally {
            endHibernate();
        }

        // -------------------->
        // ------------------------------------------------------------
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // The lift is the first step that changes a count. WS goes from 3 to 2 because the
          // lifted move is no longer counted, while dispatch, SENDING, SENT and moving to lift all
          // left it at 3. LS stays at 1 throughout.
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });
    }

    //Vessel discharge not dispatched/assigned, Asc lifts container off vessel, not dispatching move
    @Test
    public void testVesselDischarge() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        updateWorkInstructionMoveKind(TWIN_CNTR_1, (Long) blockGkey, WiMoveKindEnum.VeslDisch);
        updateWorkInstructionMoveKind(TWIN_CNTR_2, (Long) blockGkey, WiMoveKindEnum.VeslDisch);

        // -------------------->
        // Running ascid will result in one move being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        // The discharge spreadsheet gives 5 candidate moves. The same file and count are used in
        // testWorkloadParameters and testDefaultWorkloadFilter.
        assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Dispatch the move that was generated
        // First move has work assignment, second does not
        IAscMove move = results.getResultsModel().findFirstMoveForUnit("01XY000004");
        // In the first run 01XY000004 has no move.
        assertNull(move);

        // ------------------------------------------------------------
        // Arrive the AGV for the inbound move
        arriveAgvForInboundMove(TWIN_CNTR_1, (Long) blockGkey, excelModel.getSnapshotTime());

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();


        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });

        move = results.getResultsModel().findFirstMoveForUnit(TWIN_CNTR_1);
        // A move for TWIN_CNTR_1 must exist once the AGV has arrived. The dispatch below needs its
        // key.
        assertNotNull(move);

        // ------------------------------------------------------------
        // Dispatch the move
        Serializable waGkey;
        startHibernateWithAscUser();

        try {
            AscMove moveEntity = AscMove.get(move.getMoveGkey());
            assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
            AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);

            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        } finally {
            endHibernate();
        }

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });


        // ------------------------------------------------------------
        // Move the asc appropriately...
        advanceWorkAssignmentToLifted(waGkey);

        // -------------------->
        // ------------------------------------------------------------
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          // As in vessel load, only the lift lowers WS, from 3 to 2.
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });
    }


    //Vessel discharge not dispatched/assigned, filter test, capping of discharges on vessel
    @Test
    public void testWorkloadParameters() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        updateWorkInstructionMoveKind(TWIN_CNTR_1, (Long) blockGkey, WiMoveKindEnum.VeslDisch);
        updateWorkInstructionMoveKind(TWIN_CNTR_2, (Long) blockGkey, WiMoveKindEnum.VeslDisch);

        // Running ascid will result in one move being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Dispatch the move that was generated
        // First move has work assignment, second does not
        IAscMove move = results.getResultsModel().findFirstMoveForUnit("01XY000004");
        assertNull(move);

        // ------------------------------------------------------------
        // parameter filter checks
        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // Sets EXCLUDE_EMT_LATER_THAN to the non-numeric value "X", passed as the fifth
          // argument. The next run still gives 1 and 3, the same as with no entry at all, so an
          // unparsable value leaves every move counted.
          final GeneralReference gref = GeneralReference.createOrUpdate(
                  "ASC_WORKLOAD_FILTER",
                  "EXCLUDE_EMT_LATER_THAN",
                  null,
                  null,
                  "X",
                  null,
                  null,
                  null,
                  null,
                  null);
          assertNotNull(gref);
        });
        // -------------------->
        // Run ascid again, no filter
        results = runAscidScheduler(blockGkey).assertSuccess();

         sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(3, findCheAndGetWorkload(WS_CHE));
        });

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // The same type and id pair is written again, now with "5". The next run lowers the WS
          // workload from 3 to 2, and 01XY000003 then has no move.
          final GeneralReference gref = GeneralReference.createOrUpdate(
                  "ASC_WORKLOAD_FILTER",
                  "EXCLUDE_EMT_LATER_THAN",
                  null,
                  null,
                  "5",
                  null,
                  null,
                  null,
                  null,
                  null);
          assertNotNull(gref);
        });

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });
        move = results.getResultsModel().findFirstMoveForUnit("01XY000003");
        assertNull(move);

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // With the limit raised to "40" the WS workload becomes 4, one more than the unfiltered
          // 3 seen at the start of this test.
          final GeneralReference gref = GeneralReference.createOrUpdate(
                  "ASC_WORKLOAD_FILTER",
                  "EXCLUDE_EMT_LATER_THAN",
                  null,
                  null,
                  "40",
                  null,
                  null,
                  null,
                  null,
                  null);
          assertNotNull(gref);
        });

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(4, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // EXCLUDE_DISCHARGE_ON_VESSEL is added while EXCLUDE_EMT_LATER_THAN stays at "40", so
          // the next counts come from both filters together. WS drops from 4 to 2, and neither
          // 01XY000003 nor 01XY000004 gets a move.
          final GeneralReference gref = GeneralReference.createOrUpdate(
                  "ASC_WORKLOAD_FILTER",
                  "EXCLUDE_DISCHARGE_ON_VESSEL",
                  null,
                  null,
                  "TRUE",
                  null,
                  null,
                  null,
                  null,
                  null);
          assertNotNull(gref);
        });

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });

        // -------------------->
        //both moves should have been filtered
        move = results.getResultsModel().findFirstMoveForUnit("01XY000003");
        assertNull(move);
        move = results.getResultsModel().findFirstMoveForUnit("01XY000004");
        assertNull(move);
    }

    public void testDefaultWorkloadFilter() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
                        "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.vesselDischarge.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);
        updateWorkInstructionMoveKind(TWIN_CNTR_1, (Long) blockGkey, WiMoveKindEnum.VeslDisch);
        updateWorkInstructionMoveKind(TWIN_CNTR_2, (Long) blockGkey, WiMoveKindEnum.VeslDisch);

        // Removes the AscWorkloadFilter extension before the first scheduler run. With it gone,
        // the same spreadsheet gives a WS workload of 2, where testVesselDischarge gets 3.
        sessionForYard1111()
                .throwIfError()
                .invokeRunnable(() -> ExtensionTestUtils.deleteExtension("AscWorkloadFilter"));

        // -------------------->
        //Unit 1 has work assignment but does not block unit 2, so two moves are created
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(1, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        IAscMove move = results.getResultsModel().findFirstMoveForUnit("01XY000004");
        assertNull(move);
        move = results.getResultsModel().findFirstMoveForUnit("01XY000003");
        assertNull(move);

        // Recreates the extension deleted above from its library script, so tests that run later
        // in the same yard find it present again. This is reached only when every assertion above
        // has passed.
        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          final String extension =
                          "extension/system/workload/AscWorkloadFilter.groovy";
          ExtensionTestUtils.createLibraryGroovyExtension(ContextHelper.getThreadUserContext(),
                          extension, ContextHelper.getThreadUserContext().getScopeCoordinate());
        });
    }
    //Gate delivery
    @Test
    @SuppressWarnings("Duplicates")
    public void testGateDelivery() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.gateDelivery.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.gateDelivery.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // -------------------->
        // Running ascid will result in one move being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // Gate work puts the larger count on LS_CHE (4) while WS_CHE stays at 1. The lift below
          // lowers LS from 4 to 3.
          assertEquals(4, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Dispatch the move that was generated
        // Test results class has no notion of work assignment and de facto wish to be minimally coupled.
        IAscMove move = results.getResultsModel().findFirstMoveForUnit(TWIN_CNTR_1);
        assertNotNull("cannot find move for " + TWIN_CNTR_1, move);

        // ------------------------------------------------------------
        // Dispatch the move
        Serializable waGkey;
        startHibernateWithAscUser();

        try {
            AscMove moveEntity = AscMove.get(move.getMoveGkey());
            assertNotNull("cannot find asc move: " + move.getMoveGkey(), moveEntity);
            AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);

            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        } finally {
            endHibernate();
        }

        // Run ascid...another move request.
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(4, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Move the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);

            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            _ascTasks.processAscMovingToLiftContainer(wa, new Date());
        } finally {
            endHibernate();
        }

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(4, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Lift the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);
            Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
        } finally {
            endHibernate();
        }

        // -------------------->
        // ------------------------------------------------------------
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // As with vessel work, only the lift changes a count, here on the LS side: 4 becomes 3.
          assertEquals(3, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });
    }


    //Gate receival
    @Test
    @SuppressWarnings("Duplicates")
    public void testGateReceival() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.gateReceival.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.gateReceival.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // -------------------->
        // Running ascid will result in one move being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        assertEquals("unexpected number of candidate moves", 5, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(4, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Dispatch the move that was generated
        // Test results class has no notion of work assignment and de facto wish to be minimally coupled.
        IAscMove move = excelModel.findFirstMoveForUnit(TWIN_CNTR_1);
        // The unit must exist in the spreadsheet model, or the key property below cannot be read.
        assertNotNull(move);
        // The move here comes from the spreadsheet model, not from the scheduler results. Its
        // database AscMove key is therefore read from the NEW_ASCMOVE_GKEY_PROPERTY property
        // rather than from getMoveGkey.
        Serializable moveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");


        // ------------------------------------------------------------
        // Dispatch the move
        Serializable waGkey;
        startHibernateWithAscUser();

        try {
            AscMove moveEntity = AscMove.get(moveGkey);
            assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
            AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);

            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        } finally {
            endHibernate();
        }

        // Run ascid...another move request.
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(4, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Move the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);

            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            _ascTasks.processAscMovingToLiftContainer(wa, new Date());
        } finally {
            endHibernate();
        }

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(4, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Lift the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            Date liftTime = Calendar.getInstance().getTime();
            assertNotNull(wa);
            _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
        } finally {
            endHibernate();
        }

        // -------------------->
        // ------------------------------------------------------------
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(3, findCheAndGetWorkload(LS_CHE));
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });
    }

    //Intrablock rehandle - takes place post Asc with LS
    @Test
    @SuppressWarnings("Duplicates")
    public void testIntraBlockRehandle() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.intrablockRehandle.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.intrablockRehandle.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // -------------------->
        // Running ascid will result in three moves being created.  The corresponding work assignment is not yet dispatched.  One move is a rehandle.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        assertEquals("unexpected number of candidate moves", 3, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // Only the sum of both CHEs is checked, so the rehandle may land on either CHE without
          // failing the test. The sum stays at 3 until the lift and then drops to 2.
          assertEquals(3, findCheAndGetWorkload(LS_CHE) + findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Dispatch rehandles
        IAscMove move = results.getResultsModel().findFirstMoveForUnit("01XY000003");
        assertNotNull("cannot find move for 01XY000003", move);

        // The CHE dispatcher creates the work assignment here instead of dispatchAscMoveTestsOnly.
        // The assignment must already exist on the move when it is read below.
        runCheDispatcher();
        // ------------------------------------------------------------
        // Dispatch the move
        Serializable waGkey;
        startHibernateWithAscUser();

        try {
            AscMove moveEntity = AscMove.get(move.getMoveGkey());
            assertNotNull("cannot find asc move", moveEntity);

            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
            // The move for 01XY000003 must carry the REHANDLE purpose, not that of an ordinary
            // block move.
            assertEquals("Expected a rehandle move ", WaMovePurposeEnum.REHANDLE, wa.getWorkassignmentMovePurposeEnum());

            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        } finally {
            endHibernate();
        }

        // Run ascid...another move request.
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(3, findCheAndGetWorkload(LS_CHE) + findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Move the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);

            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            _ascTasks.processAscMovingToLiftContainer(wa, new Date());
        } finally {
            endHibernate();
        }

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(3, findCheAndGetWorkload(LS_CHE) + findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Lift the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);
            Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
        } finally {
            endHibernate();
        }

        // -------------------->
        // ------------------------------------------------------------
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(2, findCheAndGetWorkload(LS_CHE) + findCheAndGetWorkload(WS_CHE));
        });
    }

    //Intrablock split, doesn't dispatch
    @Test
    @SuppressWarnings("Duplicates")
    public void testIntraBlockSplit() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.intrablockSplit.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel("testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.intrablockSplit.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // -------------------->
        // Running ascid will result in one move being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();

        assertEquals("unexpected number of candidate moves", 4, results.getCandidateMoves().size());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(2, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Dispatch the move that was generated
        // Test results class has no notion of work assignment and de facto wish to be minimally coupled.
        IAscMove move = results.getResultsModel().findFirstMoveForUnit(TWIN_CNTR_1);
        assertNotNull(move);

        // ------------------------------------------------------------
        // Dispatch rehandles
        runCheDispatcher();
        // ------------------------------------------------------------
        // Dispatch the move
        Serializable waGkey;
        startHibernateWithAscUser();

        try {
            AscMove moveEntity = AscMove.get(move.getMoveGkey());
            assertNotNull(moveEntity);

            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull(wa);

            waGkey = moveEntity.getAscmoveWorkAssignmentGkey();
            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
        } finally {
            endHibernate();
        }

        // Run ascid...another move request.
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(2, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Move the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);

            getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            _ascTasks.processAscMovingToLiftContainer(wa, new Date());
        } finally {
            endHibernate();
        }

        // -------------------->
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(2, findCheAndGetWorkload(LS_CHE));
          assertEquals(2, findCheAndGetWorkload(WS_CHE));
        });

        // ------------------------------------------------------------
        // Lift the asc appropriately...
        startHibernateWithAscUser();

        try {
            WorkAssignment wa = WorkAssignment.hydrate(waGkey);
            assertNotNull(wa);
            Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(wa, null, null, liftTime);
        } finally {
            endHibernate();
        }

        // -------------------->
        // ------------------------------------------------------------
        // Run ascid again
        results = runAscidScheduler(blockGkey).assertSuccess();

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          assertEquals(2, findCheAndGetWorkload(LS_CHE));
          // In the split case the lift lowers WS from 2 to 1 and leaves LS at 2.
          assertEquals(1, findCheAndGetWorkload(WS_CHE));
        });
    }

    //================================================================================================================================
    //Work instruction for a twin move exists with a delay after ASC scheduling time.
    //Verify the deferred move count and the CHE workloads after ASC scheduling.
    public void testDeferredMoveCountedOnce() throws Exception {

        //  start with an Excel-based model with sa assignments
        String path = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testDeferredMoveCountedOnceAsc.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
                "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testDeferredMoveCountedOnceAsc.xlsx");

        // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // -------------------->
        // Running ascid will result in two moves being created.  The corresponding work assignment is not yet dispatched.
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        // verify deferred move count is "3" before any ASC moves are dispatched.
        assertDeferredMoveCount(3 /*expected*/, results.getOriginalModel());

        sessionForYard1111().throwIfError().invokeRunnable(() ->
        {
          // This spreadsheet uses the CHEs C04XYE and C04XYW rather than LS_CHE and WS_CHE. All 3
          // moves fall on C04XYE.
          assertEquals(3, findCheAndGetWorkload("C04XYE"));
          assertEquals(0, findCheAndGetWorkload("C04XYW"));
        });
    }

//================================================================================================================================
//verify the workload of the CHE assigned to the twin-lift move planned for the twin CNTRs
public void testWorkloadForTwinLift() throws Exception {

    String filePath = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testWorkloadForTwinLift.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
            "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testWorkloadForTwinLift.xlsx");

          // write the model into the database.
        Serializable blockGkey = writeModelToDatabase(excelModel);

    // Verify there are 2 moves created, one for each container.
    // The corresponding work assignment is not yet dispatched.
    assertEquals(2, excelModel.getMoves().size());

    // plan the moves For each container as twin-lift move
    planMovesAsTwinLift(excelModel);


    // Running ASCID will result in one twinLift move being created, which retains the ids of
    // both the twin CNTRs, and WI gkeys must be updated
    AscSchedulerTestResults result = runAscidScheduler(blockGkey);
    result.assertSuccess();

    // The two spreadsheet moves become one AscMove in the database.
    assertAscMoveCountInDatabase(1, blockGkey);

    IAscMove dbMove = result.getResultsModel().getMoves().getByIndex(1);
    assertMoveIsTwin(dbMove);

    // verify CHE workloads
    sessionForYard1111().throwIfError().invokeRunnable(() ->
    {
      // One twin-lift move counts as 1 on WS_CHE, not 2. In testDischargeMovesPlannedAsSingleLift,
      // the same two containers planned separately give 2.
      assertEquals(0, findCheAndGetWorkload(LS_CHE));
      assertEquals(1, findCheAndGetWorkload(WS_CHE));
    });

    assertAssignedChe(WS_CHE, dbMove);
}

// verify the workload of the CHE assigned to the separately planned, but twin CNTRs
public void testDischargeMovesPlannedAsSingleLift() throws Exception {

    String filePath = "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testDischargeMovesPlannedAsSingleLift.xlsx";
    IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
            "testdata/ascdata/workload/AscWorkloadEstimatorSaTestSuite.testDischargeMovesPlannedAsSingleLift.xlsx");

    // write the model into the database.
    Serializable blockGkey = writeModelToDatabase(excelModel);

    // Verify there are 2 moves created, one for each container.
    // The corresponding work assignment is not yet dispatched.
    assertEquals(2, excelModel.getMoves().size());

    // The result is not used; the call only looks the unit up.
    excelModel.findFirstMoveForUnit(TWIN_CNTR_1); // confirm this UFV exists in the XLS file


    AscSchedulerTestResults result = runAscidScheduler(blockGkey);
    result.assertSuccess();

    // Without twin planning, each container keeps its own AscMove, so there are 2.
    assertAscMoveCountInDatabase(2, blockGkey);

    IAscMove dbMove1 = result.getResultsModel().findFirstMoveForUnit(TWIN_CNTR_1);
    assertAscMoveIsSingle(dbMove1);
    IAscMove dbMove2 = result.getResultsModel().findFirstMoveForUnit(TWIN_CNTR_2);
    assertAscMoveIsSingle(dbMove2);

    // verify CHE workloads
    sessionForYard1111().throwIfError().invokeRunnable(() ->
    {
        assertEquals(0, findCheAndGetWorkload(LS_CHE));
        assertEquals(2, findCheAndGetWorkload(WS_CHE));
    });

    assertAssignedChe(WS_CHE, dbMove1);
    assertAssignedChe(WS_CHE, dbMove2);
}
//================================================================================================================================
    private static int findCheAndGetWorkload(String inCheID)
    {
        Yard yard = ContextHelper.getThreadYard();
        assertNotNull(yard);

        Che che = Che.findCheByShortName(inCheID, yard);
        assertNotNull(che);
        return che.getCheWorkLoad().intValue();
    }

    /**
     * Removes the three ASC_WORKLOAD_FILTER parameters that the workload counts depend on. An
     * entry that is not found is skipped, so on a clean database this does nothing.
     */
    private void  clearParamValues()
    {
        sessionForYard1111().throwIfError().invokeRunnable(() -> {
            GeneralReference gref;

            gref = GeneralReference.findUniqueEntryById("ASC_WORKLOAD_FILTER", "EXCLUDE_DISCHARGE_ON_VESSEL", null, null);
            if (gref != null)
                Roastery.getHibernateApi().delete(gref);
            // EXCLUDE_EMT_EARLIER_THAN is never set in this suite but is cleared as well, so no
            // value of it left in the database affects the counts.
            gref = GeneralReference.findUniqueEntryById("ASC_WORKLOAD_FILTER", "EXCLUDE_EMT_EARLIER_THAN", null, null);
            if (gref != null)
                Roastery.getHibernateApi().delete(gref);
            gref = GeneralReference.findUniqueEntryById("ASC_WORKLOAD_FILTER", "EXCLUDE_EMT_LATER_THAN", null, null);
            if (gref != null)
                Roastery.getHibernateApi().delete(gref);
        });
    }

    /**
     * Both units must be present in the spreadsheet model. Their two moves are then passed
     * together to updateWiTwinLiftSuitable.
     */
    private void planMovesAsTwinLift(@NotNull IAscModel inExcelModel)
    {
        IAscMove move1 = inExcelModel.findFirstMoveForUnit(TWIN_CNTR_1); // confirm this UFV exists in the XLS file
        IAscMove move2 = inExcelModel.findFirstMoveForUnit(TWIN_CNTR_2); // confirm this UFV exists in the XLS file
        updateWiTwinLiftSuitable(move1, move2);
    }

    private void updateWiFreightKind(@NotNull Long inWiGkey)
    {
        sessionForYard1111()
                .invokeRunnable(() ->
                {
                    WorkInstruction wi1 = WorkInstruction.hydrate(inWiGkey);
                    wi1.getWiUfv().getUfvUnit().updateFreightKind(FreightKindEnum.FCL);
                })
                .throwIfError();
    }
    /**
     * Checks the persisted AscMove, rehydrated by key in a new session, rather than the IAscMove
     * taken from the results.
     */
    private void assertMoveIsTwin(@NotNull IAscMove inDbMove)
    {
        sessionForYard1111()
                .invokeRunnable(() ->
                {
                    AscMove ascMove = AscMove.hydrate(inDbMove.getMoveGkey());
                    assertTrue(ascMove.isTwinLiftAscMove());
                })
                .throwIfError();
    }

    /**
     * Checks both the entity's twin-lift flag and the twin-lift fields of the results move.
     */
    private void assertAscMoveIsSingle(@NotNull IAscMove inDbMove)
    {
        sessionForYard1111()
                .invokeRunnable(() ->
                {
                    AscMove move = AscMove.hydrate(inDbMove.getMoveGkey());
                    assertFalse(move.isTwinLiftAscMove());
                    assertNoTwinLiftAscMoveFields(inDbMove);
                })
                .throwIfError();
    }

    /**
     * The expected string is the CHE short name used by findCheAndGetWorkload. This holds only
     * while the assigned worker's name key equals that short name.
     */
    private void assertAssignedChe(@NotNull String inExpectedCheString, @NotNull IAscMove inDbMove)
    {
                sessionForYard1111()
                        .invokeRunnable(() -> assertEquals(inExpectedCheString, inDbMove.getAssignedWorker().getNameKey()))
                        .throwIfError();
    }


}
