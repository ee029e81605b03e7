/*
 * Exercises the AshServicing workflow with the servicing variant of the reposition test data. Each
 * test dispatches a drive instruction and walks the workflow through order entry and acceptance,
 * then ends it by hard reset, rejection or abort. There is no set-up hook; each test calls
 * createTestEntities itself as its first step, so reset and dispatch are part of the test body.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BasicAshRepositionTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

public class ControlAshServicingCancelRejectAbortWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAshServicingCancelRejectAbortWorkflowSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * A hard reset after acceptance gives REJECTED, CANCELED and IDLE, the same end states as a
     * rejection.
     */
    public void testAshServicingHardCancelEndsWorkflow() throws Exception {
        createTestEntities();
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        eventMap = assertWorkflowsUntilOrderAccept(eventMap);

        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        assertWorkflowIsComplete();
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
    }

    public void testAshServicingRejectedEndsWorkflow() {
        createTestEntities();
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        eventMap = assertWorkflowsUntilOrderAccept(eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
        assertWorkflowIsComplete();
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
    }

    /**
     * Abort is the one ending that leaves the assignment ABORTED; the drive instruction is still
     * CANCELED and the CHE IDLE.
     */
    public void testAshServicingAbortEndsWorkflow() {
        createTestEntities();
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        eventMap = assertWorkflowsUntilOrderAccept(eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        // now assert that the workflow is complete and the work assignment has been aborted.
        assertWorkflowIsComplete();
        assertWaDiCheStates(WaStatusEnum.ABORTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);
    }

    /**
     * Checks the launch of AshServicing and its progress to SENT and then ACCEPTED. After
     * acceptance, servicing reports the same UNDERWAY drive instruction and REPOSITIONING CHE step
     * as repositioning. Returns the map it received unchanged.
     */
    private Map<MetafieldId, Serializable> assertWorkflowsUntilOrderAccept(Map<MetafieldId, Serializable> inEventMap) {
        assertWorkflowLaunched(inEventMap, "com.talbero.control.business.bpmn.AshServicing");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, inEventMap);
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, inEventMap);
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY,
                CheJobStepStateEnum.REPOSITIONING);
        return inEventMap;
    }

    /**
     * Loads getServicingTestData rather than the plain reposition data; the finally block closes
     * the session whether or not the reset throws.
     */
    private void resetTestData() {
        try {
            startHibernateAtYard1111();
            _data = BasicAshRepositionTestData.getServicingTestData();
            _data.reset();
        } catch (BizViolation inViolation) {
            failOnException("resetTestData", inViolation);
            return;
        } finally {
            endHibernate();
        }
    }

    /**
     * Resets in one session, then dispatches the drive instruction in a second one opened after
     * the first has closed.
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
     * Each check opens and closes its own yard-1111 session around the test data's assertion.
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
     * Servicing test data for the current test, replaced each time createTestEntities runs.
     */
    private BasicAshRepositionTestData _data;
    private static final Logger LOGGER = Logger.getLogger(ControlAshServicingCancelRejectAbortWorkflowSaTestSuite.class);
}
