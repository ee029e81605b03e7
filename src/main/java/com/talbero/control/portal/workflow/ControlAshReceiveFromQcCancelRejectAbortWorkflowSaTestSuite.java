/*
 * Drives the AshReceiveFromQc workflow for a vessel-discharge carry work instruction through its
 * order handshake, then ends it with a hard reset, a rejection or an abort. After each event it
 * checks the work-assignment status, the move stage and the CHE job step. Each test rebuilds _data
 * through setupVslDschData and builds one event map from the carry work-assignment key, then
 * publishes every event with that same map. Three tests share the launch/entered/accepted sequence
 * through assertWorkflowsUntilOrderAccept. The CARRY_READY test repeats that sequence inline
 * because the helper expects the PLANNED move stage.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.data.tls.TlsVesselDischargeJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public class ControlAshReceiveFromQcCancelRejectAbortWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAshReceiveFromQcCancelRejectAbortWorkflowSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * A hard reset after acceptance ends the workflow with the assignment REJECTED rather than
     * with a separate cancel status. The move stage stays at PLANNED, the instruction stays
     * unsuspended and the CHE returns to IDLE.
     */
    public void testAshReceiveFromQcHardCancelEndsWorkflow() throws Exception {
        setupVslDschData();
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        eventMap = assertWorkflowsUntilOrderAccept(eventMap);

        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        assertWorkflowIsComplete();
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE,
                CheJobStepStateEnum.IDLE);

        LOGGER.debug("AshReceiveFromQc hard cancel completed");
    }
    /**
     * Gives the same hard-reset outcome as above, but with the move stage already at CARRY_READY;
     * the workflow still launches and leaves that stage untouched when it ends.
     */
    public void testAshReceiveCarryReadyMoveHardCancel() throws Exception {
        setupVslDschData();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // Move the carry WI to CARRY_READY before the workflow is launched
        sessionForYard1111().invokeRunnable(() -> _data.getCarryWi().updateWiMoveStage(WiMoveStageEnum.CARRY_READY))
                .throwIfError();
        // The map is built after the committed stage update, so every check from here on expects
        // CARRY_READY; throwIfError above stops the test if that update failed.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        LOGGER.debug("AshReceiveFromQc started");
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReceiveFromQc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        assertWorkflowIsComplete();
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_READY, WiSuspendStateEnum.NONE,
                CheJobStepStateEnum.IDLE);
        LOGGER.debug("AshReceiveFromQc hard cancel completed");
    }

    /**
     * A rejection after acceptance also yields REJECTED, like the hard reset, with the move stage
     * left at PLANNED; this check leaves out the suspend state.
     */
    public void testAshReceiveFromQcRejectEndsWorkflow() throws Exception {
        setupVslDschData();
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        eventMap = assertWorkflowsUntilOrderAccept(eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
        assertWorkflowIsComplete();
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        LOGGER.debug("AshReceiveFromQc reject event completed");
    }
    /**
     * An abort after acceptance is the only ending here that leaves the assignment ABORTED rather
     * than REJECTED.
     */
    public void testAshReceiveFromQcAbortEndsWorkflow() throws Exception {
        LOGGER.debug("AshReceiveFromQc started");

        setupVslDschData();
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        eventMap = assertWorkflowsUntilOrderAccept(eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        assertWorkflowIsComplete();
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        LOGGER.debug("AshReceiveFromQc abort completed");
    }

    /**
     * Loads, resets and dispatches the carry instruction inside one yard-1111 session, then closes
     * it; a BizViolation from any step propagates to the calling test.
     */
    private void setupVslDschData() throws BizViolation {
        startHibernateAtYard1111();
        _data = TlsVesselDischargeJobTestData.getTestData();
        _data.reset();
        _data.dispatchCarryWi();
        endHibernate();
    }

    /**
     * The WA status goes SENDING, then SENT, then ACCEPTED while the move stage holds at PLANNED;
     * the CHE leaves IDLE for TOSHIPTOCOLLECTCNTR only on acceptance. Returns the map it received
     * unchanged, so callers' reassignment is harmless.
     */
    private Map<MetafieldId, Serializable> assertWorkflowsUntilOrderAccept(Map<MetafieldId, Serializable> inEventMap) {
        LOGGER.debug("AshReceiveFromQc started");
        assertWorkflowLaunched(inEventMap, "com.talbero.control.business.bpmn.AshReceiveFromQc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, inEventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, inEventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        return inEventMap;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlAshReceiveFromQcCancelRejectAbortWorkflowSaTestSuite.class);
}
