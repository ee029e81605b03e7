/*
 * Runs a truck delivery: the ASC fetches a container to the transfer zone and places it on a truck
 * at a fixed position, and the test then verifies the finished job. resetTestData builds the data
 * from the truck-position constants, resets the checklist and brings the truck to the transfer
 * point. The test method then registers this object for bus events and starts ASC auto-dispatch.
 * evaluateEventChecklist captures _fetchWaGkey and ticks dispatch, status, lift and
 * acknowledgement items. executeTransferToTruck waits for the acknowledgement, then checks the
 * work assignment, work instruction, unit position, CHE, EC events and the TEAMS order and command
 * rows.
 */
package com.talbero.control.integration;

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
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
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


	public BasicTruckDeliveryJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testTruckDelivery() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		resetTestData();

		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// Routes bus events to evaluateEventChecklist for the rest of the test.
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);

		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		try {
			executeTransferToTruck();

		} finally {
			// Always deletes the scheduled auto-dispatch job and detaches the callback, even when
			// the checks throw; a failed deletion fails the test.
			if (ascScheduleJob.isJobScheduled()) {
				boolean ascDeleted = false;
				try {
					ascDeleted = ascScheduleJob.deleteJob();
				} catch(DeleteJobException e) {
					LOGGER.warn("Job not deleted:" + e);
				}
				assertTrue("AscManagerScheduleJob could not be deleted", ascDeleted);
			}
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
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] "
				+ "CorrelationId[" + inMessage.getCorrelationId() + "] "
				+ "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		//TODO: add a couple of checks: specifically for 1) events published in an incorrect order.
		//TODO: 2) events published after JOB_COMPLETED_ACK
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			// An event whose status is UNKNOWN is the dispatch; its primary key becomes
			// _fetchWaGkey, which the database and TEAMS checks below rely on.
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				_fetchWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId());
			}
			// Passes the four status-driven items to the base-class helper, which ticks them from
			// the event's status change.
			markCheckListWaStatusChange(inEvent, _data.getUnitId(),
										CheckListItem.JOB_INITIALIZED, CheckListItem.JOB_SENT,
										CheckListItem.JOB_ACCEPTED, CheckListItem.JOB_COMPLETED);
			// JOB_LIFTED needs an event for the fetch work instruction that reports
			// CARRY_UNDERWAY; the null check skips this when the data has no fetch instruction
			// key.
			if (_data.getFetchWiGkey() != null &&
				WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				_data.getFetchWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListItem(CheckListItem.JOB_LIFTED, _data.getUnitId());
			}
			// The run ends only on an acknowledgement for a completed ASC order.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
				  BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue((EciBizMetafield.ECI_BUS_EVENT_TYPE)))) {
				markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
			}
		}
	}

	private void executeTransferToTruck() throws BizViolation {
		// Every check runs after performScenario, so each one reads the state left once the
		// completion acknowledgement arrived or the wait timed out.
		performScenario();
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();
		checkChes();
		checkEcEvents();
		checkTeamsAscOrders();
		checkTeamsAscCommands();
	}

	private void performScenario() {
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		// Detaches the callback as soon as the wait ends, so events arriving during the checks
		// cannot change the checklist.
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList(_data.getUnitId());
	}

	private enum CheckListItem implements ICheckListItem {
		JOB_DISPATCHED_TO_ASC,
		JOB_INITIALIZED,
		JOB_SENT,
		JOB_ACCEPTED,
		JOB_LIFTED,
		JOB_COMPLETED,
		JOB_COMPLETED_ACK
	}

	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		// The anonymous position object passes POSITION_ON_TRUCK (4) and CENTER_TO_CHASSIS_BACK_MM
		// (1234) into the test data; checkTeamsAscOrders expects the same values in TEAMS.
		_data = TruckDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
			@Override
			public int getPositionOnTruck() {
				return POSITION_ON_TRUCK;
			}

			@Override
			public long getCtrCenterToChassisBackMm() {
				return CENTER_TO_CHASSIS_BACK_MM;
			}
		});
		_data.reset();
		// The checklist is cleared before the truck arrives, so no item carries over from an
		// earlier run.
		resetCheckList();
		endHibernate();
		// Called after the Hibernate session has been closed.
		_data.arriveTruckAtTp();
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		// Uses the key captured from the dispatch event.
		WorkAssignment wa = WorkAssignment.hydrate(_fetchWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	private void checkWorkInstructions() {
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(_data.getFetchWiGkey());
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
		endHibernate();
	}

	private void checkChes() {
		startHibernateWithEciUser();
		Che che = _data.getFetchChe();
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
		final LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		// A missing position fails with the UFV in the message, rather than throwing a
		// NullPointerException on getPosSlot.
		if (ufvLastKnownPosition == null) {
			fail(String.format("null last known position for UFV(%s)", ufv));
			return;
		}
		// The container's last known slot must equal the origin transfer-zone position from the
		// test data.
		assertEquals(_data.getOriginLsTzPos(), ufvLastKnownPosition.getPosSlot());
		endHibernate();
	}

	private void checkTeamsAscOrders() throws BizViolation {
		assertTeamsAscOrderCompleted(_fetchWaGkey, _data.getCarryCheName(),  _data.getUnitId(),
									 _data.getTeamsPosOrigin(), _data.getTeamsPosOriginAscLsTz());
		// Checks the asc_orders row for this work assignment: the destination truck position must
		// be 4, the center-to-chassis distance 1234 (the same as CENTER_TO_CHASSIS_BACK_MM), the
		// origin truck position null, and the origin and destination vehicle types 0 and 6.
		assertTeamsWaRefTableValue(POSITION_ON_TRUCK, "asc_orders", "DEST_POS_TRUCK", _fetchWaGkey);
		assertTeamsWaRefTableValue(1234, "asc_orders", "DEST_CENTER_TO_CHS_BACK_MM", _fetchWaGkey);
		assertTeamsWaRefTableValue(null, "asc_orders", "ORIG_POS_TRUCK", _fetchWaGkey);
		assertTeamsWaRefTableValue(0, "asc_orders", "ORIG_VEHICLE_TYPE", _fetchWaGkey);
		assertTeamsWaRefTableValue(6, "asc_orders", "DEST_VEHICLE_TYPE", _fetchWaGkey);
	}

	private void checkTeamsAscCommands() throws BizViolation {
		assertTeamsAscCommandCompleted(_fetchWaGkey, _data.getCarryCheName(),  _data.getUnitId(),
									   _data.getTeamsPosOrigin(), _data.getTeamsPosOriginAscLsTz());
	}

	/**
	 * Each value is used twice, once when building the test data and once in the TEAMS checks, so
	 * changing one means changing the expected literal as well.
	 */
	private static final int POSITION_ON_TRUCK = 4;
	private static final long CENTER_TO_CHASSIS_BACK_MM = 1234L;
	/**
	 * Upper bound in seconds that performScenario waits for JOB_COMPLETED_ACK.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	private static final Logger LOGGER = Logger.getLogger(BasicTruckDeliveryJobExecutionSaTestSuite.class);
	private BasicTruckDeliveryTestData _data;
	/**
	 * Null until the first UNKNOWN-status event for the test unit is seen.
	 */
	private Serializable _fetchWaGkey;
}
