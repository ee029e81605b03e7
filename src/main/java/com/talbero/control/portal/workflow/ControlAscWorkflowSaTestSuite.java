package com.talbero.control.portal.workflow;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Drives the ASC BPMN workflows by publishing ECI events and checking the work assignment, WI and
 * CHE states after each step.
 */
public class ControlAscWorkflowSaTestSuite extends BaseControlWorkflowTestCaseForSingles {

    public ControlAscWorkflowSaTestSuite(String inS) {
        super( inS);
        // LOGGER is static, so this raises the level for every instance of the suite.
        LOGGER.setLevel(Level.DEBUG);
    }

    
    /**
     * Handling test case for regular loaded intra-move.<br>
     */
    
    public void testAscIntraMove() throws Exception {
        // INTRASTACK selects the AscIntraMove process at launch.
        createWiAndWa(WaMovePurposeEnum.INTRASTACK);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        
        // publish a task request.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscIntraMove");
        // Launching alone moves the work assignment to SENDING; the WI and CHE are unchanged until
        // the order is accepted.
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish some ASC events
        // publish ECI_ASC_ORDER_ENTERED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish ECI_ASC_ORDER_ACCEPTED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        // Acceptance is the first step that moves the WI (to CARRY_READY) and the CHE (to
        // EMPTYTOROW).
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

        // publish ECI_ASC_CONTAINER_LIFTED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        // Lifting moves the WI to CARRY_UNDERWAY and the CHE to laden.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // Assert that there is no progress, then send progress event and assert progress status
        assertCarryWaProgress(null);
        // Progress uses its own event map carrying the text. It sets progress on the carry work
        // assignment without changing the asserted states.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(_data.getCarryWaGkey(), ORDER_PROGRESS));
        assertCarryWaProgress(ORDER_PROGRESS);

        // publish ECI_ASC_CONTAINER_LANDED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);

        
        // this workflow is still active.
        assertWorkflowIsActive();

        // we should now be waiting for an ORDER_COMPLETED event
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED);

        // publish ECI_ASC_ORDER_COMPLETED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        // Completion returns the CHE to IDLE.
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    /**
     * Handling test case for regular loaded asc - Inbound Move<br>
     */
    public void testAscInboundContainerMove() throws Exception {
        createWiAndWa(WaMovePurposeEnum.TRANSFER_IN);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish a task request.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscInboundMove");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish some ASC events
        // publish ECI_ASC_ORDER_ENTERED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish ECI_ASC_ORDER_ACCEPTED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

        // publish ECI_ASC_AT_TRANSFER_ZONE
        publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
        // Inbound reaches the transfer zone before lifting, so the CHE is empty at row and the WI
        // stays CARRY_READY.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);

        // publish ECI_ASC_CONTAINER_LIFTED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // Assert that there is no progress, then send progress event and assert progress status
        assertCarryWaProgress(null);
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(_data.getCarryWaGkey(), ORDER_PROGRESS));
        assertCarryWaProgress(ORDER_PROGRESS);

        // publish ECI_ASC_CONTAINER_LANDED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);

        
        // this workflow is still active.
        assertWorkflowIsActive();

