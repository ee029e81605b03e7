/*
 * Runs one ASC block through a truck receival and a truck delivery and checks the result in the
 * database, the solver output and the ECS messages. resetTestData builds the data in separate
 * transactions. The scenario then alternates scheduler and dispatcher runs and asserts the
 * solver's moves between stages. Meanwhile evaluateEventChecklist, registered on the Mule test
 * component, marks per-unit checklist items as bus events arrive and stores the two
 * work-assignment keys that the final checks hydrate. _data must be filled before any method reads
 * it, and those keys exist only after the matching events have been seen.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.BasicCandidateMove;
import com.talbero.control.business.asc.reader.AscLayoutComponent;
import com.talbero.control.business.asc.reader.AscOngoingMoveComponent;
import com.talbero.control.business.asc.reader.AscTransferTypeComponent;
import com.talbero.control.business.asc.reader.AscWorkInstructionSequenceComponent;
import com.talbero.control.business.asc.reader.carmg.CarmgCheFinderComponent;
import com.talbero.control.business.asc.reader.carmg.CarmgUtrMovesComponent;
import com.talbero.control.business.asc.reader.carmg.CarmgWorkInstructionQueryComponent;
import com.talbero.control.business.asc.reader.shared.SharedRoadMovesComponent;
import com.talbero.control.business.asc.reader.st.AscMoveEntityInitializer;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.yc.YcTranstainerReceivalDeliveryWithTvAndTranTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.portal.dispatch.AbstractCheDispatchSolveStrategy;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.external.framework.AbstractExtensionCallback;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

/**
 * Tests CARMG scheduling and execution of a truck receival and a truck delivery at the ASC block.
 */
@Ignore
public class YcCarmgTruckReceivalDeliveryJobExecutionSaTestSuite extends YcSchedulerIntegrationTestCase {

	/**
	 * Truck slot given to the test data through the ITruckContainerPosition built in
	 * resetTestData.
	 */
	protected static final int POSITION_ON_TRUCK = 5;
	/**
	 * Millimetres from container center to chassis back, passed to the test data with
	 * POSITION_ON_TRUCK.
	 */
	protected static final long CENTER_TO_CHASSIS_BACK_MM = 1235L;

