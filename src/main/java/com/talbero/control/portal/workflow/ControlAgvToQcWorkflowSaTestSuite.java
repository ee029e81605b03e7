/*
 * Drives AGV container workflows end to end as tests. Each test loads vessel load or discharge
 * test data into the shared _data field and launches a named BPMN workflow for the carry work
 * assignment. It then publishes equipment events one at a time and, after each, asserts the work
 * assignment status, the work instruction move stage and the CHE job step state. Every data change
 * runs between startHibernateAtYard1111 and endHibernate, while events are published and states
 * asserted outside those brackets. Two-leg tests finish a receive workflow, check the laden ITV
 * dispatch, rebuild the event map and launch the delivery workflow.
 */
package com.talbero.control.portal.workflow;

import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Every test replaces the inherited _data field through setupVslLoadData or setupVslDschData
 * before asserting any state, so no data carries over between tests through this class.
 */
public class ControlAgvToQcWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {
    /**
     * Logger for progress markers; setUp raises it to DEBUG so the LOGGER.debug lines around each
     * workflow phase are emitted.
     */
    private static final Logger LOGGER = Logger.getLogger(ControlAgvToQcWorkflowSaTestSuite.class);

    /**
     * Passes the given name straight to the base test case constructor.
     */
    public ControlAgvToQcWorkflowSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // Base setup runs first and the logger level is set afterwards, so this class's DEBUG
        // level is the last one applied.
        super.setUp();
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Runs the quay crane side of a discharge up to the point where the container sits identified
     * on the QC platform, and returns the fetch work assignment. The steps must run in this order:
     * dispatch the QC move, lift from vessel to main trolley, set down on the platform, then
     * identify. Requires _data to hold BasicVesselDschOnAgvJobTestData, otherwise the cast throws
     * ClassCastException.
     */
    protected WorkAssignment qcDischAndIdentifyOnPlatform() {
        BasicVesselDschOnAgvJobTestData dschData = (BasicVesselDschOnAgvJobTestData) _data;
        try {
            startHibernateAtYard1111();
            WorkAssignment fetchWa = dschData.dispatchQcMove();
            dschData.moveFromVesselToMainTrolley(fetchWa);
            dschData.moveFromMainTrolleyToQcPlatform(fetchWa);
            dschData.identifyContainer(fetchWa);
            return fetchWa;
        } catch (BizViolation bv) {
            failOnException("qcDischAndIdentifyOnPlatform", bv);
            return null;
        } finally {
            // endHibernate sits in finally so the bracket opened above is closed both on success
            // and after a BizViolation.
            endHibernate();
        }
    }

    /**
     * Finishes the QC leg of a discharge by moving the container from the portal trolley onto the
     * waiting AGV and then completing the QC move. It takes a gkey rather than a WorkAssignment
     * and reloads the assignment with hydrate inside the bracket it opens, instead of reusing an
     * instance loaded in an earlier bracket that has already ended.
     */
    protected void qcMoveDischFromPlatformToAgv(Long inFetchWaGkey) {
        BasicVesselDschOnAgvJobTestData dschData = (BasicVesselDschOnAgvJobTestData) _data;
        try {
            startHibernateAtYard1111();
            final WorkAssignment fetchWa = WorkAssignment.hydrate(inFetchWaGkey);
            dschData.moveFromQcPortalTrolleyToAgv(fetchWa);
            // Completion follows the transfer onto the AGV; the caller's next assertion expects
            // the carry WI at CARRY_UNDERWAY once this returns.
            dschData.completeQcMove(fetchWa);
        } catch (BizViolation bv) {
            failOnException("qcMoveDischFromPlatformToAgv", bv);
        } finally {
            endHibernate();
        }
    }

