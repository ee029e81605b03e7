/*
 * Runs the AshReposition workflow for a dispatched drive instruction through order entry and
 * acceptance, then ends it by rejection, hard reset or abort. After each event it checks the
 * work-assignment status, the drive-instruction status and the CHE job step. setUp rebuilds _data
 * and dispatches the drive instruction before every test, so each test starts from UNKNOWN,
 * PLANNED and IDLE. Every state check goes through assertWaDiCheStates, which opens and closes a
 * yard-1111 session around the check.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BasicAshRepositionTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

public class ControlAshRepositionCancelRejectAbortWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAshRepositionCancelRejectAbortWorkflowSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Runs after the base set-up, so each test gets freshly reset data with the drive instruction
     * already dispatched.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        createTestEntities();
    }

    /**
     * Acceptance moves the drive instruction to UNDERWAY and the CHE to REPOSITIONING. A rejection
     * then ends the workflow with the assignment REJECTED, the drive instruction CANCELED and the
     * CHE back at IDLE.
     */
    public void testAshRepositionRejectedEndsWorkflow() {
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY,
                CheJobStepStateEnum.REPOSITIONING);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
        assertWorkflowIsComplete();
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
    }

    /**
     * The hard reset produces exactly the same end states as the rejection test: REJECTED,
     * CANCELED and IDLE.
     */
    public void testAshRepositionHardCancelEndsWorkflow() {
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY,
                CheJobStepStateEnum.REPOSITIONING);
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        assertWorkflowIsComplete();
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
    }

    /**
     * Only the abort ends with the assignment ABORTED; the drive instruction is still CANCELED and
     * the CHE IDLE.
     */
    public void testAshRepositionAbortEndsWorkflow() {
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY,
                CheJobStepStateEnum.REPOSITIONING);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        // now assert that the workflow is complete and the work assignment has been aborted.
        assertWorkflowIsComplete();
        assertWaDiCheStates(WaStatusEnum.ABORTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
    }

    /**
     * Replaces _data with the reposition test data and resets it. The finally block closes the
     * session whether the reset succeeds or throws, and a BizViolation is reported through
     * failOnException.
     */
    private void resetTestData() {
        try {
            startHibernateAtYard1111();
            _data = BasicAshRepositionTestData.getTestData();
            _data.reset();
        } catch (BizViolation inViolation) {
            failOnException("resetTestData", inViolation);
            return;
        } finally {
            endHibernate();
        }
    }

    /**
     * Uses two sessions in turn: resetTestData opens and closes its own, then a second one is
     * opened here for dispatchDi, so the reset has finished before dispatch begins.
     */
    private void createTestEntities() {
        resetTestData();
        try {
            startHibernateAtYard1111();
            _data.dispatchDi();
        } catch (BizViolation bv) {
            failOnException("createTestEntities", bv);
            return;
        } finally {
            endHibernate();
        }
    }

    /**
     * Wraps the test data's own three-way check in a yard-1111 session opened and closed for this
     * one assertion.
     */
    protected void assertWaDiCheStates(WaStatusEnum inExpectedWaStatus,
                                       DriveInstructionStatusEnum inExpectedDriveInstructionState,
                                       CheJobStepStateEnum inExpectedCheJobStepState) {
        startHibernateAtYard1111();
        _data.assertWaDiCheStates(inExpectedWaStatus,
                                  inExpectedDriveInstructionState,
                                  inExpectedCheJobStepState);
        endHibernate();
    }

    /**
     * Reloads the work assignment by its key inside a new session and checks only its status and
     * the CHE job step, without the drive instruction.
     */
    protected void assertWaCheStates(WaStatusEnum inExpectedWaStatus,
                                     CheJobStepStateEnum inExpectedCheJobStepState) {
        startHibernateAtYard1111();
        WorkAssignment wa = WorkAssignment.hydrate(_data.getWaGkey());
        _data.assertWaCheStates(wa, inExpectedWaStatus, inExpectedCheJobStepState);
        endHibernate();
    }

    /**
     * Reposition test data for the current test, replaced on every reset.
     */
    private BasicAshRepositionTestData _data;

}
