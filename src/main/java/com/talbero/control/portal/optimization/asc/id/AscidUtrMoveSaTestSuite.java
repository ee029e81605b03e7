/*
 * Tests the ASC scheduler and dispatcher on UTR moves with decoupled operations turned off, the
 * mode the test names call coupled. Each test looks up its spreadsheet path by name in the map
 * built in setUp. It then either hands that path to an inherited runner, or reads the model
 * itself, writes it to the database and adjusts units, work instructions, work assignments and
 * events inside its own session. After that it runs the scheduler and sometimes the dispatcher and
 * task handlers, and asserts on the resulting model or the stored moves. Session work always sits
 * between startHibernateWithAscUser and endHibernate in try/finally, so a failed assertion still
 * ends the session.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.dispatch.ControlDispatcherPea;
import com.talbero.control.business.dispatch.DispatchValidatorImpl;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.XpwWorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.decking.TransferZoneDeckerUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds only coupled-mode scenarios; the shared runners and assertions it calls come from
 * AbstractUtrMoveSaTestSuite.
 */
public class AscidUtrMoveSaTestSuite extends AbstractUtrMoveSaTestSuite {
    /**
     * Returned by getLogger; setUp raises it to DEBUG and tearDown does not set it back, so it
     * stays at DEBUG after the first test.
     */
    private final static Logger LOGGER = Logger.getLogger(AscidUtrMoveSaTestSuite.class);

    public AscidUtrMoveSaTestSuite(String inS) {
        super(inS);
    }

 /**
  * Runs the base setup first, then raises six loggers to DEBUG, then rebuilds the path map, so
  * every test starts with a fresh map.
  */
 @Override
    protected void setUp() throws Exception {
        super.setUp();
        getLogger().setLevel(Level.DEBUG);
        Logger.getLogger(DispatchValidatorImpl.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.DEBUG);
        Logger.getLogger(ControlUtils.class).setLevel(Level.DEBUG);
        Logger.getLogger(TransferZoneDeckerUtils.class).setLevel(Level.DEBUG);
        createDataPathMap();

    }


    /**
     * Sets back to WARN the five dispatch, manager and decking loggers raised in setUp; the
     * suite's own logger is left as it is.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        // When done change back to warn
        Logger.getLogger(DispatchValidatorImpl.class).setLevel(Level.WARN);
        Logger.getLogger(ControlDispatcherPea.class).setLevel(Level.WARN);
        Logger.getLogger(ControlManagerPea.class).setLevel(Level.WARN);
        Logger.getLogger(ControlUtils.class).setLevel(Level.WARN);
        Logger.getLogger(TransferZoneDeckerUtils.class).setLevel(Level.WARN);


    }


    /**
     * setUp reaches the suite logger through this method, so a subclass that overrides it changes
     * which logger setUp raises.
     */
    protected Logger getLogger() {
        return LOGGER;
    }

