package com.talbero.control.portal.workflow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A test suite for AGV to xray workflow with Physical Buffer.
 */
public class ControlAgvToXrayWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAgvToXrayWorkflowSaTestSuite (String inS) {
        super(inS);
    }

    /**
     * Runs two workflows back to back on one carry work assignment: AgvReceiveFromAsc, then
     * AgvDeliverToXray. The state is checked after every event, so reordering events changes which
     * assertions hold.
     */
    public void testAvgToXrayWorkflow() throws Exception{
        LOGGER.debug("AgvReceiveFromAsc started");

        // The test data is reset and dispatched before the first state check, which expects an
        // untouched assignment.
        setupXrayData();

        //------------ Run AGVReceiveWorkflow ----------------//

        //getWaCarryGkey and get parameter map for launching AgvReceiveFromAsc workflow
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // This one map identifies the assignment for every event of the receive workflow.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        //verify workflow created and in expected steps
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //fire Order Entered message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //fire Order Accepted message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        //fire At Destination message.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // Simulate container transfer from ASC to AGV
        completeAscTransferContainerOnAgv();

        // The transfer alone does not end the workflow; only ORDER_COMPLETED below does.
        assertWorkflowIsActive();

        //fire ORDER COMPLETED
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // The WI reaches CARRY_UNDERWAY only on order completion, not on the transfer.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // Receive workflow is complete
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromAsc completed");

        // Verify that the Receive AGV Workflow continued with Dispatching the ITV
        assertLadenItvDispatched();
        // WA status returns to UNKNOWN while the WI stage and CHE step carry over from the receive
        // leg.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


        //------------ Run AGVDeliverToXrayWorkflow ----------------//

        LOGGER.debug("AgvDeliverToXray started");

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        // Rebuilt from the carry WA gkey so the deliver workflow launches for the assignment as it
        // stands after the receive leg.
        eventMap = handlerInputMap(_data.getCarryWaGkey());

        //verify workflow created and in expected steps
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToXray");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //fire Order Entered message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //PBUFFER ENTERED
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        // Buffer events sent before ORDER_ACCEPTED are not awaited by the workflow; the states
        // asserted after acceptance show they are ignored.
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

        //PBUFFER Exited
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

        //fire Order Accepted message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

        // AGV exited origin buffer
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
        // EXITED_ORIGIN must come before the buffer events; only after it does the workflow wait
        // for PBUFFER_ENTERED.
        publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);

        //PBUFFER ENTERED
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        // This awaited entry moves the CHE step to ATPARALLELBUFFER.
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

        //PBUFFER Exited
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

        // Leaving the buffer does not change the states; the CHE step stays ATPARALLELBUFFER until
        // AT_DESTINATION.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

        //PBUFFER ENTERED
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        // A second buffer pass after the awaited pair is not waited for and leaves the states as
        // they are.
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);

        //PBUFFER Exited
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);


        //fire At Destination message.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // The WI reaches COMPLETE on AT_DESTINATION, before the order is completed.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTODROPCNTR);

        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // On order completion the CHE step returns to ATROWTOCOLLECTCNTR.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        assertWorkflowIsComplete();

        // Reading the next work instruction needs an open session.
        startHibernateAtYard1111();
        WorkInstruction wiFromXray = _data.getCarryWi().getNextWorkInstruction();
        // The work instruction that follows the xray move must target the bin named EQPC.
        assertTrue(wiFromXray.getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
        endHibernate();


        LOGGER.debug("AgvDeliverToXray completed");
    }

    /**
     * The xray container is also planned for vessel load. In this case the deliver leg gets no
     * buffer or EXITED_ORIGIN events, and AT_DESTINATION follows acceptance directly.
     */
    public void testAvgToXrayFollowedByVesselLoadWorkflow() throws Exception{
        // The whole chain of work is the same as testAvgToXrayWorkflow, except we have an Xray Planned Task following a VesselLoad Planned Task
        LOGGER.debug("AgvReceiveFromAsc started");

        startHibernateAtYard1111();
        // The load data is reset first because the plan below uses its carrier visit, destination
        // and put CHE.
        BasicVesselLoadJobTestData loadData = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        loadData.reset();
        endHibernate();

        // Plan the xray container for vessel load
        startHibernateAtYard1111();
        // The xray data is reset in the same session as the planning, so the plan applies to the
        // freshly reset unit.
        _data = BasicXrayJobTestData.getTestData();
        _data.reset();

        // The point of work comes from the load job's put CHE in the current thread yard.
        PointOfWork pow = PointOfWork.findPointOfWorkByQCCheId(loadData.getPutChe().getCheId(), ContextHelper.getThreadYard());

        // The unit is planned for load before the carry WI is dispatched.
        ControlTestUtils.planUnitLoad(
            _data.getUyv(),
            loadData.getCvId(),
            loadData.getDestination(),
            pow);
        endHibernate();

        startHibernateAtYard1111();

        // Get wi
        _data.dispatchCarryWi();
        endHibernate();

        // Retrieve container from stack
        startHibernateAtYard1111();
        _data.getMoveTo1stTz();
        endHibernate();


        // getWaCarryGkey and get parameter map for launching AgvReceiveFromAsc workflow
        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        //verify workflow created and in expected steps
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //fire Order Entered message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        //fire Order Accepted message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

        //fire At Destination message.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // Simulate container transfer from ASC to AGV
        completeAscTransferContainerOnAgv();

        assertWorkflowIsActive();

        //fire ORDER COMPLETED
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // Receive workflow is complete
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromAsc completed");

        // Verify that the Receive AGV Workflow continued with Dispatching the ITV
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        LOGGER.debug("AgvDeliverToXray started");

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        eventMap = handlerInputMap(_data.getCarryWaGkey());

        //verify workflow created and in expected steps
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToXray");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //fire Order Entered message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        //fire Order Accepted message
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // Without the buffer and origin events, acceptance leads straight to AT_DESTINATION.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

        //fire At Destination message.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTODROPCNTR);

        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        assertWorkflowIsComplete();

        startHibernateAtYard1111();
        WorkInstruction wiFromXray = _data.getCarryWi().getNextWorkInstruction();
        assertTrue(wiFromXray.getWiToPosition().getPosBin().getAbnName().equals("EQPC"));
        endHibernate();


        LOGGER.debug("AgvDeliverToXray completed");
    }

    /**
     * Assigns _data for the test. The reset runs in one session; dispatching and moving to the
     * first transfer zone share a second.
     */
    private void setupXrayData() throws BizViolation {
        //create and dispatch work instruction
        startHibernateAtYard1111();
        _data = BasicXrayJobTestData.getTestData();
        _data.reset();
        endHibernate();

        // Get wi
        startHibernateAtYard1111();
        _data.dispatchCarryWi();

        // Retrieve container from stack
        _data.getMoveTo1stTz();
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(ControlAgvToXrayWorkflowSaTestSuite.class);


}
