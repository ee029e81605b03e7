/*
 * Runs one truck delivery job end to end and then checks the stored results. testTruckDelivery
 * resets the test data for a fixed truck slot and chassis offset, registers this object as the
 * Mule test component's event callback and starts ASC auto dispatch. While the callback is
 * registered, evaluateEventChecklist ticks checklist items for this unit's bus events and captures
 * the work assignment key. performScenario blocks until the completion acknowledgement arrives.
 * Only then do the check methods run, because they depend on that captured key and on the finished
 * job's state in Hibernate and AutoDB.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicTruckDeliveryTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicTruckDeliveryJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {
	private static final Logger LOGGER = Logger.getLogger(BasicTruckDeliveryJobExecutionSaTestSuite.class);

	/**
	 * Passed to the test data through ITruckContainerPosition and later expected in
	 * ASC_ORDERS.DEST_POS_TRUCK, so the data set-up and the check always use the same value.
	 */
	private static final int POSITION_ON_TRUCK = 4;
	/**
	 * Also expected in ASC_ORDERS.DEST_CENTER_TO_CHS_BACK_MM, where it is cast to int; 1234 fits
	 * without loss.
	 */
	private static final long CENTER_TO_CHASSIS_BACK_MM = 1234;
	/**
	 * Seconds that performScenario waits for the final checklist item before waitForCheckListItem
	 * gives up.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	public BasicTruckDeliveryJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * This test case emulates the execution of a truck delivery job by an ASC.
	 */
	public void testTruckDelivery() throws BizViolation {
		// Runs before resetTestData, so the environment precondition is checked before any test
		// data is changed.
		failIfNoAutoDbOrTeamsEci();

		resetTestData();

		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// From here on, bus messages are delivered to evaluateEventChecklist; the callback is only
		// registered after the data reset and the truck arrival.
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);
		// The job handle is kept so the finally block can delete it whatever the outcome.
		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		try {
			executeTransferToTruck();
		}
		finally {
			// Runs even when an assertion fails, so the scheduled job and this callback do not
			// outlive the test.
			deleteQuartzJobIfScheduled(ascScheduleJob);
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	@Override
	@NotNull
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		// Every payload is cast to BaseBusEvent; any other payload type throws ClassCastException.
		final BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

		// Only events tied to this unit's yard visit key can mark checklist items.
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				// The event's primary key is kept as the work assignment key that every later
				// check and AutoDB query uses; if no UNKNOWN-status event arrives, it stays null.
				_fetchWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId());
			}

			// The four items are given in work assignment lifecycle order, for the base class to
			// mark on matching status changes.
			markCheckListWaStatusChange(inEvent, _data.getUnitId(),
										CheckListItem.JOB_INITIALIZED,
										CheckListItem.JOB_SENT,
										CheckListItem.JOB_ACCEPTED,
										CheckListItem.JOB_COMPLETED);

			// A CARRY_UNDERWAY event counts only when its primary key equals the fetch WI key, so
			// other WIs of the same unit do not mark JOB_LIFTED.
			if (_data.getFetchWiGkey() != null
				&& WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
				&& _data.getFetchWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.JOB_LIFTED, _data.getUnitId());
			}

			// Both conditions are needed: the event must be an acknowledgement, and the
			// acknowledged type must be an ASC order completion. This is the item performScenario
			// waits for.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
				&& BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
			}
		}
	}

	/**
	 * Runs the transfer to the truck and verifies the resulting state.
	 */
	private void executeTransferToTruck() throws BizViolation {
		// Blocks until the job is acknowledged as complete, so every check below sees the final
		// state.
		performScenario();

		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();

		checkAutoDbAscOrders();
		checkAutoDbAscCommands();
		checkAutoDbWorkInstructionStatus();
	}

	private void performScenario() {
		// The callback is removed right after the wait, so later events cannot change the
		// checklist while it is reported and asserted.
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");

		reportAndAssertCheckList(_data.getUnitId());
	}

	/** Calling this marks the beginning of a scenario. */
	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		_data = TruckDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
			public int getPositionOnTruck() {
				return POSITION_ON_TRUCK;
			}
			public long getCtrCenterToChassisBackMm() {
				return CENTER_TO_CHASSIS_BACK_MM;
			}
		});
		// The reset and the checklist reset share one Hibernate session; the truck only arrives
		// after that session ends.
		_data.reset();
		resetCheckList();
		endHibernate();

		_data.arriveTruckAtTp();
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		// Hydrated from the key that evaluateEventChecklist captured at dispatch.
		WorkAssignment wa = WorkAssignment.hydrate(_fetchWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	private void checkWorkInstructions() {
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(_data.getFetchWiGkey());
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
		assertFetchCheTimeFields(_data.getFetchChe().getCheShortName(), _data.getFetchWiGkey(), _fetchWaGkey);
		endHibernate();

		assertWiMvhsCheIdFields();
	}

	private void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction fetchWi = WorkInstruction.hydrate(_data.getFetchWiGkey());
		// The fetch WI's move history should name the fetch, carry and put CHEs.
		assertMoveHistoryCheId(fetchWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
		endHibernate();
	}

	private void checkChes() {
		startHibernateWithEciUser();
		Che che = _data.getFetchChe();
		// After the job, the fetch CHE must be back at IDLE.
		assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		endHibernate();
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();
		checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchWaGkey, _data.getUnitId());
		reportUncheckedEcEvents(_data.getUnitId());
		endHibernate();
	}

	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();
		UnitFacilityVisit ufv = _data.getUfv();
		LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		if (ufvLastKnownPosition == null) {
			// The return after fail keeps getPosSlot from being called on null.
			fail(String.format("null last known position for UFV(%s)", ufv));
			return;
		}
		// The unit's last known slot is expected to equal the origin transfer zone slot from the
		// test data.
		assertEquals(_data.getOriginLsTzPos(), ufvLastKnownPosition.getPosSlot());
		endHibernate();
	}

	private void checkAutoDbAscOrders() throws BizViolation {
		getEciAssertionHelper().assertAscOrderCompleted(_fetchWaGkey,
				_data.getCarryCheName(),
				_data.getUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getAutoDbPosOriginAscLsTz(), null );
		// For a delivery the truck is the destination, so the truck slot and chassis offset are in
		// the DEST_ columns and ORIG_POS_TRUCK is null.
		getEciAssertionHelper().assertWaRefTableValue(POSITION_ON_TRUCK, "ASC_ORDERS", "DEST_POS_TRUCK", _fetchWaGkey);
		getEciAssertionHelper().assertWaRefTableValue((int) CENTER_TO_CHASSIS_BACK_MM, "ASC_ORDERS", "DEST_CENTER_TO_CHS_BACK_MM", _fetchWaGkey);
		getEciAssertionHelper().assertWaRefTableValue(null, "ASC_ORDERS", "ORIG_POS_TRUCK", _fetchWaGkey);
		// The origin and destination vehicle type values are the reverse of those in the receival
		// suite.
		getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "ORIG_VEHICLE_TYPE", _fetchWaGkey);
		getEciAssertionHelper().assertWaRefTableValue(6, "ASC_ORDERS", "DEST_VEHICLE_TYPE", _fetchWaGkey);
	}

	private void checkAutoDbAscCommands() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(_fetchWaGkey,
				_data.getCarryCheName(),
				_data.getUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getAutoDbPosOriginAscLsTz() );
	}

	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		getEciAssertionHelper().assertWorkInstructionStatus(_data.getFetchWiGkey(), "COMPLETE");
	}

	/**
	 * getCheckListItemValues returns these values, so reportAndAssertCheckList covers all seven
	 * items.
	 */
	private enum CheckListItem implements ICheckListItem {
		JOB_DISPATCHED_TO_ASC,
		JOB_INITIALIZED,
		JOB_SENT,
		JOB_ACCEPTED,
		JOB_LIFTED,
		JOB_COMPLETED,
		JOB_COMPLETED_ACK
	}

	private BasicTruckDeliveryTestData _data;
	private Serializable _fetchWaGkey;
}
