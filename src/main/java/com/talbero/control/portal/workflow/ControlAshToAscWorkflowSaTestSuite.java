/*
 * Runs one carry job through two AGV workflows back to back, AshReceiveFromAsc and then
 * AshDeliverToAsc, by publishing simulated ECI bus events. After each event the test checks the
 * work assignment status, the work instruction move stage and the CHE job step state. Setup
 * happens in three separate yard-1111 sessions: reset the interblock test data and set the
 * queue-next-order setting, place the carry CHE, then dispatch and move. The field _data is not
 * declared here, and it carries the test data from the sessions into every assertion. The events
 * must keep this order because each assertion expects the state left by the event before it.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.ControlConfig;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test AshReceiveFromAsc and AshDeliverToAsc workflows
 */
public class ControlAshToAscWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    private static final Logger LOGGER = Logger.getLogger(ControlAshToAscWorkflowSaTestSuite.class);

    private static final String ORDER_PROGRESS  = "Order progress...";

    public ControlAshToAscWorkflowSaTestSuite(String inS) {
        super(inS);
        // The mock ECI adapter id and type are set in the constructor, so they are in place before
        // the test method runs.
        setMockEciAdapterId("tls1");
        setMockEciAdapterType("tls");
        // The logger is forced to DEBUG, so the progress lines logged during the test are always
        // written out.
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testInterblockEndToEnd() throws java.lang.Exception {
        // Reset the local test data for simplified test comparisons.
        sessionForYard1111().invokeRunnable(() -> {
            _data = TlsInterblockJobTestData.getTestData();
            _data.reset();

            // This setting is turned on in the same session as the reset, before any dispatch, so
            // it applies from the first work assignment of the run.
            setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true);

        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // Place the carry CHE at the origin transfer zone.
            String originTzName = _data.getOriginTzPosition();
            // Builds a yard position at the origin transfer zone with BASIC20 length and stores it
            // as the CHE's last known position, so the dispatch that follows starts from there.
            LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);
            _data.getCarryChe().setCheLastKnownLocPos(originPos);
        }).throwIfError();

        sessionForYard1111().invokeRunnable(() -> {
            // Dispatch and the move to the first transfer zone share one session, so both act on
            // the same carry work instruction.
            _data.dispatchCarryWi();
            _data.performMoveTo1stTz();
        }).throwIfError();
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());

        // This is the baseline before the workflow reacts: status UNKNOWN, stage PLANNED, CHE
        // IDLE.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // This map is keyed by the carry assignment gkey and is reused for every receive-leg
        // event, so each event reaches the same assignment.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReceiveFromAsc");

        // Workflow sends order then waits in the start state.
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // ECI publishes ECI_AGV_ORDER_ENTERED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // ECI publishes ECI_AGV_ORDER_ACCEPTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // ACCEPTED is the first point where the CHE leaves IDLE, and it heads to the row to
        // collect.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        // ECI publishes ECI_AGV_ORDER_PROGRESS_UPDATED.
        Date updatedEta = new Date();
        // Progress updates use a separate map that carries the new ETA, and no state check follows
        // them.
        Map<MetafieldId, Serializable> eventMapWithEta = handlerInputMapWithEtaUpdate(_data.getCarryWaGkey(), updatedEta);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, eventMapWithEta);

        // ECI publishes ECI_AGV_AT_DESTINATION.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // At destination, the work instruction becomes CARRY_UNDERWAY while the assignment waits
        // in PENDING_COMPLETION, so the workflow must still be active.
        assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertWorkflowIsActive();

        // ECI publishes ECI_AGV_ORDER_COMPLETED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertWorkflowIsComplete();
        LOGGER.debug("AshReceiveFromAsc completed");
        // Once the receive leg completes, a laden dispatch is expected. The status is back to
        // UNKNOWN, while the stage and CHE step carry over.
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        LOGGER.debug("AshDeliverToAsc started");
        // The map is rebuilt from getCarryWaGkey so that the delivery events target the assignment
        // that is current now, not the receive-leg one.
        eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToAsc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // ECI publishes ECI_AGV_ORDER_ENTERED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // ECI publishes ECI_AGV_ORDER_ACCEPTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

        // ECI publishes ECI_AGV_ORDER_PROGRESS_UPDATED.
        updatedEta = new Date();
        eventMapWithEta = handlerInputMapWithEtaUpdate(_data.getCarryWaGkey(), updatedEta);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_PROGRESS_UPDATED, eventMapWithEta);

        // ECI publishes ECI_AGV_AT_DESTINATION.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // On arrival for delivery, the work instruction reaches CARRY_COMPLETE and the CHE returns
        // to IDLE, even before the completion event.
        assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
        assertWorkflowIsActive();

        // ECI publishes ECI_AGV_ORDER_COMPLETED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
        LOGGER.debug("AshDeliverToAsc completed");
    }

}
