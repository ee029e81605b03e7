package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.ExchangeArea;
import com.talbero.argo.business.model.ExchangeLane;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.reference.Container;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.model.ControlManagerPea;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.portal.dispatch.CheDispatchDataHolder;
import com.talbero.control.portal.dispatch.CheDispatchDataHolderCollection;
import com.talbero.control.portal.dispatch.CheDispatchJobData;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.CheUnitAssignment;
import com.talbero.control.portal.dispatch.DefaultCheDispatchConfigurationProvider;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlock;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.BizRequest;
import com.talbero.framework.portal.CrudOperation;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.InventoryField;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.Unit;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.InventoryUtil;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.road.RoadBizMetafield;
import com.talbero.road.RoadField;
import com.talbero.road.business.RoadTestUtils;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.road.presentation.RoadDelegate;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.YardConfig;
import com.talbero.yard.YardField;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Integration tests that use Excel file to create a of model for input into the Asc CheDispatcher.
 */
public class AscDispatchSaTestSuite extends BaseAscDataTestCase {

	private static final String TEST_ADVANCED_SCHEDULER_LOAD_DATA_TWO_MOVES_XML = "testdata/agvdata/system/advanced/AgvAdvancedSchedulerVesselLoadTestData_twoLoadMoves.xml";
	private static final String TEST_GATE_ID = "TEST_GATE";
	private static final String YARD = "yard";

	/**
	 * Tests in this suite follow one pattern: read an Excel model, write it to the database, run
	 * the ASC scheduler and/or CHE dispatcher, then check the work assignment status. UNKNOWN is
	 * taken as dispatched and PENDING_DISPATCH as held back.
	 */
	public AscDispatchSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Debug logging and event distribution changes made here are undone in tearDown. The live
	 * position cache is cleared so each dispatcher test starts from the database, not from
	 * positions cached by an earlier test.
	 */
	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
		setLogLevel(Level.DEBUG);
		ControlTestUtils.setCodeExtensionLogLevelMoreVerbose();
		// Event distribution is off for the whole test and turned back on in tearDown.
		EventBusTestUtils.setEventDistribution(false);
		//ensure that the yard models drop any cache state prior to running each Che Dispatcher test.
		//so, make sure that we always start with a clean set of data
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	/**
	 * Sets the same level on the extension callback, dispatcher, manager and suite loggers, so
	 * setUp and tearDown switch them together.
	 */
	private static void setLogLevel(Level inLevel) {
		org.apache.log4j.Logger.getLogger(AbstractExtensionCallback.class).setLevel(inLevel);
		org.apache.log4j.Logger.getLogger(ControlDispatcherPea.class).setLevel(inLevel);
		org.apache.log4j.Logger.getLogger(ControlManagerPea.class).setLevel(inLevel);
		// LOGGER is declared at the end of the class but is static, so it is initialised when the
		// class loads, before setUp can call this.
		LOGGER.setLevel(inLevel);

	}