    /**
     * Load flow in two workflows: AgvReceiveFromAsc picks the container up at an ASC row, then
     * AgvDeliverToQc carries it to the quay crane. Each published event is followed by an
     * assertion on the WA status, WI stage and CHE step.
     */
    public void testBasicAscToAgvToQcMove() throws BizViolation {
        LOGGER.debug("AgvReceiveFromAsc started");
        setupVslLoadData();

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        // Before launch the WA is UNKNOWN and the CHE IDLE; launching moves the WA to SENDING,
        // ORDER_ENTERED moves it to SENT and ORDER_ACCEPTED to ACCEPTED.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // One event map keyed to the carry WA gkey serves every event of this workflow and is
        // rebuilt before the next workflow launches.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        //in order to get it into the wait event
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        // AT_DESTINATION changes only the CHE step, from TOROWTOCOLLECTCNTR to ATROWTOCOLLECTCNTR;
        // the WI stays PLANNED until the ASC transfer.
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // The ASC transfer onto the AGV does not end the workflow; it stays active until
        // ORDER_COMPLETED is published.
        completeAscTransferContainerOnAgv();
        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // On completion the WI has moved to CARRY_UNDERWAY while the CHE keeps its last step
        // state.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertWorkflowIsComplete();
        LOGGER.debug("AgvReceiveFromAsc completed");

        //check itv is dispatched
        assertLadenItvDispatched();
        // After the dispatch check the WA status is expected back at UNKNOWN, while the WI stage
        // and CHE step carry over from the first leg.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);


        //qc portal
        LOGGER.debug("AgvDeliverToQc started");
        // Rebuilt for the carry WA gkey before launching the second workflow.
        eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        // entering qc portal parallel buffer
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        // The workflow is asserted not to be waiting for the buffer events, yet they are published
        // anyway; the following assertions expect the same progression as if they had not been
        // sent.
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // ORDER_ACCEPTED on this leg sets the CHE step to TOSHIPTODROPCNTR.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN);
        publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);

        // Entered parallel buffer of drop cntr
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
        // After EXITED_ORIGIN the workflow now waits for PBUFFER_ENTERED, unlike the unawaited
        // publish earlier in this leg.
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        // Entering the buffer while it is awaited sets the CHE step to ATPARALLELBUFFER; the
        // matching exit leaves it there.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);

        // entered contend, waiting to enter buffer
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        // A second pass through the buffer arrives while the workflow is not waiting for it;
        // neither these events nor the repeated ORDER_ACCEPTED move the CHE step off
        // ATPARALLELBUFFER.
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        // AT_DESTINATION sets the CHE step to ATSHIPTODROPCNTR, ready for the QC lift.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