    /**
     * Keys are test method names and are read back through getDataPathForTest. Several keys share
     * one workbook: the receival-in-transfer-zone file serves five tests, and the
     * delivery-in-transfer-zone file serves six. The no-ITV-assignment dispatch test has no key of
     * its own and reuses the outbound dispatch key.
     */
    protected void createDataPathMap() {
        _dataPathMap = new HashMap<String, String>();
        _dataPathMap.put("testCoupledSingleUnitReceiveInTransferZone",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
        _dataPathMap.put("testCoupledSingleUnitReceiveInYard",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInYard.xlsx");
        _dataPathMap.put("testCoupledSingleUnitDeliveryInTransferZone",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("testCoupledSingleUnitDeliveryInYard",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInYard.xlsx");
        _dataPathMap.put("testCoupledDispatchOutboundUtrMove",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInLsTz.xlsx");
        _dataPathMap.put("testCoupledDispatchInboundUtrMove",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInLsTz.xlsx");
        _dataPathMap.put("testCoupledOngoingInboundUtrMove",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
        _dataPathMap.put("testCoupledOngoingOutboundUtrMove",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("testCoupledUtrWithMixedMoves",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testCoupledUtrWithMixedMoves.xlsx");
        _dataPathMap.put("testCoupledTransferTimesProperlySet",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.testCoupledTransferTimesProperlySet.xlsx");
        _dataPathMap.put("testCoupledOutboundUtrWithSplit",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("testCoupledOutboundUtrWithHoldNoSplit",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("testCoupledOutboundUtrWithHoldSplit",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
        _dataPathMap.put("testCoupledInboundUtrWithHold",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
        _dataPathMap.put("testUtrInteractionOnContainerLiftWithCoupledOperations",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitReceivalInTransferZone.xlsx");
        _dataPathMap.put("testUtrInterationOnContainerSetWithCoupledOperations",
                "testdata/ascdata/utr/AscUtrMoveSaTestSuite.singleCoupledUnitDeliveryInTransferZone.xlsx");
    }

    /**
     * This test and the eight after it only resolve their own path and pass it to an inherited
     * runner, which holds all the scenario steps and assertions.
     */
    public void testCoupledSingleUnitReceiveInTransferZone() throws Exception {
        String filePath = getDataPathForTest("testCoupledSingleUnitReceiveInTransferZone");
        runSingleUnitRecieveInTransferZone(filePath);
    }

    public void testCoupledSingleUnitReceiveInYard() throws Exception {
        String filePath = getDataPathForTest("testCoupledSingleUnitReceiveInYard");
        runSingleUnitReceiveInYard(filePath);
    }

    public void testCoupledSingleUnitDeliveryInTransferZone() throws Exception {
        String filePath = getDataPathForTest("testCoupledSingleUnitDeliveryInTransferZone");
        runSingleUnitDeliveryInTransferZone(filePath);
    }

    public void testCoupledSingleUnitDeliveryInYard() throws Exception {
        String filePath = getDataPathForTest("testCoupledSingleUnitDeliveryInYard");
        runSingleUnitDeliveryInYard(filePath);
    }

    public void testCoupledDispatchOutboundUtrMove() throws Exception {
          String filePath = getDataPathForTest("testCoupledDispatchOutboundUtrMove");
          runDispatchOutboundUtrMove(filePath);
    }

    public void testCoupledDispatchInboundUtrMove() throws Exception {
        String filePath = getDataPathForTest("testCoupledDispatchInboundUtrMove");
        runDispatchInboundUtrMove(filePath);
    }

    public void testCoupledOngoingInboundUtrMove() throws Exception {
        String filePath = getDataPathForTest("testCoupledOngoingInboundUtrMove");
        runOngoingInboundUtrMove(filePath);
    }

    public void testCoupledOngoingOutboundUtrMove() throws Exception {
        String filePath = getDataPathForTest("testCoupledOngoingOutboundUtrMove");
        runOngoingOutboundUtrMove(filePath);
    }

    public void testCoupledUtrWithMixedMoves() throws Exception {
        String filePath = getDataPathForTest("testCoupledUtrWithMixedMoves");
        runUtrWithMixedMoves(filePath);
    }

    public void testCoupledTransferTimesProperlySet() throws Exception {
        String filePath = getDataPathForTest("testCoupledTransferTimesProperlySet");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Removes the "AYCO" event for UTR010 after the model is stored and before it is read
        // back, so the model built from the database does not see that event for that che.
        deleteEcEventForChe("UTR010", "AYCO");

        // Checks only units 06XY000010 and 06XY000011, the moves whose che is valid. The first
        // must have a time exactly one minute before the snapshot, e.g. a snapshot at 10:00:00.000
        // gives 09:59:00.000, which is 60000 ms earlier. The second only needs a non-null time.
        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        //We're only dealing with the interesting moves for this test. ie, the moves with valid che
        assertNotNull("transfer times should be assigned for " + "06XY000010", dbModel.findFirstMoveForUnit("06XY000010").getTransportInterchangeTime());
        assertNotNull("transfer times should be assigned for " + "06XY000011", dbModel.findFirstMoveForUnit("06XY000011").getTransportInterchangeTime());
        assertEquals("transfer times should match [snapshot time minus one minute] for " + "06XY00010",
                     new Date(dbModel.getSnapshotTime().getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES)),
                     dbModel.findFirstMoveForUnit("06XY000010").getTransportInterchangeTime());
    }


    public void testUtrInteractionOnContainerLiftWithCoupledOperations() throws Exception {
        String filePath = getDataPathForTest("testUtrInteractionOnContainerLiftWithCoupledOperations");

        // Read model from spreadsheet and write to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Use coupled operations
        startHibernateWithAscUser();
        try {
            ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        } finally {
            endHibernate();
        }

        // Run scheduler with 1 block
        AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, getAscidConfigProvider()));


        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        // Update move to be dispatchable next
        IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
        assertNotNull(move);
        // Moving the work instruction to PLANNED and checking that the move is assigned with
        // sequence 1 makes this move the next one runCheDispatcher takes.
        updateWorkInstructionMoveStage(move.getWiGkey(), WiMoveStageEnum.PLANNED);
        assertTrue("move should be next in line to dispatch", move.isAssigned() && move.getAssignedSequence() == 1);


        // Dispatch the move
        Serializable moveGkey = move.getMoveGkey();
        runCheDispatcher();

        // progress the move through particular work instructions on the move
        startHibernateWithAscUser();
        try {
            AscMove moveEntity = AscMove.get(moveGkey);
            assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
            // In this flow a dispatched work assignment shows UNKNOWN status; any other value
            // fails the test before any task is processed.
            assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

            // Moving to lift container
            _ascTasks.processAscMovingToLiftContainer(wa, new Date());

            // Lift the container
            Date liftTime = Calendar.getInstance().getTime();
            _ascTasks.processAscContainerLifted(wa, null, null, liftTime);

        } finally {
            endHibernate();
        }
    }

    /**
     * Mirrors the lift test for a delivery. It does not change the move stage or check the
     * assignment status, and it goes straight to the landed task after dispatch.
     */
    public void testUtrInterationOnContainerSetWithCoupledOperations() throws Exception {
        String filePath = getDataPathForTest("testUtrInterationOnContainerSetWithCoupledOperations");

        // Read model from spreadsheet and write to database
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);


        // Use coupled operations
        startHibernateWithAscUser();
        try {
            ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
        } finally {
            endHibernate();
        }

        // Run scheduler with 1 block
        AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, getAscidConfigProvider()));
        results.assertSuccess();

        IAscModel resultsModel = results.getResultsModel();

        // Move should now be dispatchable
        IAscMove move = resultsModel.findFirstMoveForUnit("06XY000001");
        assertTrue("move should be next in line to dispatch", move.isAssigned() && move.getAssignedSequence() == 1);

        // Dispatch it
        Serializable moveGkey = move.getMoveGkey();
        runCheDispatcher();

        // progress the move through particular work instructions on the move
        startHibernateWithAscUser();
        try {
            AscMove moveEntity = AscMove.get(moveGkey);
            assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
            WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
            assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

            // Set container
            Date setTime = Calendar.getInstance().getTime();
            // Sends only the landed step, with no preceding task; it passes when the call
            // completes without an exception.
            _ascTasks.processAscContainerLanded(wa, null, setTime);

        } finally {
            endHibernate();
        }
    } 

    public void testCoupledOutboundUtrWithSplit() throws Exception {
        String filePath = getDataPathForTest("testCoupledOutboundUtrWithSplit");

        // Read test data from spreadsheet and clear its moves
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The stored block starts with no moves, so every move the scheduler makes has to come
        // from the work instructions and the UTR set up below.
        AscSnapshotTestUtils.deleteAllMoves(excelModel);

        // Write model to database
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Set up the load and yard work instructions and a UTR waiting in the transfer zone
        EquipBasicLengthEnum basicLength = null;
        startHibernateWithAscUser();
        try {
            ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
            UnitFacilityVisit ufv = null;
            UnitYardVisit uyv = null;
            UnitFinder unitFinder = (UnitFinder)Roastery.getBean("unitFinder");
            // A null result fails the test at once; the assertNotNull after it catches a result
            // whose key does not load.
            SearchResults results = unitFinder.findUfvByExactDigits("06XY000001", true, false);
            if (results != null) {
                ufv = (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class, results.getFoundPrimaryKey());
            } else {
                fail("Could not find ufv for 06XY000001");
            }
            assertNotNull("UFV should exist", ufv);
            uyv = ufv.getUyvForYard(ContextHelper.getThreadYard());
            basicLength = ufv.getBasicLength();

            String slot = "XYQCTP";

            // QC Setup
            Che qcChe = ControlTestUtils.initQcChe("XYQC", "XYQCTP");
            PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(qcChe.getCheId(), ContextHelper.getThreadYard());

            // Create a load WI for the unit
            CarrierVisit carrierVisit = uyv.getUyvUfv().getUfvObCv();
            // Plans the load onto the unit's outbound carrier visit and also plans a yard move to
            // the split position; the scheduler has to split the trip between these two.
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, carrierVisit.getCvId(), "010182", pow);

            // Creating a move from yard to TZ block
            WorkInstruction yardWi = ControlTestUtils.planUnitYardMove(uyv, getSplitPos());

            // Make the WIs late enough to be included in the model
            XpwWorkInstruction xpwWi = new XpwWorkInstruction(ContextHelper.getThreadYardKey(), loadWi);
            xpwWi.setWorkinstructionEstimatedMoveTime(new Date(excelModel.getSnapshotTime().getTime() +
                    TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)));

            //Set move numbers at .5 so they're included into the model
            yardWi.updateWiMoveNumber(.5);

            _hibernateApi.save(loadWi);
            _hibernateApi.save(yardWi);

            //Set utr fetching for the load
            Che utrChe = null;
            WorkAssignment utrWa = null;

            // UTR003 is placed in the pool as WORKING in the ATROWTOCOLLECTCNTR step and recorded
            // as both fetch and carry che of the load, so it is the vehicle collecting this unit.
            String utrCheId = "UTR003";
            ChePool chePool = ControlTestUtils.findOrCreateChePool("XYITVPOOL");
            utrChe = ControlTestUtils.findOrCreateChe(utrCheId, CheKindEnum.ITV, chePool, null);
            utrChe.setCheStatusEnum(CheStatusEnum.WORKING);
            utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
            loadWi.updateMvhsFetchCheId(utrCheId);
            loadWi.updateMvhsCarryCheId(utrCheId);

            // Create utr move
            utrWa = WorkAssignment.create(utrChe);
            utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
            utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
            loadWi.updateWiItvWorkAssignment(utrWa);

            // put UTR in the TZ
            LocPosition tzLocPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), getSplitPos(), "", basicLength, true);
            utrChe.setCheLastKnownLocPos(tzLocPosition);
            _hibernateApi.save(utrChe);

            if (utrWa != null) {
                // Set the AYCO event for the utr
                List<EcEvent> events = EcEvent.findByWaAndEventType(utrWa.getWorkassignmentGkey(), "AYCO");
                if (events == null || events.isEmpty()) {
                    String ecEventName = "AYCO";
                    getControlManager().registerEcEvent(ecEventName, new Date(), utrWa, tzLocPosition);
                }
            }
            // Put the load WI back to planned
            loadWi.updateWiMoveStage(WiMoveStageEnum.PLANNED);
        } finally {
            endHibernate();
        }

        //Run asc scheduler
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        // Verify that a TO has been created
        assertAscMoveCountInDatabase(1, blockGkey);
        assertTransferOutCount(1, dbModel, blockGkey);

        // Verify that the start time is less than five minutes in the future
        startHibernateWithAscUser();
        try {
            List<AscMove> moveCollection = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.TRANSFER_OUT);
            AscMove transferOut = moveCollection.get(0);
            Date startTime = transferOut.getAscmoveStartTime();
            // Compares against the current clock rather than the snapshot time: a start time at or
            // after now plus five minutes, e.g. 12:05 when run at 12:00, fails.
            Date fiveMinutesInFuture = new Date(TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES) + ArgoUtils.timeNowMillis());
            assertTrue("The start time should be less than five minutes in the future", fiveMinutesInFuture.after(startTime));
        } finally {
            endHibernate();
        }
    }

    /**
     * Both the yard work instruction target and the UTR position use this slot; a subclass can
     * return another slot to run the same split scenario elsewhere.
     */
    protected String getSplitPos() {
        return "E60021.1";
    }


    public void testDispatchCoupledOutboundUtrMoveWithoutItvWaAttachedToTheWI() throws Exception {
        String filePath = getDataPathForTest("testCoupledDispatchOutboundUtrMove");

        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Long blockGkey = (Long) writeModelToDatabase(excelModel);
        // Index 1 in the spreadsheet model is expected to be unit 06XY000001; the first assertion
        // stops the test if the sheet order changes.
        IAscMove m1 = excelModel.getMoves().getByIndex(1);
        assertEquals("06XY000001", m1.getUnit().getNameKey());


        // First transaction: reads the che from the work instruction's current ITV assignment,
        // then writes 101 into the instruction's ITV assignment key field, so the old link no
        // longer resolves.
        Che utrChe = (Che) sessionForYard1111().invokeCallable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) m1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            WorkAssignment utrWa = wi1.getWiItvWorkAssignment();
             wi1.setFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT_PKEY, 101L);
            return utrWa.getWorkassignmentChe();
        }).getResult();


