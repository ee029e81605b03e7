/*
 * Integration test that runs two units through an inter-block move and then checks the database
 * and the automation-database records it left behind. Each unit is fetched by an ASC, loaded onto
 * an AGV, unloaded and put by another ASC. resetTestData twins the two carry work instructions and
 * gives them dispatch order 1 and 2 before the base-class runner starts. While the scenario runs,
 * evaluateEventChecklist reads each bus event, stores the work assignment and work instruction
 * gkeys in fields that start at the -1L sentinel, and marks checklist items. performTestScenario
 * waits for the last two items, and the check methods then load entities by those stored gkeys and
 * assert that each step completed.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.UnitField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

/**
 *  Integration Test case.
 */
public class BasicInterBlockTwinJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

    /**
     * @param inS Name of unit test.
     */
    public BasicInterBlockTwinJobExecutionSaTestSuite(String inS) {
        // The name is passed unchanged to the base test case, which uses it to identify the test
        // method.
        super(inS);
    }

    /**
     * Runs the inter-block twin job scenario: two units are fetched by ASCs, carried twinned by an AGV
     * and put by ASCs at their destinations.
     *
     * @throws BizViolation
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
    public void testInterBlockTwinJobExecution() throws BizViolation {
        // Stops at once when neither the automation database nor the TEAMS interface is available,
        // before any data is touched.
        failIfNoAutoDbOrTeamsEci();
        // The checklist is cleared before the data is rebuilt, so no item marked in an earlier run
        // can satisfy the waits in performTestScenario.
        resetCheckList();
        resetTestData();
        // The base-class runner drives the scenario; this class supplies its steps, checks, event
        // handling and checklist through the overridden methods below.
        runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
    }

    /**
     * @throws Exception
     */
    @Override
    protected void performTestScenario() throws Exception {
        // The second argument restarts the timer, so the total reported at the end covers only the
        // waits below.
        _timer.reportInterval("Start Execution Timer", true);

        // Just wait for the last items in the checklist to be completed
        waitForCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_2_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // Both waits are needed because they are marked by different events and either may come
        // last. Each call gets its own limit of MAX_TESTCOMPLETION_TIME_SECS (300), so a stalled
        // run can wait up to 600 seconds before failing.
        waitForCheckListItem(CheckListItem.PUT_JOB_2_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

        _timer.reportTotalInterval("End Execution Timer");
        // Runs only after both final items are seen, so it reports and asserts the whole ordered
        // checklist, including items marked earlier.
        reportAndAssertCheckList();
    }

    /**
     * @throws BizViolation
     */
    @Override
    protected void verifyTestOutcome() throws BizViolation {
        // Every check reads state keyed by the gkeys that evaluateEventChecklist captured. The
        // checks are only meaningful after performTestScenario has seen the final events.
        checkWorkAssignments();
        checkWorkInstructions();
        checkUnitFacilityVisit();
        checkChes();
        checkEcEvents();
        checkAutoDbAscOrders();
        checkAutoDbAscCommands();
        checkAutoDbAgvOrders();
        checkAutoDbAgvCommands();
        checkAutoDbWorkInstructionStatus();
    }

    /**
     * Asserts that all eight work assignments ended COMPLETED: two ASC fetches, the unladen load
     * for unit 1, the laden load for unit 2, two laden unloads and two ASC puts. The reads run
     * inside a Hibernate session opened as the ECI user.
     */
    private void checkWorkAssignments() {
        startHibernateWithEciUser();
        WorkAssignment wa = WorkAssignment.hydrate(_fetchAsc1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_fetchAsc2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_unladenAgvLoad1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvLoad2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvUnload1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_ladenAgvUnload2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_putAsc1WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        wa = WorkAssignment.hydrate(_putAsc2WaGkey);
        assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
        endHibernate();
    }

    /**
     * The fetch and put work instructions are loaded by the gkeys recorded when each reached
     * CARRY_UNDERWAY. The carry work instructions come from the test data objects, which hold them
     * from reset.
     */
    private void checkWorkInstructions() {
        startHibernateWithEciUser();
        WorkInstruction wi = WorkInstruction.hydrate(_fetchAsc1WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = WorkInstruction.hydrate(_fetchAsc2WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = _testData1.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = _testData2.getCarryWi();
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = WorkInstruction.hydrate(_putAsc1WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        wi = WorkInstruction.hydrate(_putAsc2WiGkey);
        assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());
        endHibernate();

        // Called after endHibernate because the helper opens and closes its own session.
        assertWiMvhsCheIdFields();
    }

    /**
     * Asserts the CHE ids recorded on the fetch, carry and put work instructions and their move history.
     */
    private void assertWiMvhsCheIdFields() {
        // Loads the same six work instructions again inside a new session, so they are read fresh.
        startHibernateWithEciUser();

        WorkInstruction fetchWi1 = WorkInstruction.hydrate(_fetchAsc1WiGkey);
        WorkInstruction fetchWi2 = WorkInstruction.hydrate(_fetchAsc2WiGkey);

        WorkInstruction putWi1 = WorkInstruction.hydrate(_putAsc1WiGkey);
        WorkInstruction putWi2 = WorkInstruction.hydrate(_putAsc2WiGkey);

        WorkInstruction carryWi1 = _testData1.getCarryWi();
        WorkInstruction carryWi2 = _testData2.getCarryWi();

        // For each carry work instruction, the three expected CHE names are its fetch, carry and
        // put CHEs, in that order.
        assertMoveHistoryCheId(carryWi1, _testData1.getFetchCheName(), _testData1.getCarryCheName(),
                _testData1.getPutCheName());
        assertMoveHistoryCheId(carryWi2, _testData2.getFetchCheName(), _testData2.getCarryCheName(),
                _testData2.getPutCheName());
        // The put and fetch work instructions are handled by a single ASC, so the same CHE name is
        // expected in all three positions.
        assertMoveHistoryCheId(putWi1, _testData1.getPutCheName(), _testData1.getPutCheName(), _testData1.getPutCheName());
        assertMoveHistoryCheId(putWi2, _testData2.getPutCheName(), _testData2.getPutCheName(), _testData2.getPutCheName());
        assertMoveHistoryCheId(fetchWi1, _testData1.getFetchCheName(), _testData1.getFetchCheName(), _testData1.getFetchCheName());
        assertMoveHistoryCheId(fetchWi2, _testData2.getFetchCheName(), _testData2.getFetchCheName(), _testData2.getFetchCheName());

        endHibernate();
    }

    /**
     * Each unit's last yard position slot must equal its test-data destination. This confirms that
     * the put actually moved the unit.
     */
    private void checkUnitFacilityVisit() throws BizViolation {
        startHibernateWithEciUser();
        UnitFacilityVisit ufv = _testData1.getUfv();
        assertEquals(_testData1.getDestination(), ufv.getLastYardPosition().getPosSlot());
        ufv = _testData2.getUfv();
        assertEquals(_testData2.getDestination(), ufv.getLastYardPosition().getPosSlot());
        endHibernate();
    }

    /**
     * All six CHEs must be back at IDLE. These are the fetch, carry and put CHE of each test data
     * set.
     */
    private void checkChes() throws BizViolation {
        startHibernateWithEciUser();
        Che che = _testData1.getFetchChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        che = _testData2.getFetchChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        che = _testData1.getCarryChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        che = _testData2.getCarryChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        che = _testData1.getPutChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        che = _testData2.getPutChe();
        assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());

        endHibernate();
    }

    private void checkEcEvents() throws BizViolation {
        startHibernateWithEciUser();

        // Container move events are checked for the ASC fetch assignments here and for the ASC put
        // assignments further down.
        checkAscContainerMoveEvents(_testData1.getFetchCheName(), _fetchAsc1WaGkey, _testData1.getUnitId());
        checkAscContainerMoveEvents(_testData2.getFetchCheName(), _fetchAsc2WaGkey, _testData2.getUnitId());

        // Unit 1 uses the unladen load assignment and unit 2 the laden one, because the AGV
        // already holds unit 1 when it collects unit 2.
        checkAgvReceiveFromAscEvents(_testData1.getCarryCheName(), _unladenAgvLoad1WaGkey, _testData1.getUnitId());
        checkAgvReceiveFromAscEvents(_testData2.getCarryCheName(), _ladenAgvLoad2WaGkey, _testData2.getUnitId());

        checkAgvDeliverToAscEvents(_testData1.getCarryCheName(), _ladenAgvUnload1WaGkey, _testData1.getUnitId());
        checkAgvDeliverToAscEvents(_testData2.getCarryCheName(), _ladenAgvUnload2WaGkey, _testData2.getUnitId());

        checkAscContainerMoveEvents(_testData1.getPutCheName(), _putAsc1WaGkey, _testData1.getUnitId());
        checkAscContainerMoveEvents(_testData2.getPutCheName(), _putAsc2WaGkey, _testData2.getUnitId());

        // Called after every expected event has been checked, so the report covers only the events
        // that none of the calls above matched.
        reportUncheckedEcEvents();
        endHibernate();
    }

    /**
     * Each ASC order is checked against a fixed transfer position. Fetches go from the unit's
     * origin to the literal position, and puts go from a literal position to the unit's
     * destination. Unit 1 pairs with the first two literals and unit 2 with the last two. The
     * final argument is null in all four calls.
     */
    private void checkAutoDbAscOrders() throws BizViolation {
        getEciAssertionHelper().assertAscOrderCompleted(_fetchAsc1WaGkey,
                _testData1.getFetchCheName(),
                _testData1.getUnitId(),
                _testData1.getOriginPositionEcsFormat(),
                "WSTP.01WS.1.042.1",
                null);

        getEciAssertionHelper().assertAscOrderCompleted(_fetchAsc2WaGkey,
                _testData2.getFetchCheName(),
                _testData2.getUnitId(),
                _testData2.getOriginPositionEcsFormat(),
                "WSTP.03WS.1.042.1",
                null);

        getEciAssertionHelper().assertAscOrderCompleted(_putAsc1WaGkey,
                _testData1.getPutCheName(),
                _testData1.getUnitId(),
                "WSTP.02WS.1.042.1",
                _testData1.getDestinationPositionEcsFormat(),
                null);

        getEciAssertionHelper().assertAscOrderCompleted(_putAsc2WaGkey,
                _testData2.getPutCheName(),
                _testData2.getUnitId(),
                "WSTP.04WS.1.042.1",
                _testData2.getDestinationPositionEcsFormat(),
                null);
    }

    /**
     * Uses the same from and to positions as checkAutoDbAscOrders, so a change to a transfer
     * position literal must be made in both methods.
     */
    private void checkAutoDbAscCommands() throws BizViolation {
        getEciAssertionHelper().assertAscCommandCompleted(_fetchAsc1WaGkey,
                _testData1.getFetchCheName(),
                _testData1.getUnitId(),
                _testData1.getOriginPositionEcsFormat(),
                "WSTP.01WS.1.042.1"
        );
        getEciAssertionHelper().assertAscCommandCompleted(_fetchAsc2WaGkey,
                _testData2.getFetchCheName(),
                _testData2.getUnitId(),
                _testData2.getOriginPositionEcsFormat(),
                "WSTP.03WS.1.042.1"
        );
        getEciAssertionHelper().assertAscCommandCompleted(_putAsc1WaGkey,
                _testData1.getPutCheName(),
                _testData1.getUnitId(),
                "WSTP.02WS.1.042.1",
                _testData1.getDestinationPositionEcsFormat()
        );
        getEciAssertionHelper().assertAscCommandCompleted(_putAsc2WaGkey,
                _testData2.getPutCheName(),
                _testData2.getUnitId(),
                "WSTP.04WS.1.042.1",
                _testData2.getDestinationPositionEcsFormat()
        );
    }

    /**
     * Loads are checked as RECEIVE at the ITV position in the origin transfer zone, and unloads as
     * DELIVER at the one in the destination zone. Each order refers to its unit's carry work
     * instruction, whose gkey is cast to Long. The work queue name is derived from that same gkey.
     */
    private void checkAutoDbAgvOrders() throws BizViolation {
        // The three nulls are passed to every AGV order check here. DOOR_DIRECTION_HIGHROW is
        // shared by all four calls.
        getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvLoad1WaGkey,
                _testData1.getCarryCheName(),
                "RECEIVE",
                _testData1.getUnitId(),
                (Long) _testData1.getCarryWiGkey(),
                DOOR_DIRECTION_HIGHROW,
                null,
                null,
                null,
                _testData1.getItvPositionAtOriginTzEcsFormat(),
                getWqNameFromWiGkey(_testData1.getCarryWiGkey())
        );

        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvLoad2WaGkey,
                _testData2.getCarryCheName(),
                "RECEIVE",
                _testData2.getUnitId(),
                (Long) _testData2.getCarryWiGkey(),
                DOOR_DIRECTION_HIGHROW,
                null,
                null,
                null,
                _testData2.getItvPositionAtOriginTzEcsFormat(),
                getWqNameFromWiGkey(_testData2.getCarryWiGkey())
        );

        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvUnload1WaGkey,
                _testData1.getCarryCheName(),
                "DELIVER",
                _testData1.getUnitId(),
                (Long) _testData1.getCarryWiGkey(),
                DOOR_DIRECTION_HIGHROW,
                null,
                null,
                null,
                _testData1.getItvPositionAtDestTzEcsFormat(),
                getWqNameFromWiGkey(_testData1.getCarryWiGkey())
        );

        getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvUnload2WaGkey,
                _testData2.getCarryCheName(),
                "DELIVER",
                _testData2.getUnitId(),
                (Long) _testData2.getCarryWiGkey(),
                DOOR_DIRECTION_HIGHROW,
                null,
                null,
                null,
                _testData2.getItvPositionAtDestTzEcsFormat(),
                getWqNameFromWiGkey(_testData2.getCarryWiGkey())
        );
    }

    /**
     * Mirrors checkAutoDbAgvOrders for the command records: RECEIVE at the origin ITV position and
     * DELIVER at the destination one, with the fifth argument null in all four calls.
     */
    private void checkAutoDbAgvCommands() throws BizViolation {
        getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvLoad1WaGkey,
                _testData1.getCarryCheName(),
                "RECEIVE",
                _testData1.getUnitId(),
                null,
                _testData1.getItvPositionAtOriginTzEcsFormat()
        );

        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvLoad2WaGkey,
                _testData2.getCarryCheName(),
                "RECEIVE",
                _testData2.getUnitId(),
                null,
                _testData2.getItvPositionAtOriginTzEcsFormat()
        );

        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvUnload1WaGkey,
                _testData1.getCarryCheName(),
                "DELIVER",
                _testData1.getUnitId(),
                null,
                _testData1.getItvPositionAtDestTzEcsFormat()
        );

        getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvUnload2WaGkey,
                _testData2.getCarryCheName(),
                "DELIVER",
                _testData2.getUnitId(),
                null,
                _testData2.getItvPositionAtDestTzEcsFormat()
        );
    }

    /**
     * Only the two carry work instructions are checked here; both must have the literal status
     * COMPLETE in the automation database.
     */
    private void checkAutoDbWorkInstructionStatus() throws BizViolation {
        getEciAssertionHelper().assertWorkInstructionStatus(_testData1.getCarryWiGkey(),
                "COMPLETE"
        );
        getEciAssertionHelper().assertWorkInstructionStatus(_testData2.getCarryWiGkey(),
                "COMPLETE"
        );
    }

    /**
     * Rebuilds both units' data in one session. The second data set is reset with false, unlike
     * the first, and then the yard layout is loaded.
     */
    private void resetTestData() throws BizViolation {
        startHibernateWithEciUser();
        _testData1.reset();
        _testData2.reset(false);
        ControlTestUtils.layoutYard();
        // Twinning the two carry work instructions is what makes this a twin job; the dispatch
        // orders 1 and 2 then set which unit goes first.
        ControlTestUtils.twinUpPlans(_testData1.getCarryWi(), _testData2.getCarryWi());
        // Giving unit 1 the lower dispatch order matches the event handling, which treats unit 1's
        // load as the unladen one and unit 2's as the laden one.
        _testData1.getCarryWi().updateWiItvDispatchOrder(1L);
        _testData2.getCarryWi().updateWiItvDispatchOrder(2L);
        endHibernate();
    }

    /**
     * getCheckListItemValues
     *
     * @return All items in the ordered check list (declared enum order)
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Returns the constants in declaration order, which is the order the checklist is reported
        // and asserted in.
        return CheckListItem.values();
    }

    /**
     * Items appear in the expected order of the scenario. The AGV load for unit 1 precedes fetch
     * 1, and the second load precedes fetch 2. PUT_JOB_2_COMPLETED_ACK is last and is one of the
     * two items performTestScenario waits for.
     */
    private enum CheckListItem implements ICheckListItem {
        UNLADEN_AGV_LOAD_JOB_DISPATCHED,
        UNLADEN_AGV_LOAD_JOB_INITIALIZED,
        UNLADEN_AGV_LOAD_JOB_SENT,
        UNLADEN_AGV_LOAD_JOB_ACCEPTED,
        UNLADEN_AGV_LOAD_JOB_ARRIVED,
        UNLADEN_AGV_LOAD_JOB_COMPLETED,
        FETCH_JOB_1_DISPATCHED,
        FETCH_JOB_1_INITIALIZED,
        FETCH_JOB_1_SENT,
        FETCH_JOB_1_ACCEPTED,
        FETCH_JOB_1_LIFTED,
        FETCH_JOB_1_COMPLETED,
        LADEN_AGV_LOAD_2_JOB_DISPATCHED,
        LADEN_AGV_LOAD_2_JOB_INITIALIZED,
        LADEN_AGV_LOAD_2_JOB_SENT,
        LADEN_AGV_LOAD_2_JOB_ACCEPTED,
        LADEN_AGV_LOAD_2_JOB_ARRIVED,
        LADEN_AGV_LOAD_2_JOB_COMPLETED,
        FETCH_JOB_2_DISPATCHED,
        FETCH_JOB_2_INITIALIZED,
        FETCH_JOB_2_SENT,
        FETCH_JOB_2_ACCEPTED,
        FETCH_JOB_2_LIFTED,
        FETCH_JOB_2_COMPLETED,
        LADEN_AGV_UNLOAD_1_JOB_DISPATCHED,
        LADEN_AGV_UNLOAD_1_JOB_INITIALIZED,
        LADEN_AGV_UNLOAD_1_JOB_SENT,
        LADEN_AGV_UNLOAD_1_JOB_ACCEPTED,
        LADEN_AGV_UNLOAD_1_JOB_ARRIVED,
        LADEN_AGV_UNLOAD_1_JOB_COMPLETED,
        PUT_JOB_1_DISPATCHED,
        PUT_JOB_1_INITIALIZED,
        PUT_JOB_1_SENT,
        PUT_JOB_1_ACCEPTED,
        PUT_JOB_1_LIFTED,
        PUT_JOB_1_COMPLETED,
        LADEN_AGV_UNLOAD_2_JOB_DISPATCHED,
        LADEN_AGV_UNLOAD_2_JOB_INITIALIZED,
        LADEN_AGV_UNLOAD_2_JOB_SENT,
        LADEN_AGV_UNLOAD_2_JOB_ACCEPTED,
        LADEN_AGV_UNLOAD_2_JOB_ARRIVED,
        LADEN_AGV_UNLOAD_2_JOB_COMPLETED,
        PUT_JOB_2_DISPATCHED,
        PUT_JOB_2_INITIALIZED,
        PUT_JOB_2_SENT,
        PUT_JOB_2_ACCEPTED,
        PUT_JOB_2_LIFTED,
        PUT_JOB_2_COMPLETED,
        PUT_JOB_2_COMPLETED_ACK,
    }

    /**
     * evaluateEventChecklist
     *
     * @param inMessage to evaluate and handle
     * @throws BizViolation
     */
    @Override
    protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
        // Every payload is cast to BaseBusEvent; a payload of any other type makes the cast throw
        // ClassCastException.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        // Built on every event, but LOGGER is set to INFO in the static block, so this debug line
        // is not written unless that level changes.
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // Later blocks check this for null and skip their work-instruction handling when the event
        // is not for a work instruction.
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

        // The null guard avoids calling equals on a missing gkey. The first event whose
        // work-assignment CHE is unit 1's fetch CHE supplies the fetch assignment's gkey. Any
        // later event carrying that CHE value fails the test, so the CHE may appear in exactly one
        // such event.
        if (_testData1.getFetchCheGkey() != null && _testData1.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_fetchAsc1WaGkey.equals(-1L)) {
                _fetchAsc1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.FETCH_JOB_1_DISPATCHED, _testData1.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData1.getFetchCheName());
            }
        }

        // Same rule as above, for unit 2's fetch CHE.
        if (_testData2.getFetchCheGkey() != null && _testData2.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_fetchAsc2WaGkey.equals(-1L)) {
                _fetchAsc2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.FETCH_JOB_2_DISPATCHED, _testData2.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData2.getFetchCheName());
            }
        }

        // Same rule for unit 1's put CHE. Its assignment gkey is recorded only once, on the first
        // matching event.
        if (_testData1.getPutCheGkey() != null && _testData1.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_putAsc1WaGkey.equals(-1L)) {
                _putAsc1WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.PUT_JOB_1_DISPATCHED, _testData1.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData1.getPutCheName());
            }
        }

        // Same rule for unit 2's put CHE. Its assignment gkey later gates the final
        // acknowledgement item.
        if (_testData2.getPutCheGkey() != null && _testData2.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
            if (_putAsc2WaGkey.equals(-1L)) {
                _putAsc2WaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
                markCheckListItem(CheckListItem.PUT_JOB_2_DISPATCHED, _testData2.getUnitId());
            } else {
                fail("unexpected WA created for " + _testData2.getPutCheName());
            }
        }

        // A work instruction reaching CARRY_UNDERWAY under one of the recorded ASC assignments
        // means that crane has lifted the unit. Its gkey is stored for the later hydrate calls.
        // The four tests are independent, so one event can match more than one.
        if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            if (_fetchAsc1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchAsc1WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.FETCH_JOB_1_LIFTED, _testData1.getUnitId());
            }
            if (_fetchAsc2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _fetchAsc2WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.FETCH_JOB_2_LIFTED, _testData2.getUnitId());
            }
            if (_putAsc1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putAsc1WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.PUT_JOB_1_LIFTED, _testData1.getUnitId());
            }
            if (_putAsc2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
                _putAsc2WiGkey = wiVao.getEntityPrimaryKey();
                markCheckListItem(CheckListItem.PUT_JOB_2_LIFTED, _testData2.getUnitId());
            }

        }
        // The ITV-dispatch flag is cast to boolean. A null flag would throw NullPointerException
        // on unboxing, so every work-instruction event must carry it.
        if (wiVao != null && (boolean) wiVao.getFieldValue(MovesField.WI_EC_STATE_ITV_DISPATCH)) {
            if (_testData1.getUnitId().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                // The first PLANNED dispatch for unit 1 is its unladen load. The -1L check stops a
                // repeated PLANNED event from replacing the stored gkey.
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && _unladenAgvLoad1WaGkey.equals(-1L)) {
                    _unladenAgvLoad1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED, _testData1.getUnitId());
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        !_unladenAgvLoad1WaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT))) {
                    if (_ladenAgvUnload1WaGkey.equals(-1L)) {
                        _ladenAgvUnload1WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                        markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_1_JOB_DISPATCHED, _testData1.getUnitId());
                    }
                }
            }
            // Same two-stage capture for unit 2. Its PLANNED dispatch is the laden load, because
            // the AGV already carries unit 1.
            if (_testData2.getUnitId().equals(wiVao.getFieldValue(UnitField.WI_UNIT_ID))) {
                if (WiMoveStageEnum.PLANNED.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && _ladenAgvLoad2WaGkey.equals(-1L)) {
                    _ladenAgvLoad2WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                    markCheckListItem(CheckListItem.LADEN_AGV_LOAD_2_JOB_DISPATCHED, _testData2.getUnitId());
                } else if (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
                        !_ladenAgvLoad2WaGkey.equals(wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT))) {
                    if (_ladenAgvUnload2WaGkey.equals(-1L)) {
                        _ladenAgvUnload2WaGkey = (Serializable) wiVao.getFieldValue(MovesField.WI_ITV_WORK_ASSIGNMENT);
                        markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_2_JOB_DISPATCHED, _testData2.getUnitId());
                    }
                }
            }
        }

        // Arrival events are not filtered by CHE, so the stored gkeys decide the unit. A collect
        // arrival after load 1 is stored but before load 2 marks unit 1. Once load 2 is stored,
        // every later collect arrival marks unit 2. Drop arrivals follow the same rule with the
        // unload gkeys.
        if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)) &&
                !_unladenAgvLoad1WaGkey.equals(-1L) && _ladenAgvLoad2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED, _testData1.getUnitId());
        } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)) &&
                !_ladenAgvLoad2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.LADEN_AGV_LOAD_2_JOB_ARRIVED, _testData2.getUnitId());
        } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)) &&
                !_ladenAgvUnload1WaGkey.equals(-1L) && _ladenAgvUnload2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_1_JOB_ARRIVED, _testData1.getUnitId());
        } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)) &&
                !_ladenAgvUnload2WaGkey.equals(-1L)) {
            markCheckListItem(CheckListItem.LADEN_AGV_UNLOAD_2_JOB_ARRIVED, _testData2.getUnitId());
        }

        // Events whose primary key equals a stored assignment gkey are passed to the base helper
        // with that job's four status items. The helper is given the event, so it can pick which
        // item to mark.
        if (_fetchAsc1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(),
                    CheckListItem.FETCH_JOB_1_INITIALIZED,
                    CheckListItem.FETCH_JOB_1_SENT,
                    CheckListItem.FETCH_JOB_1_ACCEPTED,
                    CheckListItem.FETCH_JOB_1_COMPLETED);
        }
        if (_fetchAsc2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(),
                    CheckListItem.FETCH_JOB_2_INITIALIZED,
                    CheckListItem.FETCH_JOB_2_SENT,
                    CheckListItem.FETCH_JOB_2_ACCEPTED,
                    CheckListItem.FETCH_JOB_2_COMPLETED);
        }

        if (_unladenAgvLoad1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(),
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
                    CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
        }

        if (_ladenAgvLoad2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(),
                    CheckListItem.LADEN_AGV_LOAD_2_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_LOAD_2_JOB_SENT,
                    CheckListItem.LADEN_AGV_LOAD_2_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_LOAD_2_JOB_COMPLETED);
        }

        if (_ladenAgvUnload1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(),
                    CheckListItem.LADEN_AGV_UNLOAD_1_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_UNLOAD_1_JOB_SENT,
                    CheckListItem.LADEN_AGV_UNLOAD_1_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_UNLOAD_1_JOB_COMPLETED);
        }

        if (_ladenAgvUnload2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(),
                    CheckListItem.LADEN_AGV_UNLOAD_2_JOB_INITIALIZED,
                    CheckListItem.LADEN_AGV_UNLOAD_2_JOB_SENT,
                    CheckListItem.LADEN_AGV_UNLOAD_2_JOB_ACCEPTED,
                    CheckListItem.LADEN_AGV_UNLOAD_2_JOB_COMPLETED);
        }

        if (_putAsc1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData1.getUnitId(),
                    CheckListItem.PUT_JOB_1_INITIALIZED,
                    CheckListItem.PUT_JOB_1_SENT,
                    CheckListItem.PUT_JOB_1_ACCEPTED,
                    CheckListItem.PUT_JOB_1_COMPLETED);
        }

        // Put 2 is the last job in the checklist. Its branch also handles the acknowledgement that
        // performTestScenario waits for.
        if (_putAsc2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
            markCheckListWaStatusChange(inEvent, _testData2.getUnitId(),
                    CheckListItem.PUT_JOB_2_INITIALIZED,
                    CheckListItem.PUT_JOB_2_SENT,
                    CheckListItem.PUT_JOB_2_ACCEPTED,
                    CheckListItem.PUT_JOB_2_COMPLETED);
            // The acknowledgement item is marked only for an ECS-update-acknowledged event whose
            // wrapped bus event type is an ASC order completion. Because this check is nested, it
            // applies only to events for put 2's assignment.
            if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                    && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
                markCheckListItem(CheckListItem.PUT_JOB_2_COMPLETED_ACK, _testData2.getUnitId());
            }
        }
    }

    /**
     * Declared above the static block so that it is initialized before the block sets its level.
     */
    private static final Logger LOGGER = Logger.getLogger(BasicInterBlockTwinJobExecutionSaTestSuite.class);

    /**
     * Limit in seconds for each wait in performTestScenario.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

    /**
     * -1L marks an assignment not yet seen. The event handler tests equals(-1L) both to record
     * each gkey once and to tell the scenario's phases apart.
     */
    private Serializable _fetchAsc1WaGkey = -1L;
    private Serializable _fetchAsc2WaGkey = -1L;
    private Serializable _unladenAgvLoad1WaGkey = -1L;
    private Serializable _ladenAgvLoad2WaGkey = -1L;
    private Serializable _ladenAgvUnload1WaGkey = -1L;
    private Serializable _ladenAgvUnload2WaGkey = -1L;
    private Serializable _putAsc1WaGkey = -1L;
    private Serializable _putAsc2WaGkey = -1L;

    /**
     * Null until the matching lift event arrives, because these gkeys are filled only in the
     * CARRY_UNDERWAY block of evaluateEventChecklist.
     */
    private Serializable _fetchAsc1WiGkey;
    private Serializable _fetchAsc2WiGkey;
    private Serializable _putAsc1WiGkey;
    private Serializable _putAsc2WiGkey;


    /**
     * The two data sets describe unit 1 and unit 2; every check and event branch takes its CHEs,
     * unit ids and positions from them.
     */
    private final BasicInterBlockJobTestData _testData1 = BasicInterBlockJobTestData.getTestData();
    private final BasicInterBlockJobAltTestData _testData2 = BasicInterBlockJobAltTestData.getTestData();

    /**
     * Door direction expected on all four AGV orders in checkAutoDbAgvOrders.
     */
    private static final String DOOR_DIRECTION_HIGHROW = "HIGHROW";

    static {
        // Sets the level to INFO, which suppresses the per-event debug line in
        // evaluateEventChecklist.
        LOGGER.setLevel(Level.INFO);
    }
}