        handleQcLiftedOffAgv();
        // The QC lifting the container off the AGV moves the WI to PUT_UNDERWAY while the WA stays
        // ACCEPTED and the workflow stays active.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // ORDER_COMPLETED finishes the delivery: WA COMPLETED and CHE back to IDLE, with the WI
        // left at PUT_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.PUT_UNDERWAY, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
    }

    /**
     * Discharge case where the QC has already placed and identified the container on its platform
     * before the AGV is sent. Passing false to setupVslDschData leaves the carry WI undispatched
     * so the QC leg can run first.
     */
    public void testBasicAgvToQcDschAlreadyOnQc() throws BizViolation {
        setupVslDschData(false);
        WorkAssignment fetchWa = qcDischAndIdentifyOnPlatform();
        // Only the gkey is carried forward; the WorkAssignment instance came from a bracket that
        // has already ended.
        Long fetcWaGkey = fetchWa.getWorkassignmentGkey();

        startHibernateAtYard1111();
        // Dispatching the carry WI after the QC leg is expected to give an ITV_RECEIVE assignment
        // and a WI that is not moving to a transfer zone.
        WorkAssignment itvReceiveWa = _data.dispatchCarryWi();
        assertEquals(WaMovePurposeEnum.ITV_RECEIVE, itvReceiveWa.getWorkassignmentMovePurposeEnum());
        assertFalse(_data.getCarryWi().isMovingToTransferZone());
        endHibernate();

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        // With the QC fetch already dispatched, the WI is expected at FETCH_UNDERWAY from the
        // start, where the other tests start at PLANNED.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

        publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        // Here the buffer events follow EXITED_ORIGIN without any waiting checks; the repeated
        // ORDER_ACCEPTED still leaves the CHE step at ATPARALLELBUFFER.
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        //now simulate a fake QC move
        qcMoveDischFromPlatformToAgv(fetcWaGkey);
        // The QC completing its move onto the AGV advances the WI from FETCH_UNDERWAY to
        // CARRY_UNDERWAY without changing the WA status or CHE step.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);

        // The end state matches the receive leg of testBasicQcToAgvToAscMove; this test stops
        // there and launches no delivery workflow.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertWorkflowIsComplete();
        LOGGER.debug("AgvReceiveFromQc completed");
    }

    /**
     * Discharge flow in two workflows: AgvReceiveFromQc takes the container at the quay crane,
     * then AgvDeliverToAsc carries it to an ASC row. The no-argument setup dispatches the carry
     * WI, so the WI starts at PLANNED.
     */
    public void testBasicQcToAgvToAscMove() throws BizViolation {
        LOGGER.debug("AgvReceiveFromQc started");
        setupVslDschData();

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");

        //in order to get it into the wait event
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        // These buffer events are published before ORDER_ACCEPTED while the workflow is not
        // waiting for them; the next assertion still expects TOSHIPTOCOLLECTCNTR.
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

        // get agv into contention at qc portal
        publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        // Only the awaited entry after EXITED_ORIGIN sets ATPARALLELBUFFER, and the exit keeps it.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATPARALLELBUFFER);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATPARALLELBUFFER);

        // entered contend, waiting to enter buffer
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        // The QC unloading onto the AGV moves the WI from PLANNED to CARRY_UNDERWAY; the workflow
        // stays active until ORDER_COMPLETED.
        handleQcUnloadedToAgv();
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromQc completed");

        //check itv is dispatched
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        LOGGER.debug("AgvDeliverToAsc started");
        eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");


        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // On the ASC delivery leg ORDER_ACCEPTED sets TOROWTODROPCNTR and AT_DESTINATION sets
        // ATROWTODROPCNTR.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // Delivering to the ASC takes the WI itself to COMPLETE, unlike the QC deliveries, which
        // leave it at PUT_UNDERWAY or FETCH_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
        LOGGER.debug("AgvDeliverToAsc completed");
    }

    /**
     * Same discharge flow as testBasicQcToAgvToAscMove, but the AGV is driven by a drive
     * instruction dispatched to the QC instead of a dispatched carry WI, so setup skips
     * dispatchCarryWi. The receive leg also asserts the DI status alongside the WA, WI and CHE
     * states.
     */
    public void testQcToAgvByDiToAscMove() throws BizViolation {
        LOGGER.debug("AgvReceiveFromQcByDi started");
        setupVslDschData(false);
        // The cast relies on setupVslDschData having just stored discharge data in _data.
        BasicVesselDschOnAgvJobTestData data = (BasicVesselDschOnAgvJobTestData) _data;

        //now dispatch a DI to the QC
        startHibernateAtYard1111();
        data.dispatchDriveInstructionToQc();
        endHibernate();

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        // Null is passed for the WI stage until the container is on the AGV; the DI status starts
        // at PLANNED.
        assertWaWiDiCheStates(WaStatusEnum.UNKNOWN, null, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");

        assertWaWiDiCheStates(WaStatusEnum.SENDING, null, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiDiCheStates(WaStatusEnum.SENT, null, DriveInstructionStatusEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        // ORDER_ACCEPTED moves the DI from PLANNED to UNDERWAY at the same time the WA becomes
        // ACCEPTED.
        assertWaWiDiCheStates(WaStatusEnum.ACCEPTED, null, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);

        publishEvent(BusEventTypeEnum.ECI_AGV_EXITED_ORIGIN, eventMap);
        assertWaWiDiCheStates(WaStatusEnum.ACCEPTED, null, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.TOSHIPTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWaWiDiCheStates(WaStatusEnum.ACCEPTED, null, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

        // entered parallel buffer
        assertWaWiDiCheStates(WaStatusEnum.ACCEPTED, null, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATPARALLELBUFFER);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED, eventMap);
        assertWfIsNotWaitingForEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED);
        publishEvent(BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED, eventMap);

        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiDiCheStates(WaStatusEnum.ACCEPTED, null, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        handleQcUnloadedToAgv();
        // After the QC unload the WI stage is asserted for the first time in this leg, as
        // CARRY_UNDERWAY.
        assertWaWiDiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, DriveInstructionStatusEnum.UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        // ORDER_COMPLETED completes both the WA and the DI, while the WI and CHE keep the values
        // set by the unload.
        assertWaWiDiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, DriveInstructionStatusEnum.COMPLETE, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromQc completed");

        //check itv is dispatched
        assertLadenItvDispatched();
        // The delivery leg goes back to the three-state assertions and follows the same steps as
        // testBasicQcToAgvToAscMove.
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        LOGGER.debug("AgvDeliverToAsc started");
        eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToAsc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
        LOGGER.debug("AgvDeliverToAsc completed");
    }

    /**
     * Abort case: a full AgvReceiveFromAsc leg, then AgvDeliverToQc is aborted right after
     * acceptance.
     */
    public void testAbortAgvToQcMove() throws BizViolation {
        LOGGER.debug("AgvReceiveFromAsc started");
        setupVslLoadData();

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromAsc");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        completeAscTransferContainerOnAgv();
        assertWorkflowIsActive();

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        assertWorkflowIsComplete();
        LOGGER.debug("AgvReceiveFromAsc completed");


        //check itv is dispatched
        assertLadenItvDispatched();
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

        LOGGER.debug("AgvDeliverToQc started");
        eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ABORTED, eventMap);
        // ORDER_ABORTED ends the workflow with the WA ABORTED and the CHE back to IDLE, while the
        // WI keeps CARRY_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();

        LOGGER.debug("AgvDeliverToQc aborted");
    }

    /**
     * Discharge onto the AGV, followed by a delivery back to a QC after the AGV is placed on the
     * apron.
     */
    public void testQcToAgvToApronMove() throws BizViolation {
        LOGGER.debug("AgvReceiveFromQcDeliverToQc started");
        setupVslDschData();

        LOGGER.debug("Work Assignment = " + _data.getCarryWaGkey());
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvReceiveFromQc");

        // This test publishes only ENTERED, ACCEPTED and AT_DESTINATION before the unload,
        // skipping the buffer and EXITED_ORIGIN events the other tests send, and asserts no states
        // in between.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);

        handleQcUnloadedToAgv();
        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        assertWorkflowIsComplete();

        LOGGER.debug("AgvReceiveFromQc completed");


        //now drive agv to apron
        startHibernateAtYard1111();
        // Moves the carry WI to the position of the logical APRN block, in its own bracket, before
        // the dispatch check.
        _data.getCarryWi().updateWiPosition(ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.APRN));
        endHibernate();

        // Passes true here after the apron move, where the other tests call the no-argument form.
        assertLadenItvDispatched(true);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);


        LOGGER.debug("AgvDeliverToQc started");
        eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AgvDeliverToQc");

        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

        publishEvent(BusEventTypeEnum.ECI_AGV_AT_DESTINATION, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);

        handleQcLiftedOffAgv();
        // Lifting off at the QC here moves the WI to FETCH_UNDERWAY, where the ASC-to-QC test
        // reaches PUT_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.ATSHIPTODROPCNTR);
        assertWorkflowIsActive();
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.FETCH_UNDERWAY, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
    }

    /**
     * Loads the vessel load job data into _data and resets it, then dispatches the carry WI in a
     * second, separate bracket.
     */
    private void setupVslLoadData() throws BizViolation {
        startHibernateAtYard1111();
        _data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();
        _data.reset();
        endHibernate();

        startHibernateAtYard1111();
        _data.dispatchCarryWi();
        endHibernate();
    }


    /**
     * Default discharge setup, which always dispatches the carry WI.
     */
    private void setupVslDschData() throws BizViolation {
        setupVslDschData(true);
    }

    /**
     * Loads the default discharge data into _data, resets it and, when inDispatchCarryWi is true,
     * dispatches the carry WI in the same bracket. Tests that pass false dispatch later, either a
     * carry WI after the QC leg or a drive instruction to the QC.
     */
    private void setupVslDschData(boolean inDispatchCarryWi) throws BizViolation {
        startHibernateAtYard1111();
        _data = BasicVesselDschOnAgvJobTestData.getDefaultData();
        _data.reset();
        if (inDispatchCarryWi) {
            _data.dispatchCarryWi();
        }
        endHibernate();
    }
}
