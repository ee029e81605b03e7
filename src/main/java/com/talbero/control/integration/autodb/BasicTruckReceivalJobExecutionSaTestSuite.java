/*
 * Runs one truck receival job, where a container moves from a truck into the yard, and then checks
 * the stored results. testTruckReceival resets the data for a fixed truck slot and chassis offset,
 * registers this object as the event callback and starts ASC auto dispatch; evaluateEventChecklist
 * ticks checklist items and captures the put work assignment key. Unlike the delivery suite,
 * performScenario changes the job part-way through. After dispatch it waits for the ASC_ORDERS row
 * in AutoDB, changes the put WI's door direction, move time and yard position, and then waits for
 * a second order version. Only after that does it wait for completion. The checks then cover the
 * work assignment, WI, unit and chassis visits, CHE, EC events and AutoDB tables.
 */
package com.talbero.control.integration.autodb;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckReceivalWithTvAndTranTestData;
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.util.DbEcsTestMethods;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.inventory.InventoryConfig;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.UfvTransitStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicTruckReceivalJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {
	private static final Logger LOGGER = Logger.getLogger(BasicTruckReceivalJobExecutionSaTestSuite.class);
	/**
	 * Expected later in ASC_ORDERS.ORIG_POS_TRUCK, because on a receival the truck is the origin.
	 */
	private static final int POSITION_ON_TRUCK = 5;
	/**
	 * Expected in ASC_ORDERS.ORIG_CENTER_TO_CHS_BACK_MM after an int cast; 1235 fits without loss.
	 */
	private static final long CENTER_TO_CHASSIS_BACK_MM = 1235;
	/**
	 * Used in seconds for checklist waits and, converted, in milliseconds for the AutoDB polls.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;
	/** the max time in millis to wait for an ASC_ORDERS query result */
	private static final long MAX_TESTCOMPLETION_TIME_MILLIS = MAX_TESTCOMPLETION_TIME_SECS*1000L;

	public BasicTruckReceivalJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testTruckReceival() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		resetTestData();

		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);
		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		try {
			executeTransferFromTruck();
		}
		finally {
	        // Runs even if an assertion fails, detaching the callback and deleting the dispatch
	        // job so neither outlives the test.
	        muleComponent.removeEventCallback(this);
	        muleComponent.setActive(false);
			deleteQuartzJobIfScheduled(ascScheduleJob);
		}
	}

	@Override
	@NotNull
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}
	
    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        final BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
            if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            	// Captured at dispatch; performScenario asserts it is non-null before the AutoDB
            	// queries embed it in their SQL.
            	_putWaGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, _data.getUnitId());
            }

			markCheckListWaStatusChange(inEvent, _data.getUnitId(),
                    					CheckListItem.JOB_INITIALIZED,
                    					CheckListItem.JOB_SENT,
                    					CheckListItem.JOB_ACCEPTED,
										CheckListItem.JOB_COMPLETED);

            // Only the put WI's CARRY_UNDERWAY event marks JOB_LIFTED; other WIs of the same unit
            // are ignored.
            if (_data.getPutWiGkey() != null
                && WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
                && _data.getPutWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                markCheckListItem(CheckListItem.JOB_LIFTED, _data.getUnitId());
            }

            // Marks the item that ends performScenario's final wait, but only for an
            // acknowledgement of an ASC order completion.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
            }
        }
    }

	private void executeTransferFromTruck() throws BizViolation {
    	// Includes the mid-job WI update, so the AutoDB checks below run against an order that was
    	// sent twice.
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

	/**
	 * This would wait for the asynchronous ASC_ORDER row to be created by Control.
	 */
	private void waitForAscOrderToBePlaced() {
        LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for ASC_ORDERS(%s)", _putWaGkey));
        // The query is polled for up to 60000 ms; the assertion requires exactly one returned row,
        // so a timeout with none fails the test.
        DbEcsTestMethods autodbEcsTestMethods = new AutoDbEcsTestMethods();
        String sql = String.format("select * from asc_orders where wa_ref = '%s'", _putWaGkey);
        int minimumCount = 1;
        assertEquals("waitForAscOrderToBePlaced failed", minimumCount,
        		autodbEcsTestMethods.waitForQueryResult(sql, MAX_TESTCOMPLETION_TIME_MILLIS, minimumCount).size());
	}

    /**
     * Updates the put WI's details to trigger a resend of ASC_ORDER data to AutoDB.
     * Must be run after 'waitForAscOrderToBePlaced'.
     */
	private void updatePutWiForAscOrderUpdate() throws BizViolation {
        // Necessary preparatory steps before we can update a WI.
        startHibernateAtYard1111();
        // The WI is loaded inside the session opened at the yard, so its changes are made within
        // that session, which endHibernate then ends.
        WorkInstruction putWi = _data.getPutWi();

        // resetTestData set AFT, so FWD is a real change; a fresh estimated move time changes the
        // WI as well.
        ControlTestUtils.setTestWiDoorDirection(putWi, DoorDirectionEnum.FWD);
		putWi.setEstimatedMoveTime(new Date());

        UnitYardVisit uyv = _data.getUyv();
        // "010182.1" must differ from the original position
        LocPosition newLocPosition =  LocPosition.createYardPosition(uyv.getUyvYard(), "010182.1",
                null, uyv.getUyvUfv().getBasicLength(), true);
        putWi.updateWiPosition(newLocPosition);
        endHibernate();
    }
	
	/**
	 * Should be run after 'updatePutWiForAscOrderUpdate'.
	 */
	private void waitForAscOrderToBeUpdated() {
        LogUtils.forceLogAtInfo(LOGGER, String.format("waiting for ASC_ORDERS(%s) version 2", _putWaGkey));
        DbEcsTestMethods autodbEcsTestMethods = new AutoDbEcsTestMethods();
        // Matches only a row with order_version 2, i.e. the order as re-sent after the WI update;
        // the original row alone does not satisfy the query.
        String sql = String.format("select * from asc_orders where wa_ref = '%s' and order_version = 2", _putWaGkey);
        int minimumCount = 1;
        assertEquals("waitForAscOrderToBeUpdated failed", minimumCount,
        		autodbEcsTestMethods.waitForQueryResult(sql, MAX_TESTCOMPLETION_TIME_MILLIS, minimumCount).size());
	}
	
	/**
	 * Waits for the job to be dispatched to the ASC, updates the put WI to trigger an ASC_ORDERS update,
	 * waits for that update and then for the completion acknowledgement.
	 */
	private void performScenario() throws BizViolation {
		// The dispatch must be seen first because both AutoDB queries are keyed by _putWaGkey,
		// which is set on that event.
		waitForCheckListItem(CheckListItem.JOB_DISPATCHED_TO_ASC, MAX_TESTCOMPLETION_TIME_SECS);
		assertNotNull("ASC work assignment not available after job dispatched to ASC", _putWaGkey);

		// Make sure the asc_orders row exists in AutoDB before the WI is updated.
		waitForAscOrderToBePlaced();

		// The update must follow the first wait, or there may be no order row yet to be re-sent as
		// version 2.
		updatePutWiForAscOrderUpdate();
		waitForAscOrderToBeUpdated();

		// Completion is awaited only after the updated order is seen; the callback is then removed
		// so the checklist is stable while it is asserted.
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");

		reportAndAssertCheckList(_data.getUnitId());
	}

    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _data = TruckReceivalWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
            public int getPositionOnTruck() {
                return POSITION_ON_TRUCK;
            }
            public long getCtrCenterToChassisBackMm() {
                return CENTER_TO_CHASSIS_BACK_MM;
            }
        });
        _data.reset();
        // Sets the starting door direction that updatePutWiForAscOrderUpdate later changes to FWD.
        ControlTestUtils.setTestWiDoorDirection(_data.getPutWi(), DoorDirectionEnum.AFT);
        resetCheckList();
        endHibernate();

        _data.arriveTruckAtTp();
    }

    private void checkWorkAssignments() {
        startHibernateWithEciUser();
        // checkNotNull throws NullPointerException with this message when the key is null or
        // cannot be hydrated.
        WorkAssignment wa = Preconditions.checkNotNull(WorkAssignment.hydrate(_putWaGkey), "can't hydrate WA(%s)", _putWaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        endHibernate();
    }

    private void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_data.getPutWiGkey());
        // This assert is evaluated only when the JVM runs with assertions enabled.
        assert wi != null;
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        assertPutCheTimeFields(_data.getPutCheName(), _data.getPutWiGkey(), _putWaGkey);
        endHibernate();

        assertWiMvhsCheIdFields();
    }

    private void assertWiMvhsCheIdFields() {
        startHibernateWithEciUser();
        Serializable putWiGkey = _data.getPutWiGkey();
        WorkInstruction putWi = Preconditions.checkNotNull(WorkInstruction.hydrate(putWiGkey), "can't hydrate WI(%s)", putWiGkey);
        // The put WI's move history should name the fetch, carry and put CHEs.
        assertMoveHistoryCheId(putWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
        endHibernate();
    }
    private void checkChes() {
        startHibernateWithEciUser();
        Che che = _data.getPutChe();
        // The put CHE, not the fetch CHE, must be back at IDLE.
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
        endHibernate();
    }

    private void checkEcEvents() {
        startHibernateWithEciUser();
        // EC events are checked against the put CHE, since it executes this job.
        checkAscContainerMoveEvents(_data.getPutCheName(), _putWaGkey, _data.getUnitId());
        reportUncheckedEcEvents(_data.getUnitId());
        endHibernate();
    }

    private void checkUnitFacilityVisit() throws BizViolation {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = _data.getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        if (lastYardPosition == null) {
            fail(String.format("null last yard position for UFV(%s)", ufv));
            return;
        }
        // The unit should have ended at the test data's destination slot, detached from its
        // chassis and in S40_YARD.
        assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());
        assertNull("Unit should be detached from the chassis equipment ", ufv.getUfvUnit().getUnitCarriageUnit());
        assertEquals("Unit facility visit's transit state should be ", UfvTransitStateEnum.S40_YARD,
                     _data.getUfv().getUfvTransitState());
        // Verify chassis at dismount slot

        UnitFacilityVisit chassisUfv = getUnitManager().findActiveUfvForUnitDigits(_data.getChassisId());
        assertNotNull("Chassis UFV should exist", chassisUfv);
        String chassisDismountSlot = (String) getSetting(InventoryConfig.CHASSIS_DISMOUNT_SLOT);
        assertEquals("Chassis UFV position should be ", chassisDismountSlot,
                     chassisUfv.getUfvLastKnownPosition().getPosSlot());
        endHibernate();
    }

    private void checkAutoDbAscOrders() throws BizViolation {
        // Unlike the delivery check, the expected positions here include a literal yard position
        // and a "HIGHROW" value.
        getEciAssertionHelper().assertAscOrderCompleted(_putWaGkey,
	            _data.getCarryCheName(),
	            _data.getUnitId(),
	            _data.getAutoDbPosDestinationAscLsTz(), "YARD.01ASC.2.018.1", "HIGHROW");
        // Truck slot and chassis offset are in the ORIG_ columns, and DEST_POS_TRUCK is null, the
        // reverse of the delivery suite.
        getEciAssertionHelper().assertWaRefTableValue(POSITION_ON_TRUCK, "ASC_ORDERS", "ORIG_POS_TRUCK", _putWaGkey);
        getEciAssertionHelper().assertWaRefTableValue((int) CENTER_TO_CHASSIS_BACK_MM, "ASC_ORDERS", "ORIG_CENTER_TO_CHS_BACK_MM", _putWaGkey);
        getEciAssertionHelper().assertWaRefTableValue(null, "ASC_ORDERS", "DEST_POS_TRUCK", _putWaGkey);
        // The origin and destination vehicle type values are swapped relative to the delivery
        // suite.
        getEciAssertionHelper().assertWaRefTableValue(6, "ASC_ORDERS", "ORIG_VEHICLE_TYPE", _putWaGkey);
        getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "DEST_VEHICLE_TYPE", _putWaGkey);

    }

    private void checkAutoDbAscCommands() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(_putWaGkey,
                _data.getCarryCheName(),
                _data.getUnitId(),
                _data.getAutoDbPosDestinationAscLsTz(),
                _data.getDestinationPositionEcsFormat());
	}

	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		// The put WI, not a fetch WI, must have status "COMPLETE" in AutoDB.
		getEciAssertionHelper().assertWorkInstructionStatus(_data.getPutWiGkey(), "COMPLETE");
    }

    /**
     * All seven items must be marked for reportAndAssertCheckList to pass; the order matches the
     * delivery suite.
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

    private TruckReceivalWithTvAndTranTestData _data;
    /**
     * Null until the dispatch event arrives; it then keys the WA hydration, the ASC_ORDERS polls
     * and the AutoDB checks.
     */
    private Serializable _putWaGkey;
}
