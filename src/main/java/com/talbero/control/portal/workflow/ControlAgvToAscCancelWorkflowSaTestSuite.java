/*
 * Tests how cancel events affect a two-leg container move for one carry work assignment: a receive
 * leg (AgvReceiveFromAsc), then a deliver leg (AgvDeliverToAsc). Each test rebuilds its data
 * through setupLongShuffleData, launches a workflow from a handler input map keyed by the carry
 * work assignment gkey, and publishes bus events one at a time. After each event it asserts the
 * work assignment status, work instruction move stage and CHE job step state together. The
 * inherited _data field holds the assignment that both legs share, so the deliver leg continues
 * from where the receive leg stopped. In these tests ECI_CHE_HARD_RESET and
 * ECI_AGV_ORDER_CANCEL_ACCEPTED end a workflow as REJECTED, while ECI_CHE_RESET only marks
 * PENDING_REJECTION and the workflow keeps running.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * ControlAgvToAscCancelWorkflowSaTestSuite
 *
 *   A group of unit tests (SA = single agent) that test the cancel handling of the AGV/ASC workflows.
 */
public class ControlAgvToAscCancelWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAgvToAscCancelWorkflowSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * The level is set on the class's shared log4j logger, so DEBUG output stays enabled for any
     * later use of that logger name in the same JVM.
     */
    protected void setUp() throws Exception {
        super.setUp();
        // set initial level
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Sends a hard reset in the receive leg after the order is accepted and checks that the
     * workflow ends at once with the assignment REJECTED.
     */
    public void testAgvReceiveFromAscHardCancelEndsWorkflow() throws Exception {


        LOGGER.debug("AgvReceiveFromAsc started");

        // create data for ASC cancel
        setupLongShuffleData();

        // get work assignment
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

        // Precondition check, this is a simple ASC to AGV to ASC move
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // launch workflow
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        // Launching the workflow moves the assignment from UNKNOWN to SENDING; move stage and CHE
        // state stay unchanged until bus events arrive.
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // Acceptance is the first event that moves the CHE, here to TOROWTOCOLLECTCNTR, while the
        // move stage stays PLANNED.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);

        // check workflow complete
        assertWorkflowIsComplete();

        // check work assignment rejected
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // Besides the REJECTED status, the hard reset puts the CHE back to IDLE from
        // TOROWTOCOLLECTCNTR, and the move stage never advances past PLANNED.
        LOGGER.debug("AgvReceiveFromAsc completed");


    }

    /**
     * Runs the receive leg to normal completion, then sends a hard reset in the deliver leg after
     * acceptance, so the reset applies to a move that is already carry underway.
     */
    public void testAgvDeliverToAscHardCancelEndsWorkflow() throws Exception {

        LOGGER.debug("AgvReceiveFromAsc started");

        // create data for ASC to ASC move
        setupLongShuffleData();

        // get work assignment
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

        // Precondition check, this is a simple ASC to AGV to ASC move
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // launch workflow
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);


        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // The ASC transfer is completed between arrival and order completion, and the workflow
        // must still be active afterwards; only ECI_AGV_ORDER_COMPLETED ends it.
        completeAscTransferContainerOnAgv();

        // check workflow still active
        assertWorkflowIsActive();

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // Order completion moves the stage to CARRY_UNDERWAY but leaves the CHE at
        // ATROWTOCOLLECTCNTR, which is the starting CHE state the deliver leg expects.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // check workflow complete
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromAsc completed");

        // Between the legs the status reads UNKNOWN again even though the same carry gkey is used,
        // so the deliver launch starts from the same precondition as the receive launch.
        assertLadenItvDispatched();

        // check pre-condition for laden work assignment
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        LOGGER.debug("AgvDeliverToAsc started");

        // launch workflow
        eventMap = handlerInputMap(_data.getCarryWaGkey());

        // The same kind of handler input map now launches the deliver process instead, chosen by
        // the assignment's new state.
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // In the deliver leg acceptance sends the CHE to TOROWTODROPCNTR instead of the collect
        // step.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);

        // check workflow complete
        assertWorkflowIsComplete();

        // check work assignment rejected
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

        LOGGER.debug("AgvDeliverToAsc completed");

    }

    /**
     * Sends a plain reset at every stage of both legs and checks that each one is only recorded as
     * PENDING_REJECTION while the move still completes normally.
     */
    public void testBasicAscToAgvToAscMoveCancelRequestIgnoredWorkflow() throws Exception {

        LOGGER.debug("AgvReceiveFromAsc started");

        // create data for basic ASC to ASC move
        setupLongShuffleData();

        // get work assignment
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

        // Precondition check, this is a simple ASC to AGV to ASC move
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // launch workflow
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // Send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        // A reset while SENDING gives PENDING_REJECTION without ending the workflow.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertWorkflowIsActive();

        // order entered
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        // Order entry overwrites PENDING_REJECTION with SENT, so the earlier cancel leaves no mark
        // on the status.
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // Send Cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertWorkflowIsActive();

        // order accepted
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // Acceptance likewise replaces PENDING_REJECTION with ACCEPTED.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        // send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET,  eventMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        assertWorkflowIsActive();

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // Unlike order entry and acceptance, arrival at destination keeps PENDING_REJECTION and
        // only advances the CHE to ATROWTOCOLLECTCNTR.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        // A second reset while already PENDING_REJECTION leaves all three states as they were.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // complete operation
        completeAscTransferContainerOnAgv();

        // check workflow still active
        assertWorkflowIsActive();

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // Order completion replaces PENDING_REJECTION with COMPLETED, so the ignored cancels do
        // not block the hand-over to the deliver leg.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // check workflow complete
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromAsc completed");

        assertLadenItvDispatched();

        // check pre-condition for laden work assignment
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        LOGGER.debug("AgvDeliverToAsc started");

        // launch workflow
        eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        // Cancel handling in the deliver leg follows the same sequence as in the receive leg, with
        // the move stage held at CARRY_UNDERWAY throughout.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertWorkflowIsActive();

        // order entered
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertWorkflowIsActive();


        // order accepted
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

        // send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertWorkflowIsActive();

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // As in the receive leg, arrival keeps PENDING_REJECTION while the CHE moves from
        // TOROWTODROPCNTR to ATROWTODROPCNTR.
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

        // send cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

        // check still active
        assertWorkflowIsActive();

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // Finishing the deliver leg gives move stage COMPLETE and returns the CHE to IDLE, whereas
        // finishing the receive leg left the CHE at the collect row.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        // check workflow complete
        assertWorkflowIsComplete();

        LOGGER.debug("AgvDeliverToAsc completed");


    }

    /**
     * Sends one reset after order entry and then a cancel-accepted event from the AGV side, which
     * ends the receive leg as REJECTED before the deliver leg is ever launched.
     */
    public void testBasicAscToAgvToAscMoveCancelRequestAcceptedAndEndsWorkflow() throws Exception {

        LOGGER.debug("AgvReceiveFromAsc started");

        // create data for ASC to ASC move
        setupLongShuffleData();

        // get work assignment
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

        // Precondition check, this is a simple ASC to AGV to ASC move
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // launch workflow
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // order entered
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // Send Cancel
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        assertWaWiCheStates(WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // check still active
        assertWorkflowIsActive();

        // order accepted
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // Acceptance overwrites the pending rejection, and because no further reset follows,
        // arrival below leaves the status at ACCEPTED.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        // bus event
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // cancel accepted
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED, eventMap);
        // Cancel acceptance returns the CHE to IDLE from ATROWTOCOLLECTCNTR and leaves the move
        // stage at PLANNED.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // check workflow complete
        assertWorkflowIsComplete();

    }

    /**
     * Builds fresh data for each test in two separate sessions: the first fetches and resets the
     * shared test data, and the second dispatches the carry work instruction. The reset session is
     * closed before dispatch begins, so dispatch starts from the reset data, and reassigning _data
     * here means no test depends on state left by another.
     */
    private void setupLongShuffleData() throws BizViolation{

        startHibernateAtYard1111();
        _data = BasicInterBlockJobTestData.getTestData();
        _data.reset();
        endHibernate();

        // Dispatch the carry work instruction.
        startHibernateAtYard1111();
        // Dispatch has to happen before a test launches a workflow, since the precondition checks
        // expect a PLANNED carry work instruction with an IDLE CHE.
        _data.dispatchCarryWi();
        _data.getMoveTo1stTz();
        endHibernate();

    }

    /**
     * One static logger for the class; setUp raises its level to DEBUG so that the progress
     * messages in each test are written.
     */
    private static final Logger LOGGER = Logger.getLogger(ControlAgvToAscCancelWorkflowSaTestSuite.class);


}
