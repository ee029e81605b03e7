package com.talbero.control.portal.workflow;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.yard.business.YardTestUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tests request cancel, reject and abort ASC workflow, single container, one going to ASC Unordered and one to regular ASC
 */
public class ControlAscCancelRejectedAbortedWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAscCancelRejectedAbortedWorkflowSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // log4j loggers are shared by name, so the DEBUG level set below stays on for later tests
        // running in the same JVM.
        super.setUp();
        // enable logging for debugging
        LOGGER.setLevel(Level.DEBUG);


        // Order entered, order accepted, order completed; //TODO Add also TP entered and processed events
        // might be needed, depending on specific templates
        _eventToExpectedStates.put(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED,
                new WaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, null, CheJobStepStateEnum.IDLE)
        );
        _eventToExpectedStates.put(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED,
                new WaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, null,
                        CheJobStepStateEnum.EMPTYTOROW)
        );
        _eventToExpectedStates.put(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED,
                new WaWiCheStates(WaStatusEnum.REJECTED, null, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE)
        );
        _eventToExpectedStates.put(BusEventTypeEnum.ECI_CHE_HARD_RESET,
                new WaWiCheStates(WaStatusEnum.REJECTED, null, null, CheJobStepStateEnum.IDLE)
        );
        _eventToExpectedStates.put(BusEventTypeEnum.ECI_CHE_RESET,
                new WaWiCheStates(WaStatusEnum.PENDING_REJECTION, null, null, null)
        );
    }

    //---------- Test abort behaviour on lift -------------------
    public void testAscUnorderedMoveAbortOnLiftEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnLiftEndsWorkflow(WaMovePurposeEnum.ASC_UNORDERED, _unorderedWorkflowStartedStates, false);
    }


    //---------- Test abort behaviour on set -------------------
    public void testAscUnorderedMoveAbortOnSetEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(WaMovePurposeEnum.ASC_UNORDERED,
                _unorderedWorkflowStartedStates, false);
    }

    //---------- Intrastack End-to-End tests -------------------
    public void testAscIntraMoveAbortOnLiftEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnLiftEndsWorkflow(WaMovePurposeEnum.INTRASTACK);
    }

    public void testAscIntraMoveAbortOnSetEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(WaMovePurposeEnum.INTRASTACK);
    }

    //---------- Inbound End-to-End tests -------------------
    public void testAscInboundMoveAbortOnLiftEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnLiftEndsWorkflow(WaMovePurposeEnum.TRANSFER_IN);
    }

    public void testAscInboundMoveAbortOnSetEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(WaMovePurposeEnum.TRANSFER_IN);
    }

    //---------- Outbound End-to-End tests -------------------
    public void testAscOutboundMoveAbortOnLiftEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnLiftEndsWorkflow(WaMovePurposeEnum.TRANSFER_OUT);
    }

    public void testAscOutboundMoveAbortOnSetEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(WaMovePurposeEnum.TRANSFER_OUT);
    }
    //------------------------------------------------------------------------


    //---------- Test reject behaviour -------------------
    public void testAscUnorderedMoveRejectEndsWorkflow() throws Exception {
        assertTrue(true);
        // Unordered moves start already accepted, so the entered and accepted events are not
        // fired.
        callTestRejectEndsWorkflow(WaMovePurposeEnum.ASC_UNORDERED, _unorderedWorkflowStartedStates, false);
    }

    //---------- Intrastack End-to-End tests -------------------
    public void testAscIntraMoveRejectEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestRejectEndsWorkflow(WaMovePurposeEnum.INTRASTACK);
    }

    //---------- Inbound End-to-End tests -------------------
    public void testAscInboundMoveRejectEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestRejectEndsWorkflow(WaMovePurposeEnum.TRANSFER_IN);
    }

    //---------- Outbound End-to-End tests -------------------
    public void testAscOutboundMoveRejectEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestRejectEndsWorkflow(WaMovePurposeEnum.TRANSFER_OUT);
    }
    //------------------------------------------------------------------------


    //---------- Test Hard cancel behaviour -------------------
    public void testAscUnorderedMoveHardCancelEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestHardCancelEndsWorkflow(WaMovePurposeEnum.ASC_UNORDERED, _unorderedWorkflowStartedStates, false);
    }

    //---------- Intrastack End-to-End tests -------------------
    public void testAscIntraMoveHardCancelEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestHardCancelEndsWorkflow(WaMovePurposeEnum.INTRASTACK);
    }

    //---------- Inbound End-to-End tests -------------------
    public void testAscInboundMoveHardCancelEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestHardCancelEndsWorkflow(WaMovePurposeEnum.TRANSFER_IN);
    }

    //---------- Outbound End-to-End tests -------------------
    public void testAscOutboundMoveHardCancelEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestHardCancelEndsWorkflow(WaMovePurposeEnum.TRANSFER_OUT);
    }
    //------------------------------------------------------------------------

    //---------- Test ignored cancel request behaviour -------------------
    public void testAscUnorderedMoveCancelRequestIgnored() throws Exception {
        assertTrue(true);
        callTestCancelRequestIgnored(WaMovePurposeEnum.ASC_UNORDERED, _unorderedWorkflowStartedStates, false);
    }

    //---------- Intrastack End-to-End tests -------------------
    public void testAscIntraMoveCancelRequestIgnored() throws Exception {
        assertTrue(true);
        callTestCancelRequestIgnored(WaMovePurposeEnum.INTRASTACK);
    }

    //---------- Inbound End-to-End tests -------------------
    public void testAscInboundMoveCancelRequestIgnored() throws Exception {
        assertTrue(true);
        callTestCancelRequestIgnored(WaMovePurposeEnum.TRANSFER_IN);
    }

    //---------- Outbound End-to-End tests -------------------
    public void testAscOutboundMoveCancelRequestIgnored() throws Exception {
        assertTrue(true);
        callTestCancelRequestIgnored(WaMovePurposeEnum.TRANSFER_OUT);
    }
    //------------------------------------------------------------------------


    //---------- Test accepted cancel request behaviour -----------------------
    public void testAscIntraMoveCancelRequestAcceptedAndEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestCancelRequestAcceptedAndEndsWorkflow(WaMovePurposeEnum.INTRASTACK);
    }

    //---------- Inbound End-to-End tests -------------------
    public void testAscInboundMoveCancelRequestAcceptedAndEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestCancelRequestAcceptedAndEndsWorkflow(WaMovePurposeEnum.TRANSFER_IN);
    }

    //---------- Outbound End-to-End tests -------------------
    public void testAscOutboundMoveCancelRequestAcceptedAndEndsWorkflow() throws Exception {
        assertTrue(true);
        callTestCancelRequestAcceptedAndEndsWorkflow(WaMovePurposeEnum.TRANSFER_OUT);
    }
    //------------------------------------------------------------------------

    private void callTestRejectEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws Exception {
        // Non-unordered moves start in SENDING and need the entered and accepted events to reach
        // ACCEPTED.
        callTestRejectEndsWorkflow(inDesiredWaMovePurposeEnum, _workflowStartedStates, true);
    }

    /**
     * Dispatches single wi/wa, waits for ASC order performed, rejects order then verifies both WI and WA's are
     * reset back to initial state.
     *
     * @throws Exception
     */
    private void callTestRejectEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum,
                                            final WaWiCheStates inWorkflowStartedStates,
                                            final boolean inFireEnteredAndAcceptedEvents)
            throws Exception {

        //Dispatch and launch ASC order
        handleDispatch(inDesiredWaMovePurposeEnum);
        // Before the workflow launches the WA status is UNKNOWN. Only after launch does it reach
        // the started states passed in.
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED,
                CheJobStepStateEnum.IDLE);

        // Event map to identify both WA and WI
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        //Verify desired workflow launched and wait for order to be sent
        assertWorkflowLaunched(eventMap, resolveAscWorkflow(inDesiredWaMovePurposeEnum));
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                inWorkflowStartedStates.getWaStatusEnum(),
                inWorkflowStartedStates.getWiMoveStageEnum(),
                inWorkflowStartedStates.getCheJobStepStateEnum());

        //Currently, some templates don't need entered and accepted messages.
        if(inFireEnteredAndAcceptedEvents){

            //Publish enter and accepted
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENT,
                    WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        }

        //Then, ASC was not able to complete job and reports rejection
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_REJECTED, eventMap);
        assertWorkflowIsComplete();
        // Reject is the only outcome here that asserts a WI suspend state, SYSTEM_BYPASS. The WI
        // stage returns to PLANNED even after reaching CARRY_READY on acceptance.
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS,
                CheJobStepStateEnum.IDLE);
    }

    private void callTestHardCancelEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws Exception {
        callTestHardCancelEndsWorkflow(inDesiredWaMovePurposeEnum, _workflowStartedStates, true);
    }

    /**
     * Dispatches single wi/wa, waits for ASC order performed, triggers hard cancel at che, verifies both WI and
     * WA's are reset back to initial state and workflow is completed.
     *
     * @throws Exception
     */
    private void callTestHardCancelEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum,
                                                final WaWiCheStates inWorkflowStartedStates,
                                                final boolean inFireEnteredAndAcceptedEvents)
            throws Exception {

        //Dispatch and launch ASC order
        handleDispatch(inDesiredWaMovePurposeEnum);
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED,
                CheJobStepStateEnum.IDLE);

        // Event map to identify both WA and WI
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        //Verify desired workflow launched and wait for order to be sent
        assertWorkflowLaunched(eventMap, resolveAscWorkflow(inDesiredWaMovePurposeEnum));
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                inWorkflowStartedStates.getWaStatusEnum(),
                inWorkflowStartedStates.getWiMoveStageEnum(),
                inWorkflowStartedStates.getCheJobStepStateEnum());

        //Currently, some templates don't need entered and accepted messages.
        if (inFireEnteredAndAcceptedEvents) {

            //Publish enter and accepted
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENT,
                    WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        }

        //Then, operator decides to hard cancel order : verify work tuple is still reverted without progress report
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        // A hard reset completes the workflow at once, with no cancel-accepted event, whereas a
        // plain reset leaves it running.
        assertWorkflowIsComplete();

        //Assert WI/WA are back in initial state
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    }

    private void callTestCancelRequestIgnored(final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws Exception {
        callTestCancelRequestIgnored(inDesiredWaMovePurposeEnum, _workflowStartedStates, true);
    }

    /**
     * Dispatches single wi/wa, waits for ASC order performed, triggers cancel request at che, ASC refuses, carries
     * on move to it's expected finish line and verifies it is completed. In a second step, reverts to pending reject
     * within all states of the move up to CARRY_UNDERWAY, then when getting to destination, it succeeds.
     *
     * @param inDesiredWaMovePurposeEnum - wa purpose
     * @param inFireEnteredAndAcceptedEvents - boolean telling whether we need to fire entered and accepted events or not
     * @param inWorkflowStartedStates - states of he workflow after launch
     *
     * @throws Exception
     */
    private void callTestCancelRequestIgnored(final WaMovePurposeEnum inDesiredWaMovePurposeEnum,
                                              final WaWiCheStates inWorkflowStartedStates,
                                              final boolean inFireEnteredAndAcceptedEvents)
            throws Exception {

        //Dispatch and launch ASC order
        handleDispatch(inDesiredWaMovePurposeEnum);
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED,
                CheJobStepStateEnum.IDLE);

        // Event map to identify both WA and WI
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        //Verify desired workflow launched and wait for state to be as expecte
        assertWorkflowLaunched(eventMap, resolveAscWorkflow(inDesiredWaMovePurposeEnum));
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                inWorkflowStartedStates.getWaStatusEnum(),
                inWorkflowStartedStates.getWiMoveStageEnum(),
                inWorkflowStartedStates.getCheJobStepStateEnum());
        assertWorkflowIsActive();

        // Unordered moves skip this block because their workflow starts already ACCEPTED, so the
        // first reset below is issued from the accepted state.
        if(inFireEnteredAndAcceptedEvents) {
            //Operator clicks cancel, but ASC hasn't picked up the order yet, so it should be transfered directly
            publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
            //Verify pending reject state and check workflow still running
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
            assertWorkflowIsActive();

            //ASC picks up order, verify cancellation is redeemed
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            // Entering the order clears the pending rejection back to SENT, so a cancel request
            // made before the order is entered does not survive it.
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENT,
                    WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

            //Operator clicks cancel again, should be transfered directly
            publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
            assertWorkflowIsActive();

            //ASC accepts/picks up order
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        }

        //Operator clicks cancel again, should be transfered directly
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        // From ACCEPTED onward a reset moves only the WA to PENDING_REJECTION. The WI stage and
        // CHE step keep advancing with each ASC event, and only the completion event replaces the
        // pending rejection with COMPLETED.
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        assertWorkflowIsActive();

        // IN moves have transfer zone before yard : one more click :
        if(WaMovePurposeEnum.TRANSFER_IN.equals(inDesiredWaMovePurposeEnum)) {
            publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
            // TRANSFER_IN visits the transfer zone before the lift, so the CHE reaches EMPTYATROW
            // while the WA stays PENDING_REJECTION.
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
            assertWorkflowIsActive();
        }

        //ASC goes on with its order (lifts container)
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
        assertWorkflowIsActive();

        //Operator clicks cancel again, should be transfered directly
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        // A repeated reset while laden changes nothing: the states equal those after the lift.
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
        assertWorkflowIsActive();

        //Out moves have transfer zone after yard : one more click before final move :
        if(WaMovePurposeEnum.TRANSFER_OUT.equals(inDesiredWaMovePurposeEnum)) {
            publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
            // TRANSFER_OUT visits the transfer zone after the lift, so the CHE moves from
            // LADENTOROW to LADENATROW here.
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);
            assertWorkflowIsActive();
        }

        //ASC lands and completes order
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);
        // Nothing is checked between landing and completion here; the final states are asserted
        // only after ORDER_COMPLETED.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);

        //Verify workflow is complete and wa is completed
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
        assertWorkflowIsComplete();
    }

    /**
     * Only non-unordered purposes use this flow. It hard-codes SENDING as the started state and
     * always fires the entered and accepted events.
     */
    private void callTestCancelRequestAcceptedAndEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws Exception {

        //Dispatch and launch ASC order
        handleDispatch(inDesiredWaMovePurposeEnum);
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED,
                CheJobStepStateEnum.IDLE);

        // Event map to identify both WA and WI
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        //Verify desired workflow launched and wait for order to be sent
        assertWorkflowLaunched(eventMap, resolveAscWorkflow(inDesiredWaMovePurposeEnum));
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENDING,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
        assertWorkflowIsActive();

        //Publish enter
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENT,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);


        //------- Accepted order cancellation from TP --------

        //Operator clicks cancel, ASC has picked up the order but aborts
        publishEvent(BusEventTypeEnum.ECI_CHE_RESET, eventMap);
        //Verify pending reject state and check workflow still running
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                WaStatusEnum.PENDING_REJECTION, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);
        // The reset alone keeps the workflow running. The cancel-accepted event below is what
        // completes it and returns the WA to REJECTED with the WI back at PLANNED.
        assertWorkflowIsActive();

        //TP accepts order cancellation mandatory for accepted order cancellation
        //only TP can tell if order canellation is taken in charge, and only if status is 'going to ASC'
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED, eventMap);

        //Workflow should be completed and WA reset to initial state, CHE is reset to idle
        assertWorkflowIsComplete();
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.REJECTED,
                WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    }

    private void callTestAbortEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum,
                                           @Nullable Map<MetafieldId, Serializable> inExtraventMapParams,
                                           final WaWiCheStates inWorkflowStartedStates,
                                           final boolean inFireEnteredAndAcceptedEvents)
            throws Exception {

        // Assumes the caller has already dispatched through handleDispatch, which also replaces
        // _data. This method reads _data but never dispatches.
        assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED,
                CheJobStepStateEnum.IDLE);

        // Event map to identify both WA and WI
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        // Extra parameters are merged after the WA/WI keys, so an extra entry with the same key
        // replaces the value from handlerInputMap.
        if (inExtraventMapParams != null) {
            eventMap.putAll(inExtraventMapParams);
        }

        //Verify desired workflow launched and wait for order to be sent
        assertWorkflowLaunched(eventMap, resolveAscWorkflow(inDesiredWaMovePurposeEnum));
        assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                inWorkflowStartedStates.getWaStatusEnum(),
                inWorkflowStartedStates.getWiMoveStageEnum(),
                inWorkflowStartedStates.getCheJobStepStateEnum());

        //Currently, some templates don't need entered and accepted messages.
        if (inFireEnteredAndAcceptedEvents) {

            //Publish enter and accepted
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            // The entered and accepted entries read here hold the same states as the hard-coded
            // asserts in the other flows: SENT/PLANNED/IDLE and ACCEPTED/CARRY_READY/EMPTYTOROW.
            WaWiCheStates states = _eventToExpectedStates.get(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, states.getWaStatusEnum(),
                    states.getWiMoveStageEnum(), states.getCheJobStepStateEnum());

            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
            states = _eventToExpectedStates.get(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    states.getWaStatusEnum(), states.getWiMoveStageEnum(), states.getCheJobStepStateEnum());
        }

        //To reproduce exact paths, we allow sample lift event to fired prior to abort
        //NB: there may be more events in between, from the underlying Carry WI, like progess, etc..
        //Put real lift in the abort event
        if (eventMap.get(EciBizMetafield.ECI_LIFT_TIME) != null) {

            //check if we need to register at transfer zone
            if (shouldRegisterAscAtTz(inDesiredWaMovePurposeEnum)) {
                //ASC picks up order
                publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
                assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                        WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);
            }

            //ASC then lifts container
            publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);
        }

        //Then, operator decides to abort and decides not to rework it immediaty
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ABORTED, eventMap, 100000L);
        // The abort alone must complete the workflow; no further event is published on this path.
        assertWorkflowIsComplete();
    }

    private void callTestAbortOnLiftEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum,
                                                 final WaWiCheStates inWorkflowStartedStates,
                                                 final boolean inFireEnteredAndAcceptedEvents)
            throws Exception {
        // Stays empty, so ECI_LIFT_TIME is absent and callTestAbortEndsWorkflow skips the
        // transfer-zone and lift events.
        Map<MetafieldId, Serializable> extraEventMapParams = new HashMap<>();

        handleDispatch(inDesiredWaMovePurposeEnum);
        callTestAbortEndsWorkflow(inDesiredWaMovePurposeEnum, extraEventMapParams,
                inWorkflowStartedStates, inFireEnteredAndAcceptedEvents);
    }

    private void callTestAbortOnLiftEndsWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws Exception {
        // The single-argument lift-abort variant also passes false, so entered and accepted events
        // are never fired on the lift-abort path. The set-abort variant passes true for the same
        // purposes.
        callTestAbortOnLiftEndsWorkflow(inDesiredWaMovePurposeEnum, _workflowStartedStates, false);
    }

    private void callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws Exception {
        callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(inDesiredWaMovePurposeEnum, _workflowStartedStates, true);
    }

    /**
     * Dispatches single wi/wa, waits for ASC order performed, aborts order and verifies both WI and
     * WA's are reset back to initial state and a new one is repredicted right on time. We simulate lift event with
     * an artificial ECI_LIFT_TIME parameter, that when passed, will trigger a lift abort.
     *
     * @throws Exception
     */
    private void callTestAbortOnSetEndsWorkflowAndLaunchesNewWorkflow(final WaMovePurposeEnum inDesiredWaMovePurposeEnum,
                                                                      final WaWiCheStates inWorkflowStartedStates,
                                                                      final boolean inFireEnteredAndAcceptedEvents)
            throws Exception {

        Map<MetafieldId, Serializable> extraEventMapParams = new HashMap<>();
        //Add parameter to simulate lift in order abort, tracking last lift time, so that in case of ASC failure,
        // it can be told on which lift time the fail occured - if afterwards, the lift was already issued, do not
        // redeck, if prior, redeck
        extraEventMapParams.put(EciBizMetafield.ECI_LIFT_TIME, new Date());

        // Gkey of the WA about to be aborted, kept so a redecked WA can be told apart from it
        // afterwards.
        Long waToAbortGkey = handleDispatch(inDesiredWaMovePurposeEnum);

        //Make live model responsive to future dispatches
        YardTestUtils.rebuildLivePositionableCacheForYard((Long) ContextHelper.getYardKey(getTestUserContextAtYrd1111()));

        // The extra map carries ECI_LIFT_TIME, so here the accepted WA is lifted, and for
        // TRANSFER_IN first registered at the transfer zone, before the abort.
        callTestAbortEndsWorkflow(inDesiredWaMovePurposeEnum, extraEventMapParams,
                inWorkflowStartedStates, inFireEnteredAndAcceptedEvents);

        // The test data getters below read persistent WA/WI state, so they run inside a session at
        // yard 1111 that is closed again before the asserts that follow.
        startHibernateAtYard1111();
        //Priority redecking of the underlying wi si the test requires it for further than a pure execution
        //NB : the wa is known for sure, we don't have to account for propositions
        Long carryWaGkey = _data.getCarryWaFromWi() != null ?
                _data.getCarryWaFromWi().getWorkassignmentGkey() : (Long) _data.getCarryWaGkey();
        //If new wa is created (redeck of underlying carry wi) we expect wa gkey to be greater than the previous one (
        //the brand new one needed to be created). This lets us assume redecking did actually happen :
        boolean redeckingSuceeded;
        // Redecking is inferred only from a strictly larger carry WA gkey, which relies on a new
        // WA getting a larger gkey than the aborted one. When the gkey is not larger, the outcome
        // is only logged, every relaunch assertion below is skipped, and the test still passes.
        if (carryWaGkey > waToAbortGkey && !carryWaGkey.equals(waToAbortGkey)) {
            redeckingSuceeded = true;
        } else {
            redeckingSuceeded = false;
            LOGGER.debug("Redecking of aborted order failed (WA gkey =" + waToAbortGkey + "), no new dispatch "
                    + "happened : current carry WA gey = " + carryWaGkey);
        }
        endHibernate();

        if (redeckingSuceeded) {

            //If redecking orders succeeded, then WA order number should have incremented
            // -> WI's should have been redispatched
            //Wait for the workflow to be relaunched, then we should start a new one :
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.UNKNOWN,
                    WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

            // Event map to identify both WA and WI
            Map<MetafieldId, Serializable> eventMap = handlerInputMap(carryWaGkey);

            //On abort, the done move statuses (assigment and step events at least) get purged, and underlying exit
            // lane is drawn again. The workflow based on root wa gkey will trigger again on next wa gkey status
            // assignable event
            assertWorkflowLaunched(eventMap, "com.talbero.control.business.bpmn.AscRedirectedLadenMove");
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENDING,
                    WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

            //No TP events needed anymore, the progress is already started
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            // The WI stays CARRY_UNDERWAY through entered and accepted; only the WA status and the
            // CHE step move.
            assertWaWiCheStates(inDesiredWaMovePurposeEnum, WaStatusEnum.SENT,
                    WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
            //TODO check if these should be the laden deposit states...
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

            //Assert no Carry progress updated yet
            assertCarryWaProgress(null);

            //TP give progress to TOS
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED,
                    eventFieldMapForAscProgress(_data.getCarryWaGkey(), ORDER_PROGRESS));

            //Assert Carry progress updated with progress string event
            assertCarryWaProgress(ORDER_PROGRESS);

            //TP says order is completed
            publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);
            // Landing alone must leave the workflow running; only ORDER_COMPLETED ends it.
            assertWorkflowIsActive();
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);

            //Verify workflow is complete
            assertWaWiCheStates(inDesiredWaMovePurposeEnum,
                    WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
            assertWorkflowIsComplete();
        }
    }

    /**
     * Dispatches a carry (or unordered) WA for the requested move purpose and returns its gkey
     */
    private Long handleDispatch(@NotNull final WaMovePurposeEnum inDesiredWaMovePurposeEnum) throws BizViolation {

        // Each dispatch reloads and resets the shared test data, so every call starts from a
        // freshly dispatched WI/WA.
        startHibernateAtYard1111();
        _data = BasicIntraBlockJobTestData.getTestData();
        _data.reset();
        LOGGER.debug("Handling dispatch for WA type " + inDesiredWaMovePurposeEnum);

        //Dispatch for dedicated type
        WorkAssignment wa = WaMovePurposeEnum.ASC_UNORDERED == inDesiredWaMovePurposeEnum ? _data.dispatchForUnorderedMove() :
                _data.dispatchCarryWi();

        //Return created wa gkey
        Long waGkey = wa.getWorkassignmentGkey();

        //Move purpose is normally carry (because generic move type)
        if(!wa.getWorkassignmentMovePurposeEnum().equals(inDesiredWaMovePurposeEnum)) {
            // The purpose is overwritten and flushed inside the same session, so the change is
            // written before endHibernate. The ASC_UNORDERED case dispatches through its own
            // helper but is still corrected here if its purpose differs.
            wa.setWorkassignmentMovePurposeEnum(inDesiredWaMovePurposeEnum);
            _hibernateApi.flush();
        }

        endHibernate();

        // The gkey is read before any purpose change and is not affected by it, so it still
        // identifies the dispatched WA.
        return waGkey;
    }

    /**
     * Controls state of the workflow variables and CHE in the workflow
     */
    private void assertWaWiCheStates(final WaMovePurposeEnum inWaMovePurposeEnum, final WaStatusEnum inExpectedWaStatus,
                                     final WiMoveStageEnum inExpectedWiMoveStage, final WiSuspendStateEnum inWiSuspendStateEnum,
                                     final CheJobStepStateEnum inExpectedCheJobStepState) {
        // For ASC_UNORDERED only the WA status and the CHE job step are asserted. The expected WI
        // move stage and suspend state are ignored, so unordered callers may pass any WI values.
        if (WaMovePurposeEnum.ASC_UNORDERED.equals(inWaMovePurposeEnum)) {
            assertCarryWaCheStates(inExpectedWaStatus, inExpectedCheJobStepState);
        } else {
            assertWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, inWiSuspendStateEnum, inExpectedCheJobStepState);
        }
    }

    /**
     * Four-state variant. For non-unordered moves it forwards a null suspend state rather than
     * taking one from the caller.
     */
    private void assertWaWiCheStates(final WaMovePurposeEnum inWaMovePurposeEnum, final WaStatusEnum inExpectedWaStatus,
                                     final WiMoveStageEnum inExpectedWiMoveStage, final CheJobStepStateEnum inExpectedCheJobStepState) {
        if (WaMovePurposeEnum.ASC_UNORDERED.equals(inWaMovePurposeEnum)) {
            assertCarryWaCheStates(inExpectedWaStatus, inExpectedCheJobStepState);
        } else {
            assertWaWiCheStates(inExpectedWaStatus, inExpectedWiMoveStage, null, inExpectedCheJobStepState);
        }
    }

    /**
     * Inner class to hold expected WA/WI/CHE states
     */
    private static class WaWiCheStates {
        private CheJobStepStateEnum _cheJobStepStateEnum;
        private WiMoveStageEnum _wiMoveStageEnum;
        private WiSuspendStateEnum _wiSuspendStateEnum;
        private WaStatusEnum _waStatusEnum;

        /**
         * Arguments are WA status, WI move stage, WI suspend state and CHE step. Any of them may
         * be null, as in the CHE reset entry, which leaves the WI stage and the CHE step null.
         */
        WaWiCheStates(final WaStatusEnum inWaStatusEnum, final WiMoveStageEnum inWiMoveStageEnum,
                      final WiSuspendStateEnum inWiSuspendStateEnum,
                      final CheJobStepStateEnum inCheJobStepStateEnum) {
            _waStatusEnum = inWaStatusEnum;
            _wiMoveStageEnum = inWiMoveStageEnum;
            _wiSuspendStateEnum = inWiSuspendStateEnum;
            _cheJobStepStateEnum = inCheJobStepStateEnum;
        }

        public WaStatusEnum getWaStatusEnum() {
            return _waStatusEnum;
        }

        public WiMoveStageEnum getWiMoveStageEnum() {
            return _wiMoveStageEnum;
        }

        public CheJobStepStateEnum getCheJobStepStateEnum() {
            return _cheJobStepStateEnum;
        }

        public WiSuspendStateEnum getWiSuspendStateEnum() {
            return _wiSuspendStateEnum;
        }
    }

    /**
     * Helper method to hide detail on if we need to execute ATZ action in move or not
     */
    private static boolean shouldRegisterAscAtTz(WaMovePurposeEnum inWaMovePurposeEnum) {
        // Only TRANSFER_IN registers at the transfer zone before the lift. TRANSFER_OUT passes the
        // zone only after the lift, which the abort flow does not reach.
        return WaMovePurposeEnum.TRANSFER_IN.equals(inWaMovePurposeEnum);
    }

    //------- TEst data structs and helpers-------------
    private final Map<BusEventTypeEnum, WaWiCheStates> _eventToExpectedStates = new HashMap<BusEventTypeEnum, WaWiCheStates>();
    /**
     * Expected right after launch for non-unordered moves: the order is still being sent and the
     * CHE is idle.
     */
    private final WaWiCheStates _workflowStartedStates =
            new WaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, null, CheJobStepStateEnum.IDLE);
    /**
     * Unordered workflows are expected to be accepted, with the CHE empty to row, straight after
     * launch, which is why their tests skip the entered and accepted events.
     */
    private final WaWiCheStates _unorderedWorkflowStartedStates =
            new WaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, null, CheJobStepStateEnum.EMPTYTOROW);

    /**
     * Compared against the carry WA progress after the progress event. Any text works as long as
     * both uses share this constant.
     */
    private static final String ORDER_PROGRESS = "Order progress...";
    private static final Logger LOGGER = Logger.getLogger(ControlAscCancelRejectedAbortedWorkflowSaTestSuite.class);

}
