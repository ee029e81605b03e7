/*
 * Drives and checks one inter-block container move made of three jobs: an ASC fetch (job 1), an
 * AGV carry split into an unladen and a laden work assignment (job 2), and an ASC put (job 3). Bus
 * events arrive through evaluateEventChecklist, which records the work assignment and work
 * instruction keys for each job and marks checklist items as each job advances.
 * performTestScenario waits for the laden carry to complete and for the put completion to be
 * acknowledged. verifyTestOutcome then reloads the entities by the recorded keys through Hibernate
 * and, when a DB assertion helper is set, checks the ECI tables. Test data must be installed
 * through setTestData before events arrive, since nearly every step reads _data.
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
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.services.ServicesField;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Simulates a flow with inter block moves.
 *
 */
public abstract class BaseInterBlockJobExecutionTestCase
    extends BaseAutoJobExecutionTestCase
    implements Callable<Object>
{
    /**
     * Entry point when run as a JUnit test: stops early when no candidate ECI exists, installs
     * fresh test data, then runs the shared scenario that exercises Mule, scheduling and
     * dispatching.
     */
    public void testInterBlockJobExecution() throws BizViolation {
        failIfNoCandidateEci();
        resetTestData();
        assertScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * Create an inter block job execution test case.
     *
     * @param inTestName test name. required
     */
    protected BaseInterBlockJobExecutionTestCase(@NotNull final String inTestName) {
        super(inTestName);
    }

    /**
     * Waits first for LADEN_JOB2_COMPLETED and then for JOB3_COMPLETED_ACK, each with its own
     * MAX_TESTCOMPLETION_TIME_SECS limit. The event callback is removed before the checklist is
     * reported, so later events cannot mark items while the report is built.
     */
    @Override
    protected void performTestScenario() throws Exception {
        waitForCheckListItem(CheckListItem.LADEN_JOB2_COMPLETED,MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.JOB3_COMPLETED_ACK,MAX_TESTCOMPLETION_TIME_SECS);
        EventBusTestUtils.getTestComponent().removeEventCallback(this);
        _timer.reportTotalInterval("End Execution Timer");
        reportAndAssertCheckList();
    }

    @Override
    protected void verifyTestOutcome() throws BizViolation {
        //Hibernate verifications
        checkWorkAssignments();
        // These Hibernate checks load entities by the keys that evaluateEventChecklist recorded,
        // so they are meaningful only after the event phase has filled in those keys.
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkEciRequests();

        //DB assertions
        if (!isDbEciAssertionHelperSet())
            return;

        // The DB checks run only when an ECI assertion helper is present; without one the method
        // returns after the Hibernate checks.
        checkAutoDbAscOrders();
        checkAutoDbAscCommands();
        checkAutoDbAgvOrders();
        checkAutoDbAgvCommands();
        checkAutoDbWorkInstructionStatus();
    }

    /**
     * Reset all test data.
     */
    protected void resetTestData() throws BizViolation {
        // Reads and resets the shared test data inside a Hibernate session opened as the ECI user,
        // then hands it to setTestData, which also resets the checklist and starts the timer.
        startHibernateWithEciUser();
        BasicInterBlockJobTestData data = BasicInterBlockJobTestData.getTestData();
        data.reset();
        setTestData(data);
        endHibernate();
    }

    @Override
    @NotNull
    protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues()
    {
        // Every constant of the nested CheckListItem enum is returned, so each one takes part in
        // the checklist this test tracks and reports.
        return CheckListItem.values();
    }


    @Override
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // The Mule payload must be a BaseBusEvent, otherwise this cast throws ClassCastException.
        // The debug line is dropped because the static block sets the logger to INFO.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("Evaluate->" + inEvent);
        if (!isEventOfInterest(inEvent))
            return;

        // Check first generation of a work assignment
        if (_data.getFetchCheGkey() != null) {
            // A work assignment event for the fetch CHE supplies the job 1 ASC assignment key. A
            // later event for the same CHE overwrites the key and marks the item again.
            if (_data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))){
                _fetchAscWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.JOB1_DISPATCHED_TO_ASC, _data.getUnitId());
            }
        }
        if (_data.getPutCheGkey() != null) {
            // Same matching as for the fetch CHE, but against the put CHE, supplying the job 3 ASC
            // assignment key.
            if (_data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
                _putAscWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.JOB3_DISPATCHED_TO_ASC, _data.getUnitId());
            }
        }
        if (_data.getCarryCheGkey()!= null) {
            if (_data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))){
                // The first event naming the carry CHE supplies the unladen AGV assignment key,
                // and the next such event for a different assignment supplies the laden key. Any
                // later events are ignored.
                if (_unladenAgvWorkAssignmentGkey.equals(-1L)){
                    _unladenAgvWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                    markCheckListItem(CheckListItem.UNLADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
                } else if (!_unladenAgvWorkAssignmentGkey.equals(-1L) && _ladenAgvWorkAssignmentGkey.equals(-1L)
                        && !_unladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
                    _ladenAgvWorkAssignmentGkey = (Serializable)inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                    markCheckListItem(CheckListItem.LADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
                }
            }
        }

        // A work instruction that reaches CARRY_UNDERWAY is matched to job 1 or job 3 through its
        // CHE work assignment key. Its own primary key is kept for the later Hibernate and DB
        // checks.
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
        if (wiVao != null) {
            if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))){
                if (_fetchAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                    _fetchWorkInstructionGkey = wiVao.getEntityPrimaryKey();
                    markCheckListItem(CheckListItem.JOB1_LIFTED, _data.getUnitId());
                }

                if (_putAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                    _putWorkInstructionGkey = wiVao.getEntityPrimaryKey();
                    markCheckListItem(CheckListItem.JOB3_LIFTED, _data.getUnitId());
                }
            }
        }

        // An ASC-at-transfer-zone event is told apart by comparing its primary key with the two
        // recorded ASC assignment keys. The Java assert runs only when assertions are enabled.
        if (BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName().equals(inEvent.getEventType())){
            Object eventPrimaryKeyField = inEvent.getFieldValue(inEvent.getPrimaryKeyField());;
            assert(eventPrimaryKeyField!= null) : "primary field name missing from event";
            if (eventPrimaryKeyField.equals(_fetchAscWorkAssignmentGkey))
                markCheckListItem(CheckListItem.JOB1_ASC_AT_TZ, _data.getUnitId());
            if (eventPrimaryKeyField.equals(_putAscWorkAssignmentGkey))
                markCheckListItem(CheckListItem.JOB3_ASC_AT_TZ, _data.getUnitId());
        }

        // Which arrival item is marked depends on the carry phase. While only the unladen key is
        // known, reaching the collect row marks the unladen arrival; once the laden key is known,
        // reaching the drop row marks the laden arrival.
        if (!_unladenAgvWorkAssignmentGkey.equals(-1L) && _ladenAgvWorkAssignmentGkey.equals(-1L)) {
            if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)))
                markCheckListItem(CheckListItem.UNLADEN_JOB2_ARRIVED, _data.getUnitId());
        } else if (!_ladenAgvWorkAssignmentGkey.equals(-1L)) {
            if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)))
                markCheckListItem(CheckListItem.LADEN_JOB2_ARRIVED, _data.getUnitId());
        }

        // An event whose primary key is the job's assignment key is passed on with that job's four
        // status items. markCheckListWaStatusChange picks which of them the event's status change
        // marks.
        if (_fetchAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())))
            markCheckListWaStatusChange(inEvent
                                        ,_data.getUnitId()
                                        ,CheckListItem.JOB1_INITIALIZED
                                        ,CheckListItem.JOB1_SENT
                                        ,CheckListItem.JOB1_ACCEPTED
                                        ,CheckListItem.JOB1_COMPLETED);

        if (_unladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())))
            markCheckListWaStatusChange(inEvent
                                        ,_data.getUnitId()
                                        ,CheckListItem.UNLADEN_JOB2_INITIALIZED
                                        ,CheckListItem.UNLADEN_JOB2_SENT
                                        ,CheckListItem.UNLADEN_JOB2_ACCEPTED
                                        ,CheckListItem.UNLADEN_JOB2_COMPLETED);

        if (_ladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())))
            markCheckListWaStatusChange(inEvent
                                        ,_data.getUnitId()
                                        ,CheckListItem.LADEN_JOB2_INITIALIZED
                                        ,CheckListItem.LADEN_JOB2_SENT
                                        ,CheckListItem.LADEN_JOB2_ACCEPTED
                                        ,CheckListItem.LADEN_JOB2_COMPLETED);
        // The completion acknowledgement is checked only for events keyed by the put assignment.
        // It needs an ECSUPDATE_ACKNOWLEDGED event whose ECI bus event type field names
        // ASC_ORDER_COMPLETED, which is one of the two items performTestScenario waits for.
        if (_putAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())))  {
            markCheckListWaStatusChange(inEvent
                                        ,_data.getUnitId()
                                        ,CheckListItem.JOB3_INITIALIZED
                                        ,CheckListItem.JOB3_SENT
                                        ,CheckListItem.JOB3_ACCEPTED
                                        ,CheckListItem.JOB3_COMPLETED);

            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {
                if (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE)))
                    markCheckListItem(CheckListItem.JOB3_COMPLETED_ACK, _data.getUnitId());
            }
        }
    }

    /**
     * Filters events before any checklist logic runs. A work assignment event passes here only
     * when its key equals one of the four recorded keys, and a CHE event only when it is for the
     * carry CHE. Any other event still passes if isEventForTestUnit relates it to the unit's UYV
     * key.
     */
    private boolean isEventOfInterest(@NotNull final BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            assert(waGkey != null);
            isOfInterest =  waGkey.equals(_fetchAscWorkAssignmentGkey) ||
                            waGkey.equals(_unladenAgvWorkAssignmentGkey) ||
                            waGkey.equals(_ladenAgvWorkAssignmentGkey) ||
                            waGkey.equals(_putAscWorkAssignmentGkey);
        }
        else if ("Che".equals(inEvent.getPrimaryEntityName())) {
            isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
        }
        return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
    }

    /**
     * Reloads all four work assignments by their recorded keys and requires each to be COMPLETED,
     * inside one session opened as the ECI user.
     */
    private void checkWorkAssignments() {
        startHibernateWithEciUser();
        WorkAssignment wa = WorkAssignment.hydrate(_fetchAscWorkAssignmentGkey);
        WaStatusEnum actualStatus = wa.getWorkassignmentStatusEnum();
        assertEquals(WaStatusEnum.COMPLETED, actualStatus);

        wa = WorkAssignment.hydrate(_unladenAgvWorkAssignmentGkey);
        actualStatus = wa.getWorkassignmentStatusEnum();
        assertEquals(WaStatusEnum.COMPLETED, actualStatus);

        wa = WorkAssignment.hydrate(_ladenAgvWorkAssignmentGkey);
        actualStatus = wa.getWorkassignmentStatusEnum();
        assertEquals(WaStatusEnum.COMPLETED, actualStatus);

        wa = WorkAssignment.hydrate(_putAscWorkAssignmentGkey);
        actualStatus = wa.getWorkassignmentStatusEnum();
        assertEquals(WaStatusEnum.COMPLETED, actualStatus);

        endHibernate();
    }

    /**
     * Checks that the three work instructions form one chain: each ends where the next begins
     * (fetch to position equals carry from position, carry to position equals put from position).
     * All three are COMPLETE with NORTH door direction. The time-field and CHE-id checks then run,
     * each in its own session.
     */
    protected void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi1 = WorkInstruction.hydrate(_fetchWorkInstructionGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());

        WorkInstruction wi2 = _data.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi2.getWiMoveStage());
        assertEquals(wi1.getWiToPosition(), wi2.getWiFromPosition());

        WorkInstruction wi3 = WorkInstruction.hydrate(_putWorkInstructionGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi3.getWiMoveStage());
        assertEquals(wi2.getWiToPosition(), wi3.getWiFromPosition());

        DoorDirectionEnum wi1DoorDirection = wi1.getWiDoorDirection();
        assertNotNull("null wi1DoorDirection", wi1DoorDirection);
        assertEquals(DoorDirectionEnum.NORTH, wi1DoorDirection);

        DoorDirectionEnum wi2DoorDirection = wi2.getWiDoorDirection();
        assertNotNull("null wi2DoorDirection", wi2DoorDirection);
        assertEquals(DoorDirectionEnum.NORTH, wi2DoorDirection);

        DoorDirectionEnum wi3DoorDirection = wi3.getWiDoorDirection();
        assertNotNull("null wi3DoorDirection", wi3DoorDirection);
        assertEquals(DoorDirectionEnum.NORTH, wi3DoorDirection);

        endHibernate();

        assertFetchCheTimeFields(_data.getFetchCheName(), _fetchWorkInstructionGkey, _fetchAscWorkAssignmentGkey);

        assertCarryCheTimeFields();
        
        assertPutCheTimeFields(_data.getPutCheName(), _putWorkInstructionGkey, _putAscWorkAssignmentGkey);

        assertWiMvhsCheIdFields();
    }

    /**
     * The carry instruction's move history is expected to name all three CHEs (fetch, carry, put).
     * The fetch and put instructions are each expected to name only their own CHE in all three
     * places.
     */
    protected void assertWiMvhsCheIdFields()
    {
        startHibernateWithEciUser();

        WorkInstruction fetchWi = WorkInstruction.hydrate(_fetchWorkInstructionGkey);
        WorkInstruction putWi = WorkInstruction.hydrate(_putWorkInstructionGkey);
        WorkInstruction carryWi = _data.getCarryWi();

        assertMoveHistoryCheId(carryWi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
        assertMoveHistoryCheId(putWi, _data.getPutCheName(), _data.getPutCheName(), _data.getPutCheName());
        assertMoveHistoryCheId(fetchWi, _data.getFetchCheName(), _data.getFetchCheName(), _data.getFetchCheName());

        endHibernate();
    }

    /**
     * Each move-history time field of the carry instruction is compared with the applied date of
     * the named event for the given CHE and work assignment. The tz-arrival, put-ready and
     * carry-complete times all come from the same AYDR event of the laden assignment.
     */
    protected void assertCarryCheTimeFields() {
        startHibernateWithEciUser();

        WorkInstruction  carryWi = _data.getCarryWi();
        String fetchChe = _data.getFetchCheName();
        String carryChe = _data.getCarryCheName();
        String putChe = _data.getPutCheName();

        // "DSPT" = EVNT_APPLIED_DATE of CHE_DISPATCHED. This is set only via SPNTR.
        // Never set for standalone runs.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryChe, "DSPT", _ladenAgvWorkAssignmentGkey);

        // AYCO = EVNT_APPLIED_DATE of ARRIVE_WORK_QUEUE. 
        // This is set only via SPNTR
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryChe, "AYCO", _unladenAgvWorkAssignmentGkey);

        // Unlike the work-assignment-based checks, this compares the fetch time with the move
        // event time field, ordering candidate events by ascending applied date.
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        // AYDR = EVNT_APPLIED_DATE of DROP_WORK_QUEUE
        // This value is always set
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryChe, "AYDR", _ladenAgvWorkAssignmentGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryChe, "AYDR", _ladenAgvWorkAssignmentGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryChe, "AYDR", _ladenAgvWorkAssignmentGkey);

        // CMPL = EVNT_APPLIED_DATE of DISCHARGED
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT, carryChe, "CMPL", _ladenAgvWorkAssignmentGkey);

        // The carry instruction also records when the fetch and put ASCs were dispatched, taken
        // from each ASC's DSPT event on its own assignment.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchChe, "DSPT", _fetchAscWorkAssignmentGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, putChe, "DSPT", _putAscWorkAssignmentGkey);

        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        endHibernate();
    }
    
    /**
     * Runs only when _standAlone is set. setTestData clears that flag, so after test data is
     * installed through it the three CHEs are not checked for IDLE.
     */
    protected void checkChes() {
        if (_standAlone) {
            startHibernateWithEciUser();
            Che che = _data.getFetchChe();
            assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
            che= _data.getCarryChe();
            assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
            che= _data.getPutChe();
            assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
            endHibernate();
        }
    }

    protected void checkEcEvents() {
        startHibernateWithEciUser();

        // Each AGV assignment gets its receive or deliver event check plus an EXPB event count of
        // 1. Both ASC assignments get container-move checks, and events for the unit that no check
        // claimed are then reported.
        checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenAgvWorkAssignmentGkey, _data.getUnitId());
        assertEcEvents(_data.getCarryCheName(), _unladenAgvWorkAssignmentGkey, "EXPB", 1);

        checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey, _data.getUnitId());
        assertEcEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey, "EXPB", 1);
        checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchAscWorkAssignmentGkey, _data.getUnitId());
        checkAscContainerMoveEvents(_data.getPutCheName(), _putAscWorkAssignmentGkey, _data.getUnitId());
        reportUncheckedEcEvents(_data.getUnitId());

        endHibernate();
    }

    /**
     * Left empty here, so a subclass can add checks on ECI requests. verifyTestOutcome calls it
     * after the EC event checks and before the DB checks.
     */
    protected void checkEciRequests() {
        // handle in derived class
    }

    /**
     * The unit's last yard position must be the slot given as the destination, and the visit must
     * carry a NORTH door direction. With Java assertions disabled, a missing position fails at
     * getPosSlot instead of at the assert.
     */
    private void  checkUnitFacilityVisit() {
        startHibernateWithEciUser();

        UnitFacilityVisit ufv = _data.getUfv();
        LocPosition lastYardPosition = ufv.getLastYardPosition();
        assert(lastYardPosition != null) : "last yard position missing";
        assertEquals(_data.getDestination(), lastYardPosition.getPosSlot());

        DoorDirectionEnum ufvDoorDirection = _data.getUfv().getUfvDoorDirection();
        assertNotNull("null ufvDoorDirection", ufvDoorDirection);
        assertEquals(DoorDirectionEnum.NORTH, ufvDoorDirection);

        endHibernate();
    }
    /**
     * Checks the status stored in the database for the fetch, carry and put work instructions. The
     * fetch and put keys are the ones recorded from CARRY_UNDERWAY events.
     */
    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        getEciAssertionHelper().assertWorkInstructionStatus(_fetchWorkInstructionGkey, "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
        getEciAssertionHelper().assertWorkInstructionStatus(_putWorkInstructionGkey, "COMPLETE");
    }

    private void checkAutoDbAscOrders() throws BizViolation {
        // The fetch order is asserted twice: once on its origin and transfer zone positions with
        // no door direction, and once on door direction HIGHROW alone with the positions passed as
        // null.
        getEciAssertionHelper().assertAscOrderCompleted(_fetchAscWorkAssignmentGkey
                                              ,_data.getFetchCheName()
                                              ,_data.getUnitId()
                                              ,_data.getOriginPositionEcsFormat()
                                              ,_data.getAscPositionAtOriginTzEcsFormat()
                                              ,null);

        // The reference values for origin and destination vehicle type are 0 and 1 for the fetch
        // order and are reversed (1 and 0) for the put order.
        getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "ORIG_VEHICLE_TYPE", _fetchAscWorkAssignmentGkey);
        getEciAssertionHelper().assertWaRefTableValue(1, "ASC_ORDERS", "DEST_VEHICLE_TYPE", _fetchAscWorkAssignmentGkey);

        getEciAssertionHelper().assertAscOrderCompleted(_fetchAscWorkAssignmentGkey
                                              ,_data.getFetchCheName()
                                              ,_data.getUnitId()
                                              ,null
                                              ,null
                                              ,DOOR_DIRECTION_HIGHROW);


        // The put order is checked the same way as the fetch order, running from the ASC position
        // at the destination transfer zone to the destination position.
        getEciAssertionHelper().assertAscOrderCompleted(_putAscWorkAssignmentGkey
                                              ,_data.getPutCheName()
                                              ,_data.getUnitId()
                                              ,_data.getAscPosAtDestinationTzEcsFormat()
                                              ,_data.getDestinationPositionEcsFormat()
                                              ,null);

        getEciAssertionHelper().assertWaRefTableValue(1, "ASC_ORDERS", "ORIG_VEHICLE_TYPE", _putAscWorkAssignmentGkey);
        getEciAssertionHelper().assertWaRefTableValue(0, "ASC_ORDERS", "DEST_VEHICLE_TYPE", _putAscWorkAssignmentGkey);

        getEciAssertionHelper().assertAscOrderCompleted(_putAscWorkAssignmentGkey
                                              ,_data.getPutCheName()
                                              ,_data.getUnitId()
                                              ,null
                                              ,null
                                              ,DOOR_DIRECTION_HIGHROW);
    }

    private void checkAutoDbAscCommands() throws BizViolation {
        // ASC commands use the same positions as the matching orders: origin to origin transfer
        // zone for fetch, destination transfer zone to destination for put.
        getEciAssertionHelper().assertAscCommandCompleted(_fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(),
                                                          _data.getOriginPositionEcsFormat(), _data.getAscPositionAtOriginTzEcsFormat());
        getEciAssertionHelper().assertAscCommandCompleted(_putAscWorkAssignmentGkey, _data.getPutCheName(), _data.getUnitId(),
                                                          _data.getAscPosAtDestinationTzEcsFormat(), _data.getDestinationPositionEcsFormat());
    }

    private void checkAutoDbAgvOrders() throws BizViolation {
        // Both AGV orders share the carry instruction key, cast to Long, together with door
        // direction HIGHROW and the work queue name looked up from that key. They differ in the
        // RECEIVE or DELIVER type and in the ITV position: origin transfer zone for unladen,
        // destination transfer zone for laden.
        getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(),
                                                        "RECEIVE", _data.getUnitId(), (Long)_data.getCarryWiGkey(), DOOR_DIRECTION_HIGHROW,
                                                        null, null, null, _data.getItvPositionAtOriginTzEcsFormat(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(),
                                                        "DELIVER", _data.getUnitId(), (Long)_data.getCarryWiGkey(), DOOR_DIRECTION_HIGHROW,
                                                        null, null, null, _data.getItvPositionAtDestTzEcsFormat(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
    }

    private void checkAutoDbAgvCommands() throws BizViolation {
        // AGV commands mirror the orders: RECEIVE at the origin transfer zone for the unladen
        // assignment and DELIVER at the destination transfer zone for the laden one.
        getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(),
                                                          "RECEIVE", _data.getUnitId(), null, _data.getItvPositionAtOriginTzEcsFormat());
        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(),
                                                          "DELIVER", _data.getUnitId(), null, _data.getItvPositionAtDestTzEcsFormat());
    }

    /**
     * Lets the scenario run through an executor. The finally block removes the event callback even
     * when the waits or checks throw, and the returned object carries no data, so callers learn
     * the outcome only from completion or an exception.
     */
    @Override
    public Object call() throws Exception {
        MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
        try {
            LOGGER.info("Performing Inter block move for " + _data.getUnitId());
            performTestScenario();
            verifyTestOutcome();
        } finally {
            testComponent.removeEventCallback(this);
        }
        return new Object();
    }

    @NotNull
    public BasicInterBlockJobTestData getTestData() {
        return _data;
    }     

    /**
     * Must be called at most once per instance, because _data has to be null. Besides storing the
     * data, it clears _standAlone, resets the checklist and starts the execution timer, so it must
     * run before events are evaluated.
     */
    public void setTestData(@NotNull BasicInterBlockJobTestData inData) {
        assertNull(_data);
        _data = inData;
        _standAlone = false;
        resetCheckList();
        _timer.reportInterval("Start Execution Timer", true);
    }

    /**
     * Checklist milestones grouped by job: the unladen and laden AGV halves of job 2, the fetch
     * ASC job 1 and the put ASC job 3. Job 3 also has an acknowledgement item that ends the wait
     * in performTestScenario.
     */
    protected enum CheckListItem implements ICheckListItem
    {
        UNLADEN_JOB2_DISPATCHED_TO_AGV
        ,UNLADEN_JOB2_INITIALIZED
        ,UNLADEN_JOB2_SENT
        ,UNLADEN_JOB2_ACCEPTED
        ,UNLADEN_JOB2_ARRIVED
        ,UNLADEN_JOB2_COMPLETED

        ,JOB1_DISPATCHED_TO_ASC
        ,JOB1_INITIALIZED
        ,JOB1_SENT
        ,JOB1_ACCEPTED
        ,JOB1_LIFTED
        ,JOB1_ASC_AT_TZ
        ,JOB1_COMPLETED

        ,LADEN_JOB2_DISPATCHED_TO_AGV
        ,LADEN_JOB2_INITIALIZED
        ,LADEN_JOB2_SENT
        ,LADEN_JOB2_ACCEPTED
        ,LADEN_JOB2_ARRIVED
        ,LADEN_JOB2_COMPLETED

        ,JOB3_DISPATCHED_TO_ASC
        ,JOB3_INITIALIZED
        ,JOB3_SENT
        ,JOB3_ACCEPTED
        ,JOB3_ASC_AT_TZ
        ,JOB3_LIFTED
        ,JOB3_COMPLETED
        ,JOB3_COMPLETED_ACK
    }

    protected static final Logger LOGGER = Logger.getLogger(BaseInterBlockJobExecutionTestCase.class);

    /**
     * Stay null until a CARRY_UNDERWAY event for the fetch or put ASC assignment records them;
     * checkWorkInstructions and the DB checks load instructions by these keys.
     */
    protected Serializable _fetchWorkInstructionGkey;
    protected Serializable _putWorkInstructionGkey;

    /**
     * -1L means not yet seen. evaluateEventChecklist relies on equals against -1L to decide which
     * carry key to fill next and which arrival phase applies.
     */
    protected Serializable _fetchAscWorkAssignmentGkey =  -1L;
    protected Serializable _unladenAgvWorkAssignmentGkey = -1L;
    protected Serializable _ladenAgvWorkAssignmentGkey = -1L;
    protected Serializable _putAscWorkAssignmentGkey = -1L;

    /**
     * Timeout passed to each of the two waits in performTestScenario.
     */
    private static final int    MAX_TESTCOMPLETION_TIME_SECS = 150;
    private static final String DOOR_DIRECTION_HIGHROW = "HIGHROW";
    private static final String DOOR_DIRECTION_LOWROW = "LOWROW";
    
    private BasicInterBlockJobTestData _data;

    static {
        LOGGER.setLevel(Level.INFO);
    }
}
