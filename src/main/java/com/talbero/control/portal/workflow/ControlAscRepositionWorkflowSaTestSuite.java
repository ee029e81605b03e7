package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.atoms.DriveInstructionTypeEnum;
import com.talbero.control.data.BaseRepositionTestData;
import com.talbero.control.data.BasicAscRepositionTestData;
import com.talbero.framework.metafields.MetafieldId;

import java.io.Serializable;
import java.util.Map;

/**
 * Tests the AscReposition workflow. Each test launches it, enters and accepts the order, then ends
 * it by one path and checks the WA, drive instruction and CHE states.
 */
public class ControlAscRepositionWorkflowSaTestSuite  extends BaseRepositionWorkflowTestCase {

    public ControlAscRepositionWorkflowSaTestSuite (String inS) {
        super(inS);
    }

    public void testAscRepositionWorkflow() throws Exception {
        //set up test data
        createTestEntities(DriveInstructionTypeEnum.REPOSITION);
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //get parameter map for launching AscReposition workflow
        Serializable waGkey = _data.getWaGkey();
        // The gkey is kept because the progress event below builds its own field map from it.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        //verify the AscReposition workflow was launched and is in the expected state at each step of the workflow
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AscReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);  //fire ECI_ASC_ORDER_ENTERED event
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);  //fire ECI_ASC_ORDER_ACCEPTED event
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);
        // No progress has been reported yet, so the raw status must be null.
        assertCarryWaProgress(null);

        String orderProgress = "REPOSITIONING";
        // The progress event carries the text in its own map; afterwards the raw status must equal
        // that exact string.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(waGkey, orderProgress));
        assertCarryWaProgress(orderProgress);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap); //fire ECI_ASC_ORDER_COMPLETED event
        // Completion returns the CHE to IDLE and marks the drive instruction COMPLETE.
        assertWaDiCheStates(WaStatusEnum.COMPLETED, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    public void testAscRepositionCancelAcceptedWorkflow() {
        //set up test data
        createTestEntities(DriveInstructionTypeEnum.REPOSITION);
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //get parameter map for launching AscReposition workflow
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        //verify the AscReposition workflow was launched and is in the expected state at each step of the workflow
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AscReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);  //fire ECI_ASC_ORDER_ENTERED event
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);  //fire ECI_ASC_ORDER_ACCEPTED event
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        // A plain reset only moves the WA to PENDING_REJECTION; the drive instruction and CHE stay
        // as they were until the cancel is accepted.
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap); //fire CHE Reset message
        assertWaDiCheStates(WaStatusEnum.PENDING_REJECTION, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        // The cancel acceptance is what finalises the rejection and frees the CHE.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED, eventMap); //fire Order Cancel Accepted message
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    public void testAscRepositionHardCancelWorkflow() {
        //set up test data
        createTestEntities(DriveInstructionTypeEnum.REPOSITION);
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //get parameter map for launching AscReposition workflow
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        //verify the AscReposition workflow was launched and is in the expected state at each step of the workflow
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AscReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);  //fire ECI_ASC_ORDER_ENTERED event
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);  //fire ECI_ASC_ORDER_ACCEPTED event
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        // A hard reset needs no cancel acknowledgement and goes straight to the final rejected
        // states.
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap); //fire CHE Hard Reset message
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    public void testAscRepositionRejectWorkflow() {
        //set up test data
        createTestEntities(DriveInstructionTypeEnum.REPOSITION);
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //get parameter map for launching AscReposition workflow
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        //verify the AscReposition workflow was launched and is in the expected state at each step of the workflow
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AscReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);  //fire ECI_ASC_ORDER_ENTERED event
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);  //fire ECI_ASC_ORDER_ACCEPTED event
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        // A rejection after acceptance ends in the same states as a hard reset.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, eventMap); //fire Order Rejected message
        assertWaDiCheStates(WaStatusEnum.REJECTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    public void testAscRepositionAbortWorkflow() {
        //set up test data
        createTestEntities(DriveInstructionTypeEnum.REPOSITION);
        assertWaDiCheStates(WaStatusEnum.UNKNOWN, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //get parameter map for launching AscReposition workflow
        Serializable waGkey = _data.getWaGkey();
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);

        //verify the AscReposition workflow was launched and is in the expected state at each step of the workflow
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AscReposition");
        assertWaDiCheStates(WaStatusEnum.SENDING, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);  //fire ECI_ASC_ORDER_ENTERED event
        assertWaDiCheStates(WaStatusEnum.SENT, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);  //fire ECI_ASC_ORDER_ACCEPTED event
        assertWaDiCheStates(WaStatusEnum.ACCEPTED, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.REPOSITIONING);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, eventMap); //fire Order Aborted message
        // An abort ends with WA status ABORTED, not REJECTED; the drive instruction and CHE end as
        // in the other cancel paths.
        assertWaDiCheStates(WaStatusEnum.ABORTED, DriveInstructionStatusEnum.CANCELED, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    @Override
    protected BaseRepositionTestData getTestData() {
        return BasicAscRepositionTestData.getTestData();
    }

    @Override
    void assertCarryWaProgress(String inProgress) {
        // Hydrating the work assignment needs an open session, which is closed again after the
        // check.
        startHibernateAtYard1111();
        assertEquals(inProgress, WorkAssignment.hydrate(_data.getWaGkey()).getWorkassignmentRawStatus());
        endHibernate();
    }
}