	/**
	 * Restores event distribution and log levels before the base tearDown runs. The cache is
	 * cleared again afterwards so positions cached here do not leak into the next test.
	 */
	@Override
	protected void tearDown() throws Exception
	{
		EventBusTestUtils.setEventDistribution(true);
		setLogLevel(Level.WARN);
		ControlTestUtils.setCodeExtensionLogLevelLessVerbose();
		super.tearDown();
		//ensure that the yard models drop any cache state after running each Che Dispatcher test
		sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey())).throwIfError();
	}

	/**
	 * Test that an Housekeeping move is not dispatched to Asc when its destination becomes occupied.
	 * @throws Exception occurred when the test is executed
	 */
	public void testUnsuccessfulDispatchOfHousekeepingMoveWhenDestinationBecomesOccupied() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testUnsuccessfulDispatchOfHousekeepingMoveWhenUnitPositionChanges.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertAscMoveCountInDatabase(1, blockGkey);

		// Try to dispatch the housekeeping move.
		runCheDispatcher();

		// Initialised to null because it is assigned inside the try, and Java needs a definite
		// value for the use after the finally.
		Long hkAscMoveGkey = null;
		startHibernateWithAscUser();
		try {
			// The move is looked up by container within the block, because the dispatcher run may
			// have replaced the move the model wrote.
			AscMove hkMove = findMoveForContainer("08XY000001", blockGkey);
			hkAscMoveGkey = hkMove.getAscmoveGkey();
		} finally {
			endHibernate();
		}

		assertWaStatusForAscMove(hkAscMoveGkey, WaStatusEnum.PENDING_DISPATCH); // Asc move to be dispatched sometime later when the specified position is free.
	}

	/**
	 * A simple test that runs the scheduler and verifies that a transfer-in Ascmove is written for the single Externalized
	 * WorkInstruction.  It then runs the CheDispatcher and verifies that a work assignment is associated with the Ascmove
	 * and that the work assignment is dispatched.
	 *
	 * @throws Exception submit solver event or work instruction read test exception.
	 */
	public void testSingleReceivalExchangeLaneWithTpTier() throws Exception {
		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleReceivalExchangeLane.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//Run Scheduler because a work assignment should not be created without an ascmove
		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		//The move's work assignment should be created during the running of the CHE dispatcher
		runCheDispatcher();

		IAscMove receivalMove = excelModel.findFirstMoveForUnit("04XY000001");
		// The ASC move gkey is read back from the model after writeModelToDatabase, which records
		// the new gkeys as optional properties.
		Serializable receivalMoveGkey = (Serializable) receivalMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(receivalMoveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * A simple test that runs the scheduler and verifies that a transfer-out Ascmove is written for the single Externalized
	 * WorkInstruction.  It then runs the CheDispatcher and verifies that a work assignment is associated with the Ascmove
	 * and that the work assignment is dispatched.
	 *
	 * @throws Exception submit solver event or work instruction read test exception.
	 */
	public void testSingleDeliveryExchangeLaneWithTpTier() throws Exception {
		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleDeliveryExchangeLane.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//Run Scheduler because a work assignment should not be created without an ascmove
		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//The move's work assignment should be created during the running of the CHE dispatcher
		runCheDispatcher();

		IAscMove deliveryMove = excelModel.findFirstMoveForUnit("04XY000001");
		Serializable deliveryMoveGkey = (Serializable) deliveryMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(deliveryMoveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * A simple test that runs the scheduler and verifies that a transfer-in Ascmove is written for the single Externalized
	 * WorkInstruction.  It then runs the CheDispatcher and verifies that a work assignment is associated with the Ascmove
	 * and that the work assignment is dispatched.
	 *
	 * @throws Exception submit solver event or work instruction read test exception.
	 */
	public void testSingleReceivalExchangeLaneWithoutTpTier() throws Exception {
		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleReceivalExchangeLaneNoTpTier.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		IAscMove receivalMovePrewrite = excelModel.findFirstMoveForUnit("04XY000001");
		// The no-tier flag is set on the model move before the write, so the written exchange-lane
		// data reflects it. Setting it after writeModelToDatabase would have no effect on the
		// database.
		receivalMovePrewrite.setOptionalProperty("EXCHANGE_LANE_HAS_NO_TIER", Boolean.TRUE);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//Run Scheduler because a work assignment should not be created without an ascmove
		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		//The move's work assignment should be created during the running of the CHE dispatcher
		runCheDispatcher();

		IAscMove receivalMove = excelModel.findFirstMoveForUnit("04XY000001");
		Serializable receivalMoveGkey = (Serializable) receivalMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(receivalMoveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * A simple test that runs the scheduler and verifies that a transfer-out Ascmove is written for the single Externalized
	 * WorkInstruction.  It then runs the CheDispatcher and verifies that a work assignment is associated with the Ascmove
	 * and that the work assignment is dispatched.
	 *
	 * @throws Exception submit solver event or work instruction read test exception.
	 */
	public void testSingleDeliveryExchangeLaneWithoutTpTier() throws Exception {
		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testSingleDeliveryExchangeLaneNoTpTier.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		IAscMove deliveryMovePrewrite = excelModel.findFirstMoveForUnit("04XY000001");
		// Same ordering as the receival case: the flag must be on the model before the write.
		deliveryMovePrewrite.setOptionalProperty("EXCHANGE_LANE_HAS_NO_TIER", Boolean.TRUE);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		//Run Scheduler because a work assignment should not be created without an ascmove
		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

		//The move's work assignment should be created during the running of the CHE dispatcher
		runCheDispatcher();

		IAscMove deliveryMove = excelModel.findFirstMoveForUnit("04XY000001");
		Serializable deliveryMoveGkey = (Serializable) deliveryMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(deliveryMoveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}
	
	public void testFloatingRehandle() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testFloatingRehandle.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);
		
		IAscMove rehandleMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable rehandleGkey = (Serializable) rehandleMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		
		// kick the che dispatcher and verify the rehandle fails -->Asc is not dispatched to Rehandle move. (No free Wis)
		runCheDispatcher();

		// The first dispatcher run must leave the rehandle with no WIs and its work assignment
		// pending. Only after the scheduler creates the floating-tier WI can it be dispatched.
		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();

			List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals("unexpected number of work instructions", 0, wiList.size());
			assertEquals("work assignment should not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		}).throwIfError();
			
		// Run ascid to create a work instruction for the rehandle move at a floating tier
		runAscidScheduler(blockGkey);
		
		// Run the che dispatcher again; the rehandle move should now be dispatched
		runCheDispatcher();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			
			List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals("unexpected number of work instructions", 1, wiList.size());
			
			WorkInstruction wi = wiList.get(0);
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			// Tier 1 is what marks the WI destination as the floating tier.
			assertEquals("work instruction indicates a floating tier", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		}).throwIfError();
	}
	

	public void testFloatingRehandleIntrastackMove() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testFloatingRehandleIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove rehandleMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable rehandleGkey = (Serializable) rehandleMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		
		//  kick the che dispatcher and verify the rehandle fails -->Asc is not dispatched to Rehandle move. (No free Wis)
		runCheDispatcher();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();

			List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals("unexpected number of work instructions", 0, wiList.size());
			assertEquals("work assignment should not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		}).throwIfError();
			
		// Run ascid to create a work instruction for the rehandle move at a floating tier
		runAscidScheduler(blockGkey);
		
		// Run the che dispatcher again; the rehandle move should now be dispatched
		runCheDispatcher();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			
			List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals("unexpected number of work instructions", 1, wiList.size());
			
			WorkInstruction wi = wiList.get(0);
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			assertEquals("work instruction indicates a floating tier", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		}).throwIfError();
	}
	
	
	public void testFloatingRehandleIntrastackMoveWiDefinite() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testFloatingRehandleIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);
		
		IAscMove rehandleMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable rehandleGkey = (Serializable) rehandleMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		
		IAscMove wiMove = excelModel.findFirstMoveForUnit("08XY000002");
		Serializable wiGkey = (Serializable) wiMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");


		// The other unit's WI is made definite and saved in its own session before dispatch. The
		// expected outcomes match the non-definite variant, so definiteness on that WI must not
		// change how the rehandle is handled.
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction definiteWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
			assertNotNull("The work instruction should have been found in the database for the target move.", definiteWi);
			AscTestUtils.setWorkInstructionDefinite(definiteWi, true);
			HibernateApi.getInstance().saveOrUpdate(definiteWi);
		}).throwIfError();
		
		// kick the che dispatcher and verify the rehandle fails -->Asc is not dispatched to Rehandle move. (No free Wis)
		runCheDispatcher();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();

			List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals("unexpected number of work instructions", 0, wiList.size());
			assertEquals("work assignment should not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		}).throwIfError();
			
		// Run ascid to create a work instruction for the rehandle move at a floating tier
		runAscidScheduler(blockGkey);
		
		// Run the che dispatcher again; the rehandle move should now be dispatched
		runCheDispatcher();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			
			List<WorkInstruction> wiList = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertEquals("unexpected number of work instructions", 1, wiList.size());
			
			WorkInstruction wi = wiList.get(0);
			assertEquals("work assignment should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			assertEquals("work instruction indicates a floating tier", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		}).throwIfError();

	}
	

	public void testDispatchTwoCranesToSamePosition() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToSamePosition.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000002").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		runCheDispatcher();

		// depending on the compute time, one or none of the moves can be dispatched, but both should not be dispatched
		startHibernateWithAscUser();
		try {
			WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
			WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

			// Depending on compute time, zero or one of the moves may be dispatched, so the only
			// firm rule is that both are not.
			assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
					WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum())
					&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
			);
		} finally {
			endHibernate();
		}
	}

	public void testRehandlePlannedToOccupiedSlot() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testRehandlePlannedToOccupiedSlot.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove rehandleMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable rehandleGkey = (Serializable) rehandleMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		// kick the che dispatcher and verify the rehandle is not dispatched
		runCheDispatcher();

		sessionForYard1111().invokeRunnable(() -> {
			AscMove move = AscMove.get(rehandleGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			WorkInstruction wi = move.getAscmoveWorkInstruction();
			assertEquals("move should not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
			// Even while held back, the rehandle WI already points at tier 1 of the planned slot.
			assertEquals("work instruction LocPosition should be tier 1", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		}).throwIfError();

		// Runs the scheduler and dispatcher again with no assertions, so a failure in those runs
		// shows up as an exception.
		runAscidScheduler(blockGkey);

		// Continue to runCheDispatch to continue testing.
		runCheDispatcher();
	}

	public void testRejectDispatchWhenWiDestChangedToAnotherBlock() throws Exception {
		String unitID = "01XY227900"; // A unique unit - container which moves inter block

		// block 1 model - assume this model is correct - write contents to database as the baseline
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testRejectDispatchWhenWiDestChangedToAnotherBlock.Block1.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);
		// block 2 model - blank out the moves from it, save in database. This will be the target block
		String filepath02 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testRejectDispatchWhenWiDestChangedToAnotherBlock.Block2.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel(filepath02);
		// The moves are removed from the target block model so that only the block 1 move is
		// scheduled.
		AscSnapshotTestUtils.deleteAllMoves(model02);

		// save both models to database
		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);

		// kick the problem solver, read g/s values from db, verify the expected results
		final AscSchedulerTestResults results = runAscidScheduler(block01);
		results.assertSuccess();
		IAscMove move = results.getResultsModel().findFirstMoveForUnit(unitID);
		assertNotNull("should have picked up asc move", move);
		Serializable wiGkey = move.getWiGkey();

		// change the WI position slot of the imminent unit move
		UnitYardVisit wiUyv = null;
		List<WorkInstruction> wiListBeforeDispatch = new ArrayList<WorkInstruction>();

		startHibernateWithAscUser();
		try {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
			assertNotNull("WorkInstruction should not be null.", wi);

			wiUyv = wi.getWiUyv();
			// The unit's move chain is captured before dispatch, so the later size comparison can
			// show that the refused dispatch added no WI.
			wiListBeforeDispatch = wiUyv.getSortedMoveChain();
			assertNotNull("Unit yard visit should not be null.", wiUyv);

		    // The slot is in a different block from the one the move was scheduled in, which the
		    // dispatcher must refuse.
		    LocPosition otherBlockPos = LocPosition.createYardPosition(wiUyv.getUyvYard(),
					"M20041.1", 
					null,
					wiUyv.getUyvUfv().getBasicLength(),
					true);

			wi.updateWiPosition(otherBlockPos);

		} finally {
			endHibernate();
		}

		// dispatch - should fail because the destination has moved to another block
		runCheDispatcher();
		
		//verify that the imminent move stays in PENDING DISPATCH status
		assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);

        startHibernateWithAscUser();
		try {
			List<WorkInstruction> wiListAfterDispatch = wiUyv.getSortedMoveChain();
			assertTrue("There should not be any new WorkInstruction created by che Dispatcher.", wiListBeforeDispatch.size() == wiListAfterDispatch.size());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test that a inbound move is dispatched when there is an Ec move occupied to the Wi slot.
	 *
	 * @throws Exception occurred when the test is executed
	 */
	public void testInboundMoveOccupiedSlot20() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testInboundMoveOccupiedSlot20.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove inboundMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		// Done before the scheduler runs, so that run reads the changed stacking factor.
		updateUfvStackingFactor(inboundMove, "TEST20");

		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		// Reads the move at index 1 of the results model, not index 0, and uses its gkey to reset
		// the start time.
		Long ascMoveGkey = results.getResultsModel().getMoves().getByIndex(1).getMoveGkey();
		assertNotNull(ascMoveGkey);

		// Resetting the start time makes the move eligible for the dispatcher run that follows.
		updateAscMoveStartTime(ascMoveGkey);

		// Kick the che dispatcher and verify the inbound move is dispatched
		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(moveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			WorkInstruction wi = move.getAscmoveWorkInstruction();
			assertEquals("move should not be dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			// The WI destination stays at tier 1 even with the slot occupied, so dispatch succeeds
			// without moving the WI.
			assertEquals("work instruction LocPosition should be tier 1", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test that a inbound move is dispatched when there is a (virtual) Ec move occupied to the Wi slot.
	 *
	 * @throws Exception occurred when the test is executed
	 */
	public void testInboundMoveOccupiedSlot40() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testInboundMoveOccupiedSlot40.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove inboundMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		updateUfvStackingFactor(inboundMove, "TEST20");

		AscSchedulerTestResults results =  runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		Long ascMoveGkey = results.getResultsModel().getMoves().getByIndex(1).getMoveGkey();
		assertNotNull(ascMoveGkey);

		updateAscMoveStartTime(ascMoveGkey);

		// Kick the che dispatcher and verify the inbound move is dispatched
		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(moveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			WorkInstruction wi = move.getAscmoveWorkInstruction();
			assertEquals("move should not be dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			assertEquals("work instruction LocPosition should be tier 1", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		} finally {
			endHibernate();
		}
	}


	/**
	 * Test that a inbound move is not dispatched when an Ec move occupied to the same Wi slot.
	 *
	 * @throws Exception occurred when the test is executed
	 */
	public void testInboundMove40OnTopOf20() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testInboundMove40OnTopOf20.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove inboundMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(moveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			// With a 40 planned on top of a 20 in this model, the move must not be dispatched.
			assertEquals("work assignment should have not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test that a inbound move is not dispatched when a top tier move occupied to the same Wi slot.
	 *
	 * @throws Exception occurred when the test is executed
	 */
	public void testInboundMoveOccupiedSlotTopTier() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testInboundMoveOccupiedSlotTopTier.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove inboundMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(moveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			assertEquals("work assignment should have not be dispatched", WaStatusEnum.PENDING_DISPATCH, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test that a inbound move is dispatched when a move is occupied at a slot which is higher than the Wi slot.
	 *
	 * @throws Exception occurred when the test is executed
	 */
	public void testInboundMoveOccupiedSlotBelowMaxTier() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testInboundMoveOccupiedSlotBelowMaxTier.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		IAscMove inboundMove = excelModel.findFirstMoveForUnit("08XY000001");
		Serializable moveGkey = (Serializable) inboundMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		updateUfvStackingFactor(inboundMove, "TEST20");

		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		Long ascMoveGkey = results.getResultsModel().getMoves().getByIndex(1).getMoveGkey();
		assertNotNull(ascMoveGkey);

		updateAscMoveStartTime(ascMoveGkey);

		// Kick the che dispatcher and verify the inbound move success
		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.get(moveGkey);
			WorkAssignment wa = move.getAscmoveWorkAssignment();
			WorkInstruction wi = move.getAscmoveWorkInstruction();
			// A unit above the WI tier but below the maximum tier does not stop dispatch, and the
			// WI tier stays 1.
			assertEquals("move should have been dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
			assertEquals("work instruction LocPosition tier is not 1", Long.valueOf(1L), wi.getWiToPosition().getPosTier());
		} finally {
			endHibernate();
		}
	}

	/**
	 * This test case has two Asc moves within a block which follow a particular sequence.
	 * This test case is to test that the second Asc move is dispatched if the first move cannot be dispatched.
	 *
	 * @throws Exception generically
	 */
	public void testNextMoveDispatchesIfCurrentMoveFails() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchOutboundMoveIfTPClaimed.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		IAscModel resultsModel =runAscidScheduler(blockGkey).assertSuccess().getResultsModel();

		IAscMove outboundMove = resultsModel.findFirstMoveForUnit("08XY000001"); // outbound
		assertEquals("move purpose should be transfer out", WaMovePurposeEnum.TRANSFER_OUT, outboundMove.getMovePurpose());

		IAscMove inboundMove = resultsModel.findFirstMoveForUnit("08XY000002"); // inbound
		assertEquals("move purpose should be transfer in", WaMovePurposeEnum.TRANSFER_IN, inboundMove.getMovePurpose());

		// Sequence 1 is the outbound move the dispatcher tries first. Sequence 2 is the inbound
		// move that must be dispatched when the first fails.
		assertEquals(1, outboundMove.getAssignedSequence());
		assertEquals(2, inboundMove.getAssignedSequence());


		// correct the inbound container onto the rack position of its work instruction
		startHibernateWithAscUser();
		try {
			WorkInstruction inboundAscWi = WorkInstruction.hydrate(inboundMove.getWiGkey());

			assertTrue(inboundAscWi.getWiFromPosition().isRack());

			UnitFacilityVisit ufv = inboundAscWi.getWiUfv();
			// Correcting the inbound container onto its rack position makes the inbound move
			// ready. The outbound move, first in sequence, stays pending.
			ufv.correctPosition(inboundAscWi.getWiFromPosition(), false);
		} finally {
			endHibernate();
		}

		runCheDispatcher();

		assertWaStatusForAscMove(outboundMove.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(inboundMove.getMoveGkey(), WaStatusEnum.UNKNOWN);
	}

	/**
	 * This test case has two Asc moves within a block which follow a particular sequence.
	 * This test case is to test that none of the two moves are dispatched when the first move candidate's projected time is in the distant future ahead.
	 *
	 * @throws Exception generically
	 */
	public void testNoMoveIsDispatchedIfFirstMovesProjectedStartTimeIsTooFarInTheFuture() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testNoMoveIsDispatchedIfFirstMovesProjectedStartTimeIsTooFarInTheFuture.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);

		IAscMove firstMove = excelModel.findFirstMoveForUnit("08XY000001"); // Out Bound
		IAscMove secondMove = excelModel.findFirstMoveForUnit("08XY000002"); // In Bound

		// Both moves are on the same ASC, so the second cannot go ahead of the first while the
		// first is held by its start time.
		assertEquals("both moves are assigned to the same ASC", firstMove.getAssignedWorker(), secondMove.getAssignedWorker());
		assertEquals("the scheduler assigned seq number for the move " + firstMove + " should be 1", 1, firstMove.getAssignedSequence());
		assertEquals("the scheduler assigned seq number for the move " + secondMove + " should be 2", 2, secondMove.getAssignedSequence());

		AscMove firstAscMove;
		
		startHibernateWithAscUser();
		try {
			Serializable firstMoveGkey = (Serializable) firstMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
			firstAscMove = AscMove.get(firstMoveGkey);
			
			// Two minutes is chosen to fall outside the one-minute cutoff checked below, which
			// keeps the first move from being dispatched. The second move is queued behind it, so
			// it must stay pending too.
			Date arbitraryStartTime = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2)); // start time 2 minutes from now
			firstAscMove.setAscmoveStartTime(arbitraryStartTime);
		} finally {
			endHibernate();
		}

		// Checks the setup against a one-minute window. The start time set above is 120000 ms
		// ahead of its own clock read; this check reads the clock later and compares with 60000 ms
		// ahead, so the margin is nearly a minute and the check holds on a slow run.
		assertTrue("the projected time for the first move in the sequence should be too far in the future", firstAscMove.getAscmoveStartTime().after(new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1)))); // 1 minutes from now is the cutoff window

		runCheDispatcher();

		assertWaStatusForAscMove(firstAscMove.getAscmoveGkey(), WaStatusEnum.PENDING_DISPATCH);
		// The second move stays pending even though nothing else blocks it, because the first move
		// in the sequence is held.
		assertWaStatusForAscMove((Serializable) secondMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY"), WaStatusEnum.PENDING_DISPATCH);
	}

	/**
	 * Tests that the second move is not dispatched while the first move's work assignment is still being sent.
	 *
	 * @throws Exception generically
	 */
	public void testHousekeepingMoveIntoOriginStackOfOngoingMove() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testHousekeepingMoveIntoOriginStackOfOngoingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Long waGkey1;
		Long moveGkey2;

		startHibernateWithAscUser();
		try {
			AscMove ascMove1 = findMoveForContainer("08XY000001", blockGkey);
			ascMove1.getAscmoveGkey();
			waGkey1 = ascMove1.getAscmoveWorkAssignmentGkey();

			AscMove ascMove2 = findMoveForContainer("08XY000002", blockGkey);
			moveGkey2 = ascMove2.getAscmoveGkey();
			// Clearing the start time keeps the second move out of the first dispatcher run. It is
			// given a start time only after the first move's work assignment has been advanced to
			// SENDING.
			ascMove2.setAscmoveStartTime(null);
			ascMove2.getAscmoveWorkAssignmentGkey();
		} finally {
			endHibernate();
		}

		// Run DT to dispatch the 1st Asc move
		runCheDispatcher();

		// Progress the Asc WorkAssignment
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey1);
			// Moves the first work assignment from UNKNOWN (dispatched) to SENDING. SENDING is the
			// "still being sent" state under which the second move must stay pending.
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
		} finally {
			endHibernate();
		}

		// Schedule the 2nd Asc move
		startHibernateWithAscUser();
		try {
			// The second move now gets a start time, so the next dispatcher run considers it while
			// the first work assignment is in SENDING.
			AscMove.get(moveGkey2).setAscmoveStartTime(new Date());
		} finally {
			endHibernate();
		}

		// Run DispatchThread to try to dispatch the 2nd move. Test will be that the 2nd Asc move will not be dispatched.
		runCheDispatcher();

		assertWaStatusForAscMove(moveGkey2, WaStatusEnum.PENDING_DISPATCH);
	}

	/**
	 * Tests that the second move is dispatched once the first move's work instruction is no longer dispatched to an EC.
	 *
	 * @throws Exception generically
	 */
	public void testHousekeepingMoveIntoOriginStackOfMoveNotDispatched() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testHousekeepingMoveIntoOriginStackOfOngoingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Long waGkey1;
		Long moveGkey2;

		startHibernateWithAscUser();
		try {
			AscMove ascMove1 = findMoveForContainer("08XY000001", blockGkey);
			ascMove1.getAscmoveGkey();
			waGkey1 = ascMove1.getAscmoveWorkAssignmentGkey();

			AscMove ascMove2 = findMoveForContainer("08XY000002", blockGkey);
			moveGkey2 = ascMove2.getAscmoveGkey();
			// Same hold-back as in the ongoing-move test. Only the WI EC-dispatch flag cleared
			// below makes this test expect the opposite outcome.
			ascMove2.setAscmoveStartTime(null);
			ascMove2.getAscmoveWorkAssignmentGkey();
		} finally {
			endHibernate();
		}

		// Run DT to dispatch the 1st Asc move
		runCheDispatcher();

		// Progress the Asc WorkAssignment
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey1);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
			// The WA must be referenced by at least one WI, because the EC-dispatch flag is
			// cleared on the first of them. An empty list would fail here rather than at get(0).
			List<WorkInstruction> wisReferencingWa = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
			assertTrue("There should be work instructions referencing " + ControlUtils.describeWa(wa), wisReferencingWa != null && !wisReferencingWa.isEmpty());
			WorkInstruction wi = wisReferencingWa.get(0);
			// Clearing the EC dispatch flag on the first move's WI is what frees the second move,
			// even though the first work assignment is still SENDING.
			wi.updateWiEcStateDispatch(Boolean.FALSE); // This is the indication that an EC task is completed
		} finally {
			endHibernate();
		}

		// Schedule the 2nd Asc move
		startHibernateWithAscUser();
		try {
			AscMove.get(moveGkey2).setAscmoveStartTime(new Date());
		} finally {
			endHibernate();
		}

		// Run DispatchThread to try to dispatch the 2nd move. Test will be that the 2nd Asc move will be dispatched.
		runCheDispatcher();

		// Same steps as the ongoing-move test except the cleared EC flag, so the result flips to
		// dispatched.
		assertWaStatusForAscMove(moveGkey2, WaStatusEnum.UNKNOWN);
	}

	/**
	 * Tests that an intrastack move is dispatched while the QC discharge into the block has a completed QC work assignment.
	 *
	 * @throws Exception generically
	 */
	@SuppressWarnings("unused")
	public void testQcDischargeToYardStack() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testQcDischargeToYardStack.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Long ascMoveGkey = null;

		startHibernateWithAscUser();
		try {

			IAscMove dischargeMove = excelModel.findFirstMoveForUnit("04XY000001");
			Long dischargeWiGkey = (Long) dischargeMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
			WorkInstruction dischargeWi = WorkInstruction.hydrate(dischargeWiGkey);
			// The discharge WI is marked as dispatched to an EC but tied to a COMPLETED QC work
			// assignment. The intrastack move must still dispatch under these conditions.
			dischargeWi.updateWiEcStateDispatch(Boolean.TRUE);

			Che qc = Che.findOrCreateChe("XYQ1", ContextHelper.getThreadYard(), false);
			// A QC work assignment is created for CHE XYQ1 and marked COMPLETED, so the discharge
			// into the block counts as finished on the QC side.
			WorkAssignment qcWa = getWorkAssignmentManager().createWorkAssignment(qc, WaMovePurposeEnum.QC_MOVE);
			qcWa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);

			dischargeWi.updateWiCheWorkAssignment(qcWa);

			AscMove intrastackMove = findMoveForContainer("04XY000002", blockGkey);
			// A start time of now makes the intrastack move eligible for this dispatcher run.
			intrastackMove.setAscmoveStartTime(new Date());
			ascMoveGkey = intrastackMove.getAscmoveGkey();

		} finally {
			endHibernate();
		}

		runCheDispatcher();

		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);

	}

	/**
	 * Tests that an inter-block ASC initiated move is detected by the scheduler and dispatched.
	 *
	 * @throws Exception generically
	 */
	public void testInterblockAscInitiatedMove() throws Exception {
		String unitID = "01XY227900"; // A unique unit - container which moves inter block

		// block 1 model - assume this model is correct - write contents to database as the baseline
		String filePath01 = "testdata/ascdata/id/defaultModels/01XY default model.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);
		// Moves are cleared from both models, so the only ASC move comes from re-planning the unit
		// to the other block.
		AscSnapshotTestUtils.deleteAllMoves(model01);
		setTransferZoneRacks(model01);

		// block 2 model - the containers from XY model file will be planned to this block. Don't copy moves.
		String filepath02 = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel(filepath02);
		AscSnapshotTestUtils.deleteAllMoves(model02);
		setTransferZoneRacks(model02);

		// save both models to database
		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);

		// change estimated move time and the position slot of the unit to move to another block
		IAscUnit unit = model01.getUnits().findByNameKey(unitID);
		assertNotNull("could not locate unit", unit);
		// Four minutes ahead (240000 ms) is the estimated move time given to the re-planned WI.
		Date estimatedMoveTime = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4));
		// Planning the unit to slot M20041.1 in block 2 is what makes the scheduler detect an
		// ASC-initiated inter-block move from block 1.
		planUnitTo(unit, "M20041.1", estimatedMoveTime);

		// kick the problem solver, read g/s values from db, verify the expected results
		final AscSchedulerTestResults results = runAscidScheduler(block01);
		results.assertSuccess();
		IAscMove move = results.getResultsModel().findFirstMoveForUnit(unitID);
		assertNotNull("should have picked up asc initiated move", move);
		assertTrue("move should be flagged as an asc initiated move", move.isAscInitiatedMove());

		// kick the che dispatcher and verify the imminent move is in UNKNOWN status
		runCheDispatcher();
		assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
	}

	/**
	 * Tests that after an inter-block ASC initiated move is completed, the AGV fetching the container
	 * is dispatched to the same work instruction with an unchanged to position.
	 *
	 * @throws Exception generically
	 */
	public void testCompletionOfInterblockAscInitiatedMoveFollowedByAgvFetch() throws Exception {
		String unitID = "01XY227900"; // A unique unit - container which moves inter block
		
		// block 1 model - assume this model is correct - write contents to database as the baseline
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testCompletionOfInterblockAscInitiatedMove.Block1.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);
		AscSnapshotTestUtils.deleteAllMoves(model01);
		setTransferZoneRacks(model01);
		
		// block 2 model - the containers from XY model file will be planned to this block. Don't copy moves.
		String filepath02 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testCompletionOfInterblockAscInitiatedMove.Block2.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel(filepath02);
		AscSnapshotTestUtils.deleteAllMoves(model02);
		setTransferZoneRacks(model02);
		
		// save both models to database
		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);
		
		// change estimated move time and the position slot of the unit to move to another block
		IAscUnit unit = model01.getUnits().findByNameKey(unitID);
		assertNotNull("could not locate unit", unit);
		Date estimatedMoveTime = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4));
		// The WI gkey is kept, so the AGV dispatch later can be checked against the same WI.
		Serializable wiGkey = planUnitTo(unit, "M20041.1", estimatedMoveTime);
		
		// for reference - be sure to record the to slot of the wi for future comparison - this should not change when the AGV fetches the container
		String wiToPosition = null;
		
		startHibernateWithAscUser();
		try {
			WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
			// The to slot is recorded before scheduling and dispatch, so any change made while the
			// ASC move runs or the AGV is dispatched would show in the comparison.
			wiToPosition = wi.getWiToPosition().getPosSlot();
		} finally {
			endHibernate();
		}
		
		assertNotNull("The work instruction to position is null", wiToPosition);
		
		// kick the problem solver, read g/s values from db, verify the expected results
		final AscSchedulerTestResults results = runAscidScheduler(block01);
		results.assertSuccess();
		IAscMove move = results.getResultsModel().findFirstMoveForUnit(unitID);
		assertNotNull("should have picked up asc initiated move", move);
		assertTrue("move should be flagged as an asc initiated move", move.isAscInitiatedMove());
		
		// kick the che dispatcher and verify the imminent move is in UNKNOWN status
		runCheDispatcher();
		assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
		
		// The ASC part must complete before the AGV is pre-dispatched to fetch the container.
		completeAscMoveWithTaskHandlers(move.getMoveGkey());
		
		Serializable agvWaGkey = null;
		startHibernateWithAscUser();
		try {
			// now create an AGV and pre-dispatch it on the move for the work instruction
			Che agv = ControlTestUtils.initLiftAgvChe("AGVXY1");
			assertNotNull("At least one idle agv should have been found in the db", agv);
			
			// Pre-dispatches the AGV as a receive on the same WI, with the current time.
			WorkAssignment agvWa = predispatchAgvReceive(agv.getCheGkey(), wiGkey, ArgoUtils.timeNow());
			
			agvWaGkey = agvWa.getWorkassignmentGkey();
		} finally {
			endHibernate();
		}

		//now run the dispatcher, to see this AGV task dispatch
		runCheDispatcher();
		
		// verify the AGV work assignment and its work instructions
		startHibernateWithAscUser();
		try {
			WorkAssignment agvWa = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, agvWaGkey);
			assertNotNull("The agv wa disappeared from the database!", agvWa);
			assertTrue("The agv wa should have a status of 'UNKNOWN'", WaStatusEnum.UNKNOWN.equals(agvWa.getWorkassignmentStatusEnum()));
			
			List<WorkInstruction> agvWiList = getControlFinder().findWorkInstructionsForWorkAssignment(agvWa);
			assertNotNull("There are no AGV WI referencing this WA [list is null]", agvWiList);
			assertFalse("There are no AGV WI referencing this WA [list is empty]", agvWiList.isEmpty());
			
			for (WorkInstruction potentialWi : agvWiList) {
				if (wiGkey.equals(potentialWi.getWiGkey())) {
					// verify that the work instruction to position did not change
					assertEquals("The to position on the work instruction dispatched to the agv has changed", potentialWi.getWiToPosition().getPosSlot(), wiToPosition);
					// Returning inside the try still runs the finally, so the session is ended.
					// The fail() below is reached only when no WI in the list carries the planned
					// WI gkey.
					return;
				}
			}
			
			fail("The correct work instruction was not dispatched to the agv");
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * tests that the ASC move for a unit with an AGV move stays pending until the AGV drop off is registered.
	 * @throws Exception generically
	 */
	public void testInterblockAgvInitiatedMove() throws Exception {
		String unitID = "01XY227900"; // A unique unit - container which moves inter block
		
		// block 1 model - assume this model is correct - write contents to database as the baseline
		String filePath01 = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testInterblockAgvInitiatedMove.xlsx";
		IAscModel model01 = AscTestUtils.readImminentDispatchModel(filePath01);
		// Only the unit's moves in the file are dropped. The AGV work assignment created below
		// drives the ASC move instead.
		AscSnapshotTestUtils.deleteAllMoves(model01);
		
		// block 2 model - the containers from XY model file will be planned to this block. Don't copy moves.
		String filepath02 = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		IAscModel model02 = AscTestUtils.readImminentDispatchModel(filepath02);
		AscSnapshotTestUtils.deleteAllMoves(model02);
		
		// save both models to database
		Serializable block01 = writeModelToDatabase(model01);
		writeModelToDatabase(model02);
		
		// change the position slot of the unit to move to another block
		IAscUnit unit = model01.getUnits().findByNameKey(unitID);
		Serializable wiGkey = planUnitTo(unit, "M20041.1", null);
		
		startHibernateWithAscUser();
		try {
			// now create an AGV and pre-dispatch it on the move for the work instruction
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			Che agv = findIdleAht();
			// The AGV is pre-dispatched as ITV_RECEIVE on the WI before the scheduler runs, so the
			// scheduler treats the move as AGV-initiated, not ASC-initiated.
			WorkAssignment wa = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(wi, agv.getCheGkey(), WaMovePurposeEnum.ITV_RECEIVE, null, QueueServerClass.getSynchronousTransferTypeRequest(false), null, QueueServerClass.getSynchronousTransferTypeRequest(false), new Date());
			LOGGER.debug("created work assignment: " + wa.describeWa());
		} finally {
			endHibernate();
		}

		runCheDispatcher();

		
		// kick the problem solver, read g/s values from db, verify the expected results
		final AscSchedulerTestResults results = runAscidScheduler(block01);
		results.assertSuccess();
		assertTrue("should have detected at least one move", results.isSchedulingRequired());
		
		IAscMove move = results.getResultsModel().findFirstMoveForUnit("01XY227900");
		assertNotNull("should have picked up asc move for 01XY227900", move);
		// Because the AGV is bringing the unit, the move must not be flagged as ASC-initiated.
		assertFalse("move should not be flagged as an asc initiated move", move.isAscInitiatedMove());

		// kick the che dispatcher and verify the imminent move is in PENDING_DISPATCH status
		runCheDispatcher();
		// The ASC move waits while the AGV drop-off is not yet registered.
		assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
			
		startHibernateWithAscUser();
		try {
			// now simulate the completion of the agv move by giving the work assignment an AGV dropoff event
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			WorkAssignment itvWa = wi.getWiItvWorkAssignment();
			assertNotNull("Work assignment should not be null", itvWa);
			// Per the comment above, registering this event on the ITV work assignment stands for
			// the AGV drop-off. It is what releases the pending ASC move.
			getControlManager().registerEcEvent("EXOR", ArgoUtils.timeNow(), itvWa);
		} finally {
			endHibernate();
		}

		// now that agv has completed it's job, run the che dispatcher again and verify that the imminent move is in UNKNOWN status
		runCheDispatcher();
		assertWaStatusForAscMove(move.getMoveGkey(), WaStatusEnum.UNKNOWN);
	}
	
	/**
	 * Marks every transfer-zone block in the model with ARE_ALL_TP_RACKS and leaves other blocks
	 * unchanged. The callers apply it before writing the model, so the flag is part of what gets
	 * written.
	 */
	protected static void setTransferZoneRacks(IAscModel inModel) {
		for (IAscBlock block : inModel.getASCLayout().getBlocks()) {
			if (block.isTransferZone()) {
				block.setOptionalProperty("ARE_ALL_TP_RACKS", Boolean.TRUE);
			}
		}
	}

	public void testAscMoveTransferInSuccessfulDispatch() throws Exception {
		buildModelRunSolverAndValidateSuccessfulDispatch("testdata/ascdata/dispatcher/AscMovesForTransferInSuccessfulDispatch.xlsx",
				WaMovePurposeEnum.TRANSFER_IN,
				"040061.1", // LocPosition slot that is run on the yard 1111
				false
		);

	}

	/**
	 * A departed unit left on the same last-known position as the unit being moved must not stop
	 * the transfer-in dispatch.
	 */
	public void testDepartedContainerStillHoldingTransferLaneClaim() throws Exception {

		startHibernateAtYard1111();

		// make sure the container isn't in the DB
		UnitYardVisit departedUyv;
		try {
			// Purging first lets the test rerun cleanly, because createUnitInYard would otherwise
			// meet a DEPART48299 left behind by an earlier run.
			ControlTestUtils.purgeUnit("DEPART48299");
			departedUyv = ControlTestUtils.createUnitInYard(
					"DEPART48299",
					"4200",
					"040061.1",
					UfvTransitStateEnum.S40_YARD);

			assertNotNull(departedUyv);

			UnitFacilityVisit ufv = departedUyv.getUyvUfv();
			// The unit is created in the yard and then flipped to S70_DEPARTED, so its record
			// exists but it is no longer active. The test checks that such a unit does not block a
			// dispatch.
			ufv.setFieldValue(InventoryField.UFV_TRANSIT_STATE, UfvTransitStateEnum.S70_DEPARTED);
			HibernateApi.getInstance().update(ufv);

		} finally {
			endHibernate();
		}

		String filePath = "testdata/ascdata/dispatcher/AscMovesForTransferInSuccessfulDispatch.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		writeModelToDatabase(model);

		startHibernateAtYard1111();  // need to run write to database under the right yard context
		IAscUnit unit = model.getUnits().findByNameKey("04XY000003");
		Serializable ufvGkey = (Serializable) unit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		UnitFacilityVisit newUfv = UnitFacilityVisit.hydrate(ufvGkey);

		LocPosition pos = newUfv.getUfvLastKnownPosition();
		UnitFacilityVisit deaprtUfv = departedUyv.getUyvUfv();
		// give the previously departed unit the same position as the newly arrived unit
		deaprtUfv.updateLastKnownPositionForCargo(pos);
		HibernateApi.getInstance().update(deaprtUfv);
		endHibernate();

		startHibernateAtYard1111();
		ISolveStatusEvent solveStatusEvent =
				ControlTestUtils.runCheDispatcher(getAdminUserContextAtYrd1111(), 600000L);
		// Reads the dispatcher's completion event directly, like runCheDispatcherProblemSolver, so
		// the holders can be validated after the session ends.
		CheDispatchSolveCompletionEvent completionEvent = ((CheDispatchSolveCompletionEvent) solveStatusEvent.getCompletionEvent());
		CheDispatchDataHolderCollection cheDispatchDataHolderCollection = completionEvent.getCheDispatchDataHolderCollection();
		endHibernate();

		validateSuccessfulDispatch(cheDispatchDataHolderCollection, "C04XYW", "040061.1", "04XY000003", WaMovePurposeEnum.TRANSFER_IN);

	}

	public void testAscMoveTransferInToEarlyToDispatch() throws Exception {
		buildModelRunSolverAndValidateEarlyToDispatchIfStartTimeInFuture("testdata/ascdata/dispatcher/AscMovesForTransferInToEarlyToDispatch.xlsx",
				WaMovePurposeEnum.TRANSFER_IN,
				"04XY000003" // unit to be dispatched
												);
	}

	public void testAscMoveTransferOutSuccessfulDispatch() throws Exception {
		buildModelRunSolverAndValidateSuccessfulDispatch("testdata/ascdata/dispatcher/AscMovesForTransferOutSuccessfulDispatch.xlsx",
				WaMovePurposeEnum.TRANSFER_OUT,
				"040021.1", // LocPosition slot that is run on the yard 1111
				true
		);
	}

	public void testAscMoveIntraStackRehandleSuccessfulDispatch() throws Exception {
		buildModelRunSolverAndValidateSuccessfulDispatch("testdata/ascdata/dispatcher/AscMovesForIntraStackRehandleSuccessfulDispatch.xlsx",
				WaMovePurposeEnum.REHANDLE,
														 null, // LocPosition slot that is run on the yard 1111
														 "04XY000002",
														 "C04XYW",
														 true
												);
	}

	public void testAscMoveTransferOutEarlyToDispatchIfStartTimeInFuture() throws Exception {
		buildModelRunSolverAndValidateEarlyToDispatchIfStartTimeInFuture("testdata/ascdata/dispatcher/AscMovesForTransferOutToEarlyToDispatch.xlsx",
				WaMovePurposeEnum.TRANSFER_OUT,
				"04XY000003" // unit to be dispatched
												);
	}

	public void testAscMoveIntraStackSuccessfulDispatch() throws Exception {
		buildModelRunSolverAndValidateSuccessfulDispatch("testdata/ascdata/dispatcher/AscMovesForIntraStackSuccessfulDispatch.xlsx",
				WaMovePurposeEnum.PREPOSITION,
				"040141.1", // LocPosition slot that is run on the yard 1111
				false
		);
	}

	public void testAscMoveIntraStackToEarlyToDispatch() throws Exception {
		buildModelRunSolverAndValidateEarlyToDispatchIfStartTimeInFuture("testdata/ascdata/dispatcher/AscMovesForIntraStackToEarlyToDispatch.xlsx",
				WaMovePurposeEnum.INTRASTACK,
				"04XY000003" // unit to be dispatched
												);
	}

	/**
	 * Shortcut for the common case: unit 04XY000003 moved by CHE C04XYW.
	 */
	private void buildModelRunSolverAndValidateSuccessfulDispatch(String inFilePath, WaMovePurposeEnum inWaMovePurposeEnum, String inSlot, boolean inRunScheduler) throws Exception{
		buildModelRunSolverAndValidateSuccessfulDispatch(inFilePath, inWaMovePurposeEnum, inSlot, "04XY000003", "C04XYW", inRunScheduler);
	}

	/**
	 * Writes the model, optionally runs the ASC scheduler, runs the CHE dispatcher once, then
	 * checks that inCraneId received an UNKNOWN (dispatched) work assignment. The assignment must
	 * carry the given purpose and a WI for inContainerId whose destination is inSlot.
	 */
	private void buildModelRunSolverAndValidateSuccessfulDispatch(
			@NotNull String inFilePath,
			@NotNull WaMovePurposeEnum inWaMovePurposeEnum,
			@Nullable String inSlot,    //LocPosition slot that is run on the yard 1111
			@NotNull String inContainerId,
			@NotNull String inCraneId,
			boolean inRunScheduler) throws Exception {

		Serializable blockGkey = buildModel(inFilePath);

		// Some scenarios need the scheduler to create or refresh the ASC moves before dispatch.
		// Others dispatch directly from the moves written by the model.
		if (inRunScheduler) {
			runAscidScheduler(blockGkey).assertSuccess();
		}

		CheDispatchDataHolderCollection cheDispatchDataHolderCollection = runCheDispatcherProblemSolver();

		validateSuccessfulDispatch(cheDispatchDataHolderCollection, inCraneId, inSlot, inContainerId, inWaMovePurposeEnum);
	}

	/**
	 * The outcome depends on the wall clock. The written start time is compared with now plus the
	 * dispatch threshold, and either no CHE or exactly one CHE with an active work assignment of
	 * the expected purpose is required.
	 */
	private void buildModelRunSolverAndValidateEarlyToDispatchIfStartTimeInFuture(
			@NotNull String inFilePath,
			@NotNull WaMovePurposeEnum inExpectedMovePurpose,
			@NotNull String inToBeDispatchedUnitId) throws Exception {

		IAscModel model = AscTestUtils.readImminentDispatchModel(inFilePath);
		writeModelToDatabase(model);
		// The dispatcher runs before the start-time comparison, so the cutoff computed below is a
		// few moments later than the one the dispatcher used.
		CheDispatchDataHolderCollection cheDispatchDataHolderCollection = runCheDispatcherProblemSolver();

		List<CheDispatchDataHolder> cheDispatchDataHolderList = cheDispatchDataHolderCollection.getCheDispatchDataHolderList();

		sessionForYard1111().invokeRunnable(() ->{
			IAscMove dbMove = model.findFirstMoveForUnit(inToBeDispatchedUnitId);
			AscMove ascMove = AscMove.hydrate((Serializable) dbMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY")); // make sure the stuff is attached
			Date moveStartTime = ascMove.getAscmoveStartTime();
			long currentTime = System.currentTimeMillis();
			Map<CheKindEnum, Long> dispatchedTimeInMillis = new DefaultCheDispatchConfigurationProvider().getDispatchThresholdInMillis();
			// The cutoff is now plus the configured ASC dispatch threshold, or now plus 60000 ms
			// (one minute) when no ASC entry exists. Example with no entry: at t = 0 the cutoff is
			// 60000 ms, so a start time of 90000 ms expects no dispatch and a start time of 30000
			// ms expects exactly one.
			long moveMustStartBefore = dispatchedTimeInMillis.containsKey(CheKindEnum.ASC) ? currentTime + dispatchedTimeInMillis.get(CheKindEnum.ASC):currentTime + 60000;
			// Only a start time strictly after the cutoff counts as too early. A start time equal
			// to the cutoff takes the else branch and must produce exactly one dispatched CHE.
			if (moveStartTime.after(new Date(moveMustStartBefore))) {
				assertTrue("Moves are not dispatched as the start time is in future for " + ascMove, cheDispatchDataHolderList.isEmpty());
			} else {
				assertEquals(1, cheDispatchDataHolderList.size());
				CheDispatchDataHolder dataHolder = cheDispatchDataHolderList.get(0);
				Long cheGkey = (Long) dataHolder.getCheGkey();
				Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
				assertNotNull("The che could not be found in the database", che);

				WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
				assertNotNull("The work assignment could not be found in the database", wa);
				assertTrue(wa.hasSomeActiveStatus());
				assertEquals(inExpectedMovePurpose, wa.getWorkassignmentMovePurposeEnum());
			}
		}).throwIfError();
	}

	/**
	 * Runs the CHE dispatcher under the yard 1111 admin context and returns the holders from its
	 * completion event. The session is ended before returning, so callers read the holders outside
	 * it.
	 */
	private CheDispatchDataHolderCollection runCheDispatcherProblemSolver() throws Exception {
		startHibernateAtYard1111();

		ISolveStatusEvent solveStatusEvent =
				ControlTestUtils.runCheDispatcher(getAdminUserContextAtYrd1111(), 600000L);
		CheDispatchSolveCompletionEvent completionEvent = ((CheDispatchSolveCompletionEvent) solveStatusEvent.getCompletionEvent());
		CheDispatchDataHolderCollection cheDispatchDataHolderCollection = completionEvent.getCheDispatchDataHolderCollection();
		endHibernate();
		return cheDispatchDataHolderCollection;
	}

	/**
	 * Reads the Excel model and writes it to the database, returning the block gkey the write
	 * reports.
	 */
	private Serializable buildModel(@NotNull String inFilepath) throws BizViolation {
		IAscModel model = AscTestUtils.readImminentDispatchModel(inFilepath);
		return writeModelToDatabase(model);
	}

	/**
	 * The lookup is by CHE short name, not by position in the holder list, because the dispatcher
	 * may dispatch several CHEs in one run.
	 */
	private void validateSuccessfulDispatch(CheDispatchDataHolderCollection inCheDispatchDataHolderCollection,
											String inCheShortName,
											String inSlot,
											String inUnitId,
											WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {

		startHibernateAtYard1111();  // need to run write to database under the right yard context
		try {
			List<CheDispatchDataHolder> cheDispatchDataHolderList = inCheDispatchDataHolderCollection.getCheDispatchDataHolderList();
			assertFalse("There should be at least one Che Dispatch Action", cheDispatchDataHolderList.isEmpty());
			CheDispatchDataHolder cheDispatchDataHolder = null;
			Che che = null;
			// Every data holder is scanned, and the last one whose CHE short name matches wins.
			// Holders whose CHE gkey no longer loads are skipped instead of failing.
			for (CheDispatchDataHolder dataHolder : cheDispatchDataHolderList) {
				Serializable cheGkey = dataHolder.getCheGkey();
				Che candidateChe = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
				if(candidateChe != null && inCheShortName.equals(candidateChe.getCheShortName())) {
					cheDispatchDataHolder = dataHolder;
					che = candidateChe;
				}
			}
			assertNotNull("A dispatch should have been found for " + inCheShortName + " [data holder check]", cheDispatchDataHolder);
			assertNotNull("A dispatch should have been found for " + inCheShortName + " [che check]", che);

			CheDispatchJobData cheDispatchJobData = (CheDispatchJobData) cheDispatchDataHolder.getProperty("CHE_JOB_DATA");
			List<CheUnitAssignment> cheUnitAssignmentList = cheDispatchJobData.getCheUnitAssignmentList();
			// Only the first unit assignment of the matched CHE is checked for destination and
			// unit.
			CheUnitAssignment cheUnitAssignment = cheUnitAssignmentList.get(0);


			LocPosition destination = cheUnitAssignment.getDestination();
			// In the rehandle scenario inSlot is passed as null, so the expected position is built
			// with a null slot.
			LocPosition expectedPosition = LocPosition.createLocPosition(getYrd1111(), inSlot, null);
			assertTrue(expectedPosition.isSameLocation(destination));

			UnitYardVisit unitYardVisit = (UnitYardVisit) _persister.loadEntity("UnitYardVisit", cheUnitAssignment.getUyvGkey());
			assertEquals(inUnitId, unitYardVisit.getUyvUfv().getPrimaryEqId());

			WorkAssignment workAssignment = getControlFinder().findActiveWorkAssignmentForChe(che);
			assertNotNull("There should exist an active work assignment for the Che", workAssignment);
			assertEquals(WaStatusEnum.UNKNOWN, workAssignment.getWorkassignmentStatusEnum());
			assertEquals(inWaMovePurposeEnum, workAssignment.getWorkassignmentMovePurposeEnum());

			List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForWorkAssignment(workAssignment);
			assertNotNull("There should be work instructions associated with the work assignment {list null}[wa gkey=" + workAssignment.getWorkassignmentGkey() + "]",
									workInstructions);
			assertFalse("There should be work instructions associated with the work assignment {list empty}[wa gkey=" + workAssignment.getWorkassignmentGkey() + "]",
										workInstructions.isEmpty());
			WorkInstruction workInstruction = workInstructions.get(0);
			assertEquals("The UYV on the WI isn't the one expected [wi gkey=" + workInstruction.getWiGkey() + "]", unitYardVisit, workInstruction.getWiUyv());
			assertTrue("The destination on the the WI is the same as expected [wi gkey=" + workInstruction.getWiGkey() + ", expected destination=" + destination + ", wi destination=" +
											   workInstruction.getWiToPosition() + "]",
						destination.isSameLocation(workInstruction.getWiToPosition()));

			// Rehandle WIs must be YardShift moves that link to the WI they clear the way for,
			// both as an entity and by pkey.
			if (WaMovePurposeEnum.REHANDLE.equals(workAssignment.getWorkassignmentMovePurposeEnum())) {
				assertEquals("The move kind of the rehandle Wi:", WiMoveKindEnum.YardShift, workInstruction.getWiMoveKind());
				WorkInstruction targetWi = workInstruction.getWiYardShiftTargetWi();
				assertNotNull("The target Wi of the rehandle wi [target Wi gkey=" + targetWi.getWiGkey(), targetWi);
				Long targetWiPkey = workInstruction.getWiYardShiftTargetWiPkey();
				assertNotNull("The target Wi of the rehandle wi [target Wi pkey=" + targetWiPkey, targetWiPkey);
			}

			WorkQueue wq = workInstruction.getWiWorkQueue();
			assertNotNull("This WI should be associated with a WQ [wi gkey=" + workInstruction.getWiGkey() + "]", wq);

			// Checked against the expected purpose passed in. Because the work assignment's
			// purpose was already asserted equal to it, this branch and the one above agree.
			if (WaMovePurposeEnum.REHANDLE.equals(inWaMovePurposeEnum)) {
				String relatedWqName = cheUnitAssignment.getWorkQueueName();
				assertEquals("The Rehandle move should be associated with the same WQ as that of the related WI", relatedWqName, wq.getWqName());
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test scenario to confirm that findOngoingAscWorkInstructionForUnit() in ControlFinder works as expected.
	 * @throws Exception generically
	 */
	public void testFindOngoingAscWorkInstructionForUnitFindsOngoingMove() throws Exception {

		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testAscNotDispatchedForOngoingMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);

		IAscMove ongoingMove = excelModel.findFirstMoveForUnit("01KI000006");
		startHibernateAtYard1111();

		Serializable ascMoveGkey = (Serializable) ongoingMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		AscMove ongoingAscMove = (AscMove)HibernateApi.getInstance().load(AscMove.class, ascMoveGkey);
		WorkInstruction ongoingWorkInstruction = ongoingAscMove.getAscmoveWorkInstruction();

		UnitYardVisit uyv = ongoingWorkInstruction.getWiUyv();
		WorkInstruction ongoingWiFromFinder = getControlFinder().findOngoingAscWorkInstructionForUnit(uyv.getUyvUfv().getUfvGkey());
		assertNotNull("Finder should find an ongoing work instruction.", ongoingWiFromFinder);

		endHibernate();
	}

	/**
	 * Test case where a move is split.
	 * After the model is written, the scheduler transaction runs and splits up the move.  After that
	 * the che transaction is run, to determine which of the 2 WIs to dispatch first.
	 */
	public void testDispatchAndCompletionOfMoveSplit() throws Exception {

		String ctrId = "01XY001008";

		// block 1 model - assume this model is correct - write contents to database as the baseline
		String filePath01 = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testDispatchAndCompletionOfMoveSplit.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath01);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		startHibernateAtYard1111();
		IAscUnit unit = excelModel.getUnits().findByNameKey("01XY001008");
		Serializable ufvGkey = (Serializable) unit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
		// The door direction must be set on both the unit and its next WI before the scheduler
		// runs, for the move to be split.
		WorkInstruction wi = ufv.getNextWorkInstruction();

		// A bit counterintuitive, but the proper door direction needs to get set on the
		// actual move to split it.
		ufv.updateCurrentDoorDir(DoorDirectionEnum.NORTH);
		wi.updateWiDoorDirection(DoorDirectionEnum.NORTH);
		endHibernate();

		assertAscMoveCountInDatabase(1, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

		Serializable move1Gkey = (Serializable) excelModel.findFirstMoveForUnit("01XY001008").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// Before the scheduler runs there is one INTRASTACK move for the unit, pending dispatch.
		assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);

		// to split, run Asc scheduler
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		// assert two asc moves written to the database linked to different WIs
		assertAscMoveCountInDatabase(2, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
		IAscModel ascModel = results.getResultsModel();
		List<IAscMove> list = ascModel.getUnits().findByNameKey("01XY001008").getMoves();
		// The move gkeys are re-read from the scheduler results, because splitting rewrites the
		// unit's moves. Index 0 is the sub-move dispatched first; index 1 must wait behind it.
		move1Gkey = list.get(0).getMoveGkey();
		Serializable move2Gkey = list.get(1).getMoveGkey();
		assertWaStatusForAscMove(move1Gkey, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);

		// verify the first move is dispatched
		runCheDispatcher();
		assertWaStatusForAscMove(move1Gkey, WaStatusEnum.UNKNOWN);
		assertWaStatusForAscMove(move2Gkey, WaStatusEnum.PENDING_DISPATCH);
		// The NORTH door direction set before splitting must still be on the unit's next WI after
		// the first sub-move is dispatched.
		assertDoorDirectionStatusForAscMove(ufv, DoorDirectionEnum.NORTH);


		completeAscMoveWithTaskHandlers(move1Gkey);
		assertDoorDirectionStatusForAscMove(ufv, DoorDirectionEnum.NORTH);
		// to complete, run Asc scheduler and then run Dispatch thread
		AscSchedulerTestResults results11 = runAscidScheduler(blockGkey);
		results11.assertSuccess();

		// verify only one asc move remains
		assertAscMoveCountInDatabase(1, blockGkey);
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);

		ascModel = results11.getResultsModel();
		list = ascModel.getUnits().findByNameKey("01XY001008").getMoves();
		// The remaining move's gkey is taken from the new results model instead of reusing
		// move2Gkey, since each scheduler run rebuilds the move list.
		Serializable move3Gkey = list.get(0).getMoveGkey();
		assertWaStatusForAscMove(move3Gkey, WaStatusEnum.PENDING_DISPATCH);

		runCheDispatcher();
		assertWaStatusForAscMove(move3Gkey, WaStatusEnum.UNKNOWN);

		completeAscMoveWithTaskHandlers(move3Gkey);
	}

	public void testDoNotDispatchMoveWithHold() throws Exception {
		IAscModel model = AscTestUtils.readImminentDispatchModel("testdata/ascdata/dispatcher/AscMovesForTransferOutSuccessfulDispatch.xlsx");
		writeModelToDatabase(model);

		//Add a hold on the UNIT_YARD_MOVE event for the unit (04XY000003)
		Serializable moveGkey;
		startHibernateAtYard1111();
		try {
			IAscMove move = model.findFirstMoveForUnit("04XY000003");
			moveGkey = (Serializable) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
			// The hold is on the UNIT_YARD_MOVE event for the unit, which makes a YardMove not
			// allowed.
			ControlTestUtils.createHoldForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "04XY000003");
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			// Each check runs in its own session after the one that made the change, so it reads
			// the hold back from the database.
			assertTrue("Hold should exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "04XY000003"));
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			UnitFinder unitFinder = (UnitFinder) Roastery.getBean("unitFinder");
			Unit unit = unitFinder.findActiveUnit(ContextHelper.getThreadComplex(), Container.findContainer("04XY000003"));
			// Confirms the hold took effect before dispatch. Otherwise a pending status below
			// would not prove that the hold was the reason.
			assertFalse("Move kind should not be allowed", InventoryUtil.isMoveKindAllowed(WiMoveKindEnum.YardMove, unit, null));
		} finally {
			endHibernate();
		}

		runCheDispatcher();

		//Assert the Asc WI is still pending
		assertWaStatusForAscMove(moveGkey, WaStatusEnum.PENDING_DISPATCH);

		//Assert WA error details
		startHibernateWithAscUser();
		try {
			AscMove ascMove = AscMove.get(moveGkey);
			WorkAssignment wa = ascMove.getAscmoveWorkAssignment();
			// A refused dispatch must record why on the work assignment, not only leave it
			// pending.
			assertNotNull("The WA error details should be poulated", wa.getWorkassignmentErrorDetails());
		} finally {
			endHibernate();
		}

		//Remove the hold
		startHibernateAtYard1111();
		try {
			// Releases the hold and checks it is gone, so the unit does not keep the hold this
			// test added.
			ControlTestUtils.releaseHoldOnUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "04XY000003");
		} finally {
			endHibernate();
		}

		startHibernateAtYard1111();
		try {
			assertFalse("Hold should NOT exist for unit", ControlTestUtils.holdExistsForUnit(EventEnum.UNIT_YARD_MOVE.getKey(), "04XY000003"));
		} finally {
			endHibernate();
		}
	}

	/**
	 * TransferIn Asc move whose unit has been corrected into the stowage block, away from the transfer zone,
	 * should not be dispatched.
	 * @throws Exception
	 */
	public void testUnsuccessfulDispatchTransferInWiFromPosNotInTz() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testUnsuccessfulDispatchTransferInWiFromPosNotInTz.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		Long wiGkey = null;
		Long ascMoveGkey = null;

		LocPosition wiToPosition;
		LocPosition adjustedStowagePosition = null;
		startHibernateWithAscUser();
		try {
			AscMove transferIn = findMoveForContainer("03XY000001", blockGkey);
			ascMoveGkey = transferIn.getAscmoveGkey();
			transferIn.setAscmoveStartTime(new Date());
			UnitFacilityVisit ufv = transferIn.getUfv();
			WorkInstruction wi = transferIn.getAscmoveWorkInstruction();
			wiGkey = wi.getWiGkey();
			wiToPosition = wi.getWiToPosition();
			YardStack yardStack = YardStack.downcast(wiToPosition.getPosBin());
			// Offsets (-3, 0) pick a stack away from the WI destination; the test then corrects
			// the container into tier 1 of that stack as a 20.
			Long adjacentYardStack = (Long) yardStack.getAdjacentStackGkey(-3, 0);
			adjustedStowagePosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(),
					YardStack.hydrate(adjacentYardStack),
					wiToPosition.getPosOrientation(),
					EquipBasicLengthEnum.BASIC20,
					1L);

			// The container is corrected into the stowage block, so the transfer-in WI now starts
			// outside the transfer zone.
			AscTestUtils.correctContainerPositionInAscBlock(adjustedStowagePosition.getPosSlot(), ufv);

			// Get the Wi of the upstream task, and complete it
			WorkInstruction previousWi = wi.getPreviousWorkInstruction();
			// Completing the upstream WI ensures that the only reason left for refusing dispatch
			// is the from position.
			previousWi.updateWiMoveStage(WiMoveStageEnum.COMPLETE);

		} finally {
			endHibernate();
		}

		// Verify the test setup
		startHibernateWithAscUser();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			LocPosition fromPosition = wi.getWiFromPosition();

			// The level-2 ancestor of the from position is treated as the block and must equal the
			// block the model was written to, or the setup did not take.
			AbstractBin stowageBlock = fromPosition.getPosBin().findAncestorBinAtLevel(2L);
			assertEquals("The container was not moved into the main stowage block - test set up incorrect", blockGkey, stowageBlock.getAbnGkey());

		} finally {
			endHibernate();
		}

		runCheDispatcher();
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

	}

	/**
	 * Verify an asynchronous Transfer in move is not dispatched while the unit is not on the rack.
	 */
	public void testDispatchOfAsyncTransferInWhenUnitNotOnRack() throws Exception {

		String filePath = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testDispatchOfAsyncTransferInWhenUnitNotOnRack.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		Long ascMoveGkey;

		startHibernateWithAscUser();
		try {
			AscMove transferInMove = findMoveForContainer("03XY000001", blockGkey);
			assertEquals("WaMovePurpose should be TransferIn", WaMovePurposeEnum.TRANSFER_IN, transferInMove.getAscmovePurpose());
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();
			WorkInstruction ascWi = transferInMove.getAscmoveWorkInstruction();
			assertTrue("wiFromPosition should be rack TP", ascWi.getWiFromPosition().isRack());
			UnitFacilityVisit ufv = transferInMove.getUfv();
			// The unit is corrected to the unknown position, so it is not on the asynchronous TP
			// rack the WI starts from.
			ufv.correctPosition(LocPosition.getUnknownPosition(), false);
			assertFalse("Container is currently not", ufv.getUfvLastKnownPosition().isAsynchronousTp());
		} finally {
			endHibernate();
		}
		runCheDispatcher();
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);

	}

	/**
	 * Verify an asynchronous Transfer in move is dispatched once the unit is on the rack.
	 * @throws Exception
	 */
	public void testDispatchOfAsyncTransferInWhenUnitHasBeenPlacedOnTheRack() throws Exception {

		String filePath = "testdata/ascdata/id/singleTestCases/AscDispatchSaTestSuite.testDispatchOfAsyncTransferInWhenUnitNotOnRack.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);

		Long ascMoveGkey;

		startHibernateWithAscUser();
		try {
			AscMove transferInMove = findMoveForContainer("03XY000001", blockGkey);
			assertEquals(WaMovePurposeEnum.TRANSFER_IN, transferInMove.getAscmovePurpose());
			transferInMove.setAscmoveStartTime(new Date());
			ascMoveGkey = transferInMove.getAscmoveGkey();
			WorkInstruction ascWi = transferInMove.getAscmoveWorkInstruction();
			assertTrue(ascWi.getWiFromPosition().isRack());
			UnitFacilityVisit ufv = transferInMove.getUfv();
			// Same model as the not-on-rack test, but the unit is corrected onto the WI from
			// position, so it is on the rack and the move dispatches.
			ufv.correctPosition(ascWi.getWiFromPosition(), false);
			assertTrue(ufv.getUfvLastKnownPosition().isAsynchronousTp());
		} finally {
			endHibernate();
		}
		runCheDispatcher();
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.UNKNOWN);
	}

	/**
	 * This test case represents a split move with two sub-moves whose first destination is filled
	 * and then changed to another stack.
	 * @throws Exception problem while executing test
	 */
	public void testDispatchSplitMovesWhenDestinationChanges() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveSplitSaTestSuite.testArgo60709.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		
		// find split asc move
		IAscModel resultsModel = results.getResultsModel();
		List<IAscMove> moves = resultsModel.getUnits().findByNameKey("01XYSPLIT1").getMoves();
		// The split produces exactly two moves for the unit, and the first is the TRANSFER_IN
		// checked below.
		assertEquals(2, moves.size());
		
		Serializable ascMoveGkey = moves.get(0).getMoveGkey();
		assertEquals(WaMovePurposeEnum.TRANSFER_IN, moves.get(0).getMovePurpose());
		
		startHibernateWithAscUser();
		try {
			// Fill up the destination
			AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
			LocPosition destination = moveEntity.createAscmoveDestinationLocPosition();
			// Five units are placed in the destination stack, so the first dispatch has no room
			// there.
			fillStackWithUnits(destination, "03XY5555", 5, "4200");
		} finally {
			endHibernate();
		}

		// the live position cache for the yard needs to be updated for the position filling operation
		// of the previous code block to be considered in the job dispatching decisions
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getUserContext()));
		
		// verify that the first move is not dispatched while its destination is full
		runCheDispatcher();
		assertWaStatusForAscMove(ascMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.hydrate(ascMoveGkey);
			LocPosition destination = moveEntity.createAscmoveDestinationLocPosition();
			// move the first move's destination a few slots further and ensure it's in a different stack
			YardStack stack = (YardStack) destination.getPosBin();
			Serializable newStackGkey = stack.getAdjacentStackGkey(2, 0);
			assertNotNull("can't locate stack", newStackGkey);
			// Only the move's destination stack is changed; the dispatcher must derive the new
			// sub-move from it.
			moveEntity.setAscmoveDestYardStackGkey((Long)newStackGkey);
		} finally {
			endHibernate();
		}
		
		// Rebuilt again before the second dispatch, for the same reason given above for the first
		// rebuild.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getUserContext()));

		// re-run transaction for the che dispatcher, then verify that the correct sub-move is generated		
		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			AscMove move = AscMove.hydrate(ascMoveGkey);
			WorkInstruction wi = move.getAscmoveWorkInstruction();
			// Three WIs on the unit is the expected result once the dispatcher has generated the
			// sub-move toward the new stack.
			assertWorkInstructionCount(wi.getWiUfv(), 3);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Tests that no extra work instruction is left for the rehandled unit when the background work queue is inactive
	 * and the dispatch is rolled back.
	 * 
	 * @throws Exception generically
	 */
	public void testDispatchValidationRollback() throws Exception {

		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchValidationRollback.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// kick the problem solver, read g/s values from db, verify the expected results
		final AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		// Two moves are expected: a REHANDLE of 01XY000002 and a TRANSFER_OUT of 01XY000001.
		assertEquals("unexpected number of moves", 2, results.getResultsModel().getMoves().size());

		IAscMove rehandle = results.getResultsModel().findFirstMoveForUnit("01XY000002");
		IAscMove outbound = results.getResultsModel().findFirstMoveForUnit("01XY000001");

		assertEquals("unexpected move purpose", WaMovePurposeEnum.REHANDLE, rehandle.getMovePurpose());
		assertEquals("unexpected move purpose", WaMovePurposeEnum.TRANSFER_OUT, outbound.getMovePurpose());

		rehandle.getUnit().getUfvGkey();
		Serializable ufvGkey000002 = rehandle.getUnit().getUfvGkey();

		startHibernateWithAscUser();
		try {
			WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), WorkQueue.getBackgroundWqName());
			// Deactivating the background work queue makes dispatch validation fail, which forces
			// the dispatch to roll back.
			wq.setActive(false);
		} finally {
			endHibernate();
		}

		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey000002);
			// One WI for the rehandled unit means the rolled-back dispatch left no extra WI
			// behind.
			assertWorkInstructionCount(ufv, 1);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test case where an outbound move with destination in Transfer Zone gets its location changed before dispatch.
	 *
	 * @throws Exception problem during test execution
	 */
	public void testOutboundDispatchToTransferZoneLocationChanges() throws Exception {
		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testOutboundDispatchToTransferZoneLocationChanges.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(model);
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();

		Serializable ascMoveGkey = results.getResultsModel().findFirstMoveForUnit("04XY000001").getMoveGkey();
		startHibernateWithAscUser();
		try {
			// shift the move's destination to an adjacent stack
			AscMove ascMove = AscMove.hydrate(ascMoveGkey);
			YardStack destStack = YardStack.hydrate(ascMove.getAscmoveDestYardStackGkey());
			// Only the move's destination stack changes; the WI count of 2 must hold before and
			// after dispatch.
			ascMove.setAscmoveDestYardStackGkey((Long)destStack.getAdjacentStackGkey(0, 1));

			assertWorkInstructionCount(ascMove.getUfv(), 2);
		} finally {
			endHibernate();
		}

		runCheDispatcher();

		startHibernateWithAscUser();
		try {
			AscMove ascMove = AscMove.hydrate(ascMoveGkey);
			assertWorkInstructionCount(ascMove.getUfv(), 2);
			// Dispatch still succeeds after the destination change and adds no WI.
			assertEquals("unexpected wa status", WaStatusEnum.UNKNOWN, ascMove.getAscmoveWorkAssignment().getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}

	}

	/**
	 * Test case for a delivery and receival move from the same asc.
	 * The receival WI is bypassed; the delivery move should stay pending dispatch.
	 * @throws Exception problem during test execution
	 */
	public void testDispatchFailsForDeliveryBeforeReceival() throws Exception {

		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromSameBlock.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(2, blockGkey);

		// set the receival WI suspend state to BYPASS
		IAscMove receivalMove = excelModel.findFirstMoveForUnit("05XY000001");
		Serializable receivalWiGkey = (Serializable) receivalMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(receivalWiGkey);
		startHibernateWithAscUser();
		WorkInstruction receivalWi = WorkInstruction.hydrate(receivalWiGkey);
		// With the receival bypassed, the delivery from the same ASC must not be dispatched ahead
		// of it.
		receivalWi.updateWiSuspendState(WiSuspendStateEnum.BYPASS);
		endHibernate();

		runCheDispatcher();
		// verify that the delivery is not dispatched
		IAscMove deliverMove = excelModel.findFirstMoveForUnit("05XY000002");
		Serializable deliverMoveGkey = (Serializable) deliverMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		assertWaStatusForAscMove(deliverMoveGkey, WaStatusEnum.PENDING_DISPATCH);

	}

	/**
	 * Test case for a delivery and receival move from the same asc.
	 * The receival move is dispatched first. After progressing the receival move and rescheduling, the delivery
	 * move should depend on another move.
	 * @throws Exception problem during test execution
	 */
	public void testPrecedenceSetForOngoingDeliveryBeforeReceival() throws Exception {

		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.dualMoveFromSameBlock.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionWrittenForEachMove(excelModel);

		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(2, blockGkey);

		IAscMove receivalMove = excelModel.findFirstMoveForUnit("05XY000001");
		Serializable receivalMoveGkey = (Serializable) receivalMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable receivalWiGkey = (Serializable) receivalMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		assertNotNull(receivalWiGkey);

		runCheDispatcher();
		IAscMove deliverMove = excelModel.findFirstMoveForUnit("05XY000002");
		Serializable deliverMoveGkey = (Serializable) deliverMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		assertWaStatusForAscMove(deliverMoveGkey, WaStatusEnum.PENDING_DISPATCH);
		// In the normal order the receival is dispatched first and the delivery waits.
		assertWaStatusForAscMove(receivalMoveGkey, WaStatusEnum.UNKNOWN);

		// progress the receival WA
		startHibernateWithAscUser();
		AscMove moveEntity = AscMove.get(receivalMoveGkey);
		assertNotNull(moveEntity);
		WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
		assertNotNull(wa);
		Long gkey = wa.getWorkassignmentGkey();
		endHibernate();
		// The receival work assignment is advanced through the unladen arrival at the transfer
		// zone and then the container lift, in that order, before the scheduler reruns.
		processAscAtTzUnladen(gkey);
		processAscContainerLifted(gkey);


		// a new schedule run is required for the precedence to be set
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		startHibernateWithAscUser();
		AscMove moveEntity2 = AscMove.get(deliverMoveGkey);
		assertNotNull(moveEntity2);
		// After the rerun the delivery must depend on another move; per the comment above,
		// precedence is set only by a new schedule run.
		assertNotNull(moveEntity2.getAscmoveDependsOnMove());
		endHibernate();

	}

	/**
	 * Reads the door direction of the unit's next WI in a fresh session, so callers can check it
	 * after each dispatcher or completion step.
	 */
	public void assertDoorDirectionStatusForAscMove(UnitFacilityVisit inUfv, DoorDirectionEnum inDoor) {

		startHibernateAtYard1111();
		WorkInstruction wi = inUfv.getNextWorkInstruction();
		DoorDirectionEnum ufvDD = wi.getWiDoorDirection();
		assertEquals("Door Direction Mismatch", inDoor ,ufvDD);
		endHibernate();
	}
	
	public void testDispatchValidationErrorMessageForManualDispatch () throws BizViolation {
		
		startHibernateAtYard1111();
		BasicIntraBlockJobTestData testData = BasicIntraBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();
		
		// create the stack block & update its tier1 slot with EC Carry Start Out (X)
		startHibernateAtYard1111();
		YardTestUtils.findOrCreateStackBlock(testData.getAscBlock(), YardTestUtils.getDefaultAscBlockFieldChanges());
		StackStatus stackStatus = YardTestUtils.findOrCreateStackStatus(testData.getCarryWi().getWiFromPosition().getPosBin());
		char[] tempBlockChars = new char[12];
		tempBlockChars[0] = 'X';
		// This status makes the carry WI's source position blocked, which is the condition the
		// dispatch call below has to reject with the blocked-position message key.
		stackStatus.setStackstatusStatusChars(String.valueOf(tempBlockChars));
		endHibernate();

		startHibernateAtYard1111();
		//attempt to dispatch Carry Wi; since its source position is blocked, dispatch of this WI should fail by raising BV
		WorkAssignment waForAgv = null;
		try {
			WorkInstruction ascWi = testData.getCarryWi();
			assertNotNull("Asc WorkInstruction is null", ascWi);
			// The CHE gkey is passed as a string. The blocked source position must make the call
			// raise a BizViolation with the blocked-position key; a call that returns a work
			// assignment fails the assertNull.
			waForAgv = ControlTestUtils.getControlDispatcher().dispatch(testData.getCarryChe().getCheGkey().toString(), ascWi);
			assertNull("WorkAssignment creation expected to fail, but was successfully created",waForAgv);
		} catch(BizViolation inBizViolation) {
			assertEquals(ControlPropertyKeys.DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS, inBizViolation.getMessageKey());
		}
		endHibernate();
	}
	
	/**
	 * Test that two moves with destinations in adjacent stacks are not dispatched at the same time, but at least one is.
	 * Both ASCs are assigned to unique 40 feet container moves.
	 * 
	 * @throws Exception
	 */
	public void testDispatchTwoCranesToAdjecentPositionFor40FeetCtr() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToAdjecentPosition.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000002").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		
		startHibernateWithAscUser();
		try {
			// move the destination of the second move (M2) to the stack adjacent to the destination of the first move (M1)
			AscMove ascMove = AscMove.hydrate(moveOneGkey);
			WorkInstruction wi1 = ascMove.getAscmoveWorkInstruction();
			AbstractBin destStackBin = wi1.getWiPosition().getPosBin();
			YardStack destStack = YardStack.downcast(destStackBin);
			Long adjecentStackGkey  = (Long) destStack.getAdjacentStackGkey(1, 0);
			YardStack adjecentStack = YardStack.hydrate(adjecentStackGkey);
					
			// Tier 1 of the adjacent stack, with an empty orientation string and basic length 20,
			// becomes the second move's WI position.
			LocPosition adjecentPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), adjecentStack,"", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));

			AscMove ascMove2 = AscMove.hydrate(moveTwoGkey);
			ascMove2.setAscmoveDestYardStackGkey(adjecentStack.getAbnGkey());
			WorkInstruction wi2 = ascMove2.getAscmoveWorkInstruction();
			wi2.updateWiPosition(adjecentPosition);
			// Saved explicitly after updating the position, so the dispatcher run reads the
			// adjacent destination.
			HibernateApi.getInstance().save(wi2);
			
		} finally {
			endHibernate();
		}		

		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
			WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

			assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
					WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
					);
			
			// Together with the check above, both moves may not be UNKNOWN and both may not be
			// PENDING_DISPATCH.
			assertFalse("Atleast one work assignments should be dispatched",
					WaStatusEnum.PENDING_DISPATCH.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.PENDING_DISPATCH.equals(waTwo.getWorkassignmentStatusEnum())
					);
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * Test that two moves with destinations in adjacent stacks are not dispatched at the same time, but at least one is.
	 * The block is configured so that 40s extend ascending.
	 * 
	 * @throws Exception
	 */
	public void testDispatchTwoCranesToAdjecentPosition20OnTopOf40() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToAdjecentPosition20onTopOfOf40.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000002").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		StackBlock block = StackBlock.hydrate(blockGkey);
		// The block's original flag is read before it is forced to true, so the outer finally can
		// put back whatever value the block had, including null.
		Boolean did40ExtendAscending = (Boolean) block.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING);
		block.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, true);
		assertEquals(Boolean.TRUE, block.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING));
		// The inner try ends the session opened above before the dispatcher runs. The outer
		// finally restores the block flag in a new session even when an assertion fails, so later
		// tests do not inherit 40s extending ascending.
		try {
			try {
				// move the destination of the second move (M2) to the stack adjacent to the destination of the first move (M1)
				AscMove ascMove = AscMove.hydrate(moveOneGkey);
				WorkInstruction wi1 = ascMove.getAscmoveWorkInstruction();
				AbstractBin destStackBin = wi1.getWiPosition().getPosBin();
				YardStack destStack = YardStack.downcast(destStackBin);
				Long adjecentStackGkey  = (Long) destStack.getAdjacentStackGkey(1, 0);
				YardStack adjecentStack = YardStack.hydrate(adjecentStackGkey);
						
				LocPosition adjecentPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), adjecentStack,"", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));

				AscMove ascMove2 = AscMove.hydrate(moveTwoGkey);
				ascMove2.setAscmoveDestYardStackGkey(adjecentStack.getAbnGkey());
				WorkInstruction wi2 = ascMove2.getAscmoveWorkInstruction();
				wi2.updateWiPosition(adjecentPosition);
				HibernateApi.getInstance().save(wi2);
				
			} finally {
				endHibernate();
			}		

			runCheDispatcher();
			startHibernateWithAscUser();
			try {
				WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
				WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

				assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
						WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum()) 
						&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
						);
				
				assertFalse("Atleast one work assignments should be dispatched",
						WaStatusEnum.PENDING_DISPATCH.equals(waOne.getWorkassignmentStatusEnum()) 
						&& WaStatusEnum.PENDING_DISPATCH.equals(waTwo.getWorkassignmentStatusEnum())
						);
			} finally {
				endHibernate();
			}
		} finally {
			// Restores STKBLK40S_EXTEND_ASCENDING on the block to the value captured before the
			// test changed it.
			startHibernateWithAscUser();
			block.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, did40ExtendAscending);
			endHibernate();
		}
	}

	public void testDispatchTwoCranesToAdjecentPositionFor45FeetCtr() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToAdjecentPosition45FeetCtr.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000003").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000004").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();

		ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
		// The effective setting is captured before it is overwritten, so the finally block can
		// persist it back at global scope.
		Boolean existingSetting = (Boolean) cp.getEffectiveSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);

		// The setting is cleared before TRUE is persisted at GLOBAL_LEVEL, so the test runs with
		// overhang allowed whatever scope held the earlier value.
		cp.clearConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);
		cp.persistConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE, ScopeCoordinates.GLOBAL_LEVEL, null);
		endHibernate();
		startHibernateWithAscUser();
		try {
			// move the destination of the second move (M2) to the stack adjacent to the destination of the first move (M1)
			AscMove ascMove = AscMove.hydrate(moveOneGkey);
			WorkInstruction wi1 = ascMove.getAscmoveWorkInstruction();			
			AbstractBin destStackBin = wi1.getWiPosition().getPosBin();
			YardStack destStack = YardStack.downcast(destStackBin);
			Long adjecentStackGkey  = (Long) destStack.getAdjacentStackGkey(1, 0);
			YardStack adjecentStack = YardStack.hydrate(adjecentStackGkey);
					
			LocPosition adjecentPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), adjecentStack,"", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));

			AscMove ascMove2 = AscMove.hydrate(moveTwoGkey);
			ascMove2.setAscmoveDestYardStackGkey(adjecentStack.getAbnGkey());
			WorkInstruction wi2 = ascMove2.getAscmoveWorkInstruction();
			wi2.updateWiPosition(adjecentPosition);
			HibernateApi.getInstance().save(wi2);
			
		} finally {
			endHibernate();
		}		

		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
			WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

			assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
					WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
					);
			
			assertFalse("Atleast one work assignments should be dispatched",
					WaStatusEnum.PENDING_DISPATCH.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.PENDING_DISPATCH.equals(waTwo.getWorkassignmentStatusEnum())
					);
		} finally {
			// ALLOW_PARTIAL_OVERHANG_45 is persisted at global scope, so it is written back to its
			// captured value here even when an assertion fails. Otherwise every later test would
			// run with partial 45 overhang allowed.
			cp.persistConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45, existingSetting, ScopeCoordinates.GLOBAL_LEVEL, null);
			endHibernate();
		}
	}

	public void testDispatchTwoCranesToAdjecentPosition20OnTopOf45() throws Exception {

		String filePath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToAdjecentPosition20OnTopOf45.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000003").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000004").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();

		ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
		Boolean existingSetting = (Boolean) cp.getEffectiveSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);
		cp.clearConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);
		cp.persistConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE, ScopeCoordinates.GLOBAL_LEVEL, null);
		
		StackBlock block = StackBlock.hydrate(blockGkey);
		Boolean did40ExtendAscending = (Boolean) block.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING);
		block.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, true);
		assertEquals(Boolean.TRUE, block.getFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING));
		
		endHibernate();
		try {
			startHibernateWithAscUser(); 
			try {
				// move the destination of the second move (M2) to the stack adjacent to the destination of the first move (M1)
				AscMove ascMove = AscMove.hydrate(moveOneGkey);
				WorkInstruction wi1 = ascMove.getAscmoveWorkInstruction();			
				AbstractBin destStackBin = wi1.getWiPosition().getPosBin();
				YardStack destStack = YardStack.downcast(destStackBin);
				Long adjecentStackGkey  = (Long) destStack.getAdjacentStackGkey(1, 0);
				YardStack adjecentStack = YardStack.hydrate(adjecentStackGkey);
						
				LocPosition adjecentPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), adjecentStack,"", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));

				AscMove ascMove2 = AscMove.hydrate(moveTwoGkey);
				ascMove2.setAscmoveDestYardStackGkey(adjecentStack.getAbnGkey());
				WorkInstruction wi2 = ascMove2.getAscmoveWorkInstruction();
				wi2.updateWiPosition(adjecentPosition);
				HibernateApi.getInstance().save(wi2);
				
			} finally {
				endHibernate();
			}		

			runCheDispatcher();
			startHibernateWithAscUser();
			try {
				WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
				WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

				assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
						WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum()) 
						&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
						);
				
				assertFalse("Atleast one work assignments should be dispatched",
						WaStatusEnum.PENDING_DISPATCH.equals(waOne.getWorkassignmentStatusEnum()) 
						&& WaStatusEnum.PENDING_DISPATCH.equals(waTwo.getWorkassignmentStatusEnum())
						);
			} finally {
				// Restores the overhang setting inside the inner finally. The outer finally then
				// restores the block flag, so both changes are undone on every exit path.
				cp.persistConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45, existingSetting, ScopeCoordinates.GLOBAL_LEVEL, null);
				endHibernate();
			}
		} finally {
			startHibernateWithAscUser();
			block.setFieldValue(YardField.STKBLK40S_EXTEND_ASCENDING, did40ExtendAscending);
			endHibernate();
		}
	}

	/**
	 * Test that two moves are not dispatched at the same time, but at least one is, when the destination of the first
	 * move is adjacent to the origin of the second move.
	 * @throws Exception
	 */
	public void testDispatchTwoCranesToAdjecentOriginPositionFor40FeetCtr() throws Exception {

		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToAdjecentOriginPositionFor40FeetCtr.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000005").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000006").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			AscMove ascMove2 = AscMove.hydrate(moveTwoGkey);
			WorkInstruction wi2 = ascMove2.getAscmoveWorkInstruction();
			AbstractBin originStackBin = wi2.getWiFromPosition().getPosBin();
			YardStack originStack = YardStack.downcast(originStackBin);
			Long adjecentStackGkey  = (Long) originStack.getAdjacentStackGkey(1, 0);
			YardStack adjecentStack = YardStack.hydrate(adjecentStackGkey);
					
			// this location is adjacent to the origin of M2
			LocPosition adjecentPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), adjecentStack,"", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));

			AscMove ascMove1 = AscMove.hydrate(moveOneGkey);
			WorkInstruction wi1 = ascMove1.getAscmoveWorkInstruction();
			ascMove1.setAscmoveDestYardStackGkey(adjecentStack.getAbnGkey());
			wi1.updateWiPosition(adjecentPosition);
			HibernateApi.getInstance().save(wi1);
			
		} finally {
			endHibernate();
		}		

		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
			WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

			assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
					WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
					);
			
			assertFalse("Atleast one work assignments should be dispatched",
					WaStatusEnum.PENDING_DISPATCH.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.PENDING_DISPATCH.equals(waTwo.getWorkassignmentStatusEnum())
					);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Test that two moves are not dispatched at the same time, but at least one is, when the destination of the first
	 * move is adjacent to the origin of the second move, with partial 45 overhang allowed.
	 * @throws Exception
	 */
	public void testDispatchTwoCranesToAdjecentOriginPositionFor45FeetCtr() throws Exception {

		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testDispatchTwoCranesToAdjecentOriginPositionFor45FeetCtr.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);
		assertWorkInstructionsAndAscMovesAreWrittenAsRequested(excelModel);

		startHibernateWithAscUser();
		
		ConfigProvider cp = (ConfigProvider) Roastery.getBean("configProvider");
		Boolean existingSetting = (Boolean) cp.getEffectiveSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);
		cp.clearConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45);
		cp.persistConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45, Boolean.TRUE, ScopeCoordinates.GLOBAL_LEVEL, null);
		endHibernate();
		
		Serializable moveOneGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000007").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		Serializable moveTwoGkey = (Serializable) excelModel.findFirstMoveForUnit("08XY000008").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			AscMove ascMove2 = AscMove.hydrate(moveTwoGkey);
			WorkInstruction wi2 = ascMove2.getAscmoveWorkInstruction();
			AbstractBin originStackBin = wi2.getWiFromPosition().getPosBin();
			YardStack originStack = YardStack.downcast(originStackBin);
			Long adjecentStackGkey  = (Long) originStack.getAdjacentStackGkey(1, 0);
			YardStack adjecentStack = YardStack.hydrate(adjecentStackGkey);
					
			// this location is adjacent to the origin of M2
			LocPosition adjecentPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), adjecentStack,"", EquipBasicLengthEnum.BASIC20, Long.valueOf(1));

			AscMove ascMove1 = AscMove.hydrate(moveOneGkey);
			WorkInstruction wi1 = ascMove1.getAscmoveWorkInstruction();
			ascMove1.setAscmoveDestYardStackGkey(adjecentStack.getAbnGkey());
			wi1.updateWiPosition(adjecentPosition);
			HibernateApi.getInstance().save(wi1);
			
		} finally {
			endHibernate();
		}		

		runCheDispatcher();
		startHibernateWithAscUser();
		try {
			WorkAssignment waOne = AscMove.get(moveOneGkey).getAscmoveWorkAssignment();
			WorkAssignment waTwo = AscMove.get(moveTwoGkey).getAscmoveWorkAssignment();

			assertFalse("both work assignments should not be dispatched at the same time (review this requirement)",
					WaStatusEnum.UNKNOWN.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.UNKNOWN.equals(waTwo.getWorkassignmentStatusEnum())
					);
			
			assertFalse("Atleast one work assignments should be dispatched",
					WaStatusEnum.PENDING_DISPATCH.equals(waOne.getWorkassignmentStatusEnum()) 
					&& WaStatusEnum.PENDING_DISPATCH.equals(waTwo.getWorkassignmentStatusEnum())
					);
		} finally {
			// Puts back the global overhang setting captured before the test forced it to TRUE.
			cp.persistConfigSetting(ContextHelper.getThreadUserContext(), YardConfig.ALLOW_PARTIAL_OVERHANG_45, existingSetting, ScopeCoordinates.GLOBAL_LEVEL, null);
			endHibernate();
		}
	}

	public void testGateTransactionSingleReceivalExchangeLaneWithWiSplit() throws Exception {

		String exchangeAreaId = "E4XY";
		String exchangeLaneId = "E40021";
		String truckVisitId = "TRK001";
		String ctrId = "04XY000001";

		String filePath = "testdata/ascdata/road/AscRoadMoveSaTestSuite.testGateTransactionSingleReceivalExchangeLane.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

		//Run Scheduler because a work assignment should not be created without an ascmove
		runAscidScheduler(blockGkey).assertSuccess();
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

		//Confirm the expcted truck visit
		startHibernateWithAscUser();
		TruckVisitDetails tvdtls = RoadTestUtils.findTruckVisit(truckVisitId);
		assertNotNull(tvdtls);
		Long tvdtlsGkey = tvdtls.getCvdGkey();
		
		//Confirm the expected exchange area and lane
		ExchangeArea area = ExchangeArea.findOrCreate(exchangeAreaId);
		assertNotNull(area);
		ExchangeLane exchangeLane = ExchangeLane.findOrCreate(exchangeLaneId, area);
		assertNotNull(exchangeLane);
		Long exchangeLaneGkey = exchangeLane.getLaneGkey();
		endHibernate();
		
		//Find the work instruction and link it to the truck visit
		startHibernateWithAscUser();
		IAscMove wiMove = excelModel.findFirstMoveForUnit(ctrId);
		Serializable wiGkey = (Serializable) wiMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		WorkInstruction wi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
		assertNotNull("cannot locate work instruction with gkey: " + wiGkey, wi);
		//For work instruction split, the original from losc must be C
		wi.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, "C");
		wi.updateWiTvGkey(tvdtlsGkey);
		endHibernate();
		
		//Confirm the exchange
		confirmArrival(tvdtlsGkey, exchangeAreaId, exchangeLaneGkey);
		
		//The move's work assignment should be created during the running of the CHE dispatcher
		runCheDispatcher();

		//Confirm the move kind of the original work instruction
		startHibernateWithAscUser();
		WorkInstruction originalWi = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey);
		assertNotNull("cannot locate work instruction with gkey: " + wiGkey, originalWi);
		// After the split, the original WI must keep the Receival move kind.
		assertEquals(WiMoveKindEnum.Receival, originalWi.getWiMoveKind());
		endHibernate();

	}
	
	public void testGateTransactionTwoDeliveriesToTwoTrucks() throws Exception {
		
		String ctrId1 = "04XY000001";
		String ctrId2 = "04XY000002";
		
		String filePath = "testdata/ascdata/road/AscRehandleRoadMovesSaTestSuite.TwoDeliveriesToTwoTrucks.xlsx"; 
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// Time-based precedence constraints are enabled on this provider instance only. That is
		// why the same provider is passed to the scheduler call below; a run using the default
		// provider would not see the change.
		configProvider.findCalculator(AscMovePrecedenceTree.class).setTimeBasedConstraintsEnabled(true);
		
		//Find the work instruction
		startHibernateWithAscUser();
		IAscMove wiMove1 = excelModel.findFirstMoveForUnit(ctrId1);
		Serializable wiGkey1 = (Serializable) wiMove1.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		WorkInstruction wi1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
		assertNotNull("cannot locate work instruction with gkey: " + wiGkey1, wi1);
		//This is a trouble container
		wi1.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, "C");
		//With an estimated move time in the past
		wi1.setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -2));
		
		//Find the second work instruction for the other container
		IAscMove wiMove2 = excelModel.findFirstMoveForUnit(ctrId2);
		Serializable wiGkey2 = (Serializable) wiMove2.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		WorkInstruction wi2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
		assertNotNull("cannot locate work instruction with gkey: " + wiGkey2, wi2);
		//This is a trouble container
		wi2.setFieldValue(MovesField.WI_ORIGINAL_FROM_QUAL, "C");
		//And has been waiting longer
		wi2.setEstimatedMoveTime(ControlTestUtils.incrementByMinute(new Date(), -10));
		
		LOGGER.debug("TransportInterchangeTime of container1 - " + ctrId1 + " is: " + wiMove1.getTransportInterchangeTime() + " container2 - " + ctrId2 + " is: " + wiMove2.getTransportInterchangeTime());
		// The model gives container 1 the earlier transport interchange time. The scheduler must
		// still order by the older estimated move time of container 2 for WI times, while keeping
		// container 1 first in sequence.
		assertTrue("TransportInterchangeTimee of 1st unit is earlier than the 2nd container", 
				wiMove1.getTransportInterchangeTime().before(wiMove2.getTransportInterchangeTime()));
		
		endHibernate();

		// This scheduler run uses the configuration provider prepared above with time-based
		// constraints on.
		runAscidScheduler(blockGkey, configProvider).assertSuccess();
		
		startHibernateWithAscUser();
		//Assert that the estimated move time of container1 is after the same of container2
		WorkInstruction wiEmt1 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey1);
		assertNotNull(wiEmt1);
		WorkInstruction wiEmt2 = (WorkInstruction) _hibernateApi.get(WorkInstruction.class, wiGkey2);
		assertNotNull(wiEmt2);
		LOGGER.debug("Estimated move time of container1 - " + ctrId1 + " is: " + wiEmt1.getWiEstimatedMoveTime() + " container2 - " + ctrId2 + " is: " + wiEmt2.getWiEstimatedMoveTime());
		
		// The scheduler must leave container 2's estimated move time ahead of container 1's.
		assertTrue("Estimated move time of 2nd work instruction is earlier than the 1st work instruction", 
				wiEmt2.getWiEstimatedMoveTime().before(wiEmt1.getWiEstimatedMoveTime()));
		
		//Assert the sequence number of the move for container1
		AscMove roadMove = findMoveForContainer(ctrId1,blockGkey);
		Long ascSeq = roadMove.getAscmoveSequenceIndex();
		LOGGER.debug("Sequence number of Ascmove for container1 - " + ctrId1 + " is: " + ascSeq);
		// getAscmoveSequenceIndex returns a Long, so this comparison unboxes it and compares
		// numbers; a null index would throw instead of failing the assertion. Sequence 1 is
		// expected for container 1 even though its estimated move time is later than container
		// 2's.
		assertTrue("Move seq is wrong", ascSeq == 1);
			
		endHibernate();
	}

	/**
	 * Tests that a che dispatch error event is recorded when the work instruction of a pending work assignment
	 * is already underway.
	 * @throws Exception
	 */
	public void testDispatcherCreatesEcAlarmWhenWiAlreadyDispatched() throws Exception {
		
		Long waGkey = null;
		Long ascGkey = null;
		Long cheId = null;
		String cheName = "ASC01L";
		UnitYardVisit uyv = null;
		String ctrId = "KIRU1000067";
		
		EventType errorEventType = null;
		
		startHibernateAtYard1111();
		ControlTestUtils.purgeUnit(ctrId);
		ControlTestUtils.purgeMovesAndHistory();
		ControlTestUtils.purgeChe(cheName);
		endHibernate();
		
		startHibernateAtYard1111();
		try {
			Che asc = ControlTestUtils.initAscChe(cheName);
			ascGkey = asc.getCheGkey();
			cheId = asc.getCheId();
			
			Yard yard = ContextHelper.getThreadYard();	
			LocPosition yardPos = LocPosition.createYardPosition(yard, "B221G.2", null, EquipBasicLengthEnum.BASIC20, false);
			assertNotNull(yardPos);
			uyv = ControlTestUtils.createUnitInYard(ctrId, "2200", "B221G.2");

			// Create a pending dispatch wa for the ASC
			WorkAssignment wa = createPendingDispatchWa(asc,WaMovePurposeEnum.INTRASTACK);
			waGkey = wa.getWorkassignmentGkey();

			//Create a work instruction for the same type of work
			WorkQueue wq = WorkQueue.findOrCreateWorkQueue(ContextHelper.getThreadYard().getYrdGkey(), 1L);
			WorkInstruction wi = WorkInstruction.createWorkInstruction(uyv, 1D, wq, 1, yardPos);
			wi.setCheFromCheId(cheId);
			// The WI is set to CARRY_UNDERWAY and tied to the pending ASC work assignment. This
			// gives a pending work assignment whose work instruction is already underway, the
			// condition that should raise the dispatch error.
			wi.updateWiMoveStage(WiMoveStageEnum.CARRY_UNDERWAY);

			wi.updateWiCheWorkAssignment(wa);
			
			errorEventType = EventType.resolveIEventType(EventEnum.CHE_DISPATCH_ERROR);
			// The listener is registered before the dispatch attempt, so the CHE_DISPATCH_ERROR
			// event raised during dispatch is captured for the wait below.
			ControlTestUtils.listenForCheEvent(cheName, EventEnum.CHE_DISPATCH_ERROR.getKey(), errorEventType.getEvnttypeGkey(), ControlTestUtils.WaitForEventClassEnum.SERVICE_EVENT);
		} finally {
			endHibernate();
		}
		
		assertNotNull("The ASC was not created" , ascGkey);
		assertNotNull("The INTRASTACK WA was not created", waGkey);

		
		// Try to dispatch the che and pick up the work
		checkIsCheDispatchedTest(ascGkey, cheName, cheId, CheKindEnum.ASC);

		// Waits for the error event registered above. The dispatch check alone does not prove that
		// the event was raised.
		assertTrue(ControlTestUtils.waitForCheEvent(cheName, EventEnum.CHE_DISPATCH_ERROR.getKey(), errorEventType.getEvnttypeGkey(), 5L, ControlTestUtils.WaitForEventClassEnum.SERVICE_EVENT));

		startHibernateAtYard1111();
		UnitFacilityVisit wiUfv = uyv.getUyvUfv().getNextWorkInstruction().getWiUfv();
		List<Event> events = getServiceFinder().findUnacknowledgedEventByRelatedEntity(wiUfv.getEntityName(), wiUfv.getPrimaryKey(), errorEventType);
		assertFalse(events.isEmpty());
		// Exactly one unacknowledged error event must be recorded against the unit. A second one
		// would mean the error was raised twice for the same dispatch attempt.
		assertEquals("Incorrect Number of Service events recorded", 1, events.size());
		endHibernate();
	}

	
	/**
	 * ASC move dispatch fails when the unit of the current move is not in the transfer zone.
	 * Next move within the block is dispatched to ASC.
	 *
	 * @throws Exception generically
	 */
	public void testAscDispatchToNextMoveIfCurrentMoveFails() throws Exception {
		String filepath = "testdata/ascdata/dispatcher/AscDispatchSaTestSuite.testAscDispatchToNextMoveIfCurrentMoveFails.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		writeModelToDatabase(excelModel);

        // Inbound Asc move for the container 08XY000001 is to be dispatched later when the associated position is free
		Long ascGkey1 = (Long)excelModel.findFirstMoveForUnit("08XY000001").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		// Outbound Asc move for the container 08XY000002 is to be dispatched next as its status is pending dispatch
		Long ascGkey2 = (Long)excelModel.findFirstMoveForUnit("08XY000002").getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		startHibernateAtYard1111();
		try {
			// start both moves now
			AscMove ascMove1 = AscMove.hydrate(ascGkey1);
			ascMove1.setAscmoveStartTime(ArgoUtils.timeNow());

			AscMove ascMove2 = AscMove.hydrate(ascGkey2);
			ascMove2.setAscmoveStartTime(ArgoUtils.timeNow());

			WorkInstruction wi1 = ascMove1.getAscmoveWorkInstruction();
			WorkInstruction itvWi = wi1.getPreviousWorkInstruction();
			assertNotNull("Itv Wi should not be null", itvWi);
			// The ITV work assignment is removed and the unit is corrected to the unknown
			// position, so the unit is not in the transfer zone of C08XYE. The first move
			// therefore cannot dispatch, and the second move is dispatched instead.
			itvWi.updateWiItvWorkAssignment(null);
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(wi1.getWiUfv().getUfvGkey());
			ufv.correctPosition(LocPosition.getUnknownPosition(), false);
			assertFalse("The unit should not be in TransferZone", AscSchedulerUtils.isUnitInTransferZoneOfAsc(ufv, "C08XYE"));
			// The WI still starts in the transfer zone, so the unit's actual position alone is
			// what blocks the first move.
			assertTrue("Asc Wi from position should be in TransferZone", wi1.getWiFromPosition().isTransferZone());
		} finally {
			endHibernate();
		}
		runCheDispatcher();
		assertWaStatusForAscMove(ascGkey1, WaStatusEnum.PENDING_DISPATCH);
		assertWaStatusForAscMove(ascGkey2, WaStatusEnum.UNKNOWN);

	}
	
	//////////// Helper Methods
	
	private WorkAssignment createPendingDispatchWa(@NotNull Che inAsc,@NotNull WaMovePurposeEnum inMovePurpose){
		// Creates the work assignment directly in pending-dispatch state for the given ASC and
		// purpose.
		return getWorkAssignmentManager().createPendingDispatchWorkAssignment(inAsc,inMovePurpose);
	}
	
	/**
	 * Calls isCheDispatched on a fresh instance of the CheDispatchSolveStrategy Groovy extension.
	 * Any exception, including a failed cast of the result, is turned into a test failure carrying
	 * its message.
	 */
	private void checkIsCheDispatchedTest(@NotNull Long inCheGkey, @NotNull String inCheShortName, 
			@NotNull Long inCheId, @NotNull CheKindEnum inCheKindEnum
			)throws Exception {
		startHibernateAtYard1111();
		try{
			Object groovyClassInstance = ArgoTestUtil.createGroovyClassInstanceInMemClassCache("extension/system/dispatch/CheDispatchSolveStrategy.groovy");
			Object[] args = { inCheGkey, inCheShortName, inCheId, inCheKindEnum};
			boolean isCheDispatched = (Boolean)InvokerHelper.invokeMethod(groovyClassInstance, "isCheDispatched", args);
			assertTrue(isCheDispatched);
		} catch (Exception e) {
			fail(e.getLocalizedMessage());
		}
		finally {
			endHibernate();
		}
	}

	/**
	 * This method is used to confirm the arrival using the backend mechanism<br/>
	 * This is done <b>only</b> some fields of Truck visit can be set from UI.
	 *
	 * @param inTvdtlsGkey
	 * @param inExchangeAreaId
	 * @param inExchangeLaneGkey
	 * @throws Exception
	 */
	private void confirmArrival(Serializable inTvdtlsGkey, String inExchangeAreaId, Serializable inExchangeLaneGkey) throws Exception {
		/* Constructing biz request for confirm arrival */
		FieldChanges fields = new FieldChanges();
		fields.setFieldChange(ArgoField.CVD_GKEY, inTvdtlsGkey);
		fields.setFieldChange(RoadBizMetafield.T_TRAN_EXCHANGE_AREA_ID, inExchangeAreaId);
		fields.setFieldChange(RoadField.TVDTLS_EXCHANGE_LANE, inExchangeLaneGkey);
		BizRequest req = new BizRequest(getUserContext());
		CrudOperation crud = new CrudOperation(null, 1, "TruckVisitDetails", fields, null);
		req.addCrudOperation(crud);
		req.setParameter(RoadBizMetafield.IGNORE_OVERRIDABLE_ERRORS.getFieldId(), false);
		req.setParameter(RoadField.TRAN_STAGE_ID.getFieldId(), YARD);
		req.setParameter(RoadField.GATE_ID.getFieldId(), TEST_GATE_ID);
		RoadDelegate.executeBizRequest(req, "rodConfirmArrival");
	}

	/**
	 * Update stacking factor on UFV
	 * @param inAscMove
	 * @param inUfvSF
	 */
	private void updateUfvStackingFactor(@NotNull IAscMove inAscMove, @Nullable String inUfvSF){
		// A null stacking factor may be passed and is written as is onto the unit's facility
		// visit.
		sessionForYard1111().invokeRunnable(() -> {
			IAscUnit unit1 = inAscMove.getUnit();
			Serializable ufvGkey = (Serializable) unit1.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			assertNotNull(ufv);
			ufv.setFieldValue(InventoryField.UFV_STACKING_FACTOR, inUfvSF);
		}).throwIfError();
	}

	private static final Logger LOGGER = org.apache.log4j.Logger.getLogger(AscDispatchSaTestSuite.class);
}
