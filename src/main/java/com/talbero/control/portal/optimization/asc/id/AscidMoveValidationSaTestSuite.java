package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.reference.Chassis;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.reader.AscMoveValidationComponent;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.monitor.IMonitoringEvent;
import com.talbero.inventory.business.monitor.IMonitoringEventCollection;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardSection;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * Standalone ASCID move validation tests. Each test loads a spreadsheet model and writes it to the
 * database for one block. Some tests then change stored entities in separate Hibernate sessions.
 * Each test then reads the model back or runs the scheduler, and checks which moves were blocked,
 * deferred or dispatched.
 */
@SuppressWarnings("RedundantThrows")
public class AscidMoveValidationSaTestSuite
		extends BaseAscDataTestCase {

	/**
	 * Calls the ASC task handler steps directly to advance work assignments without the scheduler.
	 */
	private final AscTasks _ascTasks = new AscTasks();
	private static String ASC_WORKER = "C07XYW";



    public AscidMoveValidationSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * All three moves start in temporarily blocked stacks. Every one is blocked when the model is
     * read, and the scheduler raises one schedule error per move for crane C04XYW.
     */
    public void testTempBlockedStackStatusAtMoveOrigin() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testTempBlockedStatusAtMoveOrigin.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		// The moves are still stored even though all of them are blocked.
		assertAscMoveCountInDatabase(3, blockGkey);
		assertBlockedMoveCount(3, dbModel);

		// Run the scheduler as well, so that the blocked moves raise schedule errors
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		// One schedule error is expected per blocked move.
		assertServiceEventExists(EventEnum.CHE_SCHEDULE_ERROR, "C04XYW", 3);

		// Reading the stack status needs an open session. It is ended in finally even when an
		// assertion fails.
		startHibernateWithAscUser();
		try {
			for (IAscMove move : dbModel.getMoves()) {
				YardStack stack = YardStack.hydrate(move.getStartWaypoint().getBinGkey());
				StackStatus status = StackStatus.findOrCreateStackStatus(stack, ContextHelper.getThreadYard());
				// Each origin stack must report impediment status 'X'.
				assertEquals('X', StackStatusUtils.getImpedimentStatus(status.getStackstatusStatusChars()));
			}
		} finally {
			endHibernate();
		}
	}

	/**
	 * Exactly one move must be blocked or deferred.
	 */
	public void testTempBlockedTransferIn() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testTempBlockedTransferIn.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertBlockedOrDeferredCount(1, dbModel);
	}

	public void testTempBlockedTransferOut() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testTempBlockedTransferOut.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertBlockedOrDeferredCount(1, dbModel);
	}

	public void testPhysicalObstructionAtOrigin() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testPhysicalObstructionAtOrigin.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		// The blocked-gkeys property is cast to a Collection. If the property is absent, size()
		// throws.
		assertEquals("unexpected number of blocked moves", 3, ((Collection) dbModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY")).size());

		// Run the scheduler as well, so that the blocked moves raise schedule errors
		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		assertServiceEventExists(EventEnum.CHE_SCHEDULE_ERROR, "C04XYW", 3);
	}

	/**
	 * Returns the parent YardSection from the given YardStack gkey
	 */
	private YardSection getParentSectionFromStackGkey(
			@NotNull Serializable inStackGkey) {
		YardStack destStack = YardStack.hydrate(inStackGkey);
		AbstractBin parentBin = destStack.getAbnParentBin();
		YardSection section = (YardSection) HibernateApi.getInstance().downcast(parentBin, YardSection.class);
		assertNotNull(section);
		return section;
	}

	/**
	 * Tests that a move whose destination is not fully defined (a section instead of a stack) is not blocked.
	 */
	public void testInboundNotFullyDefinedEndWayPointRefinedAndAccepted() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testInboundNotFullyDefinedEndWayPointRefinedAndAccepted.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// Change the destination position of the persistent inbound WI to the parent section of its stack, simulating a "not fully defined" position
		IAscMove move = excelModel.findFirstMoveForUnit(UNIT_ID_1);
		assertNotNull(move);
		Long ascMoveGkey = (Long) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		assertNotNull(ascMoveGkey);
		startHibernateWithAscUser();
		// Declared outside the try block so the second session can hydrate the same WI.
		Serializable wiGkey;
		try {
			AscMove ascMove = AscMove.hydrate(ascMoveGkey);
			wiGkey = ascMove.getAscmoveWorkInstructionGkey();
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			LocPosition toModify = wi.getWiToPosition();
			YardSection section = getParentSectionFromStackGkey(ascMove.getAscmoveDestYardStackGkey());
			toModify.setPosBin(section);
			_hibernateApi.save(wi);
		} finally {
			endHibernate();
		}
		startHibernateWithAscUser();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			// ensure the WI destination position is now a section
			YardSection section = (YardSection) HibernateApi.getInstance().downcast(wi.getWiToPosition().getPosBin(), YardSection.class);
			assertNotNull(section);
		} finally {
			endHibernate();
		}

		// Now run the checker and verify that the move was not blocked
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertEquals("unexpected number of blocked moves", 0, ((Collection) dbModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY")).size());
	}

	/**
	 * Verify that an inbound decouple move whose source in the transfer zone is not fully defined is blocked, and that no service event is created.
	 */
	public void testInboundDecoupleChassisInTransferZoneNotFullyDefinedWayPointBlocked() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.inboundDecoupleChassisInTransferZoneNotFullyDefinedWayPointBlocked.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscUnit unit = excelModel.getUnits().findByNameKey("08XY000001");
		assertNotNull(unit);

		// Change the last known position of the unit to the parent section of its stack, simulating a "not fully defined" position
		startHibernateWithAscUser();
		// The UFV gkey comes from the spreadsheet unit.
		Long ufvGkey = (Long) unit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
		try {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			LocPosition toModify = ufv.getUfvLastKnownPosition();
			// Assumes the unit currently sits in a stack whose parent is a section.
			YardSection section = getParentSectionFromStackGkey(toModify.getPosBin().getAbnGkey());
			toModify.setPosBin(section);
			_hibernateApi.save(ufv);
		} finally {
			endHibernate();
		}
		startHibernateWithAscUser();
		try {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			YardSection section = (YardSection) HibernateApi.getInstance().downcast(ufv.getUfvLastKnownPosition().getPosBin(), YardSection.class);
			assertNotNull(section);
		} finally {
			endHibernate();
		}

		// Now run the checker and verify that the move was blocked
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertEquals("unexpected number of blocked moves", 1, ((Collection) dbModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY")).size());

		// No service event must be created for moves with not fully defined waypoints
		Collection<IMonitoringEvent> events = dbModel.getMonitoringEventCollector().getEvents();
		// The whole event collection must be empty, not just free of events for this move.
		assertTrue("Unexpected service event found for not fully defined waypoint", events.isEmpty());
	}

	/**
	 * Verify that an outbound move whose chassis in the transfer zone is not fully defined is blocked, and that no service event is created.
	 */
	public void testOutboundDecoupleChassisInTransferZoneNotFullyDefinedWayPointBlocked() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.outboundDecoupleChassisInTransferZoneNotFullyDefinedWayPointBlocked.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscMove move = excelModel.findFirstMoveForUnit("09XY000001");
		assertNotNull(move);
		IAscUnit unit = excelModel.getUnits().findByNameKey("09XY000001");
		assertNotNull(unit);
		Long ascMoveGkey = (Long) move.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		assertNotNull(ascMoveGkey);

		// Change the last known position of the assigned chassis to the parent section of its stack, simulating a "not fully defined" position
		startHibernateWithAscUser();
		Long ufvGkey;
		try {
			AscMove ascMove = AscMove.hydrate(ascMoveGkey);
			Serializable wiGkey = ascMove.getAscmoveWorkInstructionGkey();
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			
			// verify that a chassis to be decoupled is obtainable for the move
			String chassId = wi.getWiAssignedChassId();
			assertNotNull(chassId);
			Chassis chassis = Chassis.findChassis(chassId);
			assertNotNull(chassis);
			UnitFacilityVisit chassisUfv = getUnitManager().findActiveUfvForUnitDigits(chassis.getEqIdFull());
			assertNotNull(chassisUfv);
			// Kept outside the session so the verification session can hydrate the chassis visit.
			ufvGkey = chassisUfv.getUfvGkey();

			LocPosition toModify = chassisUfv.getUfvLastKnownPosition();
			YardSection section = getParentSectionFromStackGkey(toModify.getPosBin().getAbnGkey());
			toModify.setPosBin(section);
			_hibernateApi.save(chassisUfv);
		} finally {
			endHibernate();
		}
		startHibernateWithAscUser();
		try {
			UnitFacilityVisit ufv = UnitFacilityVisit.hydrate(ufvGkey);
			YardSection section = (YardSection) HibernateApi.getInstance().downcast(ufv.getUfvLastKnownPosition().getPosBin(), YardSection.class);
			assertNotNull(section);
		} finally {
			endHibernate();
		}

		// Now run the checker and verify that the move was blocked
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertEquals("unexpected number of blocked moves", 1, ((Collection) dbModel.getOptionalProperty("BLOCKED_ASCMOVE_GKEYS_PROPERTY")).size());

		// No service event must be created for moves with not fully defined waypoints
		Collection<IMonitoringEvent> events = dbModel.getMonitoringEventCollector().getEvents();
		assertTrue("Unexpected service event found for not fully defined waypoint", events.isEmpty());
	}

	/**
	 * A move that cannot be performed by any of the cranes must be blocked or deferred.
	 */
	public void testMoveThatCannotBePerformedByEitherCrane() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testMoveThatCannotBePerformedByEitherCrane.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
		assertBlockedOrDeferredCount(1, dbModel);
	}

	public void testMoveStartsAndEndsInSameStack() throws Exception {
		String filepath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testMoveStartsAndEndsInSameStack.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel(filepath);
		Serializable blockGkey = writeModelToDatabase(model);

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// Replace default component with test type to collect test data
		configProvider.replaceComponent(AscMoveValidationComponent.class, new AscMoveValidationTestComponent());
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();

		// try to verify that the ascid scheduler ignored the invalid moves
		assertServiceEventExists(EventEnum.CHE_SCHEDULE_ERROR, ASC_WORKER, 0);

		AscMoveValidationTestComponent myComponent = configProvider.getModelReaderComponent(AscMoveValidationTestComponent.class);
		// The spreadsheet holds two moves whose start and end stack are the same.
		assertEquals("unexpected number of same start and end stack moves", 2, myComponent.getSameStartAndEndStackMoveCount());
	}

	public void testOngoingIntrastackMove() throws Exception {
		// Create an intrastack ASCID Move
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testOngoingIntrastackMove.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// Dispatch it
		IAscMove move01 = excelModel.findFirstMoveForUnit(UNIT_ID_1);
		Serializable moveGkey = (Serializable) move01.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);

			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			// Set its WaStatus to SENDING
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}

		// We have an ongoing Intrastack ASC move, run the scheduler with the test validation component
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		// Replace default component with test type to collect test data
		configProvider.replaceComponent(AscMoveValidationComponent.class, new AscMoveValidationTestComponent());
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		AscMoveValidationTestComponent myComponent = configProvider.getModelReaderComponent(AscMoveValidationTestComponent.class);
		// An ongoing move that starts and ends in the same stack is counted separately from the
		// plain same-stack moves. When it is the only move, the scheduler reports that no
		// scheduling is needed.
		assertEquals("unexpected number of same start and end stack moves", 0, myComponent.getSameStartAndEndStackMoveCount());
		assertEquals("unexpected number of same start and end stack ongoing moves", 1, myComponent.getNumberOfSameStartAndEndStackOngoingMoves());
		//Verify scheduler flag
		assertFalse("only ongoing moves were detected, scheduler should not run", results.isSchedulingRequired());
		//Verify the move is in progress
		IAscModel model = results.getOriginalModel();
		IAscMove move = model.findFirstMoveForUnit(UNIT_ID_1);
		// This worker is only used for logging.
		IAscWorker asc = model.getWorkers().getByIndex(model.getWorkers().getBaseIndex());
		LOGGER.debug("Checking move " + move.getNameKey() + " to verify that it is ongoing (" + move.isMoveInProgress() + ")");

		assertTrue("move should be ongoing", move.isMoveInProgress());
		LOGGER.debug("Checking asc " + asc.getNameKey() + " assigned moves size = " + asc.getAssignedMoves().size());

		// Advance the move
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Drives a dispatched WA through SENDING, SENT, moving to lift, arriving unladen at the
	 * transfer zone, and lifting the container. Each step runs in its own session, so the next
	 * step hydrates the state the previous one left. The first transition starts from UNKNOWN, so
	 * the WA must still be in that status, as it is right after dispatch.
	 */
	protected void advanceDispatchedWaToCarryUnderway(@NotNull Serializable inWaGkey, @NotNull Serializable inMoveGkey) throws Exception {
		// Set its WaStatus to SENDING
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			LOGGER.info("completeAscWaWithTaskHandlers() " + wa);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.UNKNOWN, WaStatusEnum.SENDING);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}

		// Advance the work assignment from SENDING to SENT
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			getControlManager().advanceWorkAssignmentStatus(wa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			AscMove moveEntity = AscMove.get(inMoveGkey);
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
			LOGGER.debug("wi CHE: " + wi.getWiChe());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
		} finally {
			endHibernate();
		}

		// The ASC moves to lift the container
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			_ascTasks.processAscMovingToLiftContainer(wa, new Date());
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			AscMove moveEntity = AscMove.get(inMoveGkey);
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
			LOGGER.debug("wi CHE: " + wi.getWiChe());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
		} finally {
			endHibernate();
		}

		// The ASC arrives unladen at the transfer zone
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date transferPointEntryTime = Calendar.getInstance().getTime();
			_ascTasks.processAscAtTzUnladen(wa, transferPointEntryTime);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			AscMove moveEntity = AscMove.get(inMoveGkey);
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
		} finally {
			endHibernate();
		}

		// The ASC lifts the container
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(inWaGkey);
			Date liftTime = Calendar.getInstance().getTime();
			// The container is lifted with the current time.
			_ascTasks.processAscContainerLifted(wa, null, null, liftTime);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			AscMove moveEntity = AscMove.get(inMoveGkey);
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
			LOGGER.debug("wi CHE: " + wi.getWiChe());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
		} finally {
			endHibernate();
		}
	}

	/**
	 * After a lifted intrastack move is aborted and its ASC goes offline, a new WA is created and the scheduler runs.
	 *
	 * @throws Exception when test crashes at runtime
	 */
	public void testLiftedIntrastackMoveNotDispatchedToOtherAscOffline() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testLiftedIntrastackMoveNotDispatchedToOtherAsc.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscMove move01 = excelModel.findFirstMoveForUnit(UNIT_ID_1);
		Serializable moveGkey = (Serializable) move01.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		// Dispatch the first move
		startHibernateWithAscUser();
		Serializable waGkey;
		Serializable wiGkey;
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);

			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			waGkey = wa.getWorkassignmentGkey();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			wiGkey = wi.getWiGkey();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
		} finally {
			endHibernate();
		}
		advanceDispatchedWaToCarryUnderway(waGkey, moveGkey);

		// Aborts the WA through the handler input built from its gkey and the current time. This
		// happens after the container was lifted.
		Map<String, Object> map = handlerInputMap(getParam(waGkey, new Date(), null));
		orderAborted(map);
		
		// Log the state after the abort
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			AscMove moveEntity = AscMove.get(moveGkey);
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
			LOGGER.debug("wi suspend state: " + wi.getWiSuspendState());
			LOGGER.debug("wi CHE: " + wi.getWiChe());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
			Serializable cheGkey = moveEntity.getAscmoveCraneGkey();
			Che che = Che.hydrate(cheGkey);
			LOGGER.debug("ASC Che status: " + che.getCheStatusEnum());
			LOGGER.debug("ASC job step status: " + che.getCheJobStepStateEnum());
		} finally {
			endHibernate();
		}

		// Put the ASC into breakdown
		startHibernateWithAscUser();
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			Serializable ascGkey = moveEntity.getAscmoveCraneGkey();
			Che che = Che.hydrate(ascGkey);
			// Auto dispatch is left on, so the breakdown status is the only ASC condition in this
			// variant. The other variant suspends dispatch and keeps the ASC WORKING.
			che.setCheSuspendAutoDispatch(false);
			che.setCheStatusEnum(CheStatusEnum.OFFLINEBREAKDOWN);
		} finally {
			endHibernate();
		}

		// The WI must now have a new WA
		startHibernateWithAscUser();
		try {
			LOGGER.debug("The wa has been aborted and the CHE changed to breakdown - check the WI");
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			LOGGER.debug("wi suspend state: " + wi.getWiSuspendState());
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
			LOGGER.debug("wi Mvhs Put CHE: " + wi.getMvhsPutCheId());
			// The WI must point at a WA other than the aborted one. If it has no WA at all, this
			// line throws.
			Long newWaGKey = wi.getWiCheWorkAssignment().getWorkassignmentGkey();
			Assert.assertNotEquals("New WA should have been created", waGkey, newWaGKey);
		} finally {
			endHibernate();
		}
		
		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		//Verify scheduler flag
		assertTrue("Carry underway move with aborted WA and offline ASC, scheduler should run with new WA",
				results.isSchedulingRequired());

	}

	/**
	 * After a lifted intrastack move is aborted and its ASC has auto dispatch suspended, a new WA is created and the scheduler runs.
	 *
	 * @throws Exception when test crashes at runtime
	 */
	public void testLiftedIntrastackMoveNotDispatchedToOtherAscSuspendedDispatch() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testLiftedIntrastackMoveNotDispatchedToOtherAsc.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscMove move01 = excelModel.findFirstMoveForUnit(UNIT_ID_1);
		Serializable moveGkey = (Serializable) move01.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");

		// Dispatch the first move
		startHibernateWithAscUser();
		Serializable waGkey;
		Serializable wiGkey;
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			assertNotNull("cannot find asc move: " + moveGkey, moveEntity);

			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
			WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
			waGkey = wa.getWorkassignmentGkey();
			assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			wiGkey = wi.getWiGkey();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
		} finally {
			endHibernate();
		}

		advanceDispatchedWaToCarryUnderway(waGkey, moveGkey);

		Map<String, Object> map = handlerInputMap(getParam(waGkey, new Date(), null));
		orderAborted(map);

		// Log the state after the abort
		startHibernateWithAscUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
			LOGGER.debug("move wa status: " + wa.getWorkassignmentStatusEnum());
			AscMove moveEntity = AscMove.get(moveGkey);
			WorkInstruction wi = moveEntity.getAscmoveWorkInstruction();
			LOGGER.debug("wi move stage: " + wi.getWiMoveStage());
			LOGGER.debug("wi suspend state: " + wi.getWiSuspendState());
			LOGGER.debug("wi CHE: " + wi.getWiChe());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
			Serializable cheGkey = moveEntity.getAscmoveCraneGkey();
			Che che = Che.hydrate(cheGkey);
			LOGGER.debug("ASC Che status: " + che.getCheStatusEnum());
			LOGGER.debug("ASC job step status: " + che.getCheJobStepStateEnum());
		} finally {
			endHibernate();
		}

		// Suspend auto dispatch of the ASC while keeping it working
		startHibernateWithAscUser();
		// Kept so the ASC state can be applied again before the scheduler runs.
		Serializable ascGkey;
		try {
			AscMove moveEntity = AscMove.get(moveGkey);
			ascGkey = moveEntity.getAscmoveCraneGkey();
			Che che = Che.hydrate(ascGkey);
			che.setCheSuspendAutoDispatch(true);
			che.setCheStatusEnum(CheStatusEnum.WORKING);
		} finally {
			endHibernate();
		}

		// The WI must now have a new WA
		startHibernateWithAscUser();
		try {
			LOGGER.debug("The WA has been aborted and the CHE SuspendAutoDispatch to true - check the WI");
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			LOGGER.debug("wi suspend state: " + wi.getWiSuspendState());
			LOGGER.debug("wi CHE: " + wi.getWiChe());
			LOGGER.debug("wi Mvhs Carry CHE: " + wi.getMvhsCarryCheId());
			Long newWaGKey = wi.getWiCheWorkAssignment().getWorkassignmentGkey();
			Assert.assertNotEquals("New WA should have been created", waGkey, newWaGKey);
		} finally {
			endHibernate();
		}

		// Set the same ASC state again before running the scheduler
		startHibernateWithAscUser();
		try {
			Che che = Che.hydrate(ascGkey);
			che.setCheSuspendAutoDispatch(true);
			che.setCheStatusEnum(CheStatusEnum.WORKING);
		} finally {
			endHibernate();
		}

		AscTestConfigurationProvider configProvider = getAscidConfigProvider();
		AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
		results.assertSuccess();
		//Verify scheduler flag
		assertTrue("Carry underway move with aborted WA and offline ASC, scheduler should run with new WA",
				results.isSchedulingRequired());

	}

	/**
	 * The scheduler first reads two intrastack moves. A duplicate WI is then created for one of
	 * them, and after a second run only one intrastack move is left in the database.
	 */
	@SuppressWarnings("unchecked")
	public void testBadWiDataAscModelCreated() throws Exception {

		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testBadWi.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		// Should have 2 intrastack moves
		IAscModel dbModel = runAscidScheduler(blockGkey).getOriginalModel();
		assertAscMoveCountInDatabase(2, WaMovePurposeEnum.INTRASTACK, blockGkey);

		// Create a second work instruction based on one of them
		IAscMove dbMove = dbModel.getMoves().getByIndex(1);
		createBadWorkInstruction(dbMove);

		runAscidScheduler(blockGkey);

		// Should only have 1 intrastack move
		assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);

	}

	/**
	 * If the AGV is disabled before arriving at the transfer zone, the move must not be scheduled.
	 */
	public void testInboundAgvDisabledBeforeArrival() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testDisabledAgv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// The WI gkey is taken from the spreadsheet move, and the stored WI is hydrated by it.
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit(UNIT_ID_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			// Move the unit outside the transfer zone and disable the AGV
			WorkInstruction ascWi = WorkInstruction.hydrate(wiGkey);
			// For an inbound move the AGV's WI is the one before the ASC WI. The outbound tests
			// use the next WI instead.
			WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			Che agv = agvWa.getWorkassignmentChe();
			UnitFacilityVisit ufv = ascWi.getWiUfv();
			// Per the comment above, GE0011.1 lies outside the transfer zone. Moving the unit
			// there means it has not yet been delivered when the AGV is disabled.
			LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "GE0011.1", "", ufv.getBasicLength(), true);
			ufv.correctPosition(locPosition, false);
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		// Run ASCID and verify that we don't dispatch a move for UNIT_ID_1 (04XY000001)
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess(); // TODO Should assert the service event has been created?
		assertNull("Move should not be scheduled for 04XY000001", results.getResultsModel().findFirstMoveForUnit(UNIT_ID_1));
	}

	/**
	 * If the AGV is disabled in a transfer zone with a status UNAVAILABLE, we want to block the move since it can't be read nor can it be dispatched to.
	 */
	public void testInboundAgvDisabledInTransferZone() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testDisabledAgv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit(UNIT_ID_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			// Place the AGV at the unit position in the transfer zone and disable it
			WorkInstruction ascWi = WorkInstruction.hydrate(wiGkey);
			WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			Che agv = agvWa.getWorkassignmentChe();
			UnitFacilityVisit ufv = ascWi.getWiUfv();
			// Precondition: the unit sits at W40011.1 in the transfer zone. The AGV is then placed
			// at exactly that position.
			assertEquals("Unit expected to be in transfer zone", "W40011.1", ufv.getUfvLastKnownPosition().getPosSlot());
			agv.setCheLastKnownLocPos(ufv.getUfvLastKnownPosition());
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		// Run ASCID and verify that we don't dispatch a move for UNIT_ID_1 (04XY000001)
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess(); // TODO Should assert the service event has been created?
		assertNull("Move should not be scheduled for 04XY000001", results.getResultsModel().findFirstMoveForUnit(UNIT_ID_1));
	}

	/**
	 * If the AGV is disabled after it leaves the transfer zone with the UNIT, we can still dispatch the move.
	 */
	public void testInboundAgvDisabledAfterDeparture() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testDisabledAgv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit(UNIT_ID_1).getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			// The unit is in the transfer zone while the AGV is not; disable the AGV
			WorkInstruction ascWi = WorkInstruction.hydrate(wiGkey);
			WorkInstruction agvWi = ascWi.getPreviousWorkInstruction();
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			UnitFacilityVisit ufv = ascWi.getWiUfv();
			Che agv = agvWa.getWorkassignmentChe();
			assertEquals("Unit expected to be in transfer zone", "W40011.1", ufv.getUfvLastKnownPosition().getPosSlot());
			// The AGV's last known position must differ from the unit's position, so the unit was
			// already dropped off when the AGV is disabled.
			assertFalse("Agv should not be in transfer zone", ufv.getUfvLastKnownPosition().equals(agv.getCheLastKnownLocPos()));
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		// Run ASCID and verify that we DO dispatch a move for UNIT_ID_1 (04XY000001)
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
		assertNotNull("Move should have been scheduled for 04XY000001", results.getResultsModel().findFirstMoveForUnit(UNIT_ID_1));
	}

	/**
	 * If the AGV of an outbound move is disabled before arriving at the transfer zone, the move must not be scheduled.
	 */
	public void testOutboundAgvDisabledBeforeArrival() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testDisabledAgv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit("04XY000003").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			// The AGV is outside the transfer zone; disable it
			WorkInstruction ascWi = WorkInstruction.hydrate(wiGkey);
			// For an outbound move the AGV's WI is the one after the ASC WI.
			WorkInstruction agvWi = ascWi.getNextWorkInstruction();
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			Che agv = agvWa.getWorkassignmentChe();
			// The AGV must be outside every transfer zone of the block before it is disabled.
			List<StackBlock> transferZones = AscSchedulerUtils.getTransferZones(blockGkey);
			assertFalse("Agv should not be in transfer zone", AscSchedulerUtils.isPositionInBlock(agv.getCheLastKnownLocPos(), transferZones));
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		// Run ASCID and verify that we don't dispatch a move for 04XY000003
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
		assertNull("Move should not be scheduled for 04XY000003", results.getResultsModel().findFirstMoveForUnit("04XY000003"));
	}

	/**
	 * If the AGV is disabled in a transfer zone with a status UNAVAILABLE, we want to block the move since it can't be read nor can it be dispatched to.
	 */
	public void testOutboundAgvDisabledInTransferZone() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testDisabledAgv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit("04XY000003").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			// Place the AGV in the transfer zone and disable it
			WorkInstruction ascWi = WorkInstruction.hydrate(wiGkey);
			WorkInstruction agvWi = ascWi.getNextWorkInstruction();
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			Che agv = agvWa.getWorkassignmentChe();
			UnitFacilityVisit ufv = ascWi.getWiUfv();
			// Per the comment above, W40014.1 is a transfer zone slot. The position is built with
			// the unit's length.
			LocPosition locPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "W40014.1", "", ufv.getBasicLength(), true);
			agv.setCheLastKnownLocPos(locPosition);
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		// Run ASCID and verify that we don't dispatch a move for 04XY000003
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess();
		assertNull("Move should not be scheduled for 04XY000003", results.getResultsModel().findFirstMoveForUnit("04XY000003"));
	}


	/**
	 * Assert that we don't attempt to pick a container from a stack that is in MEN WORKING status.
	 */
	public void testStackStatusMenWorking() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testStackStatusMenWorking.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		// We should have dispatched only 2 moves and blocked the others:
		assertAscMoveCountInDatabase(2, blockGkey);
		// Six moves must be blocked or deferred, and at least one of them must be blocked for men
		// working.
		assertBlockedOrDeferredCount(6, results.getOriginalModel());
		// Assert one of the blocked instructions is blocked by men working
		assertEventCollectorContainsReason(results.getOriginalModel(), "Men working in/between move range");
	}

	/**
	 * Matches by prefix, so a reason that carries extra detail after the expected text still
	 * counts. The search stops at the first match. An event with a null reason would throw here.
	 */
	protected void assertEventCollectorContainsReason(@NotNull IAscModel inOriginalModel, @NotNull String inReason) {
		IMonitoringEventCollection monitoringEventCollector = inOriginalModel.getMonitoringEventCollector();
		boolean found = false;
		for (IMonitoringEvent event : monitoringEventCollector) {
			String reason = event.getReason();
			if (reason.startsWith(inReason)) {
				found = true;
				break;
			}
		}
		assertTrue(String.format("Did not find >%s< in the results model.", inReason), found);
	}

	public void testStackStatusMenWorkingCantileverTz() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testMenWorkingCantileverTz.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		// Read the model and verify which moves were kept
		IAscModel model = readAscidModelFromDatabase(blockGkey);
		// Four of the six spreadsheet moves must remain after the read.
		assertEquals(model.getMoves().size(), 4);

		assertNotNull(model.findFirstMoveForUnit("01XYINTR01"));
		assertNotNull(model.findFirstMoveForUnit("01XYOUTB02"));
		assertNotNull(model.findFirstMoveForUnit("01XYINBD03"));
		assertNotNull(model.findFirstMoveForUnit("01XYINBD04"));

		assertNull(model.findFirstMoveForUnit("01XYOUTB05"));
		assertNull(model.findFirstMoveForUnit("01XYINBD06"));

		IAscMove aMove = excelModel.findFirstMoveForUnit("01XYINTR01");
		Serializable moveGkey = (Serializable) aMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// assert that we have no issue dispatching it
		boolean dispatchValidated = true;
		startHibernateWithAscUser();
		AscMove moveEntity = AscMove.get(moveGkey);
		try {
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
		} catch (BizViolation inBizViolation) {
			dispatchValidated = false;
		}
		endHibernate();
		assertTrue(dispatchValidated);
		// Each of the first three moves is completed before the next one is dispatched, so every
		// later dispatch runs with the earlier moves finished. The move for 01XYINBD04 is only
		// dispatched.
		completeAscMoveWithTaskHandlers(moveGkey);


		aMove = excelModel.findFirstMoveForUnit("01XYOUTB02");
		moveGkey = (Serializable) aMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// assert that we have no issue dispatching it
		dispatchValidated = true;
		startHibernateWithAscUser();
		moveEntity = AscMove.get(moveGkey);
		try {
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
		} catch (BizViolation inBizViolation) {
			dispatchValidated = false;
		}
		endHibernate();
		assertTrue(dispatchValidated);
		completeAscMoveWithTaskHandlers(moveGkey);

		aMove = excelModel.findFirstMoveForUnit("01XYINBD03");
		moveGkey = (Serializable) aMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// assert that we have no issue dispatching it
		dispatchValidated = true;
		startHibernateWithAscUser();
		moveEntity = AscMove.get(moveGkey);
		try {
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
		} catch (BizViolation inBizViolation) {
			dispatchValidated = false;
		}
		endHibernate();
		assertTrue(dispatchValidated);
		completeAscMoveWithTaskHandlers(moveGkey);

		aMove = excelModel.findFirstMoveForUnit("01XYINBD04");
		moveGkey = (Serializable) aMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// assert that we have no issue dispatching it
		dispatchValidated = true;
		startHibernateWithAscUser();
		moveEntity = AscMove.get(moveGkey);
		try {
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
		} catch (BizViolation inBizViolation) {
			dispatchValidated = false;
		}
		endHibernate();
		assertTrue(dispatchValidated);

		// 01XYOUTB05 and 01XYINBD06 are missing from the model read above, but their spreadsheet
		// moves still carry ascmove gkeys. A dispatch is therefore attempted, and it must raise
		// BizViolation.
		aMove = excelModel.findFirstMoveForUnit("01XYOUTB05");
		moveGkey = (Serializable) aMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// assert that we have an issue dispatching it
		dispatchValidated = true;
		startHibernateWithAscUser();
		moveEntity = AscMove.get(moveGkey);
		try {
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
		} catch (BizViolation inBizViolation) {
			dispatchValidated = false;
		}
		endHibernate();
		assertFalse(dispatchValidated);


		aMove = excelModel.findFirstMoveForUnit("01XYINBD06");
		moveGkey = (Serializable) aMove.getOptionalProperty("NEW_ASCMOVE_GKEY_PROPERTY");
		// assert that we have an issue dispatching it
		dispatchValidated = true;
		startHibernateWithAscUser();
		moveEntity = AscMove.get(moveGkey);
		try {
			AscTestUtils.dispatchAscMoveTestsOnly(moveEntity, false);
		} catch (BizViolation inBizViolation) {
			dispatchValidated = false;
		}
		endHibernate();
		assertFalse(dispatchValidated);
	}

	/**
	 * Assert that we don't attempt to pick a container from a stack that is in MEN WORKING status.
	 */
	public void testStackStatusMenWorking2Zones() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testStackStatusMenWorking2Zones.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		// We should have dispatched only 3 moves and blocked the others:
		assertAscMoveCountInDatabase(3, blockGkey);
		assertBlockedOrDeferredCount(6, results.getOriginalModel());
	}

	/**
	 * Men working zones on the block edge.
	 */
	public void testStackStatusMenWorking2ZonesOnBlockEdge() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testStackStatusMenWorking2ZonesOnBlockEdge.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		AscSchedulerTestResults results = runAscidScheduler(blockGkey);
		results.assertSuccess();
		// We should have 1 move and none blocked:
		assertAscMoveCountInDatabase(1, blockGkey);
		assertBlockedOrDeferredCount(0, results.getOriginalModel());
	}

	/**
	 * If the ASH of an outbound move is disabled before arriving, the move is still scheduled and not blocked.
	 */
	public void testOutboundAshDisabledBeforeArrival() throws Exception {
		String filePath = "testdata/ascdata/id/singleTestCases/AscMoveValidationSaTestSuite.testDisabledAgv.xlsx";
		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);
		Long wiGkey = (Long) excelModel.findFirstMoveForUnit("04XY000003").getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

		startHibernateWithAscUser();
		try {
			WorkInstruction ascWi = WorkInstruction.hydrate(wiGkey);
			WorkInstruction agvWi = ascWi.getNextWorkInstruction();
			WorkAssignment agvWa = agvWi.getWiItvWorkAssignment();
			Che ash = agvWa.getWorkassignmentChe();
			// Make it an ASH outside the transfer zone and disable it
			ash.updateCheKindEnum(CheKindEnum.ASH);
			List<StackBlock> transferZones = AscSchedulerUtils.getTransferZones(blockGkey);
			assertFalse("Ash should not be in transfer zone", AscSchedulerUtils.isPositionInBlock(ash.getCheLastKnownLocPos(), transferZones));
			ash.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		} finally {
			endHibernate();
		}

		// Run ASCID and verify that the move for 04XY000003 is scheduled and nothing is blocked
		AscSchedulerTestResults results = runAscidScheduler(blockGkey).assertSuccess(); // TODO Should assert the service event has been created?
		assertBlockedOrDeferredCount(0, results.getOriginalModel());
		assertNotNull("Move should not be scheduled for 04XY000003", results.getResultsModel().findFirstMoveForUnit("04XY000003"));
	}

	public void testTwinWiMenWorkingAtDest2() throws Exception {
		String filePath = "testdata/ascdata/id/twinLiftTestCases/AscMoveValidationTwinSaTestSuite.testTwinWiMenWorkingAtDest2.xlsx";

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
		Serializable blockGkey = writeModelToDatabase(excelModel);

		IAscMove move1 = excelModel.findFirstMoveForUnit(UNIT_ID_1);
		IAscMove move2 = excelModel.findFirstMoveForUnit(UNIT_ID_2);
		// Both WIs are marked as suitable for a twin lift. With men working at the destination,
		// only one single move for UNIT_ID_1 is expected, and it is not a twin.
		updateWiTwinLiftSuitable(move1, move2);
		IAscModel dbModel = getAscSchedulerResultsModel(blockGkey);

		// One move is stored and one is blocked.
		assertAscMoveCountInDatabase(1, blockGkey);
		assertBlockedMoveCount(1, dbModel);
		assertEventCollectorContainsReason(dbModel, "Men working in/between move range");
		IAscMove dbMove = dbModel.findFirstMoveForUnit(UNIT_ID_1);
		assertMovesAreSame(move1, dbMove);
		assertMoveIsSingle(dbMove);
	}


	private IAscModel getAscSchedulerResultsModel(@NotNull Serializable inBlockGkey) throws Exception {
		AscSchedulerTestResults results = runAscidScheduler(inBlockGkey);
		results.assertSuccess();
		return results.getResultsModel();
	}

	/**
	 * Compares the WI gkey stored on the spreadsheet move with the one on the move read from the
	 * database. A missing property throws here.
	 */
	private void assertMovesAreSame(@NotNull IAscMove inMove, @NotNull IAscMove inDbMove) {
		Long modelWiGkey = (Long) inMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
		Long dbMoveWiGkey = ((Long) inDbMove.getWiGkey());
		assertEquals(modelWiGkey.longValue(), dbMoveWiGkey.longValue());
	}

	/**
	 * Runs inside a session for yard 1111. throwIfError surfaces any failure raised inside that
	 * session.
	 */
	private void assertMoveIsSingle(IAscMove inDbMove) {
		sessionForYard1111().invokeRunnable(() -> {
			AscMove singleMove = AscMove.hydrate(inDbMove.getMoveGkey());
			assertFalse(singleMove.isTwinLiftAscMove());
			assertNoTwinLiftAscMoveFields(inDbMove);
		}).throwIfError();
	}

	/**
	 * Adds a second WI for the same unit. It copies the unit visit, move number, work queue,
	 * sequence and destination of the move's existing WI, so the unit ends up with two matching
	 * instructions. A null sequence would throw on intValue.
	 */
	@SuppressWarnings({"CodeBlock2Expr", "unused"})
	private void createBadWorkInstruction(IAscMove inMove) {
		startHibernateAtYard1111();

		Serializable wiGKey = inMove.getWiGkey();
		WorkInstruction correctWi = WorkInstruction.hydrate(wiGKey);
		WorkInstruction inCorrectWi = WorkInstruction.createWorkInstruction(
				correctWi.getWiUyv(),
				correctWi.getWiMoveNumber(),
				correctWi.getWiWorkQueue(),
				correctWi.getWiSequence().intValue(),
				correctWi.getWiToPosition());

		assertNotNull(inCorrectWi);

		endHibernate();
	}

	/**
	 * UNIT_ID_1 is the unit called 04XY000001 in the test comments. It is shared by several data
	 * files.
	 */
	private static final String UNIT_ID_1 = "04XY000001";
	private static final String UNIT_ID_2 = "04XY000002";
	private static final Logger LOGGER = Logger.getLogger(AscidMoveValidationSaTestSuite.class);

}
