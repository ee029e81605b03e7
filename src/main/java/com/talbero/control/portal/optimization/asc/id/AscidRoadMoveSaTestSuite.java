/*
 * Integration tests for the imminent-dispatch scheduler on road (truck) moves at exchange lanes
 * and in the yard. Most tests follow the same path: look up a spreadsheet by key, read it into a
 * model, write that model to the database to get a block key, run the scheduler on that block,
 * then check the moves, deferred moves or work assignments that result. setUp builds the
 * key-to-spreadsheet map before each test, so lookups only work after it. Tests that change a
 * persisted carrier visit restore it in a finally block so later tests see the original mode.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.CarrierVisit;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each test reads its own spreadsheet and writes it to the database, so a test can fail only
 * because its data file no longer matches what its assertions expect.
 */
public class AscidRoadMoveSaTestSuite extends BaseAscDataTestCase {

	public AscidRoadMoveSaTestSuite(String inS) {
		super(inS);
	}
	
	static final private Logger LOGGER = Logger.getLogger( AscidRoadMoveSaTestSuite.class );

    /**
     * Runs before every test, so each one starts with INFO logging and a freshly built spreadsheet
     * map.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        LOGGER.setLevel(Level.INFO);
        // Must follow super.setUp(), because it replaces _dataPathMap and should not be
        // overwritten afterwards.
        createDataPathMap();
    }

	protected void createDataPathMap() {
		// A new map on each call, so entries never carry over from one test to the next.
		_dataPathMap = new HashMap<String, String>();
		_dataPathMap.put("testSingleReceivalExchangeLane", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx");
        // Keys need not be distinct files: this key and the TruckPos key both read
        // testSingleReceivalExchangeLane.xlsx, and the Hold key for delivery reads the delivery
        // file.
        _dataPathMap.put("testSingleReceivalExchangeLaneWithHold", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx");
		_dataPathMap.put("testSingleDeliveryExchangeLane", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleDeliveryExchangeLane.xlsx");
        _dataPathMap.put("testSingleDeliveryExchangeLaneWithHold", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleDeliveryExchangeLane.xlsx");
		_dataPathMap.put("testSingleDeliveryTruckInYard", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleDeliveryTruckInYard.xlsx");
        _dataPathMap.put("testCreateRehandleForDeferredMove", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testCreateRehandleForDeferredMove.xlsx");
        _dataPathMap.put("testCreateRehandleForDeferredMoveIfAcceptedMovesBeneath", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testCreateRehandleForDeferredMoveIfAcceptedMovesBeneath.xlsx");
		_dataPathMap.put("testDeferredMovesInSameStack", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testDeferredMovesInSameStack.xlsx");
		_dataPathMap.put("testWritingAndReadingRoadMoves", "testdata/ascdata/road/AscRoadMoveSaTestSuite.writeAndRead.xlsx");
		_dataPathMap.put("testSingleUnitReceival", "testdata/ascdata/road/AscRoadMoveSaTestSuite.singleUnitReceival.xlsx");
		_dataPathMap.put("testSingleUnitDelivery", "testdata/ascdata/road/AscRoadMoveSaTestSuite.singleUnitDelivery.xlsx");
		_dataPathMap.put("testMultipleRoadMoves", "testdata/ascdata/road/AscRoadMoveSaTestSuite.multipleMoves.xlsx");
		_dataPathMap.put("testDeliveryWithMoveSplit", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testDeliveryWithMoveSplit.xlsx");
        _dataPathMap.put("testSingleReceivalExchangeLaneWithTruckPos", "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx");
	}

	/**
	 * A single receival at an exchange lane should yield exactly one TRANSFER_IN move for the
	 * block.
	 */
	public void testSingleReceivalExchangeLane() throws Exception {
		String filePath = getDataPathForTest("testSingleReceivalExchangeLane");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);
        
		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);
	}

    /**
     * Uses the plain receival spreadsheet, then switches the move's truck visit to COMMUNITY
     * before scheduling, so the only difference from the receival test is the carrier mode.
     */
    public void testReceivalWithWrongCvCarrierMode() throws Exception {
        String filePath = getDataPathForTest("testSingleReceivalExchangeLane");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        // The move for unit 04XY000001 leads to its work instruction and from there to the truck
        // visit whose mode is changed.
        IAscMove move = excelModel.findFirstMoveForUnit("04XY000001");
        // The returned carrier visit key is kept so the finally block can restore TRUCK without
        // looking the move up again.
        Long cvGkey = updateCvCarrierMode(move, LocTypeEnum.COMMUNITY);
        try {
            runAscidScheduler(blockGkey).assertSuccess();
            // No moves should be scheduled because the truck visit is in COMMUNITY mode
            assertAscMoveCountInDatabase(0, blockGkey);
        } finally {
            // change the CV back to TRUCK
            updateCvCarrierMode(cvGkey, LocTypeEnum.TRUCK);
        }
    }

    /**
     * Finds the work instruction key stored on the move as the optional property
     * NEW_WORK_INSTRUCTION_GKEY_PROPERTY, loads that WorkInstruction, and changes the mode of its
     * truck visit. The work runs in a yard 1111 transaction, and the truck visit key is handed
     * back through the callback result.
     */
    private Long updateCvCarrierMode(@NotNull final IAscMove inMove, @NotNull final LocTypeEnum inLocTypeEnum) {
        CarinaPersistenceCallback callback = new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                assertNotNull(inMove);
                Long gkey = (Long) inMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
                assertNotNull(gkey);
                WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, gkey);
                assertNotNull(wi);
                updateCarrierMode(wi.getWiTvGkey(), inLocTypeEnum);
                // Stores the truck visit key on the callback so callback.getResult() can return it
                // once invoke has finished.
                setResult(wi.getWiTvGkey());
            }
        };
        sessionForYard1111().invoke(callback);
        return (Long) callback.getResult();
    }

    /**
     * Restores a mode when the carrier visit key is already known; used by the finally block after
     * the move lookup has been done once.
     */
    private void updateCvCarrierMode(@NotNull final Long inCvGkey, @NotNull final LocTypeEnum inLocTypeEnum) {
        sessionForYard1111().invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                updateCarrierMode(inCvGkey, inLocTypeEnum);
            }
        });
    }

    /**
     * Runs with no transaction of its own, so it must be called inside one; both callers call it
     * from doInTransaction. Fails the test if no CarrierVisit exists for the key.
     */
    private void updateCarrierMode(@NotNull final Long inCvGkey, @NotNull final LocTypeEnum inLocTypeEnum) {
        CarrierVisit truckVisit = (CarrierVisit) HibernateApi.getInstance().get(CarrierVisit.class, inCvGkey);
        assertNotNull(truckVisit);
        truckVisit.setFieldValue(ArgoField.CV_CARRIER_MODE, inLocTypeEnum);
        // Reads the mode back through getCvCvd().getCvdCv(), which confirms that the value set on
        // the visit is also seen along that path.
        assertEquals(inLocTypeEnum, truckVisit.getCvCvd().getCvdCv().getCvCarrierMode());
    }

	/**
	 * The delivery version of the exchange-lane test: exactly one TRANSFER_OUT move for the block
	 * is expected.
	 */
	public void testSingleDeliveryExchangeLane() throws Exception {
		String filePath = getDataPathForTest("testSingleDeliveryExchangeLane");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
	}

	/**
	 * With the truck still in the yard, the delivery cannot be planned yet: the scheduler reports
	 * that no scheduling is needed and the move stays deferred.
	 */
	public void testSingleDeliveryTruckInYard() throws Exception {
		String filePath = getDataPathForTest("testSingleDeliveryTruckInYard");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertFalse("schedule should not have scheduled any moves", results.isSchedulingRequired());
        // Uses the original model because no schedule was produced, so the deferred move appears
        // only in the snapshot the scheduler started from.
        IAscModel dbModel = results.getOriginalModel();
        assertDeferredMoveCount(1, dbModel);
	}

    /**
     * A deferred move should lead to one REHANDLE move in the database. The results model then
     * holds exactly one move, and one move is still deferred.
     */
    public void testCreateRehandleForDeferredMove() throws Exception {
        String filePath = getDataPathForTest("testCreateRehandleForDeferredMove");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertEquals("unexpected number of moves", 1, dbModel.getMoves().size());
        assertDeferredMoveCount(1, dbModel);
    }

    /**
     * Same check as the previous test, but with accepted moves under the deferred one. The results
     * model should hold 4 moves while only one REHANDLE is stored and one move stays deferred.
     */
    public void testCreateRehandleForDeferredMoveIfAcceptedMovesBeneath() throws Exception {
        String filePath = getDataPathForTest("testCreateRehandleForDeferredMoveIfAcceptedMovesBeneath");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel dbModel = results.getResultsModel();

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertEquals("unexpected number of moves", 4, dbModel.getMoves().size());
        assertDeferredMoveCount(1, dbModel);
    }

	/**
	 * Two deferred moves in one stack: the scheduler should not run, and both moves should show as
	 * deferred in the original model. Work instructions are not checked here.
	 */
	public void testDeferredMovesInSameStack() throws Exception {
		String filePath = getDataPathForTest("testDeferredMovesInSameStack");
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertFalse("scheduler should not run", results.isSchedulingRequired());
		assertDeferredMoveCount(2, results.getOriginalModel());
	}
	
	/**
	 * Checks only the database round trip, with no scheduling: the two road moves written from the
	 * spreadsheet must be read back for units 04XY000001 and 04XY000002.
	 */
	public void testWritingAndReadingRoadMoves() throws Exception {
		String filePath = getDataPathForTest("testWritingAndReadingRoadMoves");
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);
		
		IAscModel ascModelFromDb = readAscidModelFromDatabase(blockGkey);
		IAscMove roadMoveInbound = ascModelFromDb.findFirstMoveForUnit("04XY000001");
		IAscMove roadMoveOutbound = ascModelFromDb.findFirstMoveForUnit("04XY000002");
		assertNotNull("The road move for 04XY000001 was not created ", roadMoveInbound);
		assertNotNull("The road move for 04XY000002 was not created ", roadMoveOutbound);
		
	}
	
	/**
	 * Passes the spreadsheet path to runModelAndSaveResults instead of doing the read, write and
	 * run steps one by one, then looks for the receival move in the results model.
	 */
	public void testSingleUnitReceival() throws Exception {
		String filePath = getDataPathForTest("testSingleUnitReceival");
		AscSchedulerTestResults ascSchedulerTestResults = runModelAndSaveResults(filePath);
		ascSchedulerTestResults.assertSuccess();
		assertNotNull(ascSchedulerTestResults);
		
		IAscMove roadMoveInbound = ascSchedulerTestResults.getResultsModel().findFirstMoveForUnit("04XY000003");
		assertNotNull("The road move for 04XY000003 was not created ", roadMoveInbound);
	}

	
	/**
	 * The delivery counterpart of testSingleUnitReceival, checking that the results model has a
	 * move for unit 04XY000004.
	 */
	public void testSingleUnitDelivery() throws Exception {
		String filePath = getDataPathForTest("testSingleUnitDelivery");
		AscSchedulerTestResults ascSchedulerTestResults = runModelAndSaveResults(filePath);
		ascSchedulerTestResults.assertSuccess();
		assertNotNull(ascSchedulerTestResults);
		
		IAscMove roadMoveOutbound = ascSchedulerTestResults.getResultsModel().findFirstMoveForUnit("04XY000004");
		assertNotNull("The road move for 04XY000004 was not created ", roadMoveOutbound);
	}
	
	/**
	 * A single model should give an inbound move (04XY000003), an outbound move (04XY000002) and a
	 * rehandle (04XY000011) in one scheduler run.
	 */
	public void testMultipleRoadMoves() throws Exception {
		String filePath = getDataPathForTest("testMultipleRoadMoves");
		AscSchedulerTestResults ascSchedulerTestResults = runModelAndSaveResults(filePath);
		ascSchedulerTestResults.assertSuccess();
		assertNotNull(ascSchedulerTestResults);
		
		IAscMove roadMoveInbound = ascSchedulerTestResults.getResultsModel().findFirstMoveForUnit("04XY000003");
		IAscMove roadMoveOutbound = ascSchedulerTestResults.getResultsModel().findFirstMoveForUnit("04XY000002");
		IAscMove rehandleMove = ascSchedulerTestResults.getResultsModel().findFirstMoveForUnit("04XY000011");
		
		assertNotNull("The road move for 04XY000002 was not created ", roadMoveOutbound);
		assertNotNull("The road move for 04XY000003 was not created ", roadMoveInbound);
		assertNotNull("The re-handle move for 04XY000011 was not created ", rehandleMove);
	}

    /**
     * Runs the scheduler twice, around a CHE dispatch and the completion of the split move. It
     * then checks that the later TRANSFER_OUT move has a start time no more than 90 seconds after
     * the model's time-shift reference time.
     */
    public void testDeliveryWithMoveSplit() throws Exception {
        // this is an intrastack split
        String filePath = getDataPathForTest("testDeliveryWithMoveSplit");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        IAscMove splitMove = null;
        Serializable blockGkey = writeModelToDatabase(excelModel);
        IAscMove roadMove = null;

        // run scheduler
        {
            AscSchedulerTestResults result = runAscidScheduler(blockGkey);
            result.assertSuccess();
            assertTrue("Scheduler should plan moves.", result.isSchedulingRequired());

            // If several moves share a purpose, the last one seen in iteration order is kept.
            for (IAscMove move : result.getResultsModel().getMoves()) {
                if (WaMovePurposeEnum.TRANSFER_OUT.equals(move.getMovePurpose())) {
                    roadMove = move;
                } else if (WaMovePurposeEnum.SPLIT_INTRASTACK.equals(move.getMovePurpose())) {
                    splitMove = move;
                }
            }

            assertNotNull("A move should be created for SPLIT_INTRASTACK.", splitMove);
            assertNotNull("A move should be created for TRANSFER_OUT.", roadMove);    // Note: this is not the trasnfer_out eventually being done.
        }

        // run yard CHE dispatcher and then complete moves
        {
            // We want to make sure that tm is not overloading the road move with start time when oluc moves
            // are involved, simulate by running through the moves.
            runCheDispatcher();
            // Only the split move is completed, so the second run plans the delivery from the
            // stack as it is after the split.
            completeAscMoveWithTaskHandlers(splitMove.getMoveGkey());
        }

        AscSchedulerTestResults result = runAscidScheduler(blockGkey);
        result.assertSuccess();
        assertTrue("Scheduler should plan moves.", result.isSchedulingRequired());
        IAscMove roadMove2 = null;
        for (IAscMove m : result.getResultsModel().getMoves()) {
            if (WaMovePurposeEnum.TRANSFER_OUT.equals(m.getMovePurpose())) {
                roadMove2 = m;
            }
        }
        assertNotNull("A move should be created for TRANSFER_OUT.", roadMove2);
        // AscMove.get needs an open Hibernate session. endHibernate in the finally block closes it
        // even when an assertion fails.
        startHibernateWithAscUser();

        try {
            AscMove ascMove = AscMove.get(roadMove2.getMoveGkey());
            assertNotNull("AscMove should have start time", ascMove.getAscmoveStartTime());

            // The reference time is read from the results model's optional property
            // TIME_SHIFT_REFERENCE_TIME, not from the wall clock.
            Date referenceTime = (Date) result.getResultsModel().getOptionalProperty("TIME_SHIFT_REFERENCE_TIME");
            assertNotNull("Model should have time shift reference time", referenceTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(referenceTime);
            calendar.add(Calendar.SECOND, 90);
            Date referenceTimewithAddedBuffer  = calendar.getTime();
            // compareTo > 0 means strictly later. For example, with a reference of 10:00:00 the
            // limit is 10:01:30, so a start at 10:01:30 passes and one at 10:01:31 fails.
            assertFalse("The AscMove start time should not be more than 90 seconds after the time shift reference time",
                        ascMove.getAscmoveStartTime().compareTo(referenceTimewithAddedBuffer) > 0);
        } finally {
            endHibernate();
        }
    }

    /**
     * Goes past scheduling to dispatch: the work assignment behind the scheduled receival must
     * appear among the CHE dispatcher's assignments.
     */
    public void testSingleReceivalExchangeLaneWithTruckPos() throws Exception {
        String filePath = getDataPathForTest("testSingleReceivalExchangeLaneWithTruckPos");
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);
        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

        // The yard 1111 session is needed only to load the AscMove entity and read its work
        // assignment key, and it is ended before the dispatcher runs.
        startHibernateAtYard1111();
        IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
        assertNotNull("cannot find move for 04XY000001", move);
        Serializable ascMoveGkey = move.getMoveGkey();
        AscMove moveEntity = AscMove.get(ascMoveGkey);
        Serializable ascWaGkey = moveEntity.getAscmoveWorkAssignmentGkey();
        endHibernate();

        ISolveStatusEvent cheSolveStatus = runCheDispatcher();
        // The map goes from CHE to work assignment, so containsValue checks whether any CHE
        // received this assignment.
        Map<Serializable, Serializable> map = getCheToWaDispatchMap(cheSolveStatus);
        assertTrue("work assignment should be dispatched " + ascWaGkey, map.containsValue(ascWaGkey));

        startHibernateAtYard1111();
        try {
            WorkAssignment wa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, ascWaGkey);
            // After dispatch, the stored work assignment status is expected to be UNKNOWN.
            assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
        } finally {
            endHibernate();
        }
    }

    /**
     * Looks up the worker by name key in the results model and passes that worker's assigned moves
     * to the collection overload.
     */
    private Map<IAscMove, WorkInstruction> getGateMoveWorkInstructionMap(AscSchedulerTestResults inAscSchedulerTestResults, String inWorker) {
        IAscWorker ascWorker = inAscSchedulerTestResults.getResultsModel().getWorkers().findByNameKey(inWorker);
        List<IAscMove> moves = ascWorker.getAssignedMoves();
        return getGateMoveWorkInstructionMap(moves);
    }

    /**
     * Given a collection of move snapshots, return a map of gate move snapshot-->work instruction for all gate moves
     */
    private Map<IAscMove, WorkInstruction> getGateMoveWorkInstructionMap(Collection<IAscMove> inMoves) {
        // A move is skipped if it has no work instruction key, if no WorkInstruction is found for
        // the key, or if that instruction is not a gate move.
        Map<IAscMove, WorkInstruction> gateMoveWiMap = new HashMap<IAscMove, WorkInstruction>();
        for (IAscMove move : inMoves) {
            Serializable wiGkey = move.getWiGkey();
            if (wiGkey != null) {
                WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
                if (wi != null && wi.isGateMove()) {
                    gateMoveWiMap.put(move, wi);
                }
            }
        }
        return gateMoveWiMap;
    }

}