	/**
	 * Raises the listed log4j loggers to DEBUG; log4j loggers are shared per class, so the level
	 * stays set for anything else logging through them in the same JVM.
	 */
	public YcCarmgTruckReceivalDeliveryJobExecutionSaTestSuite(String inS) {
		super(inS);
		Logger.getLogger(AbstractExtensionCallback.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractCheDispatchSolveStrategy.class).setLevel(Level.DEBUG);
		Logger.getLogger(AbstractAscDataProvider.class).setLevel(Level.DEBUG);
		Logger.getLogger(AscMoveEntityInitializer.class).setLevel(Level.DEBUG);
		Logger.getLogger(AscTransferTypeComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(AscLayoutComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(CarmgCheFinderComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(AscOngoingMoveComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(CarmgWorkInstructionQueryComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(SharedRoadMovesComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(BasicCandidateMove.class).setLevel(Level.DEBUG);
		Logger.getLogger(CarmgUtrMovesComponent.class).setLevel(Level.DEBUG);
		Logger.getLogger(AscWorkInstructionSequenceComponent.class).setLevel(Level.DEBUG);
	}

	@Override
	public void setUp() throws Exception {

		super.setUp();
		// Restarts the JMS polling threads only after the base setup has finished.
		ControlTestUtils.restartJmsPollingThreads();
	}

	/**
	 * Fixed code handed out by getYardModelCode.
	 */
	private static final String YARD_MODEL_CODE = "62958_004";

	public void fixmetestTruckReceivalAndDelivery() throws BizViolation {
		failIfNoYcEci();
		resetTestData();
		// Registers this test as the event callback and activates the component so bus events
		// reach evaluateEventChecklist; the finally block undoes both.
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);

		// getAscBlocksToSchedule reads _data, so it must follow resetTestData; its list holds
		// exactly one block key.
		Serializable ascBlockGkey = getAscBlocksToSchedule().get(0);

		// Capture the initial ASC and UFV positions
		startHibernateWithEciUser();
		// Positions are captured inside a session so assertAscUfvPositions can later prove the
		// solves moved nothing.
		LocPosition ascInitialPos = _data.getAscChe().getCheLastKnownLocPos();
		LocPosition receivalUfvPos = _data.getReceivalUfv().getUfvLastKnownPosition();
		LocPosition deliveryUfvInitalPos = _data.getDeliveryUfv().getUfvLastKnownPosition();
		endHibernate();

		// First solve, before the truck reaches the transfer point; its result must show no moves
		// for either unit.
		ISolveStatusEvent scheedulerRes = runCarmgScheduler(ascBlockGkey);
		runCheDispatcher();
		checkChes();
		// There shouldn't be position changes for ASC and both UFVs
		assertAscUfvPositions(ascInitialPos, receivalUfvPos, deliveryUfvInitalPos);
		// No moves are expected for either unit yet
		assrttUnitMoveProperties(scheedulerRes, _data.getReceivalUnitId(), Collections.<MoveWaProperty>emptyList());
		assrttUnitMoveProperties(scheedulerRes, _data.getDeliveryUnitId(), Collections.<MoveWaProperty>emptyList());

		// 2nd stage: the truck arrives at the TP
		_data.arriveTruckAtTp();
		startHibernateWithEciUser();
		// Sets the receival UFV's captured position to the destination transfer-zone position in
		// its own transaction, so the next solve runs with the truck at the TP.
		receivalUfvPos.updatePosOperationalPosId(_data.getDestinationLsTzPos());
		endHibernate();
		scheedulerRes = runCarmgScheduler(ascBlockGkey);
		runCheDispatcher();

		// Positions are still unchanged
		assertAscUfvPositions(ascInitialPos, receivalUfvPos, deliveryUfvInitalPos);
		// There should be one transfer in move and one transfer out move with sequence 1 and 2
		assrttUnitMoveProperties(scheedulerRes, _data.getReceivalUnitId(), Arrays.asList(new MoveWaProperty(WaMovePurposeEnum.TRANSFER_IN, 1)));
		// Expects exactly one move per unit, TRANSFER_IN with sequence 1 and TRANSFER_OUT with
		// sequence 2; no status is given, so work-assignment status is not compared.
		assrttUnitMoveProperties(scheedulerRes, _data.getDeliveryUnitId(), Arrays.asList(new MoveWaProperty(WaMovePurposeEnum.TRANSFER_OUT, 2)));

		// Wait for the receival job to complete
		try {
			// Blocks up to 60 seconds for the item that evaluateEventChecklist passes to
			// markCheckListWaStatusChange when the receival work assignment changes status; a
			// BizFailure from the wait becomes a test failure.
			getCheckListItem(CheckListItem.RECEIVAL_JOB_COMPLETED).getValue(60, TimeUnit.SECONDS);
		} catch (BizFailure e) {
			fail("Receival workflow did not complete, never got the job completed ack");
		}
		// Further dispatch and solve rounds follow the receival completion before the final checks
		// run.
		runCheDispatcher();

		scheedulerRes = runCarmgScheduler(ascBlockGkey);
		runCheDispatcher();
		scheedulerRes = runCarmgScheduler(ascBlockGkey);

		try {
			executeTruckReceivalAndDelivery();
		}
		finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * performScenario must come first because it waits for the last acknowledgement; every later
	 * check depends on state and keys produced by those events.
	 */
	protected void executeTruckReceivalAndDelivery() throws BizViolation {
		performScenario();
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();
		checkAscTransportOrders();
		checkAscCommandQueue();
	}

	private void performScenario() {
		// Waits up to MAX_TESTCOMPLETION_TIME_SECS for the delivery completion ack, then drops the
		// callback so later events cannot alter the checklist before it is reported.
		waitForCheckListItem(CheckListItem.DELIVERY_JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList(_data.getDeliveryUnitId());
		reportAndAssertCheckList(_data.getReceivalUnitId());
	}

	/**
	 * Builds test data for truck slot 5 at 1235 mm. Shared, receival and delivery data are then
	 * reset in that order, each committed in its own transaction before the next begins, and the
	 * checklist is reset last.
	 */
	protected void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		_data = YcTranstainerReceivalDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
			@Override
			public int getPositionOnTruck() {
				return POSITION_ON_TRUCK;
			}

			@Override
			public long getCtrCenterToChassisBackMm() {
				return CENTER_TO_CHASSIS_BACK_MM;
			}
		});
		endHibernate();

		// Shared objects first, in their own transaction
		startHibernateWithEciUser();
		_data.resetShared();
		endHibernate();

		// Receival objects next, in their own transaction
		startHibernateWithEciUser();
		_data.resetReceivalData();
		endHibernate();

		// Delivery objects next, in their own transaction
		startHibernateWithEciUser();
		_data.resetDeliveryData();
		endHibernate();

		// Set up the check list
		startHibernateWithEciUser();
		resetCheckList();
		endHibernate();
	}

	// Schedule only the destination ASC block
	@Override
	protected List<Serializable> getAscBlocksToSchedule() {
		// Opens its own session and closes it in finally, even if the block lookup throws.
		startHibernateWithEciUser();
		try {
			StackBlock ascBlock = YardTestUtils.findStackBlock(_data.getDestinationAscBlock());
			return Arrays.asList(ascBlock.getAbnGkey());
		}
		finally {
			endHibernate();
		}
	}

	@Override
	protected Serializable getAhtPoolToSchedule() {
		// Supplies no AHT pool, so only the ASC block list is handed to the base scheduling.
		return null;
	}

	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		// Gives the base class all fourteen checklist items to track and report.
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
		// Casts every payload to BaseBusEvent; any other payload type throws ClassCastException
		// here.
		BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		// The receival and delivery branches are separate ifs, so an event matching both unit
		// visits is evaluated by both.
		if (isEventForTestUnit(inEvent, _data.getReceivalUyvGkey())) {
			LOGGER.debug("Full event details = RECEIVAL " + inEvent);
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				// In this branch the event's primary key is taken as the put work-assignment key;
				// each later matching event with UNKNOWN status overwrites it.
				_putWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.RECEIVAL_JOB_DISPATCHED_TO_ASC, _data.getReceivalUnitId());
			}

			markCheckListWaStatusChange(inEvent,
					_data.getReceivalUnitId(),
					CheckListItem.RECEIVAL_JOB_INITIALIZED,
					CheckListItem.RECEIVAL_JOB_SENT,
					CheckListItem.RECEIVAL_JOB_ACCEPTED,
					CheckListItem.RECEIVAL_JOB_COMPLETED
			);
			// The null check avoids comparing before the put work-instruction key is known; LIFTED
			// is marked only when that exact instruction reaches CARRY_UNDERWAY.
			if (_data.getReceivalPutWiGkey() != null &&
					WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
					_data.getReceivalPutWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.RECEIVAL_JOB_LIFTED, _data.getReceivalUnitId());
			}

			// ECS acknowledged the ASC order completion

			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE)))) {
				// Marked only when the acknowledged ECS update is an ASC order completion; other
				// acknowledgements are ignored.
				markCheckListItem(CheckListItem.RECEIVAL_JOB_COMPLETED_ACK, _data.getReceivalUnitId());
			}
		}
		if (isEventForTestUnit(inEvent, _data.getDeliveryUyvGkey())) {
			LOGGER.debug("Full event details = DELIVERY " + inEvent);
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				// Stores the fetch work-assignment key read later by checkWorkAssignments,
				// checkEcEvents and checkAscCommandQueue.
				_fetchWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.DELIVERY_JOB_DISPATCHED_TO_ASC, _data.getDeliveryUnitId());
			}

			markCheckListWaStatusChange(inEvent,
					_data.getDeliveryUnitId(),
					CheckListItem.DELIVERY_JOB_INITIALIZED,
					CheckListItem.DELIVERY_JOB_SENT,
					CheckListItem.DELIVERY_JOB_ACCEPTED,
					CheckListItem.DELIVERY_JOB_COMPLETED
			);
			// Same lift rule as the receival branch, keyed on the delivery fetch work instruction.
			if (_data.getDeliveryFetchWiGkey() != null &&
					WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
					_data.getDeliveryFetchWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.DELIVERY_JOB_LIFTED, _data.getDeliveryUnitId());
			}

			// ECS acknowledged the ASC order completion
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE)))) {
				// Marks DELIVERY_JOB_COMPLETED_ACK, the item performScenario waits for.
				markCheckListItem(CheckListItem.DELIVERY_JOB_COMPLETED_ACK, _data.getDeliveryUnitId());
			}
		}
	}
	@Override
	protected boolean allowUseOfOtimizationExtensions() {
		// Tells the base class not to use optimization extensions.
		return false;
	}

	private void checkChes() {
		startHibernateWithEciUser();
		// Expects the ASC idle both after the first solve and after the whole scenario.
		assertEquals(CheJobStepStateEnum.IDLE, _data.getAscChe().getCheJobStepStateEnum());
		endHibernate();
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		// Hydrates with keys stored by evaluateEventChecklist; both assignments must end
		// COMPLETED.
		WorkAssignment putWa = WorkAssignment.hydrate(_putWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, putWa.getWorkassignmentStatusEnum());
		WorkAssignment fetchWa = WorkAssignment.hydrate(_fetchWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, fetchWa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();
		// Fails with a message here rather than dereferencing a null position on the next line.
		if (_data.getReceivalUfv().getUfvLastKnownPosition() == null) {
			fail(String.format("null last known position for receival UFV(%s)", _data.getReceivalUfv()));
		}
		// The received container must end in the destination slot, and the delivered one at the
		// origin transfer-zone position.
		assertEquals(_data.getDestination(), _data.getReceivalUfv().getUfvLastKnownPosition().getPosSlot());
		if (_data.getDeliveryUfv().getUfvLastKnownPosition() == null) {
			fail(String.format("null last known position for delivery UFV(%s)", _data.getDeliveryUfv()));
		}
		assertEquals(_data.getOriginLsTzPos(), _data.getDeliveryUfv().getUfvLastKnownPosition().getPosSlot());
		endHibernate();
	}

	private void checkWorkInstructions() {
		startHibernateWithEciUser();
		WorkInstruction delWi = WorkInstruction.hydrate(_data.getDeliveryFetchWiGkey());
		assertEquals(WiMoveStageEnum.COMPLETE, delWi.getWiMoveStage());

		WorkInstruction recWi = WorkInstruction.hydrate(_data.getReceivalPutWiGkey());
		assertEquals(WiMoveStageEnum.COMPLETE, recWi.getWiMoveStage());
		endHibernate();
		// Move-history CHE ids are checked in a separate session after the stage checks.
		assertWiMvhsCheIdFields();
	}

	private void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction delWi = WorkInstruction.hydrate(_data.getDeliveryFetchWiGkey());
		// Both work instructions expect the same fetch, carry and put CHE names.
		assertMoveHistoryCheId(delWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
		WorkInstruction recWi = WorkInstruction.hydrate(_data.getReceivalPutWiGkey());
		assertMoveHistoryCheId(recWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
		endHibernate();
	}

	private void checkAscTransportOrders() throws BizViolation {
		// source and destination are both the origin position
		getEciAssertionHelper().assertAscOrderCompleted(
				_putWaGkey,
				_data.getPutCheName(),
				_data.getReceivalUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getOriginPositionEcsFormat(),
				null);
	}

	private void checkAscCommandQueue() throws BizViolation {
		// source and destination are both the origin position
		getEciAssertionHelper().assertAscCommandCompleted(
				_fetchWaGkey,
				_data.getPutCheName(),
				_data.getDeliveryUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getOriginPositionEcsFormat()
		);
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();
		// Events for both work assignments are checked against the put CHE name; events still
		// unchecked are then reported per unit.
		checkAscContainerMoveEvents(_data.getPutCheName(), _putWaGkey, _data.getReceivalUnitId());
		checkAscContainerMoveEvents(_data.getPutCheName(), _fetchWaGkey, _data.getDeliveryUnitId());

		reportUncheckedEcEvents(_data.getDeliveryUnitId());
		reportUncheckedEcEvents(_data.getReceivalUnitId());
		endHibernate();
	}

	private void assertAscUfvPositions(@NotNull LocPosition inExpectedAscPos, @NotNull LocPosition inExpectedReceivalUfvInitalPos, @NotNull LocPosition inExpectedDeliveryUfvInitalPos) {
		startHibernateWithEciUser();
		// The ASC and delivery UFV are compared as whole positions, but the receival UFV only by
		// position name.
		assertEquals("ASC posiiton has unexpectedly changed", inExpectedAscPos, _data.getAscChe().getCheLastKnownLocPos());
		assertEquals("Receival UFV posiiton has unexpectedly changed", inExpectedReceivalUfvInitalPos.getPosName(), _data.getReceivalUfv().getUfvLastKnownPosition().getPosName());
		assertEquals("Delivery UFV posiiton has unexpectedly changed", inExpectedDeliveryUfvInitalPos, _data.getDeliveryUfv().getUfvLastKnownPosition());
		endHibernate();
	}

	/**
	 * Asserts the unit's move count equals the expectation count, so an empty list asserts that
	 * the unit has no moves. Each move is compared with every expectation: for example,
	 * [TRANSFER_IN, 1] requires one move with that purpose, a non-null work assignment and
	 * assigned sequence 1. A null status or MOVE_SEQ_UNSET skips that comparison.
	 */
	private void assrttUnitMoveProperties(@NotNull ISolveStatusEvent inISolveStatusEvent, @NotNull String inUnitId, @NotNull List<MoveWaProperty> inMoveWaProperties) {
		startHibernateWithEciUser();
		List<IAscMove> moves = getUnitMoves(inISolveStatusEvent, inUnitId);
		assertEquals(inMoveWaProperties.size(), moves.size());
		for (IAscMove move: moves) {
			for (MoveWaProperty moveWaProperty : inMoveWaProperties) {
				assertEquals(moveWaProperty.getWaMovePurposeEnum(), move.getMovePurpose());
				AscMove moveEntity = AscMove.hydrate(move.getMoveGkey());
				WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
				assertNotNull(wa);
				if (moveWaProperty.getWaStatusEnum()!= null) {
					assertEquals(moveWaProperty.getWaStatusEnum(), wa.getWorkassignmentStatusEnum());
				}
				if (moveWaProperty.getExpectedSequence() != MoveWaProperty.MOVE_SEQ_UNSET) {
					assertEquals("Move (" + move + ") did not have the expected sequence number", moveWaProperty.getExpectedSequence(), move.getAssignedSequence());
				}
			}
		}
		endHibernate();
	}

	private List<IAscMove> getUnitMoves(@NotNull ISolveStatusEvent inISolveStatusEvent, @NotNull String inUnitId) {
		// The completion event must be an AscSolveCompletionEvent; a null results model or an
		// unknown unit id yields an empty list, which reads as zero moves.
		assertNotNull(inISolveStatusEvent.getCompletionEvent());
		assertTrue(inISolveStatusEvent.getCompletionEvent() instanceof AscSolveCompletionEvent);
		AscSolveCompletionEvent ascSolveCompletionEvent = (AscSolveCompletionEvent)inISolveStatusEvent.getCompletionEvent();
		IAscModel results = ascSolveCompletionEvent.getResultsModel();
		if (results != null) {
			IndexSet<IAscUnit> units = results.getUnits();
			IAscUnit unit = units.findByNameKey(inUnitId);
			if (unit != null) {
				return unit.getMoves();
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Expected properties of one solver move and its work assignment; a null status or an unset
	 * sequence means that property is not checked.
	 */
	private class MoveWaProperty {

		private WaMovePurposeEnum _waMovePurposeEnum;
		private WaStatusEnum _waStatusEnum;

		public MoveWaProperty(WaMovePurposeEnum inWaMovePurposeEnum, WaStatusEnum inWaStatusEnum) {
			_waMovePurposeEnum = inWaMovePurposeEnum;
			_waStatusEnum = inWaStatusEnum;
		}

		public MoveWaProperty(WaMovePurposeEnum inWaMovePurposeEnum, WaStatusEnum inWaStatusEnum, int inExpectedSequence) {
			_waMovePurposeEnum = inWaMovePurposeEnum;
			_waStatusEnum = inWaStatusEnum;
			_expectedSequence = inExpectedSequence;
		}

		public MoveWaProperty(WaMovePurposeEnum inWaMovePurposeEnum, int inExpectedSequence) {
			_waMovePurposeEnum = inWaMovePurposeEnum;
			_expectedSequence = inExpectedSequence;
		}

		public WaMovePurposeEnum getWaMovePurposeEnum() {
			return _waMovePurposeEnum;
		}

		public WaStatusEnum getWaStatusEnum() {
			return _waStatusEnum;
		}

		public int getExpectedSequence() {
			return _expectedSequence;
		}

		/**
		 * Field initializers run before constructor bodies, so only the constructors taking a
		 * sequence replace this default.
		 */
		private int _expectedSequence = MOVE_SEQ_UNSET;

		/**
		 * Sentinel meaning no sequence check.
		 */
		public final static int MOVE_SEQ_UNSET = -1;
	}

	// some locals
	private Serializable _putWaGkey;
	/**
	 * Set only by the delivery branch of evaluateEventChecklist; it stays null if no matching
	 * event arrives.
	 */
	private Serializable _fetchWaGkey;

	/**
	 * Upper bound in seconds for performScenario's wait on the delivery completion ack.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 360;

	/**
	 * Filled by resetTestData; every other method reads it.
	 */
	private YcTranstainerReceivalDeliveryWithTvAndTranTestData _data;

	/**
	 * Receival and delivery steps are marked per unit by evaluateEventChecklist; the test waits on
	 * RECEIVAL_JOB_COMPLETED and DELIVERY_JOB_COMPLETED_ACK.
	 */
	private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		// RECEIVAL STEPS
		RECEIVAL_JOB_DISPATCHED_TO_ASC,
		RECEIVAL_JOB_INITIALIZED,
		RECEIVAL_JOB_SENT,
		RECEIVAL_JOB_ACCEPTED,
		RECEIVAL_JOB_LIFTED,
		RECEIVAL_JOB_COMPLETED,
		RECEIVAL_JOB_COMPLETED_ACK,

		// DELIVERY STEPS
		DELIVERY_JOB_DISPATCHED_TO_ASC,
		DELIVERY_JOB_INITIALIZED,
		DELIVERY_JOB_SENT,
		DELIVERY_JOB_ACCEPTED,
		DELIVERY_JOB_LIFTED,
		DELIVERY_JOB_COMPLETED,
		DELIVERY_JOB_COMPLETED_ACK
	}

	@Override
	protected String getYardModelCode() {
		// Returns the fixed yard model code.
		return YARD_MODEL_CODE;
	}

	// logger
	private static final Logger LOGGER = Logger.getLogger(YcCarmgTruckReceivalDeliveryJobExecutionSaTestSuite.class);
}