        // Second transaction: sets the estimated move time one minute ahead and creates a new
        // assignment for the same che. That assignment gets key 101, the value written into the
        // instruction's field, while the instruction no longer returns an ITV assignment.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi1 = WorkInstruction.hydrate((Serializable) m1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY"));
            assertNotNull(wi1);
            wi1.setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), 1));
            assertNull(wi1.getWiItvWorkAssignment());//pkey was changed above
            assertNotNull(utrChe);
            _hibernateApi.refresh(utrChe);//utr might have been updated while refreshing in prior transaction
            WorkAssignment newWa = WorkAssignment.create(utrChe, WaStatusEnum.UNKNOWN, WaMovePurposeEnum.UNKNOWN);
            assertNotNull(newWa);
            newWa.setWorkassignmentPkey(101L); //Make the saved WA orphaned
        }).throwIfError();



        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();

        IAscModel model = results.getResultsModel();
        assertNotNull(model);

        Serializable ascMoveGkey = model.findFirstMoveForUnit("06XY000001").getMoveGkey();
        runCheDispatcher();
        // After dispatch the move's work assignment must still show UNKNOWN, and the inherited
        // check confirms an outbound dispatch with no transfer-zone decking.
        assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
        runAssertForOutboundDispatchWithoutTzDecking(blockGkey);

    }

    /**
     * One task handler is shared by the lift and set tests. It is created when the suite is
     * constructed, before setUp, even though the declaration comes last.
     */
    private final AscTasks _ascTasks = new AscTasks();
}