        // we should now be waiting for an ORDER_COMPLETED event
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED);

        // publish ECI_ASC_ORDER_COMPLETED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    /**
     * Handling test case for regular loaded asc - Outbound Move<br>
     */
    public void testAscOutboundContainerMove() throws Exception {
        createWiAndWa(WaMovePurposeEnum.TRANSFER_OUT);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish a task request.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscOutboundMove");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish some ASC events
        // publish ECI_ASC_ORDER_ENTERED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish ECI_ASC_ORDER_ACCEPTED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

        // publish ECI_ASC_CONTAINER_LIFTED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // publish ECI_ASC_AT_TRANSFER_ZONE
        publishEvent(BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE, eventMap);
        // Outbound reaches the transfer zone after lifting, so the CHE is laden at row and the WI
        // stays CARRY_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);

        // Assert that there is no progress, then send progress event and assert progress status
        assertCarryWaProgress(null);
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(_data.getCarryWaGkey(), ORDER_PROGRESS));
        assertCarryWaProgress(ORDER_PROGRESS);

        // publish ECI_ASC_CONTAINER_LANDED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);

        
        // this workflow is still active.
        assertWorkflowIsActive();

        // we should now be waiting for an ORDER_COMPLETED event
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED);

        // publish ECI_ASC_ORDER_COMPLETED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }

    /**
     * Handling TC for ASC Unordered work. CTR --> ASC
     */
    public void testAscUnorderedMove() throws Exception {
        createUnorderedWa(WaMovePurposeEnum.ASC_UNORDERED);
        assertCarryWaCheStates(WaStatusEnum.UNKNOWN, CheJobStepStateEnum.IDLE);

        // publish a task request.
        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscUnorderedMove");
        // An unordered move skips ORDER_ENTERED and ORDER_ACCEPTED: launching alone accepts the
        // work assignment and sends the CHE empty to row.
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.EMPTYTOROW);

        // some ASC events
        // publish ECI_ASC_CONTAINER_LIFTED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.ACCEPTED, CheJobStepStateEnum.LADENTOROW);

        // Assert that there is no progress, then send progress event and assert progress status
        assertCarryWaProgress(null);
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(_data.getCarryWaGkey(), ORDER_PROGRESS));
        assertCarryWaProgress(ORDER_PROGRESS);

        // this workflow is still active.
        assertWorkflowIsActive();

        // publish ECI_ASC_CONTAINER_LANDED and ECI_ASC_ORDER_COMPLETED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);
        // Here LANDED and COMPLETED are sent back to back, with no check that the workflow is
        // waiting for COMPLETED.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        assertCarryWaCheStates(WaStatusEnum.COMPLETED, CheJobStepStateEnum.IDLE);

        assertWorkflowIsComplete();
    }


    /**
     * Try to send some events out of order, which are to be ignored.<br>
     * And try sending an event not supported by control-ASC integration, which should result in an error.<br>
     */
    
    public void testOutOfOrderAndUnsupportedMessages() throws Exception {
        createWiAndWa(WaMovePurposeEnum.INTRASTACK);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscIntraMove");

        // we should now be waiting for an ORDER_ENTERED event to arrive.
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED);

        // publish ECI_ASC_ORDER_ENTERED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED);
        // Besides the next step, reject, abort, resets and progress updates stay acceptable at
        // each step.
        assertWfActiveEvents(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED,
                BusEventTypeEnum.ECI_ASC_ORDER_REJECTED,
                BusEventTypeEnum.ECI_CHE_RESET,
                BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
                BusEventTypeEnum.ECI_CHE_HARD_RESET,
                BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED);

        // publish event out of order
        LOGGER.warn("-------------------------------------- next one out of order, should thus be ignored --------------------------------------");
        // ORDER_COMPLETED arrives before ORDER_ACCEPTED. It is ignored, and the wait state is
        // unchanged.
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED);

        // publish event correct type, but not supported
        LOGGER.warn("-------------------------------------- next one unsupported, should result in error --------------------------------------");
        // An AGV event sent to an ASC workflow. It is logged as an error but must leave the
        // workflow waiting for ORDER_ACCEPTED.
        publishEvent(BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED, eventMap, false);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED);

        // going on, publish ECI_ASC_ORDER_ACCEPTED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED);
        // The same side events stay active after acceptance; only the expected step moves on to
        // CONTAINER_LIFTED.
        assertWfActiveEvents(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED,
                BusEventTypeEnum.ECI_ASC_ORDER_REJECTED,
                BusEventTypeEnum.ECI_CHE_RESET,
                BusEventTypeEnum.ECI_ASC_ORDER_ABORTED,
                BusEventTypeEnum.ECI_CHE_HARD_RESET,
                BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED);

        // publish event out of order
        LOGGER.warn("-------------------------------------- next one out of order, should thus be ignored --------------------------------------");
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED);

        // publish event out of order
        LOGGER.warn("-------------------------------------- next one out of order, should thus be ignored --------------------------------------");
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED);

        // publish event out of order
        LOGGER.warn("-------------------------------------- next one out of order, should thus be ignored --------------------------------------");
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED);

        // going on, publish ECI_ASC_CONTAINER_LIFTED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED);

        // going on, publish ECI_ASC_CONTAINER_LANDED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);


        // this workflow is still active.
        assertWorkflowIsActive();

        // we should now be waiting for an ORDER_COMPLETED event
        assertWfIsWaitingForEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED);

        // finish the workflow
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
        assertWorkflowIsComplete();
    }

    /**
     * Handling test case for multiple sequential ASC Intra moves.<br>
     * Rerun the regular loaded intra-move 9 times, each with a new work assignment.<br>
     */
    
    public void testMultipleSequentialAscIntraMoves() throws Exception {
        // Test data is reset once, outside the loop, and not per iteration.
        startHibernateAtYard1111();
        _data = BasicIntraBlockJobTestData.getTestData();
        _data.reset();
        endHibernate();

        // Runs nine times (i = 1 to 9), matching the nine reruns named in the javadoc.
        for (int i = 1; i < 10 ; i++) {
            LOGGER.info("");
            LOGGER.info("***** Iteration " + i + " *****");
            LOGGER.info("");
            startHibernateAtYard1111();


            // bulk dispatch a work instruction with a work assignment
            WorkAssignment wa = WorkAssignment.create(_data.getCarryChe());
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.INTRASTACK);
            // Each iteration's new work assignment is saved with ABORTED status, and the launch
            // below must still start AscIntraMove from it.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
            _hibernateApi.saveOrUpdate(wa);
            // The test data is reset once before the loop, so every iteration reattaches the same
            // carry WI to a fresh work assignment.
            _data.getCarryWi().updateWiCheWorkAssignment(wa);

            // This gkey, not _data.getCarryWaGkey(), drives every event in this iteration, so each
            // pass targets its own workflow instance.
            Serializable waGkey = wa.getWorkassignmentGkey();

            endHibernate();

            // publish a task request.
            Map<MetafieldId, Serializable> eventMap = handlerInputMap(waGkey);
            // The events that follow repeat ORDER_ENTERED and ORDER_ACCEPTED out of order. The
            // workflow must ignore them, as in testOutOfOrderAndUnsupportedMessages, or it won't
            // reach completion.
            assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscIntraMove");
            // publish some ASC events
            // publish ECI_ASC_ORDER_ENTERED
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            // publish ECI_ASC_ORDER_ACCEPTED
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);

            // going on, publish ORDER_ENTERED
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
            // going on, publish CONTAINER_LIFTED
            publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
            // going on, publish ORDER_ACCEPTED
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);

            // Try progress message after accepted state
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_PROGRESS_UPDATED, eventFieldMapForAscProgress(waGkey, ORDER_PROGRESS));
            // going on, publish CONTAINER_LANDED
            publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LANDED, eventMap);

            // this workflow is still active.
            assertWorkflowIsActive();

            // finish this instance
            publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED, eventMap);
            // Each iteration must finish its workflow before the next work assignment is created.
            assertWorkflowIsComplete();
        }
    }


    /**
     * Testing canceling an active work assignment in an intra-move in unknown state and<br>
     * assert that it is rejected.<br>
     */
    public void testCancelWaInUnknownState() throws Exception {
        // to carry, create wi and wa.
        createWiAndWa(WaMovePurposeEnum.INTRASTACK);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        String cancelReason = "Cancel Request By User";
        // try to cancel...
        final Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        // The cancel reason goes in through the error details field of the event map.
        eventMap.put(ArgoField.WORKASSIGNMENT_ERROR_DETAILS, cancelReason);
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        // A hard reset before any workflow is launched rejects the work assignment; the WI stays
        // PLANNED.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
    }
    

    /**
     * Try to cancel an active work assignment, in an intra-move in non-eci state and the workflow has completed<br>
     */
    
    public void testHardCancelActiveWaWithMissingWorkflow() throws Exception {
        // to carry, create wi and wa.
        createWiAndWa(WaMovePurposeEnum.INTRASTACK);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        final Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());

        // publish a task request.
        assertWorkflowLaunched(eventMap,  "com.talbero.control.business.bpmn.AscIntraMove");
        assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish some ASC events
        // publish ECI_ASC_ORDER_ENTERED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ENTERED, eventMap);
        assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        // publish ECI_ASC_ORDER_ACCEPTED
        publishEvent(BusEventTypeEnum.ECI_ASC_ORDER_ACCEPTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

        // publish ECI_ASC_CONTAINER_LIFTED
        publishEvent(BusEventTypeEnum.ECI_ASC_CONTAINER_LIFTED, eventMap);
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

        // Request to Cancel the task
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);
        // A hard reset mid-carry rejects the work assignment and idles the CHE, but leaves the WI
        // in CARRY_UNDERWAY.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

        // After having terminated, the workflow has completed.
        assertWorkflowIsComplete();

        // Now, try to cancel the "carry work instruction" which is still in CARRY_UNDERWAY state.
        // Set its work assignment back to ACCEPTED in a new hibernate session.
        startHibernateAtYard1111();
        // Status is reset in its own session so the next hard reset reaches an ACCEPTED work
        // assignment whose workflow has already completed.
        _data.getCarryWaFromWi().setWorkassignmentStatusEnum(WaStatusEnum.ACCEPTED);
        endHibernate();

        // The WI stage and CHE state survive the status reset; only the work assignment status
        // changed.
        assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

        // this workflow is inactive now.
        assertWorkflowIsComplete();

        // try to cancel again
        // Request to Cancel the task
        publishEvent(BusEventTypeEnum.ECI_CHE_HARD_RESET, eventMap);

        // The hard reset still rejects the work assignment when no workflow is active, and the WI
        // stage is left as it was.
        assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
    }

    /**
     * Test the standard scenario with finding the error and rejecting Work Instruction/Assignment<br>
     */
    
    public void testErrorCreatingAscWorkFlow() throws Exception {
        // All workflow and rules artifacts are deleted in their own session so the launch below
        // fails and writes WA_ERR_MSG into the work assignment.
        startHibernateAtYard1111();
        // Delete all workflow entities and rules.
        WorkflowTestUtils.deleteAllPersistedWorkflowAndRulesArtifacts();
        endHibernate();

        // to carry, create wi and wa.
        createWiAndWa(WaMovePurposeEnum.INTRASTACK);
        assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

        final Map<MetafieldId, Serializable> eventMap = handlerInputMap(_data.getCarryWaGkey());
        // Try to create the workflow job
        publishEvent(BusEventTypeEnum.DB_ENTITY_CREATED, eventMap, false, null);
        // The gkey is read back from the event map and cast to Long for the lookup.
        assertWaErrorDetails((Long) eventMap.get(ArgoField.WORKASSIGNMENT_GKEY), WA_ERR_MSG);

        // Restores the system workflows deleted above so later tests in the suite can launch
        // workflows again.
        WorkflowTestUtils.loadSystemProvidedWorkflows(true, true);
    }


    /**
     * Resets the shared test data and dispatches a carry WI with its work assignment. The move
     * purpose set here selects the process launched: INTRASTACK starts AscIntraMove, TRANSFER_IN
     * starts AscInboundMove, TRANSFER_OUT starts AscOutboundMove.
     */
    private void createWiAndWa(final WaMovePurposeEnum inMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        _data = BasicIntraBlockJobTestData.getTestData();
        _data.reset();
        // bulk dispatch a work instruction with a work assignment for its carry phase
        _data.dispatchCarryWi();
        WorkAssignment wa = _data.getCarryWaFromWi();
        wa.setWorkassignmentMovePurposeEnum(inMovePurposeEnum);
        endHibernate();

    }

    /**
     * Like createWiAndWa, but the work assignment has no WI, so callers can assert only work
     * assignment and CHE states.
     */
    private void createUnorderedWa(final WaMovePurposeEnum inMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        _data = BasicIntraBlockJobTestData.getTestData();
        _data.reset();
        // create unordered work data which is not associated with any WI.
        WorkAssignment wa = _data.dispatchForUnorderedMove();
        wa.setWorkassignmentMovePurposeEnum(inMovePurposeEnum);
        endHibernate();
    }

    private static final Logger LOGGER = Logger.getLogger(ControlAscWorkflowSaTestSuite.class);
    // progress order text
    protected static final String ORDER_PROGRESS = "Order progress...";
    /**
     * Expected error details for a launch with no workflow artifacts. The text stops partway into
     * the compact stack trace, so the stored details must match this prefix exactly, and any
     * change to the resource group message or key breaks testErrorCreatingAscWorkFlow.
     */
    private static final String WA_ERR_MSG = "Work flow couldn't start:['The requested resource group with name (Resource group CONTROL_WORKFLOW_RESOURCES not found) was not found.', key=RESOURCE_GROUP_NOT_FOUND, level=SEVERE\n" +
            "key=RESOURCE_GROUP_NOT_FOUND parms=[] (compact stack trace follows)\n" +
            "com.na";
}
