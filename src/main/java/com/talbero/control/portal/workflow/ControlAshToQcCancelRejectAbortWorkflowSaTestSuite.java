/*
 * Tests three ways the AshDeliverToQc workflow can end early. Each test first calls
 * completeAshLaden, then drives the same entered and accepted events, then sends one ending event:
 * order rejected, CHE hard reset, or order aborted. completeAshLaden resets vessel-load test data,
 * places the carry CHE at the origin transfer zone and simulates the travel, arrival and ASC load.
 * It then requires a laden dispatch to return an assignment. Each ending event completes the
 * workflow and returns the CHE to IDLE. The status becomes REJECTED for a reject or a hard reset,
 * and ABORTED for an abort.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Test control workflow scenarios for AshDeliverToQc
 */
public class ControlAshToQcCancelRejectAbortWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    private static final Logger LOGGER = Logger.getLogger(ControlAshToQcCancelRejectAbortWorkflowSaTestSuite.class);

    public ControlAshToQcCancelRejectAbortWorkflowSaTestSuite(String inS) {
        super(inS);
        // The mock ECI adapter id and type are set per instance, before any test method uses the
        // event publishing.
        setMockEciAdapterId("tls1");
        setMockEciAdapterType("tls");
        LOGGER.setLevel(Level.DEBUG);
    }

    public void testAshDeliverToQcRejectEndsWorkflow() throws java.lang.Exception {

        // Leaves the carry assignment at UNKNOWN, CARRY_UNDERWAY and ATROWTOCOLLECTCNTR, which is
        // the state the launch below starts from.
        completeAshLaden();

        LOGGER.debug("AshDeliverToQc started");
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToQc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // ECI publishes ECI_AGV_ORDER_ENTERED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // ECI publishes ECI_AGV_ORDER_ACCEPTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // After acceptance, the CHE heads to the ship to drop the container, unlike the ASC
        // delivery path, which goes to a row.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

        //ECI publishes ECI_AGV_ORDER_REJECTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_REJECTED, eventMap);
        assertWorkflowIsComplete();
        // Only this test also checks the suspend state: a rejected delivery leaves the work
        // instruction at SYSTEM_BYPASS.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);

        LOGGER.debug("AshDeliverToQc completed");
    }

    public void testAshDeliverToQcHardCancelEndsWorkflow() throws java.lang.Exception {

        completeAshLaden();

        LOGGER.debug("ASHDeliverToQC started");
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToQc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // ECI publishes ECI_AGV_ORDER_ENTERED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // ECI publishes ECI_AGV_ORDER_ACCEPTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

        // A hard reset of the CHE ends the workflow with the same REJECTED status as an explicit
        // order rejection.
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        assertWorkflowIsComplete();
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

        LOGGER.debug("ASHDeliverToQC completed");
    }

    public void testAbortAshToQcMove() throws BizViolation {

        completeAshLaden();
        LOGGER.debug("AshDeliverToQc started");
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AshDeliverToQc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // ECI publishes ECI_AGV_ORDER_ENTERED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        // ECI publishes ECI_AGV_ORDER_ACCEPTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

        //ECI publishes ECI_AGV_ORDER_ABORTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        // An abort gives ABORTED rather than REJECTED, and the CHE is released to IDLE as in the
        // other ending paths.
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();

        LOGGER.debug("AshDeliverToQc aborted");
    }

    private void completeAshLaden() throws BizViolation {
        startHibernateAtYard1111();
        // The vessel-load data replaces whatever _data held before, so the three tests all work
        // from this data set.
        _data = TlsVesselLoadJobTestData.getTestData();
        _data.reset();
        endHibernate();

        // Each setup step gets its own startHibernateAtYard1111/endHibernate pair, so the CHE
        // position is set in a session separate from the reset.
        startHibernateAtYard1111();
        // Place the carry CHE at the origin transfer zone.
        String originTzName = _data.getOriginTzPosition();
        LocPosition originPos = LocPosition.createYardPosition(ContextHelper.getThreadYard(), originTzName, null, EquipBasicLengthEnum.BASIC20, false);
        _data.getCarryChe().setCheLastKnownLocPos(originPos);
        endHibernate();

        startHibernateAtYard1111();
        // The steps run in order on one assignment: dispatch, travel to the ASC, arrival, then the
        // ASC loads the container onto the AGV. Each call receives receiveWa1.
        WorkAssignment receiveWa1 = _data.dispatchCarryWi();
        AgvTasks agvTasks = new AgvTasks();
        agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());
        _data.arriveAgvAtAscToLoad(receiveWa1);
        _data.completeAscLoadContainerOnAgv(receiveWa1);
        // Attempt another dispatch for the carry Che, confirm that we get the ordered move the wf starts with.
        WorkAssignment newWa = getControlDispatcher().attemptLadenItvDispatch(_data.getCarryChe());
        assertNotNull("No dispatch by CheDispatcher", newWa);
        endHibernate();

        // This check runs after the session closes and confirms the state that every test's launch
        // assertion depends on.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
    }

}
